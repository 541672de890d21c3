/*
 * Exercises the printed-edition reader for a new user: the issue list, section pages opened in
 * ImpresaActivity, the PDF disk cache, thumbnails, notes, table of contents, font size, sharing
 * and a paywalled supplement. Control runs from MainActivity's drawer through openEdition, which
 * waits until both rails of EdicionImpresaFragment have items. It then goes through openPage,
 * which taps a top-rail page and returns the reader. documentBytes and paywallOverlay read private
 * fields by reflection to see which PDF bytes the current page received and whether the paywall
 * frame covers it. Free space must be registered with ShadowStatFs, and a cached copy written,
 * before a page is opened.
 */
package com.tallevel.cancha.jobs

import android.view.View
import android.widget.SeekBar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.tallevel.cancha.AppRun
import com.tallevel.cancha.MainActivity
import com.tallevel.cancha.R
import com.tallevel.cancha.activities.ImpresaActivity
import com.tallevel.cancha.dialogs.FontSizeDialog
import com.tallevel.cancha.fragments.EdicionImpresaFragment
import com.tallevel.cancha.utils.Prefs
import com.tallevel.grdroid.storage.AppStorage
import com.tallevel.grdroid.utilerias.Utilities
import com.tallevel.grshare.ComunidadesActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import java.io.File

/** Job: the printed edition (EdicionImpresaFragment, ImpresaActivity: PDF pages, thumbnails, contents, notes, sharing). */
@RunWith(RobolectricTestRunner::class)
class PrintedEditionTest {
    /**
     * Both tests start from the server and a new user, so the paywall treats the reader as a
     * non-subscriber.
     */
    @Before
    fun server() {
        AppRun.server()
        AppRun.newUser()
    }

    @Test
    fun editionListsIssuesAndReadsASectionPageByPage() {
        val main = AppRun.startMain()
        val edition = openEdition(main)
        val texts = AppRun.texts(edition.requireView())
        // Today's section pages on top, the earlier issues below.
        assertTrue(texts.toString(), texts.containsAll(listOf("1", "2", "3", "4", "Edición de hoy")))
        // Counts labels of four space-separated parts (three characters, a one- or two-digit
        // number, three characters, four digits); exactly two earlier issues must show one.
        assertEquals(texts.toString(), 2, texts.count { Regex("^\\S{3} \\d{1,2} \\S{3} \\d{4}$").matches(it) })

        // Page 3 is already cached (under the MD5 of its address): it opens from disk.
        val app = RuntimeEnvironment.getApplication()
        // The cache name is this path followed directly, with no separator added, by the MD5 of
        // the PDF's full URL, as in the two File paths below.
        val storage = AppStorage.getExternalStoragePath(app)
        // Reports blocks and free blocks for the storage path, so a free-space query there does
        // not come back empty.
        ShadowStatFs.registerStats(storage, 100_000, 90_000, 90_000)
        val base = "http://127.0.0.1:8089/files/impresa/pdf/"
        // These bytes differ from the served PDF, so comparing the page's document with them tells
        // whether it came from disk or from the network.
        val cached = "%PDF-1.4 cached copy".toByteArray()
        File(storage).mkdirs()
        File(storage + Utilities.md5(base + "cancha_3.pdf")).writeBytes(cached)

        // Rail positions start at 0, so position 1 is page 2 and position 2 (used below) is page
        // 3.
        val act = openPage(edition, 1)
        assertTrue("page 2 PDF handed to the reader", AppRun.idleUntil(10.0) { documentBytes(act) != null })
        // Read relative to the working directory of the test run.
        val served = File("stubs/content/impresa/pdf/cancha_2.pdf").readBytes()
        assertArrayEquals(served, documentBytes(act))
        // After the download the same bytes sit under the MD5 name, which is how page 3's copy
        // above gets found.
        assertArrayEquals("downloaded PDF cached by checksum", served, File(storage + Utilities.md5(base + "cancha_2.pdf")).readBytes())

        // Thumbnails: page 3 chosen, the pager moves there and shows the cached copy.
        act.findViewById<View>(R.id.ei_toolbar_grid_button).performClick()
        // Waits until the grid has bound a holder for position 2; before that the lookup returns
        // null.
        AppRun.idleUntil(5.0) { act.findViewById<RecyclerView>(R.id.ImpresaThumbs_rcy_thumbnails)?.findViewHolderForAdapterPosition(2) != null }
        act.findViewById<RecyclerView>(R.id.ImpresaThumbs_rcy_thumbnails).findViewHolderForAdapterPosition(2)!!
            .itemView.findViewById<View>(R.id.ImpresaThumb_img_thumbnail).performClick()
        assertTrue(AppRun.idleUntil(5.0) { act.findViewById<ViewPager2>(R.id.ImpresaPdf_cvp_main)?.currentItem == 2 })
        // Only the cached bytes match, so this passes only if page 3 was read from disk.
        assertTrue(AppRun.idleUntil(10.0) { documentBytes(act)?.contentEquals(cached) == true })

        // The notes of page 3, then page 4 through the table of contents.
        assertTrue(AppRun.idleUntil(5.0) { act.findViewById<View>(R.id.ei_toolbar_detail_button).alpha == 1f })
        act.findViewById<View>(R.id.ei_toolbar_detail_button).performClick()
        assertTrue(AppRun.idleUntil(5.0) { AppRun.texts(act.window.decorView).contains("Lista de 26") })
        assertTrue(AppRun.texts(act.window.decorView).toString(),
            AppRun.idleUntil(5.0) { AppRun.texts(act.window.decorView).any { it.replace(Regex("\\s+"), " ").startsWith("La Selección Mexicana concentrará el lunes") } })
        act.findViewById<View>(R.id.ei_detail_toolbar_list_button).performClick()
        // Not asserted; it only waits, and the next line's check depends on the list being shown.
        AppRun.idleUntil(3.0) { AppRun.texts(act.window.decorView).contains("Página 3") }
        assertTrue(AppRun.texts(act.window.decorView).contains("Un podio histórico"))
        // The right arrow moves the contents to the next page, from page 3 to page 4.
        act.findViewById<View>(R.id.ImpresaTOC_img_right).performClick()
        assertTrue(AppRun.idleUntil(2.0) { AppRun.texts(act.window.decorView).contains("Página 4") })
        // The first entry of page 4's contents opens its note.
        act.findViewById<RecyclerView>(R.id.ImpresaTOC_rcy_main).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertTrue(AppRun.idleUntil(5.0) { AppRun.texts(act.window.decorView).contains("Landa, a cuartos") })

        // Font size: the chosen size is kept and the notes are drawn with it.
        act.findViewById<View>(R.id.ei_detail_toolbar_font_size_button).performClick()
        AppRun.idleUntil(2.0)
        val dialog = act.supportFragmentManager.findFragmentByTag(FontSizeDialog.TAG) as FontSizeDialog
        // Progress 20 is expected to be stored as font size 20f once applied.
        dialog.requireView().findViewById<SeekBar>(R.id.seekbar_font_size).progress = 20
        dialog.requireView().findViewById<View>(R.id.btn_apply).performClick()
        AppRun.idleUntil(3.0)
        assertEquals(20f, Prefs.getFontSize(app))
    }

