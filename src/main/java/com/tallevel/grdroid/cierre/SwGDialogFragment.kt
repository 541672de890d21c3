/*
 * Shows a dialog that offers Google Play subscriptions and, when a Google account is given, lets
 * the user pick which account to buy with. showSubscription and showUser put the product ids and
 * the account into the fragment arguments. onCreateDialog then creates a PlayBillingService,
 * restores any saved state, inflates the layout, and either shows only the account section or
 * loads the offers. GetSubsDetailTask waits for the billing connection and requests offer details.
 * mSubsListener stores the returned JSON strings and SkuDetails, then buildSubsDetails renders one
 * row per offer and fills header and footer text from pipe-separated entries in Cierre.infoSwG.
 */
package com.tallevel.grdroid.cierre

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.text.SpannableString
import android.text.style.StrikethroughSpan
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.OnClickListener
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import com.android.billingclient.api.SkuDetails
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.tallevel.grdroid.R
import com.tallevel.grdroid.grid.GRID
import com.tallevel.grdroid.imagenes.CropCircleTransformation
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.playbilling.PlayBillingService
import com.tallevel.grdroid.preferences.GRPreferences
import com.tallevel.grdroid.utilerias.Utilities
import com.tallevel.grdroid.utilerias.Utilities.Companion.isNullorEmpty
import com.tallevel.grdroid.utilerias.Utilities.Companion.isNullorEmptyList
import com.squareup.picasso.Picasso
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject
import java.util.ArrayList
import java.util.regex.Pattern

class SwGDialogFragment : DialogFragment() {

    /* Callback invoked when [com.android.billingclient.api.SkuDetails] are queried  */
    interface SubsListener {
        /**
         * Receives one JSON string per offer, each parsed by buildSubDetail, plus the SkuDetails
         * used to launch a purchase; mSubsListener treats a null first list as the user already
         * having a subscription.
         */
        fun onSubsReady(skuDetails: ArrayList<String>?, skuDetailsList: List<SkuDetails>?)
    }

    /**
     * Requests subscription details for a comma-separated id string once the billing service has
     * connected, then hands the result to subsListener.
     */
    class GetSubsDetailTask(
            private val strProductIds: String?,
            private val billingService: PlayBillingService?,
            private val subsListener: SubsListener) {

        private var lstOrderedSkus: ArrayList<String>? = ArrayList()

        fun start() {
             // delay suspends the coroutine instead of blocking the main thread while polling;
             // billingService!! throws if no service was passed.
             CoroutineScope(Dispatchers.Main).launch {
                 var millis = 0
                 // Polls every SLEEP_MS (100 ms) until connected or TIMEOUT_MS (5000 ms) has
                 // passed, so there are at most 50 waits.
                 while (!billingService!!.isConnected && millis < TIMEOUT_MS) {
                     try {
                         delay(SLEEP_MS.toLong())
                         millis += SLEEP_MS
                     } catch (e: InterruptedException) {
                         Log.e(TAG, e.message)
                     }
                 }

                 // When the service is still not connected, or the id string is null or empty, no
                 // request is made and subsListener is not called on this path.
                 if (billingService!!.isConnected) {
                     if (!isNullorEmpty(strProductIds)) {
                         val lst = ArrayList<String>()
                         // Splits on commas without trimming, so "a,b" becomes [a, b].
                         lst.addAll(strProductIds!!.split(SPLIT_CHAR))
                         billingService.getSkuDetails(lst, subsListener)
                     } else
                         lstOrderedSkus = null
                 } else
                     lstOrderedSkus = null
            }
        }

        init {
            Log.i(TAG, "strProductIds: $strProductIds")
        }

        companion object {

            private const val SPLIT_CHAR = ","
            private const val DETAILS_LIST = "DETAILS_LIST"
            private const val SLEEP_MS = 100
            private const val TIMEOUT_MS = 5000
        }
    }

