/*
 * Wraps the Google Play Billing client for subscription products: it connects at construction,
 * looks up product details, launches the purchase flow, registers completed purchases with a
 * remote endpoint and acknowledges them. Work that needs a live connection is wrapped in a
 * Runnable and passed to startServiceConnectionIfNeeded, which runs it at once or after a fresh
 * connection succeeds. Purchase results arrive in onPurchasesUpdated, go through processPurchase,
 * are posted by registerPurchase and then handled by validaAccesoReconoceCompra, which saves
 * ticket ids, revalidates access and acknowledges. Registration parameters live in the companion
 * object, so every instance shares the values from the most recent constructor call.
 */
package com.tallevel.grdroid.playbilling

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.text.TextUtils
import android.util.Xml
import android.widget.Toast
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.tallevel.grdroid.cierre.Cierre
import com.tallevel.grdroid.cierre.CierreApp
import com.tallevel.grdroid.cierre.SwGDialogFragment
import com.tallevel.grdroid.cierre.SwGHelper
import com.tallevel.grdroid.conexion.Net
import com.tallevel.grdroid.interfaces.DownloadListener
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.preferences.GRPreferences
import com.tallevel.grdroid.utilerias.Utilities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Acts as both the purchase-update listener and the initial connection listener for its own
 * BillingClient.
 */
class PlayBillingService(context: Context, urlRegistro: String?, idApp: String?, version: String?, idPlaza: String?, grid: String?, appPackage: String?): PurchasesUpdatedListener, BillingClientStateListener {
    /**
     * Set only by the connection callbacks; disconnect checks it before ending the connection.
     */
    var isConnected: Boolean = false
        private set
    /**
     * Holds the most recent deferred action; each call to getSkuDetails or purchase replaces it.
     */
    private var executeOnConnectedService: Runnable? = null
    private var context: Context
    /**
     * Filled by getSkuDetails in the order of the requested SKUs and appended to on each
     * successful query without being cleared here.
     */
    val lstOrderedSkus = ArrayList<String>()
    private var purchases: MutableList<Purchase> = ArrayList()
    var purchasesAsync: List<Purchase> = ArrayList()
    /**
     * With startingPurchase, tells the reconnect callback that a deferred action is waiting; the
     * reconnect callback runs the action only if one of the two is set, then resets both.
     */
    private var queringSKUs: Boolean = false
    private var startingPurchase: Boolean = false
    private val billingClient: BillingClient?
    private val acknowledgePurchaseResponseListener: AcknowledgePurchaseResponseListener

    init {
        this.context = context
        Log.d(TAG, "PlayBillingService INIT! ")
        // Pending purchases must be enabled before build; this instance receives purchase updates
        // through onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(this.context).enablePendingPurchases().setListener(this).build()
        // Connection is asynchronous; isConnected becomes true only when onBillingSetupFinished
        // reports OK.
        billingClient!!.startConnection(this)
        Log.i(TAG, " billingClient.startConnection()!")
        // Used by validaAccesoReconoceCompra; it only logs the outcome, so a failed
        // acknowledgement is not retried here.
        acknowledgePurchaseResponseListener = AcknowledgePurchaseResponseListener { billingResult ->
            if (billingResult.responseCode == BillingResponseCode.OK) {
                Log.i(TAG, "Purchase was acknowledged :-)")
            } else Log.e(TAG, "onAcknowledgePurchaseResponse - responseCode: " + billingResult.responseCode)
        }
        // Written to shared companion fields, so a second instance overwrites the values that
        // registerPurchase sends for the first.
        Companion.urlRegistro = urlRegistro
        Companion.idApp = idApp
        Companion.version = version
        Companion.idPlaza = idPlaza
        Companion.grid = grid
        Companion.appPackage = appPackage
    }

    /**
     * Sends an acknowledgement only when the purchase is not yet acknowledged and a listener is
     * given; otherwise it just logs a warning.
     */
    fun acknowledgePurchase(purchase: Purchase, listener: AcknowledgePurchaseResponseListener?) {
        Log.d(TAG, "acknowledgePurchase()")
        if (!purchase.isAcknowledged) {
            Log.d(TAG, "acknowledgePurchase() Trying to acknowledge purchase.")
            val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
            if(listener != null)
                billingClient?.acknowledgePurchase(acknowledgePurchaseParams, listener)
            else Log.w(TAG, "acknowledgePurchase() acknowledgePurchaseResponseListener is null.")
        } else Log.w(TAG, "acknowledgePurchase() Purchase was already acknowledged!.")
    }

