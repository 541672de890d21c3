/*
 * Sets up shared library state. libreriaCompleta saves the group, app, plaza and stats identifiers
 * to preferences. setConfigParams copies a ConfigParams object into Cierre's fields, the CX widget
 * properties and stored preferences, and then runs init. init records device identifiers and runs
 * the schema and access steps for the saved plaza, so libreriaCompleta must have stored a plaza id
 * first. A null context or null params makes the matching call do nothing.
 */
package com.tallevel.grdroid

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings
import com.tallevel.grdroid.cierre.Cierre
import com.tallevel.grdroid.cierre.CierreApp
import com.tallevel.grdroid.cierre.ConfigParams
import com.tallevel.grdroid.cxense.CXWidgetProperties
import com.tallevel.grdroid.grid.GRID
import com.tallevel.grdroid.grid.GRIDPreferences
import com.tallevel.grdroid.infostats.InfoStatsVariables
import com.tallevel.grdroid.preferences.GRPreferences
import com.tallevel.grdroid.utilerias.InfoGR
import com.tallevel.grdroid.utilerias.Utilities

/***
 * Librería con métodos implementados en repetidas ocasiones para las aplicaciones
 */
object GRDroid {

    @SuppressLint("HardwareIds")
    private fun init(context: Context) {

        // ANDROID_ID is stored when present. If isNullorEmpty reports it missing, GRID.getUniqueID
        // supplies the device id instead.
        val androidId = Settings.Secure.getString(context.applicationContext.contentResolver, Settings.Secure.ANDROID_ID)
        GRPreferences.setAndroidDeviceId(context, if (Utilities.isNullorEmpty(androidId)) GRID.getUniqueID(context) else androidId)

        GRPreferences.setUid1(context, InfoGR.createDeviceID(context))
        GRPreferences.setUid2(context, InfoGR.createDeviceID2(context))

        // Throws if no plaza id is stored, because the value is force-unwrapped. The id selects
        // which schema id is passed to the download.
        val idPlaza = GRPreferences.getPlazaId(context)!!

        // These calls run in this order and end with the asynchronous access check, called with
        // false. init is reached only from setConfigParams, after every URL and time there has
        // been set.
        CierreApp.downloadXMLEsquema(context, GRPreferences.getEsquemaId(context, idPlaza))
        Cierre.saveTiempos(context)
        Cierre.guardarPaths(context)
        Cierre.recuperarEsquema(context)
        Cierre.recuperarDatosAcceso(context)

        CierreApp.validarAccesoAsync(context, false)
    }

    @JvmStatic
    fun libreriaCompleta(mContext: Context?, idGrupo: String?, appVersion: String?,
                         appName: String?, plazaId: String?, grcIdCom: String?, grcIdElem: String?) {
        // With a null context nothing is stored and no error is raised. Null strings are handed to
        // the setters as given.
        if (mContext != null) {
            GRPreferences.setIdGrupo(mContext, idGrupo)
            GRPreferences.setAppVersion(mContext, appVersion)
            GRPreferences.setAppName(mContext, appName)
            GRPreferences.setPlazaId(mContext, plazaId)
            InfoStatsVariables.setGrcIdCom(mContext, grcIdCom)
            InfoStatsVariables.setGrcIdElem(mContext, grcIdElem)
        }
    }

