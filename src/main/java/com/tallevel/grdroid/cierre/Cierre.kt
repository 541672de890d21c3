/*
 * Keeps the app's account, subscription, timing and endpoint state in process-wide mutable
 * properties of one singleton, and mirrors them to one private SharedPreferences file named by
 * PREFS_CUENTA. The recuperar* methods copy stored values into the properties, and the guardar*
 * and save* methods write them back, so a caller must load before reading and save after changing
 * a property or the change is lost with the process. Credentials travel separately as a
 * ValidaAcceso snapshot through getCredentials and saveCredentials, which share several keys with
 * the subscription methods. Most writes use asynchronous Editor.apply(); the subscriber-profile
 * writes use commit().
 */
package com.tallevel.grdroid.cierre

import android.app.Activity
import android.content.Context
import android.net.Uri
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.utilerias.Utilities

object Cierre {

    private const val TAG = "GrCierre"
    /**
     * Every key below lives in this one file, so changing this name stops existing installs from
     * finding any stored value.
     */
    private const val PREFS_CUENTA = "GR_Noticias_Cuenta"


    /**
     * The string values are what is on disk, so changing one loses the value stored under the old
     * string, and the load methods fall back to their defaults.
     */
    private const val KEY_STATUS_NAV: String = "statusNav"
    private const val KEY_NOMBRE: String = "grcuenta_nombre"
    private const val KEY_TICKET: String = "grcuenta_ticket"
    private const val KEY_ESTADO_APP: String = "grestado"
    private const val KEY_TIEMPO_TRIAL: String = "grtiempo_trial"
    private const val KEY_TIEMPO_PRECIERRE: String = "grtiempo_precierre"
    /**
     * This key holds a Long, while KEY_ALERTA_TRIAL holds a Boolean; SharedPreferences throws
     * ClassCastException when a key is read with a different type, so keep each key paired with
     * its accessor.
     */
    private const val KEY_ALERTA_TRIAL_SHOWN: String = "gralerta_trial"
    private const val KEY_ALERTA_PRECIERRE: String = "gralerta_precierre"
    private const val KEY_TITULAR: String = "grcuenta_titular"
    private const val KEY_IDSUBSCRIPTOR: String = "grcuenta_idSuscriptor"
    private const val KEY_TOKEN_APP_ACTUAL: String = "grcuenta_tokenSus"
    private const val KEY_TRIAL: String = "grcuenta_trial"
    private const val KEY_ALERTA_TRIAL: String = "grcuenta_alertaTrial"

    private const val KEY_URL_ACCESOINAPP: String = "grpath_validarAccesoInapp"
    private const val KEY_URL_ACCESOGPS: String = "grpath_validarAccesoGPS"

    private const val KEY_URL_ACCESOOPCIONES: String = "grpath_accesoOpciones"
    private const val KEY_URL_REGISTROCOMPRA: String = "grpath_accesoRegistro"
    private const val KEY_URL_SERVICIOS: String = "grpath_servicios"
    private const val KEY_URL_ESCAPE: String = "grpath_escape"
    private const val KEY_URL_ACCESO_SWG: String = "grpath_acceso_swg"
    private const val KEY_URL_ENTITLEMENTS: String = "grpath_entitlements"
    private const val KEY_URL_SAVE_USER_DATA: String = "grpath_save_user_data"
    private const val KEY_URL_SAVE_PURCHASE_SWG: String = "grpath_save_purchase_swg"
    private const val KEY_URL_LINK_TOKEN_SWG: String = "grpath_link_token_swg"
    private const val KEY_URL_APP_EXPERIENCE: String = "grpath_app_experience"
    private const val KEY_URL_LOG_REQUEST: String = "url_log_request"
    private const val KEY_PRODUCT_IDS_SWG: String = "grpath_product_ids_swg"
    private const val KEY_PRODUCT_IDS_TRIAL_SWG: String = "grpath_product_ids_trial_swg"
    private const val KEY_VERSIONS_SWG: String = "grpath_versions_swg"
    private const val KEY_INFO_SWG: String = "info_swg_extra"
    private const val KEY_ENTITLEMENTS_PUBID = "entitlements_pubId"
    private const val KEY_URL_OPT_MEMBER = "url_opt_miembro"
    private const val KEY_URL_REASIGNA_REG = "url_reasigna_reg"
    private const val KEY_CIERRE_REFRESH_TIME = "cierre_refresh_time"

