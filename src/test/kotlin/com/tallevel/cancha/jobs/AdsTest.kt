package com.tallevel.cancha.jobs

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.tallevel.cancha.AppRun
import com.tallevel.cancha.MainActivity
import com.tallevel.cancha.R
import com.tallevel.cancha.activities.DetailActivity
import com.tallevel.cancha.activities.PublicidadActivity
import com.tallevel.cancha.splash.SplashActivity
import com.tallevel.cancha.utils.Utils
import com.tallevel.grdroid.ads.Advertisement
import com.tallevel.grdroid.ads.AdvertisementNexus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Job: ads (StartupAds, Advertisement, AdvertisementNexus, ad config, PublicidadActivity). */
@RunWith(RobolectricTestRunner::class)
class AdsTest {
    @Before
    fun server() {
        AppRun.server()
        AppRun.newUser()
    }

    @Test
    fun startupFrontAndArticleAdsLoadTheStandInsPages() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // The safe calls make the city tap optional: with no city dialog showing, nothing is
        // clicked and the test goes on. The plaza asserted below is elnorte.
        AppRun.cityDialog(splash)?.requireView()?.findViewById<View>(R.id.Ciudad_btn_mty)?.performClick()
        var bottom: String? = null
        var flip: String? = null
        var main: MainActivity? = null
        // Each poll grants permissions and keeps the first non-null URL of each slot, so a later
        // reload can't replace it. Waiting ends once MainActivity has started and the headline
        // shows, or when the 40.0 limit runs out.
        AppRun.idleUntil(40.0) {
            AppRun.allowPermissions(splash)
            bottom = bottom ?: adUrl(splash.findViewById(R.id.Load_lyt_adContainer))
            flip = flip ?: adUrl(splash.findViewById(R.id.Load_rly_flipContainer))
            main = main ?: AppRun.next(MainActivity::class.java)
            main != null && AppRun.screenTexts().any { it.contains("Tigres golea a Cóndores") }
        }
        assertNotNull(main)
        // Query tail that only the bottom ad is checked for.
        val params = "&idapp=653&grid="
        // The bottom and the full-screen startup ads, with the plaza, platform and size filled in.
        assertTrue(bottom, bottom!!.startsWith(BASE + "/anuncio?pos=arranque&plaza=elnorte&plataforma=android&densidad="))
        assertTrue(bottom, bottom!!.contains("&anchoc=") && bottom!!.contains(params))
        assertTrue(flip, flip!!.startsWith(BASE + "/anuncio?pos=arranquefull&plaza=elnorte&plataforma=android&densidad="))

        // The home front's own ad slot.
        val list = frontList(main!!)
        // Brings the front's ad row into view so its WebView loads. The loop below then polls
        // until a URL appears.
        list.scrollToPosition(6)
        var front: String? = null
        AppRun.idleUntil(5.0) { front = adUrl(list); front != null }
        assertTrue(front, front!!.startsWith(BASE + "/anuncio?pos=portada&plaza=elnorte&plataforma=android&seccion=portada&anchoc="))

