/*
 * Keeps a process-wide copy of the paywall credentials in front of the ones Cierre stores, and
 * refreshes it by posting device and app values to an access URL and parsing the XML answer. Every
 * validation goes through validar: an optional resend of a pending purchase, a refresh of Cierre's
 * subscription data, the request, and then either updateCredentials (save, reload, broadcast) or a
 * fallback to the stored credentials. Both branches then fetch the app experiences for the current
 * user type. The coroutine variants run on Dispatchers.IO with the application context. The dialog
 * helpers build the page URL from getWebViewParams and keep the dialog so it can be dismissed
 * later.
 */
package com.tallevel.grdroid.cierre

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Xml
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.tallevel.grdroid.cierre.paywall.AppExpMgr
import com.tallevel.grdroid.cierre.paywall.CloseBehavior
import com.tallevel.grdroid.conexion.Net
import com.tallevel.grdroid.grid.GRID
import com.tallevel.grdroid.interfaces.VerificarAccesoListener
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.objects.UserDataFacebook
import com.tallevel.grdroid.preferences.GRPreferences
import com.tallevel.grdroid.utilerias.InfoGR
import com.tallevel.grdroid.utilerias.Utilities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject

/**
 * Facade of the paywall ("cierre"): validates access against Cierre.urlWSAcceso, keeps the
 * credentials Cierre stores, and shows the paywall dialogs. Cierre holds the state and preferences.
 */
object CierreApp {

    private const val TAG = "CierreApp"
    /**
     * Action of the local broadcast sent by updateCredentials.
     */
    private const val CREDENTIALS_UPDATED = "credentialsUpdated"
    /**
     * Extra on that broadcast that carries the stored status string.
     */
    private const val KEY_STATUS_NAV = "statusNav"

    /**
     * Credentials as last stored through Cierre; loaded from preferences on first use and replaced
     * after every validation.
     */
    @Volatile
    private var credentials: ValidaAcceso? = null

    /**
     * Set by threadVerificar before its coroutine starts and cleared in a finally block, so a
     * validation that throws still clears it. It is volatile because an IO thread writes it while
     * other threads read it.
     */
    @Volatile
    private var conexionActiva = false

    /**
     * Last schema config passed to setEsquema; it stays "" until one arrives.
     */
    private var esquema: String = ""

    /**
     * Holds only the latest dialog from showCierreDialog; showing another dialog replaces this
     * reference without dismissing the earlier one.
     */
    private var webviewCierreDialog: WebviewCierreDialog? = null

    /**
     * Assigned from outside this object; closeAlertDialog dismisses it and clears it.
     */
    @JvmStatic
    var dialogCierre: CierreDialog? = null

    // <editor-fold desc="Credentials">
    /**
     * Without a context and nothing loaded yet, the empty (closed) credentials are returned.
     */
    @JvmStatic
    fun getCredentials(ctx: Context?): ValidaAcceso {
        // A cached value is returned without using ctx, so a null ctx still gets the loaded
        // credentials.
        credentials?.let { return it }
        // The empty credentials are not cached, so a later call with a context still loads the
        // stored ones.
        if (ctx == null) return ValidaAcceso.emptyCredentials
        return Cierre.getCredentials(ctx).also { credentials = it }
    }

    /**
     * Stores a validation result and tells the paywall screens through the "credentialsUpdated"
     * local broadcast.
     */
    @JvmStatic
    fun updateCredentials(ctx: Context, acceso: ValidaAcceso) {
        Cierre.saveCredentials(ctx, acceso)
        Cierre.recuperarDatosSuscripcion(ctx)
        Cierre.setPerfilSuscriptor(acceso.perfilSuscriptor)
        val stored = Cierre.getCredentials(ctx)
        credentials = stored
        Log.i(TAG, "updateCredentials() statusNav: ${stored.status}, appEstatus: ${stored.appEstatus}")
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(Intent(CREDENTIALS_UPDATED).putExtra(KEY_STATUS_NAV, stored.status))
    }

    @JvmStatic
    fun getStatusNav(ctx: Context?): Int {
        // With a null ctx and nothing loaded, this reads the status of the empty credentials.
        return Utilities.coarseInt(getCredentials(ctx).status, ValidaAcceso.STATUS_ERR_USR_PSW_INVALID)
    }

    /**
     * Navigation status of the credentials in memory, "" while none are loaded.
     */
    @JvmStatic
    fun getStatusNavegacion(): String {
        // Unlike getStatusNav, this never loads from preferences.
        return credentials?.status ?: ""
    }