    /**
     * Id of the tapped offer; once set, buildSubsDetails shows only rows whose JSON contains it
     * and then offers the account choice.
     */
    private var mSelectedproductId: String? = null
    /**
     * Raw offer JSON strings, filled either by the listener or from savedInstanceState; an empty
     * list makes buildSubsDialog fetch them again.
     */
    private var mLstSubsDetails: ArrayList<String>? = null
    /**
     * Set only by mSubsListener and searched by both click listeners to find the SkuDetails passed
     * to the purchase call.
     */
    private var skuDetailsListDialog: List<SkuDetails>? = null
    /**
     * Comma-separated ids from the arguments; null or empty switches onCreateDialog to the
     * account-only view.
     */
    private var mStrProductIds: String? = null
    private var mBillingService: PlayBillingService? = null
    private var mGsiAccount: GoogleSignInAccount? = null

    /**
     * Inflated in onCreateDialog; the listeners dereference it with !!, so they rely on the dialog
     * having been created first.
     */
    private var rootView: View? = null

    /**
     * A non-null list renders the offer rows and hides the progress bar. A null list re-verifies
     * access, shows a toast saying the user already has a subscription and should sign in, and
     * closes the dialog.
     */
    private val mSubsListener = object : SubsListener {
        override fun onSubsReady(skuDetails: ArrayList<String>?, skuDetailsList: List<SkuDetails>?) {

            mLstSubsDetails = skuDetails
            skuDetailsListDialog = skuDetailsList

            if(mLstSubsDetails!=null) {
                buildSubsDetails(rootView!!)
                rootView?.findViewById<View>(R.id.pbr_suscriptions_dialog)?.visibility=GONE
            }
            else{
                activity?.let { SwGHelper.verifyAccess(it) }
                activity?.let { Utilities.showCustomToast("Ya cuenta con una suscripción, inicie sesión", 0, 1, it) }
                dismiss()
            }
        }
    }

    /**
     * Handles a tap on an offer row, whose tag buildSubDetail set to the productId. With an
     * account, the list is redrawn to that offer plus the account choice. Without one, the
     * purchase starts at once and the dialog closes.
     */
    private val mOclSubs = OnClickListener { v ->
        val productId = v.tag as String
        mSelectedproductId = productId
        if (mGsiAccount != null)
            buildSubsDetails(rootView!!)
        else {
            var skuDetails: SkuDetails? = null

            skuDetailsListDialog?.let {
                if (mSelectedproductId != null) {
                    for (sku in it) {
                        // Uses a substring match and keeps the last match, so a selected id "sub1"
                        // also matches "sub10"; skuDetails stays null when nothing matches.
                        if (sku.sku.contains(mSelectedproductId!!))
                            skuDetails = sku
                    }
                }
            }

            SwGHelper.purchasePlayBilling(requireActivity(), skuDetails)
            dismiss()
        }

    }

    /**
     * Handles taps on the two account rows that buildUserDialog sets up. It acts only after an
     * offer has been selected, so in the account-only view it just logs.
     */
    private val mOclAccount = OnClickListener { v ->

        if(mSelectedproductId!=null) {
            // For the "other account" row, signing out happens before the purchase call, so the
            // purchase flow is not tied to the current account.
            if (TAG_OTHER_ACCOUNT == v.tag) {
                SwGHelper.signOut(requireActivity())
                Log.w(TAG, "other account signOut")
            }

            var skuDetails: SkuDetails? = null

            skuDetailsListDialog?.let {
                if (mSelectedproductId != null) {
                    for (sku in it) {
                        if (sku.sku.contains(mSelectedproductId!!))
                            skuDetails = sku
                    }
                }
            }

            SwGHelper.purchasePlayBilling(requireActivity(), skuDetails)
            dismiss()
        } else{
            Log.e(TAG,"accountClick, productId null")
        }
    }

