package com.tallevel.cancha.jobs

import android.content.pm.ShortcutManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import com.tallevel.cancha.AppRun
import com.tallevel.cancha.MainActivity
import com.tallevel.cancha.R
import com.tallevel.cancha.fragments.DialogCityFragment
import com.tallevel.cancha.splash.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Job: statistics of every sport from the tool menu (MenuToolsAdapter.openCifras and the Cifras* fragments). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
class StatisticsTest {
    @Before
    fun server() = AppRun.server()

    @After
    fun close() = StatsRun.closeAll()

    @Test
    fun defaultLeagueShowsTableScorersAndRelegationSortedByTheirColumns() {
        val main = StatsRun.startMain()
        StatsRun.openTool(main, "Cifras")
        StatsRun.waitFor("Cóndores")
        val table = main.findViewById<RecyclerView>(R.id.Estadisticas_rcy_main)
        val byPos = listOf("Tigres", "Rayos", "Leones", "Águilas", "Halcones", "Venados", "Centinelas", "Coyotes",
            "Marineros", "Jaguares", "Toros", "Cóndores")
        assertEquals(byPos, StatsRun.column(table, R.id.Estadisticas_txt_nombre))

        // JG: the first tap sorts by games won, most first (EstadisticaComparator, desc); the second, fewest first.
        StatsRun.tap("JG")
        val byJg = StatsRun.column(table, R.id.Estadisticas_txt_jg).map { it.toInt() }
        assertEquals(byJg.sortedDescending(), byJg)
        StatsRun.tap("JG")
        val byJgAsc = StatsRun.column(table, R.id.Estadisticas_txt_jg).map { it.toInt() }
        assertEquals(byJgAsc.sorted(), byJgAsc)
        assertEquals("Cóndores", StatsRun.column(table, R.id.Estadisticas_txt_nombre).first())

        StatsRun.tap("Goleadores")
        StatsRun.waitFor("Rodrigo Salcedo")
        StatsRun.tap("Goles")
        val goles = StatsRun.column(table, R.id.Goleadores_txt_goles).map { it.toInt() }
        assertEquals(goles.sortedDescending(), goles)

        StatsRun.tap("Descenso")
        StatsRun.waitFor("Prom")
        assertEquals(listOf("Cóndores", "Toros", "Jaguares", "Marineros", "Coyotes", "Centinelas"),
            StatsRun.column(table, R.id.Descenso_txt_equipo))
        StatsRun.tap("Prom")
        val prom = StatsRun.column(table, R.id.Descenso_txt_prom).map { it.toDouble() }
        assertEquals(prom.sortedDescending(), prom)
    }

    @Test
    fun everySportListsItsStatistics() {
        val main = StatsRun.startMain()
        StatsRun.openTool(main, "Cifras")
        StatsRun.waitFor("Cóndores")
        val failures = ArrayList<String>()
        fun sport(name: String, block: () -> Unit) {
            try {
                StatsRun.switchTo(name)
                block()
            } catch (e: Throwable) {
                failures.add("$name: $e")
                e.printStackTrace()
            }
        }
        sport("Copa de Campeones") {
            StatsRun.waitFor("Kingsbridge United")
            StatsRun.tap("Calendario")
            StatsRun.waitFor("Club Atlético Pampa")
        }
        sport("Copa de Naciones") {
            StatsRun.waitFor("Costa Rica")
        }
        sport("Eliminatorias") {
            StatsRun.waitFor("Fase final")
            StatsRun.tap("Ronda Norte")
            StatsRun.waitFor("Costa Rica")
        }
        sport("Beisbol") {
            StatsRun.waitFor("Armadillos de Austin")
        }
        sport("Futbol Americano") {
            StatsRun.waitFor("Centauros de San Antonio")
            StatsRun.tap("Calendario")
            StatsRun.waitFor("Arrieros de Phoenix")
        }
        sport("Basquetbol") {
            StatsRun.waitFor("Trueno de Louisville")
            StatsRun.tap("Calendario")
            StatsRun.waitFor("Temporada 2025-26 / Semana 2")
        }
        sport("Tenis") {
            StatsRun.waitFor("Emilio Garduño")
            StatsRun.tap("Calendario")
            StatsRun.waitFor("Masters de Shanghái")
            StatsRun.tap("Ranking")
            StatsRun.waitFor("Lukas Brenner")
            StatsRun.tap("WTA")
            StatsRun.waitFor("Irina Vasquez")
        }
        sport("Fórmula 1") {
            StatsRun.tap("Gran Premio de Qatar")
            StatsRun.waitFor("Henrik Larsen")
            @Suppress("DEPRECATION") main.onBackPressed()
            StatsRun.tap("Calendario")
            StatsRun.waitFor("Gran Premio de Abu Dabi")
            StatsRun.tap("Campeonatos")
            StatsRun.waitFor("Marco Bellandi")
            StatsRun.tap("Constructores")
            StatsRun.waitFor("Nordstern")
        }
        assertTrue(failures.joinToString("\n"), failures.isEmpty())
    }

