/*
 * Base class for parsers that report success through the Boolean result of parse.
 */
package com.tallevel.grdroid.parsers

import org.json.JSONObject

abstract class JSONParser {
    abstract fun parse(json: JSONObject?): Boolean

    // Returns tagGroup.size when no tag matches
    @Deprecated("")
    fun findTag(tagGroup: Array<String>, tag: String?): Int {
        var x = 0
        while (x < tagGroup.size) {
            // A null tag never matches, and matching ignores case.
            if (tag?.equals(tagGroup[x], true) == true)
                break
            x++
        }
        return x
    }
}
