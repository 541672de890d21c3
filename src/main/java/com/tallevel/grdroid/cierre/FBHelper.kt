/*
 * Runs a Facebook login for sign-in, user registration or account linking, then stores the
 * returned profile and, when linking, tells the backend about it. Each public entry point in the
 * companion object builds a new helper and stores a request code on it before starting the login.
 * The callback registered in the constructor then fetches the user's Graph fields and passes them
 * to RC_ACTION, which branches on that code. The host activity must forward its activity results
 * to onActivityResult; without that, the login callback never fires. The CallbackManager lives in
 * the companion object, so only the most recently built helper receives results.
 */
package com.tallevel.grdroid.cierre

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.util.Xml
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.GraphResponse
import com.facebook.login.LoginBehavior
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.tallevel.grdroid.conexion.Net
import com.tallevel.grdroid.grid.GRID
import com.tallevel.grdroid.net.XmlDownloader
import com.tallevel.grdroid.objects.AsociaRedSocial
import com.tallevel.grdroid.objects.UserDataFacebook
import com.tallevel.grdroid.parsers.AsociaRedSocialContentHandler
import com.tallevel.grdroid.preferences.GRPreferences
import com.tallevel.grdroid.utilerias.InfoGR
import com.tallevel.grdroid.utilerias.Utilities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject
import java.lang.ref.WeakReference

/**
 * Holds one login attempt; instances are built through the companion functions, which set reqCode
 * before calling logIn.
 */
class FBHelper(activity: Activity) {
    /**
     * The activity is held weakly, so saveUserDataFB may receive null and updateFBSignInAccount
     * will throw if the activity has already been collected.
     */
    private val wrActivity: WeakReference<Activity> = WeakReference(activity)
    /**
     * Stays 0 until a companion function sets it; 0 matches no branch in RC_ACTION, so only the
     * profile update would run.
     */
    private var reqCode = 0
    /**
     * Set only by asociaFB and sent as the fpUsuarioSlot query parameter when the account is
     * linked.
     */
    private var fpUsuarioslot: String? = null
    private val PERMISOS = listOf("public_profile", "email")

    private lateinit var manager: LoginManager

    /**
     * Registering here, before any logIn call, ensures the login result reaches this instance's
     * callback.
     */
    init {
        // Replaces the shared companion CallbackManager, so results from any earlier helper's
        // login are no longer delivered to that helper.
        callbackManager = CallbackManager.Factory.create()
        manager = LoginManager.getInstance()
        // WEB_ONLY forces the login through a web dialog.
        manager.loginBehavior = LoginBehavior.WEB_ONLY

        manager.registerCallback(callbackManager, object : FacebookCallback<LoginResult>{
            override fun onSuccess(loginResult: LoginResult) {
                Log.i(TAG, "registerCallback() onSuccess()")

                // A successful login without a token does nothing further, so no profile is
                // stored.
                if (loginResult.accessToken != null) {
                    Log.d(TAG, "manager.registerCallback onSuccess() getUserId: " + loginResult.accessToken.userId)
                    Log.d(TAG, "manager.registerCallback onSuccess() getApplicationId: " + loginResult.accessToken.applicationId)

                    // The Graph "me" request runs asynchronously; its callback always calls
                    // RC_ACTION, passing null user data when the response has no JSON body.
                    val request = GraphRequest.newMeRequest(
                            loginResult.accessToken
                    ) { jsonObject: JSONObject?, _: GraphResponse? ->
                        var userDataFacebook: UserDataFacebook? = null

                        if (jsonObject != null) {
                            userDataFacebook = UserDataFacebook()
                            try {
                                // Missing fields become empty strings rather than nulls. A
                                // JSONException stops filling the remaining fields, but the partly
                                // filled object is still passed on.
                                userDataFacebook.profileID = if (jsonObject.has("id")) jsonObject.getString("id") else ""
                                userDataFacebook.name = if (jsonObject.has("name")) jsonObject.getString("name") else ""
                                userDataFacebook.firstName = if (jsonObject.has("first_name")) jsonObject.getString("first_name") else ""
                                userDataFacebook.lastName = if (jsonObject.has("last_name")) jsonObject.getString("last_name") else ""
                                userDataFacebook.email = if (jsonObject.has("email")) jsonObject.getString("email") else ""
                                userDataFacebook.tokenForBusiness = if (jsonObject.has("token_for_business")) jsonObject.getString("token_for_business") else ""
                                // For example, profile id 123 gives the graph.facebook.com URL for
                                // 123/picture at 50×50 pixels; an empty id leaves the picture
                                // empty.
                                userDataFacebook.profilePicture = if (userDataFacebook.profileID!!.isNotEmpty()) "https://graph.facebook.com/" + userDataFacebook.profileID + "/picture?width=50&height=50" else ""
                            } catch (e: JSONException) {
                                Log.e(TAG, "GraphRequest onCompleted() " + e.message)
                            }
                        }
                        RC_ACTION(reqCode, userDataFacebook, activity)
                    }

                    val parameters = Bundle()
                    // Without this list, token_for_business would not be returned, and the
                    // account-linking step depends on it.
                    parameters.putString("fields", "id,name,first_name,last_name,email,token_for_business")
                    request.parameters = parameters
                    request.executeAsync()
                }
            }

            // Cancel and error both clear the current token and never reach RC_ACTION, so no
            // profile data changes.
            override fun onCancel() {
                AccessToken.setCurrentAccessToken(null)
                Log.e(TAG, "manager.registerCallback onCancel()! ")
            }

            override fun onError(e: FacebookException) {
                AccessToken.setCurrentAccessToken(null)
                Log.e(TAG, "manager.registerCallback onError()! " + e.message)
            }
        })
    }

