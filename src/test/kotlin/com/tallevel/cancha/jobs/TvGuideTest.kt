package com.tallevel.cancha.jobs

import android.app.AlarmManager
import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.tallevel.cancha.AppRun
import com.tallevel.cancha.NewInstallRunner
import com.tallevel.cancha.MainActivity
import com.tallevel.cancha.R
import com.tallevel.cancha.utils.Utils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowAlertDialog
import java.util.Calendar

/** Job: TV guide and reminders (TVFragment, TVAdapter, TvDAO, Notifications, NotificationsReceiver, NotificationsBoot). */
@RunWith(NewInstallRunner::class)
class TvGuideTest {
    @Before
    fun server() = AppRun.server()

    @Test
    fun guideListsTodaysEventsWithTheCityChannelsAndTheFilterNarrowsThem() {
        val main = AppRun.startMain()
        val rv = openGuide(main)

        val today = eventRows(main, rv)
        assertEquals(
            setOf("Wexley Athletic vs. Castleton Albion", "Cóndores vs. Jaguares", "Abierto del Pacífico: Landa vs. Holloway",
                "Leones vs. Marineros", "Merodeadores de Memphis vs. Cumbres de Denver", "Halcones vs. Tigres"),
            today.keys
        )
        // Monterrey (chosen at start) sees its own channel, the US one when named in full, and the comment.
        assertEquals("Canal 12\nEl líder visita Puebla", today.getValue("Halcones vs. Tigres")[5])
        assertEquals("Canal 7\nUnivisión\nJornada 17", today.getValue("Cóndores vs. Jaguares")[5])

        // Futbol > Liga MX: that division's events on every day, tomorrow's too.
        main.findViewById<Button>(R.id.TV_btn_futbol).performClick()
        AppRun.idleUntil(2.0)
        val popup = AppRun.rootViews().last()
        assertEquals(listOf("Liga MX", "Liga Inglesa", "Copa de Naciones"), AppRun.texts(popup))
        AppRun.views(popup, TextView::class.java).filter { it.text == "Liga MX" }.single().performClick()
        AppRun.frames(main, 5.0) { rv.adapter!!.itemCount > 0 }
        assertEquals("Liga MX", main.findViewById<Button>(R.id.TV_btn_futbol).text.toString())
        val ligaMx = eventRows(main, rv)
        assertEquals(setOf("Cóndores vs. Jaguares", "Leones vs. Marineros", "Halcones vs. Tigres", "Centinelas vs. Rayos"), ligaMx.keys)
        assertTrue(ligaMx.values.all { it[0] == "Futbol / Liga MX" })
    }

    @Test
    fun reminderIsStoredAndArmedSurvivesARebootAndItsNotificationOpensTheApp() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        val app = RuntimeEnvironment.getApplication()
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        fun armed() = alarms.scheduledAlarms.filter { !shadowOf(it.operation).isCanceled }
        fun stored() = Utils.getDataManager(app).getAlarmsDAO().getAlarmasTV().map { listOf(it.id, it.leyenda, it.fecha / 1000) }
        val main = AppRun.startMain()
        val rv = openGuide(main)
        main.findViewById<Button>(R.id.TV_btn_dia).performClick()
        AppRun.frames(main, 5.0) { rv.adapter!!.itemCount > 0 }

        // Tomorrow 19:00: the reminder is for 18:45.
        answer(scrollTo(main, rv, "Centinelas vs. Rayos"), "¿Deseas encender esta alarma?")
        val at = Calendar.getInstance().apply {
            add(Calendar.DAY_OF_YEAR, 1); set(Calendar.HOUR_OF_DAY, 18); set(Calendar.MINUTE, 45); set(Calendar.SECOND, 0)
        }.timeInMillis / 1000
        assertEquals(listOf(listOf("9003", "Centinelas vs. Rayos", at)), stored())
        assertEquals(listOf(listOf(AlarmManager.RTC_WAKEUP, at)), armed().map { listOf(it.type, it.triggerAtMs / 1000) })

        // Tapped again, it asks to cancel: the alarm goes; a third tap sets it again.
        answer(scrollTo(main, rv, "Centinelas vs. Rayos"), "¿Deseas cancelar esta alarma?")
        assertEquals(emptyList<Any>(), stored())
        assertEquals(emptyList<Any>(), armed())
        answer(scrollTo(main, rv, "Centinelas vs. Rayos"), "¿Deseas encender esta alarma?")

