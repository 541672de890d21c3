package com.tallevel.cancha.jobs

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.tallevel.cancha.AppRun
import com.tallevel.cancha.MainActivity
import com.tallevel.cancha.R
import com.tallevel.cancha.activities.GalleryActivity
import com.tallevel.cancha.fragments.DialogCityFragment
import com.tallevel.cancha.splash.SplashActivity
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import androidx.viewpager2.widget.ViewPager2
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import com.tallevel.cancha.activities.MediaActivity
import com.tallevel.cancha.views.ZoomImageView
import com.tallevel.grdroid.cierre.WebviewCierreDialog
import com.tallevel.grdroid.cierre.paywall.CloseBehavior
import com.tallevel.grdroid.cierre.paywall.TrialMgr
import com.tallevel.grdroid.media.BaseMediaActivity
import com.tallevel.grdroid.media.Video
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue

/** Shared steps of the gallery, video and listen tests: the app from its first start to the home front. */
internal object Home {
    /** A new user's first start (city Monterrey) up to the home front showing its cards. */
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
        assertNotNull("MainActivity opened", main)
        return main!!
    }

    /** Opens the tools menu and taps the tool named [name] (the menu's list is laid out at a phone's size first). */
    fun tool(main: MainActivity, name: String) {
        main.findViewById<DrawerLayout>(R.id.drawer).openDrawer(GravityCompat.END, false)
        val rv = main.findViewById<RecyclerView>(R.id.rv_menu_options)
        rv.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST))
        rv.layout(0, 0, 800, rv.measuredHeight)
        val row = (0 until rv.childCount).map { rv.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.tv_menutools_txt_name)?.text == name }
        row.findViewById<View>(R.id.cl_menu_tool).performClick()
        AppRun.idleUntil(0.5)
    }

    /** The shown TextViews that hold [text], searched in every window. */
    fun findTexts(text: String): List<TextView> {
        val out = ArrayList<TextView>()
        fun walk(v: View) {
            if (!v.isShown) return
            if (v is TextView && v.text?.toString()?.contains(text) == true) out.add(v)
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        AppRun.rootViews().forEach { walk(it) }
        return out
    }

    /** The nearest view around [v] that a tap acts on, if any. */
    private fun clickable(v: View): View? {
        var p: View? = v
        while (p != null && !(p.isClickable && p.hasOnClickListeners())) p = p.parent as? View
        return p
    }

    /** Scrolls the shown lists, as a thumb would, until a row that can be tapped shows [text]. */
    private fun scrollTo(text: String): View? {
        fun lists(v: View): List<RecyclerView> = when {
            !v.isShown -> emptyList()
            v is RecyclerView -> listOf(v)
            v is ViewGroup -> (0 until v.childCount).flatMap { lists(v.getChildAt(it)) }
            else -> emptyList()
        }
        for (rv in AppRun.rootViews().flatMap { lists(it) }) {
            for (i in 0 until (rv.adapter?.itemCount ?: 0)) {
                rv.scrollToPosition(i)
                shadowOf(Looper.getMainLooper()).idle()
                findTexts(text).firstNotNullOfOrNull { clickable(it) }?.let { return it }
            }
        }
        return null
    }

    /** Taps the card or row that shows [text], as a finger would: the nearest clickable view around it. */
    fun tap(text: String) {
        val v = findTexts(text).firstNotNullOfOrNull { clickable(it) } ?: scrollTo(text)
            ?: throw AssertionError("nothing to tap shows \"$text\": ${AppRun.screenTexts()}")
        v.performClick()
    }
}

/** Job B5: galleries (GalleryActivity, GalleryPagerFragment, GalleryGridFragment, GalleryPageFragment). */
@RunWith(NewInstallRunner::class)
class GalleryTest {
    @Before
    fun server() = AppRun.server()

    private fun openGallery(title: String): GalleryActivity? {
        Home.tap(title)
        var gallery: GalleryActivity? = null
        AppRun.idleUntil(10.0) {
            gallery = gallery ?: AppRun.next(GalleryActivity::class.java)
            gallery != null
        }
        AppRun.idleUntil(1.0)
        return gallery
    }

    private fun text(a: GalleryActivity, id: Int) = a.findViewById<TextView>(id).let { if (it.isShown) it.text.toString() else "" }

    /** The photo view of the page the pager shows. */
    private fun photo(a: GalleryActivity, page: Int): ZoomImageView =
        a.findViewById<ViewPager2>(R.id.galleryBig).findViewWithTag<View>(page.toString()).findViewById(R.id.PhotoDetail_tiv_main)

