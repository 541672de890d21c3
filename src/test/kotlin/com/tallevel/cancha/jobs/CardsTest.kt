package com.tallevel.cancha.jobs

import android.webkit.WebView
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
import org.robolectric.Shadows.shadowOf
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
    fun close() = StatsRun.closeAll()

    private fun center(main: MainActivity) = main.supportFragmentManager.findFragmentById(R.id.Main_frg_Center)

    @Test
    fun teamCardShowsDataRosterResultsAndOpensPlayerCardWithMatchDetail() {
        val main = StatsRun.startMain()
        StatsRun.openTool(main, "Cifras")
        StatsRun.waitFor("Cóndores")
        StatsRun.tap("Descenso")
        StatsRun.tap("Cóndores")
        StatsRun.frames(10.0) { center(main) is FichaEquipoFragment && StatsRun.findOnScreen("Plantel") != null }
        assertTrue(center(main).toString(), center(main) is FichaEquipoFragment)
        StatsRun.tap("Datos del club")
        StatsRun.waitFor("Cóndores de Sonora")
        StatsRun.tap("Últimos resultados")
        StatsRun.waitFor("4-0")
        StatsRun.tap("Plantel")
        StatsRun.waitFor("Porteros")
        StatsRun.waitFor("Delanteros")

        StatsRun.tap("Cristian Moreno")
        StatsRun.frames(10.0) { center(main) is FichaJugadorFragment && StatsRun.findOnScreen("Delantero") != null }
        StatsRun.waitFor("Goles")
        // A statistic of 0 has no matches to detail: its row opens nothing.
        StatsRun.tap("Amonestaciones")
        assertTrue(center(main).toString(), center(main) is FichaJugadorFragment)
        StatsRun.tap("Goles")
        StatsRun.frames(10.0) { center(main) is FichaJugadorDetailFragment && StatsRun.findOnScreen("Jornada 16") != null }
        StatsRun.waitFor("Jornada 16")
    }

    @Test
    fun scorerOpensPlayerCardAndTableTeamOpensWebCard() {
        val main = StatsRun.startMain()
        StatsRun.openTool(main, "Cifras")
        StatsRun.waitFor("Cóndores")
        StatsRun.tap("Tigres")
        StatsRun.frames(10.0) { center(main) is CustomWebViewFragment }
        val web = center(main) as CustomWebViewFragment
        StatsRun.frames(10.0) { web.view?.let { findWeb(it) }?.let { shadowOf(it).lastLoadedUrl } != null }
        val loaded = shadowOf(findWeb(web.requireView())!!).lastLoadedUrl
        assertTrue(loaded, loaded.contains("/web/ficha_equipo?IdEqTorneo=101"))

        @Suppress("DEPRECATION") main.onBackPressed()
        StatsRun.tap("Goleadores")
        StatsRun.tap("Rodrigo Salcedo")
        StatsRun.frames(10.0) { center(main) is FichaJugadorFragment && StatsRun.findOnScreen("Delantero") != null }
        StatsRun.waitFor("Delantero")
    }

    private fun findWeb(v: android.view.View): WebView? {
        if (v is WebView) return v
        if (v is android.view.ViewGroup) for (i in 0 until v.childCount) findWeb(v.getChildAt(i))?.let { return it }
        return null
    }
}
