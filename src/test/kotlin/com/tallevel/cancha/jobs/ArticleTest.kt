package com.tallevel.cancha.jobs

import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.Spanned
import android.text.style.ClickableSpan
import android.text.style.StyleSpan
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import com.tallevel.cancha.AppRun
import com.tallevel.cancha.NewInstallRunner
import com.tallevel.cancha.MainActivity
import com.tallevel.cancha.R
import com.tallevel.cancha.activities.DetailActivity
import com.tallevel.cancha.dialogs.FontSizeDialog
import com.tallevel.cancha.fragments.DetailFragment
import com.tallevel.cancha.fragments.PagerDetailFragment
import com.tallevel.cancha.views.ExpandingFAB
import com.tallevel.grdroid.ads.Advertisement
import com.tallevel.grdroid.cierre.WebViewCierre
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Job: reading an article and what it offers (DetailActivity, PagerDetailFragment, DetailFragment, FontSizeDialog,
 * night mode, grshare Share), as a new user reaches it from a card of the home front.
 */
@RunWith(NewInstallRunner::class)
class ArticleTest {
    @Before
    fun server() = AppRun.server()

    @Test
    fun frontCardOpensTheArticleWithItsPartsAndSwipesToTheNext() {
        AppRun.startMain()
        val d = openFromFront("Tigres golea a Cóndores", "no tuvo piedad").get()
        val page = page(d)!!
        AppRun.idleUntil(10.0) { AppRun.findText(page.requireView(), "Gerardo Salinas") != null }
        val texts = AppRun.texts(page.requireView())
        // Title, author, date, text, related articles and the first comments, all from the stand-in.
        for (t in listOf("Tigres golea a Cóndores y amarra el liderato", "Marcela Treviño", "Articulos Relacionados",
                "Salcedo, el goleador que nadie esperaba", "Gerardo Salinas"))
            assertTrue("$t in $texts", texts.any { it.contains(t) })
        assertTrue(texts.toString(), texts.any { it.startsWith("Monterrey") && it.contains("21:35 hrs.") })
        assertEquals("3", page.requireView().findViewById<TextView>(R.id.tvNumeroComentarios).text.toString())
        AppRun.idleUntil(10.0) { AppRun.views(page.requireView(), ImageView::class.java).any { it.drawable is android.graphics.drawable.BitmapDrawable } }
        assertTrue("the article's photo shows", AppRun.views(page.requireView(), ImageView::class.java).any { it.drawable is android.graphics.drawable.BitmapDrawable })

        // The text is long enough and has audio: the listen button shows.
        assertEquals(View.VISIBLE, d.findViewById<View>(R.id.escuchar_nota).visibility)

        // Swiping shows the section's next article, with its embedded post after the second paragraph.
        swipe(d)
        AppRun.idleUntil(10.0) { page(d)?.articulo?.id == 1002 && body(d).isNotEmpty() }
        val next = body(d)
        assertTrue(next.toString(), next.first().startsWith("Los Rayos de Monterrey remontaron"))
        val parts = segments(d)
        assertTrue(parts.toString(), parts[1] is android.webkit.WebView)
        assertTrue("the post follows the second paragraph", (parts[0] as TextView).text.trim().endsWith("ante más de 40 mil aficionados."))
    }

    @Test
    fun relatedAndLinkedArticlesAreFetchedFromTheStandIn() {
        AppRun.startMain()
        val c = openFromFront("Selección Mexicana anuncia", "dio a conocer la lista")
        val d = c.get()
        val segments = segments(d)
        // Styles of the text: bold and italic.
        val first = (segments.first() as TextView).text as Spanned
        assertTrue(first.getSpans(0, first.length, StyleSpan::class.java).any { first.substring(first.getSpanStart(it), first.getSpanEnd(it)) == "Selección Mexicana" })
        val second = (segments[2] as TextView).text as Spanned
        assertTrue(second.getSpans(0, second.length, StyleSpan::class.java).any { second.substring(second.getSpanStart(it), second.getSpanEnd(it)) == "renovar el plantel" })
        // The embedded gallery after the first paragraph and the in-article ad slot after the second.
        assertTrue(AppRun.texts(segments[1]).toString(), AppRun.texts(segments[1]).contains("Así se vivió el primer entrenamiento de la Selección"))
        val ad = AppRun.views(segments[3], Advertisement::class.java).single()
        val adPage = shadowOf(AppRun.views(ad, android.webkit.WebView::class.java).first()).lastLoadedUrl
        assertTrue(adPage, adPage.startsWith("http://127.0.0.1:8089/anuncio?pos=articulo&"))
        // No audio for this article.
        assertEquals(View.GONE, d.findViewById<View>(R.id.escuchar_nota).visibility)

        // A related article is fetched by its address in the article service and opens over this one.
        AppRun.tap(AppRun.findText(page(d)!!.requireView(), "Salcedo, el goleador que nadie esperaba")!!)
        AppRun.idleUntil(10.0) { body(d).any { it.startsWith("Hace apenas dos años, Rodrigo Salcedo") } }
        assertTrue(body(d).toString(), body(d).any { it.startsWith("Hace apenas dos años, Rodrigo Salcedo") })
        d.onBackPressed()
        AppRun.idleUntil(2.0) { page(d)?.articulo?.id == 1005 }

        // The link to a site article is looked up by its address (liga universal) and opens in the app.
        val tail = segments(d).last() as TextView
        val text = tail.text as Spanned
        text.getSpans(0, text.length, ClickableSpan::class.java).single().onClick(tail)
        val linked = AppRun.started(DetailActivity::class.java) { body(it).any { t -> t.startsWith("Leones de Jalisco presentó") } }
        assertNotNull("linked article opened", linked)
    }

