/*
 * Three tests on a fresh install: the contact screen's call, mail, privacy and share intents, the
 * app tour list, and a city change in settings. Started intents are taken from the application's
 * shadow by started(), so each tap's intent is checked right after the tap. confirm() presses the
 * positive button of the latest dialog. Partway through, activities are registered in the shadow
 * package manager to move from the "no app" branch to the "installed app" branch. The last test
 * follows the restart through SplashActivity to a new main activity.
 */
package com.tallevel.cancha.jobs

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.tallevel.cancha.AppRun
import com.tallevel.cancha.NewInstallRunner
import com.tallevel.cancha.R
import com.tallevel.cancha.activities.SettingsActivity
import com.tallevel.cancha.fragments.ContactanosFragment
import com.tallevel.cancha.splash.SplashActivity
import com.tallevel.cancha.utils.Utils
import com.tallevel.grshare.ComunidadesActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

/** Jobs: contact (ContactanosFragment), the app tour (AppTourFragment) and settings (SettingsActivity, city change). */
@RunWith(NewInstallRunner::class)
class ContactTourSettingsTest {
    @Before
    fun server() = AppRun.server()

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * nextStartedActivity removes the intent it returns and gives null when nothing was started,
     * so each call sees the next intent.
     */
    private fun started(): Intent? = shadowOf(app).nextStartedActivity