    private const val KEY_USUARIO_IS: String = "usuario_infostats"
    private const val KEY_PERFIL_SUBSCRIPTION: String = "perfil_suscriptor"
    private const val KEY_ESQUEMA: String = "esquema"
    private const val KEY_STATUSCX: String = "estatuscx"
    private const val KEY_URLSTATUS: String = "urlEstatus"

    const val PROFILE_NAME = "nameProfile"
    const val PROFILE_EMAIL = "emailProfile"
    const val PROFILE_URLIMG = "urlPhotoProfile"
    const val PROFILE_ID = "idProfile"

    /**
     * These four Long values are loaded by recuperarTiempos and written by saveTiempos; the two
     * *Mostrada fields can also be written alone by guardarAlertaPrecierre and guardarAlertaTrial.
     */
    @JvmStatic
    var alertaPrecierreMostrada: Long = 0
    @JvmStatic
    var alertaTrialMostrada: Long = 0
    @JvmStatic
    var tiempoAlertaPrecierre: Long = 0
    @JvmStatic
    var tiempoAlertaTrial: Long = 0
    /**
     * nombreCuenta through idSuscriptor are filled by recuperarDatosSuscripcion, written by
     * saveSubscripcion and reset to "" by deleteSubscripcion.
     */
    @JvmStatic
    var nombreCuenta: String? = ""
    @JvmStatic
    var titularNombre: String? = ""
    @JvmStatic
    var idTicket: String? = ""
    @JvmStatic
    var idSuscriptor: String? = ""
    private const val statusNav: Int = 0
    /**
     * Starts at 0 in memory, but a load with no stored value sets 2, so the value differs before
     * and after recuperarDatosSuscripcion on a fresh install.
     */
    @JvmStatic
    var estadoApp: Int = 0
    @JvmStatic
    var isTrial: Boolean = false

    @JvmStatic
    var usuarioInfostats: String? = null
    @JvmStatic
    var isAlertaTrial: Boolean = false
    /**
     * diasTrial is not written or read by any method of this object.
     */
    @JvmStatic
    var diasTrial: String = ""

    /**
     * The path and URL fields are filled by recuperarDatosAcceso with "" as the default, so once
     * that runs they are "" rather than null; guardarPaths writes them back.
     */
    @JvmStatic
    var pathAccesoOpciones: String? = ""
    @JvmStatic
    var pathEsquema: String? = ""
    @JvmStatic
    var pathRegistroCompra: String? = ""
    @JvmStatic
    var pathServiciosSubscriptor: String? = ""
    @JvmStatic
    var pathXMLEscape: String? = ""
    @JvmStatic
    var urlWSAccesoGPS: String? = null
    @JvmStatic
    var urlAccesoInapp: String? = null
    @JvmStatic
    var urlAccesoSwg: String? = null
    @JvmStatic
    var urlEntitlements: String? = null
    @JvmStatic
    var urlSaveUserDataSwg: String? = null
    @JvmStatic
    var urlSavePurchaseSwg: String? = null
    @JvmStatic
    var urlLinkTokenSwg: String? = null
    @JvmStatic
    var urlAppExperience: String? = null
    @JvmStatic
    var urlLogRequest: String? = null
    /**
     * urlAsociaFBSlotPrincipal, urlAmResultado, urlQuitarSesion and the GPS coordinates are not
     * among the keys guardarPaths writes, so they exist only in memory.
     */
    @JvmStatic
    var urlAsociaFBSlotPrincipal: String? = null
    @JvmStatic
    var urlOptMember: String? = null
    @JvmStatic
    var urlReasignaReg: String? = null
    @JvmStatic
    var urlAmResultado: String? = null
    @JvmStatic
    var urlQuitarSesion: String? = null