    @JvmStatic
    fun existeSubscripcion(ctx: Context): Boolean {
        // Cierre's subscription data is refreshed before the status is read. The result is true
        // only for STATUS_LOGIN_SUCCESS.
        Cierre.recuperarDatosSuscripcion(ctx)
        return getStatusNav(ctx) == ValidaAcceso.STATUS_LOGIN_SUCCESS
    }

    @JvmStatic
    fun hasGrAccount(ctx: Context): Boolean {
        // Depends only on a non-empty stored userName, not on the status.
        return !Utilities.isNullorEmpty(getCredentials(ctx).userName)
    }

    /**
     * Keeps the status page's login data (token, account, subscriber) so the following access
     * validation sends them. The navigation status itself only comes from the validation.
     */
    @JvmStatic
    fun guardarEstatus(ctx: Context?, estatus: IntArray, token: String, grcuenta: String, idSuscriptor: String, titularCuenta: String) {
        // A null context, an empty array or any first value other than login success returns
        // without changes.
        if (ctx == null || estatus.isEmpty() || estatus[0] != ValidaAcceso.STATUS_LOGIN_SUCCESS) return
        // Starts from the stored credentials, not the cache, so fields not set here keep their
        // stored values.
        val acceso = Cierre.getCredentials(ctx).apply {
            tokenApp = token
            userName = grcuenta
            noSubscriptor = idSuscriptor
            nombreSuscriptor = titularCuenta
        }
        Cierre.saveCredentials(ctx, acceso)
        Cierre.recuperarDatosSuscripcion(ctx)
        // The cache is replaced directly and no broadcast is sent, unlike updateCredentials.
        credentials = acceso
    }

    @JvmStatic
    fun clearToken(ctx: Context) {
        // The token is cleared in three places: the stored credentials, Cierre.tokenApp (read by
        // both request builders below) and the cache.
        val acceso = Cierre.getCredentials(ctx).apply { tokenApp = "" }
        Cierre.saveCredentials(ctx, acceso)
        Cierre.tokenApp = ""
        credentials = acceso
    }
    // </editor-fold>

    // <editor-fold desc="Access validation">
    @JvmStatic
    fun getUserAgent(ctx: Context): String? = InfoGR.getUserAgent(ctx)

    /**
     * Body of the access request (POST form), built from the values Cierre holds in memory.
     */
    @JvmStatic
    fun getValidaAccessoParams(ctx: Context): ContentValues {
        // cuenta and password are always empty. Null values become "", so every key is present in
        // the form.
        return Net.buildContentValues(
            "cuenta", "",
            "password", "",
            "TokenAPP", Cierre.tokenApp ?: "",
            "IdDispositivo", InfoGR.createDeviceID(ctx) ?: "",
            "IdDispositivo2", InfoGR.createDeviceID2(ctx) ?: "",
            "grid", GRID.getStoredGRID(ctx) ?: "",
            "idApp", GRPreferences.getIdGrupo(ctx) ?: "",
            "version", GRPreferences.getAppVersion(ctx) ?: "",
            "idPlaza", GRPreferences.getPlazaId(ctx) ?: "",
            "ticket", Cierre.idTicket ?: "",
            "tokenForBusiness", Cierre.idProfile ?: "",
            "latitud", Cierre.gpsLatitud ?: "",
            "longitud", Cierre.gpsLongitud ?: "")
    }

    /**
     * Query string ("?k=v&...") that the paywall pages get appended to their URL.
     */
    @JvmStatic
    fun getWebViewParams(ctx: Context, withToken: Boolean): String {
        val builder = Uri.Builder()
            .appendQueryParameter("IdApp", GRPreferences.getIdGrupo(ctx) ?: "")
            .appendQueryParameter("Version", GRPreferences.getAppVersion(ctx) ?: "")
            .appendQueryParameter("IdPlaza", GRPreferences.getPlazaId(ctx) ?: "")
            .appendQueryParameter("grid", GRID.getStoredGRID(ctx) ?: "")
            .appendQueryParameter("IdDispositivo", InfoGR.createDeviceID(ctx) ?: "")
        // TokenAPP goes last and only when withToken is set. A result looks like
        // "?IdApp=…&Version=…&IdPlaza=…&grid=…&IdDispositivo=…".
        if (withToken) builder.appendQueryParameter("TokenAPP", Cierre.tokenApp ?: "")
        return "?" + builder.build().encodedQuery
    }

