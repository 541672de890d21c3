package com.tallevel.cancha.jobs

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.ExpandableListView
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.tallevel.cancha.AppRun
import com.tallevel.cancha.MainActivity
import com.tallevel.cancha.R
import com.tallevel.cancha.activities.DetailActivity
import com.tallevel.cancha.activities.PublicidadActivity
import com.tallevel.cancha.fragments.DialogCityFragment
import com.tallevel.cancha.splash.SplashActivity
import com.tallevel.cancha.utils.Utils
import com.tallevel.grdroid.ads.Advertisement
import com.tallevel.grdroid.ads.AdvertisementNexus
import com.tallevel.grdroid.cierre.CierreApp
import com.tallevel.grdroid.cierre.paywall.TrialMgr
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
        UiSteps.newUser()
    }

    @Test
    fun startupFrontAndArticleAdsLoadTheStandInsPages() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        splash.supportFragmentManager.fragments.filterIsInstance<DialogCityFragment>().firstOrNull()
            ?.requireView()?.findViewById<View>(R.id.Ciudad_btn_mty)?.performClick()
        var bottom: String? = null
        var flip: String? = null
        var main: MainActivity? = null
        AppRun.idleUntil(40.0) {
            AppRun.allowPermissions(splash)
            bottom = bottom ?: adUrl(splash.findViewById(R.id.Load_lyt_adContainer))
            flip = flip ?: adUrl(splash.findViewById(R.id.Load_rly_flipContainer))
            main = main ?: AppRun.next(MainActivity::class.java)
            main != null && AppRun.screenTexts().any { it.contains("Tigres golea a Cóndores") }
        }
        assertNotNull(main)
        val params = "&idapp=653&grid="
        // The bottom and the full-screen startup ads, with the plaza, platform and size filled in.
        assertTrue(bottom, bottom!!.startsWith(BASE + "/anuncio?pos=arranque&plaza=elnorte&plataforma=android&densidad="))
        assertTrue(bottom, bottom!!.contains("&anchoc=") && bottom!!.contains(params))
        assertTrue(flip, flip!!.startsWith(BASE + "/anuncio?pos=arranquefull&plaza=elnorte&plataforma=android&densidad="))

        // The home front's own ad slot.
        val list = frontList(main!!)
        list.scrollToPosition(6)
        var front: String? = null
        AppRun.idleUntil(5.0) { front = adUrl(list); front != null }
        assertTrue(front, front!!.startsWith(BASE + "/anuncio?pos=portada&plaza=elnorte&plataforma=android&seccion=portada&anchoc="))

        // An ad inside an article's text.
        list.scrollToPosition(0)
        AppRun.idleUntil(1.0)
        UiSteps.tapText(main!!.window.decorView, "Tigres golea a Cóndores")
        var detail: DetailActivity? = null
        AppRun.idleUntil(20.0) { detail = detail ?: AppRun.next(DetailActivity::class.java); detail != null }
        // Swiped to the third article of the front (1005), which carries an ad in its text.
        UiSteps.views(detail!!.window.decorView, ViewPager2::class.java).first { it.id == R.id.detail_pager }.setCurrentItem(2, false)
        var inArticle: String? = null
        AppRun.idleUntil(20.0) {
            inArticle = detail?.let { d -> UiSteps.views(d.window.decorView, Advertisement::class.java).mapNotNull { adUrl(it) }.firstOrNull { it.contains("pos=articulo&") } }
            inArticle != null
        }
        assertTrue(inArticle, inArticle!!.startsWith(BASE + "/anuncio?pos=articulo&plaza=elnorte&plataforma=android&seccion=portada&anchoc="))
    }

    @Test
    fun appNexusSlotOfThePrintedEditionIsNeverFilledAndFoldsAway() {
        val main = PrintedEditionTest.startMain()
        val page = PrintedEditionTest.openPage(PrintedEditionTest.openEdition(main), 0)
        val container = page.findViewById<ViewGroup>(R.id.ImpresaPdf_lyt_adContainer)
        AppRun.idleUntil(3.0)
        // The reader swipes the page up: the toolbar hides and the edition's AppNexus slot is requested.
        val reader = page.findViewById<View>(R.id.ImpresaPDF_pdf_mainSingle)
        val t = android.os.SystemClock.uptimeMillis()
        reader.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 300f, 900f, 0))
        reader.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 120, android.view.MotionEvent.ACTION_UP, 300f, 500f, 0))
        assertTrue(AppRun.idleUntil(3.0) { UiSteps.views(container, AdvertisementNexus::class.java).isNotEmpty() })
        assertEquals(View.GONE, page.findViewById<View>(R.id.ei_toolbar_container).visibility)
        // The stand-in never fills it: the code hides the slot again.
        assertTrue(AppRun.idleUntil(10.0) { container.visibility == View.GONE })
    }

    @Test
    fun adSettingsOfferNoChoiceToANonSubscriber() {
        PrintedEditionTest.startMain()
        val app = RuntimeEnvironment.getApplication()
        val settings = Robolectric.buildActivity(PublicidadActivity::class.java).setup().get()
        val all = settings.findViewById<SwitchCompat>(R.id.sw_enable_adds_desactivados)
        val startup = settings.findViewById<SwitchCompat>(R.id.sw_enable_adds_arranque)
        assertEquals(Utils.getDataManager(app).getConfig("settings_ad_msg"), settings.findViewById<TextView>(R.id.linkAdsTypes).text.toString())
        assertFalse(all.isChecked || startup.isChecked)

        all.performClick()
        startup.performClick()
        AppRun.idleUntil(1.0)
        // The stand-in's access answer gives every non-subscriber the "all ads" profile: nothing turns off.
        assertFalse(all.isChecked || startup.isChecked)
        assertEquals(app.getString(R.string.msg_solo_suscriptor_ad), ShadowToast.getTextOfLatestToast())
        assertTrue(Utils.showAdsByUserProfile(app, 1) && Utils.showAdsByUserProfile(app, 2))

        // The privacy page about ad types opens with its address from the config.
        shadowOf(app).clearNextStartedActivities()
        settings.findViewById<View>(R.id.linkAdsTypes).performClick()
        AppRun.idleUntil(1.0)
        val page = shadowOf(app).nextStartedActivity
        assertEquals(BASE + "/web/privacidad_anuncios.html", page?.data?.toString())
    }

    private fun frontList(main: MainActivity): RecyclerView =
        UiSteps.views(main.window.decorView, RecyclerView::class.java).filter { it.isShown }.maxByOrNull { it.height }!!

    /** The address the first ad's WebView under [root] loaded. */
    private fun adUrl(root: View?): String? {
        val ad = root?.let { UiSteps.views(it, Advertisement::class.java).firstOrNull() } ?: return null
        return UiSteps.views(ad, WebView::class.java).firstOrNull()?.let { shadowOf(it).lastLoadedUrl }
    }

    companion object {
        const val BASE = "http://127.0.0.1:8089"
    }
}

