package com.tallevel.cancha.jobs

import android.app.Activity
import android.app.NotificationManager
import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.core.app.NotificationCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.messaging.RemoteMessage
import com.tallevel.cancha.AppRun
import com.tallevel.cancha.MainActivity
import com.tallevel.cancha.R
import com.tallevel.cancha.activities.AlertasEquiposActivity
import com.tallevel.cancha.activities.DetailActivity
import com.tallevel.cancha.activities.TestPNActivity
import com.tallevel.cancha.fcm.FCMMessagingService
import com.tallevel.cancha.fragments.CustomAlertFragment
import com.tallevel.cancha.fragments.DialogCityFragment
import com.tallevel.cancha.fragments.PushConfigFragment
import com.tallevel.cancha.splash.SplashActivity
import com.tallevel.cancha.utils.Utils
import com.tallevel.grdroid.media.Audio
import com.tallevel.grdroid.media.PlaybackService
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.HttpURLConnection
import java.net.URL

/**
 * Job: push alerts, their settings and incoming push messages (FCMMessagingService, PushNotification,
 * PushConfigFragment, AlertasEquiposActivity + DialogAlertaOpciones, CustomAlertFragment, TestPNActivity).
 * Firebase can't issue a token here (no Play services), so each test hands the app its token as Firebase does:
 * through the messaging service's onNewToken, when the app process starts.
 */
@RunWith(NewInstallRunner::class)
class PushTest {
    @Before
    fun server() = AppRun.server()

    @Test
    fun deviceRegistersAndATeamAlertIsStoredThenRemoved() {
        val main = Ui.firstStart("token-equipos")
        val dbm = Utils.getDataManager(main)
        val idDisp = dbm.getConfig("pn_id_disp")
        // Registration also switched news alerts on and sent the whole-week period.
        AppRun.idleUntil(5.0) { standinSettings(idDisp).contains("breakingNews habilitado=\"1\"") }
        assertTrue(standinSettings(idDisp), standinSettings(idDisp).contains(
            "<tiempo dias=\"127\" horaInicial=\"00:00:01\" horaFinal=\"23:59:00\"/><habilitado estado=\"1\"/><breakingNews habilitado=\"1\"/>"))

        // The push tool's long press shows the device's push registration.
        Ui.showTool(main, "Alertas").performLongClick()
        val test = AppRun.next(TestPNActivity::class.java)
        assertNotNull(test)
        assertTrue(AppRun.screenTexts().toString(), AppRun.screenTexts().any { it.contains("token-equipos") && it.contains(idDisp) })
        test!!.finish()

        Ui.openTool(main, "Alertas")
        val config = pushConfig(main)
        Ui.tapText(config.requireView(), "Alertas por equipo")
        var equipos: AlertasEquiposActivity? = null
        AppRun.idleUntil(10.0) {
            equipos = equipos ?: AppRun.next(AlertasEquiposActivity::class.java)
            equipos?.let { Ui.findText(it.window.decorView, "Liga MX") } != null
        }
        Ui.tapText(equipos!!.findViewById(R.id.rv_ligas), "Liga MX")
        AppRun.idleUntil(5.0) { Ui.findText(equipos!!.findViewById(R.id.equipos_container), "Tigres") != null }
        val tigres = (Ui.findText(equipos!!.findViewById(R.id.equipos_container), "Tigres")!!.parent as View)
            .findViewById<CompoundButton>(R.id.switch_equipo)
        tigres.isPressed = true
        tigres.performClick()
        // The league's own options: goals (2) and red cards (4) make the alert code 6.
        AppRun.idleUntil(3.0) { windowText("Goles") != null }
        (windowText("Goles")!!.parent as ViewGroup).getChildAt(1).performClick()
        (windowText("Expulsiones")!!.parent as ViewGroup).getChildAt(1).performClick()
        Ui.tapText(windowText("Guardar")!!.rootView, "Guardar")
        assertTrue(standinSettings(idDisp), AppRun.idleUntil(5.0) { standinSettings(idDisp).contains("<equipo id=\"101\" comentarios=\"6\"/>") })

        // Switching the team off removes its alert.
        tigres.isPressed = true
        tigres.performClick()
        assertTrue(standinSettings(idDisp), AppRun.idleUntil(5.0) { standinSettings(idDisp).contains("<equipos></equipos>") })
    }

