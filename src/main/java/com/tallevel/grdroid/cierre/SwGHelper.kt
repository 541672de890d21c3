/*
 * Drives Google Sign-In for subscription access and records the resulting entitlements and
 * purchases with a backend. Companion entry points create a SwGHelper that holds the calling
 * Activity weakly and launches the sign-in intent. The Activity routes the result back through
 * onActivityResult, which stores the account in Cierre and GRPreferences. Depending on the request
 * code, it then starts an entitlement check, a pending Play Billing purchase, a user-data save or
 * an account association. The companion fields sVerifyEntitlements, skuDetails, mfpUsuarioslot and
 * asociaActivity carry the caller's intent across the sign-in round trip. Purchase bodies the
 * server does not accept are kept in the SWG_PURCHASE preferences and resent when a later save
 * receives no body.
 */
package com.tallevel.grdroid.cierre

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.util.Xml

import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.google.android.gms.auth.GoogleAuthException
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.Scopes
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Scope
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
import com.tallevel.grdroid.R
import com.tallevel.grdroid.conexion.Net
import com.tallevel.grdroid.grid.GRID
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.net.XmlDownloader
import com.tallevel.grdroid.objects.AsociaRedSocial
import com.tallevel.grdroid.parsers.AsociaRedSocialContentHandler
import com.tallevel.grdroid.parsers.BasicContentHandler
import com.tallevel.grdroid.playbilling.PlayBillingService
import com.tallevel.grdroid.preferences.GRPreferences
import com.tallevel.grdroid.utilerias.InfoGR
import com.tallevel.grdroid.utilerias.Utilities
import com.tallevel.grdroid.utilerias.Utilities.Companion.isNullorEmpty

import java.io.IOException
import java.lang.ref.WeakReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Helper class to manage user authentication to Subscriptions with Google process.
 */
class SwGHelper(activity: Activity) {

    /**
     * Assigned in init. It turns an entitlement response into an access verdict for the Activity,
     * and EntitlementTask calls it once per run.
     */
    private val mEntitlementsListener: EntitlementsListener

    /**
     * Held weakly so the helper does not keep the Activity alive. onDestroy clears it, after which
     * get() returns null.
     */
    private val wrActivity: WeakReference<Activity?> = WeakReference(activity)

    /**
     * Built in init and nulled in onDestroy. Callers that dereference it with !! must therefore
     * run before onDestroy.
     */
    private var mGoogleSignInClient: GoogleSignInClient? = null

    /**
     * The current signed-in account, where null means no user. It is set through
     * updateGoogleSignInAccount, or directly by getInstance and subscribe.
     */
    private var mGoogleSignInAccount: GoogleSignInAccount? = null

