/*
 * Shows the "Cierre" web pages in a full-screen WebView and turns specially marked URLs into
 * native actions. getInstance builds the view, attaches a WebClientCierre and loads the start URL
 * only when it is an https address. The client sends each finished page load to an inner listener,
 * which makes the view visible and then notifies the caller's listener. Every navigation goes
 * through overrideUrlLoading, which maps fragment markers to sign-in helpers, credential and
 * ticket storage, or browser, mail and dialer intents. A finished page whose URL contains
 * #RecuperaCompra starts a Play Billing restore, which saves the ticket, shows a toast and
 * revalidates access through CierreApp.
 */
package com.tallevel.grdroid.cierre

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.tallevel.grdroid.cierre.paywall.CloseBehavior
import com.tallevel.grdroid.grid.GRID
import com.tallevel.grdroid.interfaces.DownloadListener
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.notifications.NotificationsManager
import com.tallevel.grdroid.playbilling.PlayBillingService
import com.tallevel.grdroid.preferences.GRPreferences
import com.tallevel.grdroid.utilerias.Utilities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.HashMap

/**
 * WebView subclass that is meant to be built through getInstance, which sets the caller's
 * listener, the client, the settings and the first URL.
 */
class WebViewCierre(ctx: Context) : WebView(ctx) {
    /**
     * Caller's listener, set once by getInstance; it may be null, and then the inner listener's
     * relays do nothing.
     */
    private var wvcOuterListener: WebviewCierreListener? = null
    /**
     * Listener handed to WebClientCierre in place of the caller's one, so the view can change its
     * own visibility on each load before the caller is notified.
     */
    private val wvcInnerListener: WebviewCierreListener = object : WebviewCierreListener {
        override fun onDismissed() {
            // The elvis with an empty run turns a missing outer listener into a no-op instead of
            // an error.
            wvcOuterListener?.onDismissed() ?: run {}
        }
        override fun onLoaded() {
            // Runs on every finished page, including the offline fallback page, so the view
            // becomes visible even when the real page failed to load.
            visibility = VISIBLE
            wvcOuterListener?.onLoaded() ?: run {}
        }
    }

    /*
     * Clase simple para Callbacks de la inicialización del WebView
     * **/
    interface WebviewCierreListener {
        fun onDismissed()
        /**
         * Called from WebClientCierre.onPageFinished once for each finished page, so it can fire
         * several times during one session.
         */
        fun onLoaded()
    }

