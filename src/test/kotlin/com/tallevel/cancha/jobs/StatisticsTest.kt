/*
 * Robolectric tests that open the Cifras tool from MainActivity and check what its statistics
 * screens list, on a fixed 360×640 dp screen. The first test reads one text per row of the
 * RecyclerView Estadisticas_rcy_main through column, checking the default order and the sort after
 * header taps, and keeps reading that same list through the Goleadores and Descenso tabs. The
 * second switches through eight leagues and records each league's failure instead of stopping,
 * then fails once with all of them. The third starts a second MainActivity from the dynamic
 * shortcut with id dynamic_shortcut_cifras.
 */
package com.tallevel.cancha.jobs

import android.content.pm.ShortcutManager
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.tallevel.cancha.AppRun
import com.tallevel.cancha.MainActivity
import com.tallevel.cancha.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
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
    fun close() = AppRun.closeAll()

    @Test
    fun defaultLeagueShowsTableScorersAndRelegationSortedByTheirColumns() {
        val main = AppRun.startMain()
        AppRun.openTool(main, "Cifras")
        AppRun.see("Cóndores")
        val table = main.findViewById<RecyclerView>(R.id.Estadisticas_rcy_main)
        val byPos = listOf("Tigres", "Rayos", "Leones", "Águilas", "Halcones", "Venados", "Centinelas", "Coyotes",
            "Marineros", "Jaguares", "Toros", "Cóndores")
        // The list is in table position, and column returns only rows that exist as child views,
        // so all twelve rows must be laid out on the fixed screen for this to match.
        assertEquals(byPos, column(table, R.id.Estadisticas_txt_nombre))

        // JG: the first tap sorts by games won, most first (EstadisticaComparator, desc); the second, fewest first.
        AppRun.tap("JG")
        val byJg = column(table, R.id.Estadisticas_txt_jg).map { it.toInt() }
        assertEquals(byJg.sortedDescending(), byJg)
        AppRun.tap("JG")
        val byJgAsc = column(table, R.id.Estadisticas_txt_jg).map { it.toInt() }
        assertEquals(byJgAsc.sorted(), byJgAsc)
        // Cóndores, last by position, comes first in the fewest-first order, so no other team may
        // have fewer games won.
        assertEquals("Cóndores", column(table, R.id.Estadisticas_txt_nombre).first())

        // Goleadores and Descenso reuse the same RecyclerView, so table is read again with each
        // tab's own text ids.
        AppRun.tap("Goleadores")
        AppRun.see("Rodrigo Salcedo")
        // A single tap on Goles is expected to sort most goals first, as the first tap on JG did.
        AppRun.tap("Goles")
        val goles = column(table, R.id.Goleadores_txt_goles).map { it.toInt() }
        assertEquals(goles.sortedDescending(), goles)

        AppRun.tap("Descenso")
        AppRun.see("Prom")
        // The relegation list starts with the last six by position in reverse: Cóndores, twelfth,
        // comes first, then Toros, on up to Centinelas, seventh.
        assertEquals(listOf("Cóndores", "Toros", "Jaguares", "Marineros", "Coyotes", "Centinelas"),
            column(table, R.id.Descenso_txt_equipo))
        AppRun.tap("Prom")
        val prom = column(table, R.id.Descenso_txt_prom).map { it.toDouble() }
        assertEquals(prom.sortedDescending(), prom)
    }

    @Test
    fun everySportListsItsStatistics() {
        val main = AppRun.startMain()
        AppRun.openTool(main, "Cifras")
        AppRun.see("Cóndores")
        val failures = ArrayList<String>()
        // Catching Throwable also catches AssertionError, so one league's failure is recorded with
        // its name and the later leagues still run.
        fun sport(name: String, block: () -> Unit) {
            try {
                AppRun.switchLeague(name)
                block()
            } catch (e: Throwable) {
                failures.add("$name: $e")
                e.printStackTrace()
            }
        }
        sport("Copa de Campeones") {
            AppRun.see("Kingsbridge United")
            AppRun.tap("Calendario")
            AppRun.see("Club Atlético Pampa")
        }
        sport("Copa de Naciones") {
            AppRun.see("Costa Rica")
        }
        sport("Eliminatorias") {
            AppRun.see("Fase final")
            AppRun.tap("Ronda Norte")
            AppRun.see("Costa Rica")
        }
        sport("Beisbol") {
            AppRun.see("Armadillos de Austin")
        }
        sport("Futbol Americano") {
            AppRun.see("Centauros de San Antonio")
            AppRun.tap("Calendario")
            AppRun.see("Arrieros de Phoenix")
        }
        sport("Basquetbol") {
            AppRun.see("Trueno de Louisville")
            AppRun.tap("Calendario")
            AppRun.see("Temporada 2025-26 / Semana 2")
        }
        sport("Tenis") {
            AppRun.see("Emilio Garduño")
            AppRun.tap("Calendario")
            AppRun.see("Masters de Shanghái")
            AppRun.tap("Ranking")
            AppRun.see("Lukas Brenner")
            AppRun.tap("WTA")
            AppRun.see("Irina Vasquez")
        }
        sport("Fórmula 1") {
            AppRun.tap("Gran Premio de Qatar")
            AppRun.see("Henrik Larsen")
            // Back leaves the Qatar race detail, so the Calendario tab is tapped on the Fórmula 1
            // screen.
            @Suppress("DEPRECATION") main.onBackPressed()
            AppRun.tap("Calendario")
            AppRun.see("Gran Premio de Abu Dabi")
            AppRun.tap("Campeonatos")
            AppRun.see("Marco Bellandi")
            AppRun.tap("Constructores")
            AppRun.see("Nordstern")
        }
        assertTrue(failures.joinToString("\n"), failures.isEmpty())
    }

    @Test
    fun shortcutOpensTheStatistics() {
        val main = AppRun.startMain()
        // single throws unless exactly one dynamic shortcut has this id.
        val shortcut = main.getSystemService(ShortcutManager::class.java).dynamicShortcuts.single { it.id == "dynamic_shortcut_cifras" }
        // setClass keeps the shortcut intent's action and extras but aims it at MainActivity, so
        // buildActivity starts that class with them.
        val intent = shortcut.intent!!.setClass(main, MainActivity::class.java)
        AppRun.keep(Robolectric.buildActivity(MainActivity::class.java, intent)).setup()
        AppRun.see("Cóndores")
    }

    /** The texts of the view [id] in each row of [list], top to bottom. */
    private fun column(list: ViewGroup, id: Int): List<String> {
        AppRun.frames(null, 0.3)
        // Rows are ordered by their top edge because a RecyclerView's child index need not follow
        // screen order; mapNotNull skips children without the view id.
        return (0 until list.childCount).map { list.getChildAt(it) }.sortedBy { it.top }
            .mapNotNull { it.findViewById<TextView>(id)?.text?.toString() }
    }
}