    /**
     * A one-shot background job. It fetches entitlements with an OAuth token and saves the user's
     * data. It then records a purchase or links a subscription token, and finally reports both the
     * entitlement and the error objects to the listener.
     */
    class EntitlementTask(
        private val context: Context,
        gsiAccount: GoogleSignInAccount?,
        entitlementsListener: EntitlementsListener
    ) {
        /**
         * The publication id configured in Cierre wins when it is non-empty. Otherwise the string
         * resource is used.
         */
        private val pubId: String = if (isNullorEmpty(Cierre.entitlemensPubId))
            context.getString(R.string.entitlements_pubId)
        else
            Cierre.entitlemensPubId!!
        /**
         * Captured at construction and sent as tokenRS when a non-purchase subscription token is
         * linked.
         */
        private val googleId = gsiAccount?.id
        private var accessToken: String? = null
        /**
         * Both URLs are read once here, so later changes to Cierre do not affect a task that has
         * already been built.
         */
        private val entitlementsBaseUrl = Cierre.urlEntitlements
        private val saveUserDataUrl = Cierre.urlSaveUserDataSwg
        private val mEntitlementsListener = entitlementsListener

        /**
         * An OAuth2 credential limited to the EMAIL scope and bound to the signed-in account.
         * start() fetches its token.
         */
        private val credential = GoogleAccountCredential.usingOAuth2(
            context,
            HashSet<String>().apply { add(Scopes.EMAIL) }
        ).apply { setSelectedAccount(gsiAccount?.account) }

        /**
         * The user-data payload posted to saveUserDataUrl when entitlements exist. It is filled
         * once in init.
         */
        val jBody = JSONObject()

        /**
         * With org.json, putting a null value removes the key. Account fields that are missing are
         * therefore left out of the body rather than stored as null.
         */
        init {
            try {
                jBody.put("TokenForBusiness", gsiAccount?.id)
                jBody.put("Name", gsiAccount?.displayName)
                jBody.put("FirstName", gsiAccount?.givenName)
                jBody.put("LastName", gsiAccount?.familyName)
                jBody.put("Verified", false)
                jBody.put("Email", gsiAccount?.email)
                jBody.put("PictureProfile", gsiAccount?.photoUrl)
                jBody.put("Origen", 2) //Origen SwG
                jBody.put("registro", 0)
                jBody.put("idApp", GRPreferences.getIdGrupo(context))
            } catch (e: JSONException) {
                Log.e(TAG, "saveUserData(): ${e.message}")
            }
        }

        /**
         * Runs on Dispatchers.Default because credential.token is a blocking network call. The
         * listener callback is also invoked from this background coroutine.
         */
        fun start() {
            CoroutineScope(Dispatchers.Default).launch {
                try {
                    // If fetching the token fails, accessToken stays null and the check chain
                    // below logs "Invalid access token" instead of sending a request.
                    accessToken = credential.token
                } catch (e: GoogleAuthException) {
                    Log.e(TAG, "Token GoogleAuthException ${e.message}")
                } catch (e: IOException) {
                    Log.e(TAG, "Token IOException ${e.message}")
                }

                // Stays empty unless the entitlements request runs. An empty response gives a null
                // jEntitlements, and the listener then receives null for both arguments.
                val jResponse = JSONObject()

                // The checks run in order and only the first missing value is logged. No request
                // is made unless pubId, both URLs and the token are all present.
                if (isNullorEmpty(pubId)) {
                    Log.e(
                        TAG,
                        "Sobreescribir en Strings.xml de la plaza, \"entitlements_pubId\" con el valor apropiado"
                    )
                } else if (isNullorEmpty(entitlementsBaseUrl)) {
                    Log.e(
                        TAG,
                        "Agregar a Config, \"url_swg\" con la url para la consulta de entitlements"
                    )
                } else if (isNullorEmpty(saveUserDataUrl)) {
                    Log.e(
                        TAG,
                        "Agregar a config, \"url_save_user_swg\" con la url para guardar los datos de SignIn"
                    )
                } else if (isNullorEmpty(accessToken)) {
                    Log.e(TAG, "Invalid access token")
                } else {
                    // Fills the URL template. For example,
                    // "…/[pubId]/entitlements?access_token=[accessToken]" with pubId "p1" and
                    // token "t9" becomes "…/p1/entitlements?access_token=t9".
                    val strURL = entitlementsBaseUrl!!
                        .replace("[pubId]", pubId)
                        .replace("[accessToken]", accessToken!!)
                    // Swaps the real token back for its placeholder so that the logged URL does
                    // not contain it.
                    Log.i(TAG, "entitlements url: ${strURL.replace(accessToken!!, "[accessToken]")}")
                    Net.downloadSyncJSON(strURL, null, jResponse)
                }

                // Only the first element of the entitlements array is considered. An absent array
                // or an empty array both yield null.
                val jEntitlements = jResponse.optJSONArray(ENTITLEMENTS)?.optJSONObject(0)
                val jError = jResponse.optJSONObject(ERROR)

                if (jEntitlements != null) {
                    // This aliases jBody rather than copying it.
                    val jSaveDataBody = jBody
                    Log.i(TAG, "* Contiene \"Entitlements\" saveDataBody: $jSaveDataBody")
                    // The save response is written into jResponse. jEntitlements was taken out
                    // beforehand, so it still refers to the entitlement object.
                    Net.downloadSyncJSON(saveUserDataUrl, jSaveDataBody, jResponse)
                    Log.i(TAG, "saveDataResponse: $jResponse")
                    //Associate subscriptionToken to googleId.
                    val subscriptionToken = jEntitlements.optString(SUBSCRIPTION_TOKEN)

                    Log.d(TAG,"subscriptionToken : $subscriptionToken")

                    if(subscriptionToken != null) {
                        // A token containing "orderId" is parsed as a serialized Play purchase and
                        // saved as a purchase. Any other token is sent to the link endpoint to
                        // pair it with the Google id.
                        if (subscriptionToken.contains("orderId")){
                            //Genero JSON a Partir de Datos de subscriptionToken en nueva entidad
                            try {
                                val jSubsToken = JSONObject(subscriptionToken)
                                val orderId = jSubsToken.optString("orderId")
                                val packageName = jSubsToken.optString("packageName")
                                val productId = jSubsToken.optString("productId")
                                val purchaseTime = jSubsToken.optString("purchaseTime")
                                val purchaseState = jSubsToken.optString("purchaseState")
                                // No acknowledgement value is available from the token, so the
                                // payLoad field is sent empty.
                                val acknowledged = ""
                                val purchaseToken = jSubsToken.optString("purchaseToken")
                                // If a JSON error occurs, buildPurchaseParams returns null.
                                // savePurchaseSwG then falls back to the body stored in
                                // preferences.
                                val jsonPurchase: JSONObject? = buildPurchaseParams(context, orderId,packageName,productId,purchaseTime,purchaseState,acknowledged,purchaseToken)
                                savePurchaseSwG(context, jsonPurchase)
                                Log.i(TAG, "EntitlementTask() jsonPurchase: $jsonPurchase")
                            } catch (e: JSONException) {
                                Log.e(TAG, "EntitlementTask() ${e.message}")
                            }
                        }else {
                            // Posts the form values tokenGR and tokenRS. The parsed XML response
                            // is only logged.
                            val contentValues = Net.buildContentValues()
                            contentValues.put("tokenGR", subscriptionToken)
                            contentValues.put("tokenRS", googleId)
                            Log.i(TAG,"linkTokenToGRAccount() tokenGR (subscriptionToken) : $subscriptionToken" + ", tokenRS: $googleId")
                            val contentValuesResponse = ContentValues()
                            Net.downloadSyncXML(
                                Cierre.urlLinkTokenSwg,
                                Xml.Encoding.UTF_8,
                                BasicContentHandler(contentValuesResponse),
                                contentValues,
                                null
                            )
                            Log.i(TAG,"linkTokenToGRAccount() Response : $contentValuesResponse")
                            for (key in contentValuesResponse.keySet()) {
                                Log.i(TAG,"Response key: $key , value : ${contentValuesResponse.get(key)}")
                            }
                        }
                    } else {
                        Log.e(
                            TAG,
                            "Entitlements missing subscriptionToken."
                        )
                    }
                } else {
                    Log.e(TAG, "Missing entitlements!.")
                }
                // Called on every path, with both arguments null when nothing was fetched. The
                // listener decides access from whichever of the two is present.
                mEntitlementsListener.onEntitlementResponse(jEntitlements, jError)
            }
        }
    }

