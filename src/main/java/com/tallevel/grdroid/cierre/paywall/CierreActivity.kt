/*
 * Abstract base activity that decides whether to show a paywall web dialog and tells subclasses
 * when content opens or closes. Lifecycle callbacks start and stop SwGHelper and, between onStart
 * and onStop, a local broadcast receiver. A "credentialsUpdated" broadcast, a trial response of 1
 * or a close-mode-1 resume can lead into checkCierre. checkCierre combines the navigation status,
 * the app status and the close behaviour, then dismisses or shows the single WebviewCierreDialog
 * and may load a pending status URL. Per-content open flags from "contentStatusUpdated" broadcasts
 * are cached for isContentOpen.
 */
package com.tallevel.grdroid.cierre.paywall

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.PersistableBundle
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.tallevel.grdroid.R
import com.tallevel.grdroid.cierre.Cierre
import com.tallevel.grdroid.cierre.CierreApp
import com.tallevel.grdroid.cierre.GrCierre
import com.tallevel.grdroid.cierre.SwGHelper
import com.tallevel.grdroid.cierre.WebviewCierreDialog
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.preferences.GRPreferences
import com.tallevel.grdroid.utilerias.Utilities

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

abstract class CierreActivity : AppCompatActivity(), GrCierre, SwGHelper.SwGHelperListener {
    /**
     * Ids never reported by a matching broadcast read as closed, because a missing map entry is
     * not equal to true.
     */
    fun isContentOpen(contentId: String): Boolean {
        return mapContentStatusOpen[contentId] == true
    }

    @JvmField
    protected var mSwGHelper: SwGHelper? = null
    @JvmField
    protected var mExpOpenByDef = false
    @JvmField
    protected var mShouldOpen = false
    @JvmField
    protected var mExpContentId: String? = null
    var mExpType: String? = null
    private var mIsIllegalStateSafe = false
    private var mWebviewCierreDialog: WebviewCierreDialog? = null

    /**
     * Written only by the broadcast receiver; the direct onContentStatusUpdated call inside
     * checkCierre does not update this map.
     */
    private val mapContentStatusOpen = HashMap<String, Boolean>()
    /**
     * Used only when closeMode is not 1. It then makes checkCierre dismiss any open dialog without
     * opening a new one.
     */
    var closeWebViewOnNoCredentials = false

    /**
     * At most one WebviewCierreDialog is kept: every path that opens one dismisses the previous
     * dialog first.
     */
    private fun checkCierre(statusNav: Int) {
        val mCloseBehavior = getCloseBehavior()
        val mCredentials = CierreApp.getCredentials(this)
        // For example, statusNav 0 with statusApp 0 still gives true, so either signal alone lets
        // the content show.
        val navStatus = (statusNav == 1 || mCredentials.statusApp == 0)
        val isOpenByBehavior = mCloseBehavior.isOpenByBehavior(this, mTrialListener)
        // showCierre true means access is open, so in mode 1 the blocking dialog is removed rather
        // than shown.
        val showCierre = navStatus || isOpenByBehavior
        if (mCloseBehavior.closeMode == 1) {
            if (showCierre) {
                if (mWebviewCierreDialog != null) {
                    mWebviewCierreDialog!!.dismiss()
                }
            } else {
                if (mWebviewCierreDialog != null) {
                    mWebviewCierreDialog!!.dismiss()
                }
                // Registered users get the member-options page and others get the access-options
                // page. In both cases the web-view parameters are appended.
                val url =
                    ((if (CloseBehavior.isRegistered(applicationContext)) Cierre.urlOptMember else Cierre.pathAccesoOpciones)
                            + CierreApp.getWebViewParams(applicationContext, true))
                mWebviewCierreDialog = WebviewCierreDialog(this, url, false, true)
                mWebviewCierreDialog!!.show()
            }
        } else if (closeWebViewOnNoCredentials) {
            if (mWebviewCierreDialog != null) {
                mWebviewCierreDialog!!.dismiss()
            }
        }
        // The content status is reported and any pending status URL is loaded only when the close
        // behaviour has no activityTag.
        if (mCloseBehavior.activityTag == null) {
            // Passes the same showCierre value computed above, so subclasses see open when
            // navStatus or isOpenByBehavior is true.
            onContentStatusUpdated(mCloseBehavior.contentId, showCierre)
            var urlEstatus = if (!Utilities.isNullorEmpty(
                    CierreApp.getCredentials(this).urlEstatus
                )
            ) CierreApp.getCredentials(this).urlEstatus else GRPreferences.getUrlEstatus(this)
            if (!Utilities.isNullorEmpty(urlEstatus)) {
                if (mWebviewCierreDialog != null) {
                    mWebviewCierreDialog!!.dismiss()
                }
                // Adds the profile id as tkFB only when the URL lacks it. The "&" form assumes the
                // URL already has a query string.
                if (Utilities.isNullorEmpty(Utilities.getQueryString(urlEstatus, "tkFB"))) {
                    urlEstatus += "&tkFB=" + Cierre.idProfile
                }
                Log.e(TAG, "* Loading urlEstatus : $urlEstatus")
                mWebviewCierreDialog = WebviewCierreDialog(this, urlEstatus!!, false, false)
                mWebviewCierreDialog!!.show()
                // Both the credentials copy and the stored preference are cleared, so a status URL
                // is shown once and not again on the next check.
                CierreApp.getCredentials(this).urlEstatus = ""
                GRPreferences.setUrlEstatus(this, "")
            }
        }
        Log.i(
            TAG,
            "[" + trialContentId() + "] checkCierre() Mode:" + mCloseBehavior.closeMode + ", navStatus:" +
                    navStatus + ", isOpenByBehavior:" +
                    isOpenByBehavior + ", showCierre:" + !showCierre
        )
    }

