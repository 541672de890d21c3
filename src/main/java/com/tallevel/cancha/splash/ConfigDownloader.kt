/*
 * Downloads the app's remote configuration and related catalogs, then stores them through the
 * DatabaseManager. getConfig first lets startup ads preload from ad configs already stored, then
 * runs the rest on a Dispatchers.IO coroutine. There, download fetches and saves config rows and
 * refreshes styles. Only when that yields rows does postDownload fetch ad configs, control
 * figures, teams and ad catalogs, set the GRDroid params and start the startup ads, before
 * onConfigsLoaded and extraDownloads run. The constructor fixes the config URL once, and the
 * configs list is shared between download and postDownload.
 */
package com.tallevel.cancha.splash

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.util.Xml
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.tallevel.cancha.R
import com.tallevel.cancha.database.DatabaseManager
import com.tallevel.cancha.fcm.PushNotification
import com.tallevel.cancha.objects.CControl
import com.tallevel.cancha.objects.Style
import com.tallevel.cancha.objects.Team
import com.tallevel.cancha.parsers.ConfigJSONParser
import com.tallevel.cancha.parsers.CtrlCifrasContentHandler
import com.tallevel.cancha.parsers.StyleContentHandler
import com.tallevel.cancha.parsers.TeamsContentHandler
import com.tallevel.cancha.utils.Config
import com.tallevel.cancha.utils.DownloadJornadas
import com.tallevel.cancha.utils.DownloadPartidos
import com.tallevel.cancha.utils.GI
import com.tallevel.cancha.utils.Utils
import com.tallevel.grdroid.GRDroid
import com.tallevel.grdroid.ads.AdConfig
import com.tallevel.grdroid.ads.AdConfigParser
import com.tallevel.grdroid.ads.AdUtils
import com.tallevel.grdroid.ads.AdvertisementNexus
import com.tallevel.grdroid.ads.Keyword
import com.tallevel.grdroid.ads.NexusCatalogParser
import com.tallevel.grdroid.ads.Placement
import com.tallevel.grdroid.cierre.CierreApp
import com.tallevel.grdroid.cierre.ConfigParams
import com.tallevel.grdroid.conexion.Net
import com.tallevel.grdroid.grid.GRID
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.net.JsonDownloader
import com.tallevel.grdroid.utilerias.App
import com.tallevel.grdroid.utilerias.Utilities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.ArrayList

