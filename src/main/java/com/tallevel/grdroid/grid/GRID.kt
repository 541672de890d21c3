/*
 * Obtains and keeps the device's GRID value and its date by posting an XML list of device and app
 * parameters to a web service. The answer is stored in GRIDPreferences slots and in the database
 * config. The identity values sent and the current GRID and date are cached in object fields after
 * their first lookup. authGetSyncGRID stores the response and counts failures in preference slot
 * 3, clearing the stored values when the count runs out. requestGRID only posts and returns the
 * parsed GRIDResponse.
 */
package com.tallevel.grdroid.grid

import android.content.ContentValues
import android.content.Context
import android.util.Xml
import com.tallevel.grdroid.R
import com.tallevel.grdroid.cierre.Cierre
import com.tallevel.grdroid.conexion.Net
import com.tallevel.grdroid.database.DatabaseUtils
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.preferences.GRPreferences
import com.tallevel.grdroid.utilerias.App
import com.tallevel.grdroid.utilerias.InfoGR
import com.tallevel.grdroid.utilerias.Screen
import com.tallevel.grdroid.utilerias.Utilities
import java.io.UnsupportedEncodingException
import java.net.URLEncoder

object GRID {

    private const val TAG = "GRID"

    private const val VAL_GRID = "grid"

    private const val VAL_GRID_FECHA = "grid_fecha"

    private const val TAG_GRID = "GRID"

    private const val TAG_ERROR = "Error"

    private const val TAG_FECHA = "Fecha"

    /**
     * Each cached field below is filled on first use and then reused; authGetSyncGRID also
     * reassigns GRIDResult and fechaResult, and a null there makes the next getter reload from
     * storage.
     */
    private var fName: String = ""

    private var uID1: String? = null

    private var mcAddress: String? = null

    private var direccionIP: String? = null

    private var sID: String? = null

    private var GRIDResult: String? = null

    private var fechaResult: String? = null

    private var intentosRestantes = 0

    private fun getCurrentDateGRID(ctx: Context): String {
        // The !! throws NullPointerException if getStoredDateGRID returns null.
        if (fechaResult == null) fechaResult = getStoredDateGRID(ctx)
        return fechaResult!!
    }

    private fun getCurrentGRID(ctx: Context): String {
        if (GRIDResult == null) GRIDResult = getStoredGRID(ctx)
        return GRIDResult!!
    }

    private fun getfName(): String {
        // Empty counts as missing, so an empty model name is looked up again on every call.
        if (Utilities.isNullorEmpty(fName)) {
            try {
                fName = URLEncoder.encode(InfoGR.getModel(), "UTF-8")
            } catch (ex: UnsupportedEncodingException) {
                Log.e(TAG, "UnsupportedEncodingException, Message: " + ex.message)
                fName = InfoGR.getModel() ?: ""
            }
        }
        return fName
    }

    private fun getGRIDParams(ctx: Context): String {
        val parametros = ("<ParametrosWS>" +
                "<Parametro>" +
                "<nombre>IdApp</nombre>" +
                "<valor>" + GRPreferences.getIdGrupo(ctx) + "</valor>" +
                "</Parametro>" +
                "<Parametro>" +
                "<nombre>UID1</nombre>" +
                "<valor>" + uid1(ctx) + "</valor>" +
                "</Parametro>" +
                "<Parametro>" +
                "<nombre>GRID</nombre>" +
                "<valor>" + getCurrentGRID(ctx) + "</valor>" +
                "</Parametro>" +
                "<Parametro>" +
                "<nombre>McAddress</nombre>" +
                "<valor>" + getMacAddress(ctx) + "</valor>" +
                "</Parametro>" +
                "<Parametro>" +
                "<nombre>FName</nombre>" +
                "<valor>" + getfName() + "</valor>" +
                "</Parametro>" +
                "<Parametro>" +
                "<nombre>Resolucion</nombre>" +
                "<valor>" + Screen.getResolucion(ctx) + "</valor>" +
                "</Parametro>" +
                "<Parametro>" +
                "<nombre>IP</nombre>" +
                "<valor>" + getIpAddress() + "</valor>" +
                "</Parametro>" +
                "<Parametro>" +
                "<nombre>VersionApp</nombre>" +
                "<valor>" + InfoGR.getVersionName(ctx) + "</valor>" +
                "</Parametro>" +
                "<Parametro>" +
                "<nombre>Agente</nombre>" +
                "<valor>" + InfoGR.getUserAgent(ctx) + "</valor>" +
                "</Parametro>" +
                "<Parametro>" +
                "<nombre>UniqueID</nombre>" +
                "<valor>" + getUniqueID(ctx) + "</valor>" +
                "</Parametro>" +
                "<Parametro>" +
                "<nombre>Fecha</nombre>" +
                "<valor>" + getCurrentDateGRID(ctx) + "</valor>" +
                "</Parametro>" +
                "</ParametrosWS>")
        // Concatenating a null value writes the text null, which this removes; it also removes
        // that substring anywhere inside a real value.
        return parametros.replace("null", "")
    }

