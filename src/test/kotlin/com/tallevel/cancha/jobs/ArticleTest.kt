package com.tallevel.cancha.jobs

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.Spanned
import android.text.style.ClickableSpan
import android.text.style.StyleSpan
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.tallevel.cancha.AppRun
import com.tallevel.cancha.MainActivity
import com.tallevel.cancha.R
import com.tallevel.cancha.activities.DetailActivity
import com.tallevel.cancha.dialogs.FontSizeDialog
import com.tallevel.cancha.fragments.DetailFragment
import com.tallevel.cancha.fragments.DialogCityFragment
import com.tallevel.cancha.fragments.PagerDetailFragment
import com.tallevel.cancha.splash.SplashActivity
import com.tallevel.cancha.utils.Prefs
import com.tallevel.cancha.views.ExpandingFAB
import com.tallevel.grdroid.ads.Advertisement
import com.tallevel.grdroid.cierre.WebViewCierre
import com.tallevel.grdroid.storage.AppStorage
import com.tallevel.grshare.EmailActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.io.File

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
        val main = Reader.startedApp()
        val d = Reader.openFromFront(main, "Tigres golea a Cóndores", "no tuvo piedad").get()
        val page = Reader.page(d)!!
        AppRun.idleUntil(10.0) { Reader.findText(page.requireView(), "Gerardo Salinas") != null }
        val texts = AppRun.texts(page.requireView())
        // Title, author, date, text, related articles and the first comments, all from the stand-in.
        for (t in listOf("Tigres golea a Cóndores y amarra el liderato", "Marcela Treviño", "Articulos Relacionados",
                "Salcedo, el goleador que nadie esperaba", "Gerardo Salinas"))
            assertTrue("$t in $texts", texts.any { it.contains(t) })
        assertTrue(texts.toString(), texts.any { it.startsWith("Monterrey") && it.contains("21:35 hrs.") })
        assertEquals("3", page.requireView().findViewById<TextView>(R.id.tvNumeroComentarios).text.toString())
        AppRun.idleUntil(10.0) { Reader.views(page.requireView(), ImageView::class.java).any { it.drawable is android.graphics.drawable.BitmapDrawable } }
        assertTrue("the article's photo shows", Reader.views(page.requireView(), ImageView::class.java).any { it.drawable is android.graphics.drawable.BitmapDrawable })

        // The text is long enough and has audio: the audio bar opens and the audio comes from the stand-in.
        val listen = d.findViewById<View>(R.id.escuchar_nota)
        assertEquals(View.VISIBLE, listen.visibility)
        listen.performClick()
        val audio = File(AppStorage.getExternalStoragePath(d) + "mediaplayertmp.dat")
        AppRun.idleUntil(10.0) { audio.length() > 0 }
        assertEquals(View.VISIBLE, d.findViewById<View>(R.id.seekbar_container).visibility)
        assertTrue("audio downloaded", audio.length() > 1000)

        // Swiping shows the section's next article, with its embedded post after the second paragraph.
        Reader.swipe(d)
        AppRun.idleUntil(10.0) { Reader.page(d)?.articulo?.id == 1002 && Reader.body(d).isNotEmpty() }
        val next = Reader.body(d)
        assertTrue(next.toString(), next.first().startsWith("Los Rayos de Monterrey remontaron"))
        val parts = Reader.segments(d)
        assertTrue(parts.toString(), parts[1] is android.webkit.WebView)
        assertTrue("the post follows the second paragraph", (parts[0] as TextView).text.trim().endsWith("ante más de 40 mil aficionados."))
    }

    @Test
    fun relatedAndLinkedArticlesAreFetchedFromTheStandIn() {
        val main = Reader.startedApp()
        val c = Reader.openFromFront(main, "Selección Mexicana anuncia", "dio a conocer la lista")
        val d = c.get()
        val segments = Reader.segments(d)
        // Styles of the text: bold and italic.
        val first = (segments.first() as TextView).text as Spanned
        assertTrue(first.getSpans(0, first.length, StyleSpan::class.java).any { first.substring(first.getSpanStart(it), first.getSpanEnd(it)) == "Selección Mexicana" })
        val second = (segments[2] as TextView).text as Spanned
        assertTrue(second.getSpans(0, second.length, StyleSpan::class.java).any { second.substring(second.getSpanStart(it), second.getSpanEnd(it)) == "renovar el plantel" })
        // The embedded gallery after the first paragraph and the in-article ad slot after the second.
        assertTrue(AppRun.texts(segments[1]).toString(), AppRun.texts(segments[1]).contains("Así se vivió el primer entrenamiento de la Selección"))
        val ad = Reader.views(segments[3], Advertisement::class.java).single()
        val adPage = shadowOf(Reader.views(ad, android.webkit.WebView::class.java).first()).lastLoadedUrl
        assertTrue(adPage, adPage.startsWith("http://127.0.0.1:8089/anuncio?pos=articulo&"))
        // No audio for this article.
        assertEquals(View.GONE, d.findViewById<View>(R.id.escuchar_nota).visibility)

        // A related article is fetched by its address in the article service and opens over this one.
        Reader.tap(Reader.findText(Reader.page(d)!!.requireView(), "Salcedo, el goleador que nadie esperaba")!!)
        AppRun.idleUntil(10.0) { Reader.body(d).any { it.startsWith("Hace apenas dos años, Rodrigo Salcedo") } }
        assertTrue(Reader.body(d).toString(), Reader.body(d).any { it.startsWith("Hace apenas dos años, Rodrigo Salcedo") })
        d.onBackPressed()
        AppRun.idleUntil(2.0) { Reader.page(d)?.articulo?.id == 1005 }

        // The link to a site article is looked up by its address (liga universal) and opens in the app.
        val tail = Reader.segments(d).last() as TextView
        val text = tail.text as Spanned
        text.getSpans(0, text.length, ClickableSpan::class.java).single().onClick(tail)
        val linked = Reader.started(DetailActivity::class.java) { Reader.body(it).any { t -> t.startsWith("Leones de Jalisco presentó") } }
        assertNotNull("linked article opened", linked)
    }

    @Test
    fun fontSizeShareAndNightModeChangeWhatShows() {
        val main = Reader.startedApp()
        var c = Reader.openFromFront(main, "Tigres golea a Cóndores", "no tuvo piedad")
        var d = c.get()
        assertEquals(1f, d.findViewById<View>(R.id.font_size).alpha)
        assertEquals(16f, Reader.bodySizeDp(d), 0.1f)

        // Font size: the largest size is applied to the text and kept.
        d.findViewById<View>(R.id.font_size).performClick()
        AppRun.idleUntil(1.0)
        val dialog = d.supportFragmentManager.findFragmentByTag(FontSizeDialog.TAG) as DialogFragment
        dialog.requireView().findViewById<SeekBar>(R.id.seekbar_font_size).progress = 30
        dialog.requireView().findViewById<View>(R.id.btn_apply).performClick()
        AppRun.idleUntil(3.0) { Reader.bodySizeDp(d) > 20f }
        assertEquals(25f, Reader.bodySizeDp(d), 0.1f)
        assertEquals(25f, Prefs.getFontSize(d), 0.01f)

        // Share by e-mail: the form takes the share service's subject and is sent to the stand-in.
        Reader.fabAction(d, 4)
        val email = Reader.started(EmailActivity::class.java) { it.findViewById<EditText>(com.tallevel.grshare.R.id.edt_subject).text.isNotEmpty() }!!
        val e = email.get()
        assertEquals("Te recomiendo esta nota de Cancha: Tigres golea a Cóndores y amarra el liderato",
            e.findViewById<EditText>(com.tallevel.grshare.R.id.edt_subject).text.toString())
        e.findViewById<EditText>(com.tallevel.grshare.R.id.edt_to).setText("amigo@correo.example")
        e.findViewById<EditText>(com.tallevel.grshare.R.id.edt_from).setText("Ana")
        e.findViewById<View>(com.tallevel.grshare.R.id.email_btn_send).performClick()
        AppRun.idleUntil(10.0) { e.isFinishing }
        assertEquals("Email enviado", ShadowToast.getTextOfLatestToast())
        assertTrue(e.isFinishing)
        Reader.close(email)

        // Generic share: the chooser gets the share service's text with the article's address.
        Reader.fabAction(d, 6)
        var chooser: Intent? = null
        AppRun.idleUntil(10.0) { chooser = chooser ?: shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity; chooser != null }
        val sent = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(sent, sent.contains("https://www.cancha.example/ligamx/tigres-golea-a-condores-y-amarra-el-liderato-1001"))

        // Sharing a comment opens the share choices for the article (communities screen).
        Reader.tap(Reader.findText(Reader.page(d)!!.requireView(), "Compartir")!!)
        val choices = Reader.started(com.tallevel.grshare.ComunidadesActivity::class.java) {
            it.findViewById<ViewGroup>(com.tallevel.grshare.R.id.Share_lyt_controls).childCount > 0 }!!
        assertEquals(5, choices.get().findViewById<ViewGroup>(com.tallevel.grshare.R.id.Share_lyt_controls).childCount)
        Reader.close(choices)

        // Night mode from the tools menu: the article opens dark, with light text, at the kept size.
        d.finish()
        Reader.close(c)
        Reader.tool(com.tallevel.cancha.MainActivity.getInstance()!!, "Cambiar vista")
        AppRun.idleUntil(3.0)
        val night = com.tallevel.cancha.MainActivity.getInstance()!!
        c = Reader.openFromFront(night, "Tigres golea a Cóndores", "no tuvo piedad")
        d = c.get()
        assertEquals(Configuration.UI_MODE_NIGHT_YES, d.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK)
        val body = Reader.segments(d).last() as TextView
        assertTrue("light text", Color.luminance(body.currentTextColor) > 0.6f)
        val card = Reader.page(d)!!.requireView().findViewById<View>(R.id.card_detail).background as ColorDrawable
        assertTrue("dark card", Color.luminance(card.color) < 0.1f)
        assertEquals(25f, Reader.bodySizeDp(d), 0.1f)
    }

    @Test
    fun articleActionsAreOffBehindThePaywall() {
        val main = Reader.startedApp()
        val d = Reader.openFromFront(main, "Tigres golea a Cóndores", "no tuvo piedad").get()
        // A free article opens for a new user, with its actions.
        Reader.scroll(d)
        assertFalse(Reader.paywallShown(d))
        assertEquals(1f, d.findViewById<View>(R.id.font_size).alpha)
        assertTrue(Reader.views(d.window.decorView, ExpandingFAB::class.java).single().isVisible)
        // Reading on: the experience gives 3 articles every 30 days; scrolling a closed one past them brings the paywall.
        val read = arrayListOf("1001:1:false")
        for (i in 0 until 6) {
            Reader.swipe(d)
            AppRun.idleUntil(6.0) { Reader.page(d)?.articulo != null && Reader.segments(d).isNotEmpty() }
            Reader.scroll(d)
            AppRun.idleUntil(1.5) { Reader.paywallShown(d) }
            val a = Reader.page(d)!!.articulo!!
            read.add("${a.id}:${a.libre}:${Reader.paywallShown(d)}")
            if (Reader.paywallShown(d)) break
        }
        val closed = read.last().split(":")
        assertEquals(read.toString(), listOf("0", "true"), closed.drop(1))
        assertTrue(read.toString(), read.dropLast(1).all { it.endsWith("false") })
        // Three articles (free or closed) were counted before it.
        val articles = read.dropLast(1).map { it.substringBefore(":").toInt() }.filter { it / 1000 == 1 }
        assertEquals(read.toString(), 3, articles.size)
        // The opinion column (under the paywall) has its highlighted passage and the separator image in its text.
        val column = Reader.segments(d).filterIsInstance<TextView>().map { it.text as Spanned }
        assertTrue(column.any { it.getSpans(0, it.length, android.text.style.BackgroundColorSpan::class.java).isNotEmpty() })
        assertTrue(column.any { it.getSpans(0, it.length, android.text.style.ImageSpan::class.java).any { s -> s.source!!.contains("separadorEditorial") } })
        AppRun.idleUntil(2.0) { d.findViewById<View>(R.id.font_size).alpha < 1f }
        assertEquals("actions are off behind the paywall", 0.33f, d.findViewById<View>(R.id.font_size).alpha, 0.01f)
        assertFalse(Reader.views(d.window.decorView, ExpandingFAB::class.java).single().isVisible)
    }
}

