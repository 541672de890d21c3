package com.tallevel.cancha.jobs

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.MediaPlayer
import android.view.View
import android.widget.ExpandableListView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.VideoView
import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.firebase.messaging.RemoteMessage
import com.tallevel.cancha.AppRun
import com.tallevel.cancha.NewInstallRunner
import com.tallevel.cancha.MainActivity
import com.tallevel.cancha.R
import com.tallevel.cancha.fcm.FCMMessagingService
import com.tallevel.cancha.objects.Audio
import com.tallevel.grdroid.media.PlaybackService
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowVideoView
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Job: listening to articles. The listen tool (NoticiasAudioFragment) plays the section's articles through its own
 * VideoView; an audio push plays through PlaybackService (MediaPlayer, media session, media notification).
 * The host has no audio decoder: the tests play its part (report the stand-in file's length as prepared) and check
 * what the app itself does with the player and its controls.
 */
@RunWith(NewInstallRunner::class)
class ListenTest {
    @Before
    fun server() = AppRun.server()

    private val audio = File("stubs/content/audio")

    /** The length in ms of a PCM WAV file, read from its header, as a decoder would report it. */
    private fun wavMillis(bytes: ByteArray): Int {
        val h = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        return (h.getInt(40).toLong() * 1000 / h.getInt(28)).toInt()
    }

    /** The decoder's part for the listen tool's VideoView: the downloaded file is prepared. */
    private fun prepared(vv: VideoView) {
        val path = shadowOf(vv).videoPath
        val ms = wavMillis(File(path).readBytes())
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), ShadowMediaPlayer.MediaInfo(ms, 0))
        val mp = MediaPlayer().apply { setDataSource(path); prepare() }
        shadowOf(vv).setDuration(ms)
        shadowOf(vv).onPreparedListener.onPrepared(mp)
    }

    @Test
    fun listenToolPlaysThePlaylistOfTheFrontsArticlesWithItsControls() {
        val main = AppRun.startMain()
        AppRun.openTool(main, "Escuchar notas")
        val vv = main.findViewById<VideoView>(R.id.Audio_vid_player)
        // The front's first article with audio starts at once: its audio is downloaded from the stand-in and given to the player.
        AppRun.idleUntil(10.0) { shadowOf(vv).videoPath != null && File(shadowOf(vv).videoPath).length() > 0 }
        val file = File(shadowOf(vv).videoPath)
        assertArrayEquals(File(audio, "nota_1001.wav").readBytes(), file.readBytes())
        assertEquals("Tigres golea a Cóndores y amarra el liderato", main.findViewById<TextView>(R.id.title).text.toString())

        // Playlist: the front's articles with audio whose summary is longer than cfg:enable_audio_chars (100):
        // 1002's summary (93 characters) leaves it out.
        val elv = main.findViewById<ExpandableListView>(R.id.elv_audio).expandableListAdapter
        assertEquals("Portada", elv.getGroup(0))
        assertEquals(
            listOf("Tigres golea a Cóndores y amarra el liderato", "Salcedo, el goleador que nadie esperaba"),
            (0 until elv.getChildrenCount(0)).map { (elv.getChild(0, it) as Audio).titulo }
        )

        prepared(vv)
        assertEquals(ShadowVideoView.START, shadowOf(vv).currentVideoState)
        assertEquals(3000, main.findViewById<SeekBar>(R.id.seekbar_audio_activity).max)
        assertEquals("-00:03", main.findViewById<TextView>(R.id.txt_remaining_time_audio_activity).text.toString())

        // Play/pause toggles; next plays the next article of the playlist; stop stops.
        main.findViewById<View>(R.id.AudioCtrl_img_play).performClick()
        assertEquals(ShadowVideoView.PAUSE, shadowOf(vv).currentVideoState)
        main.findViewById<View>(R.id.AudioCtrl_img_play).performClick()
        assertEquals(ShadowVideoView.START, shadowOf(vv).currentVideoState)

        main.findViewById<View>(R.id.AudioCtrl_img_next).performClick()
        val next = File(audio, "nota_1004.wav").readBytes()
        AppRun.idleUntil(10.0) { file.readBytes().contentEquals(next) }
        assertArrayEquals(next, file.readBytes())
        assertEquals("Salcedo, el goleador que nadie esperaba", main.findViewById<TextView>(R.id.title).text.toString())
        prepared(vv)
        assertEquals(ShadowVideoView.START, shadowOf(vv).currentVideoState)

        main.findViewById<View>(R.id.AudioCtrl_img_stop).performClick()
        assertEquals(ShadowVideoView.STOP, shadowOf(vv).currentVideoState)
        assertEquals(View.INVISIBLE, main.findViewById<View>(R.id.txt_remaining_time_audio_activity).visibility)
    }

    @Test
    fun audioPushPlaysThroughThePlaybackServiceWithItsMediaNotification() {
        AppRun.startMain()
        val url = "http://127.0.0.1:8089/files/audio/nota_1004.wav"
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(wavMillis(File(audio, "nota_1004.wav").readBytes()), 0))
        val message = RemoteMessage.Builder("x@fcm.googleapis.com").setMessageId("listen-audio").setData(
            mapOf("id" to "7010", "tpo" to "mmd", "itp" to "4", "msg" to "Salcedo, el goleador que nadie esperaba",
                "rsm" to "Escucha la nota", "trk" to url, "img" to "")
        ).build()
        var created: ShadowMediaPlayer? = null
        ShadowMediaPlayer.setCreateListener { _, shadow -> created = shadow }
        Robolectric.setupService(FCMMessagingService::class.java).onMessageReceived(message)
        val app = RuntimeEnvironment.getApplication()
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The user taps the push; MainActivity asks for the playback service.
        Robolectric.buildActivity(MainActivity::class.java, shadowOf(shadowOf(nm).getNotification(7010).contentIntent).savedIntent).setup()
        AppRun.idleUntil(1.0)
        val start = shadowOf(app).nextStartedService
        // The service as the system runs it; its status broadcasts are what the app's player controls listen to.
        val states = ArrayList<Intent>()
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { states.add(intent) }
        }, IntentFilter(PlaybackService.ACTION_NOTIFY_STATUS))
        val service = Robolectric.buildService(PlaybackService::class.java, start).create().startCommand(0, 1).get()
        AppRun.idleUntil(2.0) { states.any { it.getIntExtra(PlaybackService.KEY_DATA_PLAYBACK_STATE, -1) == PlaybackService.STATE_PLAYING } }

        // Playing: the service's player has the pushed audio and reports it playing, 3 s long.
        val player = created!!
        assertEquals(DataSource.toDataSource(url), player.dataSource)
        assertEquals(ShadowMediaPlayer.State.STARTED, player.state)
        val playing = states.last()
        assertEquals(PlaybackService.STATE_PLAYING, playing.getIntExtra(PlaybackService.KEY_DATA_PLAYBACK_STATE, -1))
        assertEquals(3000, playing.getIntExtra(PlaybackService.KEY_DATA_TOTAL_TIME, -1))

        // Its media notification, in the foreground: the pushed title, and rewind / pause / forward, each a command to the service.
        val n = shadowOf(service).lastForegroundNotification!!
        assertEquals("Salcedo, el goleador que nadie esperaba", n.extras.getString(NotificationCompat.EXTRA_TITLE))
        assertEquals(listOf("Rewind", "pause", "Fast Foward"), n.actions.map { it.title.toString() })
        val commands = n.actions.map { shadowOf(it.actionIntent).savedIntent }
        assertTrue(commands.all { it.component?.className == PlaybackService::class.java.name })
        assertEquals(
            listOf(PlaybackService.ACTION_FAST_REWIND, PlaybackService.ACTION_PAUSE, PlaybackService.ACTION_FAST_FORWARD),
            commands.map { it.action }
        )
        assertEquals(PlaybackService.ACTION_STOP, shadowOf(n.deleteIntent).savedIntent.action)
    }
}