    @Test
    fun closedSupplementShowsThePaywallAndTodaysPageShares() {
        val main = AppRun.startMain()
        val edition = openEdition(main)
        // Registered before any page is opened; this time the path comes from the activity.
        ShadowStatFs.registerStats(AppStorage.getExternalStoragePath(main), 100_000, 90_000, 90_000)

        // Today's edition is open to everyone (the stand-in's experience): its page can be shared.
        val today = openPage(edition, 0)
        AppRun.idleUntil(5.0) { today.findViewById<View>(R.id.ei_toolbar_detail_button).alpha == 1f }
        // A missing overlay counts as GONE, so an unpaywalled page passes whether the frame was
        // never made or is hidden.
        assertEquals(View.GONE, paywallOverlay(today)?.visibility ?: View.GONE)
        today.findViewById<View>(R.id.ei_toolbar_share_button).performClick()
        var share: android.content.Intent? = null
        // peekNextStartedActivity leaves the intent queued; the loop retries until the share
        // intent appears.
        AppRun.idleUntil(10.0) { share = shadowOf(today).peekNextStartedActivity(); share != null }
        assertEquals(ComunidadesActivity::class.java.name, share?.component?.className)
        val shared = share!!.getBundleExtra(com.tallevel.grshare.Share.KEY_CONTENT)!!
        // The whole value must be "impresa/cancha/", eight digits and "/1"; a missing key becomes
        // an empty string and fails.
        assertTrue(shared.toString(), Regex("impresa/cancha/\\d{8}/1").matches(shared.getString("SHARE_TIPOWSS") ?: ""))
        // Finished so the supplement's reader opened next is a fresh activity.
        today.finish()

        // The supplements' section is closed for a non-subscriber: the access options cover its pages.
        edition.requireView().findViewById<View>(R.id.btn_menu_bottom_impresa).performClick()
        // The wait ends only when the top rail holds exactly 2 pages, the supplement section's
        // count.
        AppRun.idleUntil(10.0) { edition.requireView().findViewById<RecyclerView>(R.id.Impresa_hlv_thumbs).adapter?.itemCount == 2 }
        val supplementPage = openPage(edition, 0)
        assertTrue(AppRun.idleUntil(5.0) { paywallOverlay(supplementPage)?.visibility == View.VISIBLE })
        // 0.33 within 0.01, the dimmed notes button of a closed page.
        assertEquals(0.33f, supplementPage.findViewById<View>(R.id.ei_toolbar_detail_button).alpha, 0.01f)
    }

