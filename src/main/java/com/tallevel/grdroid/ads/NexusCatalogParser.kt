package com.tallevel.grdroid.ads

import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.parsers.JSONParser
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Reads the Nexus ads catalogue: the default keywords, the placements (each with its own
 * keywords) and the catalogue's checksum, appending them to the given lists and builder.
 * Shape: {"checksum": "…", "keywords": [{"key", "value"}],
 * "placements": [{"idx", "placement_id", "width", "height", "inventory_code", "keywords": [{"key", "value"}]}]}
 */
class NexusCatalogParser(
    private val keywords: MutableList<Keyword>,
    private val placements: MutableList<Placement>,
    private val checksum: StringBuilder
) : JSONParser() {

    private fun getKeywords(array: JSONArray): MutableList<Keyword> =
        MutableList(array.length()) { i ->
            val o = array.getJSONObject(i)
            Keyword(o.optString(TAG_KEY), o.optString(TAG_VALUE))
        }

    private fun getPlacement(o: JSONObject): Placement =
        Placement().apply {
            index = o.optInt(TAG_INDEX)
            id = o.optString(TAG_PLACEMENT_ID)
            width = o.optInt(TAG_WIDTH)
            height = o.optInt(TAG_HEIGHT)
            inventoryCode = o.optString(TAG_INVENTORY_CODE)
            o.optJSONArray(TAG_KEYWORDS)?.let { lstCustomKeywords = getKeywords(it) }
        }

    /**
     * Always returns true. An entry that is not an object ends the parse; what was read before
     * it stays in the lists.
     */
    override fun parse(json: JSONObject?): Boolean {
        try {
            checksum.append(json?.optString(TAG_CHECKSUM))
            json?.optJSONArray(TAG_KEYWORDS)?.let { keywords.addAll(getKeywords(it)) }
            json?.optJSONArray(TAG_PLACEMENTS)?.let {
                for (i in 0 until it.length())
                    placements.add(getPlacement(it.getJSONObject(i)))
            }
        } catch (ex: JSONException) {
            Log.e(TAG, "Ex parsing nexus catalog json " + ex.message)
        }
        return true
    }

    companion object {
        private const val TAG = "NexusCatalogParser"
        private const val TAG_CHECKSUM = "checksum"
        private const val TAG_KEYWORDS = "keywords"
        private const val TAG_PLACEMENTS = "placements"
        private const val TAG_KEY = "key"
        private const val TAG_VALUE = "value"
        private const val TAG_INDEX = "idx"
        private const val TAG_PLACEMENT_ID = "placement_id"
        private const val TAG_WIDTH = "width"
        private const val TAG_HEIGHT = "height"
        private const val TAG_INVENTORY_CODE = "inventory_code"
    }
}