    /**
     * Always stores the profile first, then saves the user data with a mode argument chosen by the
     * request code (1 only for registration). Only the linking code goes on to contact the
     * backend.
     */
    private fun RC_ACTION(requestCode: Int, userDataFacebook: UserDataFacebook?, asociaActivity: Activity) {
        updateFBSignInAccount(userDataFacebook)

        when (requestCode) {
            RC_SIGN_IN -> {
                Log.i(TAG, "onActivityResult() SignIn Facebook.")
                CierreApp.saveUserDataFB(wrActivity.get(), userDataFacebook, 0)
            }
            RC_REGISTER_USER -> {
                Log.i(TAG, "onActivityResult() Registra usuario Facebook.")
                CierreApp.saveUserDataFB(wrActivity.get(), userDataFacebook, 1)
            }
            RC_ASOCIA_FB -> {
                Log.i(TAG, "onActivityResult() Asocia usuario a Facebook.")
                CierreApp.saveUserDataFB(wrActivity.get(), userDataFacebook, 0)
                // A null profile is sent as an empty token.
                asociaUsuarioFB(userDataFacebook?.tokenForBusiness ?: "", asociaActivity)
            }
        }
    }

    /**
     * Links the Facebook business token to the slot user on a background coroutine. On status "1",
     * it ends the current grid session and requests fresh access credentials. Any other status
     * shows a result dialog. A null parse result does nothing.
     */
    private fun asociaUsuarioFB(tokenForBusiness: String, asociaActivity: Activity) {
        val context: Context = asociaActivity.applicationContext
        // Network calls run off the main thread; the result dialog goes back to the main thread
        CoroutineScope(Dispatchers.IO).launch {
            // Ensures an app token exists before the linking request is built.
            if (Utilities.isNullorEmpty(Cierre.tokenApp))
                CierreApp.existeSubscripcion(context)

            val paramBuilder = Uri.Builder()
            paramBuilder.appendQueryParameter("fpUsuarioSlot", fpUsuarioslot)
            paramBuilder.appendQueryParameter("tokenForBusiness", tokenForBusiness)
            paramBuilder.appendQueryParameter("forzarLigar", "1")
            // Gives an encoded query such as fpUsuarioSlot=…&tokenForBusiness=…&forzarLigar=1,
            // which is sent as the request body.
            val params = paramBuilder.build().encodedQuery

            // The parser's results are looked up by the key "FB". If the downloader returns a
            // different type, the cast throws inside the coroutine.
            val asociaRedSocial = XmlDownloader().body(params).parser(AsociaRedSocialContentHandler()).sync(Cierre.urlAsociaFBSlotPrincipal).get("FB") as AsociaRedSocial?

            if (asociaRedSocial != null) {
                if (asociaRedSocial.idEstatus == "1") {
                    // The session-removal request sends empty account and password values, plus
                    // the current token and device identifiers.
                    val contentValues2 = Net.buildContentValues(
                            "cuenta", EMPTY,
                            "password", EMPTY,
                            "TokenAPP", Cierre.tokenApp,
                            "IdDispositivo", InfoGR.createDeviceID(context),
                            "IdDispositivo2", InfoGR.createDeviceID2(context),
                            "grid", GRID.getStoredGRID(context))

                    // Log parametros QuitarSesionGrid
                    Log.i(TAG, "/----------------Parametros-QuitarSesionGrid----------------/"
                            + "\ncuenta: " + EMPTY
                            + "\npassword: " + EMPTY
                            + "\nTokenAPP: ***"
                            + "\nIdDispositivo: " + InfoGR.createDeviceID(context)
                            + "\nIdDispositivo2: " + InfoGR.createDeviceID2(context)
                            + "\ngrid: " + GRID.getStoredGRID(context)
                    )

                    // The handler fills validaAccesoQuitarSesion in place; its fields are only
                    // logged afterwards.
                    val validaAccesoQuitarSesion = ValidaAcceso()
                    Net.downloadSyncXML(Cierre.urlQuitarSesion, Xml.Encoding.UTF_8, ValidaAccesoContentHandler(validaAccesoQuitarSesion), contentValues2, CierreApp.getUserAgent(context))

                    // Log respuesta QuitarSesionGrid
                    Log.i(TAG, "\n/* ------------------- " + "quitarSesionGrid" + " ------------------- */"
                            + "\nestatus: " + validaAccesoQuitarSesion.status + " - " + validaAccesoQuitarSesion.statusDescription
                            + "\nurlEstatus: " + validaAccesoQuitarSesion.urlEstatus
                            + "\nuserName: " + validaAccesoQuitarSesion.userName
                            + "\ndiasPorNavegarTrial: " + validaAccesoQuitarSesion.diasPorNavegarTrial
                            + "\nappEstatus: " + validaAccesoQuitarSesion.appEstatus
                            + "\nnoSuscriptor: " + validaAccesoQuitarSesion.noSubscriptor
                            + "\nnombreSuscriptor: " + validaAccesoQuitarSesion.nombreSuscriptor
                            + "\nalertaTrial: " + validaAccesoQuitarSesion.alertaTrial
                            + "\nusuarioInfostats: " + validaAccesoQuitarSesion.usuarioInfostats
                            + "\nestatusCX: " + validaAccesoQuitarSesion.userType + " - " + validaAccesoQuitarSesion.userTypeDescription
                            + "\n/* ------------------- " + "quitarSesionGrid" + " ------------------- */"
                    )

                    // The old token is deleted before getValidaAccessoParams builds the new access
                    // request.
                    Cierre.deleteTokenApp(context)

                    val contentValuesList = CierreApp.getValidaAccessoParams(context)
                    val validaAcceso = ValidaAcceso()
                    Net.downloadSyncXML(Cierre.urlWSAcceso, Xml.Encoding.UTF_8, ValidaAccesoContentHandler(validaAcceso), contentValuesList, CierreApp.getUserAgent(context))
                    // The token from the fresh access response becomes the current app token
                    // before the credentials are updated.
                    Cierre.tokenApp = validaAcceso.tokenApp

                    Log.i(TAG, " /----------------ParametroFs-ValidaAccesoInAppAndroidCX---------------/"
                            + "\n" + "ContentValues: " + contentValuesList
                    )
                    Log.i(TAG, "Cierre.getUrlWSAcceso: " + Cierre.urlWSAcceso)

                    // Log response de ValidaAccesoInAppAndroidCX
                    Log.i(TAG, "\n/* ------------------- " + "ValidaAccesoInAppAndroidCX" + " ------------------- */"
                            + "\nestatus: " + validaAcceso.status + " - " + validaAcceso.statusDescription
                            + "\nurlEstatus: " + validaAcceso.urlEstatus
                            + "\nuserName: " + validaAcceso.userName
                            + "\ndiasPorNavegarTrial: " + validaAcceso.diasPorNavegarTrial
                            + "\nappEstatus: " + validaAcceso.appEstatus
                            + "\nnoSuscriptor: " + validaAcceso.noSubscriptor
                            + "\nnombreSuscriptor: " + validaAcceso.nombreSuscriptor
                            + "\nalertaTrial: " + validaAcceso.alertaTrial
                            + "\nusuarioInfostats: " + validaAcceso.usuarioInfostats
                            + "\nestatusCX: " + validaAcceso.userType + " - " + validaAcceso.userTypeDescription
                            + "\n/* ------------------- " + "ValidaAccesoInAppAndroidCX" + " ------------------- */"
                    )
                    // End Log response de ValidaAccesoInAppAndroidCX

                    CierreApp.updateCredentials(context, validaAcceso)
                    // The token is removed again once updateCredentials has used the response.
                    Cierre.deleteTokenApp(context)
                } else {
                    // Dialogs need the main thread. For example, idEstatus "3" opens
                    // urlAmResultado with ?estatus=3 appended.
                    CoroutineScope(Dispatchers.Main).launch {
                        CierreApp.showCierreDialog(asociaActivity, Cierre.urlAmResultado + "?estatus=" + asociaRedSocial.idEstatus, false, false, false)
                    }
                }
            }
        }
    }