    @JvmStatic
    var productIdsSwg: String? = null
    @JvmStatic
    var productIdsTrialSwg: String? = null
    @JvmStatic
    var versionesSwG: String? = null
    @JvmStatic
    var infoSwG: String? = null
    @JvmStatic
    var entitlemensPubId: String? = null
    @JvmStatic
    var gpsLongitud: String? = null
    @JvmStatic
    var gpsLatitud: String? = null

    @JvmStatic
    var cierre_refresh_time: Int = 0

    /**
     * Private cached copy read by getPerfilSuscriptor; it stays null until one of
     * getPerfilSuscriptorStored, savePerfilSuscriptor, setPerfilSuscriptor or
     * deletePerfilSuscriptor runs.
     */
    private var perfilSuscriptor: String? = null

    /**
     * Memory only: set by purchase(), read by didPurchase(), and false again after every process
     * start.
     */
    private var purchased = false
    private var nameProfile: String?= null
    private var emailProfile: String?= null

    @JvmStatic
    var urlPhotoProfile: Uri? = null



    /**
     * Held only in memory; each assignment logs the new value.
     */
    var  idProfile:String?= null
        @JvmStatic get
        @JvmStatic set(value) {
            Log.w(TAG, "Set TokenForBussiness( $value ) (Google profileid || FB tokenforbusiness)")
            field = value
        }

    /**
     * The getter maps null to "", so readers never see null even after a null is assigned; both
     * accessors log on every use.
     */
    @JvmStatic
    var tokenApp: String? = ""
        get() {
            Log.w(TAG, "tokenAPP getTokenApp()")
            return field ?: ""
        }
        set(value) {
            Log.w(TAG, "tokenAPP setTokenApp()")
            field = value
        }

    @JvmStatic
    fun deleteTicket(context: Context) {
        Log.w(TAG, "deleteTicket() elimina TICKET.")
        context.getSharedPreferences(PREFS_CUENTA, Activity.MODE_PRIVATE).edit().putString(KEY_TICKET, "").apply()
        idTicket = ""
    }

    @JvmStatic
    fun deleteTokenApp(context: Context) {
        Log.i(TAG, "deleteTokenApp() elimina tokenApp")
        context.getSharedPreferences(PREFS_CUENTA, Activity.MODE_PRIVATE).edit().putString(KEY_TICKET, "").apply()
        tokenApp = ""
    }

    @JvmStatic
    fun didPurchase():Boolean{
        return purchased
    }

    @JvmStatic
    fun getCredentials(ctx: Context):ValidaAcceso {
        Log.i(TAG, "getCredentials() set userCredentials from Preferences.")
        val prefs = ctx.getSharedPreferences(PREFS_CUENTA , Activity.MODE_PRIVATE)
        return ValidaAcceso ().apply {
            timestamp = System.currentTimeMillis()
            // Stored as Int but exposed as a String, e.g. stored 3 becomes "3"; saveCredentials
            // converts back through Utilities.coarseInt.
            status  = prefs.getInt(KEY_STATUS_NAV,0).toString()
            tokenApp = prefs.getString(KEY_TOKEN_APP_ACTUAL, "")
            userName = prefs.getString(KEY_NOMBRE, "")
            appEstatus = prefs.getInt(KEY_ESTADO_APP, 2).toString()
            noSubscriptor= prefs.getString(KEY_IDSUBSCRIPTOR, "")
            nombreSuscriptor = prefs.getString(KEY_TITULAR, "")
            // The Boolean becomes "1" or "0"; saveCredentials stores true only for exactly "1", so
            // "true" or "yes" would be stored as false.
            alertaTrial =  if(prefs.getBoolean(KEY_ALERTA_TRIAL, false)) "1" else "0"
            ticket = prefs.getString(KEY_TICKET, "")
            usuarioInfostats = prefs.getString(KEY_USUARIO_IS, "")
            perfilSuscriptor = prefs.getString(KEY_PERFIL_SUBSCRIPTION, "")
            userType = prefs.getInt(KEY_STATUSCX,0)
            urlEstatus = prefs.getString(KEY_URLSTATUS, "")
        }
    }

