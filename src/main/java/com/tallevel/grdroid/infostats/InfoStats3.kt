/*
 * Builds an analytics query string from stored preferences, device data, account credentials and a
 * one-time referrer, then sends it as a GET hit to the InfoStats3 server. The companion's
 * sendInfoStat overloads create an instance through one of three private constructors and run the
 * hit on a Dispatchers.Default coroutine. getISUrl assembles the query, spaces are escaped as %20,
 * and the result is appended to a base URL taken from InfoStatsVariables or from an alternate URL.
 * overrideReferrer must be called before the hit it should tag, because each query build resets
 * the referrer to "0".
 */
package com.tallevel.grdroid.infostats

import android.content.ContentValues
import android.content.Context
import android.os.Build

import com.tallevel.grdroid.cierre.Cierre
import com.tallevel.grdroid.grid.GRID
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.net.SimpleRequest
import com.tallevel.grdroid.preferences.GRPreferences
import com.tallevel.grdroid.utilerias.InfoGR
import com.tallevel.grdroid.utilerias.Screen
import com.tallevel.grdroid.utilerias.Utilities

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import java.io.IOException

class InfoStats3 {
    /**
     * Only the first two constructors set this. request() returns without sending when it is null,
     * so instances built without a context can only be sent through execHttpGet(context).
     */
    private var mContext: Context? = null
    private var mIdModulo: String? = null
    private var mIdFP: String? = null
    private var mFechaPub: String? = null
    private var mTipo: String? = null
    private var mBusqueda: String? = null
    private var mIdPartido: String? = null
    private var mParams: String? = null
    private var mAlternateUrl: String? = null

    /**
     * Null fechaPublicacion becomes "", so the query carries "grcfechapub=" rather than
     * "grcfechapub=null". isLibre true maps to tipo "0" and false maps to "1".
     */
    private constructor(
        context: Context,
        idModulo: String,
        idFP: String,
        fechaPublicacion: String?,
        isLibre: Boolean,
        textoBusqueda: String?
    ) {
        mContext = context
        mIdModulo = idModulo
        mIdFP = idFP
        mFechaPub = fechaPublicacion ?: ""
        mTipo = if (isLibre) "0" else "1"
        mBusqueda = textoBusqueda
    }

    /**
     * Delegates with a null date and null search text, then stores the match id, which getISUrl
     * emits as "grcd1=idpartido:<id>".
     */
    private constructor(
        context: Context,
        idModulo: String,
        idFP: String,
        isLibre: Boolean,
        idPartido: String
    ) : this(context, idModulo, idFP, null, isLibre, null) {
        mIdPartido = idPartido
    }

    /**
     * Has no context. It is the only constructor that sets mParams and mAlternateUrl, and it is
     * used by the seven-argument sendInfoStat.
     */
    private constructor(
        idModulo: String,
        idFP: String,
        fechaPublicacion: String?,
        isLibre: Boolean,
        params: String?,
        alternateUrl: String?
    ) {
        mIdModulo = idModulo
        mIdFP = idFP
        mFechaPub = fechaPublicacion ?: ""
        mTipo = if (isLibre) "0" else "1"
        mParams = params
        mAlternateUrl = alternateUrl
    }

    /**
     * Only spaces are escaped, so "futbol americano" becomes "futbol%20americano". Other reserved
     * characters, such as '&' in search text, pass through unchanged.
     */
    private fun URLEncoder(data: String): String {
        return data.replace(SPACE, HEX_SPACE)
    }

    /**
     * This is a blocking send, with the User-Agent header added only when one is available. Any
     * exception is logged and not rethrown. sendInfoStat calls it from a background coroutine.
     */
    fun execHttpGet(context: Context) {
        try {
            val url = URLEncoder(getISUrl(context))
            val values = ContentValues()
            val userAgent = InfoGR.getUserAgent(context)
            if (!Utilities.isNullorEmpty(userAgent)) {
                values.put("User-Agent", InfoGR.getUserAgent(context))
            }
            // A non-empty alternate URL replaces the stored InfoStats3 base URL. The query, which
            // starts with '?', is appended to it directly.
            val infoStats3Url: String? =
                if (!Utilities.isNullorEmpty(mAlternateUrl)) mAlternateUrl else InfoStatsVariables.getUrlInfoStats3(
                    context
                )
            SimpleRequest.get(infoStats3Url + url, values)
            Log.d(TAG, "Hitting IS3 url: $infoStats3Url$url")
        } catch (ex: Exception) {
            Log.e(TAG, "ex Hitting IS3: " + ex.message)
        } finally {
        }
    }

    /**
     * Screen.isTablet decides the value: a tablet reports "2" and anything else reports "3".
     */
    private fun getDeviceCategory(context: Context): String {
        return if (Screen.isTablet(context)) {
            //tablet device category
            "2"
        } else {
            //phone device category
            "3"
        }
    }