/** Steps a user takes on the app's screens, shared by this job's tests. */
internal object UiSteps {
    /**
     * A new user on a new install: the app's in-memory state of an earlier test in this JVM (its database
     * handle, credentials and trial list) is dropped, as a new process would start without it.
     */
    fun newUser() {
        Utils::class.java.getDeclaredField("dbManager").apply { isAccessible = true }.set(Utils, null)
        CierreApp::class.java.getDeclaredField("credentials").apply { isAccessible = true }.set(CierreApp, null)
        TrialMgr.sMapTrialCache.clear()
    }

    /** What a WebView hands its client when the page follows a link. */
    fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    }

    fun <T> views(root: View, cls: Class<T>): List<T> {
        val out = ArrayList<T>()
        fun walk(v: View) {
            if (cls.isInstance(v)) out.add(cls.cast(v))
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        return out
    }

    fun findText(root: View, text: String): TextView? {
        if (root is TextView && root.isShown && root.text.toString().contains(text)) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) findText(root.getChildAt(i), text)?.let { return it }
        return null
    }

    /** Taps the view that shows [text] (or its nearest tappable parent). */
    fun tapText(root: View, text: String) {
        var v: View? = findText(root, text) ?: throw AssertionError("no '$text' on screen: " + AppRun.screenTexts())
        while (v != null && !v.isClickable) v = v.parent as? View
        assertTrue("'$text' is tappable", v != null && v.performClick())
    }

    /** Opens the sections menu and taps the section named [name] (the list laid out at a phone's size first). */
    fun openSection(main: MainActivity, name: String) {
        main.findViewById<DrawerLayout>(R.id.drawer).openDrawer(GravityCompat.START, false)
        val elv = main.findViewById<ExpandableListView>(R.id.Menunews_elv_secciones)
        elv.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        elv.layout(0, 0, 800, 4000)
        val row = (0 until elv.childCount).map { elv.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.txt_child_title)?.text == name }
        val pos = elv.getPositionForView(row)
        elv.performItemClick(row, pos, elv.getItemIdAtPosition(pos))
        AppRun.idleUntil(0.5)
    }

    /** Opens the tools menu and taps the tool named [name]. */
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
}