    fun getEmailProfile():String?{
        // Logs when the value is missing, but still returns it unchanged, null included.
        if(Utilities.isNullorEmpty(emailProfile))
            Log.e(TAG, "*** Valor emailSwG es $emailProfile")
        return emailProfile
    }

    fun getPerfilSuscriptor(): String? {
        // Returns only the cached value and never reads storage.
        Log.e(TAG, "getPerfilSuscriptor RAM: $perfilSuscriptor")
        return perfilSuscriptor
    }

    @JvmStatic
    fun getPerfilSuscriptorStored(context: Context): String? {
        // If the NullPointerException is caught, the previously cached value is returned
        // unchanged.
        try {
            perfilSuscriptor = context.getSharedPreferences(PREFS_CUENTA, Context.MODE_PRIVATE).
                getString(KEY_PERFIL_SUBSCRIPTION, "")
            Log.i(TAG, "Perfil Suscriptor: $perfilSuscriptor (1: No muestra anuncios; 2: muestra anuncios de arranque, 3: Muestra todos los anuncios.)")
        } catch (npe: NullPointerException) {
            Log.e(TAG, "getPerfilSuscriptorStored() NullPointerException " + npe.message)
        }
        return perfilSuscriptor
    }

    // Prefers the SwG URL, then the in-app URL, and falls back to the GPS URL
    @JvmStatic
    val urlWSAcceso: String?
        get() {
            // Example: with urlAccesoSwg "" and urlAccesoInapp "x" the result is "x"; when
            // Utilities.isNullorEmpty reports both as empty, urlWSAccesoGPS is returned as is,
            // even if it is null or "".
            return if(!Utilities.isNullorEmpty(urlAccesoSwg)) urlAccesoSwg
            else if(!Utilities.isNullorEmpty(urlAccesoInapp)) urlAccesoInapp else urlWSAccesoGPS
        }

    @JvmStatic
    fun getValue(ctx:Context, key: String):String? {
        return ctx.getSharedPreferences(PREFS_CUENTA , Activity.MODE_PRIVATE).getString(key, null)
    }

    @JvmStatic
    fun guardarAlertaPrecierre(context: Context) {
        context.getSharedPreferences(PREFS_CUENTA, Activity.MODE_PRIVATE).edit().putLong(KEY_ALERTA_PRECIERRE, alertaPrecierreMostrada).apply()
    }

    fun guardarAlertaTrial(context: Context) {
        context.getSharedPreferences(PREFS_CUENTA, Activity.MODE_PRIVATE).edit().putLong(KEY_ALERTA_TRIAL_SHOWN, alertaTrialMostrada).apply()
    }

    @JvmStatic
    fun guardarEsquema(context: Context, esquema: String?) {
        context.getSharedPreferences(PREFS_CUENTA, Activity.MODE_PRIVATE).edit().putString(KEY_ESQUEMA, esquema).apply()
    }

    @JvmStatic
    fun guardarEstado(context: Context) {
        context.getSharedPreferences(PREFS_CUENTA, Activity.MODE_PRIVATE).edit().putInt(KEY_ESTADO_APP, estadoApp).apply()
    }

    @JvmStatic
    fun guardarPaths(context: Context) {
        context.getSharedPreferences(PREFS_CUENTA, Activity.MODE_PRIVATE).edit().apply{
            putString(KEY_URL_ACCESOOPCIONES, pathAccesoOpciones)
            putString(KEY_URL_ACCESOGPS, urlWSAccesoGPS)
            putString(KEY_URL_ACCESOINAPP,urlAccesoInapp)
            putString(KEY_URL_REGISTROCOMPRA, pathRegistroCompra)
            putString(KEY_URL_ESCAPE, pathXMLEscape)
            putString(KEY_URL_SERVICIOS, pathServiciosSubscriptor)
            putString(KEY_URL_ACCESO_SWG, urlAccesoSwg)
            putString(KEY_URL_OPT_MEMBER, urlOptMember )
            putString(KEY_URL_REASIGNA_REG, urlReasignaReg)
            putString(KEY_URL_ENTITLEMENTS, urlEntitlements)
            putString(KEY_URL_SAVE_USER_DATA, urlSaveUserDataSwg)
            putString(KEY_URL_SAVE_PURCHASE_SWG, urlSavePurchaseSwg)
            putString(KEY_URL_LINK_TOKEN_SWG, urlLinkTokenSwg)
            putString(KEY_URL_APP_EXPERIENCE, urlAppExperience)
            putString(KEY_URL_LOG_REQUEST, urlLogRequest)
            putString(KEY_PRODUCT_IDS_SWG, productIdsSwg)
            putString(KEY_PRODUCT_IDS_TRIAL_SWG, productIdsTrialSwg)
            putString(KEY_VERSIONS_SWG, versionesSwG)
            putString(KEY_INFO_SWG, infoSwG)
            putString(KEY_ENTITLEMENTS_PUBID, entitlemensPubId)
            // The only Int in this set; it must be read with getInt, as recuperarDatosAcceso does.
            putInt(KEY_CIERRE_REFRESH_TIME, cierre_refresh_time  )
        }.apply()
    }