    /**
     * Characters other than ASCII letters, digits and underscore are dropped, so "SM-G991B" is
     * sent as "SMG991B".
     */
    private fun getDeviceModel(): String {
        val model = Build.MODEL
        return model.replace("[^a-zA-Z0-9_]".toRegex(), "")
    }

    private fun getGrid(context: Context): String {
        return GRID.getStoredGRID(context)
    }

    /**
     * Parameters are appended in a fixed order. Some of them are the literal text "null".
     * takeReferrer consumes the shared referrer, so each call to this method resets it, and a
     * second build sends "0".
     */
    private fun getISUrl(context: Context): String {
        val plaza = getPlazaId(context)
        val statsBuilder = StringBuilder()
        val appId = GRPreferences.getIdGrupo(context)
        val version = GRPreferences.getAppVersion(context)
        val module = mIdModulo
        val refferer = takeReferrer()
        val tipo = mTipo
        val idfp = mIdFP
        val fecha = mFechaPub
        val deviceCat = getDeviceCategory(context)
        val deviceModel = getDeviceModel()
        val os = getOS()
        val osVersion = getOSVersion()
        val usuario = getUsuario(context)
        val grid = getGrid(context)
        statsBuilder.append("?grcidapp=$appId")
        statsBuilder.append("&grcversionapp=$version")
        statsBuilder.append("&grcidmodulo=$module")
        statsBuilder.append("&grcidmoduloreferrer=$refferer")
        statsBuilder.append("&grcidplazaconsulta=$plaza")
        statsBuilder.append("&grcidtcon=$tipo")
        statsBuilder.append("&grcurl=null")
        statsBuilder.append("&grcidfp=$idfp")
        statsBuilder.append("&grcfechapub=$fecha")
        statsBuilder.append("&grciddevicecategory=$deviceCat")
        statsBuilder.append("&grcdevicemodel=$deviceModel")
        statsBuilder.append("&grcos=$os")
        statsBuilder.append("&grcosversion=$osVersion")
        statsBuilder.append("&grcbrowser=null")
        statsBuilder.append("&grcuser=$usuario")
        statsBuilder.append("&grcid=null")
        statsBuilder.append("&grcipcliente=null")
        statsBuilder.append("&grid=$grid")
        // Extra parameters are appended raw after '&', with no escaping beyond the later space
        // replacement.
        if (!Utilities.isNullorEmpty(mParams)) statsBuilder.append("&" + mParams)
        // The search text and the match id both use the key grcd1.
        if (!Utilities.isNullorEmpty(mBusqueda)) {
            statsBuilder.append("&grcd1=busquedapalabras:")
                .append(mBusqueda)
        }
        if (!Utilities.isNullorEmpty(mIdPartido)) {
            statsBuilder.append("&grcd1=idpartido:$mIdPartido")
        }
        // The connection status is read from the same credentials object that getUsuario uses.
        statsBuilder.append("&grcd5=estatuscx:" + Cierre.getCredentials(context).userType)
        return statsBuilder.toString()
    }

    private fun getOS(): String {
        val brand = Build.BRAND
        // Any brand containing "BlackBerry" reports "BlackBerry 10". Every other brand reports
        // "Android".
        return if (brand.contains("BlackBerry")) "BlackBerry 10" else "Android"
    }

    private fun getOSVersion(): String {
        return Build.VERSION.RELEASE
    }

    /**
     * The stored ids "1" and "2" are swapped, so "1" is sent as "2" and "2" is sent as "1". Other
     * ids pass unchanged. The !! throws if the preference is null, and both send paths catch and
     * log that exception.
     */
    private fun getPlazaId(context: Context): String {
        var plazaId = GRPreferences.getPlazaId(context)
        if (plazaId == "1") {
            plazaId = "2"
        } else if (plazaId == "2") {
            plazaId = "1"
        }
        return plazaId!!
    }

    /**
     * Precedence: a non-empty usuarioInfostats comes first. Next is the account name, used only
     * when both tokenApp and nombreCuenta are non-empty. Otherwise the device id is used, or ""
     * when none is created.
     */
    private fun getUsuario(context: Context): String {
        val credentials = Cierre.getCredentials(context)
        val usuarioInfostats = credentials.usuarioInfostats
        val usuario: String = if (!Utilities.isNullorEmpty(usuarioInfostats)) {
            usuarioInfostats!!
        } else if (!Utilities.isNullorEmpty(Cierre.tokenApp) && !Utilities.isNullorEmpty(Cierre.nombreCuenta)) {
            Cierre.nombreCuenta!!
        } else {
            val deviceId = InfoGR.createDeviceID(context)
            deviceId ?: ""
        }
        return usuario
    }