    /**
     * Parses one offer JSON, inflates an item_product row and appends it to parent. A string that
     * is not valid JSON throws before the row is inflated, so it is logged and no row is added;
     * optString returns "" for missing keys.
     */
    private fun buildSubDetail(inflater: LayoutInflater, parent: ViewGroup, strSubDetail: String,
                               enableClick: Boolean, index: Int) {
        try {
            val json = JSONObject(strSubDetail)

            Log.i(TAG, "buildSubDetail() $json")

            val v = inflater.inflate(R.layout.item_product, parent, false)
            parent.addView(v)

            // Rows are clickable only in the full list; the narrowed list after a selection passes
            // false.
            if (enableClick) {
                v.tag = json.optString("productId")
                v.setOnClickListener(mOclSubs)
            }

            val txSbDescription =
                    v.findViewById<View>(R.id.product_description) as TextView
            txSbDescription.text = json.optString("description")
            val ltFreeTrialPeriod = json.optString("freeTrialPeriod")
            val txSbFreeTrial =
                    v.findViewById<View>(R.id.product_trial_period) as TextView
            // freeTrialPeriod uses ISO 8601 durations, so "P1W" is formatted as "Periodo prueba:
            // 1 semana  ", and the field is hidden when the value is empty.
            txSbFreeTrial.visibility = if (!isNullorEmpty(ltFreeTrialPeriod)) VISIBLE else GONE
            txSbFreeTrial.text = ltFreeTrialPeriod.formatPeriod("Periodo prueba: ")

            val txSbPrice = json.optString("price")
            val introPrice = json.optString("introductoryPrice")
            val hasIntroPrice = !isNullorEmpty(introPrice)
            val txSbIntroPrice =
                    v.findViewById<View>(R.id.product_price) as TextView
            // product_price shows the regular price struck through, and only when there is an
            // introductory price. For price "$100" and intro "$50", the row shows "$100" crossed
            // out and "$50*".
            txSbIntroPrice.visibility = if (hasIntroPrice) VISIBLE else GONE
            val sc = SpannableString(json.optString("price"))
            sc.setSpan(StrikethroughSpan(), 0, sc.length, 0)
            txSbIntroPrice.text = sc
            val txSbPriceV = v.findViewById<View>(R.id.product_introd_price) as TextView
            txSbPriceV.text = if (hasIntroPrice) "$introPrice*" else txSbPrice
            val introPricePeriod = json.optString("introductoryPricePeriod")
            val introPriceCycles = json.optString("introductoryPriceCycles", "")
            val oneCycle = ONE == introPriceCycles
            var unitType = ""
            // The unit comes from the first letter found in the order Y, M, W, D, and is plural
            // unless the cycle count is exactly "1". For "P1M" with 3 cycles, the text is "*Por 3
            // meses".
            if (introPricePeriod.contains(YEAR_UNIT)) {
                unitType = if (oneCycle) " año" else " años"
            } else if (introPricePeriod.contains(MONTH_UNIT)) {
                unitType = if (oneCycle) " mes" else " meses"
            } else if (introPricePeriod.contains(WEEK_UNIT)) {
                unitType = if (oneCycle) " semana" else " semanas"
            } else if (introPricePeriod.contains(DAY_UNIT)) {
                unitType = if (oneCycle) " día" else " días"
            }

            val txSbIntroPricePeriod =
                    v.findViewById<View>(R.id.product_introd_price_period) as TextView
            txSbIntroPricePeriod.visibility = if (hasIntroPrice) VISIBLE else GONE
            txSbIntroPricePeriod.text = "*Por $introPriceCycles$unitType"

            // index is the running gk counter from buildSubsDetails, so the first row reads entry
            // 2, the second entry 3, and so on. An empty entry hides the field, and "-" keeps the
            // layout's own text.
            val extraInfo = getExtraInfo(index)
            if (isNullorEmpty(extraInfo))
                v.findViewById<View>(R.id.product_extra).visibility = GONE
            else if(extraInfo!="-") {
                val txExtraInfo =
                        v.findViewById<View>(R.id.product_extra) as TextView
                txExtraInfo.text = getExtraInfo(index)
            }

        } catch (e: JSONException) {
            Log.e(TAG, e.message)
        }
    }

