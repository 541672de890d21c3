/*
 * Downloads per-league match data on a background coroutine and stores leagues and matches through
 * the data manager. startCoroutine runs fetchPartidos on the IO dispatcher. fetchPartidos gets the
 * control list of leagues, from the constructor or from the control URL, and moves the league
 * named by top_cifras to the front. It then either builds each FMF entry locally or downloads and
 * parses its XML file, handing the parsed results to savePartidos. Unless refreshing, stored
 * leagues that were not collected are then deleted. The listener is reloaded on the main thread
 * and all held references are dropped.
 */
package com.tallevel.cancha.utils

import android.content.Context
import android.util.Log
import android.util.Xml
import com.tallevel.cancha.objects.Liga
import com.tallevel.cancha.objects.Partido
import com.tallevel.cancha.parsers.CtrlMarcadorContentHandler
import com.tallevel.cancha.parsers.PartidosContentHandler
import com.tallevel.grdroid.conexion.Net
import com.tallevel.grdroid.interfaces.Reloadable
import com.tallevel.grdroid.interfaces.Stopable
import com.tallevel.grdroid.utilerias.Utilities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Passing a non-null ligas list makes it the control list and sets refresh, so league records are
 * neither saved nor deleted; matches are still replaced.
 */
class DownloadPartidos(
    private var context: Context?, ligas: MutableList<Liga>?,
    private var listener: Reloadable?
) : Stopable {
    private var ligas: MutableList<Liga>? = ArrayList()
    private var ligasDescargadas: MutableList<Liga>? = ArrayList()
    private var ctrlLigas: MutableList<Liga>? = null
    /**
     * Set by stopExecution from another thread and read by the IO coroutine and by the main-thread
     * reload.
     */
    @Volatile private var stop = false
    private var refresh = false
    var coroutinePartidos: Job? = null
    private var forcedTop: String? = null
    /**
     * Shared counter giving every league handled in the run the next order value, FMF ones and
     * parsed ones alike.
     */
    private var ligaCount = 0

    init {
        ctrlLigas = if (null != ligas) ligas else ArrayList<Liga>()
        if (null != ligas) refresh = true
    }


    private fun fetchPartidos() {
        val dm = Utils.getDataManager(context)
        val urlMarcadores = dm.getConfig("url_marcadores")
        forcedTop = dm.getConfig("top_marcadores")
        ligas = dm.getLigas()
        val tempLigas: MutableList<Liga> = ArrayList()
        val tempPartidos: MutableList<Partido> = ArrayList()
        var name = ""
        var liga: Liga? = null
        // The content handler fills ctrlLigas in place while it parses the control file.
        if (Utilities.isNullorEmptyList(ctrlLigas)) {
            val ctrlMarcadoresURL = dm.getConfig("url_controlm")
            Log.i(TAG, "url control Marcadores: $ctrlMarcadoresURL")
            Net.downloadSyncXML(
                ctrlMarcadoresURL, Xml.Encoding.UTF_8,
                CtrlMarcadorContentHandler(ctrlLigas)
            )
        }
        // For example, with top_cifras "Premier" and [A, Premier, B], step 1 removes Premier and
        // inserts it at 0, giving [Premier, A, B]; the size never changes, so the fixed bound s
        // stays valid.
        val topCifras = dm.getConfig("top_cifras")
        if (!Utilities.isNullorEmpty(topCifras)) {
            var i = 0
            val s = ctrlLigas!!.size
            while (i < s) {
                val l = ctrlLigas!![i]
                if (topCifras.equals(l.nombre, ignoreCase = true)) {
                    ctrlLigas!!.remove(l)
                    ctrlLigas!!.add(0, l)
                }
                i++
            }
        }
        var i = 0
        while (!stop && i < ctrlLigas!!.size) {
            liga = ctrlLigas!![i]
            name = liga.archivo!!
            // FMF entries are not downloaded; the league is built from config plus the control
            // entry's name, tracking URL, season and priority.
            if (name.contains("FMF")) {
                liga = Liga()
                liga.id = "MX"
                liga.path = dm.getConfig("pathicons")
                liga.url = dm.getConfig("pathicons")
                liga.libre = "0"
                liga.nombre = ctrlLigas!![i].nombre
                liga.tipo = "0"
                liga.order = ligaCount++
                liga.archivo = "FMF"
                liga.set3idfp(Utils.getIdfp(context, "LigaMX"))
                liga.urlSeguimientos = ctrlLigas!![i].urlSeguimientos
                liga.temporada = ctrlLigas!![i].temporada
                liga.prioridad = ctrlLigas!![i].prioridad
                tempLigas.add(liga)
                // Matching forcedTop forces priority "0"; it is set after the add, but on the same
                // object, before saveLigas runs.
                if (!Utilities.isNullorEmpty(forcedTop) && forcedTop.equals(liga.nombre, ignoreCase = true))
                    liga.prioridad = "0"
                if (null != ligasDescargadas)
                    ligasDescargadas!!.add(liga)
                if (!refresh)
                    dm.saveLigas(tempLigas)
                tempLigas.clear()
            } else {
                Log.i(TAG, "urlMarcadores: $urlMarcadores$name")
                Net.downloadSyncXML(
                    "$urlMarcadores$name", Xml.Encoding.UTF_8,
                    PartidosContentHandler(tempLigas, tempPartidos)
                )
                // Every league parsed from this file gets the control entry's URL, file name,
                // idfp, tracking URL, season and priority.
                savePartidos(
                    tempLigas, tempPartidos, "$urlMarcadores$name",
                    name, liga.is3idfp(), liga.urlSeguimientos, liga.temporada, liga.prioridad
                )
                // A file that gave no league (a failed download) keeps the leagues stored from it.
                if (tempLigas.isEmpty()) ligasDescargadas?.addAll(ligas.orEmpty().filter { name == it.archivo })
                tempLigas.clear()
                tempPartidos.clear()
            }
            i++
        }

        if (!refresh) {
            // With one league or none collected, no stored league is deleted.
            if (ligasDescargadas!!.size > 1) {
                // Keep only the stored leagues that were not downloaded again, nor kept after a
                // failed download; those are deleted
                var i = 0
                while (!stop && i < ligas!!.size) {
                    // After removing at i, i-- cancels the following i++, so the element that
                    // shifted into slot i is checked next.
                    if (findID(ligas!![i].id, ligasDescargadas)) {
                        ligas!!.removeAt(i)
                        i--
                    }
                    i++
                }
                i = 0
                while (!stop && i < ligas!!.size) {
                    liga = ligas!![i]
                    dm.deletePartidosByLiga(liga.id)
                    dm.deleteLiga(liga)
                    i++
                }
            }
        }
        // Runs on the main thread, calls the listener at most once, and skips it if stopped.
        CoroutineScope(Dispatchers.Main).launch {
            if (null != listener && !stop) {
                listener!!.reload()
                listener = null
            }
        }
        ctrlLigas = null
        ligas = null
        ligasDescargadas = null
        context = null
    }

    /**
     * Compares ids ignoring case; a null or empty id returns false without reading the list.
     */
    private fun findID(id: String?, ligas: List<Liga>?): Boolean {
        if (!Utilities.isNullorEmpty(id)) {
            var i = 0
            val s = ligas!!.size
            while (i < s) {
                val l = ligas[i]
                if (id.equals(l.id, ignoreCase = true))
                    return true
                i++
            }
        }
        return false
    }

    /**
     * If the file gave no league, nothing is saved and its parsed matches are discarded. Otherwise
     * each league's old matches are deleted before the new ones are saved.
     */
    private fun savePartidos(
        ligas: List<Liga>, partidos: List<Partido>,
        url: String, archivo: String, idfp: String?,
        surl: String?, temporada: String?, prioridad: String?
    ) {
        if (!Utilities.isNullorEmptyList(ligas)) {
            val dm = Utils.getDataManager(context)
            for (liga in ligas) {
                dm.deletePartidosByLiga(liga.id)
                liga.url = url
                liga.archivo = archivo
                liga.order = ligaCount++
                liga.set3idfp(idfp)
                liga.urlSeguimientos = surl
                liga.temporada = temporada
                liga.prioridad = prioridad
                if (!Utilities.isNullorEmpty(forcedTop) && forcedTop.equals(liga.nombre, ignoreCase = true))
                    liga.prioridad = "0"
                if (null != ligasDescargadas)
                    ligasDescargadas!!.add(liga)
            }
            if (!refresh)
                dm.saveLigas(ligas)
            dm.savePartidos(partidos)
        } //null != ligas
    }

    fun startCoroutine() {
        coroutinePartidos = CoroutineScope(Dispatchers.IO).launch {
            fetchPartidos()
        }
    }

    /**
     * Loops only check the flag between leagues, so a download already running still finishes.
     */
    override fun stopExecution() {
        stop = true
    }

    companion object {
        private const val TAG = "DownloadPartidos"
    }
}
