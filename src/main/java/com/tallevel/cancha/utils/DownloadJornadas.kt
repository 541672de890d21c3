/*
 * Downloads a control XML listing the jornadas and saves its active week. It then deletes stored
 * jornadas that the list no longer contains, and saves the matches of the active jornada and of
 * every jornada whose checksum changed. startCoroutine runs fetchJornadas on the IO dispatcher,
 * and stopExecution sets a flag that the per-jornada loop checks. The parsed list and the database
 * manager are shared by every helper. Both are nulled, and done is set, only after a pass
 * completes without an IllegalStateException.
 */
package com.tallevel.cancha.utils

import android.content.Context
import android.util.Log
import android.util.Xml
import com.tallevel.cancha.database.DatabaseManager
import com.tallevel.cancha.objects.FControl
import com.tallevel.cancha.objects.Partido
import com.tallevel.cancha.objects.PartidoMX
import com.tallevel.cancha.parsers.FControlContentHandler
import com.tallevel.cancha.parsers.JornadaMXContentHandler
import com.tallevel.grdroid.conexion.Net
import com.tallevel.grdroid.interfaces.Stopable
import com.tallevel.grdroid.utilerias.Utilities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class DownloadJornadas(private val context: Context)
    : Stopable {

    @Volatile
    private var stop = false
    /**
     * Filled by FControlContentHandler in fetchJornadas. getJornadaActiva, jornadaExists and
     * deleteOrphans read it, so they work only before it is nulled at the end of a pass.
     */
    private var jornadas: MutableList<FControl>? = ArrayList()
    private var dbm: DatabaseManager? = Utils.getDataManager(context)
    private var done = false
    var coroutineJornadas: Job? = null

    /**
     * Removes every stored jornada whose id, compared ignoring case, is not in the freshly
     * downloaded list. It returns early on an empty list, so a download that parsed nothing never
     * wipes stored jornadas.
     */
    private fun deleteOrphans(context: Context) {
        if(Utilities.isNullorEmptyList(jornadas)) return

        dbm = Utils.getDataManager(context)
        val jornadasStored = dbm!!.getJornadaHeaders()

        var stored: FControl
        for(fc in jornadasStored.indices) {
            stored = jornadasStored[fc]!!
            if(! jornadaExists(stored.id)) {
                dbm!!.deleteJornada(stored.id)
            }
        }
    }

    /**
     * The header, the icon path and the jornadaLibre flag are taken from the first parsed partido
     * and saved only when at least one came back. savePartidos is called even when the list is
     * empty.
     */
    private fun downloadJornada(jornada: FControl) {
        val partidos = ArrayList<Partido>()

        /* download and parse resource */
        Net.downloadSyncXML(jornada.url,
                Xml.Encoding.UTF_8,
                JornadaMXContentHandler(partidos as MutableList<Partido?>))

        if(partidos.isNotEmpty()) {
            dbm!!.saveJornadaHeader(jornada)
            dbm!!.saveConfig("pathicons", partidos[0].path!!, true)
            dbm!!.saveJornadaHeaderLibre(partidos[0].jornada!!, (partidos[0] as PartidoMX).jornadaLibre)
        }
        dbm!!.savePartidos(partidos)
    }

    private fun fetchJornadas() {
        try {
            Net.downloadSyncXML(dbm!!.getConfig("url_fcontrol"),
                    Xml.Encoding.UTF_8,
                    FControlContentHandler(jornadas))

            // Used as the active jornada id only when the control list came back empty.
            var semanaActiva: String? = "1"

            if (!jornadas!!.isEmpty()) {
                semanaActiva = jornadas!![0].semanaActiva
                dbm!!.saveConfig("jornadaactiva", jornadas!![0].semanaActiva!!, true)
                deleteOrphans(context)
            }

            //obtiene la jornada que actual que se mostrará, puede devolver null si la que viene es id no esta en fcontrol
            val jornadaActiva = getJornadaActiva(semanaActiva)
            // The active jornada is downloaded without any checksum check, and it can be
            // downloaded again in the loop below if its checksum differs.
            if (jornadaActiva != null) {
                downloadJornada(jornadaActiva)
            }

            for (f in jornadas!!.indices) {
                if (stop) break

                // Checksum rule: a stored null checksum means download, an empty listed checksum
                // means skip, and otherwise the jornada is downloaded only if they differ ignoring
                // case. For example, stored "ab12" and listed "AB12" means it is skipped.
                val header: FControl = dbm!!.getJornadaHeader(jornadas!![f].id)!!

                val cs = header.checksum
                if (cs != null) {
                    if(Utilities.isNullorEmpty(jornadas!![f].checksum)) continue

                    if(!cs.equals(jornadas!![f].checksum, ignoreCase = true)) {
                        downloadJornada(jornadas!![f])
                    }
                } else {
                    downloadJornada(jornadas!![f])
                }
            }

            // Reached only after the loop, including an early break from stop. On an
            // IllegalStateException these fields keep their values and done stays false.
            jornadas!!.clear()
            jornadas = null
            dbm = null
            done = true
        } catch (ise: IllegalStateException) {
            Log.e(TAG, "ISE downloading jornadas " + ise.message)
        }

    }

    /**
     * Matches ids ignoring case. It returns null when no listed jornada has the active id.
     */
    private fun getJornadaActiva(activa: String?): FControl? =
        jornadas!!.firstOrNull { it.id.equals(activa, ignoreCase = true) }

    private fun jornadaExists(jornadaID: String?): Boolean =
        jornadas!!.any { it.id.equals(jornadaID, ignoreCase = true) }

    fun startCoroutine() {
        coroutineJornadas = CoroutineScope(Dispatchers.IO).launch { fetchJornadas() }
    }

    override fun stopExecution() {
        stop = true
    }

    companion object {
        private const val TAG = "DownloadJornadas"
    }
}
