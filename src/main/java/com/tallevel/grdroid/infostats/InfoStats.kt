/*
 * Sends one analytics hit as an HTTP GET whose query string carries user, content and device
 * identifiers, with device details packed into a URL-encoded User-Agent header. sendInfoStat reads
 * the stored identifiers on an IO coroutine and builds an InfoStats instance. Its init step
 * settles the user value and rewrites the link. execHttpGet then assembles the query and header
 * and hands both to SimpleRequest.get. Any exception raised while building or sending the request
 * is logged and dropped.
 */
package com.tallevel.grdroid.infostats

import android.content.ContentValues
import android.content.Context
import com.tallevel.grdroid.cierre.Cierre
import com.tallevel.grdroid.conexion.Net
import com.tallevel.grdroid.grid.GRID
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.net.SimpleRequest
import com.tallevel.grdroid.preferences.GRPreferences
import com.tallevel.grdroid.utilerias.Screen
import com.tallevel.grdroid.utilerias.Utilities
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The constructor is private, so instances come only from sendInfoStat and each one serves a
 * single execHttpGet call.
 */
class InfoStats private constructor(ctx: Context, grcuser: String, grcidcom: String,
                                     grcidgrupo: String, grcidelem: String, grcidcat: String,
                                     grcidsubc: String, url: String, grctit: String) {

    companion object {
        private val TAG: String = "InfoStats"
        private val COMMA: String = ","
        private val SPACE: String = " "
        private val HEX_SPACE: String = "%20"
        private val SEP: String = "/"
        private val URL_IS: String= "http://stats.example/hit20.tif"

        /**
         * Envía un hit a Infostats.
         * @param descripcion String
         * @param categoria String
         * @param subCategoria String
         * @param url String
         */
        fun sendInfoStat(context: Context, descripcion: String, categoria: String, subCategoria: String, url: String) {
            // Each call starts a new scope that is not tied to any lifecycle, so the caller
            // returns at once and never learns whether the hit was sent.
            CoroutineScope(Dispatchers.IO).launch {
                // A null preference ends the launch before execHttpGet, so no hit is
                // sent then.
                val androidDeviceId = GRPreferences.getAndroidDeviceId(context) ?: return@launch
                val variablesIC = InfoStatsVariables.getGrcIdCom(context)
                val grIdGrupo = GRPreferences.getIdGrupo(context) ?: return@launch
                val grIdElem = InfoStatsVariables.getGrcIdElem(context)

                val infoStat = InfoStats(context, androidDeviceId, variablesIC, grIdGrupo, grIdElem, categoria, subCategoria, url, descripcion)
                infoStat.execHttpGet(context)
            }
        }
    }

    /**
     * This is a var because init first stores the argument and then overwrites it with the
     * resolved user.
     */
    private var grcuser: String? = null
    private val grcidcom: String?
    private val grcidfte: String
    private val grcidgrupo: String?
    private val grcidelem: String?
    private val grcidcat: String?
    private val grcidsubc: String?
    private val grcidtcon: String
    private val grctit: String?
    private val uRLdata: String

    init {
        this.grcuser = grcuser
        this.grcidcom = grcidcom
        this.grcidfte = "1"
        this.grcidgrupo = grcidgrupo
        this.grcidelem = grcidelem
        this.grcidcat = grcidcat
        this.grcidsubc = grcidsubc
        this.grcidtcon = "2"
        this.grctit = grctit

        var url = url
        // Every ".html" or ".htm" in the link becomes ".xml", so "a/nota.htm" is sent as "a/nota.xml".
        url = url.replace(".html", ".xml").replace(".htm", ".xml")

        uRLdata = url

        val credencialesInfo = Cierre.getCredentials(ctx)
        var user: String?  = credencialesInfo.usuarioInfostats

        // User fallback order: the credentials' usuarioInfostats, then Cierre.nombreCuenta when
        // both it and tokenApp are non-empty, else the Uid1 preference.
        if(Utilities.isNullorEmpty(user)) {
            val nombreCuenta = Cierre.nombreCuenta
            val tokenApp = Cierre.tokenApp
            if (Utilities.isNullorEmpty(tokenApp) || Utilities.isNullorEmpty(nombreCuenta)) {
                user = GRPreferences.getUid1(ctx)
            }else{
                user = nombreCuenta
            }
        }

        this.grcuser = user
    }


    /**
     * Only spaces become %20; the title and link are encoded separately by encodeValue.
     */
    private fun URLEncoder(data: String): String {
        return data.replace(SPACE, HEX_SPACE)
    }

    private fun encodeValue(data: String?): String {
        // A null value turns into the text "null" through toString(). The "+" that URLEncoder uses
        // for spaces becomes "%20", so "Mi nota" is sent as "Mi%20nota".
        return URLEncoder.encode(data.toString(), "utf-8").replace("+", HEX_SPACE)
    }

    internal fun execHttpGet(context: Context) {
        try {
            val appName = GRPreferences.getAppName(context)
            val appVersion = GRPreferences.getAppVersion(context)

            val AND_DEVICE = android.os.Build.DEVICE
            val AND_PRODUCT = android.os.Build.PRODUCT
            val AND_MODEL = android.os.Build.MODEL
            val AND_OSVER = android.os.Build.VERSION.RELEASE
            val grid = GRID.getStoredGRID(context)

            // Session, origin, date, author and version are sent as the literal text "null". Only
            // the link and title go through encodeValue.
            val userAgent_append = "?grcuser=" + grcuser + "&grcsesion=" + "null" + "&grcidcom=" + grcidcom + "&grcfrom=" + "null" + "&grcfecha=" + "null" + "&grcidfte=" + grcidfte +
                                    "&grcidgrupo=" + grcidgrupo + "&grcidelem=" + grcidelem + "&grcidcat=" + grcidcat + "&grcidsubc=" + grcidsubc + "&grcidtcon=" + grcidtcon + "&grcliga=" + encodeValue(uRLdata) +
                                    "&grctit=" + encodeValue(grctit) + "&grcautornota=" + "null" + "&grcjver=" + "null"

            val userAgent_append2 = "&grcDisp1=" + GRPreferences.getUid1(context) + "&grcDisp2=" + GRPreferences.getUid2(context) +
                    "&grcDisp3=" + grid

            // Only spaces are escaped here. The percent signs already produced by encodeValue
            // contain no spaces, so they pass through unchanged.
            val returnUserAgent_append = URLEncoder(userAgent_append+userAgent_append2)

           val isTablet = if (Screen.isTablet(context))"1" else "0"
            val userAgent = SEP + appVersion + SEP + AND_DEVICE + COMMA + AND_PRODUCT + COMMA + AND_MODEL+ COMMA + Screen.getResolucion(context) + COMMA + isTablet + SEP + "Android" + SEP + AND_OSVER
            // Spaces become "+" before the whole string is encoded, so the encoder turns each "+"
            // into "%2B". A model "Pixel 7" therefore ends up as "Pixel%2B7", and each "/"
            // separator becomes "%2F".
            val userAgent_enc = URLEncoder.encode(appName + userAgent.replace(SPACE, "+"), "utf-8")//encode
            val cv: ContentValues = Net.buildContentValues("User-Agent", userAgent_enc)//ua

            // The query begins with "?", so the base URL from InfoStatsVariables must not already
            // contain one.
            SimpleRequest.get(InfoStatsVariables.getUrlInfoStats(context) + returnUserAgent_append, cv)

        } catch (ex: Exception) {
            // Failures are logged only by message, and there is no retry.
            Log.e(TAG, "execHttpGet(): " + ex.message)
        }

    }
}
