/*
 * Saves a section's articles and related data to the database off the main thread. getInstance
 * keeps a DatabaseManager in a shared static field and returns the single instance. save launches
 * a coroutine on Dispatchers.Default that runs SaveSectionRunnable. The runnable writes articles,
 * timestamp, checksum, stats values and ad configs for idPortada in that order.
 */
package com.tallevel.cancha.utils

import android.content.Context
import com.tallevel.cancha.database.DatabaseManager
import com.tallevel.cancha.objects.ArticuloBase
import com.tallevel.cancha.objects.Header
import com.tallevel.cancha.objects.Infostats3
import com.tallevel.grdroid.ads.AdConfig
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SaveSectionMgr private constructor() {
    class SaveSectionRunnable(
        private val lstArts: List<ArticuloBase>?,
        private val idPortada: Int,
        private val timestamp: Long,
        private val checksum: String?,
        private val `is3`: Infostats3?,
        private val header: Header?,
        private val adConfigs: List<AdConfig>?
    ) : Runnable {
        /**
         * With dbm still null every write is skipped. When dbm is set, is3 and header must be
         * non-null, or the !! throws after the earlier writes have already been made.
         */
        override fun run() {
            dbm?.saveArticlesNT(lstArts, idPortada)
            dbm?.updateSeccionTimestamp(idPortada, timestamp)
            dbm?.updateChecksum(idPortada, checksum)
            dbm?.addIS3ValuesSeccion(idPortada, `is3`!!, header!!)
            dbm?.saveAdConfig(adConfigs, idPortada.toString())
        }
    }

    fun save(
        lstArts: List<ArticuloBase>?,
        idPortada: Int,
        timestamp: Long,
        checksum: String?,
        `is3`: Infostats3?,
        header: Header?,
        adconfigs: List<AdConfig>?
    ) {
        // Returns before any write happens, and separate save calls run concurrently with no
        // ordering between them.
        CoroutineScope(Dispatchers.Default).launch {
            SaveSectionRunnable(lstArts, idPortada, timestamp, checksum, `is3`, header, adconfigs).run()
        }
    }

    companion object {
        private val NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors()
        private const val KEEP_ALIVE_TIME = 1
        private val KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS
        private var dbm: DatabaseManager? = null

        private val sInstance: SaveSectionMgr = SaveSectionMgr()

        fun getInstance(ctx: Context): SaveSectionMgr {
            // Only the first call's context is used; later contexts are ignored once dbm is set.
            if (dbm == null) {
                dbm = Utils.getDataManager(ctx)
            }
            return sInstance
        }
    }
}