    /**
     * checkReg also resends a purchase registration left pending by SwGHelper.savePurchaseSwG.
     */
    private fun validar(ctx: Context, url: String?, checkReg: Boolean): Boolean {
        // Null arguments are passed through to the purchase resend.
        if (checkReg) SwGHelper.savePurchaseAsyncPlayBilling(ctx, null, null)
        Cierre.recuperarDatosSuscripcion(ctx)
        val acceso = ValidaAcceso()
        // This is a blocking call that fills acceso as the XML is parsed. validarAccesoSync runs
        // it on the caller's thread; the other entry points run it on Dispatchers.IO.
        Net.downloadSyncXML(url, Xml.Encoding.UTF_8, ValidaAccesoContentHandler(acceso), getValidaAccessoParams(ctx), getUserAgent(ctx))
        Log.i(TAG, "validar() url: $url, estatus: ${acceso.status}, appEstatus: ${acceso.appEstatus}, estatusCX: ${acceso.userType}")
        // A status still null after the parse means no usable answer came back.
        if (acceso.status == null) {
            // No answer: the stored credentials stand.
            credentials = Cierre.getCredentials(ctx)
            AppExpMgr.get().fetchExperiencesSync(ctx, Cierre.urlAppExperience, getCredentials(ctx).userType)
            return false
        }
        // Only a parsed status replaces the stored credentials.
        updateCredentials(ctx, acceso)
        // The app experiences (metered trial, open/closed sections) follow the user type just validated.
        AppExpMgr.get().fetchExperiencesSync(ctx, Cierre.urlAppExperience, getCredentials(ctx).userType)
        return true
    }

    @JvmStatic
    fun validarAccesoSync(ctx: Context, checkReg: Boolean): Boolean {
        // The application context is used so the work holds no Activity.
        return validar(ctx.applicationContext, Cierre.urlWSAcceso, checkReg)
    }

    @JvmStatic
    fun validarAccesoAsync(ctx: Context?, checkReg: Boolean) {
        // A null ctx does nothing.
        val appCtx = ctx?.applicationContext ?: return
        // Nothing waits on this coroutine and its result is dropped. The scope is tied to no
        // lifecycle.
        CoroutineScope(Dispatchers.IO).launch { validarAccesoSync(appCtx, checkReg) }
    }

    @JvmStatic
    fun validarAccesoAsync2(ctx: Context, checkReg: Boolean): Deferred<Boolean> {
        val appCtx = ctx.applicationContext
        // The Deferred lets a caller await the result of validar.
        return CoroutineScope(Dispatchers.IO).async { validarAccesoSync(appCtx, checkReg) }
    }

    @JvmStatic
    fun validarAccesoReasignaRegAsync(ctx: Context, checkReg: Boolean) {
        val appCtx = ctx.applicationContext
        // Calls validar directly, with the reassignment URL instead of urlWSAcceso.
        CoroutineScope(Dispatchers.IO).launch { validar(appCtx, Cierre.urlReasignaReg, checkReg) }
    }

    /**
     * Validates in the background; isConexionActiva() is true until it ends.
     */
    @JvmStatic
    fun threadVerificar(activity: Activity, checkReg: Boolean) {
        val appCtx = activity.applicationContext
        conexionActiva = true
        CoroutineScope(Dispatchers.IO).launch {
            try {
                validarAccesoSync(appCtx, checkReg)
            } finally {
                conexionActiva = false
            }
        }
    }

    @JvmStatic
    fun isConexionActiva(): Boolean = conexionActiva
    // </editor-fold>

    // <editor-fold desc="Paywall dialogs">
    /**
     * Shows url (with the webview params) in a WebviewCierreDialog, which an activity implementing
     * VerificarAccesoListener receives.
     */
    @JvmStatic
    fun showCierreDialog(activity: Activity, url: String, closeApp: Boolean, withToken: Boolean, closeActivityOnDismiss: Boolean): WebviewCierreDialog {
        val params = getWebViewParams(activity, withToken)
        // Because the builder percent-encodes values, params holds only its leading "?". For a url
        // ending "p?a=1", this appends "&IdApp=…".
        val fullUrl = url + if (url.contains("?")) params.replace("?", "&") else params
        val dialog = WebviewCierreDialog(activity, fullUrl, closeApp, closeActivityOnDismiss)
        webviewCierreDialog = dialog
        // The activity receives the dialog so it can dismiss it itself.
        if (activity is VerificarAccesoListener) activity.setDialogoCierre(dialog)
        dialog.show()
        return dialog
    }