    /**
     * Writes the token, name and email both to Cierre and to the profile preferences, then sets
     * the photo URI. When the data is null, every stored value becomes empty and the photo becomes
     * null.
     */
    private fun updateFBSignInAccount(userDataFacebook: UserDataFacebook?) {
        Log.i(TAG, "updateFBSignInAccount() userDataFacebook: $userDataFacebook")

        // value carries over between blocks. With null data it stays empty for all three fields;
        // otherwise each block overwrites it with its own field.
        var value = ""
        run {
            if (userDataFacebook != null) {
                value = userDataFacebook.tokenForBusiness ?: ""
            }

            // The profile id stored here is the business token, not the Facebook profile id.
            Cierre.idProfile = value
            GRPreferences.setProfileData(wrActivity.get()!!, "idProfile", value)
            Log.i(TAG, "updateFBSignInAccount() Cierre.getIdProfile(): " + Cierre.idProfile)
        }

        run {
            if (userDataFacebook != null) {
                value = userDataFacebook.name ?: ""
            }

            Cierre.setNameProfile(value)
            GRPreferences.setProfileData(wrActivity.get()!!, "nameProfile", value)
        }

        run {
            if (userDataFacebook != null) {
                value = userDataFacebook.email ?: ""
            }

            Cierre.setEmailProfile(value)
            GRPreferences.setProfileData(wrActivity.get()!!, "emailProfile", value)
        }

        // Uri.parse receives the picture URL string built in the Graph callback.
        Cierre.urlPhotoProfile = if (userDataFacebook != null) Uri.parse(userDataFacebook.profilePicture) else null
    }

