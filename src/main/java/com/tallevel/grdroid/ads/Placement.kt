/*
 * Holds one ad slot's identifiers, size, top padding and custom keywords as a Serializable value.
 */
package com.tallevel.grdroid.ads

import com.tallevel.grdroid.utilerias.Utilities
import java.io.Serializable

class Placement : Serializable {
    var topPadding = 0
    var inventoryCode: String? = null
    var lstCustomKeywords: MutableList<Keyword>? = null
    var index = 0
    var id: String? = null
    var width = 0
    var height = 0

    fun addCustomKeyword(keyword: Keyword) {
        // The keyword is silently dropped while lstCustomKeywords is still null, which is its
        // initial value.
        lstCustomKeywords?.add(keyword)
    }

    fun hasValidData(): Boolean {
        return !Utilities.isNullorEmpty(id) || !Utilities.isNullorEmpty(inventoryCode)
    }
}
