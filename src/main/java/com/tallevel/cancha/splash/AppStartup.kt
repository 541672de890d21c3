/*
 * Runs the app's launch sequence from a splash activity and then opens MainActivity. It sets up
 * HTTP and image caching, notification channels and the notification permission, downloads the
 * remote configuration, and waits on startup ads. Progress is kept in status as a sum of STATUS
 * values: the permission result, ad-ready and configs-loaded callbacks each add their value and
 * call notifyStatusChange, which ends the splash once status reaches requiredStatus. One shared
 * instance is reached through instance and dropped by destroy when the splash ends. On API 33+,
 * initNotificationsPermissionLauncher has to run before start, because the permission request goes
 * through that launcher.
 */
package com.tallevel.cancha.splash

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity
import com.google.android.gms.security.ProviderInstaller
import com.google.firebase.FirebaseApp
import com.tallevel.cancha.MainActivity
import com.tallevel.cancha.R
import com.tallevel.cancha.database.DatabaseManager
import com.tallevel.cancha.fcm.PushNotification
import com.tallevel.cancha.interfaces.DialogResponseListener
import com.tallevel.cancha.objects.CategoriaSeccion
import com.tallevel.cancha.objects.Seccion
import com.tallevel.cancha.parsers.CategoriaSeccionParser
import com.tallevel.cancha.utils.PermissionUtil
import com.tallevel.cancha.utils.Utils
import com.tallevel.cancha.views.DialogMensajeInicio
import com.tallevel.grdroid.grid.GRID
import com.tallevel.grdroid.infostats.GRCxense
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.net.HttpClient
import com.tallevel.grdroid.net.JsonDownloader
import com.tallevel.grdroid.notifications.NotificationsManager
import com.tallevel.grdroid.preferences.GRPreferences
import com.tallevel.grdroid.utilerias.App
import com.tallevel.grdroid.utilerias.Connectivity
import com.tallevel.grdroid.utilerias.Utilities
import com.squareup.picasso.Cache
import com.squareup.picasso.OkHttp3Downloader
import com.squareup.picasso.Picasso
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.File

/**
 * The private constructor means the only way to get an object is instance, which builds it on
 * demand.
 */
class AppStartup private constructor() {

    companion object {
        /**
         * The values are powers of two: 1, 2, 4, 8, 16 and 32. In this class only
         * PERMISSIONS_RESOLVED, AD_READY and CONFIGS_LOADED are ever added to status.
         */
        enum class STATUS(val value: Int) {
            PERMISSIONS_REQUESTED(1),
            PERMISSIONS_RESOLVED(1 shl 1),
            AD_REQUESTED(1 shl 2),
            AD_READY(1 shl 3),
            CONFIGS_REQUESTED(1 shl 4),
            CONFIGS_LOADED(1 shl 5)
        }

        var self: AppStartup? = null

        /**
         * When self is null, a new object is built, so the first access after destroy gets a fresh
         * one with status 0.
         */
        val instance: AppStartup
            get() {
                if (self == null) self = AppStartup()
                return self!!
            }

        private const val REQUEST_CODE_PERMISOS = 123

        const val TAG = "AppStartup"

        /**
         * Only the shared reference is dropped. The current object keeps running through the
         * listeners and dialogs it has already registered.
         */
        private fun destroy() {
            self = null
        }
    }

    lateinit var dbm: DatabaseManager

    /**
     * Holds the sum of the STATUS values reached so far. notifyStatusChange compares it to
     * requiredStatus as a plain number, not flag by flag.
     */
    private var status: Int = 0

    lateinit var startupAds: StartupAds
    lateinit var configDownloader: ConfigDownloader

