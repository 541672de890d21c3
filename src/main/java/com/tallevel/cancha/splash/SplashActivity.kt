/*
 * Splash screen that shows today's weekday and date in uppercase in the Mexican locale, then
 * starts loading app data through AppStartup. When no city (idciudad) is stored it shows the
 * city-selection dialog instead of starting the load. Permission results are forwarded to
 * AppStartup's permission helper, and the two ad containers are destroyed with the activity.
 */
package com.tallevel.cancha.splash

import android.app.Activity
import android.os.Bundle
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import com.tallevel.cancha.R
import com.tallevel.cancha.fragments.DialogCityFragment
import com.tallevel.cancha.utils.Utils
import com.tallevel.grdroid.ads.AdvertisementNexus
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.utilerias.Utilities
import java.text.SimpleDateFormat
import java.util.Date

class SplashActivity : AppCompatActivity() {
    private fun showDialogCity() {
        Log.i(TAG, "Showing DialogCityFragment")
        val d: DialogFragment = DialogCityFragment.newInstance(false)
        d.setStyle(DialogFragment.STYLE_NO_TITLE, 0)
        d.show(supportFragmentManager, null)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        // One formatter is reused: "EEEE" yields the weekday name, then applyPattern switches it
        // to day, month name and year for the second line.
        val sdf = SimpleDateFormat("EEEE", Utils.LOCALE_MX)
        val date = Date()
        val fDay = sdf.format(date).uppercase(Utils.LOCALE_MX)
        sdf.applyPattern("d MMMM yyyy")
        val fDate = sdf.format(date).uppercase(Utils.LOCALE_MX)
        val tvDateSplash = findViewById<TextView>(R.id.tvDateSplash)
        // Safe call, because a layout without tvDateSplash simply skips the date instead of
        // crashing.
        tvDateSplash?.text = getString(R.string.splash_date, fDay, fDate)
        AppStartup.instance.initNotificationsPermissionLauncher(this)
        if (Utilities.isNullorEmpty(Utils.getDataManager(this).getConfig("idciudad"))) {
            showDialogCity()
        } else {
            startAppData(this)
        }
    }

    override fun onDestroy() {
        // Both ad containers are released before super.onDestroy while the views can still be
        // found.
        AdvertisementNexus.destroyNexus(findViewById<ViewGroup>(R.id.Load_rly_flipContainer))
        AdvertisementNexus.destroyNexus(findViewById<ViewGroup>(R.id.Load_lyt_adContainer))
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        AppStartup.instance.permission
            .onRequestPermissionsResult(this, requestCode, permissions, grantResults)
    }

    companion object {
        private const val TAG = "SplashActivity"

        /**
         * Same entry as startAppData, but passes true to AppStartup.start.
         */
        @JvmStatic
        fun reloadAppData(a: Activity) {
            Log.i(TAG, "reloadAppData()")
            AppStartup.instance.start(a, true)
        }

        @JvmStatic
        fun startAppData(a: Activity) {
            Log.i(TAG, "startAppData()")
            AppStartup.instance.start(a)
        }
    }
}
