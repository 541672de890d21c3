package com.tallevel.cancha.jobs

import android.view.View
import android.widget.Button
import android.widget.TextView
import com.tallevel.cancha.AppRun
import com.tallevel.cancha.NewInstallRunner
import com.tallevel.cancha.R
import com.tallevel.cancha.dialogs.SondeosDialogo
import com.tallevel.cancha.fragments.PreguntaSondeoFragment
import com.tallevel.cancha.fragments.SondeosFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import java.net.URL

/** Job: polls from the polls tool and from a poll push (SondeosFragment, SondeosDialogo, PreguntaSondeoFragment). */
@RunWith(NewInstallRunner::class)
class PollsTest {
    /**
     * Each test needs the server for the poll XML, the vote and the push's target question.
     */
    @Before
    fun server() = AppRun.server()

    @Test
    fun answeringAPollShowsTheStandinsCountsAndIsRemembered() {
        val main = AppRun.startMain()
        // Read before the vote so there is a baseline; the percentage and +1 checks below are
        // worked from these counts.
        val hits = standinHits("41")
        AppRun.openTool(main, "Sondeos")
        // The hosts lambda runs again on every idle pass, so a SondeosFragment added late is still
        // found.
        val question = question({ main.supportFragmentManager.fragments.filterIsInstance<SondeosFragment>() }, "41")
        assertEquals("¿Quién será campeón del Apertura 2025?", question.requireView().findViewById<TextView>(R.id.tvPregunta).text)
        val answers = question.requireView().findViewById<android.widget.LinearLayout>(R.id.llRespuestas)
        // Every child of llRespuestas is cast to Button, so another view type among them fails the
        // test here.
        assertEquals(listOf("Tigres", "Rayos", "Leones", "Otro equipo"), (0 until answers.childCount).map { (answers.getChildAt(it) as Button).text })

        AppRun.tapText(answers, "Rayos")
        // The bars show each answer's share of the counts the stand-in gave with the question.
        val total = hits.values.sum()
        assertTrue(AppRun.screenTexts().toString(), AppRun.idleUntil(10.0) { AppRun.findText(answers, "Número de opiniones: $total") != null })
        for ((titulo, n) in hits) {
            val bar = AppRun.findText(answers, titulo)!!.parent as View
            // Example: with counts 5, 3, 1 and 1 (total 10), the bar for the answer with 3 must
            // read "30.00%"; String.format uses the default locale.
            assertEquals(String.format("%.2f", n * 100.0 / total) + "%", bar.findViewById<TextView>(R.id.Sondeos_txt_resultado0).text)
        }
        // The stand-in counted the vote.
        assertEquals(hits["Rayos"]!! + 1, standinHits("41")["Rayos"])

        // Opened again, the answered question shows its results (now with this vote) instead of the answers.
        AppRun.openTool(main, "Sondeos")
        // Opening the tool again leaves the earlier SondeosFragment in the list, so only the last
        // one added is searched.
        val again = question({ main.supportFragmentManager.fragments.filterIsInstance<SondeosFragment>().takeLast(1) }, "41")
        val bars = again.requireView().findViewById<android.widget.LinearLayout>(R.id.llRespuestas)
        // The count is now total + 1 because the server has recorded this vote.
        assertTrue(AppRun.screenTexts().toString(), AppRun.idleUntil(10.0) { AppRun.findText(bars, "Número de opiniones: ${total + 1}") != null })
        // No Button left means the answer buttons gave way to result bars.
        assertTrue((0 until bars.childCount).none { bars.getChildAt(it) is Button })
    }

    @Test
    fun pollPushOpensThePollsOnItsQuestion() {
        AppRun.startMain()
        // AppRun.notification below finds the posted notification by the id 7010 carried here.
        AppRun.deliver("id" to "7010", "tpo" to "son", "pdo" to "42", "itp" to "0", "msg" to "Opina",
            "rsm" to "¿Debe Rodrigo Salcedo ser titular con la Selección?")
        val n = AppRun.notification(7010)
        assertEquals("Opina", n.extras.getString(androidx.core.app.NotificationCompat.EXTRA_TITLE))
        val opened = AppRun.tap(n)
        var dialog: SondeosDialogo? = null
        assertTrue(AppRun.idleUntil(10.0) {
            // Looked up by tag in the activity the tap opened, and re-read on every pass until its
            // view exists.
            dialog = opened.supportFragmentManager.findFragmentByTag("Sondeos") as? SondeosDialogo
            dialog?.view != null
        })
        // The dialog is the only host whose child fragments are searched.
        val q = question({ listOf(dialog!!) }, "42")
        assertEquals("Pregunta 2", dialog!!.requireView().findViewById<TextView>(R.id.tvNumPregunta).text)
        assertEquals("¿Debe Rodrigo Salcedo ser titular con la Selección?", q.requireView().findViewById<TextView>(R.id.tvPregunta).text)
    }

    /** The page of the poll screen that shows question [id], once its answers or results are drawn. */
    private fun question(hosts: () -> List<androidx.fragment.app.Fragment>, id: String): PreguntaSondeoFragment {
        var q: PreguntaSondeoFragment? = null
        AppRun.idleUntil(10.0) {
            // Only a resumed page counts, so a page kept alive off screen for the same question is
            // not returned.
            q = hosts().flatMap { it.childFragmentManager.fragments }.filterIsInstance<PreguntaSondeoFragment>()
                .firstOrNull { it.pregunta?.id == id && it.isResumed }
            // A missing view or an empty list counts as 0, so the wait goes on until rows are
            // drawn.
            q?.view?.findViewById<android.widget.LinearLayout>(R.id.llRespuestas)?.childCount ?: 0 > 0
        }
        // On timeout the failure lists every text on screen, which shows what was drawn instead.
        return q ?: throw AssertionError("question $id not shown: " + AppRun.screenTexts())
    }

    /** The stand-in's current counts for a question's answers, by answer title. */
    private fun standinHits(id: String): Map<String, Int> {
        // Read by plain HTTP, apart from the app, so the counts are the server's own.
        val xml = URL("http://127.0.0.1:8089/sondeos/consulta?idAplicacion=1&idPlaza=1").readText()
        // The lazy .*? stops at the first closing tag, so only this question's answers are kept;
        // without DOTALL the element must sit on one line, and !! fails if the id is absent.
        val pregunta = Regex("<Pregunta id=\"$id\".*?</Pregunta>").find(xml)!!.value
        // Attributes must appear in exactly this order (id, titulo, hits); if two answers share a
        // title, associate keeps the later count.
        return Regex("<Respuesta id=\"\\d+\" titulo=\"([^\"]*)\" hits=\"(\\d+)\"").findAll(pregunta)
            .associate { it.groupValues[1] to it.groupValues[2].toInt() }
    }
}
