package com.tallevel.cancha

import android.app.Application
import android.content.Intent
import com.tallevel.cancha.splash.AppStartup
import com.tallevel.grdroid.log.Log

/**
 * Registers ActivityLiveCycleListener (once: its count is shared) and keeps AppStartup's
 * foreground flag current. When the app comes back after the splash finished in the background,
 * MainActivity is opened then, as AppStartup.openMain would have done.
 */
class MyApplicationContext : Application(), AppStateListener {

    /**
     * The splash's AppStartup drops its singleton reference before its pending openMain runs, so
     * the instance seen when the app left is kept here until it comes back.
     */
    private var startup: AppStartup? = null

    override fun onCreate() {
        super.onCreate()
        registerActivityLifecycleCallbacks(ActivityLiveCycleListener(this))
    }

    override fun onAppBackground() {
        Log.i(TAG, "onAppBackground()")
        startup = AppStartup.self
        startup?.foreground = false
    }

    override fun onAppForeGround() {
        Log.i(TAG, "onAppForeGround()")
        val s = startup ?: AppStartup.self ?: return
        startup = null
        s.foreground = true
        if (s.shouldOpenMain && !s.silentMode) {
            s.shouldOpenMain = false
            // CLEAR_TASK also closes the splash left waiting, as openMain's finish would have.
            startActivity(
                Intent(this, MainActivity::class.java)
                    .putExtra("keySplash", true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            )
        }
    }

    companion object {
        private const val TAG = "MyApplicationContext"
    }
}
