package com.tallevel.cancha.jobs

import android.view.View
import com.tallevel.cancha.AppRun
import com.tallevel.cancha.MainActivity
import com.tallevel.cancha.R
import com.tallevel.cancha.fragments.DialogCityFragment
import com.tallevel.cancha.splash.SplashActivity
import com.tallevel.cancha.utils.Utils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Job: first start, city choice and start-up (SplashActivity, DialogCityFragment, AppStartup, ConfigDownloader). */
@RunWith(RobolectricTestRunner::class)
class StartupTest {
    @Before
    fun server() = AppRun.server()

    @Test
    fun firstStartChoosesCityAndOpensTheHomeFront() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val city = splash.supportFragmentManager.fragments.filterIsInstance<DialogCityFragment>().single()
        city.requireView().findViewById<View>(R.id.Ciudad_btn_mty).performClick()
        assertEquals("2", Utils.getDataManager(splash).getConfig("idciudad"))

        var main: MainActivity? = null
        AppRun.idleUntil(30.0) {
            AppRun.allowPermissions(splash)
            main = main ?: AppRun.next(MainActivity::class.java)
            main != null && AppRun.screenTexts().any { it.contains("Tigres golea a Cóndores") }
        }
        assertNotNull("MainActivity opened", main)
        assertTrue(AppRun.screenTexts().toString(), AppRun.screenTexts().any { it.contains("Tigres golea a Cóndores") })
    }
}