    /**
     * gk starts at 2 because entries 0 and 1 of Cierre.infoSwG are the dialog title and
     * description, which are used further down.
     */
    private fun buildSubsDetails(rootView: View) {

        val inflater = LayoutInflater.from(rootView.context)

        val container: LinearLayout = rootView.findViewById(R.id.container_suscriptions_dialog)
        var gk = 2

        // With a selected offer, the description is hidden and the container is cleared. Only rows
        // whose whole JSON text contains the id are rebuilt, without click listeners, and the
        // account section is added if an account exists.
        if (mSelectedproductId != null) {
            rootView.findViewById<View>(R.id.description_subscription_dialog).visibility = GONE
            container.removeAllViews()
            mLstSubsDetails?.forEach { strProductDetail ->
                Log.i(TAG, "buildSubsDetails() $strProductDetail")
                if(strProductDetail.contains(mSelectedproductId!!)) {
                    buildSubDetail(inflater, container, strProductDetail,
                            false, gk)
                    gk++
                }
            }

            if(mGsiAccount!=null) {
                buildUserDialog(rootView)
            }

        } else {
            // Without a selection, every offer is appended as a clickable row; the container is
            // not cleared on this path.
            mLstSubsDetails?.forEach {
                Log.i(TAG, "buildSubsDetails()2 $it")
                buildSubDetail(inflater, container, it, true, gk)
                gk++
            }
        }

        // Entry 0 replaces the title and entry 1 the description only when non-empty; otherwise
        // the layout text stays.
        val extratTitle = getExtraInfo(0)
        if (!isNullorEmpty(extratTitle)) {
            val txTitle = rootView.findViewById<TextView>(R.id.main_title_dialog)
            txTitle.text = extratTitle
        }
        val extraInfoDialog = getExtraInfo(1)
        if (!isNullorEmpty(extraInfoDialog)) {
            val txSbDescTitle =
                    rootView.findViewById<TextView>(R.id.description_subscription_dialog)
            txSbDescTitle.text = extraInfoDialog
        }
        // Entries 5 to 9 feed the five footer text views. Each is hidden when empty, left as laid
        // out when "-", and otherwise shows the entry.
        val extraInfo0 = getExtraInfo(5)
        if (isNullorEmpty(extraInfo0))
            rootView.findViewById<View>(R.id.txt_extra_info0).visibility = GONE
        else if(extraInfo0!="-"){
            val txExtraInfo0 = rootView.findViewById<TextView>(R.id.txt_extra_info0)
            txExtraInfo0.text = extraInfo0
        }
        val extraInfo1 = getExtraInfo(6)
        if (isNullorEmpty(extraInfo1))
            rootView.findViewById<View>(R.id.txt_extra_info1).visibility = GONE
        else if(extraInfo1!="-"){
            val txExtraInfo1 = rootView.findViewById<TextView>(R.id.txt_extra_info1)
            txExtraInfo1.text = extraInfo1
        }
        val extraInfo2 = getExtraInfo(7)
        if (isNullorEmpty(extraInfo2))
            rootView.findViewById<View>(R.id.txt_extra_info2).visibility = GONE
        else if(extraInfo2!="-"){
            val txExtraInfo2 = rootView.findViewById<TextView>(R.id.txt_extra_info2)
            txExtraInfo2.text = extraInfo2
        }
        val extraInfo3 = getExtraInfo(8)
        if (isNullorEmpty(extraInfo3))
            rootView.findViewById<View>(R.id.txt_extra_info3).visibility = GONE
        else if(extraInfo3!="-"){
            val txExtraInfo3 = rootView.findViewById<TextView>(R.id.txt_extra_info3)
            txExtraInfo3.text = extraInfo3
        }
        val extraInfo4 = getExtraInfo(9)
        if (isNullorEmpty(extraInfo4))
            rootView.findViewById<View>(R.id.txt_extra_info4).visibility = GONE
        else if(extraInfo4!="-"){
            val txExtraInfo4 = rootView.findViewById<TextView>(R.id.txt_extra_info4)
            txExtraInfo4.text = extraInfo4
        }
    }

    /**
     * Reuses details restored from savedInstanceState when present. Otherwise it shows the
     * progress bar until mSubsListener hides it and starts a new fetch.
     */
    private fun buildSubsDialog(rootView: View) {

        if (isNullorEmptyList(mLstSubsDetails)) {
            val container: View? = rootView.findViewById(R.id.pbr_suscriptions_dialog)
            container?.visibility = VISIBLE

            //Actualizar la informacion de los suscripciones usando el service
            GetSubsDetailTask(mStrProductIds, mBillingService, mSubsListener).start()
        }
        //La informacion de las suscripciones ya se habia descargado
        else {
            buildSubsDetails(rootView)
        }
    }