    private fun getIpAddress(): String {
        // Read once, so a later address change is not sent.
        if (direccionIP == null) direccionIP = App.ip
        return direccionIP!!
    }

    private fun getMacAddress(ctx: Context): String {
        if (mcAddress == null) mcAddress = App.getMacAddress(ctx)
        return mcAddress!!
    }

    private fun getStoredDateGRID(ctx: Context): String? {
        var `val`: String? = null
        val dataManager = DatabaseUtils.getDataManager(ctx)
        if (dataManager != null) {
            val cfgValues = dataManager.getConfig(VAL_GRID_FECHA)
            // Only the first config value is used. An empty string from the database is returned
            // as is, unlike in getStoredGRID, so after authGetSyncGRID blanks the date this
            // returns empty instead of falling back to slot 2.
            if (cfgValues != null) `val` = cfgValues[0]
            if (`val` != null) return `val`
        }
        `val` = GRIDPreferences.getGRID(ctx, 2)
        return `val`
    }

    @JvmStatic
    fun getStoredGRID(context: Context): String {
        var `val`: String? = null
        val dataManager = DatabaseUtils.getDataManager(context)
        if (dataManager != null) {
            val cfgValues = dataManager.getConfig(VAL_GRID)
            if (cfgValues != null) `val` = cfgValues[0]
        }
        // Falls back to preference slot 0 when the database has no entry or an empty one.
        if (`val` == null || `val`.length == 0) `val` = GRIDPreferences.getGRID(
            context,
            0
        )
        return `val`
    }

    private fun uid1(ctx: Context): String {

        try {
            // Encoded only while uID1 is null or empty; on an encoding failure the raw device ID
            // is cached instead.
            if (Utilities.isNullorEmpty(uID1)) uID1 = URLEncoder.encode(
                InfoGR.createDeviceID(ctx), "UTF-8"
            )
        } catch (ex: UnsupportedEncodingException) {
            uID1 = InfoGR.createDeviceID(ctx)
        }
        return uID1 ?: ""
    }

    /**
     * Esta función obtiene el UniqueID o lo genera con base en
     * GRIDInstallation o un UUID aleatorio, lo guarda
     * en Preferences y lo devuelve.
     */
    @JvmStatic
    fun getUniqueID(context: Context): String {
        // Once a non-null value is cached, no further lookups happen; the profile entry is read
        // only when GRIDInstallation gives null or empty.
        if (sID == null) sID = GRIDInstallation.id(context)
        if (sID == null || sID!!.length == 0) {
            sID = GRPreferences.getProfileData(context, "UniqueID")
            if (sID == null || sID?.length == 0) {
                sID = GRIDInstallation.getRandomUUID()
                GRPreferences.setProfileData(context, "UniqueID", sID)
            }
        }
        return sID!!
    }

    // Restablece los intentos restantes (índice 3) con el valor del índice 4, o 5 por defecto
    private fun resetIntentosRestantes(ctx: Context) {
        intentosRestantes = Utilities.coarseInt(
            GRIDPreferences.getGRID(ctx, 4), 5
        )
        GRIDPreferences.setGRID(
            ctx,
            3,
            intentosRestantes.toString()
        )
    }

