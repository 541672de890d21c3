/*
 * Runs the app's first and later starts from SplashActivity. Each test picks a city in the dialog,
 * or cancels it, then waits for MainActivity or for the dialog or screen that blocks it. Outcomes
 * are checked through the stored config and data, the alert dialogs and notifications shown, and
 * the activities started. Some tests set the system property standin.down around a step so a
 * download fails, or remove the network, to reach the error and offline paths. The property is
 * cleared in a finally block so later steps are not affected.
 */
package com.tallevel.cancha.jobs

import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.tallevel.cancha.AppRun
import com.tallevel.cancha.NewInstallRunner
import com.tallevel.cancha.MainActivity
import com.tallevel.cancha.R
import com.tallevel.cancha.fragments.DialogCityFragment
import com.tallevel.cancha.splash.SplashActivity
import com.tallevel.cancha.utils.Utils
import com.tallevel.grdroid.grid.GRID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.security.Permission
import java.text.SimpleDateFormat
import java.util.Date

/** Job: first start, city choice and start-up (SplashActivity, DialogCityFragment, AppStartup, ConfigDownloader). */
@RunWith(NewInstallRunner::class)
class StartupTest {
    /**
     * Brings up the server the app downloads from before each test.
     */
    @Before
    fun server() = AppRun.server()

    /**
     * Taps the given city button in the splash's city dialog; fails with a null error if no dialog
     * is shown.
     */
    private fun chooseCity(splash: SplashActivity, button: Int) {
        AppRun.cityDialog(splash)!!.requireView().findViewById<View>(button).performClick()
    }