    /** The user answers "Sí" in the dialog on screen. */
    private fun confirm() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppRun.idleUntil(0.5)
    }

    @Test
    fun contactBuildsItsCallMailPrivacyAndShareIntents() {
        val main = AppRun.startMain()
        AppRun.openTool(main, "Contáctanos")
        // The wait's result is not asserted; single() below throws unless there is exactly one
        // ContactanosFragment.
        AppRun.idleUntil(3.0) { main.supportFragmentManager.fragments.any { it is ContactanosFragment && it.view != null } }
        val screen = main.supportFragmentManager.fragments.filterIsInstance<ContactanosFragment>().single().requireView()

        // Calls: the dialer opens with Monterrey's numbers once the user confirms.
        screen.findViewById<View>(R.id.TxtTelAnunciarte).performClick()
        confirm()
        // The dial intent is started only after the confirmation dialog, and it carries the
        // advertising number as tel data.
        started()!!.let { assertEquals(Intent.ACTION_DIAL, it.action); assertEquals("tel:81 8150 3310", it.dataString) }
        screen.findViewById<View>(R.id.TxtTelAyuda).performClick()
        confirm()
        assertEquals("tel:81 8150 3300", started()!!.dataString)

        // E-mail: with no mail app the user is told so; with one, it gets the message to the contact address.
        AppRun.tapText(screen, "Envíanos tus comentarios")
        // No activity handles mail yet, so the app shows its "no apps" dialog instead of starting
        // anything.
        assertTrue(AppRun.screenTexts().contains("No se encontraron apps"))
        // The dialog is dismissed, so it is not taken as the latest dialog later.
        ShadowDialog.getLatestDialog().dismiss()
        val mailApp = ComponentName("org.example.mail", "org.example.mail.Compose")
        shadowOf(app.packageManager).addActivityIfNotPresent(mailApp)
        // A filter for SENDTO with the mailto scheme lets intent resolution find the registered
        // compose activity.
        shadowOf(app.packageManager).addIntentFilterForActivity(mailApp, IntentFilter(Intent.ACTION_SENDTO).apply { addDataScheme("mailto") })
        AppRun.tapText(screen, "Envíanos tus comentarios")
        @Suppress("DEPRECATION")
        val mail = started()!!.also { assertEquals(Intent.ACTION_CHOOSER, it.action) }.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The wrapped mail intent is sent to the resolved mail app by its component.
        assertEquals(mailApp, mail.component)
        assertArrayEquals(arrayOf("contacto.mty@cancha.example"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL))
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT)!!.startsWith("Comentarios: "))
        AppRun.tapText(screen, "Cartas a")
        @Suppress("DEPRECATION")
        val letter = started()!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertArrayEquals(arrayOf("cartas.mty@cancha.example"), letter.getStringArrayExtra(Intent.EXTRA_EMAIL))

        // The privacy notice opens in the browser tab.
        AppRun.tapText(screen, "Aviso de privacidad")
        assertEquals("http://127.0.0.1:8089/web/privacidad.html", started()!!.dataString)

        // Sharing the app hands the share screen the app's link.
        AppRun.tapText(screen, "Recomienda la aplicación")
        var share: Intent? = null
        // The share screen starts asynchronously, so the test polls for up to five seconds and
        // keeps the first intent found.
        assertTrue(AppRun.idleUntil(5.0) { share = share ?: started(); share != null })
        assertEquals(ComunidadesActivity::class.java.name, share!!.component?.className)
        // The link travels in the SHARE_CONTENT bundle under SHARE_URL.
        assertEquals("http://127.0.0.1:8089/web/apps.html", share!!.getBundleExtra("SHARE_CONTENT")?.getString("SHARE_URL"))
    }

    @Test
    fun appTourListsTheOtherAppsAndOpensOneOrItsStorePage() {
        val main = AppRun.startMain()
        AppRun.openTool(main, "Nuestras apps")
        var found: androidx.recyclerview.widget.RecyclerView? = null
        assertTrue(AppRun.idleUntil(10.0) {
            found = main.findViewById(R.id.apptour_lst_main)
            (found?.adapter?.itemCount ?: 0) > 0
        })
        val list = found!!
        // A false condition just runs half a second of frames, so the rows are laid out before
        // their children are read.
        AppRun.frames(main, 0.5) { false }
        // The app itself is left out of the stand-in's list.
        assertEquals(listOf("Cancha Fantasy", "Quiniela Cancha"),
            (0 until list.childCount).map { list.getChildAt(it).findViewById<android.widget.TextView>(R.id.apptour_txt_title).text.toString() })

        // Not installed: the store page opens.
        AppRun.tapText(list, "Cancha Fantasy")
        // With no activity for the app's package, the tap opens a VIEW intent for the app's store
        // page anchor.
        started()!!.let { assertEquals(Intent.ACTION_VIEW, it.action); assertEquals("http://127.0.0.1:8089/web/apps.html#fantasy", it.dataString) }
        // Installed: the app itself opens.
        val quiniela = ComponentName("com.tallevel.canchaquiniela", "com.tallevel.canchaquiniela.Main")
        shadowOf(app.packageManager).addActivityIfNotPresent(quiniela)
        // A launcher activity registered for the package makes the app count as installed, so the
        // next tap starts that component.
        shadowOf(app.packageManager).addIntentFilterForActivity(quiniela,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        AppRun.tapText(list, "Quiniela Cancha")
        assertEquals(quiniela, started()!!.component)
    }

    @Test
    fun changingTheCityInSettingsRestartsOnThatCitysConfig() {
        val main = AppRun.startMain()
        AppRun.openTool(main, "Configuración")
        val settings = AppRun.next(SettingsActivity::class.java)
        assertNotNull(settings)
        settings!!.findViewById<View>(R.id.Ciudad_btn_gdl).performClick()
        // The city config changes to "3" as soon as the button is clicked.
        assertEquals("3", Utils.getDataManager(app).getConfig("idciudad"))
        // Both the main and settings activities finish, because the app restarts.
        assertTrue(main.isFinishing && settings.isFinishing)

        // The app starts again from the splash, on Guadalajara's config.
        var splash: SplashActivity? = null
        AppRun.idleUntil(3.0) { splash = splash ?: AppRun.next(SplashActivity::class.java); splash != null }
        assertNotNull(splash)
        // Guadalajara's config greets with its own start-up message.
        var message: android.app.AlertDialog? = null
        assertTrue(AppRun.idleUntil(30.0) {
            // Permissions are granted on every poll, in case the splash asks for them while it
            // loads.
            AppRun.allowPermissions(splash!!)
            // Only a platform AlertDialog that is showing counts as the start-up message.
            message = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }
            message != null
        })
        assertEquals("Nuevo en Cancha Guadalajara: la calculadora de Liguilla.", shadowOf(message).message.toString())
        // The negative button closes the message, so the splash can go on to the main activity.
        message!!.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick()
        val restarted = AppRun.waitMain(splash!!)
        AppRun.openTool(restarted, "Contáctanos")
        // The contact screen must show Guadalajara's phone number, which proves the restarted app
        // uses the new city's config.
        assertTrue(AppRun.screenTexts().toString(), AppRun.idleUntil(3.0) { AppRun.screenTexts().any { it.contains("33 3600 1200") } })
    }
}
