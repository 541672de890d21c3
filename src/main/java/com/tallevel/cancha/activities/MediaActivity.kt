/*
 * Hosts media playback behind an access check, gating the video on a close behavior built from the
 * current video and the stored credentials. A local "credentialsUpdated" broadcast, which is
 * listened for only between onStart and onStop, feeds a new navigation status into checkCierre.
 * checkCierre either loads the video or shows a webview access dialog, and a trial listener can
 * also trigger loadVideo later. The activity also handles Google sign-in results, analytics hits,
 * and sharing through a Bundle of SHARE_* keys.
 */
package com.tallevel.cancha.activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.PersistableBundle
import android.widget.Toast

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.tallevel.cancha.utils.Utils
import com.tallevel.grdroid.cierre.Cierre
import com.tallevel.grdroid.cierre.CierreApp
import com.tallevel.grdroid.cierre.FBHelper
import com.tallevel.grdroid.cierre.GrCierre
import com.tallevel.grdroid.cierre.SwGHelper
import com.tallevel.grdroid.cierre.ValidaAcceso
import com.tallevel.grdroid.cierre.WebviewCierreDialog
import com.tallevel.grdroid.cierre.paywall.CloseBehavior
import com.tallevel.grdroid.cierre.paywall.TrialMgr
import com.tallevel.grdroid.infostats.GRCxense
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.media.BaseMediaActivity
import com.tallevel.grdroid.media.MediaVideo
import com.tallevel.grdroid.media.Video
import com.tallevel.grdroid.objects.MediaConfigs
import com.tallevel.grdroid.utilerias.Utilities
import com.tallevel.grshare.Share

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MediaActivity : BaseMediaActivity(), GrCierre, SwGHelper.SwGHelperListener {

    var mSwGHelper: SwGHelper? = null
    private var mIsIllegalStateSafe = false

    private var mWebviewCierreDialog: WebviewCierreDialog? = null

    /**
     * Intents without extras are ignored; a missing or non-numeric statusNav is read as 0 by
     * coarseInt, which counts as not premium.
     */
    private val mBroadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val extras = intent.extras
            if (extras != null && intent.action == "credentialsUpdated") {
                val statusNav: Int = Utilities.coarseInt(extras.getString("statusNav"), 0)
                checkCierre(statusNav)
                Log.d("BaseMediaActivity", "${trialContentId()}onReceiveBroadcast() new status: $statusNav")
            }
        }
    }

    /**
     * Only a trialResponse of 1 loads the video; any other response leaves the current state
     * unchanged.
     */
    private val mTrialListener = object : TrialMgr.TrialListener {
        override fun onTrialResponseReady(contentId: String?, trialAction: Int, trialResponse: Int) {
            if (trialResponse == 1) {
                loadVideo()
            }
        }
    }

    /**
     * Premium needs stored credentials plus either statusNav 1 or credentials with statusApp 0.
     * For example, non-null credentials with statusNav 0 and statusApp 0 still count as premium.
     * Only closeMode 1 acts; any other mode only logs. Any existing dialog is dismissed first, so
     * at most one WebviewCierreDialog is held.
     */
    private fun checkCierre(statusNav: Int) {
        val closeBehavior = getCloseBehavior()
        val cc: ValidaAcceso? = CierreApp.getCredentials(this)
        val isPremium: Boolean = (cc != null && (statusNav == 1 || cc.statusApp == 0))
        val isOpenByBehavior: Boolean = closeBehavior.isOpenByBehavior(this, mTrialListener)
        val openResult = isPremium || isOpenByBehavior
        when (closeBehavior.closeMode) {
            1 -> {
                if (openResult) {
                    mWebviewCierreDialog?.dismiss()
                    loadVideo()
                } else {
                    mWebviewCierreDialog?.dismiss()
                    val url: String =
                        Cierre.pathAccesoOpciones + CierreApp.getWebViewParams(this, true)
                    mWebviewCierreDialog = WebviewCierreDialog(this, url, false, true).also {
                        it.show()
                    }
                }
            }
        }
        Log.i(
            "BaseMediaActivity", "[${trialContentId()}] checkCierre() Mode:${closeBehavior.closeMode}, " +
                "navStatus:$isPremium, isOpenByBehavior:$isOpenByBehavior, showCierre:${!openResult}"
        )
    }

    override fun getCloseBehavior(): CloseBehavior {
        val video = getVideo
        // Access is free when the user is registered and the video is isLibreReg, or when the
        // video isLibre, or when the navigation status string equals "1". If no video is set, only
        // the last condition can grant access.
        val freeAccess: Boolean =
            (CloseBehavior.isRegistered(this) && video?.isLibreReg() == true) || (video?.isLibre == true) || (CierreApp.getStatusNavegacion() == "1")
        return CloseBehavior.build(1)
                             .contentExperience(freeAccess, "2", video?.idVideo?.toString(), null)
    }

    override fun getMediaConfigs(): MediaConfigs {
        return Utils.getMediaConfigs(this)
    }

    override fun getYoutubeApiKey(): String {
        val ai: ApplicationInfo = applicationContext.packageManager
            .getApplicationInfo(applicationContext.packageName, PackageManager.GET_META_DATA)
        // If the manifest has no youtubeApiKey entry, Kotlin's toString on the null value returns
        // the text "null" rather than throwing.
        return ai.metaData["youtubeApiKey"].toString()
    }

    override fun getYoutubeErrorsWithoutFallback(): String {
        // The !! throws NullPointerException when the yt_err_wo_fallback config is absent.
        return Utils.getDataManager(this).getConfig("yt_err_wo_fallback", null)!!
    }

    override fun onAccessVerified(accessGranted: Boolean) {
        Log.i("BaseMediaActivity", "onAccessVerified() accessGranted: $accessGranted")
        // Revalidation runs with false here and with true in onResume.
        CierreApp.validarAccesoAsync(this, false)
        // After a one-second pause on the main thread, the toast text is chosen. If access was
        // denied but the stored navigation status is 1, the user is still welcomed as a
        // subscriber; otherwise the Google account is signed out.
        CoroutineScope(Dispatchers.Main).launch {
            delay(1000)
            val toastText = if (accessGranted) "¡Bienvenido, la cuenta tiene acceso!" else {
                if (CierreApp.getStatusNav(this@MediaActivity) == 1) {
                    "¡Bienvenido suscriptor, la cuenta tiene acceso!"
                } else {
                    SwGHelper.signOut(this@MediaActivity)
                    "Lo sentimos, la cuenta no tiene acceso."
                }
            }
            Utilities.showCustomToast(toastText, Toast.LENGTH_SHORT, Toast.LENGTH_LONG, this@MediaActivity)
        }
    }

    override fun onGoogleAccountUpdated(gsiAccount: GoogleSignInAccount?) {
        Log.i("BaseMediaActivity", "onGoogleAccountUpdated() $gsiAccount")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results are offered to Share and FBHelper before the superclass sees them.
        Share.onActivityResult(requestCode, resultCode, data)
        FBHelper.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Share is configured only when it has no configs yet, so later activity instances reuse
        // the existing setup.
        if (!Share.hasConfigs()) {
            Share.getInstance(
                Utils.getShareConfigs(this),
                Utils.getShareKeys(this))
        }
        mSwGHelper = SwGHelper(this)
    }

    override fun onDestroy() {
        mSwGHelper?.onDestroy()
        super.onDestroy()
    }

    override fun onResume() {
        // Access is revalidated on every resume, before the superclass's own resume handling.
        CierreApp.validarAccesoAsync(this, true)
        super.onResume()
    }

    override fun onSaveInstanceState(outState: Bundle, outPersistentState: PersistableBundle) {
        mIsIllegalStateSafe = false
        super.onSaveInstanceState(outState, outPersistentState)
    }

    override fun onStart() {
        super.onStart()

        val intentFilter = IntentFilter()
        intentFilter.addAction("credentialsUpdated")
        // This registration is paired with the unregister in onStop, so credential updates are
        // received only while the activity is started.
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, intentFilter)

        mSwGHelper?.onStart()

        mIsIllegalStateSafe = true
    }

    override fun onStop() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver)
        super.onStop()
    }

    override fun sendGRCxenseHit(video: Video?) {
        val cxSitesId = Utils.getDataManager(applicationContext).getCXSitesId(video?.cxSiteIndex?.toString())
        Log.d("BaseMediaActivity", "sendGRCxenseHit() Hit with IdSiteIndex : " + video?.cxSiteIndex)
        // When the site id for the video's cxSiteIndex is null or empty, the group id from
        // CX_SITEGROUP_ID is used instead.
        val finalCXSitesId = if(Utilities.isNullorEmpty(cxSitesId)) Utils.getDataManager(applicationContext).getConfig("CX_SITEGROUP_ID") else cxSitesId
        val cxUser = Utils.getDataManager(applicationContext).getConfig("CX_USER")
        val cxKeyWriteOnly = "api&user&CX_API_KEY_PLACEHOLDER"
        val urlCanonical = video?.urlCanonica
        val reffpUser = Utilities.getReffpUser(applicationContext)
        val idGrupo = Utils.getIdGrupo(applicationContext)
        GRCxense.sendCXenseHit(cxUser, cxKeyWriteOnly, finalCXSitesId, urlCanonical, reffpUser, idGrupo)
    }

    override fun share(tipo: Int, video: Video?, mc: MediaConfigs?) {
        val mBundle = Bundle()

        // Both video and mc are dereferenced with !!, so a null for either throws before anything
        // is shared.
        mBundle.putInt("SHARE_ID", video!!.idVideo)
        // Audio is checked before TV, so a video that reports both gets type 5.
        mBundle.putInt("SHARE_TYPE", if(video.isAudio()) 5 else if (video.isTv()) 4 else 3)
        mBundle.putString("SHARE_TITLE", video.titulo)
        mBundle.putString("SHARE_RESUME", video.resumen)
        mBundle.putString("SHARE_CONTENT", video.resumen)
        mBundle.putString("SHARE_URL", video.urlCompartir)
        mBundle.putString("SHARE_SHORT", video.urlCompartir)
        mBundle.putString("SHARE_IS3IDFP", video.is3idfp)
        mBundle.putString("SHARE_IS3FECHA", video.is3fechapub)
        mBundle.putString("SHARE_GRID", mc!!.grid)
        mBundle.putString("SHARE_USER", mc.nombreCuenta)
        mBundle.putString("SHARE_TIPOWSS", video.tipowss)
        // SHARE_EXTRA3 starts as the app name and is replaced by the channel for TV videos that
        // have one.
        mBundle.putString("SHARE_EXTRA3", mc.appName)
        val programa = video.programa
        if (programa != null) {
            mBundle.putString("SHARE_EXTRA1", programa)
        }

        if (video.isTv() && video.canal != null) {
            mBundle.putString("SHARE_EXTRA3", video.canal)
        }

        // The cached image is named by the MD5 of its URL under externalStoragePath and copied to
        // the same name plus ".jpg". For example, the file at path+hash is copied to
        // path+hash.jpg, and that copy is what gets shared.
        val url = video.urlImagen
        if (url != null) {
            val path = mc.externalStoragePath
            val fileName = path + Utilities.md5(url)
            val filePath = "$fileName.jpg"
            Utilities.copyFile(fileName, filePath)
            mBundle.putString("SHARE_FILE", filePath)
        }

        mBundle.putString("SHARE_APP", mc.appName)
        mBundle.putString("SHARE_APPURL", mc.urlConcentradora)
        mBundle.putString("SHARE_APPDOWN", mc.urlConcentradora)
        mBundle.putString("SHARE_URLMARCA", mc.urlAppDownload)

        // Values 0 to 4 pass through unchanged; every other value, such as -1 or 7, maps to 5.
        val type: Int = when (tipo) {
            0 -> 0
            1 -> 1
            2 -> 2
            3 -> 3
            4 -> 4
            else -> 5
        }
        Share.shareBy(this, mBundle, type)
    }

    override fun trialContentId(): String? {
        val video = getVideo
        return video?.idVideo?.toString()
    }

    companion object  {
        @JvmStatic
        fun openVideo(ctx: Context?, mediaVideo: MediaVideo?, seccionForAds: String?) {
            // A null mediaVideo throws at the !! before any activity is started.
            startMediaActivity(ctx, MediaActivity::class.java, Video(mediaVideo!!), seccionForAds)
        }

        @JvmStatic
        fun openVideo(ctx: Context?, mediaVideo: MediaVideo?) {
            startMediaActivity(ctx, MediaActivity::class.java, Video(mediaVideo!!))
        }
    }
}
