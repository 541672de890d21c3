/*
 * Walks from the Cifras tool into team and player cards, with native graphics rendering on a small
 * phone screen. Each step waits with AppRun.frames until the fragment in the center container is
 * the expected class. On a failed class check, the fragment's toString is printed. A team tap
 * opens either a native FichaEquipoFragment or a CustomWebViewFragment whose URL carries the
 * team's IdEqTorneo. Back presses return to the standings between steps, and everything is closed
 * after each test.
 */
package com.tallevel.cancha.jobs

import com.tallevel.cancha.AppRun
import com.tallevel.cancha.MainActivity
import com.tallevel.cancha.R
import com.tallevel.cancha.fragments.CustomWebViewFragment
import com.tallevel.cancha.fragments.FichaEquipoFragment
import com.tallevel.cancha.fragments.FichaJugadorDetailFragment
import com.tallevel.cancha.fragments.FichaJugadorFragment
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Job: team and player cards (FichaEquipoFragment, FichaJugadorFragment, FichaJugadorDetailFragment, web team cards). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
class CardsTest {
    @Before
    fun server() = AppRun.server()

    @After
    fun close() = AppRun.closeAll()

    /**
     * This is null while the container is empty, and a null fails every is check below.
     */
    private fun center(main: MainActivity) = main.supportFragmentManager.findFragmentById(R.id.Main_frg_Center)

    @Test
    fun teamCardShowsDataRosterResultsAndOpensPlayerCardWithMatchDetail() {
        val main = AppRun.startMain()
        AppRun.openTool(main, "Cifras")
        AppRun.see("Cóndores")
        AppRun.tap("Descenso")
        AppRun.tap("Cóndores")
        // The wait needs both the native card and its Plantel tab, so the tab taps below find
        // their targets.
        AppRun.frames(main, 10.0) { center(main) is FichaEquipoFragment && AppRun.findOnScreen("Plantel") != null }
        assertTrue(center(main).toString(), center(main) is FichaEquipoFragment)
        AppRun.tap("Datos del club")
        AppRun.see("Cóndores de Sonora")
        AppRun.tap("Últimos resultados")
        AppRun.see("4-0")
        AppRun.tap("Plantel")
        AppRun.see("Porteros")
        AppRun.see("Delanteros")

        AppRun.tap("Cristian Moreno")
        AppRun.frames(main, 10.0) { center(main) is FichaJugadorFragment && AppRun.findOnScreen("Delantero") != null }
        AppRun.see("Goles")
        // A statistic of 0 has no matches to detail: its row opens nothing.
        AppRun.tap("Amonestaciones")
        assertTrue(center(main).toString(), center(main) is FichaJugadorFragment)
        AppRun.tap("Goles")
        // Goles has matches behind it, so its row opens the detail fragment with one entry per
        // match, such as Jornada 16.
        AppRun.frames(main, 10.0) { center(main) is FichaJugadorDetailFragment && AppRun.findOnScreen("Jornada 16") != null }
        AppRun.see("Jornada 16")
    }

    @Test
    fun scorerOpensPlayerCardAndTableTeamOpensWebCard() {
        val main = AppRun.startMain()
        AppRun.openTool(main, "Cifras")
        AppRun.see("Cóndores")
        AppRun.tap("Tigres")
        AppRun.frames(main, 10.0) { center(main) is CustomWebViewFragment }
        val loaded = AppRun.webUrl(main)!!
        // Tigres must load the web card for IdEqTorneo 101.
        assertTrue(loaded, loaded.contains("/web/ficha_equipo?IdEqTorneo=101"))

        // Back returns to the standings, so that the Goleadores tab can be tapped.
        @Suppress("DEPRECATION") main.onBackPressed()
        AppRun.tap("Goleadores")
        AppRun.tap("Rodrigo Salcedo")
        AppRun.frames(main, 10.0) { center(main) is FichaJugadorFragment && AppRun.findOnScreen("Delantero") != null }
        AppRun.see("Delantero")
    }

    @Test
    fun usLeagueTeamsOpenTheirWebCards() {
        val main = AppRun.startMain()
        AppRun.openTool(main, "Cifras")
        AppRun.see("Cóndores")
        // Each triple holds a sport, a team in that sport's league and the IdEqTorneo its web card
        // must carry.
        for ((sport, team, id) in listOf(
            Triple("Beisbol", "Armadillos de Austin", "401"), Triple("Futbol Americano", "Centauros de San Antonio", "501"),
            Triple("Basquetbol", "Trueno de Louisville", "601"))) {
            AppRun.switchLeague(sport)
            AppRun.tap(team)
            AppRun.frames(main, 10.0) { center(main) is CustomWebViewFragment }
            val loaded = AppRun.webUrl(main)!!
            // The trailing & ensures the id is not just the prefix of a longer one; for example,
            // 401 must not match 4010.
            assertTrue(loaded, loaded.contains("/web/ficha_equipo?IdEqTorneo=$id&"))
            // Fetching the loaded URL and finding the team's name as the page heading shows the id
            // leads to that team's page.
            assertTrue(team, AppRun.fetch(loaded).contains("<h1>$team</h1>"))
            // Goes back to the standings before switching to the next sport.
            @Suppress("DEPRECATION") main.onBackPressed()
        }
    }
}