    @Test
    fun commentShareAndNightModeChangeWhatShows() {
        AppRun.startMain()
        var c = openFromFront("Tigres golea a Cóndores", "no tuvo piedad")
        var d = c.get()

        // Sharing a comment opens the share choices for the article (communities screen).
        AppRun.idleUntil(10.0) { AppRun.findText(page(d)!!.requireView(), "Compartir") != null }
        AppRun.tap(AppRun.findText(page(d)!!.requireView(), "Compartir")!!)
        val choices = AppRun.started(com.tallevel.grshare.ComunidadesActivity::class.java) {
            it.findViewById<ViewGroup>(com.tallevel.grshare.R.id.Share_lyt_controls).childCount > 0 }!!
        val controls = choices.get().findViewById<ViewGroup>(com.tallevel.grshare.R.id.Share_lyt_controls)
        assertEquals(5, controls.childCount)
        // By email: the address reaches the mail service as typed, "+" included, and the mail is sent.
        (0 until controls.childCount).map { controls.getChildAt(it) }.first { it.tag == 2 }.performClick()
        val mail = AppRun.started(com.tallevel.grshare.EmailActivity::class.java) { true }!!.get()
        mail.findViewById<TextView>(com.tallevel.grshare.R.id.edt_to).text = "ana+goles@correo.example"
        mail.findViewById<TextView>(com.tallevel.grshare.R.id.edt_from).text = "Ana"
        mail.findViewById<View>(com.tallevel.grshare.R.id.email_btn_send).performClick()
        assertTrue(AppRun.idleUntil(10.0) { mail.isFinishing })
        AppRun.close(choices)

        // Night mode from the tools menu: the article opens dark, with light text.
        d.finish()
        AppRun.close(c)
        AppRun.openTool(com.tallevel.cancha.MainActivity.getInstance()!!, "Cambiar vista")
        AppRun.idleUntil(3.0)
        c = openFromFront("Tigres golea a Cóndores", "no tuvo piedad")
        d = c.get()
        assertEquals(Configuration.UI_MODE_NIGHT_YES, d.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK)
        val body = segments(d).last() as TextView
        assertTrue("light text", Color.luminance(body.currentTextColor) > 0.6f)
        val card = page(d)!!.requireView().findViewById<View>(R.id.card_detail).background as ColorDrawable
        assertTrue("dark card", Color.luminance(card.color) < 0.1f)
    }

    @Test
    fun articleActionsAreForSubscribersOnly() {
        AppRun.startMain()
        val d = openFromFront("Tigres golea a Cóndores", "no tuvo piedad").get()
        scroll(d)
        // A free article opens for a new user, but its actions are a subscriber's: dimmed, and a tap opens nothing.
        assertFalse(paywallShown(d))
        for (id in listOf(R.id.font_size, R.id.escuchar_nota, R.id.show_comments)) {
            assertEquals(0.33f, d.findViewById<View>(id).alpha, 0.01f)
            d.findViewById<View>(id).performClick()
        }
        AppRun.idleUntil(1.0)
        assertEquals(null, d.supportFragmentManager.findFragmentByTag(FontSizeDialog.TAG))
        assertNotEquals(View.VISIBLE, d.findViewById<View>(R.id.seekbar_container).visibility)
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
        // The share button is hidden.
        assertFalse(AppRun.views(d.window.decorView, ExpandingFAB::class.java).single().isVisible)
    }