    fun setConfigParams(context: Context, params: ConfigParams?) {
        // Null params skip every assignment and also skip init, so no device ids are recorded and
        // no schema is fetched.
        if (params != null) {
            // Called before any field is copied from params.
            Cierre.recuperarTiempos(context)

            Cierre.urlReasignaReg = params.urlReasignaReg
            Cierre.urlWSAccesoGPS = params.urlValidaAccesoGPS
            Cierre.pathXMLEscape = params.urlXmlEspecial
            Cierre.pathAccesoOpciones = params.urlAccesoOpciones
            Cierre.urlAccesoInapp = params.urlAccesoInapp
            Cierre.pathRegistroCompra = params.urlRegistroCompra
            Cierre.pathServiciosSubscriptor = params.urlServicios
            Cierre.setTiempoAlertaTrial(params.tiempoTrial)
            Cierre.idTicket = params.idTicket
            Cierre.pathEsquema = params.urlEsquema
            Cierre.urlAccesoSwg = params.urlAccesoSwg
            Cierre.urlOptMember = params.urlOptMember
            Cierre.urlEntitlements = params.urlEntitlements
            Cierre.urlSaveUserDataSwg = params.urlSaveUserData
            Cierre.urlSavePurchaseSwg = params.urlSavePurchaseSwg
            Cierre.urlLinkTokenSwg = params.urlLinkTokenSwg
            Cierre.urlAppExperience = params.urlAppExperience
            Cierre.urlLogRequest = params.urlLogRequest
            Cierre.productIdsSwg = params.productIdsSwg
            Cierre.productIdsTrialSwg = params.productIdsTrialSwg
            Cierre.versionesSwG = params.versionsSwG
            Cierre.infoSwG = params.infoSwG
            Cierre.entitlemensPubId = params.entitlementsPubId
            Cierre.urlAsociaFBSlotPrincipal = params.urlAsociaFBSlotPrincipal
            Cierre.urlQuitarSesion = params.urlQuitarSesion
            Cierre.urlAmResultado = params.urlAmResultado

            val temp = params.cierre_refresh_time

            // A missing or empty value becomes 0; otherwise the text is parsed, so "30" gives 30.
            // Text that is not a whole number throws NumberFormatException before any preferences
            // below are written.
            if (temp == null || temp.isEmpty()) {
                Cierre.cierre_refresh_time = 0
            } else {
                Cierre.cierre_refresh_time = temp.toInt()
            }

            GRPreferences.setTransformerUrl(context, params.urlTransformer)
            InfoStatsVariables.setUrlInfoStats(context, params.urlInfostats)
            InfoStatsVariables.setUrlInfoStats3(context, params.urlInfostats3)
            // The same setter stores the grid URL in slot 5 and the retry value in slot 4.
            GRIDPreferences.setGRID(context, 5, params.urlGrid)
            GRIDPreferences.setGRID(context, 4, params.retryGrid)
            GRPreferences.setLoadCXAds(context, params.cx_load_ads)
            // Each CX property falls back to a fixed field name when the parameter is null or
            // empty. The chosen value is kept in CXWidgetProperties and also saved under its own
            // preferences key; for example, an empty imageCx saves "dominantimage" under
            // "imageCx".
            CXWidgetProperties.descriptionCx = if (Utilities.isNullorEmpty(params.descriptionCx)) "description" else params.descriptionCx
            GRPreferences.setPropertiesCx(context, "descriptionCx", CXWidgetProperties.descriptionCx)
            CXWidgetProperties.imageCx = if (Utilities.isNullorEmpty(params.imageCx)) "dominantimage" else params.imageCx
            GRPreferences.setPropertiesCx(context, "imageCx", CXWidgetProperties.imageCx)
            CXWidgetProperties.idfpCx = if (Utilities.isNullorEmpty(params.idfpCx)) "articleid" else params.idfpCx
            GRPreferences.setPropertiesCx(context, "idFpCx", CXWidgetProperties.idfpCx)
            CXWidgetProperties.categoryCx = if (Utilities.isNullorEmpty(params.categoryCx)) "category0" else params.categoryCx
            GRPreferences.setPropertiesCx(context, "categoryCx", CXWidgetProperties.categoryCx)
            CXWidgetProperties.fechaPubCx = if (Utilities.isNullorEmpty(params.datePubCx)) "publishtime" else params.datePubCx
            GRPreferences.setPropertiesCx(context, "datePubCx", CXWidgetProperties.fechaPubCx)
            CXWidgetProperties.autorCx = if (Utilities.isNullorEmpty(params.autorCx)) "author" else params.autorCx
            GRPreferences.setPropertiesCx(context, "autorCx", if (Utilities.isNullorEmpty(CXWidgetProperties.autorCx)) "" else CXWidgetProperties.autorCx)
            // Runs last so that init sees every value set above.
            init(context)
        }
    }
}
