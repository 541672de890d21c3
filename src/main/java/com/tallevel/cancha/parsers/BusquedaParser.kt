/*
 * Turns a JSON search response into one Busqueda. parse copies the paging counters, walks the
 * "resultados" array and builds each entry with buildBusquedaResultados. That method creates a
 * BusquedaResultadosImpreso through getBusquedaResultadosObject and then fills its print-specific
 * fields in buildImpreso. The finished Busqueda goes back to the caller in downloadData under
 * "jsonResponse", while the Boolean result only reports whether the results array was present.
 * Missing keys never fail: the org.json opt getters give "" for strings, 0 for ints and false for
 * booleans unless a default is passed.
 */
package com.tallevel.cancha.parsers

import com.tallevel.cancha.objects.Busqueda
import com.tallevel.cancha.objects.BusquedaResultados
import com.tallevel.cancha.objects.BusquedaResultadosImpreso
import com.tallevel.grdroid.net.JsonDownloader
import org.json.JSONArray
import org.json.JSONObject

class BusquedaParser(tipoBusqueda: Int) : JsonDownloader.JsonParser() {
    /**
     * Created once per parser, so every call to parse writes into this same Busqueda rather than a
     * fresh one.
     */
    private val busqueda: Busqueda=Busqueda(tipoBusqueda)

    override fun parse(json: JSONObject?, downloadData: MutableMap<String, Any>?): Boolean {
        // json must not be null, or the !! throws; missing paging keys read as 0.
        busqueda.setPagina(json!!.optInt(PAGINA))
        busqueda.maximoDePaginas = json.optInt(MAXIMO_DE_PAGINAS)
        busqueda.totalDeResultados = json.optInt(TOTAL_DE_RESULTADOS)

        var result = false

        // Entries that are not objects, such as a null or a number, are skipped; an empty array
        // still makes parse return true.
        val listaBusqueda: JSONArray? = json.optJSONArray(RESULTADOS)
        if (listaBusqueda != null) {
            var obj: JSONObject?
            var i = 0
            val len = listaBusqueda.length()
            while (i < len) {
                obj = listaBusqueda.optJSONObject(i)
                if (obj != null) {
                    busqueda.addResultado(buildBusquedaResultados(obj))
                }
                i++
            }
            result = true
        }
        // The Busqueda is stored even when "resultados" is absent and parse returns false, so
        // callers must check the return value and not only the map.
        if (downloadData != null) {
            downloadData["jsonResponse"] = busqueda
        }
        return result
    }

    private fun buildBusquedaResultados(jsonObject: JSONObject): BusquedaResultados {
        val busquedaResultadosObj = getBusquedaResultadosObject()

        busquedaResultadosObj.fechaPublicacion = jsonObject.optString(FECHA_PUBLICACION)
        busquedaResultadosObj.seccion = jsonObject.optString(SECCION)
        busquedaResultadosObj.titulo = jsonObject.optString(TITULO)
        // tituloDetalle falls back to titulo: {"titulo":"A"} gives tituloDetalle "A", and with
        // neither key both are "".
        busquedaResultadosObj.tituloDetalle = jsonObject.optString(TITULO_DETALLE, jsonObject.optString(TITULO))
        busquedaResultadosObj.resumen = jsonObject.optString(RESUMEN)
        busquedaResultadosObj.luceneId = jsonObject.optString(LUCENEID)
        busquedaResultadosObj.tipowss = jsonObject.optString(TIPOWSS)
        busquedaResultadosObj.is3idfp = jsonObject.optString(IS3IDFP)
        busquedaResultadosObj.is3fechapub = jsonObject.optString(IS3FECHAPUB)
        busquedaResultadosObj.idProducto = jsonObject.optInt(ID_PRODUCTO)
        busquedaResultadosObj.tipoElementoCMS = jsonObject.optInt(TIPO_ELEMENTO_CMS)
        busquedaResultadosObj.tipoElementoBusqueda = jsonObject.optInt(TIPO_ELEMENTO_BUSQUEDA)
        busquedaResultadosObj.urlCanonica = jsonObject.optString(URL_CANONICA)
        busquedaResultadosObj.cxSiteIndex = jsonObject.optInt(CX_SITEINDEX)
        busquedaResultadosObj.it = jsonObject.optString(IT)
        busquedaResultadosObj.isLibre = jsonObject.optBoolean(LIBRE)
        // When libreReg is absent it follows libre: {"libre":true} gives libreReg 1 and no libre
        // key gives 0; an explicit libreReg always wins.
        busquedaResultadosObj.libreReg= jsonObject.optInt(LIBRE_REG, if(busquedaResultadosObj.isLibre) 1 else 0)
        busquedaResultadosObj.isCompletedInfo = jsonObject.optBoolean(IS_COMPLETED_INFO, false)
        // The cast holds only because getBusquedaResultadosObject returns a
        // BusquedaResultadosImpreso; returning any other BusquedaResultados type there would make
        // it throw ClassCastException.
        buildImpreso(busquedaResultadosObj as BusquedaResultadosImpreso, jsonObject)
        return busquedaResultadosObj
	}

