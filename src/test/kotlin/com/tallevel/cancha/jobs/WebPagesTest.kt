/*
 * Robolectric tests that check the URLs the app loads in its web pages and what it reports to its
 * statistics server and to the Cxense stub. The first opens two tool pages, polls until the
 * resumed CustomWebViewFragment's WebView has loaded the page, then checks the order of the URL's
 * parameters. The second follows a link from an ad's page into an in-app article. The third opens
 * an article and compares hit counts and pushed Cxense page views with those counted before the
 * tap.
 */
package com.tallevel.cancha.jobs

import android.os.SystemClock
import android.view.MotionEvent
import android.webkit.WebView
import com.cxense.cxensesdk.CxenseSdk
import com.tallevel.cancha.AppRun
import com.tallevel.cancha.R
import com.tallevel.cancha.activities.DetailActivity
import com.tallevel.cancha.fragments.CustomWebViewFragment
import com.tallevel.cancha.fragments.DetailFragment
import com.tallevel.cancha.utils.Utils
import com.tallevel.grdroid.ads.Advertisement
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.URL

/** Job: web pages (CustomWebViewFragment, CustomWebViewClient) and statistics hits (InfoStats3, Cxense). */
@RunWith(RobolectricTestRunner::class)
class WebPagesTest {
    @Before
    fun server() {
        AppRun.server()
        AppRun.newUser()
    }

    @Test
    fun toolPagesOpenWithTheParametersTheAppAdds() {
        val main = AppRun.startMain()
        val version = Utils.getVersionName(main)
        for ((tool, page) in listOf("Fut Virtual" to "futvirtual", "Cancha Score" to "score")) {
            AppRun.openTool(main, tool)
            var url: String? = null
            AppRun.idleUntil(5.0) {
                // Only the resumed fragment is taken, so on the second tool a fragment still held
                // for the first one cannot answer.
                val f = main.supportFragmentManager.fragments.filterIsInstance<CustomWebViewFragment>().firstOrNull { it.isResumed }
                url = f?.view?.findViewById<WebView>(R.id.CustomWebView_web_main)?.let { shadowOf(it).lastLoadedUrl }
                url?.contains("/web/$page") == true
            }
            // The access parameters, then the device parameters, then the app's own.
            assertTrue(url, url!!.startsWith("${AdsTest.BASE}/web/$page?IdApp=653&Version=2.4.6&IdPlaza=2&grid="))
            // Only the presence of idDisp is checked, not its value; the app's own idApp and
            // version must follow it.
            assertTrue(url, url!!.contains("&idDisp=") && url!!.contains("&idApp=653&version=$version&fname="))
            assertTrue(url, url!!.endsWith("&grcidapp=653&grcversionapp=$version"))
        }
    }

    @Test
    fun anAdLinkToAnArticleOpensTheArticleInTheApp() {
        val main = AppRun.startMain()
        val list = AppRun.views(main.window.decorView, androidx.recyclerview.widget.RecyclerView::class.java)
            .filter { it.isShown }.maxByOrNull { it.height }!!
        var ad: Advertisement? = null
        AppRun.idleUntil(5.0) {
            // Scrolling to position 6 again on each poll lets the list lay out rows near it until
            // an Advertisement view is among its children.
            list.scrollToPosition(6)
            ad = AppRun.views(list, Advertisement::class.java).firstOrNull()
            ad != null
        }
        val web = AppRun.views(ad!!, WebView::class.java).single()
        // What the ad's page links to, as the stand-in serves it.
        val page = URL(shadowOf(web).lastLoadedUrl).readText()
        // The first href in the served page is taken as the link the ad leads to.
        val link = Regex("href=\"([^\"]+)\"").find(page)!!.groupValues[1]

        // The reader taps the ad and the page follows its link.
        val t = SystemClock.uptimeMillis()
        web.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20f, 20f, 0))
        web.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 21f, 21f, 0))
        // Robolectric's WebView renders no HTML, so the navigation the tap would start is driven
        // by handing the link to the view's client directly.
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, AppRun.request(link))

        var detail: DetailActivity? = null
        // The elvis keeps the first DetailActivity found, so later polls do not replace it.
        AppRun.idleUntil(15.0) { detail = detail ?: AppRun.next(DetailActivity::class.java); detail != null }
        assertNotNull("the linked article opened in the app", detail)
        assertTrue(AppRun.idleUntil(10.0) { AppRun.texts(detail!!.window.decorView).any { it.contains("Rayos remonta") } })
    }

    @Test
    fun screensSendTheirStatisticsHitsAndCxensePageViews() {
        val main = AppRun.startMain()
        val article = mapOf("grcidfp" to "CAN-NOTA-1001", "grcidmodulo" to "3", "grcidapp" to "653")
        // Hits and pushed events are counted before the tap, so only those the article causes are
        // compared.
        val before = AppRun.hits(article)
        val viewsBefore = CxenseSdk.getInstance().pushedEvents.size
        AppRun.tapText(main.window.decorView, "Tigres golea a Cóndores")
        var detail: DetailActivity? = null
        AppRun.idleUntil(20.0) {
            detail = detail ?: AppRun.next(DetailActivity::class.java)
            // The DetailFragment sits in a child fragment manager of the activity's fragments, so
            // those are flattened before the search.
            detail?.supportFragmentManager?.fragments?.flatMap { it.childFragmentManager.fragments }?.any { it is DetailFragment && it.isResumed } == true
        }
        assertTrue("the article's hit reached the statistics server", AppRun.idleUntil(10.0) { AppRun.hits(article) > before })
        // getPushedEvents returns a copy, so dropping the earlier count leaves only the events
        // pushed since.
        val pushed = CxenseSdk.getInstance().pushedEvents.drop(viewsBefore)
        assertTrue(pushed.map { it.location }.toString(),
            pushed.any { it.location == "https://www.cancha.example/ligamx/tigres-golea-a-condores-y-amarra-el-liderato-1001" })
    }
}