    /**
     * Makes both account rows visible and clickable. Their tags let mOclAccount tell the current
     * account from "other account". It fills in name and email, and loads the photo only when the
     * account has a photo URL.
     */
    private fun buildUserDialog(rootView: View) {

        val contUser: LinearLayout? = rootView.findViewById(R.id.container_user_account)
        contUser?.visibility = VISIBLE
        contUser?.tag = TAG_USER_ACCOUNT
        contUser?.setOnClickListener(mOclAccount)

        val contOtherAccount :LinearLayout? = rootView.findViewById(R.id.container_other_account)
        contOtherAccount?.visibility = VISIBLE
        contOtherAccount?.tag = TAG_OTHER_ACCOUNT
        contOtherAccount?.setOnClickListener(mOclAccount)

        rootView.findViewById<View>(R.id.txt_user_selection)?.visibility = VISIBLE

        val txSbUserName: TextView = rootView.findViewById(R.id.txt_user_name)
        txSbUserName.text = mGsiAccount?.displayName

        val txSbUserEmail :TextView = rootView.findViewById(R.id.txt_user_email)
        txSbUserEmail.text = mGsiAccount?.email

        val url = mGsiAccount?.photoUrl?.toString()
        if (!isNullorEmpty(url)) {
            val imgUser = rootView.findViewById<ImageView>(R.id.img_user)
            // Picasso crops the photo to a circle, sizes it to the ImageView with fit(), and shows
            // the account-circle vector until loading finishes.
            Picasso.get()
                .load(mGsiAccount!!.photoUrl)
                .transform(CropCircleTransformation())
                .placeholder(VectorDrawableCompat.create(resources, R.drawable.ic_account_circle, null)!!)
                .fit()
                .into(imgUser)
        }
    }

    /**
     * Splits Cierre.infoSwG on "|" and returns the entry at index, or "" when the string is empty
     * or has fewer entries. For "A|B", index 1 gives "B" and index 5 gives "".
     */
    private fun getExtraInfo(index: Int): String {
        if (isNullorEmpty(Cierre.infoSwG))
            return ""
        var info = ""
        try {
            val arr = Pattern.compile("\\|").split(Cierre.infoSwG)
            if (arr.size > index)
                info = arr[index]
        } catch (ex: Exception) {
            Log.e(TAG, "Cierre.getInfoSwG($index) {$ex.message}")
        }
        Log.i(TAG, "Cierre.getInfoSwG($index) info: $info")
        return info
    }

    /**
     * A new PlayBillingService is built each time the dialog is created, from stored preferences
     * and the package name, and onDestroy disconnects it.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val activity = requireActivity()
        val context: Context = requireContext()
        mBillingService = PlayBillingService(context, Cierre.pathRegistroCompra,
                GRPreferences.getIdGrupo(activity), GRPreferences.getAppVersion(activity),
                GRPreferences.getPlazaId(activity), GRID.getStoredGRID(activity), activity.packageName)

        //Se esperan parametros de entrada
        arguments?.let {
            mStrProductIds = it.getString(KEY_PRODUCT_IDS)
            mGsiAccount = it.getParcelable(KEY_GSI_ACCOUNT)
        }

        //Se quiere rehacer la creacion del dialog
        savedInstanceState?.let {
            mLstSubsDetails = it.getStringArrayList(KEY_LST_DETAILS)
            mSelectedproductId = it.getString(KEY_SELECTED_PRODUCT_ID)
        }

        rootView = LayoutInflater.from(activity).inflate(R.layout.dialog_fragment_swg, null, false)

        // No product ids means the account-only view; the showUser entry point creates this case.
        if(isNullorEmpty(mStrProductIds)){
            buildUserDialog(rootView!!)
        }
        else {
            buildSubsDialog(rootView!!)
        }

        // The dialog has only the custom view and no buttons, so it closes through dismiss() calls
        // or the platform's back and outside-touch handling.
        return AlertDialog.Builder(activity, R.style.Theme_AppCompat_Light_Dialog).run {
            setView(rootView)
            create()
        }
    }

    /**
     * Releases the connection owned by this fragment before the fragment is destroyed.
     */
    override fun onDestroy() {
        mBillingService?.disconnect()
        super.onDestroy()
    }