    /**
     * Reads the experience settings passed by the launching intent. Absent extras leave the flags
     * false and the strings null.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mSwGHelper = SwGHelper(this)
        val intent = intent
        if (intent != null) {
            mExpOpenByDef = intent.getBooleanExtra("expOpenByDef", false)
            mShouldOpen = intent.getBooleanExtra("expShouldOpen", false)
            mExpContentId = intent.getStringExtra("expContentId")
            mExpType = intent.getStringExtra("expKey")
        }
    }

    /**
     * Registration here pairs with unregistration in onStop, so broadcasts sent while the activity
     * is stopped are not received.
     */
    override fun onStart() {
        super.onStart()
        val mIntentFilter = IntentFilter()
        mIntentFilter.addAction("credentialsUpdated")
        mIntentFilter.addAction("contentStatusUpdated")
        LocalBroadcastManager.getInstance(this).registerReceiver(
            mBroadcastReceiver,
            mIntentFilter
        )
        if (mSwGHelper != null) {
            mSwGHelper!!.onStart()
        }
        // Marks that fragment transactions may run. SwGHelper receives this flag in
        // onActivityResult.
        mIsIllegalStateSafe = true
    }

    override fun onSaveInstanceState(
        outState: Bundle, outPersistentState:
        PersistableBundle
    ) {
        // Cleared before the state is saved, because changes after this point would throw
        // IllegalStateException.
        mIsIllegalStateSafe = false
        super.onSaveInstanceState(outState, outPersistentState)
    }