        // A reboot forgets the alarm; the boot receiver sets it again from the stored one.
        armed().forEach { app.getSystemService(AlarmManager::class.java).cancel(it.operation) }
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        AppRun.idleUntil(1.0)
        val alarm = armed().single()
        assertEquals(at, alarm.triggerAtMs / 1000)

        // The alarm goes off: the reminder is posted and the stored alarm removed.
        alarm.operation!!.send()
        AppRun.idleUntil(2.0)
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("15 min para Centinelas vs. Rayos", posted.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(emptyList<Any>(), stored())

        // Tapping it opens the app with the reminder's text, straight from the notification (Android 12
        // and later block an activity start from a receiver that a tap runs).
        assertTrue(shadowOf(posted.contentIntent).isActivityIntent)
        posted.contentIntent.send()
        AppRun.idleUntil(2.0)
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, opened.component?.className)
        assertEquals("En 15 min inicia Centinelas vs. Rayos", opened.getStringExtra("textNotification"))
    }

    @Test
    fun bootReportsARemindersTimeThatPassedWhileOffAndDropsIt() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        val app = RuntimeEnvironment.getApplication()
        val dm = Utils.getDataManager(app)
        dm.saveNewAlarm(9000, "Cóndores vs. Jaguares", System.currentTimeMillis() - 60_000, "2")
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        AppRun.idleUntil(1.0)
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Abre Cancha para ver el evento Cóndores vs. Jaguares vencido.", posted.extras.getString(Notification.EXTRA_TEXT))
        assertTrue(dm.getAlarmsDAO().getAlarmasTV().isEmpty())
        assertTrue(shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.isEmpty())
    }

    @Test
    fun guideThatCannotBeDownloadedSaysSo() {
        System.setProperty("standin.down", "/tv.db")
        try {
            val main = AppRun.startMain()
            AppRun.openTool(main, "Guía de TV")
            assertTrue(AppRun.frames(main, 20.0) { AppRun.screenTexts().contains("Información no disponible por el momento.") })
            assertEquals(0, main.findViewById<RecyclerView>(R.id.TV_rcy_main).adapter!!.itemCount)
        } finally {
            System.clearProperty("standin.down")
        }
    }

    private companion object {
        /** Opens the TV guide from the tools menu and waits for its list. */
        fun openGuide(main: MainActivity): RecyclerView {
            AppRun.openTool(main, "Guía de TV")
            var rv: RecyclerView? = null
            AppRun.frames(main, 20.0) {
                rv = main.findViewById(R.id.TV_rcy_main)
                (rv?.adapter?.itemCount ?: 0) > 0
            }
            // The Hoy tab jumps to the current hour's event half a second after it opens.
            AppRun.frames(main, 1.0)
            return rv!!
        }

        /** Taps the row's alarm clock and accepts the dialog, which must ask [question]. */
        fun answer(row: View, question: String) {
            row.findViewById<View>(R.id.TV_img_alarm).performClick()
            val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
            assertEquals(question, shadowOf(dialog).message.toString())
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
            AppRun.idleUntil(1.0)
        }

        /** The guide's event rows by title: [sport / division, tournament, title, date, time, channels]. */
        fun eventRows(main: MainActivity, rv: RecyclerView): Map<String, List<String>> {
            val rows = LinkedHashMap<String, List<String>>()
            rv.scrollToPosition(0)
            AppRun.frames(main, 0.3)
            while (true) {
                for (i in 0 until rv.childCount) {
                    val t = AppRun.texts(rv.getChildAt(i))
                    if (t.size >= 6) rows[t[2]] = t
                }
                if (!rv.canScrollVertically(1)) return rows
                rv.scrollBy(0, rv.height / 2)
                AppRun.frames(main, 0.2)
            }
        }

        /** Scrolls the guide until the event row with that title shows. */
        fun scrollTo(main: MainActivity, rv: RecyclerView, title: String): View {
            rv.scrollToPosition(0)
            AppRun.frames(main, 0.3)
            while (true) {
                for (i in 0 until rv.childCount) if (AppRun.texts(rv.getChildAt(i)).getOrNull(2) == title) return rv.getChildAt(i)
                if (!rv.canScrollVertically(1)) throw AssertionError("$title not in the guide")
                rv.scrollBy(0, rv.height / 2)
                AppRun.frames(main, 0.2)
            }
        }
    }
}