    /**
     * On API 33+ this is 2 + 32 = 34, and below that it is 32. The ad-ready listener raises it,
     * and an offline start lowers it to 2.
     */
    var requiredStatus: Int = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        STATUS.PERMISSIONS_RESOLVED.value + STATUS.CONFIGS_LOADED.value
    } else{
        STATUS.CONFIGS_LOADED.value
    }

    val permission = PermissionUtil.Permission(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
        REQUEST_CODE_PERMISOS)

    /**
     * openMain starts MainActivity only while this is true.
     */
    var foreground = true

    private var requestNotificationsPermissionLauncher: ActivityResultLauncher<String>? = null

    /**
     * Set when the move to the main screen begins. After that, notifyStatusChange does nothing
     * except clear the shared instance.
     */
    var endSplash: Boolean = false

    /**
     * Stays true when openMain ran but did not start MainActivity because the app was in the
     * background or silent. It is cleared once the activity is launched.
     */
    var shouldOpenMain: Boolean = false

    /**
     * Copied from start. In silent mode the version label is not shown, the activity is not
     * finished, and MainActivity is not opened.
     */
    var silentMode: Boolean = false

    /**
     * Fills and shows the no-connection panel in the splash layout. It returns true only when the
     * device is offline and a previous open time is stored, which is the only case where the
     * offline button is shown.
     */
    internal fun canGoOffline(context: Activity): Boolean {
        val lastOpen = Utilities.coarseLong(dbm.getConfig("lastopen"), 0)
        // A stored last-open time above zero is taken to mean that data from an earlier session
        // exists.
        val canGoOffline = lastOpen > 0
        var btnRetry = true
        val noConnection: Boolean
        val title: String
        var description = ""

        // With no app_version config, the app has never loaded its configuration, so this is shown
        // as a connection error without the offline option.
        if (Utilities.isNullorEmpty(dbm.getConfig("app_version"))) {
            noConnection = false
            title = context.resources.getString(R.string.title_error_conexion)
            description = context.resources.getString(R.string.description_error_conexion)
        } else if (!Utilities.isNullorEmpty(GRID.getStoredGRID(context))) {
            if (Connectivity.isOnline(context)) {
                return false
            }
            title = context.resources.getString(R.string.title_no_conexion)
            description = context.resources.getString(R.string.description_no_conexion)
            noConnection = true
        } else {
            noConnection = false
            title = context.resources.getString(R.string.title_no_acceso)
            description = context.resources.getString(R.string.description_no_acceso)
        }

        // The buttons update btnRetry, and the last line of the listener hides the panel when
        // btnRetry is true. So the panel stays visible only when retry is pressed while still
        // offline.
        val clickListener = View.OnClickListener { v ->
            when (v.id) {
                R.id.btn_opcn_retry -> {
                    if (Connectivity.isOnline(v.context)) {
                        configDownloader.getConfig(context)
                        btnRetry = true
                    } else {
                        btnRetry = false
                    }
                }

                // Skips the status check, so the splash ends with whatever configuration is
                // already stored.
                R.id.btn_opcn_offline -> {
                    btnRetry = true
                    notifyStatusChange(context, true)
                }

                R.id.btn_opcn_close -> {
                    btnRetry = true
                    finish(context)
                }
            }
            // Looked up again through context because the listener runs long after this method
            // returns.
            context.findViewById<View>(R.id.container_nc)?.visibility = if (btnRetry) View.GONE else View.VISIBLE
        }

        val container = context.findViewById<View>(R.id.container_nc)
        val btnR = context.findViewById<View>(R.id.btn_opcn_retry)
        val btnO = context.findViewById<View>(R.id.btn_opcn_offline)
        val btnC = context.findViewById<View>(R.id.btn_opcn_close)
        val ttl = context.findViewById<TextView>(R.id.txt_error_title)
        val des = context.findViewById<TextView>(R.id.txt_error_description)
        // The "[date]" placeholder is replaced with the last-open time. For example, a lastOpen of
        // 1700000000000 ms becomes that date formatted by App.getMilliSeconds2Date.
        var msgFecha = context.resources.getString(R.string.offline_message)

        container?.visibility = View.VISIBLE

        btnR?.setOnClickListener(clickListener)
        btnO?.setOnClickListener(clickListener)
        btnO?.visibility = if (noConnection && canGoOffline) View.VISIBLE else View.GONE
        btnC?.setOnClickListener(clickListener)

        ttl?.text = title
        // The offline message is added only in the case where the offline button is visible.
        // Otherwise it is emptied, so the description stands alone.
        if (noConnection && canGoOffline) {
            msgFecha = msgFecha.replace("[date]", App.getMilliSeconds2Date(lastOpen, null))
        } else {
            msgFecha = ""
        }
        des?.text = description + msgFecha

        return canGoOffline && noConnection
    }

    /**
     * Resets the debugmode and firstinstall configs to "0" on every start. When a config URL is
     * set and the app is not silent, it also shows a version label.
     */
    private fun checkDebugStart(context: Activity) {
        dbm.saveConfig("debugmode", "0", true)
        dbm.saveConfig("firstinstall", "0", true)

        if (!Utilities.isNullorEmpty(configDownloader.urlConfig) && !silentMode) {

            var version = "v2.4.6"
            // Builds the label step by step. A URL containing "_debug" with the "st" preference
            // set to 1 gives "v2.4.6_DEBUG screenshots".
            if (configDownloader.urlConfig.contains("_debug")) {
                version += "_DEBUG"
            }
            Log.i(TAG, "\"st\" : " + GRPreferences.getIntProperty(context, "st"))
            if (GRPreferences.getIntProperty(context, "st") == 1) {
                version += " screenshots"
            }

            val load_txt_appVersion = context.findViewById<TextView>(R.id.load_txt_appVersion)
            load_txt_appVersion.text = version
        }
    }

    /**
     * The shared instance is cleared even in silent mode, where there is no activity to close.
     */
    private fun finish(context: Activity) {
        destroy()
        if (!silentMode) {
            context.finish()
        }
    }

    /**
     * Does anything only on API 26+. It creates two channels, "breaking_news" and
     * "custom_partido", each with its own raw sound, and makes breaking_news the default. Creating
     * an existing channel again updates it rather than duplicating it.
     */
    private fun initializeNotifications(context: Activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val audioAttributes = AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build()

            val channelBN = NotificationChannel(
                "breaking_news",
                "Breaking News",
                NotificationManager.IMPORTANCE_HIGH
            )

            channelBN.description = context.getString(R.string.channel_bn_description)
            channelBN.setSound(
                Uri.parse("android.resource://" + context.packageName + "/" + R.raw.breaking_news),
                audioAttributes
            )

            val channelPD = NotificationChannel(
                "custom_partido",
                "Partido",
                NotificationManager.IMPORTANCE_DEFAULT
            )

            channelPD.setSound(
                Uri.parse("android.resource://" + context.packageName + "/" + R.raw.single_siren),
                audioAttributes
            )
            channelPD.description = context.getString(R.string.channel_pd_description)

            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channelBN)
                notificationManager.createNotificationChannel(channelPD)
            }

            GRPreferences.setDefaultChannel(context, "breaking_news")
        }
    }

    /**
     * Every progress callback funnels into this method. When skipRequiredValidation is true, as
     * with the offline button, the threshold is ignored.
     */
    private fun notifyStatusChange(context: Activity, skipRequiredValidation: Boolean = false) {
        Log.d(TAG, "notifyStatusChange status: $status required: $requiredStatus")
        // Keeps a second callback, such as a late ad or permission result, from starting
        // MainActivity twice.
        if (endSplash) {
            destroy()
            return
        }
        if (status >= requiredStatus || skipRequiredValidation) {
            endSplash = true
            Log.d(TAG, "Send to Main")
            // openMain runs only when startupAds calls this block back. endSplash is set first, so
            // calls that arrive while the ad is finishing are ignored.
            startupAds.finish(context) { openMain(context) }
            destroy()
        }
    }

    /**
     * Fetches the user's segments, checks push registration, and then either opens MainActivity or
     * leaves shouldOpenMain set for later.
     */
    private fun openMain(context: Activity) {
        GRCxense.getSegments(context, Utilities.getReffpUser(context),
            Utils.getDataManager(context).getConfig("CX_SITEGROUP_ID_GLOBAL"),
            Utils.getDataManager(context).getConfig("CX_USER"),
            "api&user&CXENSE_PERSISTED_QUERY_ID")
        shouldOpenMain = true
        validateFCM(context)
        // Starting MainActivity and then finishing the splash (which also clears the shared
        // instance) happen together, so the splash never stays behind the main screen.
        if (foreground && !silentMode) {
            val bundle = Bundle()
            bundle.putBoolean("keySplash", true)
            shouldOpenMain = false
            val mainIntent = Intent(context, MainActivity::class.java).putExtras(bundle)
            context.startActivity(mainIntent)
            finish(context)
        }
    }

    /**
     * Called from the configs-loaded listener, after status already includes CONFIGS_LOADED and
     * before the update check. The download blocks the calling thread.
     */
    private fun preloadPortada() {
        Log.i(TAG, "preloadPortada()")
        val lstFeedsNT = ArrayList<Seccion>()
        val url = dbm.getConfig("url_seccionesv2")
        val lstCategorias = ArrayList<CategoriaSeccion>()
        // This is a synchronous download. The sections of every category that have a feedUrl get
        // their section rows saved, so the left menu lists each category's sections. The sections
        // list carries no articles (CategoriaSeccionParser reads none), so saveArticlesNT only
        // logs that it has nothing to save; the fronts load their articles from their feeds.
        val jdSecciones = JsonDownloader()

        jdSecciones.parser(CategoriaSeccionParser(lstCategorias, 1))
            .sync(url)
        if (!Utilities.isNullorEmptyList(lstCategorias)) {
            dbm.saveCategoriasSeccion(lstCategorias)
            // Categories whose lstSecciones is null count as empty. Only sections with a non-null
            // feedUrl are kept and saved.
            for (seccion in lstCategorias.flatMap { it.lstSecciones ?: emptyList() }) {
                if (seccion.feedUrl != null) {
                    lstFeedsNT.add(seccion)
                    dbm.saveArticlesNT(seccion.articulos, seccion.id)
                }
            }
            if (!Utilities.isNullorEmptyList(lstFeedsNT)) {
                dbm.saveSecciones(lstFeedsNT)
            }
        }
    }

    /**
     * Does anything only on API 33+, where POST_NOTIFICATIONS must be granted at runtime. Below
     * that, requiredStatus never includes PERMISSIONS_RESOLVED.
     */
    private fun processPermissions(context: Activity) {
        Log.d(TAG, "Process Permission: $status")

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val fragmentActivity = context as AppCompatActivity
            when {
                context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
                        PackageManager.PERMISSION_DENIED -> {
                    // The result arrives in the callback from initNotificationsPermissionLauncher.
                    // If that launcher was never registered, nothing is requested and
                    // PERMISSIONS_RESOLVED is never added.
                    requestNotificationsPermissionLauncher?.launch(Manifest.permission.POST_NOTIFICATIONS)
                }

                else -> {
                    // When the permission is already granted, the flag is added at once. Since
                    // configs are not loaded yet, this call cannot end the splash by itself.
                    status += STATUS.PERMISSIONS_RESOLVED.value
                    notifyStatusChange(context)
                }
            }
        }
    }

    /**
     * Returns true when a start message dialog is shown. In that case the caller does not call
     * notifyStatusChange; the dialog's response continues, kills or finishes the app instead.
     */
    private fun showUpdateDialog(context: Context): Boolean {
        val connection = false
        Log.i(TAG, "Alerta! " + "Appversion: " + "2.4.6" +
                " AppConfig Version: " + Utils.getDataManager(context).getConfig("app_version"))
        // Compares the version string in the code with the app_version config. When an update is
        // required, it only posts a notification on the breaking_news channel, and startup carries
        // on.
        if (Utils.isUpdateRequired("2.4.6", Utils.getDataManager(context).getConfig("app_version"))) {
            Log.w(TAG, "Alerta! isUpdateRequired = true")
            NotificationsManager.createNotification(context, context.resources.getString(R.string.app_name_gr),
                context.resources.getString(R.string.msg_update), "breaking_news",
                Utils.getDataManager(context).getConfig("pn_urlshare"))
        }
        val lstMsj = Utils.getDataManager(context).getMensajes()
        // At most one message is shown per start: the first one that shouldSendMsj accepts.
        for (msj in lstMsj) {
            if (DialogMensajeInicio.shouldSendMsj(context, msj, "2.4.6")) {
                // Response codes: 0 and unknown codes continue startup; 1 kills the app; 2 opens
                // the message URL and continues; 3 opens the URL and closes the splash without
                // continuing.
                DialogMensajeInicio.sendMessage(msj, context as FragmentActivity, object : DialogResponseListener {
                    override fun response(responseId: Int) {
                        when (responseId) {
                            0 -> {
                                notifyStatusChange(context as Activity)
                            }

                            1 -> {
                                App.KillApp()
                            }

                            2 -> {
                                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(msj.url)))
                                notifyStatusChange(context as Activity)
                            }

                            3 -> {
                                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(msj.url)))
                                finish(context as Activity)
                            }

                            else -> {
                                notifyStatusChange(context as Activity)
                            }
                        }
                    }

                }, context.resources.getString(R.string.app_name_gr), R.mipmap.ic_launcher)
                return true
            }
        }
        // connection is never reassigned, so reaching this point always returns false.
        return connection
    }

    /**
     * Decides whether push registration needs refreshing, based on the stored device model, device
     * id and FCM token.
     */
    private fun validateFCM(context: Context) {
        val tokenFCM = dbm.getConfig("pn_fcm_reg_token") //can be null
        val idDvic = dbm.getConfig("pn_id_disp") //can be null
        val dvcModel = dbm.getConfig("dvc_model")

        // On the first run only the current model is stored, and no token is requested on that
        // pass.
        if (Utilities.isNullorEmpty(dvcModel)) {
            dbm.saveConfig("dvc_model", Build.MODEL, true)
        } else if (!dvcModel.equals(Build.MODEL, ignoreCase = true)) {
            FirebaseApp.initializeApp(context)
            PushNotification.requestFCMToken(context)
        } else if (Utilities.isNullorEmpty(idDvic)) {
            if (Utilities.isNullorEmpty(tokenFCM)) {
                PushNotification.requestFCMToken(context)
            } else {
                PushNotification.configuraDispositivo(context, tokenFCM)
            }
        }
    }

    /**
     * Must be called while the activity is still being created, before start, as
     * registerForActivityResult requires. The result adds PERMISSIONS_RESOLVED whether or not the
     * permission was granted, so a denial does not block the splash.
     */
    fun initNotificationsPermissionLauncher(context: AppCompatActivity){
        requestNotificationsPermissionLauncher = context.registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { isGranted: Boolean ->
            status += STATUS.PERMISSIONS_RESOLVED.value
            notifyStatusChange(context)
        }
    }

    fun getStatus(): Int {
        return status
    }

    fun setStatus(status: Int) {
        this.status = status
    }

    /**
     * The order matters: configDownloader must exist before checkDebugStart reads its URL, and the
     * listeners are attached before getConfig is called at the end.
     */
    fun start(context: Activity, silent: Boolean = false) {
        Log.d(TAG, "start")
        // Picasso below uses the same OkHttp client, so images go through this disk cache instead
        // of an in-memory cache.
        HttpClient.setUpCache(File(context.cacheDir.path, "ok_http"))
        // Picasso allows its singleton to be set only once per process. On a later start, the
        // IllegalStateException is logged and the existing instance is kept.
        try {
            val picasso = Picasso.Builder(context)
                .memoryCache(Cache.NONE)
                .downloader(OkHttp3Downloader(HttpClient.invoke().client))
                .build()
            Picasso.setSingletonInstance(picasso)
        } catch (e: IllegalStateException){
            Log.e("MyApplicationContext", "Picasso "+e.message)
        }
        silentMode = silent
        // The database manager is reused across starts. StartupAds and ConfigDownloader are
        // rebuilt on each call.
        if(!::dbm.isInitialized) {
            dbm = DatabaseManager(context)
        }

        startupAds = StartupAds(dbm, silent)
        configDownloader = ConfigDownloader(context, dbm, startupAds, silent)

        // Updates the security provider used for TLS. A failure is only logged, and startup
        // continues.
        try { //Actualización de certificados
            ProviderInstaller.installIfNeeded(context)
        } catch (e: Exception) {
            Log.e(TAG, "Exception installing certificates update " + e.message)
        }

        checkDebugStart(context)
        processPermissions(context)
        FirebaseApp.initializeApp(context)
        initializeNotifications(context)

        // Once an ad is ready, the splash waits for it too: the requirement becomes 2 + 8 + 32 =
        // 42 on API 33+, and 8 + 32 = 40 below it.
        startupAds.adUpdateListener = StartupAds.AdUpdateListener {
            Log.i(TAG, "StartupAds.AdUpdateListener()")
            // Once an ad is ready, the splash also waits for it: the requirement becomes 2 + 8 +
            // 32 = 42 on API 33+, and 8 + 32 = 40 below it.
            requiredStatus = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                STATUS.PERMISSIONS_RESOLVED.value else 0) + STATUS.AD_READY.value +
                    STATUS.CONFIGS_LOADED.value
            status += STATUS.AD_READY.value
            notifyStatusChange(context)
        }

        // CONFIGS_LOADED is added before the section preload and the update check. A start message
        // dialog can therefore hold the splash even after the threshold is reached.
        configDownloader.onConfigsLoaded = ConfigDownloader.OnConfigsLoaded {
            Log.i(TAG, "ConfigDownloader.OnConfigsLoaded()")

            status += STATUS.CONFIGS_LOADED.value
            preloadPortada()

            // When a dialog is shown, its response handles the next step, so notifying here would
            // skip past it.
            if (!showUpdateDialog(context)) {
                notifyStatusChange(context)
            }
        }

        configDownloader.onConfigsError = ConfigDownloader.OnConfigsError {
            Log.e(TAG, "ConfigDownloader.OnConfigsError()")

            // The error dialog has to be shown on the main thread
            CoroutineScope(Dispatchers.Main).launch {
                // Shows the in-layout panel first. The blocking alert appears only when offline
                // use is not possible, so the two never offer conflicting choices.
                val canGoOffline = canGoOffline(context)
                val builder = AlertDialog.Builder(context)
                // Retry downloads the config again, and the same listeners handle the new outcome.
                // Close ends every activity in the task.
                if (!canGoOffline) {
                    builder.setTitle(context.getString(R.string.title_error_conexion))
                    builder.setCancelable(false)
                    builder.setMessage(context.getString(R.string.message_error_conexion))
                    builder.setNegativeButton(context.getString(R.string.splash_nc_retry)) { _, _ ->
                        configDownloader.getConfig(context)
                    }
                    builder.setPositiveButton(context.getString(R.string.splash_nc_close)) { _, _ -> context.finishAffinity() }
                    builder.show()
                }
            }
        }

        if (Connectivity.isOnline(context)) {
            Log.d(TAG, "conection available")
            configDownloader.getConfig(context)
        } else {
            Log.d(TAG, "no conection available")
            // Starting offline with earlier data lowers the requirement to 2. On API 33+, a
            // permission result arriving after this point can then end the splash; the offline
            // button ends it in any case.
            if (canGoOffline(context)) {
                Log.d(TAG, "can go offline")
                requiredStatus = STATUS.PERMISSIONS_RESOLVED.value
            } else {
                Log.d(TAG, "cant go offline")
            }
        }
    }
}