    /**
     * Receives the first entitlement object, or the error object, from an entitlements lookup.
     */
    interface EntitlementsListener {
        fun onEntitlementResponse(jEntitlements: JSONObject?, jError: JSONObject?)
    }

    /**
     * Callbacks reach the Activity only when it implements this interface. onAccessVerified can
     * arrive on a background thread.
     */
    interface SwGHelperListener {
        fun onGoogleAccountUpdated(gsiAccount: GoogleSignInAccount?)
        fun onAccessVerified(accessGranted: Boolean)
    }

    /**
     * Builds a sign-in client that requests the user's id, email, profile, an id token and a
     * server auth code. It also creates the listener that maps entitlement results to
     * onAccessVerified.
     */
    init {
        // Configure sign-in to request the user's ID, email address and basic profile.
        val gsio = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .requestId()
            .requestProfile()
            .requestIdToken("YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com")
            .requestServerAuthCode("YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com")
            .requestScopes(Scope(Scopes.PROFILE))
            .build()

        // Build a GoogleSignInClient with the options specified.
        mGoogleSignInClient = GoogleSignIn.getClient(activity, gsio)

        // Access is granted when the entitlement has a non-empty products value or a non-empty
        // subscriptionToken. For example, products "" with token "abc" gives !(true && false) =
        // true, while both empty gives false.
        mEntitlementsListener = object : EntitlementsListener {
            override fun onEntitlementResponse(jEntitlements: JSONObject?, jError: JSONObject?) {
                var accessGranted = false
                if (jEntitlements != null) {
                    val products = jEntitlements.optString(PRODUCTS)
                    val subscriptionToken = jEntitlements.optString(SUBSCRIPTION_TOKEN)
                    accessGranted = !(isNullorEmpty(products) && isNullorEmpty(subscriptionToken))
                } else if (jError != null) {
                    // Missing fields fall back to placeholder text, so the error log line is
                    // always complete. accessGranted stays false on this path.
                    val code = jError.optString(ERR_CODE, "Unknown code")
                    val status = jError.optString(ERR_STATUS, "Unknown status")
                    val message = jError.optString(ERR_MESSAGE, "No message")
                    Log.e(TAG, "$code($status): $message")
                }
                // Skipped silently when the Activity has been collected or does not implement
                // SwGHelperListener.
                if (wrActivity.get() != null && wrActivity.get() is SwGHelperListener){
                    val swgListener = wrActivity.get() as SwGHelperListener
                    swgListener.onAccessVerified(accessGranted)
                }
            }
        }


    }

    /**
     * Mirrors the account into the Cierre statics and into profile preferences, with null clearing
     * them to empty strings. buildPurchaseParams later reads these same preferences. This method
     * requires the Activity to still be reachable, because it dereferences the weak reference with
     * !!.
     */
    private fun updateGoogleSignInAccount(gsiAccount: GoogleSignInAccount?) {
        Log.d(TAG, "updateGoogleSignInAccount() gsiAccount: $gsiAccount")
        mGoogleSignInAccount = gsiAccount
        Cierre.idProfile = gsiAccount?.id ?: EMPTY
        val idprofile: String = mGoogleSignInAccount?.id ?: EMPTY
        // The keys "idProfile", "nameProfile" and "emailProfile" must match the keys read in
        // buildPurchaseParams.
        GRPreferences.setProfileData(wrActivity.get()!!,"idProfile",idprofile)
        Log.d(TAG, "updateGoogleSignInAccount() Cierre.getIdGoogle(): ${Cierre.idProfile}")
        Cierre.setNameProfile(gsiAccount?.displayName ?: EMPTY)
        GRPreferences.setProfileData(wrActivity.get()!!,"nameProfile",mGoogleSignInAccount?.displayName ?: EMPTY)
        Cierre.setEmailProfile(gsiAccount?.email ?: EMPTY)
        GRPreferences.setProfileData(wrActivity.get()!!,"emailProfile",mGoogleSignInAccount?.email ?: EMPTY)
        Cierre.urlPhotoProfile = gsiAccount?.photoUrl ?: null
        if (wrActivity.get() != null && wrActivity.get() is SwGHelperListener)
            (wrActivity.get() as SwGHelperListener).onGoogleAccountUpdated(mGoogleSignInAccount)
    }

