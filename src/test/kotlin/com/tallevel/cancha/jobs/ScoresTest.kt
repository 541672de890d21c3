package com.tallevel.cancha.jobs

import android.content.pm.ShortcutManager
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.tallevel.cancha.AppRun
import com.tallevel.cancha.NewInstallRunner
import com.tallevel.cancha.MainActivity
import com.tallevel.cancha.R
import com.tallevel.cancha.fcm.FCMMessagingService
import com.tallevel.cancha.utils.DownloadPartidos
import com.tallevel.cancha.utils.Utils
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.Robolectric

/** Job: scores (Marcadores, Liga MX match days, golf and tennis boards), match detail and alert, league switcher. */
@RunWith(NewInstallRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ScoresTest {
    @Before
    fun server() = AppRun.server()

    @Test
    fun scoresShowMatchDaysInEveryStateAndOpenAMatch() {
        val main = AppRun.startMain()
        AppRun.openTool(main, "Marcadores")
        AppRun.see("Cóndores", "Ravenmoor Town")
        val texts = AppRun.screenTexts()
        // Liga MX match day: live and to come; Liga Inglesa: final, live and to come.
        for (t in listOf("Liga MX", "1 - 1", "2T 63'", "Leones", "19:00", "Liga Inglesa", "3 - 1", "Final", "0 - 1", "2T 71'", "Wexley Athletic", "14:00"))
            assertTrue("$t in $texts", texts.contains(t))

        AppRun.tap("Ver detalle")
        // A detail whose icon code has no drawable (9) is listed without an icon.
        AppRun.see("22'", "C. Moreno", "55'", "A. Quiñones")

        AppRun.tap("Crónica")
        val page = AppRun.fetch(AppRun.webUrl(main)!!)
        for (t in listOf("Cóndores 1 - 1 Jaguares", "Alineaciones", "10 Ismael Ruiz Matus", "Minuto a minuto", "Ruiz Matus empata con un tiro libre"))
            assertTrue("$t in page", page.contains(t))

        // Back on the board, the day before: finals, and the baseball final opens its game centre.
        main.onBackPressedDispatcher.onBackPressed()
        AppRun.see("Cóndores")
        main.findViewById<View>(R.id.Marcador_btn_left).performClick()
        AppRun.see("Kingsbridge United", "2 - 1", "Final")
        val list = main.findViewById<RecyclerView>(R.id.Marcadores_rcy_main)
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        AppRun.see("112 - 104", "Pioneros de Portland")
        assertFalse(AppRun.screenTexts().contains("Cóndores"))
        row(main, "Pioneros de Portland").findViewById<View>(R.id.Marcador_lyt_main).performClick()
        val center = AppRun.fetch(AppRun.webUrl(main)!!)
        assertTrue(center, center.contains("Pioneros de Portland 3 - 6 Armadillos de Austin") && center.contains("<th>Entrada</th>"))
    }

    @Test
    fun scoresShortcutOpensTheBoardAndItsBellSetsAMatchAlert() {
        val first = AppRun.startMain()
        // The push service hands the app its token, as on a device; the app registers it.
        Robolectric.setupService(FCMMessagingService::class.java).onNewToken("token-scores")
        val db = Utils.getDataManager(first)
        assertTrue(AppRun.idleUntil(10.0) { !db.getConfig("pn_id_disp").isNullOrEmpty() })

        // The launcher's "Marcadores" shortcut starts the app anew on the scores board.
        val shortcut = first.getSystemService(ShortcutManager::class.java).dynamicShortcuts.single { it.id == "dynamic_shortcut_marc" }
        first.finish()
        val main = Robolectric.buildActivity(MainActivity::class.java, shortcut.intent).setup().get()
        AppRun.see("Cóndores", "Ravenmoor Town")
        assertFalse(row(main, "Ravenmoor Town").findViewById<View>(R.id.Marcador_img_alerta).isShown)
        assertTrue(row(main, "Wexley Athletic").findViewById<View>(R.id.Marcador_img_alerta).isShown)

        row(main, "Cóndores").findViewById<View>(R.id.Marcador_img_alerta).performClick()
        AppRun.see(main.getString(R.string.alerta_fin_partido))
        dialogView<CheckBox>(R.id.Alerta_chk_final).isChecked = true
        dialogView<View>(R.id.Alerta_btn_guardar).performClick()
        val settings = "${db.getConfig("url_pn_ws")}/${db.getConfig("url_pn_oac")}?idDispositivo=${db.getConfig("pn_id_disp")}"
        assertTrue(AppRun.idleUntil(10.0) { AppRun.fetch(settings).contains("<partido id=\"LMX-17-01\" comentarios=\"256\"/>") })

        // Opened again, the dialog shows the alert kept for the match.
        row(main, "Cóndores").findViewById<View>(R.id.Marcador_img_alerta).performClick()
        AppRun.see(main.getString(R.string.alerta_fin_partido))
        assertTrue(dialogView<CheckBox>(R.id.Alerta_chk_final).isChecked)
        assertFalse(dialogView<CheckBox>(R.id.Alerta_chk_marcador).isChecked)
    }

    @Test
    fun switcherChangesLeagueAndOpensGolfAndTennisBoards() {
        val main = AppRun.startMain()
        AppRun.openTool(main, "Marcadores")
        AppRun.see("Cóndores")

        AppRun.switchLeague("Liga Inglesa")
        AppRun.see("Ravenmoor Town")
        assertFalse(AppRun.screenTexts().contains("Cóndores"))

        AppRun.switchLeague("Abierto de Monterrey")
        AppRun.see("Alejandro Lugo (Hoyo 15)", "-12", "Mauricio Elizondo (Hoyo 17)")
        // The scores tool keeps the chosen league.
        AppRun.openTool(main, "Marcadores")
        AppRun.see("Alejandro Lugo (Hoyo 15)")

        AppRun.switchLeague("Tenis")
        AppRun.see("Abierto del Pacífico", "Abierto de Los Cabos")
        AppRun.tap("Abierto del Pacífico")
        AppRun.see("44 Renata Ochoa", "En juego", "58 Sofía Landa", "18:00")
        main.findViewById<View>(R.id.MarcadorTenis_img_left).performClick()
        AppRun.see("12 Klára Dvořáková", "Octavos de final")
        assertFalse(AppRun.screenTexts().contains("44 Renata Ochoa"))
    }

    @Test
    fun leagueWhoseFileCannotBeHadKeepsItsStoredMatches() {
        val main = AppRun.startMain()
        val db = Utils.getDataManager(main)
        assertTrue(AppRun.idleUntil(20.0) { db.getLigas()!!.size == 6 })
        // The next start's download (as the config download starts it) misses Liga Inglesa's file.
        System.setProperty("standin.down", "/files/marcadores/inglaterra.xml")
        try {
            val download = DownloadPartidos(main, null, null)
            download.startCoroutine()
            runBlocking { download.coroutinePartidos!!.join() }
        } finally {
            System.clearProperty("standin.down")
        }
        AppRun.openTool(main, "Marcadores")
        AppRun.see("Cóndores", "Ravenmoor Town")
    }

    /** The list row (a direct child of a RecyclerView) that shows [text]. */
    private fun row(main: MainActivity, text: String): View {
        val v = AppRun.views(main.window.decorView, TextView::class.java).firstOrNull { it.isShown && it.text.toString() == text }
            ?: throw AssertionError("no $text")
        var c: View = v
        while (c.parent !is RecyclerView) c = c.parent as View
        return c
    }

    /** A view of the dialog on top. */
    private fun <T : View> dialogView(id: Int): T = AppRun.rootViews().reversed().firstNotNullOf { it.findViewById<T>(id) }
}
