package com.tallevel.cancha.jobs

import android.app.Activity
import android.content.Context
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.core.widget.NestedScrollView
import androidx.viewpager2.widget.ViewPager2
import com.facebook.internal.FacebookInitProvider
import com.tallevel.cancha.AppRun
import com.tallevel.cancha.R
import com.tallevel.cancha.activities.DetailActivity
import com.tallevel.cancha.fragments.DetailFragment
import com.tallevel.grdroid.cierre.Cierre
import com.tallevel.grdroid.cierre.CierreApp
import com.tallevel.grdroid.cierre.SwGDialogFragment
import com.tallevel.grdroid.cierre.WebviewCierreDialog
import com.tallevel.grdroid.cierre.paywall.CierreFragment
import com.tallevel.grdroid.playbilling.PlayBillingService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Job: access check, metered trial, paywall dialog, subscription and sign-in attempts (grdroid/cierre, playbilling). */
@RunWith(RobolectricTestRunner::class)
class PaywallTest {
    @Before
    fun server() {
        AppRun.server()
        AppRun.newUser()
    }

    @Test
    fun meteredTrialOpensClosedArticlesUntilItsCountThenThePaywallShows() {
        val main = AppRun.startMain()
        AppRun.tapText(main.window.decorView, "Tigres golea a Cóndores")
        val detail = AppRun.started(DetailActivity::class.java) { true }!!.get()
        val pager = AppRun.views(detail.window.decorView, ViewPager2::class.java).first { it.id == R.id.detail_pager }

        // The stand-in's experience meters articles 3 per 30 days; every article read counts (free ones too).
        // 1001 free, 1002 closed, 1005 free: all open.
        val seen = ArrayList<String>()
        for (pos in 0..2) {
            pager.setCurrentItem(pos, false)
            seen += readAndScroll(detail)
        }
        assertEquals(listOf("1001 open", "1002 open", "1005 open"), seen)

        // 1101 (closed, the 4th article): the paywall lays the access options over it.
        pager.setCurrentItem(4, false)
        assertEquals("1101 paywall", readAndScroll(detail))
        val page = shadowOf(AppRun.views(overlay(current(detail))!!, WebView::class.java).single()).lastLoadedUrl
        assertTrue(page, page.startsWith(Cierre.pathAccesoOpciones + "?IdApp="))
        assertFalse(CierreApp.existeSubscripcion(detail))

        // An article already in the trial still opens, and a free one always does.
        pager.setCurrentItem(1, false)
        assertEquals("1002 open", readAndScroll(detail))
        pager.setCurrentItem(0, false)
        assertEquals("1001 open", readAndScroll(detail))

        // A month later the 30-day period is over: the meter starts again and 1101 opens.
        val trial = detail.getSharedPreferences("sp_trial", Context.MODE_PRIVATE)
        for (key in trial.all.keys.filter { it.endsWith("_1_timestamp") })
            trial.edit().putLong(key, System.currentTimeMillis() - 31L * 24 * 3600 * 1000).commit()
        pager.setCurrentItem(4, false)
        assertEquals("1101 open", readAndScroll(detail))
    }

    @Test
    fun accountButtonShowsTheAccessOptionsAndASubscriptionAttemptEndsUnpaid() {
        val main = AppRun.startMain()
        main.findViewById<View>(R.id.rlAccount).performClick()
        AppRun.idleUntil(2.0)
        val dialog = ShadowDialog.getLatestDialog() as WebviewCierreDialog
        assertTrue(dialog.isShowing)
        val url = field(WebviewCierreDialog::class.java, "mUrl").get(dialog) as String
        assertTrue(url, url.startsWith(Cierre.pathAccesoOpciones + "?IdApp=653&Version=2.4.6&IdPlaza="))

        // "Suscríbete" on the page: the Subscribe with Google dialog asks Play Billing for the products.
        tapLink(dialog, "#suscribirme")
        AppRun.idleUntil(3.0)
        val swg = main.supportFragmentManager.findFragmentByTag(SwGDialogFragment.TAG) as SwGDialogFragment
        val billing = field(SwGDialogFragment::class.java, "mBillingService").get(swg) as PlayBillingService
        // Play Billing answers "unavailable" here: no products and no purchase, however long the user waits.
        AppRun.idleUntil(6.0)
        assertFalse(billing.isConnected)
        assertTrue(billing.getPurchases().isEmpty())
        assertEquals(View.VISIBLE, swg.requireDialog().findViewById<View>(com.tallevel.grdroid.R.id.pbr_suscriptions_dialog).visibility)
        swg.dismiss()
        AppRun.idleUntil(4.0)
        // Closing it validates access again: still no subscription.
        assertEquals(0, CierreApp.getStatusNav(main))
        assertFalse(CierreApp.existeSubscripcion(main))
    }