    /**
     * Returns true only for the three request codes this class launches, so the caller can tell
     * whether the result was consumed. All three branches first extract and store the account.
     * They differ only in the follow-up work.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, isIllegalStateSafe: Boolean): Boolean {
        var handled = false
        when (requestCode) {
            RC_SIGN_IN -> {
                if (resultCode == Activity.RESULT_OK) {
                    // The Task returned from this call is always completed, no need to attach a listener.
                    val task = GoogleSignIn.getSignedInAccountFromIntent(data)
                    try {
                        // getResult throws ApiException when sign-in failed. The account is then
                        // left unchanged and no follow-up runs.
                        updateGoogleSignInAccount(task.getResult(ApiException::class.java))
                        if (mGoogleSignInAccount != null) {
                            // Each of these resumes work requested before sign-in. The entitlement
                            // check runs only if verifyAccess set its flag, and the purchase only
                            // if purchasePlayBilling stored skuDetails.
                            startEntitlementTask(this)
                            startPurchaseTaskPlayBilling(wrActivity.get())
                            // This branch and the association branch pass 0 as the last argument.
                            // The registration branch passes 1.
                            CierreApp.saveUserDataSwG(wrActivity.get(),mGoogleSignInAccount!!,0)
                        }
                    } catch (e: ApiException) {
                        Log.e(TAG, "onActivityResult() ${e.message}")
                    }
                } else {
                    // Response quietly failed like user cancelled sign in flow.
                    Log.e(
                        TAG,
                        "onActivityResult() SignIn declined. Is your OAuth 2.0 client ID configured?"
                    )
                }
                // Marked handled even when the user cancels, because the request code still
                // belongs to this class.
                handled = true
            }
            RC_REGISTER_USER -> {
                if (resultCode == Activity.RESULT_OK) {
                    // The Task returned from this call is always completed, no need to attach a listener.
                    Log.i(TAG, "onActivityResult() Registra usuario Google.")
                    val task = GoogleSignIn.getSignedInAccountFromIntent(data)
                    try {
                        updateGoogleSignInAccount(task.getResult(ApiException::class.java))
                        if (mGoogleSignInAccount != null) {
                            CierreApp.saveUserDataSwG(wrActivity.get(), mGoogleSignInAccount!!,1)
                        }
                    } catch (e: ApiException) {
                        Log.e(TAG, "onActivityResult() Registra usuario Google. ${e.message}")
                    }
                } else {
                    // Response quietly failed like user cancelled sign in flow.
                    Log.e(TAG, "onActivityResult() SignIn declined registering user. Is your OAuth 2.0 client ID configured?")
                }
                handled = true
            }
            RC_ASOCIA_GOOGLE -> {
                if (resultCode == Activity.RESULT_OK) {
                    // The Task returned from this call is always completed, no need to attach a listener.
                    Log.i(TAG, "onActivityResult()Asocia usuario a Google.")
                    val task = GoogleSignIn.getSignedInAccountFromIntent(data)
                    try {
                        updateGoogleSignInAccount(task.getResult(ApiException::class.java))
                        if (mGoogleSignInAccount != null){
                            CierreApp.saveUserDataSwG(wrActivity.get(), mGoogleSignInAccount!!,0)
                            // The application context is used so that the association coroutine
                            // does not depend on the Activity.
                            val context: Context = mGoogleSignInClient!!.applicationContext
                            asociarUsuarioGoogle(context, mGoogleSignInAccount?.id)
                        }
                    } catch (e: ApiException) {
                        Log.e(TAG, "onActivityResult() Asocia usuario a Google. ${e.message}")
                    }
                } else {
                    // Response quietly failed like user cancelled sign in flow.
                    Log.e(TAG, "onActivityResult() SignIn declined associating user. Is your OAuth 2.0 client ID configured?")
                }
                handled = true
            }
        }
        return handled
    }

    /**
     * Releases the account, the client and the Activity reference. Methods that later use
     * mGoogleSignInClient!! or wrActivity.get()!! will throw.
     */
    fun onDestroy() {
        Log.w(TAG, "onDestroy()")
        mGoogleSignInAccount = null
        mGoogleSignInClient = null
        wrActivity.clear()
    }

    fun onStart() {
        // Refreshes the profile from the cached last account. A null result clears the stored
        // profile fields.
        updateGoogleSignInAccount(GoogleSignIn.getLastSignedInAccount(mGoogleSignInClient!!.applicationContext))
    }

