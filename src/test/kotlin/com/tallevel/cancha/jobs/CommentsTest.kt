/*
 * Tests an article's comments on a fresh install. openArticle scrolls the home front to a card,
 * taps it, waits for the DetailActivity and searches its fragment tree with pageOf for the
 * DetailFragment page that shows the title. The first test compares the page's count and rows with
 * the total read straight from the local test server by standinCount. It then checks that a post
 * by a user without a subscriber account is refused, and that "see all" lists every comment. The
 * second test reports a comment and inspects the mail intent that the app hands to a chooser.
 */
package com.tallevel.cancha.jobs

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.tallevel.cancha.AppRun
import com.tallevel.cancha.NewInstallRunner
import com.tallevel.cancha.R
import com.tallevel.cancha.activities.ComentariosActivity
import com.tallevel.cancha.activities.DetailActivity
import com.tallevel.cancha.activities.ReportarComentarioActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.URL

/** Job: an article's comments, the full list, posting and reporting (DetailFragment, ComentariosActivity, ReportarComentarioActivity, EmailFragment). */
@RunWith(NewInstallRunner::class)
class CommentsTest {
    @Before
    fun server() = AppRun.server()

    @Test
    fun articleShowsItsFirstCommentsSeeAllListsThemAllAndANewUsersPostIsRefused() {
        AppRun.startMain()
        val detail = openArticle("Selección Mexicana anuncia convocatoria")
        // The total is read before the UI checks, so it can be compared with the page's count and
        // reused after the refused post.
        val total = standinCount("1005")
        // More than ten comments are needed, so the page's cap of ten rows is actually reached.
        assertTrue(total > 10)
        val list = detail.findViewById<LinearLayout>(R.id.llComentarios)
        // Comment rows arrive after the page view exists, so the test waits for at least one.
        assertTrue(AppRun.idleUntil(10.0) { list.childCount > 0 })
        assertEquals(total.toString(), detail.findViewById<TextView>(R.id.tvNumeroComentarios).text)
        // The article shows the first ten, newest first.
        assertEquals(10, list.childCount)
        // The newest comment's author must be in the first row; trim drops surrounding whitespace
        // from the row text.
        assertEquals("Fernanda Olvera", list.getChildAt(0).findViewById<TextView>(R.id.tvComentariosUsuario).text.trim())

        // A new user (no subscriber account) can't post: the app says so and nothing reaches the stand-in.
        detail.findViewById<EditText>(R.id.etNombre).setText("Ana")
        detail.findViewById<EditText>(R.id.etEmail).setText("ana@correo.example")
        detail.findViewById<EditText>(R.id.etLocalidad).setText("Monterrey")
        detail.findViewById<EditText>(R.id.etComentarios).setText("Buena convocatoria")
        detail.findViewById<View>(R.id.btnComentar).performClick()
        // The refusal is shown as a toast right on the click, so the latest toast is read at once.
        assertEquals("Función exclusiva para suscriptores.", ShadowToast.getTextOfLatestToast())
        AppRun.idleUntil(1.0)
        // After a second of idling, the server's count must be unchanged, so the refused post sent
        // nothing.
        assertEquals(total, standinCount("1005"))

        // "See all" lists every comment, asked for as one page of the total.
        detail.findViewById<View>(R.id.btnSiguientesComentarios).performClick()
        // The first activity returned is kept, so later polls reuse it instead of calling
        // AppRun.next again.
        var all: ComentariosActivity? = null
        assertTrue(AppRun.idleUntil(10.0) {
            all = all ?: AppRun.next(ComentariosActivity::class.java)
            (all?.findViewById<RecyclerView>(R.id.rvComentarios)?.adapter?.itemCount ?: 0) > 0
        })
        // The list's item count must equal the whole total, so every comment comes in one page.
        assertEquals(total, all!!.findViewById<RecyclerView>(R.id.rvComentarios).adapter!!.itemCount)
        assertTrue(AppRun.screenTexts().toString(), AppRun.screenTexts().any { it.contains("Por fin convocan") })
    }

