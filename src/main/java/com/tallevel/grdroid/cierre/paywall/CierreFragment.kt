/*
 * Abstract fragment that lays a full-screen overlay frame holding a WebViewCierre over its root
 * view and shows or hides it whenever checkCierre runs. Subclasses call createWebviewCierre with
 * their root view, then trigger checkCierre through showCierreWebView or validateCierre, or
 * indirectly through "credentialsUpdated" local broadcasts received between onStart and onStop.
 * The two overlay URLs are built in onAttach, so both methods rely on attach having happened. Each
 * check combines navigation and app status with the CloseBehavior from getCloseBehavior, may
 * request a trial, broadcasts "contentStatusUpdated" and calls the onContentStatusUpdated hook.
 */
package com.tallevel.grdroid.cierre.paywall

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.tallevel.grdroid.cierre.Cierre
import com.tallevel.grdroid.cierre.CierreApp
import com.tallevel.grdroid.cierre.GrCierre
import com.tallevel.grdroid.cierre.WebViewCierre
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.preferences.GRPreferences
import com.tallevel.grdroid.utilerias.Screen
import com.tallevel.grdroid.utilerias.Utilities

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import kotlin.math.min

abstract class CierreFragment : Fragment(), GrCierre {

    companion object {
        const val TAG = "CierreFragment"
        /**
         * Preferences key holding the last time a cierre URL was loaded; every instance reads and
         * writes the same key, so the throttle is shared.
         */
        const val CHECK_CIERRE_TIME = "CheckCierreTimeElapsed"
        /**
         * Compared with a strict greater-than, so a reload 1.0 s or less after the previous one is
         * skipped.
         */
        const val SECONDS_TO_WAIT_FOR_CLOSE = 1
        /**
         * Fraction of the smaller screen side used as overlay padding: 1080x1920 gives min(96, 54)
         * = 54 px.
         */
        private const val PADDING_SCALE = 0.05f
    }

    private var mTrialListener: TrialMgr.TrialListener? = null
    private var mWebViewCierre: WebViewCierre? = null
    private var mFrameCierre: FrameLayout? = null
    private var mUrlCierreReg: String? = null
    private var mUrlCierre: String? = null
    /**
     * Until true, received broadcasts are re-sent after two seconds instead of being handled.
     */
    var loaded = false
    var articuloId = 0
    /**
     * Set by checkCierre in AUTO mode: true while the overlay is shown, false once it is hidden.
     */
    var lockCierre = false