	private fun getBusquedaResultadosObject(): BusquedaResultados {
        return BusquedaResultadosImpreso()
    }

    /**
     * Fills the fields only the Impreso type has. It also reads tipoElementoBusqueda,
     * tipoElementoCMS, urlc and siteIndex again, writing the same values buildBusquedaResultados
     * already set.
     */
    private fun buildImpreso(brImpreso: BusquedaResultadosImpreso, jsonObject: JSONObject) {
        brImpreso.urlImagen = jsonObject.optString(URL_IMAGEN)
        brImpreso.idExterno = jsonObject.optString(ID_EXTERNO)
        brImpreso.autor = jsonObject.optString(AUTOR)
        brImpreso.tipoVideo = jsonObject.optInt(TIPO_VIDEO)
        brImpreso.texto = jsonObject.optString(TEXTO)
        brImpreso.tipoVideoOriginal = jsonObject.optInt(TIPO_VIDEO_ORIGINAL)
        brImpreso.tipoElementoBusqueda = jsonObject.optInt(TIPO_ELEMENTO_BUSQUEDA)
        brImpreso.tipoElementoCMS = jsonObject.optInt(TIPO_ELEMENTO_CMS)
        brImpreso.idElementoCMS = jsonObject.optInt(ID_ELEMENTO_CMS)
        brImpreso.urlCanonica = jsonObject.optString(URL_CANONICA)
        brImpreso.cxSiteIndex = jsonObject.optInt(CX_SITEINDEX)
    }

    companion object {
        private const val TAG = "BusquedaParser"
        private const val PAGINA = "pagina"
        private const val MAXIMO_DE_PAGINAS = "maximoDePaginas"
        private const val TOTAL_DE_RESULTADOS = "totalDeResultados"
        private const val RESULTADOS = "resultados"
        private const val LIBRE = "libre"
        private const val LIBRE_REG = "libreReg"
        private const val ID_PRODUCTO = "idProducto"
        private const val TIPO_ELEMENTO = "tipoElementoCMS"
        private const val TIPO_ELEMENTO_CMS = "tipoElementoCMS"
        private const val TIPO_ELEMENTO_BUSQUEDA = "tipoElementoBusqueda"
        /**
         * JSON keys differ from property names here: urlCanonica comes from "urlc" and cxSiteIndex
         * from "siteIndex".
         */
        private const val URL_CANONICA = "urlc"
        private const val FECHA_PUBLICACION = "fechaPublicacion"
        private const val SECCION = "seccion"
        private const val TITULO = "titulo"
        private const val TITULO_DETALLE = "tituloDetalle"
        private const val RESUMEN = "resumen"
        private const val LUCENEID = "luceneId"
        private const val TIPOWSS = "tipoWSS"
        private const val IS3IDFP = "is3idfp"
        private const val IS3FECHAPUB = "is3fechapub"
        private const val CX_SITEINDEX = "siteIndex"
        private const val IT = "it"
        private const val IS_COMPLETED_INFO = "isCompletedInfo"
        private const val URL_IMAGEN = "urlImagen"
        private const val ID_ELEMENTO_CMS = "idElementoCMS"
        private const val ID_EXTERNO = "idExterno"
        private const val AUTOR = "autor"
        private const val TEXTO = "texto"
        private const val TIPO_VIDEO = "tipoVideo"
        private const val TIPO_VIDEO_ORIGINAL = "tipoVideoOriginal"
    }
}
