package com.tallevel.cancha.jobs

import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import com.tallevel.cancha.AppRun
import com.tallevel.cancha.NewInstallRunner
import com.tallevel.cancha.activities.MediaActivity
import com.tallevel.grdroid.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast

/**
 * Job: video (MediaActivity / BaseMediaActivity). With YouTube absent (its stand-in answers SERVICE_MISSING) the
 * app plays the video's mp4 with its own ExoPlayer. The host has no video decoder: ExoPlayer still fetches and reads
 * the stand-in's file (its length becomes known), and the tests check the media item and play state the app sets.
 */
@RunWith(NewInstallRunner::class)
class MediaTest {
    @Before
    fun server() = AppRun.server()

    private fun player(media: MediaActivity): Player? {
        val c = media.findViewById<FrameLayout>(R.id.frame_player_container)
        return (0 until c.childCount).map { c.getChildAt(it) }.filterIsInstance<PlayerView>().firstOrNull()?.player
    }

    private fun uri(p: Player?) = p?.currentMediaItem?.localConfiguration?.uri?.toString()

    /** Types [email] in the newsletter form and sends it; the toast the app shows. */
    private fun subscribe(media: MediaActivity, email: String): String? {
        ShadowToast.reset()
        media.findViewById<EditText>(R.id.et_mail_newsletter).setText(email)
        media.findViewById<View>(R.id.btn_newsletter_send).performClick()
        AppRun.idleUntil(5.0) { ShadowToast.getLatestToast() != null }
        return ShadowToast.getTextOfLatestToast()?.toString()
    }

    @Test
    fun videoCardPlaysTheStandInFileWithItsRelatedVideosAndNewsletter() {
        AppRun.startMain()
        AppRun.tap(AppRun.scrollTo("Los goles de la Jornada 16"))
        var media: MediaActivity? = null
        AppRun.idleUntil(10.0) {
            media = media ?: AppRun.next(MediaActivity::class.java)
            media != null
        }
        assertNotNull("MediaActivity opened", media)
        val m = media!!

        // No YouTube here: the local player gets the video's mp4 from the stand-in, set to play, and reads the file (2 s).
        AppRun.idleUntil(10.0) { player(m)?.duration?.let { it != C.TIME_UNSET } == true }
        val p = player(m)
        assertEquals("http://127.0.0.1:8089/files/video/2001.mp4", uri(p))
        assertTrue(p!!.playWhenReady)
        assertEquals(2000L, p.duration)

        // The discover list: the other videos (not this one); picking one plays its file.
        val rv = m.findViewById<RecyclerView>(R.id.rv_discover)
        AppRun.idleUntil(5.0) { rv.visibility == View.VISIBLE && (rv.adapter?.itemCount ?: 0) > 0 }
        assertEquals(View.VISIBLE, rv.visibility)
        val related = AppRun.texts(rv)
        assertTrue(related.toString(), related.contains("Emiliano Cantú: \"Queremos la final en casa\""))
        assertTrue(related.toString(), related.none { it.contains("Los goles de la Jornada 16") })
        AppRun.tap(AppRun.scrollTo("Queremos la final en casa"))
        AppRun.idleUntil(2.0)
        assertEquals("http://127.0.0.1:8089/files/video/2002.mp4", uri(player(m)))
        assertTrue(player(m)!!.playWhenReady)

        // The newsletter of the playing video's programme: the form opens; the app checks the address, the stand-in answers.
        m.findViewById<View>(R.id.btn_show_newsletter).performClick()
        assertEquals(View.VISIBLE, m.findViewById<View>(R.id.container_newsletter).visibility)
        assertEquals(m.getString(R.string.msg_incorrect_email), subscribe(m, "ana-correo.mx"))
        assertEquals("No disponible por el momento.", subscribe(m, "ana@@correo.mx"))
        assertEquals("Listo, enviaremos los nuevos videos de Vestidor Cancha a ana@correo.mx.", subscribe(m, "ana@correo.mx"))
        assertEquals(View.GONE, m.findViewById<View>(R.id.container_newsletter).visibility)
    }
}