    override fun onStop() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver)
        super.onStop()
    }

    /**
     * In close mode 1, access is revalidated on every resume, which can later trigger broadcasts
     * back into checkCierre.
     */
    override fun onResume() {
        super.onResume()
        if (getCloseBehavior().closeMode == 1) {
            CierreApp.validarAccesoAsync(this, true)
        }
    }

    override fun onDestroy() {
        if (mSwGHelper != null) {
            mSwGHelper!!.onDestroy()
        }
        super.onDestroy()
    }

    override fun trialContentId(): String {
        return TAG
    }

    /**
     * Only a trialResponse of 1 re-runs checkCierre, using the navigation status stored in
     * CierreApp rather than a broadcast value.
     */
    private val mTrialListener: TrialMgr.TrialListener = object : TrialMgr.TrialListener {
        override fun onTrialResponseReady(contentId: String?, trialAction: Int, trialResponse: Int) {
            if (trialResponse == 1) {
                checkCierre(CierreApp.getStatusNav(applicationContext))
            }
        }
    }

    /**
     * Broadcasts without extras are ignored entirely.
     */
    private val mBroadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val extras = intent.extras
            if (extras != null) {
                if ("credentialsUpdated" == intent.action) {
                    // A missing or non-numeric statusNav becomes 0. Subclasses are notified before
                    // checkCierre runs.
                    val statusNav = Utilities.coarseInt(extras.getString("statusNav"), 0)
                    onCredentialsUpdated()
                    checkCierre(statusNav)
                    Log.d(
                        TAG, "onReceive() trialContentId: " + trialContentId() +
                                " onReceiveBroadcast() new statusNav: " + statusNav
                    )
                } else if ("contentStatusUpdated" == intent.action &&
                    extras.getString("activityTag", "") == getCloseBehavior().activityTag
                ) {
                    // Reached only when the sender's activityTag equals this activity's. If
                    // activityTag is null, the "" default never matches, so such activities ignore
                    // these broadcasts.
                    val contentId = extras.getString("contentId", "")
                    val statusOpen = extras.getBoolean("contentStatusOpen")
                    mapContentStatusOpen[contentId] = statusOpen
                    onContentStatusUpdated(contentId, statusOpen)
                }
            }
        }
    }

    /**
     * Hook for subclasses. It is called from checkCierre and from matching status broadcasts, and
     * by default does nothing.
     */
    open fun onContentStatusUpdated(contentId: String?, statusOpen: Boolean) {
    }

    fun onExperienceUpdated() {
    }

    /**
     * Hook called before checkCierre on each credentials broadcast. It does nothing by default.
     */
    open fun onCredentialsUpdated() {
    }

    override fun onGoogleAccountUpdated(gsiAccount: GoogleSignInAccount?) {
        Log.i(TAG, "onGoogleAccountUpdated() $gsiAccount")
    }

    override fun onAccessVerified(accessGranted: Boolean) {
        Log.i(TAG, "onAccessVerified() accessGranted: $accessGranted")
        // Runs on an IO coroutine so the access validation can be awaited. UI toasts switch back
        // to the main thread.
        CoroutineScope(Dispatchers.IO).launch {
            CierreApp.validarAccesoAsync2(this@CierreActivity, false).await()
            // When access was refused and there is no profile: statusNav 1 shows the subscription
            // welcome toast. Otherwise the code reaches SwGHelper.signOut while idProfile is still
            // null.
            if (!accessGranted && Cierre.idProfile == null) {
                if (CierreApp.getStatusNav(this@CierreActivity) == 1) {
                    withContext(Dispatchers.Main) {
                        Utilities.showCustomToast(
                            getString(R.string.description_bienvenido_susc_acceso),
                            1,
                            1,
                            this@CierreActivity
                        )
                    }
                } else {
                    if (Cierre.idProfile != null) {
                        Log.d("QQQQ", "Registrado, no mandarlo a signOut")
                    } else {
                        SwGHelper.signOut(this@CierreActivity)
                    }
                }
            } else {
                // Granted access, or an existing profile, shows the long welcome toast.
                withContext(Dispatchers.Main) {
                    Utilities.showCustomToast(
                        getString(R.string.description_bienvenido_acceso),
                        Toast.LENGTH_LONG,
                        1,
                        this@CierreActivity
                    )
                }
            }
            Log.i(
                TAG,
                "onAccessVerified($accessGranted) CierreApp.getStatusNav(this)" + CierreApp.getStatusNav(
                    this@CierreActivity
                )
            )
        }
    }

    /**
     * SwGHelper handles the result first and is told whether state has already been saved.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (mSwGHelper != null) {
            mSwGHelper!!.onActivityResult(requestCode, resultCode, data, mIsIllegalStateSafe)
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    companion object {
        /**
         * Also returned by trialContentId, so logs and trial lookups use this class name unless a
         * subclass overrides it.
         */
        const val TAG = "CierreActivity"
    }
}