    @Test
    fun closedArticlesPastTheMeterShowThePaywall() {
        AppRun.startMain()
        val d = openFromFront("Tigres golea a Cóndores", "no tuvo piedad").get()
        // A free article opens for a new user.
        scroll(d)
        assertFalse(paywallShown(d))
        // Reading on: the experience gives 3 articles every 30 days; scrolling a closed one past them brings the paywall.
        val read = arrayListOf("1001:1:false")
        for (i in 0 until 6) {
            swipe(d)
            AppRun.idleUntil(6.0) { page(d)?.articulo != null && segments(d).isNotEmpty() }
            scroll(d)
            AppRun.idleUntil(1.5) { paywallShown(d) }
            val a = page(d)!!.articulo!!
            read.add("${a.id}:${a.libre}:${paywallShown(d)}")
            if (paywallShown(d)) break
        }
        val closed = read.last().split(":")
        assertEquals(read.toString(), listOf("0", "true"), closed.drop(1))
        assertTrue(read.toString(), read.dropLast(1).all { it.endsWith("false") })
        // Three articles (free or closed) were counted before it.
        val articles = read.dropLast(1).map { it.substringBefore(":").toInt() }.filter { it / 1000 == 1 }
        assertEquals(read.toString(), 3, articles.size)
        // The opinion column (under the paywall) has its highlighted passage and the separator image in its text.
        val column = segments(d).filterIsInstance<TextView>().map { it.text as Spanned }
        assertTrue(column.any { it.getSpans(0, it.length, android.text.style.BackgroundColorSpan::class.java).isNotEmpty() })
        assertTrue(column.any { it.getSpans(0, it.length, android.text.style.ImageSpan::class.java).any { s -> s.source!!.contains("separadorEditorial") } })
    }

    /** Scrolls the home front to the card with [title], taps it and waits for the article's text. */
    private fun openFromFront(title: String, text: String): ActivityController<DetailActivity> {
        AppRun.tap(AppRun.scrollTo(title))
        return AppRun.started(DetailActivity::class.java) { body(it).any { t -> t.contains(text) } }
            ?: throw AssertionError("article '$title' did not show: " + AppRun.screenTexts())
    }

    /** The page on screen. */
    private fun page(d: DetailActivity): DetailFragment? =
        when (val f = d.supportFragmentManager.findFragmentById(R.id.detail_container)) {
            is PagerDetailFragment -> f.childFragmentManager.fragments.filterIsInstance<DetailFragment>().firstOrNull { it.isResumed }
            is DetailFragment -> f
            else -> null
        }

    /** The text, embeds and ads of the page on screen, in order. */
    private fun segments(d: DetailActivity): List<View> {
        val c = page(d)?.view?.findViewById<ViewGroup>(R.id.detail_lyt_articleContainer) ?: return emptyList()
        return (0 until c.childCount).map { c.getChildAt(it) }
    }

    private fun body(d: DetailActivity): List<String> = segments(d).filterIsInstance<TextView>().map { it.text.toString() }.filter { it.isNotBlank() }

    /** Swipes the article pager to the next article. */
    private fun swipe(d: DetailActivity) {
        val pager = AppRun.views(d.window.decorView, ViewPager2::class.java).first { it.id == R.id.detail_pager }
        pager.beginFakeDrag()
        pager.fakeDragBy(-pager.width * 0.6f)
        pager.endFakeDrag()
        AppRun.idleUntil(1.0)
    }

    /** Drags the article on screen upwards, as a reader scrolling it. */
    private fun scroll(d: DetailActivity) {
        val ccl = page(d)?.view?.findViewById<View>(R.id.detail_coordinator) ?: return
        val t = android.os.SystemClock.uptimeMillis()
        for ((k, y) in listOf(400f, 330f, 260f, 190f).withIndex()) {
            val action = if (k == 0) android.view.MotionEvent.ACTION_DOWN else android.view.MotionEvent.ACTION_MOVE
            ccl.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + k * 20L, action, 150f, y, 0))
        }
        ccl.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 100L, android.view.MotionEvent.ACTION_UP, 150f, 190f, 0))
        AppRun.idleUntil(0.5)
    }

    private fun paywallShown(d: DetailActivity): Boolean =
        page(d)?.view?.let { v -> AppRun.views(v, WebViewCierre::class.java).any { (it.parent as View).visibility == View.VISIBLE } } == true

}
