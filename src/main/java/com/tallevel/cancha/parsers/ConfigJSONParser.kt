package com.tallevel.cancha.parsers

import android.content.ContentValues
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.net.JsonDownloader
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Flattens the config JSON into rows of name, value, nodegroup and persist (always 0).
 */
class ConfigJSONParser(
    private val mContentValues: MutableList<ContentValues>,
    private val mVariant: String
) : JsonDownloader.JsonParser() {

    /**
     * One counter for the whole parse. It advances once per array element and once per scalar, and
     * the final "updatedate" row takes the next number.
     */
    private var mNodeCount = 0

    private fun addContentValues(name: String, value: String, group: Int) {
        val values = ContentValues()
        values.put("name", name)
        values.put("value", value)
        values.put("nodegroup", group)
        values.put("persist", 0)
        mContentValues.add(values)
    }

    private fun parseJSONArray(name: String, jArray: JSONArray) {
        var i = 0
        val length = jArray.length()
        while (i < length) {
            val jsonObject: JSONObject = jArray.getJSONObject(i)
            val it = jsonObject.keys()

            var atrIndex = 0
            while (it.hasNext()) {
                val key: String = it.next()
                // El texto del nodo se guarda con el nombre del arreglo; cada atributo con su índice
                if (key.equals("#text", ignoreCase = true)) {
                    val string = jsonObject.getString(key)
                    addContentValues(name, string, mNodeCount)
                } else {
                    // Attribute keys lose their first character and are numbered per element. For
                    // example, array "menu" with keys "#text", "@id" and "@url" gives rows "menu",
                    // "menu_0id" and "menu_1url", all in one nodegroup.
                    val tempKey = key.substring(1)
                    val value = "${name}_$atrIndex$tempKey"
                    val valueString = jsonObject.getString(key)
                    addContentValues(value, valueString, mNodeCount)
                    atrIndex++
                }
            }
            mNodeCount++
            i++
        }
    }

    private fun parseJSONObject(jObject: JSONObject?) {
        if (jObject == null) return
        val it = jObject.keys()
        while (it.hasNext()) {
            val name = it.next()
            if (shouldIgnore(name)) continue
            // Nested objects are flattened without their key as a prefix.
            val jsonTemp = jObject[name]
            when (jsonTemp) {
                is JSONObject -> parseJSONObject(jsonTemp)
                is JSONArray -> parseJSONArray(name, jsonTemp)
                else -> {
                    // Se inserta el nombre y el valor del tag
                    val value = jsonTemp as String
                    addContentValues(name, value, mNodeCount)
                    mNodeCount++
                }
            }
        }
    }

    /**
     * With mVariant "mural", the "reforma" and "elnorte" subtrees are skipped. The "mural" key and
     * every non-brand key are parsed.
     */
    private fun shouldIgnore(name: String): Boolean =
        !name.equals(mVariant, ignoreCase = true) && (name.equals(ELNORTE, ignoreCase = true)
                || name.equals(MURAL, ignoreCase = true)
                || name.equals(REFORMA, ignoreCase = true))

    override fun parse(json: JSONObject?, downloadData: MutableMap<String, Any>?): Boolean {
        try {
            parseJSONObject(json)
            // This row is only added if parsing finishes. Rows added before a JSONException stay
            // in the list.
            addContentValues("updatedate", System.currentTimeMillis().toString(), mNodeCount)
        } catch (e: JSONException) {
            Log.e(TAG, "Jsone parsing config")
        }
        // Returns false whatever the outcome.
        return false
    }

    companion object {
        private const val TAG = "ConfigJSONParser"
        private const val REFORMA = "reforma"
        private const val ELNORTE = "elnorte"
        private const val MURAL = "mural"
    }
}