    /**
     * Always uses the stored base URL and ignores mAlternateUrl. AssertionError is caught
     * separately because it is an Error, not an Exception.
     */
    private fun request() {
        val ctx = mContext ?: return
        val values = ContentValues()
        val userAgent = InfoGR.getUserAgent(ctx)
        if (!Utilities.isNullorEmpty(userAgent)) {
            values.put("User-Agent", InfoGR.getUserAgent(ctx))
        }
        try {
            SimpleRequest.get(InfoStatsVariables.getUrlInfoStats3(ctx) + URLEncoder(getISUrl(ctx)), values)
        } catch (ae: AssertionError) {
            Log.w(TAG, "AE on stats hit " + ae.message)
        } catch (ioe: IOException) {
            Log.w(TAG, "IOE on stats hit " + ioe.message)
        } catch (e: Exception) {
            Log.w(TAG, "Ex on stats hit " + e.message)
        }
    }

    /**
     * Fire-and-forget. The new scope is not tied to any lifecycle, and the caller never waits on
     * or cancels it.
     */
    private fun send() {
        CoroutineScope(Dispatchers.Default).launch {
            request()
        }
    }

    companion object {
        private const val TAG = "InfoStats3"
        private const val SPACE = " "
        private const val HEX_SPACE = "%20"
        /**
         * Module id of the referring screen, used for one hit only. "0" means there is none.
         */
        private var mReferrer = "0"

        /**
         * A null argument is ignored and the current referrer is kept.
         */
        @Synchronized
        fun overrideReferrer(referrer: String?) {
            if (referrer != null) mReferrer = referrer
        }

        /**
         * It is synchronized with overrideReferrer, so the read and the reset happen as one step,
         * and two concurrent hits cannot both receive the same override.
         */
        @Synchronized
        private fun takeReferrer(): String {
            val referrer = mReferrer
            mReferrer = "0"
            return referrer
        }

        /**
         * @param context
         * @param idModulo          INFO STATS Id Modulo
         * @param idFP              INFO STATS Id FP
         * @param fechaPub          INFO STATS Fecha Publicacion
         * @param isLibre           Si estatus de cuenta requiere informacion para publicidad
         * @param textoBusqueda     Texto de la búsqueda
         */
        @JvmStatic
        fun sendInfoStat(
            context: Context,
            idModulo: String,
            idFP: String?,
            fechaPub: String?,
            isLibre: Boolean,
            textoBusqueda: String?
        ) {
            // Forwards the call with no alternate URL.
            sendInfoStat(
                context,
                idModulo,
                idFP,
                fechaPub,
                isLibre,
                textoBusqueda,
                null
            )
        }

        /**
         * Realiza hit a infostats3
         *
         * @param context
         * @param idModulo          INFO STATS Id Modulo
         * @param idFP              INFO STATS Id FP
         * @param fechaPub          INFO STATS Fecha Publicacion
         * @param isLibre           Si estatus de cuenta requiere informacion para publicidad
         * @param textoBusqueda     Texto de la búsqueda
         * @param alternateUrl      Url alternativa para al hit
         */
        @JvmStatic
        fun sendInfoStat(
            context: Context,
            idModulo: String,
            idFP: String?,
            fechaPub: String?,
            isLibre: Boolean,
            textoBusqueda: String?,
            alternateUrl: String?
        ) {
            // Validation runs inside the coroutine. A null or empty idFP logs an error and sends
            // nothing. textoBusqueda is passed in the params position, so it is appended as a raw
            // "&" fragment instead of as grcd1 search text.
            CoroutineScope(Dispatchers.Default).launch {
                if (Utilities.isNullorEmpty(idFP)) {
                    Log.e(
                        TAG,
                        "sendInfoStat() HitIS3 incorrecto!, idModulo:$idModulo,idFP:$idFP,fechaPub:$fechaPub,isLibre:$isLibre"
                    )
                } else {
                    val instance = InfoStats3(
                        idModulo,
                        idFP!!,
                        fechaPub,
                        isLibre,
                        textoBusqueda,
                        alternateUrl
                    )
                    instance.execHttpGet(context)
                    Log.i(
                        TAG,
                        "sendInfoStat() HitIS3, idModulo:$idModulo,idFP:$idFP,fechaPub:$fechaPub,isLibre:$isLibre"
                    )
                }
            }
        }


        /**
         * Uses the constructor that keeps the context, because send() goes through request(),
         * which needs mContext.
         */
        @JvmStatic
        fun sendInfoStat(
            context: Context,
            idModulo: String,
            idFP: String,
            isLibre: Boolean,
            partidoId: String
        ) {
            InfoStats3(context, idModulo, idFP, isLibre, partidoId).send()
        }

    }
}