    companion object {
        private const val TAG = "FBHelper"
        /**
         * These three codes only select the branch in RC_ACTION; they are unrelated to the
         * requestCode forwarded in onActivityResult.
         */
        private const val RC_SIGN_IN = 4092 // Facebook signIn request code
        private const val RC_REGISTER_USER = 4093 // Facebook registra usuario request code
        private const val RC_ASOCIA_FB = 4094 // Facebook asocia usuario request code
        private const val EMPTY = ""

        /**
         * Shared by all instances and reassigned by each constructor; onActivityResult forwards
         * only to the latest one.
         */
        private var callbackManager: CallbackManager? = null

        /**
         * The sign-in, registration and linking entry points differ only in the request code (and,
         * for linking, the slot value) set before logIn.
         */
        @JvmStatic
        fun signIn(activity: Activity) {
            val FB = FBHelper(activity)
            FB.reqCode = RC_SIGN_IN

            val activity1 = FB.wrActivity.get()
            if (activity1 != null) {
                FB.manager.logIn(activity1, FB.PERMISOS)
            }
        }

        @JvmStatic
        fun registerUser(activity: Activity) {
            val FB = FBHelper(activity)
            FB.reqCode = RC_REGISTER_USER

            val activity1 = FB.wrActivity.get()
            if (activity1 != null) {
                FB.manager.logIn(activity1, FB.PERMISOS)
            }
        }

        /**
         * The slot value must be set before logIn, because the linking request reads it once the
         * Graph callback fires.
         */
        @JvmStatic
        fun asociaFB(activity: Activity, fpUsuarioslot: String?) {
            val FB = FBHelper(activity)
            FB.fpUsuarioslot = fpUsuarioslot
            FB.reqCode = RC_ASOCIA_FB

            val activity1 = FB.wrActivity.get()
            if (activity1 != null) {
                FB.manager.logIn(activity1, FB.PERMISOS)
            }
        }

        /**
         * Building a helper here also replaces the shared CallbackManager. The profile is then
         * cleared through the same path that stores it.
         */
        @JvmStatic
        fun signOut(activity: Activity) {
            val FB = FBHelper(activity)
            FB.manager.logOut()
            FB.updateFBSignInAccount(null)
            // Clearing the reference afterwards means this instance can no longer write
            // preferences.
            FB.wrActivity.clear()
        }

        /**
         * Calls made before any helper has been built are ignored. Otherwise, the Facebook SDK
         * decides whether the result belongs to the login flow.
         */
        @JvmStatic
        fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            if (callbackManager != null) {
                Log.i(TAG, "onActivityResult() requestCode: $requestCode resultCode: $resultCode")
                callbackManager!!.onActivityResult(requestCode, resultCode, data)
            }
        }
    }
}