    @JvmStatic
    fun purchase(purchased:Boolean){
        Cierre.purchased = purchased
    }

    @JvmStatic
    fun recuperarDatosAcceso(context: Context) {
        context.getSharedPreferences(PREFS_CUENTA, Activity.MODE_PRIVATE).apply {

            pathAccesoOpciones = getString(KEY_URL_ACCESOOPCIONES, "")
            pathRegistroCompra = getString(KEY_URL_REGISTROCOMPRA, "")
            urlWSAccesoGPS = getString(KEY_URL_ACCESOGPS, "")
            pathXMLEscape = getString(KEY_URL_ESCAPE, "")
            pathServiciosSubscriptor = getString(KEY_URL_SERVICIOS, "")
            urlAccesoInapp = getString(KEY_URL_ACCESOINAPP, "")
            urlAccesoSwg = getString(KEY_URL_ACCESO_SWG,"")
            urlOptMember = getString( KEY_URL_OPT_MEMBER, "")
            urlReasignaReg = getString(KEY_URL_REASIGNA_REG, "")
            urlEntitlements = getString(KEY_URL_ENTITLEMENTS, "")
            urlSaveUserDataSwg =getString(KEY_URL_SAVE_USER_DATA,"")
            urlSavePurchaseSwg = getString(KEY_URL_SAVE_PURCHASE_SWG, "")
            urlLinkTokenSwg = getString(KEY_URL_LINK_TOKEN_SWG, "")
            urlAppExperience = getString(KEY_URL_APP_EXPERIENCE, "")
            urlLogRequest = getString(KEY_URL_LOG_REQUEST,"")
            productIdsSwg =getString(KEY_PRODUCT_IDS_SWG, "")
            productIdsTrialSwg = getString(KEY_PRODUCT_IDS_TRIAL_SWG, "")
            versionesSwG = getString(KEY_VERSIONS_SWG, "")
            infoSwG = getString(KEY_INFO_SWG, "")
            entitlemensPubId = getString(KEY_ENTITLEMENTS_PUBID, "")
            cierre_refresh_time = getInt(KEY_CIERRE_REFRESH_TIME, 0)
        }
    }

    @JvmStatic
    fun recuperarDatosSuscripcion(context: Context) {
        Log.w(TAG, "recuperarDatosSuscripcion() ")
        context.getSharedPreferences(PREFS_CUENTA, Activity.MODE_PRIVATE).apply {
            nombreCuenta = getString(KEY_NOMBRE, "") // "" default
            titularNombre = getString(KEY_TITULAR, "")
            idSuscriptor = getString(KEY_IDSUBSCRIPTOR, "")
            tokenApp = getString(KEY_TOKEN_APP_ACTUAL, "")
            isTrial = getBoolean(KEY_TRIAL, false)
            isAlertaTrial = getBoolean(KEY_ALERTA_TRIAL, false)
            estadoApp = getInt(KEY_ESTADO_APP, 2)
            idTicket = getString(KEY_TICKET, "")
        }
    }

    @JvmStatic
    fun recuperarEsquema(context: Context) {
        // A missing key yields "", and toString() keeps the argument a non-null String.
        CierreApp.setEsquema( context.getSharedPreferences(PREFS_CUENTA, Activity.MODE_PRIVATE).getString(KEY_ESQUEMA, "").toString() )
    }

