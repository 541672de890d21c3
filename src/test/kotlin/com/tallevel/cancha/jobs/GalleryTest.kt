package com.tallevel.cancha.jobs

import android.view.View
import android.widget.TextView
import com.tallevel.cancha.AppRun
import com.tallevel.cancha.NewInstallRunner
import com.tallevel.cancha.R
import com.tallevel.cancha.activities.GalleryActivity
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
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

/** Job: galleries (GalleryActivity, GalleryPagerFragment, GalleryGridFragment, GalleryPageFragment). */
@RunWith(NewInstallRunner::class)
class GalleryTest {
    @Before
    fun server() = AppRun.server()

    private fun openGallery(title: String): GalleryActivity? {
        AppRun.tap(AppRun.scrollTo(title))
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
        AppRun.startMain()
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
        val main = AppRun.startMain()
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
        // The paywall shows among the dialogs shown so far (the start-up's city dialog, dismissed, is one of them).
        fun paywall() = ShadowDialog.getShownDialogs().filterIsInstance<WebviewCierreDialog>().lastOrNull { it.isShowing }
        AppRun.idleUntil(5.0) { paywall() != null }
        assertNotNull("paywall dialog; shown: ${ShadowDialog.getShownDialogs()}", paywall())
    }
}