    /**
     * Ejecuta caso de uso de compra/suscripcion una vez conectado al servicio del Play Billing.
     *
     * @param mProductId producto seleccionado.
     */
    class PurchaseTask(
        private var activity: Activity?,
        private val mProductId: SkuDetails?
    ) {

        /**
         * The service is polled every 100 ms for up to 5000 ms, which is at most 50 checks.
         */
        companion object {
            private const val TIMEOUT = 5000
            private const val SLEEP_STEP = 100
        }

        /**
         * Builds a PlayBillingService from the app's stored identifiers. It waits for the service
         * to connect, launches the purchase flow and then drops its Activity reference.
         */
        fun start() {
            CoroutineScope(Dispatchers.Default).launch {
                val pathRegistroCompra = Cierre.pathRegistroCompra
                val idGRupo = GRPreferences.getIdGrupo(activity!!)
                val appVersion = GRPreferences.getAppVersion(activity!!)
                val plazaId = GRPreferences.getPlazaId(activity!!)
                val grid = GRID.getStoredGRID(activity!!)
                val packageName = activity!!.packageName
                val mPlayBillingService = PlayBillingService(activity!!, pathRegistroCompra, idGRupo, appVersion, plazaId, grid, packageName)

                // Espera hasta que mPlayBillingService se conecte
                var i = 0L
                // i counts elapsed milliseconds. After 50 steps of 100, i reaches 5000 and the
                // loop stops even if the service is still disconnected.
                while (!mPlayBillingService.isConnected && i < TIMEOUT) {
                    try {
                        delay(SLEEP_STEP.toLong())
                        i += SLEEP_STEP
                    } catch (ex: InterruptedException) {
                        Log.e(TAG, "PurchaseTask: ${ex.message}")
                    }
                }
                // Solicita pantalla de compra, solo si el servicio del Play Billing esta conectado.
                if (mPlayBillingService.isConnected) {
                    // If the service has not connected within the timeout, the purchase is skipped
                    // without notice.
                    mPlayBillingService.purchase(activity!!, mProductId)
                }
                // Cleared so that the finished task no longer references the Activity.
                activity = null
            }
        }
    }