    @JvmStatic
    fun recuperarTiempos(ctx:Context) {
        ctx.getSharedPreferences(PREFS_CUENTA, Activity.MODE_PRIVATE).apply {
            tiempoAlertaTrial = getLong(KEY_TIEMPO_TRIAL, 0)
            tiempoAlertaPrecierre = getLong(KEY_TIEMPO_PRECIERRE, 0)
            alertaTrialMostrada = getLong(KEY_ALERTA_TRIAL_SHOWN, 0)
            alertaPrecierreMostrada = getLong(KEY_ALERTA_PRECIERRE, 0)
        }
    }

    @JvmStatic
    fun saveCredentials(ctx:Context, crendentials:ValidaAcceso){
        Log.w(TAG, "saveCredentials() save Credentials to SharedPreferences.")
        ctx.getSharedPreferences(PREFS_CUENTA, Activity.MODE_PRIVATE).edit().apply {
            // The String status goes through Utilities.coarseInt with 0 passed as its second
            // argument before being stored as Int.
            putInt(KEY_STATUS_NAV, Utilities.coarseInt(crendentials.status, 0))
            putString(KEY_TOKEN_APP_ACTUAL, crendentials.tokenApp)
            putString(KEY_NOMBRE,crendentials.userName)
            putInt(KEY_ESTADO_APP, crendentials.statusApp)
            putString(KEY_IDSUBSCRIPTOR, crendentials.noSubscriptor)
            putString(KEY_TITULAR, crendentials.nombreSuscriptor)
            putBoolean( KEY_ALERTA_TRIAL, "1" == crendentials.alertaTrial)
            putString( KEY_TICKET, crendentials.ticket)
            putString(KEY_USUARIO_IS, crendentials.usuarioInfostats)
            putString(KEY_PERFIL_SUBSCRIPTION, crendentials.perfilSuscriptor)
            putInt(KEY_STATUSCX, crendentials.userType)
            putString(KEY_URLSTATUS, crendentials.urlEstatus)
        }.apply()
    }

    @JvmStatic
    fun saveEstado(ctx: Context) {
        ctx.getSharedPreferences(PREFS_CUENTA, Activity.MODE_PRIVATE).edit().apply {
            putString(KEY_USUARIO_IS, usuarioInfostats)
            putBoolean(KEY_TRIAL, isTrial)
            putBoolean(KEY_ALERTA_TRIAL, isAlertaTrial)
            putInt(KEY_ESTADO_APP, estadoApp)
        }.apply()
    }

    @JvmStatic
    fun setEmailProfile(emailProfile:String){
        Log.i(TAG, "setEmailSwG( $emailProfile )")
        this.emailProfile = emailProfile
    }

    @JvmStatic
    fun setNameProfile(nameProfile:String){
        Log.i(TAG, "setNameSwG( $nameProfile )")
        this.nameProfile = nameProfile
    }

    @JvmStatic
    fun savePerfilSuscriptor(context: Context, perfilSuscriptor: String?) {
        context.getSharedPreferences(PREFS_CUENTA, Context.MODE_PRIVATE)
            .edit().putString(KEY_PERFIL_SUBSCRIPTION, perfilSuscriptor).apply {
                commit()
            }
            setPerfilSuscriptor(perfilSuscriptor)
    }

    @JvmStatic
    fun setPerfilSuscriptor(perfilSuscriptor: String?) {
        this.perfilSuscriptor = perfilSuscriptor
    }

    @JvmStatic
    fun saveSubscripcion(ctx: Context){
        Log.w(TAG, "saveSubscripcion() ")
        ctx.getSharedPreferences(PREFS_CUENTA, Activity.MODE_PRIVATE).edit().apply {
            putString(KEY_USUARIO_IS, usuarioInfostats)
            putString(KEY_NOMBRE, nombreCuenta)
            putString(KEY_IDSUBSCRIPTOR, idSuscriptor)
            putString(KEY_TITULAR, titularNombre)
            putString(KEY_TOKEN_APP_ACTUAL, tokenApp)
            putBoolean(KEY_TRIAL, isTrial)
            putBoolean(KEY_ALERTA_TRIAL, isAlertaTrial)
            putInt(KEY_ESTADO_APP, estadoApp)
            putString(KEY_TICKET, idTicket)
        }.apply()
    }