/** Steps of a reader, shared by the article and folder tests. */
internal object Reader {
    fun <T> views(root: View, cls: Class<T>): List<T> {
        val out = ArrayList<T>()
        fun walk(v: View) {
            if (cls.isInstance(v)) out.add(cls.cast(v))
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        return out
    }

    /** A new user's first start (as StartupTest), up to the home front. */
    fun startedApp(): MainActivity {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val city = splash.supportFragmentManager.fragments.filterIsInstance<DialogCityFragment>().single()
        city.requireView().findViewById<View>(R.id.Ciudad_btn_mty).performClick()
        var main: MainActivity? = null
        AppRun.idleUntil(40.0) {
            AppRun.allowPermissions(splash)
            main = main ?: AppRun.next(MainActivity::class.java)
            main != null && AppRun.screenTexts().any { it.contains("Tigres golea a Cóndores") }
        }
        return main!!
    }

    fun findText(root: View, text: String): TextView? {
        if (root is TextView && root.isShown && root.text.toString().contains(text)) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) findText(root.getChildAt(i), text)?.let { return it }
        return null
    }

    /** Taps the nearest clickable view around [v], as a finger on it would. */
    fun tap(v: View) {
        var p: View? = v
        while (p != null && !p.isClickable) p = p.parent as? View
        assertTrue("tappable", p != null && p.performClick())
    }

