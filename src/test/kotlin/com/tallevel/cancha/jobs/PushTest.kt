/*
 * Covers the app's push side on a new install: device registration, team and keyword alerts stored
 * by the server's push endpoints, and incoming FCM messages that become notifications opening an
 * article, a web page or the audio player. Tests that need a device start MainActivity with their
 * own token and read back the device id the app saved under "pn_id_disp". They then check the
 * server's copy of its settings through standinSettings, a form-encoded POST. Messages go in
 * through AppRun.deliver and are found again by their id. Saving and reading back go over HTTP, so
 * UI steps wait with AppRun.idleUntil before checking.
 */
package com.tallevel.cancha.jobs

import android.app.NotificationManager
import android.app.TimePickerDialog
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.RemoteMessage
import com.tallevel.cancha.AppRun
import com.tallevel.cancha.NewInstallRunner
import com.tallevel.cancha.MainActivity
import com.tallevel.cancha.R
import com.tallevel.cancha.activities.AlertasEquiposActivity
import com.tallevel.cancha.activities.DetailActivity
import com.tallevel.cancha.activities.TestPNActivity
import com.tallevel.cancha.fcm.FCMMessagingService
import com.tallevel.cancha.fragments.CustomAlertFragment
import com.tallevel.cancha.fragments.PushConfigFragment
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
    /**
     * Every test talks to the server, for registration, alert settings or the targets of the
     * pushes.
     */
    @Before
    fun server() = AppRun.server()

    @Test
    fun deviceRegistersAndATeamAlertIsStoredThenRemoved() {
        // This token is searched for later on the TestPNActivity screen.
        val main = AppRun.startMain("token-equipos")
        val dbm = Utils.getDataManager(main)
        // Every server query below is keyed on this device id.
        val idDisp = dbm.getConfig("pn_id_disp")
        // Registration also switched news alerts on and sent the whole-week period.
        AppRun.idleUntil(5.0) { standinSettings(idDisp).contains("breakingNews habilitado=\"1\"") }
        // The three elements must appear next to each other, in this order, for contains to match.
        assertTrue(standinSettings(idDisp), standinSettings(idDisp).contains(
            "<tiempo dias=\"127\" horaInicial=\"00:00:01\" horaFinal=\"23:59:00\"/><habilitado estado=\"1\"/><breakingNews habilitado=\"1\"/>"))

        // The push tool's long press shows the device's push registration.
        AppRun.showTool(main, "Alertas").performLongClick()
        val test = AppRun.next(TestPNActivity::class.java)
        assertNotNull(test)
        // A single text must hold both the token and the device id.
        assertTrue(AppRun.screenTexts().toString(), AppRun.screenTexts().any { it.contains("token-equipos") && it.contains(idDisp) })
        test!!.finish()

        AppRun.openTool(main, "Alertas")
        val config = pushConfig(main)
        AppRun.tapText(config.requireView(), "Alertas por equipo")
        var equipos: AlertasEquiposActivity? = null
        AppRun.idleUntil(10.0) {
            // equipos ?: keeps the first activity found while the wait goes on for the league
            // list.
            equipos = equipos ?: AppRun.next(AlertasEquiposActivity::class.java)
            equipos?.let { AppRun.findText(it.window.decorView, "Liga MX") } != null
        }
        AppRun.tapText(equipos!!.findViewById(R.id.rv_ligas), "Liga MX")
        AppRun.idleUntil(5.0) { AppRun.findText(equipos!!.findViewById(R.id.equipos_container), "Tigres") != null }
        val tigres = (AppRun.findText(equipos!!.findViewById(R.id.equipos_container), "Tigres")!!.parent as View)
            .findViewById<CompoundButton>(R.id.switch_equipo)
        // Marked pressed before the click, as a switch is under a finger.
        tigres.isPressed = true
        tigres.performClick()
        // The league's own options: goals (2) and red cards (4) make the alert code 6.
        AppRun.idleUntil(3.0) { windowText("Goles") != null }
        (windowText("Goles")!!.parent as ViewGroup).getChildAt(1).performClick()
        (windowText("Expulsiones")!!.parent as ViewGroup).getChildAt(1).performClick()
        // Tapped within the window that holds "Guardar", which is not the activity's window.
        AppRun.tapText(windowText("Guardar")!!.rootView, "Guardar")
        // Team 101 with alert code 6, the sum from the comment above.
        assertTrue(standinSettings(idDisp), AppRun.idleUntil(5.0) { standinSettings(idDisp).contains("<equipo id=\"101\" comentarios=\"6\"/>") })

        // Switching the team off removes its alert.
        tigres.isPressed = true
        tigres.performClick()
        // An empty element means no team alert is left for the device.
        assertTrue(standinSettings(idDisp), AppRun.idleUntil(5.0) { standinSettings(idDisp).contains("<equipos></equipos>") })
    }

    @Test
    fun customAlertIsCheckedStoredReadBackAndDeleted() {
        val main = AppRun.startMain("token-personalizada")
        val idDisp = Utils.getDataManager(main).getConfig("pn_id_disp")
        AppRun.openTool(main, "Alertas")
        AppRun.tapText(pushConfig(main).requireView(), "Agregar alerta")
        AppRun.idleUntil(3.0) { main.supportFragmentManager.fragments.any { it is CustomAlertFragment } }
        val form = main.supportFragmentManager.fragments.filterIsInstance<CustomAlertFragment>().single().requireView()

        // Without keywords nothing is sent.
        form.findViewById<View>(R.id.btn_confirm).performClick()
        // Sent with no keyword: the form answers with a toast and nothing is saved.
        assertEquals("Escribe una palabra.", ShadowToast.getTextOfLatestToast())
        // An end hour before the start hour is refused.
        form.findViewById<EditText>(R.id.et_search_criteria).setText("Salcedo & Tri")
        form.findViewById<View>(R.id.txt_end_time).performClick()
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply {
            // 07:30 ends before the start time the form holds, so the save below is refused.
            updateTime(7, 30)
            getButton(TimePickerDialog.BUTTON_POSITIVE).performClick()
        }
        form.findViewById<View>(R.id.btn_confirm).performClick()
        assertEquals("La hora final debe ser posterior a la inicial.", ShadowToast.getTextOfLatestToast())
        // The refused form sent nothing: the server holds no alert element.
        assertFalse(standinSettings(idDisp).contains("<alerta "))

        form.findViewById<View>(R.id.txt_end_time).performClick()
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply {
            // 21:00 is accepted, and gives the "9:00:00 PM" part of fechaFinal checked below.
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
        // The server's XML escapes the keyword's "&" as "&amp;".
        assertTrue(standinSettings(idDisp), standinSettings(idDisp).contains("criterio=\"Salcedo &amp; Tri\""))
        // The expected end date is now plus 24 hours in M/d/yyyy, US locale, followed by 21:00 as
        // "9:00:00 PM".
        val tomorrow = java.text.SimpleDateFormat("M/d/yyyy", java.util.Locale.US).format(java.util.Date(System.currentTimeMillis() + 86_400_000))
        assertTrue(standinSettings(idDisp), standinSettings(idDisp).contains("fechaFinal=\"$tomorrow 9:00:00 PM\""))

        // Back on the alerts screen, the alert is read back from the stand-in.
        val config = pushConfig(main)
        AppRun.idleUntil(5.0) { AppRun.findText(config.requireView(), "Salcedo & Tri") != null }
        // The row shows the keyword in quotes.
        val row = AppRun.findText(config.requireView(), "\"Salcedo & Tri\"")
        assertNotNull(AppRun.screenTexts().toString(), row)
        // Deleting it removes it at the stand-in.
        val item = generateSequence(row as View) { it.parent as? View }.first { it.findViewById<View>(R.id.btn_delete_alert) != null }
        item.findViewById<View>(R.id.btn_delete_alert).performClick()
        assertTrue(standinSettings(idDisp), AppRun.idleUntil(5.0) { !standinSettings(idDisp).contains("<alerta ") })
        // The local list dropped the alert too, not only the server.
        assertTrue(AppRun.findText(config.requireView(), "Salcedo & Tri") == null)
    }

    @Test
    fun breakingNewsPushPostsItsNotificationWhichOpensTheArticle() {
        AppRun.startMain()
        // Carries an image URL and a sound name along with the article and section ids.
        AppRun.deliver("id" to "7001", "tpo" to "bkn", "not" to "1002", "sec" to "1", "msg" to "Última hora",
            "rsm" to "Rayos remonta en el último minuto", "img" to "http://127.0.0.1:8089/files/img/notas/1002.png", "snd" to "a.aiff")
        val n = AppRun.notification(7001)
        // Breaking-news pushes are posted on the FCMMessagingService.CHANNEL_BN channel.
        assertEquals(FCMMessagingService.CHANNEL_BN, n.channelId)
        assertEquals("Última hora", n.extras.getString(NotificationCompat.EXTRA_TITLE))
        assertEquals("Rayos remonta en el último minuto", n.extras.getCharSequence(NotificationCompat.EXTRA_TEXT).toString())
        // A push with a summary but no message is posted too.
        AppRun.deliver("id" to "7010", "tpo" to "bkn", "not" to "1002", "sec" to "1", "rsm" to "Rayos remonta")
        assertEquals("Rayos remonta", AppRun.notification(7010).extras.getCharSequence(NotificationCompat.EXTRA_TEXT).toString())

        AppRun.tap(n)
        var detail: DetailActivity? = null
        assertTrue(AppRun.screenTexts().toString(), AppRun.idleUntil(20.0) {
            detail = detail ?: AppRun.next(DetailActivity::class.java)
            detail != null && AppRun.screenTexts().any { it.contains("Rayos") }
        })
        // Prints the screen texts to the test output.
        println(AppRun.screenTexts())
    }

    @Test
    fun webAndAudioPushesOpenThePageAndThePlayer() {
        AppRun.startMain()
        AppRun.deliver("id" to "7002", "tpo" to "mmd", "itp" to "5", "pdo" to "0", "msg" to "Mira la tabla",
            "rsm" to "Así va la Liga MX", "web" to "http://127.0.0.1:8089/web/apps.html")
        AppRun.tap(AppRun.notification(7002))
        // Read from the application's queue of started activities; the web intent carries the URL
        // as its data.
        val web = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals("http://127.0.0.1:8089/web/apps.html", web?.dataString)

        // An empty image value must not keep the audio push from being posted.
        AppRun.deliver("id" to "7003", "tpo" to "mmd", "itp" to "4", "msg" to "Escucha la nota", "rsm" to "Tigres golea",
            "trk" to "http://127.0.0.1:8089/files/audio/nota_1001.wav", "img" to "")
        val audio = AppRun.notification(7003)
        assertEquals("Escucha la nota", audio.extras.getString(NotificationCompat.EXTRA_TITLE))
        AppRun.tap(audio)
        // Tapping the audio notification starts PlaybackService, not an activity.
        val service = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        assertEquals(PlaybackService::class.java.name, service?.component?.className)
        @Suppress("DEPRECATION")
        val played = service!!.getParcelableArrayListExtra<Audio>("lstAudioUrls")
        assertEquals("http://127.0.0.1:8089/files/audio/nota_1001.wav", played?.single()?.urlAudio)
    }

    @Test
    fun messagesFromTopicsOrOfUnknownTypePostNothing() {
        // The service is built on its own, without starting MainActivity or registering a token.
        val service = Robolectric.setupService(FCMMessagingService::class.java)
        // A message sent to a topic, not to this device.
        service.onMessageReceived(RemoteMessage(android.os.Bundle().apply {
            putString("from", "/topics/noticias")
            putString("id", "7004"); putString("tpo", "bkn"); putString("not", "1002"); putString("msg", "Noticia")
        }))
        // A type the app doesn't know.
        service.onMessageReceived(AppRun.message("id" to "7005", "tpo" to "xyz", "msg" to "Otro"))
        // A message with no data at all.
        service.onMessageReceived(AppRun.message())
        val nm = RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // None of the three messages above may post a notification.
        assertEquals(0, shadowOf(nm).allNotifications.size)
    }

    private fun pushConfig(main: MainActivity): PushConfigFragment {
        var f: PushConfigFragment? = null
        AppRun.idleUntil(10.0) {
            // lastOrNull takes the newest alerts screen, since reopening the tool can leave an
            // earlier one in the list.
            f = main.supportFragmentManager.fragments.filterIsInstance<PushConfigFragment>().lastOrNull()
            // isShown is true only when the view and all its ancestors are visible and attached.
            f?.view?.findViewById<View>(R.id.Push_lyt_main)?.isShown == true
        }
        return f ?: throw AssertionError("no alerts screen: " + AppRun.screenTexts())
    }

    /**
     * The last root view listed is searched first, and the first match wins, so a text in two
     * windows resolves to the later one.
     */
    private fun windowText(text: String): TextView? = AppRun.rootViews().reversed().firstNotNullOfOrNull { AppRun.findText(it, text) }

    /** What the stand-in's push service answers for the device's settings. */
    private fun standinSettings(idDisp: String): String {
        val c = URL("http://127.0.0.1:8089/pn/ObtenerAlertasConfiguradas").openConnection() as HttpURLConnection
        // doOutput makes the connection send a body, so the request is a POST.
        c.doOutput = true
        // The device id goes into the form body as it is, without URL encoding.
        c.outputStream.use { it.write("idDispositivo=$idDisp&idAplicacion=1".toByteArray()) }
        // The whole response is read and decoded with the platform's default charset.
        return c.inputStream.use { String(it.readBytes()) }
    }
}