    @Test
    fun googleAndFacebookSignInStartAndACancelLeavesNoAccount() {
        // The system starts the Facebook SDK's init provider with the app's process (Robolectric does not).
        Robolectric.setupContentProvider(FacebookInitProvider::class.java, "com.tallevel.cancha.FacebookInitProvider")
        val main = AppRun.startMain()
        main.findViewById<View>(R.id.rlAccount).performClick()
        AppRun.idleUntil(2.0)
        val dialog = ShadowDialog.getLatestDialog() as WebviewCierreDialog
        val app = shadowOf(main.application)
        app.clearNextStartedActivities()

        tapLink(dialog, "#signinwithgoogle")
        AppRun.idleUntil(2.0)
        val google = shadowOf(main).nextStartedActivityForResult
        assertNotNull("Google sign-in started", google)
        shadowOf(main).receiveResult(google.intent, Activity.RESULT_CANCELED, null)
        AppRun.idleUntil(2.0)
        assertTrue(Cierre.idProfile.isNullOrEmpty())

        tapLink(dialog, "#signinwithfacebook")
        AppRun.idleUntil(2.0)
        val facebook = shadowOf(main).nextStartedActivityForResult
        assertNotNull("Facebook login started", facebook)
        shadowOf(main).receiveResult(facebook.intent, Activity.RESULT_CANCELED, null)
        AppRun.idleUntil(2.0)
        assertEquals(null, com.facebook.AccessToken.getCurrentAccessToken())
        assertFalse(CierreApp.hasGrAccount(main))
        assertEquals(0, CierreApp.getStatusNav(main))
    }

    /** The user follows a link of the paywall page: the page's WebView hands it to the paywall's client. */
    private fun tapLink(dialog: WebviewCierreDialog, hash: String) {
        val web = AppRun.views(dialog.window!!.decorView, WebView::class.java).single()
        val url = field(WebviewCierreDialog::class.java, "mUrl").get(dialog) as String
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, AppRun.request(url + hash))
    }

    /** Waits for the article on screen, drags it up as a reader does, and tells whether the paywall covered it. */
    private fun readAndScroll(detail: DetailActivity): String {
        var f: DetailFragment? = null
        AppRun.idleUntil(10.0) { f = current(detail); f?.view?.findViewById<View>(R.id.nestedscroll) != null }
        AppRun.idleUntil(2.0)
        val nsv = f!!.requireView().findViewById<NestedScrollView>(R.id.nestedscroll)
        val t = SystemClock.uptimeMillis()
        for ((i, y) in listOf(1200f, 1150f, 1000f, 800f).withIndex()) {
            val action = if (i == 0) MotionEvent.ACTION_DOWN else MotionEvent.ACTION_MOVE
            nsv.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, action, 500f, y, 0))
        }
        nsv.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, 500f, 800f, 0))
        AppRun.idleUntil(3.0)
        return f!!.articulo!!.id.toString() + if (overlay(f)?.visibility == View.VISIBLE) " paywall" else " open"
    }

    private fun current(act: DetailActivity): DetailFragment? =
        act.supportFragmentManager.findFragmentById(R.id.detail_container)?.childFragmentManager?.fragments
            ?.filterIsInstance<DetailFragment>()?.firstOrNull { it.isResumed }

    private fun overlay(f: CierreFragment?): ViewGroup? = f?.let { field(CierreFragment::class.java, "mFrameCierre").get(it) as ViewGroup? }

    private fun field(cls: Class<*>, name: String) = cls.getDeclaredField(name).apply { isAccessible = true }
}