    /**
     * Shows the access options page (the member page for registered users).
     */
    @JvmStatic
    fun mostrarWebViewCierre(activity: Activity, closeActivityOnDismiss: Boolean, closeApp: Boolean) {
        // Registered users get urlOptMember and others get pathAccesoOpciones. A null URL becomes
        // "", and the page is always asked for with the token.
        val url = if (CloseBehavior.isRegistered(activity)) Cierre.urlOptMember else Cierre.pathAccesoOpciones
        showCierreDialog(activity, url ?: "", closeApp, true, closeActivityOnDismiss)
    }

    @JvmStatic
    fun closeWebviewCierreDialog() {
        // Clearing the reference keeps a dismissed dialog from being dismissed again.
        webviewCierreDialog?.dismiss()
        webviewCierreDialog = null
    }

    @JvmStatic
    fun closeAlertDialog() {
        // The same pattern applies to the dialog assigned from outside.
        dialogCierre?.dismiss()
        dialogCierre = null
    }
    // </editor-fold>

    // <editor-fold desc="Social sign in">
    /**
     * Sends the signed-in profile to Cierre.urlSaveUserDataSwg (registro 1 = new user), then
     * validates access.
     */
    private fun saveUserData(ctx: Context, jBody: JSONObject) {
        // The response is only logged. Access is validated again whatever it says, without the
        // purchase resend.
        CoroutineScope(Dispatchers.IO).launch {
            val jResponse = JSONObject()
            Net.downloadSyncJSON(Cierre.urlSaveUserDataSwg, jBody, jResponse)
            Log.i(TAG, "saveUserData() response: $jResponse")
            validarAccesoSync(ctx, false)
        }
    }

    @JvmStatic
    fun saveUserDataSwG(activity: Activity?, account: GoogleSignInAccount, registro: Int) {
        val ctx = activity?.applicationContext ?: return
        val jBody = JSONObject()
        try {
            // With org.json, putting a null value removes the key, so missing profile fields are
            // left out of the body.
            jBody.put("TokenForBusiness", account.id)
            jBody.put("Name", account.displayName)
            jBody.put("FirstName", account.givenName)
            jBody.put("LastName", account.familyName)
            jBody.put("Verified", false)
            jBody.put("Email", account.email)
            jBody.put("PictureProfile", account.photoUrl)
            jBody.put("Origen", 2) //Origen SwG
            jBody.put("registro", registro)
            jBody.put("idApp", GRPreferences.getIdGrupo(ctx))
        } catch (e: JSONException) {
            Log.e(TAG, "saveUserDataSwG(): ${e.message}")
        }
        saveUserData(ctx, jBody)
    }

    @JvmStatic
    fun saveUserDataFB(activity: Activity?, data: UserDataFacebook?, registro: Int) {
        val ctx = activity?.applicationContext ?: return
        val jBody = JSONObject()
        try {
            jBody.put("TokenForBusiness", data?.tokenForBusiness)
            jBody.put("Name", data?.name)
            jBody.put("FirstName", data?.firstName)
            jBody.put("LastName", data?.lastName)
            jBody.put("Verified", false)
            jBody.put("Email", data?.email)
            jBody.put("PictureProfile", data?.profilePicture)
            jBody.put("Origen", 1) //Origen Facebook
            jBody.put("registro", registro)
            jBody.put("idApp", GRPreferences.getIdGrupo(ctx))
        } catch (e: JSONException) {
            Log.e(TAG, "saveUserDataFB(): ${e.message}")
        }
        saveUserData(ctx, jBody)
    }
    // </editor-fold>

    // <editor-fold desc="Esquema">
    /**
     * Downloads Cierre.pathEsquema and keeps the "cfg" of the entry whose id is esquemaId.
     */
    @JvmStatic
    fun downloadXMLEsquema(ctx: Context, esquemaId: String?) {
        val appCtx = ctx.applicationContext
        CoroutineScope(Dispatchers.IO).launch {
            val result = StringBuilder()
            Net.downloadSyncXML(Cierre.pathEsquema, Xml.Encoding.UTF_8, EsquemaContentHandler(result, esquemaId))
            // An empty result (failed download or no matching id) leaves the previous schema in
            // place. Otherwise the schema is kept in memory first and then stored through Cierre.
            if (result.isNotEmpty()) {
                setEsquema(result.toString())
                Cierre.guardarEsquema(appCtx, esquema)
            }
        }
    }

    @JvmStatic
    fun setEsquema(esquema: String?) {
        // Null is stored as "", so getEsquema never returns null.
        this.esquema = esquema ?: ""
    }

    @JvmStatic
    fun getEsquema(): String = esquema
    // </editor-fold>
}
