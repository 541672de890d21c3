/*
 * Turns the "adconfig" array of a JSON response into AdConfig objects and appends them to a list.
 * parse walks the array in order and passes each element to getConfig, which reads every field
 * with opt* lookups, so missing keys fall back to defaults instead of throwing. The list given to
 * the constructor is the one that gets filled; passing null makes the parser fill a private list
 * instead.
 */
package com.tallevel.grdroid.ads

import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.parsers.JSONParser
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class AdConfigParser(lstAdConfig: MutableList<AdConfig>?) : JSONParser() {

    /**
     * Entries are only appended, never cleared, so calling parse twice with the same list
     * accumulates duplicates.
     */
    private val lstAdConfig: MutableList<AdConfig> = lstAdConfig ?: ArrayList()

    private fun getConfig(o: JSONObject): AdConfig {
        return AdConfig().apply {
            posicion = o.optString(TAG_NOMBRE)
            url = o.optString(TAG_URL)
            tiempo = o.optInt(TAG_TIEMPO_MOSTRAR, 3)
            caducidad = o.optInt(TAG_CADUCIDAD)
            setCerrable(o.optInt(TAG_CERRABLE))
            // Inverted flag: a missing key defaults to "1" and gives false, while any other value,
            // such as "0", gives true.
            isSiempreVisible = "1" != o.optString(TAG_EXPANDIBLE, "1")
            animacion = o.optInt(TAG_ANIMACION)
            position = o.optInt(TAG_INDICE)
            // The heights are stored in compact, regular, big order, and each missing key becomes
            // 0.
            arrContainerHeight = intArrayOf(o.optInt(TAG_ALTO_COMPACT), o.optInt(TAG_ALTO_REGULAR), o.optInt(TAG_ALTO_BIG))
            val nexusJson = o.optJSONObject(TAG_APP_NEXUS)
            // Every slot starts as "-1", so a config without an appnexus object, or one missing c,
            // r or b, still has three entries in c, r, b order.
            arrNexusIndex = arrayOf("-1", "-1", "-1")
            if (nexusJson != null) {
                val nexusJsonIndex = nexusJson.optString(TAG_C, "-1")
                arrNexusIndex!![0] = nexusJsonIndex
                arrNexusIndex!![1] = nexusJson.optString(TAG_R, "-1")
                arrNexusIndex!![2] = nexusJson.optString(TAG_B, "-1")
            }
            adType = o.optInt(TAG_AD_TYPE, 0)
            adBrowseOut = o.optInt(TAG_AD_BROWSEOUT, 0)
            Log.d(TAG, "Guarda PSEGMENTATION : " + o.optInt(TAG_AD_PSEGMENTATION) + " url: " + o.optString(TAG_URL))
            pSegmentation = o.optInt(TAG_AD_PSEGMENTATION, 1)
        }
    }

    override fun parse(json: JSONObject?) : Boolean {

        try {
            // A null json or a missing adconfig key leaves the list untouched, and the method
            // still returns true.
            val config : JSONArray? = json?.optJSONArray(TAG_ADCONFIG)
            config?.let {
                for (i in 0 until it.length())
                    lstAdConfig.add(getConfig(it.getJSONObject(i)))
            }
        } catch (ex: JSONException) {
            // A failure partway through the array keeps the configs added before it, and the
            // method reports true either way.
            Log.e(TAG, "Ex parsing adconfig json " + ex.message)
        }
        return true
    }

    companion object {
        private const val TAG = "AdConfigParser"
        private const val TAG_ADCONFIG = "adconfig"
        private const val TAG_NOMBRE = "nombre"
        private const val TAG_URL = "url"
        private const val TAG_INDICE = "indice"
        private const val TAG_TIEMPO_MOSTRAR = "tiempo"
        private const val TAG_CADUCIDAD = "tiempocerrado"
        private const val TAG_CERRABLE = "cerrable"
        private const val TAG_EXPANDIBLE = "expandible"
        private const val TAG_ANIMACION = "animacion"
        private const val TAG_AD_TYPE = "adType"
        private const val TAG_AD_BROWSEOUT = "adBrowseOut"

        private const val TAG_AD_PSEGMENTATION = "ps"

        private const val TAG_ALTO_COMPACT = "altoc"
        private const val TAG_ALTO_REGULAR = "altor"
        private const val TAG_ALTO_BIG = "altob"
        private const val TAG_APP_NEXUS = "appnexus"
        private const val TAG_INDEX_NEXUS = "indexNexus"
        private const val TAG_C = "c"
        private const val TAG_R = "r"
        private const val TAG_B = "b"
    }
}