    /** The bytes of the document the current page handed to the PDF view (the Radaee stand-in keeps them). */
    private fun documentBytes(act: ImpresaActivity): ByteArray? {
        // Each early null return lets an idleUntil poll try again while the reader is still being
        // built.
        val pager = act.findViewById<ViewPager2>(R.id.ImpresaPdf_cvp_main) ?: return null
        val sf = act.supportFragmentManager.findFragmentByTag("ImpresaSeccionFragment") ?: return null
        // FragmentStateAdapter tags each page fragment "f" plus its item id, which by default is
        // the position, so this is the page now shown.
        val page = sf.childFragmentManager.findFragmentByTag("f" + pager.currentItem)?.view ?: return null
        val reader = page.findViewById<View>(R.id.ImpresaPDF_pdf_mainSingle) ?: return null
        // Private Radaee fields; a rename makes getDeclaredField throw instead of returning null.
        val doc = field(com.radaee.reader.PDFLayoutView::class.java, "m_doc").get(reader) ?: return null
        return field(com.radaee.pdf.Document::class.java, "m_data").get(doc) as ByteArray?
    }

    /**
     * Makes a private field readable; it throws NoSuchFieldException if the class lacks the name.
     */
    private fun field(cls: Class<*>, name: String) = cls.getDeclaredField(name).apply { isAccessible = true }

    /** The paywall frame CierreFragment lays over the section's pages. */
    private fun paywallOverlay(act: ImpresaActivity): View? {
        val sf = act.supportFragmentManager.findFragmentByTag("ImpresaSeccionFragment") ?: return null
        // The field is read from CierreFragment's class, so get throws if the section fragment is
        // not a CierreFragment.
        return field(com.tallevel.grdroid.cierre.paywall.CierreFragment::class.java, "mFrameCierre").get(sf) as View?
    }

    /**
     * Kept in the companion so other test classes can open the edition and a page the same way.
     */
    companion object {
        fun openEdition(main: MainActivity): EdicionImpresaFragment {
            // The edition entry sits in the start drawer, which must be open before its icon is
            // tapped.
            main.findViewById<DrawerLayout>(R.id.drawer).openDrawer(GravityCompat.START)
            AppRun.idleUntil(1.0)
            main.findViewById<View>(R.id.MenuSecciones_img_impresa).performClick()
            var frag: EdicionImpresaFragment? = null
            // Up to 20 seconds, since both the pages rail and the issues rail are filled from the
            // server.
            assertTrue("edition listed", AppRun.idleUntil(20.0) {
                frag = main.supportFragmentManager.fragments.filterIsInstance<EdicionImpresaFragment>().firstOrNull()
                (frag?.view?.findViewById<RecyclerView>(R.id.Impresa_hlv_thumbs)?.adapter?.itemCount ?: 0) > 0 &&
                    (frag?.view?.findViewById<RecyclerView>(R.id.Impresa_hlv_ediciones)?.adapter?.itemCount ?: 0) > 0
            })
            return frag!!
        }

        /** Taps a page of the top rail (after the fragment's one-second guard) and starts the reader. */
        fun openPage(edition: EdicionImpresaFragment, position: Int): ImpresaActivity {
            // 1.2 s of idling clears the fragment's one-second guard with some margin.
            AppRun.idleUntil(1.2)
            val top = edition.requireView().findViewById<RecyclerView>(R.id.Impresa_hlv_thumbs)
            AppRun.idleUntil(3.0) { top.findViewHolderForAdapterPosition(position) != null }
            top.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(R.id.item_img_page).performClick()
            var act: ImpresaActivity? = null
            // act ?: keeps the first reader found, since AppRun.next is asked again on every pass.
            AppRun.idleUntil(10.0) { act = act ?: AppRun.next(ImpresaActivity::class.java); act != null }
            assertNotNull("reader opened", act)
            return act!!
        }
    }
}