    /** A finger's double tap in the middle of [v]. */
    private fun doubleTap(v: View) {
        val t = SystemClock.uptimeMillis()
        val x = v.width / 2f
        val y = v.height / 2f
        for ((at, action) in listOf(0L to MotionEvent.ACTION_DOWN, 50L to MotionEvent.ACTION_UP, 150L to MotionEvent.ACTION_DOWN, 200L to MotionEvent.ACTION_UP)) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + at, action, x, y, 0))
        }
    }

    @Test
    fun galleryPagesThroughCaptionedPhotosItsGridOpensAPhotoAndAVideoPhotoOpensItsVideo() {
        Home.start()
        val gallery = openGallery("Tigres vs. Cóndores, en imágenes")
        assertNotNull("GalleryActivity opened", gallery)
        val g = gallery!!
        assertEquals("01 de 05", text(g, R.id.txt_gallery_page))
        assertEquals("Salcedo abre el marcador de cabeza al minuto 23.", text(g, R.id.txt_gallery_detail))
        assertEquals(5, g.findViewById<RecyclerView>(R.id.recycler_gallery).adapter!!.itemCount)

        // A swipe to the next photo: its number and caption.
        g.findViewById<ViewPager2>(R.id.galleryBig).currentItem = 1
        AppRun.idleUntil(1.0)
        assertEquals("02 de 05", text(g, R.id.txt_gallery_page))
        assertEquals("Emiliano Cantú conduce el balón ante la marca de dos rivales.", text(g, R.id.txt_gallery_detail))

        // A double tap zooms the photo in once it has loaded from the stand-in.
        AppRun.idleUntil(5.0) { photo(g, 1).drawable != null }
        doubleTap(photo(g, 1))
        assertTrue("zoomed", photo(g, 1).isZoomed)

        // The grid shows every photo; tapping the fourth brings the pager back on it.
        g.findViewById<View>(R.id.btn_view_type).performClick()
        AppRun.idleUntil(1.0)
        assertEquals("05", text(g, R.id.txt_gallery_page))
        val grid = g.findViewById<RecyclerView>(R.id.gallery_recycler_grid)
        assertEquals(5, grid.adapter!!.itemCount)
        grid.findViewHolderForAdapterPosition(3)!!.itemView.performClick()
        AppRun.idleUntil(1.0)
        assertEquals("04 de 05", text(g, R.id.txt_gallery_page))
        assertEquals("Sebastián Olvera festeja el tercer gol.", text(g, R.id.txt_gallery_detail))

        // The fourth photo stands for a video: a play button, no zoom; play fetches the video from the stand-in and opens it.
        val page = g.findViewById<ViewPager2>(R.id.galleryBig).findViewWithTag<View>("3")
        val play = page.findViewById<View>(R.id.ivIconPlay)
        assertEquals(View.VISIBLE, play.visibility)
        assertEquals(photo(g, 3).minZoom, photo(g, 3).maxZoom, 0f)
        play.performClick()
        var video: Intent? = null
        AppRun.idleUntil(10.0) {
            video = video ?: shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
            video != null
        }
        assertEquals(MediaActivity::class.java.name, video?.component?.className)
        @Suppress("DEPRECATION")
        val v = video!!.getParcelableExtra<Video>(BaseMediaActivity.KEY_VIDEO)!!
        assertEquals(2001, v.idVideo)
        assertEquals("Los goles de la Jornada 16", v.titulo)
        assertEquals("http://127.0.0.1:8089/files/video/2001.mp4", v.urlVideo)
    }

    @Test
    fun aGalleryPastTheMonthlyMeterShowsTheAccessOptionsInstead() {
        val main = Home.start()
        // This month the user has already opened three other galleries (the meter: 3 in 30 days).
        for (id in listOf("9001", "9002", "9003")) {
            var counted = false
            CloseBehavior.requestTrial(main, "3", id, object : TrialMgr.TrialListener {
                override fun onTrialResponseReady(contentId: String?, trialAction: Int, trialResponse: Int) { counted = trialResponse == 1 }
            })
            AppRun.idleUntil(5.0) { counted }
        }
        val gallery = openGallery("Tigres vs. Cóndores, en imágenes")
        assertNotNull(gallery)
        AppRun.idleUntil(5.0) { ShadowDialog.getLatestDialog() is WebviewCierreDialog }
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue("paywall dialog: $dialog", dialog is WebviewCierreDialog && dialog.isShowing)
    }
}