    /** The activity the app starts next, once [ready] holds for it. */
    fun <T : Activity> started(cls: Class<T>, seconds: Double = 20.0, ready: (T) -> Boolean): ActivityController<T>? {
        var c: ActivityController<T>? = null
        AppRun.idleUntil(seconds) {
            if (c == null) {
                val intent = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity()
                if (intent != null && intent.component?.className == cls.name) {
                    shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
                    c = Robolectric.buildActivity(cls, intent).setup()
                }
            }
            c != null && ready(c!!.get())
        }
        return c?.takeIf { ready(it.get()) }
    }

    /** Scrolls the home front to the card with [title], taps it and waits for the article's text. */
    fun openFromFront(main: MainActivity, title: String, text: String): ActivityController<DetailActivity> {
        val rv = main.findViewById<RecyclerView>(R.id.recycler_test)
        var card = findText(rv, title)
        var i = 0
        while (card == null && i < (rv.adapter?.itemCount ?: 0)) {
            rv.scrollToPosition(i++)
            AppRun.idleUntil(0.3)
            card = findText(rv, title)
        }
        tap(card ?: throw AssertionError("no card '$title'"))
        return started(DetailActivity::class.java) { body(it).any { t -> t.contains(text) } }
            ?: throw AssertionError("article '$title' did not show: " + AppRun.screenTexts())
    }

