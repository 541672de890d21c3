/*
 * Fills bracketed placeholders in ad URLs and ad JSON templates with device, app and user values.
 * Each method replaces every occurrence of each of its tokens in sequence. Tokens that a method
 * does not handle stay in the string unchanged.
 */
package com.tallevel.grdroid.ads

import android.content.Context
import android.os.Build
import com.tallevel.grdroid.grid.GRID
import com.tallevel.grdroid.grid.GRIDPreferences
import com.tallevel.grdroid.preferences.GRPreferences
import com.tallevel.grdroid.utilerias.InfoGR
import com.tallevel.grdroid.utilerias.Screen
import com.tallevel.grdroid.utilerias.Utilities

object AdUtils {

    private const val TAG_GRID = "[grid]"
    private const val TAG_VERSION = "[version]"
    private const val TAG_CHECKSUM = "[checksum]"
    private const val TAG_ID_PLAZA = "[idPlaza]"
    private const val TAG_ID_APP = "[idApp]"
    private const val TAG_PLATFORM = "[plataforma]"

    private const val PLATFORM_ANDROID_CEL = "android"
    private const val PLATFORM_ANDROID_TAB = "androidtab"

    /**
     * Maps the stored group id to a plaza name. Several ids share a name, and any value not listed
     * falls back to "reforma".
     */
    private fun getAdPlaza(context: Context): String {
        val idPlaza = when (GRPreferences.getIdGrupo(context)) {
            "453" -> {
                "elnorte"
            }
            "454" -> {
                "reforma"
            }
            //cancha
            "652", "653", "654" -> {
                "cancha"
            }
            //avisos de ocasion
            "685" -> {
                "avisosdeocasion"
            }
            //mural
            "455", "690" -> {
                "mural"
            }
            //norte
            "688" -> {
                "elnorte"
            }
            "689" -> {
                "reforma"
            }
            else ->"reforma"
        }
        return idPlaza
    }

    @JvmStatic
    fun processAdJson(context: Context?, adJson:String, nombreSeccion:String?, idfp: String?, adContext: String?): String {
        // Null or empty input is returned unchanged. Otherwise context, adContext and
        // nombreSeccion must be non-null, as must the stored plaza id and version name, or a !!
        // throws.
        var url = adJson
        if (!Utilities.isNullorEmpty(adJson)) {
            url = adJson.replace("[plaza]", GRPreferences.getPlazaId(context!!)!!)
            url = url.replace("[versionapp]", InfoGR.getVersionName(context)!!)
            url = url.replace("[grid]", GRIDPreferences.getGRID(context, 0))
            url = url.replace("[fpcuenta]", Utilities.getReffpUser(context))
            url = url.replace("[adContext]", adContext!!)
            url = url.replace("[modelo]", Build.MODEL)
            url = url.replace("[osversion]", Build.VERSION.SDK_INT.toString())
            // The platform is always the phone value here, unlike processNexusCatalogUrl, which
            // checks for tablets.
            url = url.replace("[plataforma]", PLATFORM_ANDROID_CEL)
            url = url.replace("[seccion]", nombreSeccion!!)
            // The fingerprint token is removed rather than filled.
            url = url.replace("[fingerprint]", "")
        }
        return url
    }


    @JvmStatic
    fun processAdUrl(context: Context, adUrl:String, idVideo: String?): String {
        var url = adUrl
        if (!Utilities.isNullorEmpty(adUrl)) {
            // For example, "v=[idvideo]&p=[plaza]" with idVideo "42" becomes "v=42&p=" followed by
            // the name from getAdPlaza, not the stored plaza id that processAdJson uses.
            url = adUrl.replace("[idvideo]", idVideo!!)
            url = url.replace("[plaza]", getAdPlaza(context))
            url = url.replace("[plataforma]", PLATFORM_ANDROID_CEL)
        }
        return url
    }

    /**
     * A null baseUrl gives an empty string. Otherwise every argument must be non-null.
     */
    fun processNexusCatalogUrl(baseUrl: String?, idPlaza: String?, currChecksum: String?, idApp: String?, appVersion: String?, ctx: Context?): String = baseUrl?.let {
        var url = it.replace(TAG_ID_PLAZA, idPlaza!!)
        url = url.replace(TAG_CHECKSUM, currChecksum!!)
        url = url.replace(TAG_ID_APP, idApp!!)
        url = url.replace(TAG_GRID, GRID.getStoredGRID(ctx!!))
        url = url.replace(TAG_VERSION, appVersion!!)
        // Tablets get "androidtab" and phones get "android".
        url.replace(TAG_PLATFORM,
                if (Screen.isTablet(ctx!!)) PLATFORM_ANDROID_TAB else PLATFORM_ANDROID_CEL)
    } ?: ""
}