    @Test
    fun shortcutOpensTheStatistics() {
        val main = StatsRun.startMain()
        val shortcut = main.getSystemService(ShortcutManager::class.java).dynamicShortcuts.single { it.id == "dynamic_shortcut_cifras" }
        val intent = shortcut.intent!!.setClass(main, MainActivity::class.java)
        StatsRun.keep(Robolectric.buildActivity(MainActivity::class.java, intent)).setup()
        StatsRun.waitFor("Cóndores")
    }
}

/** Test support for the statistics and card jobs: start as a new user, open a tool, find and tap texts. */
object StatsRun {
    private val controllers = ArrayList<ActivityController<*>>()

    fun startMain(): MainActivity {
        val splash = keep(Robolectric.buildActivity(SplashActivity::class.java)).setup().get()
        // A new user picks the city; in later tests of the same JVM the app's singletons keep it.
        val city = splash.supportFragmentManager.fragments.filterIsInstance<DialogCityFragment>().singleOrNull()
        city?.requireView()?.findViewById<View>(R.id.Ciudad_btn_mty)?.performClick()
        var main: MainActivity? = null
        AppRun.idleUntil(30.0) {
            AppRun.allowPermissions(splash)
            main = main ?: next()
            main != null && AppRun.screenTexts().any { it.contains("Tigres golea") }
        }
        assertNotNull("MainActivity opened", main)
        return main!!
    }

    fun <T : ActivityController<*>> keep(c: T): T = c.also { controllers.add(it) }

    /** The MainActivity the splash asked for, started as the system would. */
    private fun next(): MainActivity? {
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity ?: return null
        if (intent.component?.className != MainActivity::class.java.name) return null
        return keep(Robolectric.buildActivity(MainActivity::class.java, intent)).setup().get()
    }

    /**
     * Closes the test's activities, as leaving the app would: their started fragments stop and unregister
     * their receivers, which otherwise outlive the test in the app's process-wide singletons.
     */
    fun closeAll() {
        for (c in controllers.reversed()) try {
            c.pause().stop().destroy()
        } catch (e: Exception) {
            // Already finished or never resumed.
        }
        controllers.clear()
    }

    private val canvas = Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888))

    /** Runs the app like [AppRun.idleUntil], drawing the main screen each step so that drawer and list animations move on. */
    fun frames(seconds: Double, done: () -> Boolean = { false }): Boolean = AppRun.idleUntil(seconds) {
        MainActivity.getInstance()?.window?.decorView?.draw(canvas)
        done()
    }

    /** Taps the header's tools button, then the tool named [name] in the right menu. */
    fun openTool(main: MainActivity, name: String) {
        main.findViewById<View>(R.id.Header_btn_tools).performClick()
        // The drawer slides open as frames are drawn (ViewDragHelper settles in computeScroll).
        val drawer = main.findViewById<DrawerLayout>(R.id.drawer)
        frames(5.0) { drawer.isDrawerOpen(GravityCompat.END) }
        tap(name)
    }

    /** Changes the sport with the statistics header's league switcher (QuickActionFragment). */
    fun switchTo(name: String) {
        tap("Más deportes")
        tap(name)
    }

    /** The visible TextView showing exactly [text] under [root]. */
    fun find(root: View, text: String): TextView? {
        if (!root.isShown) return null
        if (root is TextView && root.text?.toString()?.trim() == text) return root
        if (root is ViewGroup) for (i in root.childCount - 1 downTo 0) find(root.getChildAt(i), text)?.let { return it }
        return null
    }

    /** The text on screen, topmost window first. */
    fun findOnScreen(text: String): TextView? = AppRun.rootViews().reversed().firstNotNullOfOrNull { find(it, text) }

    fun waitFor(text: String, seconds: Double = 20.0): TextView {
        frames(seconds) { findOnScreen(text) != null }
        return findOnScreen(text) ?: throw AssertionError("'$text' not on screen: " + AppRun.screenTexts())
    }

    /** Taps the text [text] on screen as a user would: the nearest clickable view holding it, or its list row. */
    fun tap(text: String) {
        val v = waitFor(text, 10.0)
        var c: View? = v
        while (c != null) {
            if (c.hasOnClickListeners()) {
                c.performClick(); break
            }
            val parent = c.parent
            if (parent is AdapterView<*>) {
                val pos = parent.getPositionForView(c)
                parent.performItemClick(c, pos, parent.getItemIdAtPosition(pos)); break
            }
            c = parent as? View
        }
        assertNotNull("'$text' is tappable", c)
        frames(1.0)
    }

    /** The texts of the view [id] in each row of [list], top to bottom. */
    fun column(list: ViewGroup, id: Int): List<String> {
        frames(0.3)
        return (0 until list.childCount).map { list.getChildAt(it) }.sortedBy { it.top }
            .mapNotNull { it.findViewById<TextView>(id)?.text?.toString() }
    }
}
