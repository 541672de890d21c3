package com.tallevel.cancha.jobs

import android.content.pm.ShortcutManager
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.tallevel.cancha.AppRun
import com.tallevel.cancha.MainActivity
import com.tallevel.cancha.R
import com.tallevel.cancha.fcm.FCMMessagingService
import com.tallevel.cancha.fragments.CustomWebViewFragment
import com.tallevel.cancha.fragments.DialogCityFragment
import com.tallevel.cancha.splash.SplashActivity
import com.tallevel.cancha.utils.Utils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.internal.bytecode.InstrumentationConfiguration
import org.junit.runners.model.FrameworkMethod
import java.net.HttpURLConnection
import java.net.URL

/**
 * Runs each test in a sandbox of its own, as a new process: the app keeps state in static fields (database
 * manager, activity instance, league filters).
 */
class NewProcessRunner(cls: Class<*>) : RobolectricTestRunner(cls) {
    override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration =
        InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
            .doNotAcquireClass("new.process." + method.declaringClass.name + "." + method.name).build()
}

/** Job: scores (Marcadores, Liga MX match days, golf and tennis boards), match detail and alert, league switcher. */
@RunWith(NewProcessRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ScoresTest {
    @Before
    fun server() = AppRun.server()

    @Test
    fun scoresShowMatchDaysInEveryStateAndOpenAMatch() {
        val main = Tools.start()
        Tools.tool(main, "Marcadores")
        Tools.see("Cóndores", "Ravenmoor Town")
        val texts = AppRun.screenTexts()
        // Liga MX match day: live and to come; Liga Inglesa: final, live and to come.
        for (t in listOf("Liga MX", "1 - 1", "2T 63'", "Leones", "19:00", "Liga Inglesa", "3 - 1", "Final", "0 - 1", "2T 71'", "Wexley Athletic", "14:00"))
            assertTrue("$t in $texts", texts.contains(t))

        Tools.tap("Ver detalle")
        Tools.see("22'", "C. Moreno", "55'")

        Tools.tap("Crónica")
        val page = Tools.fetch(Tools.webUrl(main)!!)
        for (t in listOf("Cóndores 1 - 1 Jaguares", "Alineaciones", "10 Ismael Ruiz Matus", "Minuto a minuto", "Ruiz Matus empata con un tiro libre"))
            assertTrue("$t in page", page.contains(t))

        // Back on the board, the day before: finals, and the baseball final opens its game centre.
        main.onBackPressedDispatcher.onBackPressed()
        Tools.see("Cóndores")
        main.findViewById<View>(R.id.Marcador_btn_left).performClick()
        Tools.see("Kingsbridge United", "2 - 1", "Final")
        val list = main.findViewById<RecyclerView>(R.id.Marcadores_rcy_main)
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        Tools.see("112 - 104", "Pioneros de Portland")
        assertFalse(AppRun.screenTexts().contains("Cóndores"))
        Tools.row(main, "Pioneros de Portland").findViewById<View>(R.id.Marcador_lyt_main).performClick()
        val center = Tools.fetch(Tools.webUrl(main)!!)
        assertTrue(center, center.contains("Pioneros de Portland 3 - 6 Armadillos de Austin") && center.contains("<th>Entrada</th>"))
    }

    @Test
    fun scoresShortcutOpensTheBoardAndItsBellSetsAMatchAlert() {
        val first = Tools.start()
        // The push service hands the app its token, as on a device; the app registers it.
        Robolectric.setupService(FCMMessagingService::class.java).onNewToken("token-scores")
        val db = Utils.getDataManager(first)
        assertTrue(AppRun.idleUntil(10.0) { !db.getConfig("pn_id_disp").isNullOrEmpty() })

        // The launcher's "Marcadores" shortcut starts the app anew on the scores board.
        val shortcut = first.getSystemService(ShortcutManager::class.java).dynamicShortcuts.single { it.id == "dynamic_shortcut_marc" }
        first.finish()
        val main = Robolectric.buildActivity(MainActivity::class.java, shortcut.intent).setup().get()
        Tools.see("Cóndores", "Ravenmoor Town")
        assertFalse(Tools.row(main, "Ravenmoor Town").findViewById<View>(R.id.Marcador_img_alerta).isShown)
        assertTrue(Tools.row(main, "Wexley Athletic").findViewById<View>(R.id.Marcador_img_alerta).isShown)

        Tools.row(main, "Cóndores").findViewById<View>(R.id.Marcador_img_alerta).performClick()
        Tools.see(main.getString(R.string.alerta_fin_partido))
        Tools.dialogView<CheckBox>(R.id.Alerta_chk_final).isChecked = true
        Tools.dialogView<View>(R.id.Alerta_btn_guardar).performClick()
        val settings = "${db.getConfig("url_pn_ws")}/${db.getConfig("url_pn_oac")}?idDispositivo=${db.getConfig("pn_id_disp")}"
        assertTrue(AppRun.idleUntil(10.0) { Tools.fetch(settings).contains("<partido id=\"LMX-17-01\" comentarios=\"256\"/>") })

        // Opened again, the dialog shows the alert kept for the match.
        Tools.row(main, "Cóndores").findViewById<View>(R.id.Marcador_img_alerta).performClick()
        Tools.see(main.getString(R.string.alerta_fin_partido))
        assertTrue(Tools.dialogView<CheckBox>(R.id.Alerta_chk_final).isChecked)
        assertFalse(Tools.dialogView<CheckBox>(R.id.Alerta_chk_marcador).isChecked)
    }

    @Test
    fun switcherChangesLeagueAndOpensGolfAndTennisBoards() {
        val main = Tools.start()
        Tools.tool(main, "Marcadores")
        Tools.see("Cóndores")

        Tools.switchLeague(main, "Liga Inglesa")
        Tools.see("Ravenmoor Town")
        assertFalse(AppRun.screenTexts().contains("Cóndores"))

        Tools.switchLeague(main, "Abierto de Monterrey")
        Tools.see("Alejandro Lugo (Hoyo 15)", "-12", "Mauricio Elizondo (Hoyo 17)")
        // The scores tool keeps the chosen league.
        Tools.tool(main, "Marcadores")
        Tools.see("Alejandro Lugo (Hoyo 15)")

        Tools.switchLeague(main, "Tenis")
        Tools.see("Abierto del Pacífico", "Abierto de Los Cabos")
        Tools.tap("Abierto del Pacífico")
        Tools.see("44 Renata Ochoa", "En juego", "58 Sofía Landa", "18:00")
        main.findViewById<View>(R.id.MarcadorTenis_img_left).performClick()
        Tools.see("12 Klára Dvořáková", "Octavos de final")
        assertFalse(AppRun.screenTexts().contains("44 Renata Ochoa"))
    }
}

/** Shared steps: a new user's start, tools from the right menu, the league switcher, and reading the screen. */
object Tools {
    fun start(): MainActivity {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val city = splash.supportFragmentManager.fragments.filterIsInstance<DialogCityFragment>().single()
        city.requireView().findViewById<View>(R.id.Ciudad_btn_mty).performClick()
        var main: MainActivity? = null
        AppRun.idleUntil(30.0) {
            AppRun.allowPermissions(splash)
            main = main ?: AppRun.next(MainActivity::class.java)
            main != null && AppRun.screenTexts().any { it.contains("Tigres golea a Cóndores") }
        }
        return main!!
    }

    /** Runs the app until every text shows. */
    fun waitFor(vararg texts: String): Boolean = AppRun.idleUntil(15.0) { AppRun.screenTexts().containsAll(texts.toList()) }

    /** Runs the app until every text shows, and fails with the screen's texts if one doesn't. */
    fun see(vararg texts: String) = assertTrue(AppRun.screenTexts().toString(), waitFor(*texts))

    fun find(v: View, cond: (View) -> Boolean): View? {
        if (cond(v)) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i), cond)?.let { return it }
        return null
    }

    /** Taps the shown text [text] (the top window first), through its nearest clickable parent. */
    fun tap(text: String) {
        val v = AppRun.rootViews().reversed().firstNotNullOfOrNull { root ->
            find(root) { it.isShown && it is TextView && it.text.toString().trim() == text }
        } ?: throw AssertionError("no $text on " + AppRun.screenTexts())
        var c: View? = v
        while (c != null && !c.hasOnClickListeners()) c = c.parent as? View
        (c ?: v).performClick()
        AppRun.idleUntil(0.3)
    }

    /** Opens the tools drawer with the header's button and taps the tool named [name]. */
    fun tool(main: MainActivity, name: String) {
        val canvas = android.graphics.Canvas(android.graphics.Bitmap.createBitmap(1080, 1920, android.graphics.Bitmap.Config.ARGB_8888))
        main.findViewById<View>(R.id.Header_btn_tools).performClick()
        val rv = main.findViewById<RecyclerView>(R.id.rv_menu_options)
        // The drawer slides in as its frames are drawn.
        AppRun.idleUntil(5.0) { main.window.decorView.draw(canvas); rv.isShown && rv.childCount > 0 }
        val row = (0 until rv.childCount).map { rv.getChildAt(it) }
            .firstOrNull { it.findViewById<TextView>(R.id.tv_menutools_txt_name)?.text == name } ?: throw AssertionError("no tool $name")
        row.findViewById<View>(R.id.cl_menu_tool).performClick()
        AppRun.idleUntil(1.0) { main.window.decorView.draw(canvas); false }
    }

    /** Opens the header's league switcher and picks [league]. */
    fun switchLeague(main: MainActivity, league: String) {
        AppRun.idleUntil(5.0) { main.findViewById<View>(R.id.btn_mas_deportes)?.isShown == true }
        main.findViewById<View>(R.id.btn_mas_deportes).performClick()
        AppRun.idleUntil(0.3)
        tap(league)
    }

    /** The list row (a direct child of a RecyclerView) that shows [text]. */
    fun row(main: MainActivity, text: String): View {
        val v = find(main.window.decorView) { it.isShown && it is TextView && it.text.toString() == text } ?: throw AssertionError("no $text")
        var c: View = v
        while (c.parent !is RecyclerView) c = c.parent as View
        return c
    }

    /** A view of the dialog on top. */
    fun <T : View> dialogView(id: Int): T = AppRun.rootViews().reversed().firstNotNullOf { it.findViewById<T>(id) }

    /** The address the web fragment on screen loaded. */
    fun webUrl(main: MainActivity): String? {
        AppRun.idleUntil(5.0) { main.supportFragmentManager.fragments.any { it is CustomWebViewFragment && it.view != null } }
        val web = main.supportFragmentManager.fragments.filterIsInstance<CustomWebViewFragment>().lastOrNull()?.view ?: return null
        return (find(web) { it is WebView } as WebView?)?.let { shadowOf(it).lastLoadedUrl }
    }

    /** A page as a browser fetches it (spaces escaped). */
    fun fetch(url: String): String {
        val con = URL(url.replace(" ", "%20")).openConnection() as HttpURLConnection
        assertEquals(url, 200, con.responseCode)
        return con.inputStream.use { String(it.readBytes(), Charsets.UTF_8) }
    }
}