        // An ad inside an article's text.
        list.scrollToPosition(0)
        // Lets the scroll back to the top settle before tapping the card by its text.
        AppRun.idleUntil(1.0)
        AppRun.tapText(main!!.window.decorView, "Tigres golea a Cóndores")
        var detail: DetailActivity? = null
        AppRun.idleUntil(20.0) { detail = detail ?: AppRun.next(DetailActivity::class.java); detail != null }
        // Swiped to the third article of the front (1005), which carries an ad in its text.
        AppRun.views(detail!!.window.decorView, ViewPager2::class.java).first { it.id == R.id.detail_pager }.setCurrentItem(2, false)
        var inArticle: String? = null
        AppRun.idleUntil(20.0) {
            // Collects the ads of the whole detail screen and keeps only the one whose URL has
            // pos=articulo&, skipping ads at other positions.
            inArticle = detail?.let { d -> AppRun.views(d.window.decorView, Advertisement::class.java).mapNotNull { adUrl(it) }.firstOrNull { it.contains("pos=articulo&") } }
            inArticle != null
        }
        assertTrue(inArticle, inArticle!!.startsWith(BASE + "/anuncio?pos=articulo&plaza=elnorte&plataforma=android&seccion=portada&anchoc="))
    }

    @Test
    fun appNexusSlotOfThePrintedEditionIsNeverFilledAndFoldsAway() {
        val main = AppRun.startMain()
        val page = PrintedEditionTest.openPage(PrintedEditionTest.openEdition(main), 0)
        val container = page.findViewById<ViewGroup>(R.id.ImpresaPdf_lyt_adContainer)
        AppRun.idleUntil(3.0)
        // The reader swipes the page up: the toolbar hides and the edition's AppNexus slot is requested.
        val reader = page.findViewById<View>(R.id.ImpresaPDF_pdf_mainSingle)
        // A down at y 900 and an up at y 500 after 120 ms, sharing downTime t, make a 400 px
        // upward swipe.
        val t = android.os.SystemClock.uptimeMillis()
        reader.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 300f, 900f, 0))
        reader.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 120, android.view.MotionEvent.ACTION_UP, 300f, 500f, 0))
        // idleUntil returns whether the condition was met, so a timeout fails the assertion.
        assertTrue(AppRun.idleUntil(3.0) { AppRun.views(container, AdvertisementNexus::class.java).isNotEmpty() })
        assertEquals(View.GONE, page.findViewById<View>(R.id.ei_toolbar_container).visibility)
        // The stand-in never fills it: the code hides the slot again.
        assertTrue(AppRun.idleUntil(10.0) { container.visibility == View.GONE })
    }

    @Test
    fun adSettingsOfferNoChoiceToANonSubscriber() {
        AppRun.startMain()
        val app = RuntimeEnvironment.getApplication()
        val settings = Robolectric.buildActivity(PublicidadActivity::class.java).setup().get()
        val all = settings.findViewById<SwitchCompat>(R.id.sw_enable_adds_desactivados)
        val startup = settings.findViewById<SwitchCompat>(R.id.sw_enable_adds_arranque)
        // The expected text is the config value settings_ad_msg, so changing that entry changes
        // what this checks.
        assertEquals(Utils.getDataManager(app).getConfig("settings_ad_msg"), settings.findViewById<TextView>(R.id.linkAdsTypes).text.toString())
        assertFalse(all.isChecked || startup.isChecked)

        all.performClick()
        startup.performClick()
        AppRun.idleUntil(1.0)
        // The stand-in's access answer gives every non-subscriber the "all ads" profile: nothing turns off.
        assertFalse(all.isChecked || startup.isChecked)
        assertEquals(app.getString(R.string.msg_solo_suscriptor_ad), ShadowToast.getTextOfLatestToast())
        // Both profile codes still report ads shown, so the refused taps changed nothing.
        assertTrue(Utils.showAdsByUserProfile(app, 1) && Utils.showAdsByUserProfile(app, 2))

        // The privacy page about ad types opens with its address from the config.
        shadowOf(app).clearNextStartedActivities()
        settings.findViewById<View>(R.id.linkAdsTypes).performClick()
        AppRun.idleUntil(1.0)
        val page = shadowOf(app).nextStartedActivity
        assertEquals(BASE + "/web/privacidad_anuncios.html", page?.data?.toString())
    }

    private fun frontList(main: MainActivity): RecyclerView =
        AppRun.views(main.window.decorView, RecyclerView::class.java).filter { it.isShown }.maxByOrNull { it.height }!!

    /** The address the first ad's WebView under [root] loaded. */
    private fun adUrl(root: View?): String? {
        // Returns null when root is null, holds no Advertisement, or the ad has no WebView yet,
        // which keeps the polling loops going.
        val ad = root?.let { AppRun.views(it, Advertisement::class.java).firstOrNull() } ?: return null
        return AppRun.views(ad, WebView::class.java).firstOrNull()?.let { shadowOf(it).lastLoadedUrl }
    }

    companion object {
        const val BASE = "http://127.0.0.1:8089"
    }
}