    fun authGetSyncGRID(context: Context): Boolean {
        var ok = true
        // Slot 3 is read with default 0, so with no stored count the first empty response already
        // drives the count to -1 and clears the stored GRID.
        intentosRestantes = Utilities.coarseInt(
            GRIDPreferences.getGRID(context, 3), 0
        )
        val wsURL = context.resources.getString(R.string.url_wsgrid)
        val contentValues = ContentValues()
        val postParameters = Net.buildContentValues(
            "parametros", getGRIDParams(context)
        )
        // Logging happens only when Cierre has a url_log_request value: the request before the
        // post, the response after it with UID1 appended.
        val logUrl = Cierre.getValue(context, "url_log_request")
        Log.i(TAG, "authGetSyncGRID() urlLogRequest:$logUrl")
        logUrl?.let {
            Utilities.logHttpRequest(
                context, it, "?DatosAppRequest=1&" + "and" + "&", postParameters
            )
        }
        // The handler puts each parsed element's text into contentValues under its local name, so
        // it stays empty when nothing was parsed.
        Net.downloadSyncXML(
            wsURL,
            Xml.Encoding.UTF_8,
            GRIDContentHandler(contentValues),
            postParameters,
            null
        )
        logUrl?.let {
            Utilities.logHttpRequest(
                context,
                it,
                ("?DatosAppResponse=1&" +
                        "and" + "&" + "UID1=" + uid1(context) + "&"),
                contentValues
            )
        }
        // With slot 3 holding 2, empty responses give 1 and then 0, each keeping the stored GRID
        // and returning true. The third gives -1, deletes slots 0 to 2, blanks both database
        // entries and returns false. The new count is written back in every case.
        if (contentValues.size() == 0) {
            intentosRestantes--
            if (intentosRestantes >= 0) {
                GRIDResult = getStoredGRID(context)
            } else {
                ok = false
                GRIDResult = null
                GRIDPreferences.deleteGRID(context, 0)
                GRIDPreferences.deleteGRID(context, 1)
                GRIDPreferences.deleteGRID(context, 2)
                val dataManager = DatabaseUtils.getDataManager(context)
                dataManager?.saveConfig(VAL_GRID, "", true)
                val dataManager2 = DatabaseUtils.getDataManager(context)
                dataManager2?.saveConfig(VAL_GRID_FECHA, "", true)
            }
            GRIDPreferences.setGRID(
                context,
                3,
                intentosRestantes.toString()
            )
        } else {
            // Values are persisted only when the GRID element has text; then GRID, Error and Fecha
            // go together into slots 0 to 2 and the database. Otherwise nothing is stored, yet
            // GRIDResult and fechaResult still take the response values.
            GRIDResult = contentValues.getAsString(TAG_GRID)
            val error: String = contentValues.getAsString(TAG_ERROR)
            fechaResult = contentValues.getAsString(TAG_FECHA)
            if (!Utilities.isNullorEmpty(GRIDResult)) {
                GRIDPreferences.setGRID(context, 0, GRIDResult)
                GRIDPreferences.setGRID(context, 1, error)
                GRIDPreferences.setGRID(context, 2, fechaResult)
                val dataManager = DatabaseUtils.getDataManager(context)
                dataManager?.saveConfig(VAL_GRID, GRIDResult, true)
                val dataManager2 = DatabaseUtils.getDataManager(context)
                dataManager2?.saveConfig(VAL_GRID_FECHA, fechaResult, true)
            }
            // The count is refilled from slot 4 only when Error is empty; with an error, slot 3
            // keeps its current value.
            if (Utilities.isNullorEmpty(error)) resetIntentosRestantes(context)
        }
        return ok
    }

    /**
     * Posts the same parameter set as getGRIDParams to the given url and returns the parsed GRID,
     * Error and Fecha without storing them or changing the retry count. Unlike in getGRIDParams,
     * the text null written for absent values is kept.
     */
    fun requestGRID(
        context: Context,
        url: String?,
        previousGrid: String?,
        previousFecha: String?,
    ): GRIDResponse {
        val objRes = GRIDResponse()
        val parametros = ("<ParametrosWS>" +
                "<Parametro>" +
                "<nombre>IdApp</nombre>" +
                "<valor>" + GRPreferences.getIdGrupo(context) + "</valor>" +
                "</Parametro>" +
                "<Parametro>" +
                "<nombre>UID1</nombre>" +
                "<valor>" + uid1(context) + "</valor>" +
                "</Parametro>" +
                "<Parametro>" +
                "<nombre>GRID</nombre>" +
                "<valor>" + getCurrentGRID(context) + "</valor>" +
                "</Parametro>" +
                "<Parametro>" +
                "<nombre>McAddress</nombre>" +
                "<valor>" + getMacAddress(context) + "</valor>" +
                "</Parametro>" +
                "<Parametro>" +
                "<nombre>FName</nombre>" +
                "<valor>" + getfName() + "</valor>" +
                "</Parametro>" +
                "<Parametro>" +
                "<nombre>Resolucion</nombre>" +
                "<valor>" + Screen.getResolucion(context) + "</valor>" +
                "</Parametro>" +
                "<Parametro>" +
                "<nombre>IP</nombre>" +
                "<valor>" + getIpAddress() + "</valor>" +
                "</Parametro>" +
                "<Parametro>" +
                "<nombre>VersionApp</nombre>" +
                "<valor>" + InfoGR.getVersionName(context) + "</valor>" +
                "</Parametro>" +
                "<Parametro>" +
                "<nombre>Agente</nombre>" +
                "<valor>" + InfoGR.getUserAgent(context) + "</valor>" +
                "</Parametro>" +
                "<Parametro>" +
                "<nombre>UniqueID</nombre>" +
                "<valor>" + getUniqueID(context) + "</valor>" +
                "</Parametro>" +
                "<Parametro>" +
                "<nombre>Fecha</nombre>" +
                "<valor>" + getCurrentDateGRID(context) + "</valor>" +
                "</Parametro>" +
                "</ParametrosWS>")
        val contentValues = Net.buildContentValues("parametros", parametros)
        Net.downloadSyncXML(
            url, Xml.Encoding.UTF_8,
            GRIDContentHandler(objRes), contentValues, null
        )
        // A response with no GRID but an error triggers one more identical post into the same
        // GRIDResponse, so elements present in the second response overwrite those from the first.
        if (Utilities.isNullorEmpty(objRes.grid) && !Utilities.isNullorEmpty(objRes.error)) {
            Net.downloadSyncXML(
                url, Xml.Encoding.UTF_8,
                GRIDContentHandler(objRes), Net.buildContentValues("parametros", parametros), null
            )
        }
        return objRes
    }
}