    /** Whether the app asked for MainActivity (takes the started intents). */
    private fun mainStarted(): Boolean =
        generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }.toList()
            .any { it.component?.className == MainActivity::class.java.name }

    /**
     * Returns the latest alert dialog only while it is showing and its title matches, otherwise
     * null.
     */
    private fun alert(title: String): AlertDialog? =
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?)?.takeIf { it.isShowing && shadowOf(it).title?.toString() == title }

    /**
     * Covers a new install: the date label, the city choice, and everything start-up stores before
     * the home front shows.
     */
    @Test
    fun firstStartChoosesCityAndOpensTheHomeFront() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val now = Date()
        // Weekday, then day, month name and year, all in the Mexican locale; the label shows this
        // uppercased.
        val date = SimpleDateFormat("EEEE", Utils.LOCALE_MX).format(now) + " " + SimpleDateFormat("d MMMM yyyy", Utils.LOCALE_MX).format(now)
        assertEquals(date.uppercase(Utils.LOCALE_MX), splash.findViewById<TextView>(R.id.tvDateSplash).text.toString())
        assertNotNull("city dialog", AppRun.cityDialog(splash))
        chooseCity(splash, R.id.Ciudad_btn_mty)
        val dm = Utils.getDataManager(splash)
        // The Monterrey button stores its city id before any download starts.
        assertEquals("2", dm.getConfig("idciudad"))

        // Waits for MainActivity to open.
        val main = AppRun.waitMain(splash)
        assertNotNull("MainActivity opened", main)
        assertTrue(AppRun.screenTexts().toString(), AppRun.texts(main!!.window.decorView).any { it.contains(AppRun.HOME) })
        // The app data the start-up fetched: Monterrey's config, styles of its version, ad config,
        // cifras control, teams, GRID and the sections.
        assertEquals("81 8150 3300", dm.getConfig("telefonocontacto"))
        assertTrue(dm.hasStyles())
        assertEquals("4", dm.getConfig("style_last_version"))
        assertTrue(dm.hasAdConfigs())
        assertEquals("Liga MX", Utils.getCtrlCifra("Liga MX")?.nombre)
        assertEquals("112", Utils.getTeamId("Cóndores"))
        assertTrue(GRID.getStoredGRID(main).isNotEmpty())
        assertEquals("Fútbol", dm.getSeccionLite(2)?.name)
    }

    /**
     * A second splash after a completed first start must find the city already stored and go
     * straight on.
     */
    @Test
    fun secondStartSkipsTheCityDialog() {
        val first = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        chooseCity(first, R.id.Ciudad_btn_mty)
        assertNotNull(AppRun.waitMain(first))

        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertEquals(null, AppRun.cityDialog(splash))
        assertNotNull("MainActivity opened again", AppRun.waitMain(splash))
    }

    @Test
    fun failedConfigDownloadShowsTheErrorDialogAndRetrySucceeds() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Set before the city is chosen so the config download started by that choice is affected
        // by it.
        System.setProperty("standin.down", "/config/")
        try {
            chooseCity(splash, R.id.Ciudad_btn_mty)
            // allowPermissions is called on each poll rather than once, since the wait covers the
            // whole start-up up to the error dialog.
            AppRun.idleUntil(20.0) { AppRun.allowPermissions(splash); alert("Error de conexión") != null }
        } finally {
            System.clearProperty("standin.down")
        }
        val dialog = alert("Error de conexión")
        assertNotNull("connection error dialog", dialog)
        // Start-up must stop at the error dialog without asking for MainActivity.
        assertFalse(mainStarted())
        // In this dialog the negative button starts the retry, now without the failing property.
        dialog!!.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertNotNull("MainActivity after retry", AppRun.waitMain(splash))
    }

    @Test
    fun startupMessageCanOpenItsLinkAndGoOnAndANewerVersionIsNoticed() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        chooseCity(splash, R.id.Ciudad_btn_gdl)
        // Guadalajara's config carries a message for this version, with a link.
        AppRun.idleUntil(30.0) { AppRun.allowPermissions(splash); alert("Cancha") != null }
        val dialog = alert("Cancha")
        assertNotNull("start-up message", dialog)
        assertEquals("Nuevo en Cancha Guadalajara: la calculadora de Liguilla.", shadowOf(dialog).message.toString())
        assertFalse(mainStarted())
        dialog!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        var link: Intent? = null
        AppRun.idleUntil(5.0) {
            // Started intents are drained until one with ACTION_VIEW appears; once found it is
            // kept by the elvis so later polls stop looking.
            link = link ?: shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW }
            link != null
        }
        assertEquals("http://127.0.0.1:8089/web/liguilla.html", link?.dataString)
        // The message only opens the link; start-up must still go on to MainActivity afterwards.
        assertNotNull("MainActivity after the message", AppRun.waitMain(splash))
        // Guadalajara's config also names a newer app version: the update notice.
        val nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)
        assertTrue(shadowOf(nm).allNotifications.any {
            it.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString() == "Hay una nueva versión de la aplicación disponible."
        })
    }

    @Test
    fun offlineStartAfterAnEarlierOpenContinuesWithStoredContent() {
        val first = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        chooseCity(first, R.id.Ciudad_btn_mty)
        assertNotNull(AppRun.waitMain(first))

        val cm = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network info the second start sees itself as offline, while the first
        // start's downloaded content is still stored.
        shadowOf(cm).setActiveNetworkInfo(null)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // The predicate is always false, so this idles the full 2 seconds and the splash has time
        // to settle on its no-connection screen.
        AppRun.idleUntil(2.0) { AppRun.allowPermissions(splash); false }
        assertEquals(View.VISIBLE, splash.findViewById<View>(R.id.container_nc).visibility)
        assertEquals("Sin conexión", splash.findViewById<TextView>(R.id.txt_error_title).text.toString())
        assertEquals(View.VISIBLE, splash.findViewById<View>(R.id.btn_opcn_offline).visibility)
        assertFalse(mainStarted())
        // The offline option goes on with stored content instead of downloading.
        splash.findViewById<View>(R.id.btn_opcn_offline).performClick()
        assertNotNull("MainActivity from stored content", AppRun.waitMain(splash))
    }

    @Test
    fun cancellingTheCityDialogLeavesTheApp() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // The dialog is taken before the security manager is installed, so only the cancel path
        // runs under it.
        val dialog = AppRun.cityDialog(splash)!!.requireDialog()
        var exit: Int? = null
        // Leaving the app ends the process (System.exit); the test stops it there.
        System.setSecurityManager(object : SecurityManager() {
            // Every other permission check is allowed, so only System.exit is intercepted.
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(status: Int) {
                // Records the exit status and throws instead of ending the test process.
                exit = status
                throw SecurityException("exit")
            }
        })
        try {
            dialog.cancel()
            // The exit runs on the main looper while it idles, so the SecurityException thrown
            // there is caught and ignored here.
            try {
                shadowOf(Looper.getMainLooper()).idle()
            } catch (e: SecurityException) {
            }
        } finally {
            // Restored in finally so the remaining tests run without the intercepting manager.
            System.setSecurityManager(null)
        }
        assertEquals(0, exit)
        // Cancelling must leave no city stored, so the next start asks again.
        assertFalse(Utils.getDataManager(splash).getConfig("idciudad").isNotEmpty())
    }
}