    @JvmStatic
    fun saveTicket(context: Context, idTicket: String) {
        Log.i(TAG, "saveTicket() Guarda TICKET.")
        context.getSharedPreferences(PREFS_CUENTA, Activity.MODE_PRIVATE).edit().putString(KEY_TICKET, idTicket).apply {
            Cierre.idTicket =idTicket
        }.apply()
    }


    @JvmStatic
    fun saveTiempos(ctx: Context) {
        ctx.getSharedPreferences(PREFS_CUENTA, Activity.MODE_PRIVATE).edit().apply {
            putLong(KEY_TIEMPO_TRIAL, tiempoAlertaTrial)
            putLong(KEY_TIEMPO_PRECIERRE, tiempoAlertaPrecierre)
            putLong(KEY_ALERTA_TRIAL_SHOWN, alertaTrialMostrada)
            putLong(KEY_ALERTA_PRECIERRE, alertaPrecierreMostrada)
        }.apply()
    }

    // Minutes to milliseconds; defaults to one day when the value is not numeric
    @JvmStatic
    fun setTiempoAlertaTrial(tiempoAlertaTrial: String? ) {
        // Example: "5" gives 5 * 60000 = 300000 ms, while null or "abc" gives 86400000 ms.
        this.tiempoAlertaTrial = (if(Utilities.isNumeric(tiempoAlertaTrial)) tiempoAlertaTrial!!.toLong() * (60 * 1000) else 1000L * 60 * 60 * 24)
    }

    /**
     * Commits "" synchronously through the scope-function apply, then sets the cache to "", so
     * getPerfilSuscriptor returns "" rather than null.
     */
    fun deletePerfilSuscriptor(context: Context) {
        Log.i(TAG, "PREFS_CUENTA deleteTicket() elimina PerfilSuscriptor")
        context.getSharedPreferences(PREFS_CUENTA, Activity.MODE_PRIVATE).edit().putString(KEY_PERFIL_SUBSCRIPTION, "").apply {
            commit()
        }
        setPerfilSuscriptor("")
    }

    /**
     * Memory is updated before the asynchronous write; a null ticket removes the key, and the next
     * load then reads "".
     */
    fun guardarTicket(context: Context, idTicket: String?) {
        Cierre.idTicket =idTicket
        context.getSharedPreferences(PREFS_CUENTA, Activity.MODE_PRIVATE).edit().putString(KEY_TICKET, idTicket).apply()
    }

    /**
     * The token is stored under KEY_TICKET and copied into idTicket; neither tokenApp nor
     * KEY_TOKEN_APP_ACTUAL changes.
     */
    fun saveTokenApp(context: Context, tokenApp: String) {
        Log.i(TAG, "saveTokenApp() Guarda tokenApp.")
        context.getSharedPreferences(PREFS_CUENTA, Activity.MODE_PRIVATE).edit().putString(KEY_TICKET, tokenApp).apply {
            Cierre.idTicket =tokenApp
        }.apply()
    }

    @JvmStatic
    fun deleteSubscripcion(context: Context) {
        Log.i(TAG, "deleteSubscripcion() ... ")
        context.getSharedPreferences(PREFS_CUENTA, Activity.MODE_PRIVATE).edit().apply {
            putString(KEY_NOMBRE, "")
            putString(KEY_TITULAR, "")
            putString(KEY_IDSUBSCRIPTOR, "")
            putString(KEY_TOKEN_APP_ACTUAL, "")
            putString(KEY_TICKET, "")
            putBoolean(KEY_TRIAL, false)
        }.apply()
        // The matching memory fields are reset after the write is queued; isAlertaTrial and
        // estadoApp keep their current values.
        nombreCuenta = ""
        titularNombre = ""
        tokenApp = ""
        idTicket = ""
        idSuscriptor = ""
        isTrial = false
    }

}