    companion object {
        private const val TAG = "SwGHelper"
        private const val EMPTY = ""
        /**
         * These are the only request codes that onActivityResult recognises.
         */
        private const val RC_SIGN_IN = 4092

        private const val RC_REGISTER_USER = 4093
        private const val RC_ASOCIA_GOOGLE = 4094
        /**
         * Saved by asociaGoogle so that the association result dialog can be shown after the
         * asynchronous request finishes.
         */
        var asociaActivity: Activity? = null
        /**
         * Written by asociaGoogle and read by asociarUsuarioGoogle as the fpUsuarioSlot parameter.
         */
        private var mfpUsuarioslot: String? = null

        /**
         * These are the JSON keys of the entitlements response and of its error object.
         */
        private const val ENTITLEMENTS = "entitlements"
        private const val ERROR = "error"
        private const val PRODUCTS = "products"
        private const val SUBSCRIPTION_TOKEN = "subscriptionToken"
        private const val ERR_CODE = "code"
        private const val ERR_MESSAGE = "message"
        private const val ERR_STATUS = "status"

        /**
         * Set by verifyAccess and consumed once by startEntitlementTask. This lets the check
         * survive the sign-in round trip.
         */
        private var sVerifyEntitlements = false
        private val sPurchaseProductId: String? = null

        @JvmStatic
        fun isSwGVersion(ctx: Context?): Boolean{
            return try {
                Cierre.recuperarDatosAcceso(ctx!!)
                !Utilities.isNullorEmpty(Cierre.urlAccesoSwg)
            } catch (ex: Exception) {
                Log.e(TAG, "isSwGVersion() : ${ex.message}")
                false
            }
        }

        /**
         * Uses the cached account when one exists and publishes it to the profile. Otherwise it
         * launches sign-in, and the follow-up work continues in onActivityResult.
         */
        private fun getInstance(activity: Activity) =
            SwGHelper(activity).also { sw ->
                sw.mGoogleSignInAccount = GoogleSignIn.getLastSignedInAccount(activity)
                if (sw.mGoogleSignInAccount == null) {
                    activity.startActivityForResult(sw.mGoogleSignInClient!!.signInIntent, RC_SIGN_IN)
                }
                else {
                    sw.updateGoogleSignInAccount(sw.mGoogleSignInAccount)
                }
            }

        /**
         * The flag is cleared even when the Activity is gone. In that case the check is dropped
         * rather than retried.
         */
        private fun startEntitlementTask(swgHelper: SwGHelper) {
            if (sVerifyEntitlements) {
                val activity = swgHelper.wrActivity.get()
                if (activity != null) {
                    EntitlementTask(activity, swgHelper.mGoogleSignInAccount, swgHelper.mEntitlementsListener).start()
                }
                sVerifyEntitlements = false
            }
        }

        @JvmStatic
        fun signIn(activity: Activity) {
            SwGHelper(activity).run {
                activity.startActivityForResult(mGoogleSignInClient!!.signInIntent, RC_SIGN_IN)
            }
        }

        @JvmStatic
        fun signOut(activity: Activity) {
            // signOut and revokeAccess return Tasks that are not awaited. The stored profile is
            // cleared right away.
            SwGHelper(activity).run {
                mGoogleSignInClient?.signOut()
                mGoogleSignInClient?.revokeAccess()
                updateGoogleSignInAccount(null)
            }
        }

        @JvmStatic
        fun verifyAccess(activity: Activity) {
            // The flag is set before getInstance so that both the cached-account path and the
            // later sign-in result see it.
            sVerifyEntitlements = true
            getInstance(activity).run {
                if (mGoogleSignInAccount != null)
                    startEntitlementTask(this)
            }
        }

        @JvmStatic
        fun subscribe(activity: Activity, strProductIds: String?) {
            SwGHelper(activity).run {
                mGoogleSignInAccount = GoogleSignIn.getLastSignedInAccount(activity)
                if (mGoogleSignInAccount != null)
                    signOut(activity)
                SwGDialogFragment.showSubscription(activity, strProductIds, mGoogleSignInAccount)
            }
        }

        @JvmStatic
        fun registerUser(activity: Activity) {
            SwGHelper(activity).run {
                activity.startActivityForResult(mGoogleSignInClient!!.signInIntent, RC_REGISTER_USER)
            }
        }

        @JvmStatic
        fun asociaGoogle(activity: Activity, fpUsuarioslot: String?) {
            asociaActivity = activity
            SwGHelper(activity).run {
                mfpUsuarioslot = fpUsuarioslot
                activity.startActivityForResult(mGoogleSignInClient!!.signInIntent,
                    RC_ASOCIA_GOOGLE
                )
            }
        }

        /**
         * Asocia la cuenta de Google al usuario. Si el estatus es "1" quita la sesion del GRID y
         * vuelve a validar el acceso; en otro caso muestra el resultado en el dialogo de cierre.
         */
        private fun asociarUsuarioGoogle(context: Context, idGoogle: String?) {
            // The network calls are synchronous, so the whole association runs on
            // Dispatchers.Default.
            CoroutineScope(Dispatchers.Default).launch {
                // When no app token is held in memory, existeSubscripcion is called first, before
                // the association request.
                if (isNullorEmpty(Cierre.tokenApp)) {
                    CierreApp.existeSubscripcion(context)
                }
                // This produces a form-encoded body such as
                // "fpUsuarioSlot=s1&tokenForBusiness=123&forzarLigar=1".
                val builder = Uri.Builder()
                builder.appendQueryParameter("fpUsuarioSlot", mfpUsuarioslot)
                builder.appendQueryParameter("tokenForBusiness", idGoogle)
                builder.appendQueryParameter("forzarLigar", "1")
                val query = builder.build().encodedQuery
                // The parsed result is looked up under the key "FB". A missing entry gives null
                // and nothing further happens.
                val asociaGoogle = XmlDownloader().body(query)
                    .parser(AsociaRedSocialContentHandler())
                    .sync(Cierre.urlAsociaFBSlotPrincipal)
                    .get("FB") as AsociaRedSocial?
                if (asociaGoogle != null) {
                    if (asociaGoogle.idEstatus == "1") {
                        // The account and password fields are sent empty. The session to remove is
                        // identified by the app token, the device ids and the GRID.
                        val params = Net.buildContentValues(
                            "cuenta", "",
                            "password", "",
                            "TokenAPP", Cierre.tokenApp,
                            "IdDispositivo", InfoGR.createDeviceID(context),
                            "IdDispositivo2", InfoGR.createDeviceID2(context),
                            "grid", GRID.getStoredGRID(context)
                        )
                        Log.i(TAG, "\n/----------------Parametros-QuitarSesionGrid----------------/\ncuenta: \npassword: \nTokenAPP: ***" +
                                "\nIdDispositivo: ${InfoGR.createDeviceID(context)}" +
                                "\nIdDispositivo2: ${InfoGR.createDeviceID2(context)}" +
                                "\ngrid: ${GRID.getStoredGRID(context)}")
                        val accesoQuitarSesion = ValidaAcceso()
                        Net.downloadSyncXML(
                            Cierre.urlQuitarSesion,
                            Xml.Encoding.UTF_8,
                            ValidaAccesoContentHandler(accesoQuitarSesion),
                            params,
                            CierreApp.getUserAgent(context)
                        )
                        Log.i(TAG, "\n/* ------------------- quitarSesionGrid ------------------- */" +
                                "\nestatus: ${accesoQuitarSesion.status} - ${accesoQuitarSesion.statusDescription}" +
                                "\ntokenApp: ***" +
                                "\nurlEstatus: ${accesoQuitarSesion.urlEstatus}" +
                                "\nuserName: ${accesoQuitarSesion.userName}" +
                                "\ndiasPorNavegarTrial: ${accesoQuitarSesion.diasPorNavegarTrial}" +
                                "\nappEstatus: ${accesoQuitarSesion.appEstatus}" +
                                "\nnoSuscriptor: ${accesoQuitarSesion.noSubscriptor}" +
                                "\nnombreSuscriptor: ${accesoQuitarSesion.nombreSuscriptor}" +
                                "\nalertaTrial: ${accesoQuitarSesion.alertaTrial}" +
                                "\nusuarioInfostats: ${accesoQuitarSesion.usuarioInfostats}" +
                                "\nestatusCX: ${accesoQuitarSesion.userType} - ${accesoQuitarSesion.userTypeDescription}" +
                                "\n/* ------------------- quitarSesionGrid ------------------- */")
                        // The stored app token is deleted before the access validation request.
                        Cierre.deleteTokenApp(context)
                        val validaAccesoParams = CierreApp.getValidaAccessoParams(context)
                        val validaAcceso = ValidaAcceso()
                        Net.downloadSyncXML(
                            Cierre.urlWSAcceso,
                            Xml.Encoding.UTF_8,
                            ValidaAccesoContentHandler(validaAcceso),
                            validaAccesoParams,
                            CierreApp.getUserAgent(context)
                        )
                        // The in-memory token is replaced with the one returned by validation
                        // before the credentials are updated.
                        Cierre.tokenApp = validaAcceso.tokenApp
                        Log.i(TAG, "/----------------Parametros-ValidaAccesoInAppAndroidCX---------------/\nContentValues: $validaAccesoParams")
                        Log.i(TAG, "Cierre.getUrlWSAcceso: ${Cierre.urlWSAcceso}")
                        Log.i(TAG, "\n/* ------------------- ValidaAccesoInAppAndroidCX ------------------- */" +
                                "\nestatus: ${validaAcceso.status} - ${validaAcceso.statusDescription}" +
                                "\ntokenApp: ***" +
                                "\nurlEstatus: ${validaAcceso.urlEstatus}" +
                                "\nuserName: ${validaAcceso.userName}" +
                                "\ndiasPorNavegarTrial: ${validaAcceso.diasPorNavegarTrial}" +
                                "\nappEstatus: ${validaAcceso.appEstatus}" +
                                "\nnoSuscriptor: ${validaAcceso.noSubscriptor}" +
                                "\nnombreSuscriptor: ${validaAcceso.nombreSuscriptor}" +
                                "\nalertaTrial: ${validaAcceso.alertaTrial}" +
                                "\nusuarioInfostats: ${validaAcceso.usuarioInfostats}" +
                                "\nestatusCX: ${validaAcceso.userType} - ${validaAcceso.userTypeDescription}" +
                                "\n/* ------------------- ValidaAccesoInAppAndroidCX ------------------- */")
                        CierreApp.updateCredentials(context, validaAcceso)
                        // Called again after updateCredentials, so the stored token is deleted
                        // both before validation and after the credentials are updated.
                        Cierre.deleteTokenApp(context)
                    } else {
                        // The dialog has to be shown on the main thread. It uses the Activity
                        // saved by asociaGoogle and passes the status in the URL.
                        CoroutineScope(Dispatchers.Main).launch {
                            CierreApp.showCierreDialog(
                                asociaActivity!!,
                                "${Cierre.urlAmResultado}?estatus=${asociaGoogle.idEstatus}",
                                false,
                                false,
                                false
                            )
                        }
                    }
                }
            }
        }

        // Purchase with Play Billing.
        private var skuDetails: SkuDetails? = null

        /**
         * Consumes the pending product once, and only when the Activity is alive. Otherwise
         * skuDetails is kept for a later attempt.
         */
        private fun startPurchaseTaskPlayBilling(activity: Activity?) {
            skuDetails?.let {
                if(Utilities.isActivityAlive(activity)){
                    PurchaseTask(activity, skuDetails).start()
                    skuDetails = null
                }
            }
        }

        /**
         * Inicia caso de uso de compra/suscripcion una vez conectado al servicio del Play Billing.
         *
         * @param productId producto seleccionado.
         * */
        fun purchasePlayBilling(activity: Activity, productId: SkuDetails?) {

            // Stored before the sign-in check so that onActivityResult can start the purchase
            // after a fresh sign-in.
            skuDetails = productId

            // This may launch the sign-in intent, in which case the purchase starts from the
            // RC_SIGN_IN result instead of here.
            val mGSwG = getInstance(activity)

            if (mGSwG.mGoogleSignInAccount != null)
                startPurchaseTaskPlayBilling(activity)

        }

        @JvmStatic
        fun savePurchaseAsyncPlayBilling(ctx: Context, p: Purchase?, SKU: String?) {
            CoroutineScope(Dispatchers.Default).launch {
                var body: JSONObject? = null

                if(p != null) {
                    val orderId = p.orderId
                    if (orderId != null) {
                        val packageName = p.packageName
                        val purchaseTime = p.purchaseTime.toString()
                        val purchaseState = p.purchaseState.toString()
                        val acknowledged = p.developerPayload
                        val token = p.purchaseToken

                        body = buildPurchaseParams(ctx,orderId,packageName,SKU,purchaseTime,purchaseState,acknowledged,token)
                    }
                }
                savePurchaseSwG(ctx,body)
            }
        }

        /**
         * The profile id, email and name come from the preferences that updateGoogleSignInAccount
         * writes. The method returns null if any put fails.
         */
        private fun buildPurchaseParams(ctx: Context, orderId: String, packageName: String,
                                productId: String?, purchaseTime: String, purchaseState: String,
                                payLoad: String, token: String ): JSONObject?{
            var jBody : JSONObject? = null
            try {
                jBody = JSONObject()
                jBody.put("orderId", orderId)
                jBody.put("packageName", packageName)
                jBody.put("productId", productId)
                jBody.put("purchaseTime", purchaseTime)
                jBody.put("purchaseState", purchaseState)
                jBody.put("payLoad", payLoad)
                jBody.put("token", token)
                jBody.put("profileId", GRPreferences.getProfileData(ctx,"idProfile"))
                jBody.put("email", GRPreferences.getProfileData(ctx,"emailProfile"))
                jBody.put("name",  GRPreferences.getProfileData(ctx,"nameProfile"))
                jBody.put("idApp",  GRPreferences.getIdGrupo(ctx))
                jBody.put("version",  GRPreferences.getAppVersion(ctx))
                Log.i(TAG, "buildPurchaseParams() crea jBody: $jBody")
            } catch (e: JSONException) {
                Log.e(TAG, "buildPurchaseParams(): ${e.message}")
            }
            return jBody
        }

        /**
         * Sends a purchase body and decides whether to clear or keep the pending copy. It then
         * revalidates access. JSON errors are logged and end the save.
         */
        private fun savePurchaseSwG(context: Context, body: JSONObject?) {
            try {
                Cierre.recuperarDatosAcceso(context)
                val request = Cierre.urlSavePurchaseSwg
                val jResponse = JSONObject()
                // With no body and nothing stored, the default "{}" has length 0, so nothing is
                // sent and access is not revalidated.
                val jBody = body ?: JSONObject(getPurchasePreferences(context))

                Log.i(TAG, "savePurchaseSwG(): request $request - $jBody")

                if (jBody.length() > 0) {
                    Net.downloadSyncJSON(request, jBody, jResponse)

                    Log.i(TAG, "savePurchaseSwG(): jResponse : $jResponse")

                    var mensajeError = EMPTY
                    if (jResponse.length() > 0)
                        // The response is expected to have the shape {"d":"[{...}]"}, where d
                        // holds a JSON array encoded as a string. For example,
                        // {"d":"[{\"MensajeError\":\"\"}]"} gives an empty mensajeError.
                        mensajeError = JSONArray(jResponse.get("d").toString()).getJSONObject(0).optString("MensajeError")


                    // The pending body is cleared when the server replied with no error message,
                    // or when the body has an empty email. Otherwise the body is kept so that a
                    // later call can resend it.
                    if ((jResponse.length() != 0 && isNullorEmpty(mensajeError)) || isNullorEmpty(jBody.get("email").toString())) {
                        Cierre.saveTicket(context, getTicketIdFromResponse(jResponse))
                        Log.i(TAG, "savePurchaseSwG(): Elimina body de preferencias :: $jBody")
                        savePurchasePreferences(context, JSONObject())
                    } else {
                        Log.i(TAG, "savePurchaseSwG(): Guarda body en preferencias :: $jBody")

                        // The same preference key that getPurchasePreferences reads.
                        val prefPurchase: SharedPreferences =
                            context.getSharedPreferences(SWG_PURCHASE, Context.MODE_PRIVATE)
                        val editor = prefPurchase.edit()

                        editor.putString("bodyPost", jBody.toString())
                        editor.apply()
                    }

                    // Access is revalidated after every send. A userType of 3 takes the
                    // reassigning validation path, and any other type takes the plain one.
                    if(Cierre.getCredentials(context).userType == 3) {
                        Log.w(TAG, "* Usuario registrado, llama a : CierreApp.validarAccesoReasignaRegAsync()")
                        CierreApp.validarAccesoReasignaRegAsync(context, false)
                    } else {
                        Log.w(TAG, "* Usuario NO registrado, llama a : CierreApp.validarAccesoAsync(context, false);")
                        CierreApp.validarAccesoAsync(context, false)
                    }
                }

                Log.i(TAG, "savePurchaseSwG(): response $jResponse")

            } catch (e: JSONException) {
                Log.e(TAG, "savePurchaseSwG(): ${e.message}")
            }
        }

        /**
         * Reads TicketId from the first element of the "d" array. Any failure, such as an empty
         * response with no "d" key, returns an empty string.
         */
        private fun getTicketIdFromResponse(jResponse: JSONObject): String {
            var ticketId = EMPTY
            try {
                ticketId = JSONArray(jResponse.get("d").toString()).getJSONObject(0).optString("TicketId")
                Log.i(TAG, "getTicketIdFromResponse() TicketId: $ticketId")
            } catch (e: JSONException) {
                Log.e(TAG, "getTicketIdFromResponse() JSONException: ${e.message}")
            } catch (e: Exception) {
                Log.e(TAG, "getTicketIdFromResponse() Exception:${e.message}")
            }
            return ticketId
        }

        //Preferencias de la compra
        private const val SWG_PURCHASE = "SWG_PURCHASE"

        /**
         * Returns "{}" when nothing is stored, which savePurchaseSwG treats as having nothing
         * pending.
         */
        fun getPurchasePreferences(context: Context): String {
            val prefPurchase: SharedPreferences = context.getSharedPreferences(SWG_PURCHASE, Context.MODE_PRIVATE)
            val bodyPost = prefPurchase.getString("bodyPost", "{}")

            return bodyPost ?: "{}"
        }

        /**
         * Writing an empty JSONObject clears the pending purchase body.
         */
        fun savePurchasePreferences(context: Context, jBody: JSONObject) {
            Log.i(TAG, "savePurchasePreferences(): Guarda body en preferencias :: $jBody")
            val prefPurchase = context.getSharedPreferences(SWG_PURCHASE, Context.MODE_PRIVATE)
            val editor = prefPurchase.edit()
            editor.putString("bodyPost", jBody.toString())
            editor.apply()
        }

    }
}