    /**
     * The statusNav extra arrives as a string and is parsed with 0 as the fallback given to
     * Utilities.coarseInt.
     */
    private val mBroadcastReceiver: BroadcastReceiver =
        object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val extras = intent.extras
                val statusNav = Utilities.coarseInt(extras?.getString("statusNav"), 0)
                if (loaded) {
                    if (("credentialsUpdated" == intent.action) && (extras != null)) {
                        if (mFrameCierre != null) {
                            Log.d(
                                TAG,
                                "${trialContentId()} BroadcastReceiver onReceive() new statusNav: $statusNav"
                            )
                            // && binds tighter than ||, so the check runs when the activity exists
                            // and is not finishing, or when trialContentId is non-null and lacks
                            // "EI:".
                            if (activity != null && !activity!!.isFinishing ||
                                (trialContentId() != null && !trialContentId()!!.contains("EI:"))
                            ) {
                                checkCierre(statusNav)
                            }
                        }
                    }
                } else {
                    // Forward delayed (fragment not loaded)
                    CoroutineScope(Dispatchers.Main).launch {
                        Log.e(TAG, "Forwarding broadcast but delayed due to CierreFragment not loaded yet")
                        delay(2000L)
                        Log.i(TAG, "Broadcast forwarded")
                        LocalBroadcastManager.getInstance(context)
                            .sendBroadcast(intent)
                    }
                }
            }
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The fragment's view is in place: credential updates are handled from now on instead of
        // being re-sent (nothing else reports it loaded, and re-sending to every receiver never ends).
        loaded = true
    }

    override fun onStart() {
        super.onStart()
        context?.let {
            LocalBroadcastManager.getInstance(it).registerReceiver(
                mBroadcastReceiver,
                IntentFilter("credentialsUpdated")
            )
        }
    }

    /**
     * Unregisters before super.onStop, mirroring the registration done after super.onStart.
     */
    override fun onStop() {
        context?.let {
            LocalBroadcastManager.getInstance(it).unregisterReceiver(mBroadcastReceiver)
        }
        super.onStop()
    }

    /**
     * Clearing both makes the next createWebviewCierre build a new frame and web view instead of
     * reusing views from the destroyed layout.
     */
    override fun onDestroyView() {
        mFrameCierre = null
        mWebViewCierre = null
        super.onDestroyView()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mUrlCierreReg = Cierre.urlOptMember + CierreApp.getWebViewParams(context, true)
        mUrlCierre = Cierre.pathAccesoOpciones + CierreApp.getWebViewParams(context, true)
    }

    /**
     * Returns true and stamps the current time only when more than SECONDS_TO_WAIT_FOR_CLOSE
     * seconds passed: 1500 ms gives 1.5 > 1, true, stamp updated; 800 ms gives false, stamp kept.
     */
    private fun timeElapsedForCierre(ctx: Context?): Boolean {
        val lastMillis = GRPreferences.getLongValue(ctx!!, CHECK_CIERRE_TIME)
        val difMillis = System.currentTimeMillis() - lastMillis
        val seconds = difMillis.toDouble() / 1000
        Log.i(TAG, "timeElapsedForCierre() $seconds > ${SECONDS_TO_WAIT_FOR_CLOSE} ? ")
        val result = if (seconds > SECONDS_TO_WAIT_FOR_CLOSE) {
            GRPreferences.setLongValue(ctx, CHECK_CIERRE_TIME, System.currentTimeMillis())
            true
        } else {
            false
        }
        Log.i(TAG, "timeElapsedForCierre() :: $result")
        return result
    }

    fun checkCierre(statusNav: Int) {
        val closeBehavior = getCloseBehavior()
        // Content counts as open when statusNav is 1 or statusApp is 0; the overlay is shown only
        // when neither this nor the behavior opens it.
        val isNavStatusOpen = (statusNav == 1 ||
                CierreApp.getCredentials(context).statusApp == 0)
        val isOpenByBehavior = closeBehavior.isOpenByBehavior(requireContext(), closeBehavior.trialListener)
        val showCierre = !isNavStatusOpen && !isOpenByBehavior

        // Close mode 1 is AUTO
        if (closeBehavior.closeMode == 1) {
            if (showCierre) {
                // urlEstatus is one-shot: it is loaded once, then cleared, so the next check falls
                // through to the cierre URL branch.
                var url = CierreApp.getCredentials(context).urlEstatus
                if (!Utilities.isNullorEmpty(url)) {
                    if (Utilities.isNullorEmpty(Utilities.getQueryString(url, "tkFB"))) {
                        // Appends the profile as tkFB with "&" only when the URL lacks that query
                        // parameter.
                        url = url + "&tkFB=" + Cierre.idProfile
                    }
                    Log.e(TAG, "* Loading urlEstatus : $url")
                    mWebViewCierre?.loadUrl(url!!)
                    CierreApp.getCredentials(context).urlEstatus = null
                } else {
                    // The frame still becomes visible when the throttle skips the reload, keeping
                    // whatever page the web view already has.
                    val url2 =
                        if (CloseBehavior.isRegistered(context)) mUrlCierreReg else mUrlCierre
                    disabledSwipeIfCierre?.disableSwipeLeftRight(true)
                    if (timeElapsedForCierre(context)) {
                        Log.e(TAG, "* Loading urlCierre : $url2 $lockCierre")
                        mWebViewCierre?.loadUrl(url2!!)
                    }
                }
                mFrameCierre?.visibility = View.VISIBLE
                lockCierre=true
            } else {
                // Hiding re-enables swipe and releases lockCierre, undoing both steps of the show
                // branch.
                mFrameCierre?.visibility = View.GONE
                disabledSwipeIfCierre?.disableSwipeLeftRight(false)
                lockCierre = false
            }
            Log.d(
                TAG, "[${trialContentId()}] checkCierre() " +
                        "Mode:AUTO, " +
                        "navStatus:$isNavStatusOpen, isOpenByBehavior:$isOpenByBehavior, showCierre:$showCierre"
            )
        } else
            Log.w(
                TAG, "[${trialContentId()}] checkCierre() " +
                        "Mode:CUSTOM, " +
                        "navStatus:$isNavStatusOpen, isOpenByBehavior:$isOpenByBehavior, showCierre:$showCierre"
            )
        // Request trial
        context?.let {
            // Fires only for the behavior whose trialContentId matches the shared target, which is
            // then reset to "" so it is not requested again by later checks.
            if (closeBehavior.trialListener != null &&
                closeBehavior.trialContentId.equals(CloseBehavior.sTargetTrialContentId)) {
                Log.i(TAG, "requesting trial, trialContentId:${closeBehavior.trialContentId}, sTargetTrialContentId:${CloseBehavior.sTargetTrialContentId}")
                CloseBehavior.requestTrial(
                    it,
                    closeBehavior.expContentId,
                    closeBehavior.trialContentId,
                    closeBehavior.trialListener
                )
                CloseBehavior.sTargetTrialContentId = ""
            }
        }
        activity?.let {
            if (!Utilities.isNullorEmpty(closeBehavior.activityTag)) {
                // Sent in both AUTO and CUSTOM modes; in CUSTOM mode the overlay is untouched but
                // the host still learns the computed open state.
                Intent("contentStatusUpdated").also { i ->
                    i.putExtra("activityTag", closeBehavior.activityTag)
                    i.putExtra("contentId", closeBehavior.contentId)
                    i.putExtra("contentStatusOpen", !showCierre)
                    LocalBroadcastManager.getInstance(it).sendBroadcast(i)
                }
            }
        }
        onContentStatusUpdated(!showCierre)
    }

    fun hideCierreWebview() {
        mFrameCierre?.visibility = View.GONE
    }

    open fun onContentStatusUpdated(statusOpen: Boolean) {
    }

    /**
     * Does nothing when statusNav is 1 or the root cannot hold children; justInitialize creates
     * the web view with an empty URL.
     */
    fun createWebviewCierre(rootView: View, justInitialize: Boolean) {
        if (CierreApp.getStatusNav(activity) != 1 &&
            rootView is ViewGroup) {
            var url = if (CloseBehavior.isRegistered(context)) {
                mUrlCierreReg
            } else {
                mUrlCierre
            }
            val padding = min(
                (Screen.getHeight(rootView.context) * PADDING_SCALE).toInt(),
                (Screen.getWidth(rootView.context) * PADDING_SCALE).toInt()
            )
            if (justInitialize) {
                url = ""
            }
            Log.i(TAG, "createWebviewCierre() url: $url")
            // Created once per view lifetime; the trial content id is fixed at creation.
            if (mWebViewCierre == null) {
                mWebViewCierre = WebViewCierre.getInstance(requireActivity(),
                    url,
                    null,
                    getCloseBehavior().trialContentId
                )
            }
            if (mFrameCierre == null) {
                mFrameCierre = FrameLayout(rootView.context)
                mFrameCierre!!.layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                mFrameCierre!!.foregroundGravity = Gravity.CENTER
                // Starts hidden until checkCierre decides; being clickable it takes taps that
                // would otherwise reach views beneath it.
                mFrameCierre!!.visibility = View.GONE
                mFrameCierre!!.setBackgroundColor(Color.parseColor("#CC000000"))
                mFrameCierre!!.setPadding(padding, padding, padding, padding)
                mFrameCierre!!.addView(mWebViewCierre)
                mFrameCierre!!.isClickable = true
                // Appended as the root's last child.
                rootView.addView(mFrameCierre)
            }
        }
    }

    fun isMember(): Boolean {
        // Same test as CloseBehavior.isRegistered.
        return CierreApp.getCredentials(context).userType == 3
    }

    /**
     * Host-supplied listener told to block horizontal swipes while the overlay is shown.
     */
    private var disabledSwipeIfCierre: DisableSwipeIfCierre? = null

    interface DisableSwipeIfCierre {
        fun disableSwipeLeftRight(disable: Boolean)
    }

    fun setDisableSwipeIfCierreListener(listener: DisableSwipeIfCierre?) {
        disabledSwipeIfCierre = listener
    }

    // <editor-fold defaultstate="collapsed" desc="Exposures. Observers for experiment updates">
    fun onExperienceUpdated() {}
    // </editor-fold>
    // <editor-fold defaultstate="collapsed" desc="Helper functions to show/cancel/update cierre">
    fun showCierreWebView() {
        // Both helpers re-run the check with the stored navigation status rather than a broadcast
        // value.
        checkCierre(CierreApp.getStatusNav(context))
    }

    fun validateCierre() {
        checkCierre(CierreApp.getStatusNav(context))
    }
    // </editor-fold>
}
