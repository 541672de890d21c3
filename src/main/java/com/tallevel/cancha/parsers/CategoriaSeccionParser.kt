/*
 * Turns a JSON object whose "array" member lists categories into CategoriaSeccion objects and
 * appends them to a caller-supplied or internal list. parse walks the array and calls
 * buildCategoriaSeccion for each entry, which calls buildSeccion for each element of the
 * category's "items". The index counter is shared state across every buildSeccion call.
 */
package com.tallevel.cancha.parsers

import com.tallevel.cancha.objects.CategoriaSeccion
import com.tallevel.cancha.objects.Seccion
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.net.JsonDownloader
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * <p>
 * Parser para objetos tipo &lt;CategoriaSeccion&gt; en formato JSON
 * </p>
 *
 * @see CategoriaSeccion
 */
class CategoriaSeccionParser
/**
 * Crea una instancia del parser.
 *
 * @param lstCategoriaSeccion   Lista que manejará los objetos &lt;CategoriaSeccion&gt;
 * @param type                  Código identificador del objeto
 */
    (lstCategoriaSeccion: MutableList<CategoriaSeccion>?, private val type: Int) : JsonDownloader.JsonParser() {
    private val lstCategoriaSeccion: MutableList<CategoriaSeccion> = lstCategoriaSeccion ?: ArrayList()
    // Never reset, so section positions keep counting across categories and across repeated parse
    // calls on the same instance.
    private var index = 0

    private fun buildCategoriaSeccion(jObject: JSONObject): CategoriaSeccion {
        val categoriaSeccion = CategoriaSeccion()
        try {
            categoriaSeccion.id = jObject.getInt(ID_CATEGORIA)
            // Uses "title" when present and non-empty, otherwise "title2"; if neither exists,
            // getString throws and the catch below ends the build early.
            categoriaSeccion.nombre =
                if (jObject.optString(TITLE).isNotEmpty()) jObject.getString(TITLE) else jObject.getString(
                    TITLE2
                )
            categoriaSeccion.type = type
            if (jObject.has(FEED_URL)) categoriaSeccion.feedUrl = jObject.getString(FEED_URL)
            if (jObject.has(TIPO_PORTADA)) categoriaSeccion.tipoPortada = jObject.getInt(TIPO_PORTADA)
            if (jObject.has(ITEMS)) {
                val array = jObject.getJSONArray(ITEMS)
                val lstSecciones: MutableList<Seccion> = ArrayList()
                for (j in 0 until array.length()) {
                    // Each section records its parent as "type.id"; for example, type 3 and
                    // category id 12 give "3.12".
                    lstSecciones.add(
                        buildSeccion(
                            array.getJSONObject(j),
                            categoriaSeccion.type.toString() + "." + categoriaSeccion.id
                        )
                    )
                }
                categoriaSeccion.lstSecciones = lstSecciones
            }
        } catch (e: JSONException) {
            Log.e(TAG, "buildCategoriaSeccion(): " + e.message)
        }
        return categoriaSeccion
    }

    private fun buildSeccion(jObject: JSONObject, idCateg: String): Seccion {
        val seccion = Seccion()
        // "id" wins over "idPrograma"; either falls back to 0 when absent.
        if (jObject.has(ID)) seccion.id = jObject.optInt(ID, 0) else seccion.id = jObject.optInt(ID_PROGRAMA, 0)
        if (jObject.has(FEED_URL)) seccion.feedUrl = jObject.optString(FEED_URL, EMPTY) else seccion.feedUrl = jObject.optString(URL, EMPTY)
        // With two categories of 3 and 2 items, the second category's sections get positions 3 and
        // 4.
        seccion.posicion = index++
        seccion.tipoPortada = jObject.optInt(TIPO_PORTADA, 0)
        seccion.nombre = jObject.optString(TITLE, EMPTY)
        seccion.txtColor = jObject.optString(COLOR, EMPTY)
        seccion.bkgUrl = jObject.optString(BKG_URL, EMPTY)
        seccion.buscador = jObject.optInt(BUSCADOR, 0)
        seccion.tipoP = jObject.optInt(TIPO_P, 0)
        seccion.checkSum = jObject.optString(CHECKSUM, EMPTY)
        seccion.idCateg = idCateg
        seccion.visible = true
        return seccion
    }

    override fun parse(json: JSONObject?, downloadData: MutableMap<String, Any>?): Boolean {
        try {
            // Only a missing "array" or a non-object entry reaches the catch, because each
            // category swallows its own errors; categories added before the failure stay in the
            // list.
            val jsonArray: JSONArray = json!!.getJSONArray("array")
            for (i in 0 until jsonArray.length()) {
                lstCategoriaSeccion.add(buildCategoriaSeccion(jsonArray.getJSONObject(i)))
            }
        } catch (e: JSONException) {
            Log.e(TAG, "parse(): " + e.message)
            return false
        }
        return true
    }

    companion object {
        /**
         * Etiqueta para la clase
         */
        val TAG: String = CategoriaSeccionParser::class.java.simpleName
        /**
         * Default for any missing string field of a section.
         */
        private const val EMPTY = ""
        // Atributos JSON
        private const val ID_CATEGORIA = "idCategoria"
        private const val TITLE = "title"
        private const val TITLE2 = "title2"
        private const val FEED_URL = "feedurl"
        private const val ITEMS = "items"
        private const val TIPO_PORTADA = "tipoPortada"
        private const val ID = "id"
        private const val ID_PROGRAMA = "idPrograma"
        private const val URL = "url"
        private const val COLOR = "color"
        private const val BKG_URL = "backgroundURL"
        private const val BUSCADOR = "buscador"
        private const val TIPO_P = "tipop"
        private const val CHECKSUM = "checksum"
    }
}