    /**
     * Ends the connection only when isConnected is true; an IllegalArgumentException from
     * endConnection is logged rather than rethrown.
     */
    fun disconnect() {
        Log.d(TAG, "disconnect()")
        if (billingClient != null && isConnected) {
            try {
                billingClient.endConnection()
            } catch (iaex: IllegalArgumentException) {
                Log.e(TAG, "IAE trying to finish connection " + iaex.message)
            }
        }
    }
    /**
     * Blocks the calling thread with runBlocking until getPurchasesAsyncSusp resumes, returning
     * the subscription purchases or an empty list on failure.
     */
    fun getPlayBillingPurchases(): List<Purchase> {
        var resultList: List<Purchase>
        resultList = ArrayList()
        if (resultList.isEmpty()) {
            resultList = runBlocking {
                val result = getPurchasesAsyncSusp()
                result
            }
        } else Log.w(TAG, "getPlayBillingPurchases() playBillingPurchases NOT Empty: $resultList")
        return resultList
    }

    /**
     * Adapts the callback-style getPurchasesAsync to a suspend call; both callbacks resume with a
     * list, so a failure returns an empty list instead of throwing.
     */
    private suspend fun getPurchasesAsyncSusp(): List<Purchase> {
        return suspendCancellableCoroutine { continuation ->
            val callback = object : Callback {
                override fun onSuccess(purchasesAsync: List<Purchase>) {
                    Log.d(TAG, "getPurchasesAsyncSusp() onSuccess")
                    continuation.resume(purchasesAsync, null)
                }

                override fun onFailure(purchasesAsync: List<Purchase>) {
                    Log.e(TAG, "getPurchasesAsyncSusp() onFailure")
                    continuation.resume(purchasesAsync, null)
                }
            }
            getPurchasesAsync(callback)
        }
    }

