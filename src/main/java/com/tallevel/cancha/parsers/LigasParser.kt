/*
 * Converts a JSON response into AlertaEquipoLiga objects, one per element of the "ligas" array,
 * each with optional team and alert lists. The result list is put into `downloadData` under
 * "jsonResponse" whether parsing succeeds or hits a JSONException. The boolean return tells the
 * two cases apart.
 */
package com.tallevel.cancha.parsers

import com.tallevel.cancha.objects.Alerta
import com.tallevel.cancha.objects.AlertaEquipoLiga
import com.tallevel.cancha.objects.Equipo
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.net.JsonDownloader
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class LigasParser : JsonDownloader.JsonParser() {
    /**
     * Because this list is a field and is never cleared, a second parse call on the same instance
     * adds to the entries from earlier calls.
     */
    private val alertaEquipoLigaList: MutableList<AlertaEquipoLiga?> = ArrayList()

    override fun parse(
        json: JSONObject?,
        downloadData: MutableMap<String, Any>?
    ): Boolean {
        Log.i(TAG, "Stop")
        var responseOk = false
        try {
            Log.i(TAG, "stop")
            // A null JSON object or a missing "ligas" key still stores the list, which is empty on
            // a first call, and returns true.
            if (json != null && json.has(KEY_LIGAS)) {
                val ligasArray = json.optJSONArray(KEY_LIGAS)
                if (ligasArray != null) {
                    for (i in 0 until ligasArray.length()) {
                        // Unlike the opt* lookups, getJSONObject throws JSONException for an
                        // element that is not an object, which jumps straight to the catch block.
                        val ligaJson = ligasArray.getJSONObject(i)

                        if (ligaJson != null) {
                            val alertaEquipoLiga = AlertaEquipoLiga()

                            // With org.json, optString returns an empty string for a missing key,
                            // so these fields are never null from a present entry.
                            alertaEquipoLiga.nombre = ligaJson.optString(KEY_NOMBRE)
                            alertaEquipoLiga.path = ligaJson.optString(KEY_PATH)
                            alertaEquipoLiga.tipo = ligaJson.optString(KEY_TIPO)
                            alertaEquipoLiga.encabezado =
                                ligaJson.optString(KEY_ENCABEZADO)
                            alertaEquipoLiga.titulo = ligaJson.optString(KEY_TITULO)

                            val equiposArray = ligaJson.optJSONArray(KEY_EQUIPOS)

                            if (equiposArray != null) {
                                val equipoList: MutableList<Equipo> = ArrayList()

                                for (j in 0 until equiposArray.length()) {
                                    // Entries that are not objects come back null from
                                    // optJSONObject and are skipped without error.
                                    val equipoJson = equiposArray.optJSONObject(j)

                                    if (equipoJson != null) {
                                        val equipo = Equipo()
                                        equipo.id = equipoJson.optString(KEY_ID)
                                        equipo.img = equipoJson.optString(KEY_IMG)
                                        equipo.nombre = equipoJson.optString(KEY_NOMBRE)

                                        equipoList.add(equipo)
                                    }
                                }

                                // Set only when "equipos" exists. Otherwise the object keeps
                                // whatever default AlertaEquipoLiga gives it.
                                alertaEquipoLiga.equipoList = equipoList
                            }

                            val alertasArray = ligaJson.optJSONArray(KEY_ALERTAS)

                            if (alertasArray != null) {
                                val alertaList: MutableList<Alerta> = ArrayList()

                                for (k in 0 until alertasArray.length()) {
                                    val alertaJson = alertasArray.optJSONObject(k)

                                    if (alertaJson != null) {
                                        val alerta = Alerta()
                                        alerta.valor = alertaJson.optString(KEY_VALOR)
                                        alerta.texto = alertaJson.optString(KEY_TEXTO)

                                        alertaList.add(alerta)
                                    }
                                }

                                alertaEquipoLiga.alertaList = alertaList
                            }

                            alertaEquipoLigaList.add(alertaEquipoLiga)
                        }
                    }
                }
            }
            downloadData?.put("jsonResponse", alertaEquipoLigaList)
            responseOk = true
        } catch (e: JSONException) {
            Log.e(TAG, "JSONException message" + e.message)
            // Whatever leagues were parsed before the failure are still stored. For example, if
            // the third "ligas" element is not an object, the first two are kept and false is
            // returned.
            downloadData?.put("jsonResponse", alertaEquipoLigaList)
        }
        return responseOk
    }

    companion object {
        private const val TAG = "LigasParser"
        private const val KEY_LIGAS = "ligas"
        private const val KEY_NOMBRE = "nombre"
        private const val KEY_PATH = "path"
        private const val KEY_TIPO = "tipo"
        private const val KEY_ENCABEZADO = "encabezado"
        private const val KEY_TITULO = "titulo"
        private const val KEY_EQUIPOS = "equipos"
        private const val KEY_ALERTAS = "alertas"
        private const val KEY_ID = "id"
        private const val KEY_IMG = "img"
        private const val KEY_VALOR = "valor"
        private const val KEY_TEXTO = "texto"
    }
}