    @Test
    fun customAlertIsCheckedStoredReadBackAndDeleted() {
        val main = Ui.firstStart("token-personalizada")
        val idDisp = Utils.getDataManager(main).getConfig("pn_id_disp")
        Ui.openTool(main, "Alertas")
        Ui.tapText(pushConfig(main).requireView(), "Agregar alerta")
        AppRun.idleUntil(3.0) { main.supportFragmentManager.fragments.any { it is CustomAlertFragment } }
        val form = main.supportFragmentManager.fragments.filterIsInstance<CustomAlertFragment>().single().requireView()

        // Without keywords nothing is sent.
        form.findViewById<View>(R.id.btn_confirm).performClick()
        assertEquals("Escribe una palabra.", ShadowToast.getTextOfLatestToast())
        // An end hour before the start hour is refused.
        form.findViewById<EditText>(R.id.et_search_criteria).setText("Salcedo & Tri")
        form.findViewById<View>(R.id.txt_end_time).performClick()
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply {
            updateTime(7, 30)
            getButton(TimePickerDialog.BUTTON_POSITIVE).performClick()
        }
        form.findViewById<View>(R.id.btn_confirm).performClick()
        assertEquals("La hora final debe ser posterior a la inicial.", ShadowToast.getTextOfLatestToast())
        assertFalse(standinSettings(idDisp).contains("<alerta "))

        form.findViewById<View>(R.id.txt_end_time).performClick()
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply {
            updateTime(21, 0)
            getButton(TimePickerDialog.BUTTON_POSITIVE).performClick()
        }
        // For one day only (AlertDurationDialog).
        form.findViewById<View>(R.id.txt_custom_alert_duration).performClick()
        AppRun.idleUntil(2.0) { ShadowDialog.getLatestDialog() is androidx.appcompat.app.AlertDialog }
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).listView.apply { performItemClick(this, 0, 0) }
        assertEquals("1 Día", form.findViewById<TextView>(R.id.txt_custom_alert_duration).text)
        form.findViewById<View>(R.id.btn_confirm).performClick()
        assertTrue(AppRun.idleUntil(5.0) { ShadowToast.getTextOfLatestToast() == "La alerta se guardó." })
        assertTrue(standinSettings(idDisp), standinSettings(idDisp).contains("criterio=\"Salcedo &amp; Tri\""))
        val tomorrow = java.text.SimpleDateFormat("M/d/yyyy", java.util.Locale.US).format(java.util.Date(System.currentTimeMillis() + 86_400_000))
        assertTrue(standinSettings(idDisp), standinSettings(idDisp).contains("fechaFinal=\"$tomorrow 9:00:00 PM\""))

