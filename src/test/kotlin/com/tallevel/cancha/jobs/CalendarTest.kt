/*
 * Drives the calendar tool on a fresh install and checks which fixtures each date lists. The
 * helpers find the month grid, pick a day's cell among the grid's current children, click it
 * through the grid's item-click path and read the cell's match badge. The first test walks from
 * the month to one day's list, then to the next day and back to the month. The second test
 * switches league and sport and checks that the calendar follows them. Both depend on today's date
 * from the device clock.
 */
package com.tallevel.cancha.jobs

import android.view.View
import android.widget.GridView
import android.widget.TextView
import com.tallevel.cancha.AppRun
import com.tallevel.cancha.NewInstallRunner
import com.tallevel.cancha.MainActivity
import com.tallevel.cancha.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import java.util.Calendar

/** Job: calendars (CalendarioFragment, CalendarAdapter, PartidosMXAdapter by date) and their league switcher. */
@RunWith(NewInstallRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class CalendarTest {
    @Before
    fun server() = AppRun.server()

    private fun grid(main: MainActivity) = main.findViewById<GridView>(R.id.Calendar_grd_main)

    /** The cell of this month's day [day] (the grid also shows days of the months beside it). */
    private fun cell(main: MainActivity, day: Int): View {
        // Only laid-out children are searched, and first throws if none matches, so the day's row
        // must already be on screen. A cell counts as this month's only when it is not clickable
        // and its day text equals the number.
        val g = grid(main)
        return (0 until g.childCount).map { g.getChildAt(it) }
            .first { !it.isClickable && it.findViewById<TextView>(R.id.Calendar_txt_day).text == day.toString() }
    }

    private fun pick(main: MainActivity, cell: View) {
        val g = grid(main)
        // getChildAt indexes only on-screen children, so the adapter position is the first visible
        // position plus the child index; for example, 0 plus child 9 gives position 9.
        val pos = g.firstVisiblePosition + g.indexOfChild(cell)
        g.performItemClick(cell, pos, g.adapter.getItemId(pos))
        // Lets the app react to the pick before the caller checks the screen.
        AppRun.idleUntil(0.5)
    }

    /**
     * Null means the badge is hidden, which the test reads as a day with no matches.
     */
    private fun badge(cell: View): String? =
        cell.findViewById<TextView>(R.id.Calendar_txt_badge).takeIf { it.visibility == View.VISIBLE }?.text?.toString()

    @Test
    fun calendarListsFixturesByDate() {
        val main = AppRun.startMain()
        AppRun.openTool(main, "Calendario")
        // More than 27 cells guarantees days 1 to 28, which every month has and which the
        // empty-day search below relies on.
        assertTrue(AppRun.idleUntil(10.0) { grid(main)?.isShown == true && grid(main).childCount > 27 })
        val today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
        // Today's badge must read 3, one for each of the three matches checked after picking the
        // day: one at 2T 63', one at 19:00 and one at 21:00.
        assertEquals("3", badge(cell(main, today)))

        // A day without matches can't be chosen.
        val empty = (1..28).map { cell(main, it) }.first { badge(it) == null }
        pick(main, empty)
        // The grid is still shown, so picking the empty day was ignored.
        assertTrue(grid(main).isShown)

        pick(main, cell(main, today))
        AppRun.see("Cóndores", "2T 63'", "Leones", "19:00", "Halcones", "21:00")
        assertFalse(grid(main).isShown)
        assertFalse(AppRun.screenTexts().contains("Venados"))

        // The next day (arrow) holds the rest of the match day.
        main.findViewById<View>(R.id.MarcadorCifras_btn_right).performClick()
        AppRun.see("Venados", "Águilas", "Toros")
        assertFalse(AppRun.screenTexts().contains("Cóndores"))

        // The calendar icon brings the month back.
        main.findViewById<View>(R.id.Calendar_img_calendaricon).performClick()
        assertTrue(AppRun.idleUntil(3.0) { grid(main).isShown })
    }

    @Test
    fun switcherChangesCalendarLeagueAndSport() {
        val main = AppRun.startMain()
        AppRun.openTool(main, "Calendario")
        // The safe call covers findViewById returning null before the calendar is attached.
        assertTrue(AppRun.idleUntil(10.0) { grid(main)?.isShown == true })

        AppRun.switchLeague("Liga Inglesa")
        // Waits both for the league's name and for a rebuilt grid.
        assertTrue(AppRun.idleUntil(5.0) { AppRun.screenTexts().contains("Liga Inglesa") && grid(main).childCount > 27 })
        val today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
        pick(main, cell(main, today))
        AppRun.see("Ravenmoor Town", "Fenwick County", "Wexley Athletic")
        assertFalse(AppRun.screenTexts().contains("Cóndores"))

        AppRun.switchLeague("Abierto de Monterrey")
        AppRun.see("Alejandro Lugo (Hoyo 15)")
        // The calendar tool keeps the chosen sport.
        AppRun.openTool(main, "Calendario")
        AppRun.see("Alejandro Lugo (Hoyo 15)")

        AppRun.switchLeague("Tenis")
        AppRun.see("Abierto del Pacífico", "Abierto de Los Cabos")
    }
}
