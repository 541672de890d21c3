/*
 * Tests search end to end: a query typed in the drawer's header box or in the Buscar tool goes to
 * the search service, and its results are checked in the SearchFragment's list. The helpers read
 * the list as a user would see it. They scroll the list and collect row titles by adapter
 * position, drag with synthetic touches to reach the end and trigger the next page, and set dates
 * through the real picker dialog. Every wait polls with AppRun.frames or AppRun.idleUntil up to a
 * timeout, so results from the service arrive before the assertions run.
 */
package com.tallevel.cancha.jobs

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.tallevel.cancha.AppRun
import com.tallevel.cancha.NewInstallRunner
import com.tallevel.cancha.MainActivity
import com.tallevel.cancha.R
import com.tallevel.cancha.activities.DetailActivity
import com.tallevel.cancha.fragments.SearchFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.Calendar

/** Job: search (SearchFragment, BusquedaParser, SearchResultsAdapter) against the stand-in's search service. */
@RunWith(NewInstallRunner::class)
class SearchTest {
    @Before
    fun server() = AppRun.server()

    @Test
    fun headerSearchFindsTheMatchingArticlesPagesOnAndOpensOne() {
        val main = AppRun.startMain()
        AppRun.openDrawer(main)
        val box = main.findViewById<EditText>(R.id.etBusqueda)
        box.setText("Tigres")
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // Polls for up to 15 seconds until the header line with the query and the total count
        // appears; the count, 4, is every article over both pages, not just the first page.
        assertTrue(AppRun.frames(main, 15.0) { AppRun.screenTexts().contains("Tigres - 4 Resultados") })
        val rv = results(main)
        // Page 1 of 2 (3 a page), newest first, then the marker that loads page 2. The video and the
        // gallery that also name Tigres are not articles.
        assertEquals(
            listOf("El liderato no se celebra en noviembre", "Tigres golea a Cóndores y amarra el liderato",
                "Rayos remonta y se queda con el Clásico del Norte", null),
            titles(main, rv)
        )

        // Scrolling to the end loads the second page in place of the marker.
        swipeToEnd(main, rv)
        // After the drag, page 2 brings one more article; the marker row is replaced rather than
        // added to, so the count goes from 3 articles plus marker to 4 articles.
        assertTrue(AppRun.frames(main, 15.0) { AppRun.texts(rv).contains("Salcedo, el goleador que nadie esperaba") })
        assertEquals("the marker is gone", 4, rv.adapter!!.itemCount)
        assertEquals("Salcedo, el goleador que nadie esperaba", titles(main, rv).last())

        // A result opens its article.
        rv.scrollToPosition(0)
        // Only attached children can be searched, so the list is brought back to the top and given
        // a moment to lay out before the card is looked up.
        AppRun.frames(main, 0.5)
        val card = (0 until rv.childCount).map { rv.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.tvTituloImpreso)?.text == "Tigres golea a Cóndores y amarra el liderato" }
        card.findViewById<View>(R.id.cvContainer).performClick()
        var detail: DetailActivity? = null
        // The first DetailActivity found is kept across polls, so later polls only wait for its
        // body text to load.
        AppRun.idleUntil(15.0) {
            detail = detail ?: AppRun.next(DetailActivity::class.java)
            detail != null && AppRun.texts(detail!!.window.decorView).any { it.startsWith("Tigres del Valle no tuvo piedad") }
        }
        assertNotNull("DetailActivity opened", detail)
        val shown = AppRun.texts(detail!!.window.decorView)
        assertTrue(shown.toString(), shown.contains("Tigres golea a Cóndores y amarra el liderato") && shown.any { it.startsWith("Tigres del Valle no tuvo piedad") })
    }

    @Test
    fun searchToolDateRangeNarrowsTheResults() {
        val main = AppRun.startMain()
        AppRun.openTool(main, "Buscar")
        val f = fragment(main)
        f.requireView().findViewById<EditText>(R.id.etBusqueda).setText("Tigres")
        // Advanced search: from yesterday to yesterday.
        f.requireView().findViewById<View>(R.id.btnBusquedaAvanzada).performClick()
        // The same day is used for both ends, which narrows the range to that one day; the
        // expected list drops the newest article and the page-2 article.
        val yesterday = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -1) }
        pickDate(f.requireView().findViewById(R.id.txt_fecha_fin), yesterday)
        pickDate(f.requireView().findViewById(R.id.txt_fecha_ini), yesterday)
        f.requireView().findViewById<View>(R.id.btnBuscar).performClick()
        val rv = results(main)
        assertTrue(AppRun.frames(main, 15.0) { (rv.adapter?.itemCount ?: 0) > 0 })
        assertEquals(listOf("Tigres golea a Cóndores y amarra el liderato", "Rayos remonta y se queda con el Clásico del Norte"), titles(main, rv))
    }

    @Test
    fun emptyTextIsNotSentAndNoMatchShowsTheEmptyState() {
        val main = AppRun.startMain()
        AppRun.openTool(main, "Buscar")
        val f = fragment(main)
        val box = f.requireView().findViewById<EditText>(R.id.etBusqueda)
        f.requireView().findViewById<View>(R.id.btnBuscar).performClick()
        // Gives the toast time to be posted before it is read.
        AppRun.idleUntil(1.0)
        assertEquals("Escribe una palabra para buscar.", ShadowToast.getTextOfLatestToast())
        // A null adapter shows that no request was made, since the list gets an adapter only once
        // results come back.
        assertNull("nothing searched", results(main).adapter)

        // The enter key searches too; a word nothing has leaves an empty list and says so.
        box.setText("zzzz")
        // Only the key-down event is sent; that alone must start the search.
        box.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        assertTrue(AppRun.frames(main, 15.0) { AppRun.screenTexts().contains("No se encontraron resultados.") })
        assertEquals(0, results(main).adapter!!.itemCount)
    }

    private fun fragment(main: MainActivity): SearchFragment {
        // Waits up to 5 seconds for a SearchFragment whose view exists; single() then fails the
        // test if there is none or more than one.
        AppRun.frames(main, 5.0) { main.supportFragmentManager.fragments.any { it is SearchFragment && it.view != null } }
        return main.supportFragmentManager.fragments.filterIsInstance<SearchFragment>().single()
    }

    private fun results(main: MainActivity): RecyclerView = fragment(main).requireView().findViewById(R.id.rvSearchResults)

    /** Opens the date's picker from its label and sets [day] as a user would. */
    private fun pickDate(label: View, day: Calendar) {
        label.performClick()
        // The label's click is expected to have shown a DatePickerDialog as the latest dialog; the
        // cast fails otherwise.
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        picker.updateDate(day[Calendar.YEAR], day[Calendar.MONTH], day[Calendar.DAY_OF_MONTH])
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Lets the picker's date callback update the label before the next step.
        AppRun.idleUntil(0.5)
    }

    /** Drags the list up with a finger until its end shows, and lets go. */
    private fun swipeToEnd(main: MainActivity, rv: RecyclerView) {
        rv.scrollToPosition(0)
        AppRun.frames(main, 0.3)
        val x = rv.width / 2f
        var t = SystemClock.uptimeMillis()
        // Each pass is one drag; passes repeat until the list can scroll no further down, which
        // includes any rows a page load adds during the drag.
        while (rv.canScrollVertically(1)) {
            var y = rv.height * 0.9f
            // The drag starts at 90% of the height and moves up 8% in each of 10 steps, 50 ms
            // apart. It ends near 10%, a drag of 80% of the list height over 500 ms.
            rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
            repeat(10) {
                t += 50
                y -= rv.height * 0.08f
                rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0))
            }
            rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0))
            // Waits up to a second for any fling to settle; the time base is then taken from the
            // clock again so the next gesture's times move forward.
            AppRun.frames(main, 1.0) { rv.scrollState == RecyclerView.SCROLL_STATE_IDLE }
            t = SystemClock.uptimeMillis()
        }
    }

    /** The titles of the result list from top to bottom (null for the next-page row). */
    private fun titles(main: MainActivity, rv: RecyclerView): List<String?> {
        // Keyed by adapter position, so a row seen on two overlapping screens is stored once, and
        // sorting the keys gives top-to-bottom order.
        val out = LinkedHashMap<Int, String?>()
        rv.scrollToPosition(0)
        AppRun.frames(main, 0.3)
        while (true) {
            for (i in 0 until rv.childCount) {
                val v = rv.getChildAt(i)
                // A row without a tvTituloImpreso view, the next-page marker, is stored as null.
                out[rv.getChildAdapterPosition(v)] = v.findViewById<TextView>(R.id.tvTituloImpreso)?.text?.toString()
            }
            if (!rv.canScrollVertically(1)) return out.toSortedMap().values.toList()
            // Scrolls half a screen at a time so consecutive passes overlap and no row is skipped.
            rv.scrollBy(0, rv.height / 2)
            AppRun.frames(main, 0.2)
        }
    }
}