        // Back on the alerts screen, the alert is read back from the stand-in.
        val config = pushConfig(main)
        AppRun.idleUntil(5.0) { Ui.findText(config.requireView(), "Salcedo & Tri") != null }
        val row = Ui.findText(config.requireView(), "\"Salcedo & Tri\"")
        assertNotNull(AppRun.screenTexts().toString(), row)
        // Deleting it removes it at the stand-in.
        val item = generateSequence(row as View) { it.parent as? View }.first { it.findViewById<View>(R.id.btn_delete_alert) != null }
        item.findViewById<View>(R.id.btn_delete_alert).performClick()
        assertTrue(standinSettings(idDisp), AppRun.idleUntil(5.0) { !standinSettings(idDisp).contains("<alerta ") })
        assertTrue(Ui.findText(config.requireView(), "Salcedo & Tri") == null)
    }

    @Test
    fun breakingNewsPushPostsItsNotificationWhichOpensTheArticle() {
        Ui.firstStart()
        Ui.deliver("id" to "7001", "tpo" to "bkn", "not" to "1002", "sec" to "1", "msg" to "Última hora",
            "rsm" to "Rayos remonta en el último minuto", "img" to "http://127.0.0.1:8089/files/img/notas/1002.png", "snd" to "a.aiff")
        val n = Ui.notification(7001)
        assertEquals(FCMMessagingService.CHANNEL_BN, n.channelId)
        assertEquals("Última hora", n.extras.getString(NotificationCompat.EXTRA_TITLE))
        assertEquals("Rayos remonta en el último minuto", n.extras.getCharSequence(NotificationCompat.EXTRA_TEXT).toString())

        Ui.tap(n)
        var detail: DetailActivity? = null
        assertTrue(AppRun.screenTexts().toString(), AppRun.idleUntil(20.0) {
            detail = detail ?: AppRun.next(DetailActivity::class.java)
            detail != null && AppRun.screenTexts().any { it.contains("Rayos") }
        })
        println(AppRun.screenTexts())
    }

    @Test
    fun webAndAudioPushesOpenThePageAndThePlayer() {
        Ui.firstStart()
        Ui.deliver("id" to "7002", "tpo" to "mmd", "itp" to "5", "pdo" to "0", "msg" to "Mira la tabla",
            "rsm" to "Así va la Liga MX", "web" to "http://127.0.0.1:8089/web/apps.html")
        Ui.tap(Ui.notification(7002))
        val web = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals("http://127.0.0.1:8089/web/apps.html", web?.dataString)

        Ui.deliver("id" to "7003", "tpo" to "mmd", "itp" to "4", "msg" to "Escucha la nota", "rsm" to "Tigres golea",
            "trk" to "http://127.0.0.1:8089/files/audio/nota_1001.wav", "img" to "")
        val audio = Ui.notification(7003)
        assertEquals("Escucha la nota", audio.extras.getString(NotificationCompat.EXTRA_TITLE))
        Ui.tap(audio)
        val service = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        assertEquals(PlaybackService::class.java.name, service?.component?.className)
        @Suppress("DEPRECATION")
        val played = service!!.getParcelableArrayListExtra<Audio>("lstAudioUrls")
        assertEquals("http://127.0.0.1:8089/files/audio/nota_1001.wav", played?.single()?.urlAudio)
    }

    @Test
    fun messagesFromTopicsOrOfUnknownTypePostNothing() {
        val service = Robolectric.setupService(FCMMessagingService::class.java)
        // A message sent to a topic, not to this device.
        service.onMessageReceived(RemoteMessage(android.os.Bundle().apply {
            putString("from", "/topics/noticias")
            putString("id", "7004"); putString("tpo", "bkn"); putString("not", "1002"); putString("msg", "Noticia")
        }))
        service.onMessageReceived(Ui.message("id" to "7005", "tpo" to "xyz", "msg" to "Otro"))
        service.onMessageReceived(Ui.message())
        val nm = RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertEquals(0, shadowOf(nm).allNotifications.size)
    }

    private fun pushConfig(main: MainActivity): PushConfigFragment {
        var f: PushConfigFragment? = null
        AppRun.idleUntil(10.0) {
            f = main.supportFragmentManager.fragments.filterIsInstance<PushConfigFragment>().lastOrNull()
            f?.view?.findViewById<View>(R.id.Push_lyt_main)?.isShown == true
        }
        return f ?: throw AssertionError("no alerts screen: " + AppRun.screenTexts())
    }

    private fun windowText(text: String): TextView? = AppRun.rootViews().reversed().firstNotNullOfOrNull { Ui.findText(it, text) }

    /** What the stand-in's push service answers for the device's settings. */
    private fun standinSettings(idDisp: String): String {
        val c = URL("http://127.0.0.1:8089/pn/ObtenerAlertasConfiguradas").openConnection() as HttpURLConnection
        c.doOutput = true
        c.outputStream.use { it.write("idDispositivo=$idDisp&idAplicacion=1".toByteArray()) }
        return c.inputStream.use { String(it.readBytes()) }
    }
}

/** Test support shared by this job's tests: starting the app as a user does and reaching the tool menu. */
internal object Ui {
    /**
     * A new user's first start, Monterrey chosen, up to the home front. With [fcmToken], Firebase issues the
     * app its token as the process starts, and the home screen opens once the device has registered.
     */
    fun firstStart(fcmToken: String? = null): MainActivity {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        if (fcmToken != null) Robolectric.setupService(FCMMessagingService::class.java).onNewToken(fcmToken)
        splash.supportFragmentManager.fragments.filterIsInstance<DialogCityFragment>().single()
            .requireView().findViewById<View>(R.id.Ciudad_btn_mty).performClick()
        val dbm = Utils.getDataManager(splash)
        return waitMain(splash) { fcmToken == null || !dbm.getConfig("pn_id_disp").isNullOrEmpty() }
    }