    /**
     * Access is checked again every time the dialog closes, whether after starting a purchase,
     * after the already-subscribed case, or after the user cancels.
     */
    override fun onDismiss(dialog: DialogInterface) {
        //Se vuelve a validar el acceso al cerrar el dialog
        CierreApp.validarAccesoAsync(context, false)

        super.onDismiss(dialog)
    }

    companion object {
        private const val TAG_USER_ACCOUNT = "UserAccount"
        private const val TAG_OTHER_ACCOUNT = "OtherAccount"
        private const val KEY_LST_DETAILS = "lstDetails"
        private const val KEY_SELECTED_PRODUCT_ID = "selectedProductId"
        private const val KEY_GSI_ACCOUNT = "gsiAccount"
        private const val KEY_PRODUCT_IDS = "productIds"
        const val TAG = "SwGDialogFragment"

        /**
         * The letters match ISO 8601 duration units used by Play subscription periods, and ONE
         * marks singular wording.
         */
        private const val ONE = "1"
        private const val DAY_UNIT = "D"
        private const val WEEK_UNIT = "W"
        private const val MONTH_UNIT = "M"
        private const val YEAR_UNIT = "Y"

        //N productos
        @JvmStatic
        fun showSubscription(a: Activity, strProductIds: String?, gsiAccount: GoogleSignInAccount?) {
            // Refuses to open the dialog without ids, because an empty value would turn it into
            // the account-only view.
            if (!isNullorEmpty(strProductIds))
                showDialog(a, strProductIds, gsiAccount)
            else
                Log.e(TAG, "Cannot show dialog, product ids null or empty")
        }

        //Usuario
        fun showUser(a: Activity, gsiAccount: GoogleSignInAccount) {
            // Passing null ids makes onCreateDialog show only the account section.
            showDialog(a, null, gsiAccount)
        }

        /**
         * Packs the ids and account into arguments so that a recreated fragment gets them back.
         * Only an AppCompatActivity can host the dialog, and an IllegalStateException from show()
         * is logged instead of thrown.
         */
        private fun showDialog(a: Activity, strProductIds: String?, gsiAccount: GoogleSignInAccount?) {
            try {
                val sgWDialogFragment = SwGDialogFragment()
                val bundle = Bundle()
                bundle.putString(KEY_PRODUCT_IDS, strProductIds)
                bundle.putParcelable(KEY_GSI_ACCOUNT, gsiAccount)
                sgWDialogFragment.arguments = bundle
                if (a is AppCompatActivity) {
                    sgWDialogFragment.show(a.supportFragmentManager, TAG)
                } else {
                    Log.e(TAG, "Activity must inherit AppCompatActivity")
                }

            } catch (s: IllegalStateException) {
                Log.e(TAG, "showDialog(): " + s.message)
            }
        }

        /**
         * Unit positions are taken from the original string before any replacement, and only the
         * single character before each letter decides singular. "P3D" becomes "Periodo prueba:  3
         * días  ", and "P1Y" gives " año".
         */
        private fun String.formatPeriod(pReplacement: String): String {
            val fromY = indexOf("Y")
            val fromM = indexOf("M")
            val fromW = indexOf("W")
            val fromD = indexOf("D")

            val oneY = ONE == if (fromY > 0) substring(fromY-1, fromY) else ""
            val oneM = ONE == if (fromM > 0) substring(fromM-1, fromM) else ""
            val oneW = ONE == if (fromW > 0) substring(fromW-1, fromW) else ""
            val oneD = ONE == if (fromD > 0) substring(fromD-1, fromD) else ""

            return replace("P", "$pReplacement ")
                    .replace(YEAR_UNIT, if (oneY) " año  " else " años  ")
                    .replace(MONTH_UNIT, if (oneM) " mes  " else " meses  ")
                    .replace(WEEK_UNIT, if (oneW) " semana  " else " semanas  ")
                    .replace(DAY_UNIT, if (oneD) " día  " else " días  ")
        }
    }

}