    /*
     * WebClient que intercepta las URL con acciones (#suscribirme, #finalizar, tel:, ...) del "Cierre".
     * **/
    class WebClientCierre(
        internal val mActivity: Activity,
        private val mWebviewCierreListener: WebviewCierreListener,
        private val mTargetTrialContentId: String?
    ) : WebViewClient() {
        /**
         * Notifies the listener first, then checks the finished URL for purchase markers; unlike
         * overrideUrlLoading, these substring checks are case-sensitive.
         */
        override fun onPageFinished(view: WebView, url: String) {
            Log.d(TAG, "onPageFinished() url:$url")
            // Runs before the marker checks, so the view is shown even when the page starts a
            // purchase restore.
            mWebviewCierreListener.let { it.onLoaded() }

            // Both substrings must be present, as in a URL like
            // ".../AM_ComprarEnGoogle.aspx?IdApp=5&Version=2#inapp"; a URL with only one of them
            // falls through to the #RecuperaCompra check.
            if (url.contains("AM_ComprarEnGoogle.aspx") && url.contains("#inapp")) {
                val idProductoKey = "idProducto"
                val idPlazaKey = "IdPlaza"
                val versionKey = "Version"
                // Uri.parse keeps the fragment separate from the query, so the getQueryParameter
                // calls below read only the part before '#' and return null for a missing key; the
                // keys are case-sensitive ("IdPlaza" but "idProducto").
                val uri = Uri.parse(url)

                val idApp = uri.getQueryParameter("IdApp")
                val version = uri.getQueryParameter(versionKey)
                val idProductoValue = uri.getQueryParameter(idProductoKey)
                val idPlaza = uri.getQueryParameter(idPlazaKey)

            } else if (url.contains("#RecuperaCompra")) {
                // Starts the delayed restore of the first Play Billing purchase; it runs each time
                // a page with this marker finishes loading.
                recuperaCompraPlayBillingService()
            }
            super.onPageFinished(view, url)
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            Log.d(TAG, "onPageStarted() url: $url")
            super.onPageStarted(view, url, favicon)
        }

        override fun onReceivedError(
            view: WebView,
            request: WebResourceRequest,
            error: WebResourceError
        ) {
            // Sin conexión: se muestra la página local de respaldo.
            if (error.errorCode == ERROR_HOST_LOOKUP && request.isForMainFrame) {
                // Loading this local page fires onPageFinished again, which calls onLoaded and
                // makes the view visible with the fallback content.
                val urlFallback = "file:///android_asset/html/offlinepage.html"
                view.loadUrl(urlFallback)
            }
            // The base handler still runs after the fallback load, and it runs for every other
            // error code and for failures of sub-resources.
            super.onReceivedError(view, request, error)
        }

        /**
         * Deprecated overload for older platforms; it only delegates to the base class and loads
         * no fallback page.
         */
        @Suppress("deprecation")
        override fun onReceivedError(
            view: WebView,
            errorCode: Int,
            description: String,
            failingUrl: String
        ) {
            super.onReceivedError(view, errorCode, description, failingUrl)
        }

        /**
         * Handles navigation only below API 24 and returns false on newer versions, where the
         * WebResourceRequest overload does the work, so the same URL is never handled twice.
         */
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                val overridden = overrideUrlLoading(view, url)
                Log.d(TAG, "shouldOverrideUrlLoading(WebView view, String url) url: $url")
                return overridden
            }
            return false
        }

        /**
         * From API 24 on, converts the request to its URL string and shares the routing in
         * overrideUrlLoading with the legacy overload.
         */
        override fun shouldOverrideUrlLoading(
            view: WebView,
            request: WebResourceRequest
        ): Boolean {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                val url = request.url.toString()
                val overridden = overrideUrlLoading(view, url)
                Log.d(
                    TAG,
                    "shouldOverrideUrlLoading(WebView view, WebResourceRequest request) url: " + request.url
                )
                return overridden
            }
            return false
        }

        /**
         * Returns true when a marker was handled natively, so the WebView does not navigate, and
         * false to let the WebView load the URL. The checks form one else-if chain, so the first
         * match wins: a URL containing both #finalizar and #cancelar runs only the #finalizar
         * branch. Fragment markers are matched on the lowercased URL, so "#Suscribirme" also
         * matches, while #openbrowser, mailto and tel: are matched case-sensitively.
         */
        private fun overrideUrlLoading(webview: WebView, url: String): Boolean {

            Log.d(TAG, "overrideUrlLoading(WebView webview, String url) url : $url")

            val swGHelper = SwGHelper
            // Checked on every navigation. It gates only #suscribirme, #trial and
            // #signinwithgoogle. With isSWG false, "#suscribirme" matches no later branch and ends
            // in the final else, which returns false, so the WebView loads that URL itself.
            var isSWG = swGHelper.isSwGVersion(mActivity)
            Log.d(TAG, "isSWG : $isSWG")

            // #suscribirme
            if (
                url.lowercase()
                    .contains("#suscribirme") && isSWG
            ) {
                // The subscription and trial markers differ only in the product list passed to
                // subscribe.
                swGHelper.subscribe(mActivity, Cierre.productIdsSwg)
            }
            else

            // #trial
            if (
                url.lowercase()
                    .contains("#trial") && isSWG
            ) {
                swGHelper.subscribe(mActivity, Cierre.productIdsTrialSwg)
            }
            else

            // #signinwithgoogle
            if (url.lowercase().contains("#signinwithgoogle") && isSWG) {
                // Calls the page's AbrirModal JavaScript function before native sign-in starts;
                // the result callback is null, so any return value is ignored. This needs the
                // JavaScript setting enabled in getInstance.
                webview.evaluateJavascript("AbrirModal('" + "" + "');", null)

                swGHelper.verifyAccess(mActivity)
            }
            else

            // #signinwithfacebook
            if (url.lowercase().contains("#signinwithfacebook")) {
                webview.evaluateJavascript("AbrirModal('" + "" + "');", null)
                Log.d(TAG, "#signinwithfacebook url: $url")
                FBHelper.signIn(mActivity)
            }
            else

            // #registrofacebook
            if (url.lowercase().contains("#registrofacebook")) {
                Log.d(TAG, "#registrofacebook url: $url")
                FBHelper.registerUser(mActivity)
            }
            else

            // #asociafacebook
            if (url.lowercase().contains("#asociafacebook")) {
                Log.d(TAG, "#asociafacebook url: $url")
                // The slot is the value of the FPUsuarioslot parameter taken from the navigated
                // URL.
                val fbSlot = Utilities.getQueryString(url, FP_USUARIO_SLOT)
                FBHelper.asociaFB(mActivity, fbSlot)
            }
            else

            // #registrogoogle
            if (url.lowercase().contains("#registrogoogle")) {
                swGHelper.registerUser(mActivity)
            }
            else

            // #asociagoogle
            if (url.lowercase().contains("#asociagoogle")) {
                val gSlot = Utilities.getQueryString(
                    url,
                    FP_USUARIO_SLOT
                )
                swGHelper.asociaGoogle(mActivity, gSlot)
            }
            else

            // #finalizar
            if (url.lowercase().contains("#finalizar")) {
                // Logout sequence: sign out of both providers, replace the stored credentials with
                // a new ValidaAcceso, decide whether the ticket is kept, then act on the estatus
                // parameter.
                Log.i(TAG, "/*----------------------- #finalizar -------------------------------*/")

                swGHelper.signOut(mActivity)

                FBHelper.signOut(mActivity)

                // The new ValidaAcceso overwrites the stored credentials, and the userType check
                // below reads the credentials back from storage after this save.
                Cierre.saveCredentials(mActivity,
                    ValidaAcceso()
                )

                Log.w(TAG, "signOut(ctx) and delete credentials from Preferences.")
                // Read back after the save, so the userType below is whatever getCredentials
                // returns at this point and not a value taken from the URL.
                val credentials = Cierre.getCredentials(mActivity)
                // 3: usuario registrado
                if (credentials.userType != 3) {
                    Cierre.deleteTicket(mActivity)
                    Log.w(TAG, "USUARIO NO ES REGISTRADO ELIMINA TICKETID.")
                } else {
                    Log.w(TAG, "USUARIO REGISTRADO NO ELIMINA TICKETID.")
                }

                val statusParam = Uri.parse(url).getQueryParameter(
                    STATUS_ID
                )

                // STATUS_ERR_USR_PSW_INVALID (0) is passed to coarseInt as the fallback for a
                // missing or unparsable estatus parameter.
                val status = Utilities.coarseInt(
                    statusParam,
                    STATUS_ERR_USR_PSW_INVALID
                )

                // Only login success stores the target trial content id in the static
                // CloseBehavior field, where it stays until something else overwrites it.
                if (status == STATUS_LOGIN_SUCCESS) {
                    CloseBehavior.sTargetTrialContentId = mTargetTrialContentId
                    Log.i(
                        "TargetTrial",
                        "sTargetTrialContentId: ${CloseBehavior.sTargetTrialContentId}"
                    )
                }

                // Statuses 1, 7 and 8 revalidate access. For example, estatus=2 (maximum devices)
                // signs the user out and updates the ticket but starts no validation.
                if (status == STATUS_LOGIN_SUCCESS || status == STATUS_LOGOUT_SUCCESS || status == STATUS_LOGOUT_ERROR) {
                    CierreApp.validarAccesoAsync(mActivity, false)
                }
            } else

            // #cancelar
            if (url.lowercase().contains("#cancelar")) {
                // Cancelling only starts a fresh validation; credentials and ticket are left as
                // they are.
                CierreApp.validarAccesoAsync(mActivity, false)
            } else {
                // Non-marker URLs: each check below is a case-sensitive substring test on the full
                // URL, so "mailto" matches anywhere, not only as the scheme.
                if (url.contains("#openbrowser")) {
                    // The whole URL, fragment included, is handed to whichever app handles
                    // ACTION_VIEW.
                    val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    mActivity.startActivity(i)
                } else if (url.contains("mailto")) {
                    val email = Intent(Intent.ACTION_SENDTO, Uri.parse(url))
                    mActivity.startActivity(Intent.createChooser(email, "Email:"))
                } else if (url.contains("tel:")) {
                    // Phone links first ask for confirmation; ACTION_DIAL opens the dialer with
                    // the number filled in and does not place the call.
                    AlertDialog.Builder(mActivity).apply {
                        setMessage("¿Desea realizar la llamada?")
                        setPositiveButton("Si") { _: DialogInterface, _: Int ->
                            try {
                                mActivity.startActivity(
                                    Intent(Intent.ACTION_DIAL).setData(
                                        Uri.parse(url)
                                    )
                                )
                            } catch (e: java.lang.Exception) {
                                NotificationsManager.sendToast(
                                    mActivity,
                                    "Su dispositivo no cuenta con soporte telefónico.",
                                    Toast.LENGTH_LONG
                                )
                            }
                        }
                        setNegativeButton("No", null)
                        show()
                    }
                } else {
                    // Only unmatched URLs get here; returning false lets the WebView navigate to
                    // them normally.
                    return false
                }
            }
            // Reached by every matched branch, including the tel: case, where the dialog is shown
            // without waiting for the user's answer.
            return true
        }

        /**
         * Builds a billing service from the given identifiers and, after a one-second wait on the
         * main dispatcher, requests details for one product id before starting the purchase flow.
         */
        private fun comprarPlayBillingService(
            idProducto : String,
            idApp:String,
            version:String,
            idPlaza:String,
            grid : String,
            appPackage : String) {
            val playBillingService = PlayBillingService(
                context = mActivity,
                urlRegistro = Cierre.pathRegistroCompra,
                idApp = idApp,
                version = version,
                idPlaza = idPlaza,
                grid = grid,
                appPackage = appPackage
            )
            CoroutineScope(Dispatchers.Main).launch {

                delay(1000)

                val skus = mutableListOf<String>()
                skus.add(idProducto)

                // Called with a null listener, so nothing here receives the details it fetches.
                playBillingService.getSkuDetails(skus,null)

                // Starts a purchase only when the companion's skuDetailsLst is non-null and
                // non-empty, and then only for its first entry.
                skuDetailsLst?.let { 
                    if(it.isNotEmpty()) {
                        playBillingService.purchase(mActivity,it[0])
                    }
                }
            }
        }

        /**
         * Restore flow built on Handler.postDelayed. The positional arguments follow the
         * constructor order used with names in comprarPlayBillingService: context, registration
         * URL, app id, version, plaza, GRID and package.
         */
        private fun recuperarCompra() {
            val playBillingService = PlayBillingService(
                mActivity,
                Cierre.pathRegistroCompra,
                GRPreferences.getIdGrupo(mActivity),
                GRPreferences.getAppVersion(mActivity),
                GRPreferences.getPlazaId(mActivity),
                GRID.getStoredGRID(mActivity),
                mActivity.packageName
            )
            val handler = Handler(Looper.getMainLooper())
            handler.postDelayed({
                // The message starts null and is set to the "no purchases" text as soon as billing
                // is connected. It is cleared only when processRetrievedPurchase returns true, so
                // a toast follows an empty list, a rejected purchase or a missing connection.
                var intMessageToToast: String? = null

                if (playBillingService.isConnected) {
                    val purchases = playBillingService.getPlayBillingPurchases()
                    Log.d(TAG, "recuperarCompra() playBillingService.isConnected Purchases $purchases")
                    intMessageToToast = "No se encontraron compras para esta aplicación.\n" +
                            "Por favor verifique que esta aplicación se haya descargado con la misma cuenta de Google Play con la que realizó la compra."
                    if (Utilities.isNullorEmptyList(purchases)) {
                        Log.w(TAG, "No se encontraron compras para esta aplicación. 2!")
                    } else {
                        val purchase: Purchase
                        // Only the first returned purchase is processed, even when several are
                        // returned.
                        purchase = purchases!!.get(0)
                        val request: MutableMap<String, String> = HashMap()

                        if (!playBillingService.processRetrievedPurchase(
                                purchase,
                                request,
                                object : DownloadListener {
                                    // The ticket id is taken from the "TicketId" entry of the map
                                    // passed to processRetrievedPurchase; the other entries are
                                    // only joined into the log line.
                                    var ticketIdCompra: String? = ""
                                    override fun onImagesReady() {}
                                    override fun onXMLReady(success: Boolean) {
                                        var resp = ""
                                        val requestKeys = request.keys
                                        for (key in requestKeys) {
                                            if (key == "TicketId") ticketIdCompra = request[key]
                                            resp += key + " : " + request[key]
                                        }
                                        Log.d(
                                            TAG,
                                            "recuperarCompra(): processRetrievedPurchase() resp :" + resp
                                        )
                                        // The ticket is stored both in preferences and in the
                                        // static Cierre.idTicket, and only when a non-empty value
                                        // was returned.
                                        if (!Utilities.isNullorEmpty(ticketIdCompra)) {
                                            Log.d(
                                                TAG,
                                                "recuperarCompra(): GUARDA ticketIdCompra :$ticketIdCompra"
                                            )
                                            Cierre.saveTicket(
                                                mActivity.applicationContext, ticketIdCompra!!)
                                            Cierre.idTicket = ticketIdCompra!!
                                        }

                                        // In this flow, disconnect is called only from this
                                        // callback.
                                        playBillingService.disconnect()

                                        Utilities.showCustomToast(
                                            if (success) "Su compra se registró con exito"
                                            else "No se logró registrar su compra, por favor intente nuevamente.",
                                            0,
                                            1,
                                            mActivity
                                        )
                                        // Validation starts both here and at the end of the
                                        // delayed block, so one restore with a callback triggers
                                        // it twice.
                                        CierreApp.validarAccesoAsync(mActivity, false)
                                    }
                                })
                        ) {
                            Log.w(
                                TAG, "No se encontraron compras para esta aplicación al llamar playBillingService.processRetrievedPurchase()" )
                        } else {
                            intMessageToToast = null
                        }
                    }
                } else {
                    Log.w(TAG, "recuperarCompra() playBillingService is NOT Connected!")
                    intMessageToToast = "Servicio de compras no disponible."
                }

                if (intMessageToToast != null) {
                    Utilities.showCustomToast(
                        intMessageToToast,
                        0,
                        1,
                        mActivity
                    )
                }
                CierreApp.validarAccesoAsync(mActivity, false)
            }, 1000)
        }

        /**
         * Restore flow used by onPageFinished. It waits one second on the main dispatcher, checks
         * the connection, processes the first purchase, saves the returned ticket, acknowledges
         * the purchase if needed, and shows a toast for any failure.
         */
        private fun recuperaCompraPlayBillingService() {
            val playBillingService = PlayBillingService(
                context = mActivity,
                urlRegistro = Cierre.pathRegistroCompra,
                idApp = GRPreferences.getIdGrupo(mActivity),
                version = GRPreferences.getAppVersion(mActivity),
                idPlaza = GRPreferences.getPlazaId(mActivity),
                grid = GRID.getStoredGRID(mActivity),
                appPackage = mActivity.packageName
            )
            CoroutineScope(Dispatchers.Main).launch {

                delay(1000)

                var msg:String? = null

                Log.d(TAG, "recuperaCompraPlayBillingService() ... " )
                if (playBillingService.isConnected) {
                    Log.d(TAG, "recuperaCompraPlayBillingService() billing.isConnected: TRUE" )
                    val purchases = playBillingService.getPlayBillingPurchases()
                    Log.d(TAG, "recuperaCompraPlayBillingService() purchases: $purchases" )

                    if (Utilities.isNullorEmptyList(purchases)) {
                        msg = "No se encontraron compras para esta aplicación.\n" +
                                    "Por favor verifique que esta aplicación se haya descargado con la misma cuenta de Google Play con la que realizó la compra."
                        Log.i(TAG, "recuperaCompraPlayBillingService() No se encontraron compras para esta aplicación.")

                    } else {
                        // Only the first purchase in the returned list is used.
                        val purchase: Purchase = purchases!![0] as Purchase
                        Log.d(TAG, "recuperaCompraPlayBillingService() purchase: $purchase")
                        val response: MutableMap<String, String> = HashMap()

                        // processed decides the error message below; the ticket, toast and
                        // acknowledgement happen only inside onXMLReady.
                        val processed = playBillingService.processRetrievedPurchase(purchase, response, object : DownloadListener {
                            var ticketIdCompra: String = ""

                            override fun onImagesReady() {
                            }

                            override fun onXMLReady(success: Boolean) {
                                // State 1 is Purchase.PurchaseState.PURCHASED in Play Billing.
                                // Only in this state does the callback save the ticket, show the
                                // result, revalidate and acknowledge; for the other states it only
                                // logs.
                                if (purchase.purchaseState == 1) {
                                    var resp = ""
                                    for (value in response.keys) {
                                        val keyResponse = response[value]
                                        // Entries with null values are skipped, so a null TicketId
                                        // leaves ticketIdCompra empty and no ticket is saved.
                                        if (keyResponse != null) {
                                            if (value == "TicketId") ticketIdCompra = keyResponse
                                            resp += value + " : " + response[value]
                                        }
                                    }
                                    Log.i(TAG, "recuperaCompraPlayBillingService() ticketIdCompra: $ticketIdCompra - response: $resp")

                                    if (!Utilities.isNullorEmpty(ticketIdCompra)) {
                                        Log.i(TAG, "recuperaCompraPlayBillingService(): GUARDA ticketIdCompra :$ticketIdCompra")
                                        Cierre.saveTicket(
                                            mActivity.applicationContext, ticketIdCompra
                                        )
                                        Cierre.idTicket = ticketIdCompra
                                    }

                                    val messageCompras = if (success)
                                        "Su compra se registró con exito"
                                    else
                                        "No se logró registrar su compra, por favor intente nuevamente."

                                    Log.i(TAG, messageCompras)
                                    // The toast is posted to the main looper because this callback
                                    // can run on a thread other than the main thread.
                                    val mainHandler = Handler(Looper.getMainLooper())
                                    mainHandler.post {
                                        Utilities.showCustomToast(messageCompras, 0, 1,
                                            mActivity)
                                    }
                                    CierreApp.validarAccesoAsync(mActivity, false)

                                    // A purchase is acknowledged at most once; an already
                                    // acknowledged one is only logged. The companion listener only
                                    // logs the result.
                                    if (!purchase.isAcknowledged) {
                                        if (acknowledgePurchaseResponseListener != null) {
                                            playBillingService.acknowledgePurchase(purchase, acknowledgePurchaseResponseListener as AcknowledgePurchaseResponseListener)
                                            Log.d(TAG, "recuperaCompraPlayBillingService() acknowledgePurchaseResponseListener call billing.acknowledgePurchase()")
                                        } else {
                                            Log.d(TAG, "recuperaCompraPlayBillingService() acknowledgePurchaseResponseListener is null")
                                        }
                                    } else {
                                        Log.w(TAG, "recuperaCompraPlayBillingService() Purchase already acknowledged.")
                                    }
                                } else if (purchase.purchaseState == 2) {
                                    Log.d(TAG, "recuperaCompraPlayBillingService() Pending purchase")
                                } else if (purchase.purchaseState == 0) {
                                    Log.d(TAG, "recuperaCompraPlayBillingService() Unspecified state")
                                }
                            }
                        })

                        if (!processed) {
                            msg = "No se encontraron compras para esta aplicación.\n"+
                            "Por favor verifique que esta aplicación se haya descargado con la misma cuenta de Google Play con la que realizó la compra."
                            Log.w(TAG, "No se encontraron compras para esta aplicación al llamar: billing.processRetrievedPurchase()")
                        }
                    }
                } else {
                    Log.i(TAG, "recuperaCompraPlayBillingService() billing.isConnected: FALSE :(")
                    msg = "Servicio de compras no disponible."

                }

                Log.e(TAG, msg)
                // msg is non-null only for an empty purchase list, a purchase that
                // processRetrievedPurchase rejected, or a billing service that is not connected.
                if (msg != null) {
                    val handler = Handler(Looper.getMainLooper())
                    handler.post {
                        Utilities.showCustomToast(msg, 0, 1,
                            mActivity)
                    }
                }
                // Runs on every path, whether or not a purchase was found.
                CierreApp.validarAccesoAsync(mActivity, false)

            }
        }

    }

    /**
     * Shared by all instances: the estatus codes, the URL parameter names, the factory and the
     * acknowledgement listener used by the restore flow.
     */
    companion object {
        const val TAG = "WebviewCierre"

        /**
         * Values compared with the estatus query parameter read in the #finalizar branch; the
         * existing trailing comments give each one's meaning.
         */
        @SuppressLint("Unused")
        val STATUS_ERR_USR_PSW_INVALID = 0 // Usuario/password inválidos.
        @SuppressLint("Unused")
        val STATUS_LOGIN_SUCCESS = 1 // Generic success.
        @SuppressLint("Unused")
        val STATUS_ERR_MAX_DEVICES = 2 // Máximo de dispositivos.
        @SuppressLint("Unused")
        val STATUS_ERR_TRIAL_EXPIRED = 3 // Trial expirado.
        @SuppressLint("Unused")
        val STATUS_ERR_TRIAL_UNAUTHORIZED = 5 // Trial sin autorización.
        @SuppressLint("Unused")
        val STATUS_ERR_SUB_SUSPENDED = 6 // Suscripción suspendida.
        @SuppressLint("Unused")
        val STATUS_LOGOUT_SUCCESS = 7 // Cierre de sesion
        @SuppressLint("Unused")
        val STATUS_LOGOUT_ERROR = 8 // Error en cierre de sesion
        @SuppressLint("Unused")
        val STATUS_ERR_FRIENDLY_NAME_REQ = 9 // Error en login, falta "friendName"
        @SuppressLint("Unused")
        val STATUS_ERR_INVALID_SESSION = 10 // Error en login, sesión inválida.
        @SuppressLint("Unused")
        val STATUS_ERR_INVALID_USR_PSW_RETRY = 11 // Error en login, verificar datos e intentar de nuevo.
        @SuppressLint("Unused")
        val STATUS_ERR_MAX_TRIAL = 12 // Error en login, max trial.
        @SuppressLint("Unused")
        val STATUS_ERR_MAX_TRIAL_2 = 13 // Haz superado el número de días de prueba de esta cuenta de correo.
        @SuppressLint("Unused")
        val STATUS_FB_LINKING_ERROR = 14 // Ocurrió un error al asociar cuenta de Facebook.
        @SuppressLint("Unused")
        val STATUS_FB_REGISTRATION_ERROR = 15 // Ocurrió un error al registrar usuario de Facebook.
        @SuppressLint("Unused")
        val STATUS_FB_PERMISSION_ERROR = 16 // Debe permitir a la App acceder a su email de Facebook.
        @SuppressLint("Unused")
        val STATUS_FB_LINKING_SUCCESS = 17 // Cuenta de Facebook asociada correctamente.
        @SuppressLint("Unused")
        val STATUS_FB_USR_ALREADY_LINKED = 18 // Usuario ya asociado a otra cuenta.
        @SuppressLint("Unused")
        val STATUS_FB_SLOT_UNAVAILABLE = 19 // No hay disponibilidad para asociar esta cuenta externa.
        @SuppressLint("Unused")
        val STATUS_ERR_INVALID_DATA = 25 // Datos inválidos.

        /*
* Nombres de parámetros
* **/
        private const val FP_USUARIO_SLOT = "FPUsuarioslot"
        private const val TRIAL_DAYS = "diasPorNavegarTrial"
        private const val TOKEN = "token"
        private const val USER_NAME = "userName"
        private const val SUB_ID = "noSuscriptor"
        private const val SUB_NAME = "nombreSuscriptor"
        /**
         * Name of the query parameter whose value #finalizar turns into a status code.
         */
        private const val STATUS_ID = "estatus"
        private const val STATUS_URL = "urlEstatus"

        /**
         * Same asset path that onReceivedError loads when a host lookup fails.
         */
        private const val URL_FALLBACK = "file:///android_asset/html/offlinepage.html"

        /**
         * Read by comprarPlayBillingService, which buys its first entry when the list is non-null
         * and non-empty.
         */
        @JvmField
        internal val skuDetailsLst : List<SkuDetails>? = null

        /*
* Instancia estática
* **/
        @JvmStatic
        @SuppressLint("SetJavaScriptEnabled")
        fun getInstance(
            activity: Activity,
            cierreUrl: String?,
            wvcListener: WebviewCierreListener?,
            targetTrialContentId: String?
        ): WebViewCierre {
            // The outer listener is set before the client is created; the client gets the inner
            // listener, which relays to it.
            val wvCierre = WebViewCierre(activity)
            wvCierre.wvcOuterListener = wvcListener
            wvCierre.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            wvCierre.webViewClient = WebClientCierre(activity, wvCierre.wvcInnerListener, targetTrialContentId)
            wvCierre.isVerticalScrollBarEnabled = false
            wvCierre.isHorizontalScrollBarEnabled = false
            // JavaScript must be on for the page itself and for the AbrirModal calls made through
            // evaluateJavascript.
            wvCierre.settings.javaScriptEnabled = true
            // Fixes the page text scale at 100 percent.
            wvCierre.settings.textZoom = 100

            // Only non-empty https URLs are loaded; any other value returns a blank view whose
            // listeners never fire, because no page finishes loading.
            if (!cierreUrl.isNullOrEmpty() && cierreUrl.startsWith("https://")) {
                val url = cierreUrl.replace("&?", "&")

                Log.e(TAG, "* getInstance(): wvCierre.loadUrl($url)")
                wvCierre.loadUrl(url)
            }
            return wvCierre
        }

        /**
         * Nullable and mutable; the restore flow checks it for null before acknowledging. It logs
         * OK results at info level and any other response code as an error.
         */
        @JvmField
        internal var acknowledgePurchaseResponseListener: AcknowledgePurchaseResponseListener? =
            AcknowledgePurchaseResponseListener { billingResult: BillingResult ->
                if (billingResult.responseCode ==  BillingClient.BillingResponseCode.OK) {
                    Log.i(TAG, "Purchase was acknowledged :-)")
                } else {
                    Log.e(
                        TAG, "Error acknowledgeding purchase: " +
                                "onAcknowledgePurchaseResponse - " +
                                "responseCode: ${billingResult.responseCode}"
                    )
                }
            }
    }
}