    /** The page on screen. */
    fun page(d: DetailActivity): DetailFragment? =
        when (val f = d.supportFragmentManager.findFragmentById(R.id.detail_container)) {
            is PagerDetailFragment -> f.childFragmentManager.fragments.filterIsInstance<DetailFragment>().firstOrNull { it.isResumed }
            is DetailFragment -> f
            else -> null
        }

    /** The text, embeds and ads of the page on screen, in order. */
    fun segments(d: DetailActivity): List<View> {
        val c = page(d)?.view?.findViewById<ViewGroup>(R.id.detail_lyt_articleContainer) ?: return emptyList()
        return (0 until c.childCount).map { c.getChildAt(it) }
    }

    fun body(d: DetailActivity): List<String> = segments(d).filterIsInstance<TextView>().map { it.text.toString() }.filter { it.isNotBlank() }

    fun bodySizeDp(d: DetailActivity): Float {
        val tv = segments(d).filterIsInstance<TextView>().last()
        return tv.textSize / TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, tv.resources.displayMetrics)
    }

    /** Swipes the article pager to the next article. */
    fun swipe(d: DetailActivity) {
        val pager = views(d.window.decorView, ViewPager2::class.java).first { it.id == R.id.detail_pager }
        pager.beginFakeDrag()
        pager.fakeDragBy(-pager.width * 0.6f)
        pager.endFakeDrag()
        AppRun.idleUntil(1.0)
    }

    /** Drags the article on screen upwards, as a reader scrolling it. */
    fun scroll(d: DetailActivity) {
        val ccl = page(d)?.view?.findViewById<View>(R.id.detail_coordinator) ?: return
        val t = android.os.SystemClock.uptimeMillis()
        for ((k, y) in listOf(400f, 330f, 260f, 190f).withIndex()) {
            val action = if (k == 0) android.view.MotionEvent.ACTION_DOWN else android.view.MotionEvent.ACTION_MOVE
            ccl.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + k * 20L, action, 150f, y, 0))
        }
        ccl.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 100L, android.view.MotionEvent.ACTION_UP, 150f, 190f, 0))
        AppRun.idleUntil(0.5)
    }

    fun paywallShown(d: DetailActivity): Boolean =
        page(d)?.view?.let { v -> views(v, WebViewCierre::class.java).any { (it.parent as View).visibility == View.VISIBLE } } == true

    /** Opens the share button and taps the action [id] (Action: 1 Facebook, 2 X, 3 WhatsApp, 4 e-mail, 6 generic, 7 folder). */
    fun fabAction(d: DetailActivity, id: Int) {
        val fab = views(d.window.decorView, ExpandingFAB::class.java).single()
        assertTrue("share button shown", fab.isVisible)
        views(fab, FloatingActionButton::class.java).first().performClick()
        AppRun.idleUntil(0.5)
        // Portrait lays the actions upwards, first action nearest the button.
        val order = intArrayOf(6, 4, 3, 2, 1, 7).reversedArray()
        views(fab, AppCompatImageView::class.java).filter { it !is FloatingActionButton && it.tag is Int }
            .first { order[it.tag as Int] == id }.performClick()
        AppRun.idleUntil(0.5)
    }

    /** Taps the right-menu tool named [name]. */
    fun tool(main: MainActivity, name: String) {
        val rv = main.findViewById<RecyclerView>(R.id.rv_menu_options)
        rv.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST))
        rv.layout(0, 0, 800, rv.measuredHeight)
        val row = (0 until rv.childCount).map { rv.getChildAt(it) }
            .firstOrNull { it.findViewById<TextView>(R.id.tv_menutools_txt_name)?.text == name } ?: throw AssertionError("no tool $name")
        row.findViewById<View>(R.id.cl_menu_tool).performClick()
        AppRun.idleUntil(0.5)
    }

    /** Leaves an activity as the back key does. */
    fun close(c: ActivityController<out Activity>) {
        c.get().finish()
        c.pause().stop().destroy()
        AppRun.idleUntil(0.5)
    }
}