    @Test
    fun reportingACommentWritesToTheStandinsRecipients() {
        AppRun.startMain()
        val detail = openArticle("Tigres golea a Cóndores")
        val list = detail.findViewById<LinearLayout>(R.id.llComentarios)
        assertTrue(AppRun.idleUntil(10.0) { list.childCount > 0 })
        // The first row's text is saved, so the report mail's body can be matched against it.
        val first = list.getChildAt(0)
        val texto = first.findViewById<TextView>(R.id.tvComentarioTexto).text.toString()
        first.findViewById<View>(R.id.tvReportarComentario).performClick()

        var report: ReportarComentarioActivity? = null
        assertTrue(AppRun.idleUntil(10.0) {
            report = report ?: AppRun.next(ReportarComentarioActivity::class.java)
            report?.findViewById<View>(R.id.edt_nombre) != null
        })
        // Gives the report screen a second to settle after its fields exist and before they are
        // filled in.
        AppRun.idleUntil(1.0)
        report!!.findViewById<EditText>(R.id.edt_nombre).setText("Ana")
        report!!.findViewById<EditText>(R.id.edt_email).setText("ana@correo.example")
        report!!.findViewById<EditText>(R.id.edt_comentarios).setText("Lenguaje ofensivo")
        report!!.findViewById<View>(R.id.btnSend).performClick()

        // The send button must have started a chooser; a null intent fails the action check.
        val chooser = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser?.action)
        @Suppress("DEPRECATION")
        val mail = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto", mail.data?.scheme)
        // The recipients must be one array entry holding both addresses separated by a comma and a
        // space, not two entries.
        assertArrayEquals(arrayOf("moderacion@cancha.example, editor.digital@cancha.example"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL))
        val body = mail.getStringExtra(Intent.EXTRA_TEXT)!!
        // The body must hold the trimmed comment text together with the labelled name and comment
        // lines typed above.
        assertTrue(body, body.contains(texto.trim()) && body.contains("Nombre: Ana") && body.contains("Comentario: Lenguaje ofensivo"))
        // The subject must start with the fixed report prefix and the id shown, followed by a
        // dash.
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT)!!.startsWith("Denuncia de comentario 1001-"))
    }

    /** Scrolls the home front to the card with [title] and opens it. */
    private fun openArticle(title: String): View {
        AppRun.tap(AppRun.scrollTo(title))
        var detail: DetailActivity? = null
        var page: View? = null
        assertTrue(AppRun.screenTexts().toString(), AppRun.idleUntil(20.0) {
            detail = detail ?: AppRun.next(DetailActivity::class.java)
            // The pager keeps neighbouring pages alive, so the page is chosen by its title rather
            // than as the first DetailFragment.
            page = detail?.let { pageOf(it.supportFragmentManager, title) }
            // The page counts as ready once its comment-count view exists.
            page?.findViewById<TextView>(R.id.tvNumeroComentarios) != null
        })
        return page!!
    }

    /** The view of the article page (DetailFragment) that shows [title]; the pager also holds its neighbours. */
    private fun pageOf(fm: androidx.fragment.app.FragmentManager, title: String): View? {
        // Depth first: each fragment is tested, then its child fragments; a fragment with no view
        // is skipped, but its children are still searched.
        for (f in fm.fragments) {
            val v = f.view
            if (f is com.tallevel.cancha.fragments.DetailFragment && v != null && AppRun.findText(v, title) != null) return v
            pageOf(f.childFragmentManager, title)?.let { return it }
        }
        return null
    }

    /** How many comments the stand-in holds for an article. */
    private fun standinCount(id: String): Int =
        Regex("<TotalComentarios>(\\d+)</TotalComentarios>").find(
            URL("http://127.0.0.1:8089/comentarios/TotalComentarios?idelemento=$id&elementosXpag=0").readText())!!.groupValues[1].toInt()
}