    /** Waits while the splash starts the app, up to the home front (MainActivity is created once [ready] holds). */
    fun waitMain(splash: SplashActivity, ready: () -> Boolean = { true }): MainActivity {
        var main: MainActivity? = null
        AppRun.idleUntil(40.0) {
            AppRun.allowPermissions(splash)
            if (ready()) main = main ?: AppRun.next(MainActivity::class.java)
            main != null && AppRun.screenTexts().any { it.contains("Tigres golea a Cóndores") }
        }
        return main ?: throw AssertionError("MainActivity did not open: " + AppRun.screenTexts())
    }

    fun message(vararg data: Pair<String, String>): RemoteMessage =
        RemoteMessage.Builder("x@fcm.googleapis.com").setMessageId(System.nanoTime().toString()).setData(mapOf(*data)).build()

    /** Firebase delivers a data message to the app's messaging service. */
    fun deliver(vararg data: Pair<String, String>) =
        Robolectric.setupService(FCMMessagingService::class.java).onMessageReceived(message(*data))

    fun notification(id: Int): android.app.Notification {
        val nm = RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        return shadowOf(nm).getNotification(id) ?: throw AssertionError("no notification $id: " + shadowOf(nm).allNotifications)
    }

    /** The user taps the notification: the system starts the activity its intent names. */
    fun tap(n: android.app.Notification): MainActivity {
        val intent: Intent = shadowOf(n.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, intent.component?.className)
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        AppRun.idleUntil(1.0)
        return main
    }

    /** Opens the tools drawer with its header button and taps the tool named [name]. */
    fun openTool(main: MainActivity, name: String) {
        assertTrue("'$name' is tappable", showTool(main, name).performClick())
        // The drawer slides shut over the tool's screen.
        frames(main, 3.0) { !main.findViewById<View>(R.id.rv_menu_options).isShown }
    }

    /** Opens the tools drawer and scrolls it, as a user does, until the tool named [name] shows; returns its row. */
    fun showTool(main: MainActivity, name: String): View {
        val rv = main.findViewById<RecyclerView>(R.id.rv_menu_options)
        val drawer = main.findViewById<androidx.drawerlayout.widget.DrawerLayout>(R.id.drawer)
        if (!drawer.isDrawerOpen(androidx.core.view.GravityCompat.END)) {
            // A drawer still sliding shut settles first; the user taps once it is fully open.
            frames(main, 2.0) { !rv.isShown }
            main.findViewById<View>(R.id.Header_btn_tools).performClick()
            frames(main, 5.0) { drawer.isDrawerOpen(androidx.core.view.GravityCompat.END) }
        }
        for (i in 0 until 10) {
            if (findText(rv, name) != null) break
            rv.scrollBy(0, rv.height / 2)
            frames(main, 0.2) { false }
        }
        var v: View? = findText(rv, name) ?: throw AssertionError("no tool '$name': " + AppRun.screenTexts())
        while (v != null && !v.isClickable) v = v.parent as? View
        return v!!
    }

    /**
     * Runs the main looper and draws the activity's window as the display would, so that animations driven by
     * drawing (the drawer's slide) move on, until [done] holds.
     */
    fun frames(activity: Activity, seconds: Double, done: () -> Boolean): Boolean = AppRun.idleUntil(seconds) {
        val d = activity.window.decorView
        d.draw(Canvas(Bitmap.createBitmap(d.width.coerceAtLeast(1), d.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)))
        done()
    }

    fun findText(root: View, text: String): TextView? {
        if (root is TextView && root.isShown && root.text.toString().contains(text)) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) findText(root.getChildAt(i), text)?.let { return it }
        return null
    }

    /** Taps the nearest clickable view around the text, as a finger on it would. */
    fun tapText(root: View, text: String) {
        var v: View? = findText(root, text) ?: throw AssertionError("no '$text' on screen: " + AppRun.screenTexts())
        while (v != null && !v.isClickable) v = v.parent as? View
        assertTrue("'$text' is tappable", v != null && v.performClick())
    }
}