class ConfigDownloader(
    val context: Activity,
    val dbm: DatabaseManager,
    val startupAds: StartupAds,
    val silentMode: Boolean = false
) {
    /**
     * Assigned once in init, either to the debug URL resource or to the city-specific URL from
     * url_Config.
     */
    var urlConfig: String
    /**
     * Filled by ConfigJSONParser in download and read again in postDownload to build ConfigParams
     * without another trip to the database.
     */
    private val configs: MutableList<ContentValues> = ArrayList()
    private var debugMode = false
    private var init: Long = 0
    var onConfigsLoaded: OnConfigsLoaded? = null
    var onConfigsError: OnConfigsError? = null

    fun interface OnConfigsLoaded {
        fun run()
    }

    fun interface OnConfigsError {
        fun run()
    }

    /**
     * Debug mode is on when the stored "debugmode" value is non-empty and not "0"; for example "1"
     * selects the debug URL and shows the toast unless silentMode is set. The global debug flags
     * are written in both branches, so a later non-debug run resets them to false.
     */
    init {
        val debugmode = dbm.getConfig("debugmode")
        if (!Utilities.isNullorEmpty(debugmode) && !debugmode.equals("0", ignoreCase = true)) {
            urlConfig = context.resources.getString(R.string.url_config_debug)
            if (!silentMode) Utilities.showCustomToast(
                context.resources.getString(R.string.message_debug),
                Toast.LENGTH_LONG,
                Toast.LENGTH_LONG,
                context
            )
            debugMode = true
        } else {
            urlConfig = url_Config
        }
        GI.DEBUG_MODE_ENABLED = debugMode
        AdvertisementNexus.setDebugMode(debugMode)
    }

    /**
     * Returns true only when the parser produced at least one config row; those rows are saved
     * before getStyles runs, because getStyles reads its version and URL back from the database.
     */
    private fun download(context: Activity): Boolean {
        init = System.currentTimeMillis()
        JsonDownloader().parser(ConfigJSONParser(configs, Utils.getPlazaName(context))).sync(urlConfig)
        if (!Utilities.isNullorEmptyList(configs)) {
            dbm.saveConfigs(configs)
            getStyles(context)
        } else {
            // On an empty result the error callback fires on the IO thread, and returning false
            // stops getConfig before postDownload and onConfigsLoaded.
            if (onConfigsError != null) {
                onConfigsError!!.run()
            }
            return false
        }
        return true
    }

    /**
     * Runs only after onConfigsLoaded, so these jornadas and partidos downloads run behind the
     * already-started app rather than delaying it.
     */
    private fun extraDownloads(context: Activity) {
        verifyNotificationRegistry(context)
        DownloadJornadas(context).startCoroutine()
        DownloadPartidos(context, null, null).startCoroutine()
    }

    /**
     * Re-downloads styles when styles_version is missing, differs (ignoring case) from
     * style_last_version, or no styles are stored. For example, with styles_version "5" and a last
     * version of "4", the styles are fetched.
     */
    private fun getStyles(context: Context) {
        val version = dbm.getConfig("styles_version")
        if (Utilities.isNullorEmpty(version) ||
            !version.equals(
                dbm.getConfig("style_last_version"),
                ignoreCase = true
            ) || !dbm.hasStyles()
        ) {
            val styles = ArrayList<Style>()
            Net.downloadSyncXML(
                dbm.getConfig("url_styles"),
                Xml.Encoding.UTF_8,
                StyleContentHandler(
                    context,
                    styles,
                    ContextCompat.getColor(context, R.color.colorAccent)
                ), null, null
            )
            // style_last_version advances only after a non-empty list is saved, so a failed
            // download is retried on the next run.
            if (styles.isNotEmpty() && dbm.saveStyles(styles)) {
                dbm.saveConfig("style_last_version", version, true)
            } else {
                Log.e(TAG, "getStyles() Error dowloading Styles for hubs!")
            }
        }
    }

    /**
     * Fills the "(plaza)" placeholder from the stored idciudad: 1 gives reforma_url and 3 gives
     * mural_url, while 2, a non-numeric value or any other number gives elnorte_url.
     */
    private val url_Config: String
        get() {
            var configUrl = context.resources.getString(R.string.url_config)
            val idStr = Utils.getDataManager(context).getConfig("idciudad")
            val plaza = context.resources.getString(R.string.plaza)
            if (configUrl.contains(plaza)) {
                val id: Int
                var baseUrl: String
                id = if (Utilities.isNumeric(idStr)) {
                    idStr.toInt()
                } else {
                    2
                }
                baseUrl = when (id) {
                    1 -> context.resources.getString(R.string.reforma_url)
                    2 -> context.resources.getString(R.string.elnorte_url)
                    3 -> context.resources.getString(R.string.mural_url)
                    else -> context.resources.getString(R.string.elnorte_url)
                }
                configUrl = configUrl.replace("(plaza)", baseUrl)
            }
            return configUrl
        }

    /**
     * Runs after download succeeds. It handles ad configs, control figures, teams, the ad catalogs
     * and then the GRDroid parameters, and finishes with the access check.
     */
    private fun postDownload(context: Activity) {
        val adConfigs: MutableList<AdConfig> = ArrayList()
        val urlAnuncios = dbm.getConfig("url_anuncios")
        JsonDownloader().parser(object : JsonDownloader.JsonParser() {
            override fun parse(jResponse: JSONObject?, downloadData: MutableMap<String, Any>?): Boolean {
                AdConfigParser(adConfigs).parse(jResponse!!)
                return true
            }
        }).sync(urlAnuncios)
        // Ad configs are saved only when some were parsed, so an empty response keeps the
        // previously stored ones for preDownload.
        if (!Utilities.isNullorEmptyList(adConfigs)) {
            dbm.saveAdConfigs(adConfigs)
        }
        val controlCifras = ArrayList<CControl>()
        Net.downloadSyncXML(
            dbm.getConfig("url_controlcifrasv21"),
            Xml.Encoding.UTF_8,
            CtrlCifrasContentHandler(controlCifras)
        )
        // Control figures and team ids are handed on even when the download produced an empty
        // list.
        Utils.setCtrlCifras(context, controlCifras)
        val teams = ArrayList<Team>()
        Net.downloadSyncXML(
            dbm.getConfig("url_equipos"),
            Xml.Encoding.ISO_8859_1,
            TeamsContentHandler(teams)
        )
        Utils.setTeamids(teams.toTypedArray())
        // Each of the three category ids is requested with its loop index as a string and its last
        // stored checksum, so the catalog URL carries what the device already holds.
        val idsCategories = arrayOf("652", "653", "654")
        val urlAdsCatalog = dbm.getConfig("url_ads_catalog")
        for (i in idsCategories.indices) {
            val idcat = idsCategories[i]
            val nexusCatChecksum = dbm.getConfig("nexusCatChecksum$idcat")
            val url = AdUtils.processNexusCatalogUrl(
                urlAdsCatalog, i.toString(), nexusCatChecksum, idcat, "2.4.6", context
            )
            val keywords = ArrayList<Keyword>()
            val placements = ArrayList<Placement>()
            val checksum = StringBuilder()
            JsonDownloader().parser(object : JsonDownloader.JsonParser() {
                override fun parse(jResponse: JSONObject?, downloadData: MutableMap<String, Any>?): Boolean {
                    NexusCatalogParser(keywords, placements, checksum).parse(jResponse!!)
                    return true
                }
            }).sync(url)
            // The checksum is stored only when placements arrived and were saved. If not, the next
            // request sends the old checksum again.
            if (!Utilities.isNullorEmptyList(placements)
                && dbm.saveNexusCatalog(keywords, placements, idcat)
            ) {
                dbm.saveConfig("nexusCatChecksum$idcat", checksum.toString(), true)
            }
        }
        // GRDroid params are set only when app_version is configured. Freshly parsed configs are
        // preferred, with the database as the fallback.
        if (!Utilities.isNullorEmpty(dbm.getConfig("app_version"))) {
            val params: ConfigParams
            params = if (!Utilities.isNullorEmptyList(configs)) {
                Config.getParamsFromValues(configs)
            } else {
                Config.getParamsFromDB(context, dbm)
            }
            params.idTicket = dbm.getConfig("TicketId")
            GRDroid.setConfigParams(context, params)
            // Startup ads load here only if GRID authentication succeeds, silentMode is off and
            // preDownload did not already preload them.
            if (GRID.authGetSyncGRID(context) && !silentMode) {
                if (!startupAds.preloaded) {
                    startupAds.load(context)
                }
            }
        }
        // The access validation always runs as the last step, whatever the earlier downloads
        // returned.
        CierreApp.validarAccesoSync(context, false)
    }

    /**
     * Uses ad configs saved by an earlier run, so startup ads can appear before the new
     * configuration arrives.
     */
    private fun preDownload(context: Activity) {
        if (dbm.hasAdConfigs() && !silentMode) {
            startupAds.preload(context)
        }
    }

    /**
     * Only for App.platform 1. Registers the device when an FCM token is stored but no device push
     * id exists yet.
     */
    private fun verifyNotificationRegistry(context: Context) {
        if (App.platform == 1) {
            val push_id = dbm.getConfig("pn_id_disp")
            val push_token = dbm.getConfig("pn_fcm_reg_token")
            Log.i(TAG, "FCM idPush: $push_id , token: $push_token")
            if (Utilities.isNullorEmpty(push_id) && !Utilities.isNullorEmpty(push_token)) {
                PushNotification.configuraDispositivo(context, push_token)
            }
        }
    }

    /**
     * preDownload runs on the caller's thread, and everything else runs on an IO coroutine.
     * onConfigsLoaded and onConfigsError are therefore invoked off the main thread, so handlers
     * that touch views must switch threads.
     */
    fun getConfig(context: Activity) {
        preDownload(context)
        CoroutineScope(Dispatchers.IO).launch {
            if (download(context)) {
                postDownload(context)
                if (onConfigsLoaded != null) {
                    onConfigsLoaded!!.run()
                }
                extraDownloads(context)
            }
        }
    }

    companion object {
        const val TAG = "ConfigDownloader"
    }
}
