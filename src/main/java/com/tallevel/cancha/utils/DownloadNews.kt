/*
 * Downloads the section catalog JSON and flattens its categories into one list of sections, then
 * saves the categories. It then walks the sections with a fixed pause before each, fetching the
 * article feed of each section whose checksum changed or that has no stored articles. Articles, ad
 * configs and updated section metadata are saved per section. When the walk ends, MainActivity is
 * notified on the main dispatcher. The stop flag is checked before each section, and the context
 * is released once the coroutine finishes by any path.
 */
package com.tallevel.cancha.utils

import android.content.Context
import com.tallevel.cancha.MainActivity
import com.tallevel.cancha.database.DatabaseManager
import com.tallevel.cancha.objects.ArticuloBase
import com.tallevel.cancha.objects.CategoriaSeccion
import com.tallevel.cancha.objects.Header
import com.tallevel.cancha.objects.Infostats3
import com.tallevel.cancha.objects.Seccion
import com.tallevel.cancha.parsers.ArticuloParser
import com.tallevel.cancha.parsers.CategoriaSeccionParser
import com.tallevel.grdroid.ads.AdConfig
import com.tallevel.grdroid.interfaces.Stopable
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.net.JsonDownloader
import com.tallevel.grdroid.utilerias.Connectivity
import com.tallevel.grdroid.utilerias.Screen
import com.tallevel.grdroid.utilerias.Utilities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DownloadNews(private var context: Context?) : Stopable {

    @Volatile private var stop = false

    //ask for mainactivity instance and notify finish
    private suspend fun notifyDownloadComplete() = withContext(Dispatchers.Main) {
        MainActivity.getInstance()?.onDownloadNewsFinish()
    }

    private suspend fun downloadSections(context: Context?, dbm: DatabaseManager, secciones: List<Seccion>, tablet: Boolean) {
        for(index in secciones.indices) {
            if (stop) break
            // The pause comes before every section, including the first, so five sections take at
            // least 15 seconds. The stop flag is not checked while waiting.
            delay(SLEEP_TIME.toLong())

            val seccion = secciones[index]
            val checkSum = seccion.checkSum

            // A section is skipped only when its checksum is non-empty, equals the stored one
            // ignoring case, and stored articles exist. An empty checksum always leads to a new
            // download.
            if(! Utilities.isNullorEmpty(checkSum)) {
                if(checkSum!!.equals(dbm.getCheckSum(seccion.id), ignoreCase = true)
                    && dbm.getArticulos(seccion.id).isNotEmpty()) continue
            }

            // informacion para publicidad
            val infoStats = Infostats3()
            val header = Header()
            val list = ArrayList<ArticuloBase>()

            val feedUrl = seccion.feedUrl

            if (!Utilities.isNullorEmpty(feedUrl)) {
                // Only feeds whose URL begins with "http" are fetched, which also covers "https".
                // Others are silently skipped.
                if (feedUrl!!.startsWith(TAG_HTTP)) {
                    Log.i(TAG, "Downloading..." + seccion.feedUrl)
                    val listAdConfig = ArrayList<AdConfig>()
                    JsonDownloader()
                        .parser(ArticuloParser(context!!, infoStats, list, header, listAdConfig, seccion.id))
                        .sync(seccion.feedUrl)

                    // An empty parse leaves the stored articles, timestamp and metadata untouched.
                    if (list.isNotEmpty()) {
                        seccion.timestamp = System.currentTimeMillis()
                        dbm.saveArticlesNT(list, seccion.id)
                        seccion.iS3IdMod = infoStats.idMod
                        seccion.iS3IdFp = infoStats.idFp
                        seccion.iS3FechaPub = infoStats.fechaPub
                        seccion.urlCanonica = header.urlCanonica

                        // The whole list is saved each time, so metadata changed on earlier
                        // sections in this run is written again with it.
                        dbm.saveSecciones(secciones)
                        dbm.saveAdConfig(listAdConfig, seccion.id.toString())
                    }
                }
            }
        }
    }

    /**
     * inicia las descargas del jsonart
     */
    fun start() {
        /* start actual download */
        CoroutineScope(Dispatchers.IO).launch {
            val dbm = Utils.getDataManager(context)

            try {
                // When offline it returns without notifying MainActivity. The finally block still
                // clears the context.
                if (!Connectivity.isOnline(context!!)) return@launch

                val lstSecciones = ArrayList<Seccion>()

                val urlJson = dbm.getConfig("url_seccionesv2")

                val secciones: MutableList<CategoriaSeccion> = ArrayList()
                JsonDownloader()
                        .parser(CategoriaSeccionParser(secciones, 1))
                        .sync(urlJson)

                // Categories with a null or empty section list add nothing to lstSecciones.
                for(sec in secciones) {
                    if(!Utilities.isNullorEmptyList(sec.lstSecciones)) {
                        lstSecciones.addAll(sec.lstSecciones!!)
                    }
                }

                /* save for further use */
                if(!Utilities.isNullorEmptyList(secciones)) {
                    dbm.saveCategoriasSeccion(ArrayList(secciones))
                }

                val tablet: Boolean = Screen.isTablet(context!!)
                downloadSections(context, dbm, lstSecciones, tablet)
                // Also reached when stop ended the loop early, but not when an exception was
                // thrown before this point.
                notifyDownloadComplete()
            } catch (ie: Exception) {
                Log.w(TAG, "IE downloading sections " + ie.message)
            } finally {
                // Cleared after every run, whether it completed, returned early or failed.
                context = null
            }
        }
    }

    override fun stopExecution() {
        stop = true
    }

    interface DownloadNewsListener {
        fun onDownloadNewsFinish()
    }

    companion object {

        /**
         * Milliseconds, as passed to delay before each section.
         */
        private const val SLEEP_TIME = 3_000
        private const val TAG = "DownloadNews"
        private const val TAG_HTTP = "http"
    }
}