    /**
     * The subscription query is asynchronous: its results are appended to the shared purchases
     * list when the callback fires, which may be after this method returns that same list.
     */
    fun getPurchases(): List<Purchase> {
        Log.d(TAG, "Purchases get() ")
        if (billingClient != null && billingClient.isReady) {
            Log.d(TAG, "Purchases get() isReady!")
            billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS) { _, list ->
                if( list != null) purchases.addAll(list)
                Log.d(TAG, "Purchases get() add $purchases!")
            }
        }
        return purchases
    }

    /**
     * Marks an SKU query as pending, builds the lookup as a Runnable and hands it to
     * startServiceConnectionIfNeeded, so it runs now or after reconnecting.
     */
    fun getSkuDetails(lstSkus: List<String?>, subsListener: SwGDialogFragment.SubsListener?) {
        Log.d(TAG, "getSkuDetails()")
        queringSKUs = true
        executeOnConnectedService = Runnable {
            val params = SkuDetailsParams.newBuilder().setSkusList(lstSkus).setType(BillingClient.SkuType.SUBS).build()
            if (billingClient != null) {
                billingClient.querySkuDetailsAsync(params
                ) { billingResult, skuDetailsList ->
                    if (billingResult.responseCode == BillingResponseCode.OK && !Utilities.isNullorEmptyList(skuDetailsList) && !Utilities.isNullorEmptyList(lstSkus)) {
                        // Looping over the requested SKUs first keeps lstOrderedSkus in request
                        // order; a SKU listed twice is added twice.
                        for (sku in lstSkus) {
                            for (detalle in skuDetailsList!!) {
                                if (detalle.sku == sku) {
                                    val json = detalle.toString()
                                    // Keeps everything after the first colon of the details text;
                                    // if there is no colon, indexOf gives -1, so substring(0)
                                    // keeps the whole string.
                                    val jsonTrimmed = json.substring(json.indexOf(":") + 1)
                                    lstOrderedSkus.add(jsonTrimmed)
                                }
                            }
                        }
                        var alreadyHasSubscription = false
                        val queryPurchasesParams:QueryPurchasesParams = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build()
                        // Checks for an existing subscription before offering products to the
                        // listener.
                        billingClient.queryPurchasesAsync(queryPurchasesParams) {result, purchases ->
                            if (result.responseCode == BillingClient.BillingResponseCode.OK){
                                for (p in purchases) {
                                    Log.d("xxxxx", "bbbb " + p.products.size + " " + p.purchaseState)
                                    // One purchase in PURCHASED state is enough; pending ones do
                                    // not count.
                                    if (p.purchaseState == Purchase.PurchaseState.PURCHASED) alreadyHasSubscription = true
                                }
                            }
                            // Switches to the main dispatcher for the listener; an existing
                            // subscription is signalled by passing null for both arguments,
                            // otherwise the ordered strings and the raw details list are passed.
                            CoroutineScope(Dispatchers.Main).launch {
                                if(alreadyHasSubscription) subsListener?.onSubsReady(null , null)
                                else subsListener?.onSubsReady(lstOrderedSkus, skuDetailsList)
                            }
                        }
                    } else Log.e(TAG, "onSkuDetailsResponse - responseCode: " + billingResult.responseCode)
                }
            }
        }
        startServiceConnectionIfNeeded(executeOnConnectedService)
    }

    override fun onBillingServiceDisconnected() {
        Log.d(TAG, "onBillingServiceDisconnected()")
        isConnected = false
    }

    /**
     * Result of the initial connection from init; any code other than OK leaves isConnected false.
     */
    override fun onBillingSetupFinished(billingResult: BillingResult) {
        Log.d(TAG, "onBillingSetupFinished()")
        if (billingResult.responseCode ==  BillingResponseCode.OK) {
            Log.i(TAG, "onBillingSetupFinished() billingResult $billingResult.toString()")
            isConnected = true
        } else {
            isConnected = false
            Log.w(TAG, "onBillingSetupFinished() error code: $billingResult.responseCode")
        }
    }

    /**
     * Called by the billing client after a purchase flow; results for OK and USER_CANCELED change
     * state, every other code is only logged.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, list: List<Purchase>?) {
        Log.d(TAG, "onPurchasesUpdated()")
        val ctx = context
        val responseCode = billingResult.responseCode
        Log.d(TAG, "onPurchasesUpdated() StatusNavegacion: " + CierreApp.getStatusNav(ctx) + ", responseCode : " + responseCode)
        // Utilities.timeElapsed, keyed by this string, gates repeated callbacks; when it returns
        // false the whole update is dropped.
        val celapsed = Utilities.timeElapsed(ctx, "onPurchasesUpdatedTriggered", 2)
        if (celapsed) Log.i(TAG, "onPurchasesUpdated() triggered!. ") else {
            Log.e(TAG, "onPurchasesUpdated() was triggered previously... ")
            return
        }
        when (billingResult.responseCode) {
            BillingResponseCode.OK -> if (!Utilities.isNullorEmptyList(list)) {
                // Only the first purchase in the list is processed; any others are ignored here.
                val purchase = list!![0]
                val responseContainer: MutableMap<String, String> = HashMap()
                Log.i(TAG, "onPurchasesUpdated() se realizó una compra!.")
                // processPurchase returns true only for a fully handled purchase, and that result
                // is passed to Cierre.purchase; the listener has empty bodies.
                Cierre.purchase(processPurchase(billingResult.responseCode,responseContainer, purchase, object : DownloadListener {
                    override fun onXMLReady(success: Boolean) {}
                    override fun onImagesReady() {}
                }))
            }

            BillingResponseCode.ERROR -> Log.e(TAG, "onPurchasesUpdated() Error - responseCode: $responseCode")
            BillingResponseCode.ITEM_ALREADY_OWNED -> Log.e(TAG, "onPurchasesUpdated() Item already owned - responseCode: $responseCode")
            BillingResponseCode.ITEM_NOT_OWNED -> Log.e(TAG, "onPurchasesUpdated() Item not owned - responseCode: $responseCode")
            BillingResponseCode.USER_CANCELED -> {
                // A cancelled flow clears the selected profile both in memory and in stored
                // preferences.
                Utilities.showCustomToast("Compra cancelada.", Toast.LENGTH_LONG, 1, context)
                Cierre.idProfile = null
                GRPreferences.setProfileData(ctx, "idProfile", null)
            }
            BillingResponseCode.DEVELOPER_ERROR -> Log.e(TAG, "onPurchasesUpdated() Developer error - responseCode: $responseCode")
            BillingResponseCode.SERVICE_DISCONNECTED -> Log.e(TAG, "onPurchasesUpdated() Service disconnected - responseCode: $responseCode")
            BillingResponseCode.SERVICE_TIMEOUT -> Log.e(TAG, "onPurchasesUpdated() Service tiemout - responseCode: $responseCode")
            BillingResponseCode.FEATURE_NOT_SUPPORTED -> Log.e(TAG, "onPurchasesUpdated() Featured not supported - responseCode: $responseCode")
            BillingResponseCode.SERVICE_UNAVAILABLE -> Log.e(TAG, "onPurchasesUpdated() Service unavailable - responseCode: $responseCode")
            BillingResponseCode.BILLING_UNAVAILABLE -> Log.e(TAG, "onPurchasesUpdated() Billing Unavailable - responseCode: $responseCode")
            BillingResponseCode.ITEM_UNAVAILABLE -> Log.e(TAG, "onPurchasesUpdated() Item unavailable - responseCode: $responseCode")
            else -> Log.e(TAG, "onPurchasesUpdated() Billing response code unknown - responseCode$responseCode")
        }

    }

    /**
     * Returns true only when the code is OK, the state is PURCHASED, there is at least one SKU and
     * the token is non-empty.
     */
    fun processPurchase(responseCode: Int, responseContainer: MutableMap<String, String>, purchase: Purchase, dListener: DownloadListener): Boolean {
        Log.d(TAG, "processPurchase()")
        val ctx = context
        if (responseCode ==  BillingResponseCode.OK && purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            // With no SKUs the method returns false without a toast or profile reset.
            if(purchase.skus.size>0) {
                val sku: String = purchase.skus[0]

                // Saves the purchase with the first SKU before the token is checked, so it happens
                // even if validation then fails.
                SwGHelper.savePurchaseAsyncPlayBilling(ctx, purchase, sku)
                Log.i(TAG, "processPurchase() purchase.sku: " + purchase.skus + " - SKU: " + sku)
                val purchseToken = purchase.purchaseToken
                if (!TextUtils.isEmpty(purchseToken)) {
                    CierreApp.clearToken(ctx)
                    Utilities.showCustomToast("Compra exitosa.", Toast.LENGTH_LONG, 1, ctx)
                    //Registrar Compra Android si no es SwG
                    val isSwG = SwGHelper.isSwGVersion(ctx)
                    // Registration with the remote endpoint is skipped for SwG versions, as the
                    // existing comment notes; acknowledgement below happens in both cases.
                    if (!isSwG) {
                        Log.i(TAG, "processPurchase() GuardarCompraAndroid (NO SE REALIZA PARA SwG). isSwG:: $isSwG")
                        Log.e(TAG, "processPurchase() registerPurchase() /GuardarCompraAndroid (NO es SwG)")
                        registerPurchase(purchase, sku, dListener, responseContainer)
                    }
                    // Reads responseContainer for ticket ids; RegisterPurchase is given this same
                    // map, and with SwG nothing here passes it to be filled.
                    validaAccesoReconoceCompra(ctx, purchase, responseContainer)
                    return true
                } else {
                    // An empty token is treated as a failed validation and clears the stored
                    // profile.
                    Utilities.showCustomToast("No se logró validar la compra.", Toast.LENGTH_LONG, 1, ctx)
                    Log.w(TAG, "No se logró validar la compra. response: ${false}")
                    Cierre.idProfile = null
                    GRPreferences.setProfileData(ctx, "idProfile", null)
                    return false
                }
            }else Log.e(TAG, "processPurchase() purchases NOT FOUND!")
        }
        else {
            // Any non-OK code or non-PURCHASED state, including PENDING, is reported to the user
            // as cancelled and clears the profile.
            Utilities.showCustomToast("Compra cancelada.", Toast.LENGTH_LONG, 1, ctx)
            Cierre.idProfile = null
            GRPreferences.setProfileData(ctx, "idProfile", null)
        }
        return false
    }

    /**
     * Handles a purchase read back from the store: it must be PURCHASED with a non-empty order id
     * and token and have a SKU, and then it is registered; this path does not acknowledge or
     * revalidate access.
     */
    fun processRetrievedPurchase(purchase: Purchase, responseContainer: MutableMap<String, String>, listener: DownloadListener): Boolean {
        Log.d(TAG, "processRetrievedPurchase()")
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED && !Utilities.isNullorEmpty(purchase.orderId) && !Utilities.isNullorEmpty(purchase.purchaseToken)) {
            Log.i(TAG, "processRetrievedPurchase() registerPurchase(p, listener, responseContainer)")
            if(purchase.skus.size>0) {
                val sku = purchase.skus[0]
                Log.i(TAG, "processRetrievedPurchase() purchase.sku: " + purchase.skus + " - SKU: " + sku + " - OrderId: " + purchase.orderId)
                registerPurchase(purchase, sku, listener, responseContainer)
                return true
            }else Log.w(TAG, "processRetrievedPurchase() No SKU found!")
        } else if (purchase.purchaseState == Purchase.PurchaseState.PENDING) Log.i(TAG, "processRetrievedPurchase() Pending Purchase")
        else if (purchase.purchaseState == Purchase.PurchaseState.UNSPECIFIED_STATE) Log.i(TAG, "processRetrievedPurchase() Unspecified state")

        return false
    }

    /**
     * Posts the purchase fields as form parameters to urlRegistro, using the shared companion
     * values; RegisterPurchase receives responseContainer for the XML response.
     */
    private fun registerPurchase(p: Purchase, sku: String, listener: DownloadListener?, responseContainer: MutableMap<String, String>) {
        Log.d(TAG, "registerPurchase()")
        // buildContentValues takes alternating keys and values, so adding a field means adding a
        // name and a value in pairs.
        val params: ContentValues = Net.buildContentValues("idApp", idApp, "version", version, "idPlaza", idPlaza, "grid", grid, "orderId", p.orderId, "packageName", appPackage, "productId", sku, "purchaseTime", p.purchaseTime.toString(), "purchaseState", p.purchaseState.toString(), "payLoad", p.developerPayload, "token", p.purchaseToken)
        Log.d(TAG, "/*------------------------------------------------------------------------*/")
        // The token is masked in this log line, while every other parameter is written in plain
        // text.
        Log.d(TAG, "registerPurchase() url: "+ urlRegistro + " // idApp = " + idApp + " // version = " + version + " // idPlaza = " + idPlaza + " // grid = " + grid + " // orderId = " + p.orderId + " // packageName = " + appPackage + " // productId = " + sku + " // purchaseTime = " + p.purchaseTime + " // purchaseState = " + p.purchaseState + " // payLoad = " + p.developerPayload + " // token = ***")
        Log.d(TAG, "/*------------------------------------------------------------------------*/")
        Net.downloadXML(urlRegistro, Xml.Encoding.UTF_8, RegisterPurchase(responseContainer), params, null, listener)
    }

    /**
     * Defers the billing flow until the client is ready; with null skuDetails the Runnable does
     * nothing.
     */
    fun purchase(activity: Activity, skuDetails: SkuDetails?) {
        Log.d(TAG, "purchase()")
        startingPurchase = true
        executeOnConnectedService = Runnable {
            if(skuDetails!=null){
                val purchaseParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build()
                billingClient?.launchBillingFlow(activity, purchaseParams)
            }
        }
        startServiceConnectionIfNeeded(executeOnConnectedService)
    }

    /**
     * Replaces the list that getPurchases appends to and returns.
     */
    fun setPurchases(purchases: MutableList<Purchase>) {
        this.purchases = purchases
    }

    /**
     * A ready client runs the action at once and leaves the pending flags as they are; otherwise a
     * new connection is started and the action runs from its setup callback.
     */
    private fun startServiceConnectionIfNeeded(executeOnSuccess: Runnable?) {
        Log.d(TAG, "startServiceConnectionIfNeeded() billingClient?.isReady: " + billingClient?.isReady())
        if (billingClient != null && billingClient.isReady) {
            executeOnSuccess?.run()
        } else {
            Log.i(TAG, "startServiceConnectionIfNeeded() billingClient is NOT isReady - startConnection() ")
            billingClient?.startConnection(object : BillingClientStateListener {
                override fun onBillingServiceDisconnected() {
                    Log.i(TAG, "startServiceConnectionIfNeeded : onBillingServiceDisconnected()")
                    isConnected = false
                }

                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    if (billingResult.responseCode ==  BillingResponseCode.OK) {
                        Log.i(TAG, "startServiceConnectionIfNeeded : onBillingSetupFinished - Connected")
                        isConnected = true
                        // The action runs only if a query or purchase is flagged as pending; a
                        // null action or no pending flag instead shows a message asking the user
                        // to restart the app.
                        if (executeOnSuccess != null && (queringSKUs || startingPurchase)) {
                            executeOnSuccess.run()
                            // Both flags are cleared after one run, so one reconnect serves only
                            // the latest deferred action.
                            queringSKUs = false
                            startingPurchase = false
                        } else Utilities.showCustomToast("Servicio de compra no disponible, por favor reinicie la aplicación.", Toast.LENGTH_LONG, 1, context)
                    } else {
                        isConnected = false
                        Log.w(TAG, "startServiceConnectionIfNeeded : onBillingSetupFinished() error code: ${billingResult.responseCode}")
                    }
                }
            })
        }
    }

    /**
     * Only PURCHASED does any work: it saves the value of every key containing TicketId that has a
     * non-empty value, then revalidates access, then acknowledges.
     */
    fun validaAccesoReconoceCompra(ctx: Context, purchase: Purchase, responseContainer: Map<String, String>) {
        Log.d(TAG, "validaAccesoReconoceCompra()")
        when (purchase.purchaseState) {
            Purchase.PurchaseState.PURCHASED -> {
                var s = ""
                for (key in responseContainer.keys) {
                    s = s + key + " : " + responseContainer[key] + "\n"
                    if (key.contains("TicketId") && !Utilities.isNullorEmpty(responseContainer[key])) {
                        val ticketID = responseContainer[key]!!
                        Cierre.saveTicket(ctx, ticketID)
                    }
                    Log.i(TAG, "validaAccesoReconoceCompra() response.get(key): " + responseContainer[key])
                }
                val checkReg = false
                // Passed false as the flag argument of validarAccesoAsync.
                CierreApp.validarAccesoAsync(ctx, checkReg)
                // Acknowledgement comes last, after ticket ids are saved and access is
                // revalidated.
                acknowledgePurchase(purchase, acknowledgePurchaseResponseListener)
            }
            // Pending and unspecified purchases are only logged and are not acknowledged.
            Purchase.PurchaseState.PENDING -> Log.i(TAG, "validaAccesoReconoceCompra() Pending purchase")
            Purchase.PurchaseState.UNSPECIFIED_STATE -> Log.i(TAG, "validaAccesoReconoceCompra() Unspecified state")
        }
    }

    /**
     * Delivers results through the callback; the returned list is usually still the empty initial
     * one, because the query finishes later.
     */
    private fun getPurchasesAsync(callback: Callback): List<Purchase> {
        Log.d(TAG, "getPurchasesAsync()")
        var purchasesAsyncResult: List<Purchase> = ArrayList()
        try {
            if (billingClient != null && billingClient.isReady) {
                Log.d(TAG, "getPurchasesAsync() billingClient isReady, get list of Purchases :-).")
                billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS){ _, list ->
                    purchasesAsyncResult = list
                    Log.d(TAG, "getPurchasesAsync() purchases => $purchasesAsyncResult")
                    callback.onSuccess(purchasesAsyncResult)
                }
            } else {
                Log.e(TAG, "getPurchasesAsync() billingClient is NOT Ready!")
                // A client that is not ready, or an exception, reports failure with an empty list.
                callback.onFailure(purchasesAsyncResult)
            }
        } catch (e: Exception) {
            Log.e(TAG, "getPurchasesAsync() RE getting purchases " + e.message)
            callback.onFailure(purchasesAsyncResult)
        }
        Log.d(TAG, "getPurchasesAsync() purchasesAsync: $purchasesAsyncResult")
        return purchasesAsyncResult
    }


    /**
     * Both methods receive a list; onFailure gets an empty list, so callers can treat a failure as
     * no purchases.
     */
    interface Callback {
        fun onSuccess(purchasesAsync: List<Purchase>)
        fun onFailure(purchasesAsync: List<Purchase>)
    }

    /**
     * Shared by all instances: TAG for logging and the registration values set by the latest
     * constructor call and read by registerPurchase.
     */
    companion object {
        private const val TAG: String = "PlayBillingService"
        private var urlRegistro: String?= null
        private var idApp: String? = null
        private var version: String? = null
        private var idPlaza: String? = null
        private var grid: String? = null
        private var appPackage: String? = null
    }

}
