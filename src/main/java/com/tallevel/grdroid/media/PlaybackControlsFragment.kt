/*
 * Shows playback controls for a list of audio items and relays them to PlaybackService as explicit
 * intents whose action strings name the command. A local broadcast receiver, live only between
 * onResume and onPause, takes status from the service into one PlaybackData instance. It then
 * redraws the seek bar, times, buffering indicator and buttons from that instance. Taps, seeks and
 * load() calls go through perform(), which sends the held playlist, index and time with every
 * command. The same PlaybackData is saved in onSaveInstanceState and restored in onCreateView, so
 * it survives recreation.
 */
package com.tallevel.grdroid.media

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.tallevel.grdroid.R
import com.tallevel.grdroid.log.Log

import java.util.Locale

/**
 * Tool for playback suported audio items in a [PlaybackService]
 */
class PlaybackControlsFragment : Fragment() {

    interface PlaybackListener {
        /**
         * Called at the end of every status broadcast, after the fragment has updated its own data
         * and views.
         */
        fun onStatusNotified(playbackData: PlaybackData?)
    }

    companion object {
        private const val TAG = "PlaybackControlsFragment"

        private const val KEY_PLAYBACK_DATA = "playbackData"

        /**
         * Matched against the clicked view's tag in oclRadiobuttons, so each control's tag must
         * equal one of these strings to be handled.
         */
        private const val BTN_PLAY_PAUSE = "btn_play_pause"
        private const val BTN_SKIP_NEXT = "btn_skip_next"
        private const val BTN_SKIP_PREV = "btn_skip_prev"
        private const val BTN_FAST_REWIND = "btn_fast_rewind"
        private const val BTN_FAST_FORWARD = "btn_fast_forward"

        private const val ZERO = 0
        private const val ONE = 1
        private const val SECS = 60
        private const val ALPHA_DISABLED = 0.34f
        private const val ALPHA_ENABLED = 1f
        private val LOCALE_MX = Locale("es", "MX")

        /**
         * Two zero-padded fields separated by a colon; getFormattedTime fills them with minutes
         * and then leftover seconds.
         */
        private const val FORMAT_TIME = "%02d:%02d"
    }

    private var mPlaybackListener: PlaybackListener? = null
    /**
     * Starts empty so load() can fill it before any view or broadcast exists; a restored state
     * replaces the whole instance.
     */
    private var mPlaybackData: PlaybackData? = PlaybackData()

    private val mOnSeekBarChangeListener = object : SeekBar.OnSeekBarChangeListener {
        // Only drags by the user rewrite the time label; programmatic progress set in onReceive
        // updates the label there instead.
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            view?.let { view ->
                if (fromUser) {
                    val tvCurrentTime: TextView = view.findViewById(R.id.txt_playback_current_time)
                    // Progress is in milliseconds, so it is divided by 1000 before formatting.
                    tvCurrentTime.text = getFormattedTime(seekBar.progress / 1000)
                }
            }
        }

        override fun onStartTrackingTouch(seekBar: SeekBar) {
            // A max of zero or less means no track length is known yet, so dragging neither pauses
            // nor seeks.
            if (seekBar.max > ZERO) {
                mPlaybackData?.let { playbackData ->
                    // 3: playing
                    if (playbackData.isState(3)) {
                        perform("action_pause")
                    }
                }
            }
        }

        override fun onStopTrackingTouch(seekBar: SeekBar) {
            if (seekBar.max <= ZERO) {
                return
            }
            // The progress value is sent unchanged as the millisecond position to seek to.
            val msToSeek = seekBar.progress
            perform("action_skip_to", msToSeek)
        }
    }

    private val oclRadiobuttons = View.OnClickListener { v ->
        when (v.tag as String) {
            BTN_PLAY_PAUSE -> {
                // The data is force-unwrapped here, so a null instance throws instead of being
                // skipped.
                mPlaybackData!!.let { playbackData ->
                    if (playbackData.playlistSize > ZERO) {
                        perform(if (playbackData.isState(3)) "action_pause" else "action_play")
                    } else {
                        Log.e(TAG, "No data, load audios through load() method")
                    }
                }
            }
            BTN_SKIP_NEXT -> perform("action_next")
            BTN_SKIP_PREV -> perform("action_previous")
            BTN_FAST_REWIND -> perform("action_rewind")
            BTN_FAST_FORWARD -> perform("action_fast_foward")
        }
    }

    private val playbackReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Missing extras default to -1, except the state, which defaults to 0.
            var playbackState = intent.getIntExtra("dataPlaybackState", 0)
            var currentTime = intent.getIntExtra("dataCurrentTime", -1)
            var totalTime = intent.getIntExtra("dataTotalTime", -1)
            var currentIndex = intent.getIntExtra("dataCurrentIndex", -1)
            val lstAudios = intent.getParcelableArrayListExtra<Audio>("dataAudios")
            // Playlists match only when both exist, have the same size and have equal urlAudio at
            // every position.
            if (PlaybackData.verifySamePlaylist(mPlaybackData?.lstAudios, lstAudios)) {
                Log.v(TAG, "State Notified: same data, update playback values")
                mPlaybackData?.state = playbackState
                // Index and times are copied only for states 2 through 5; otherwise the previously
                // held values stay and are redrawn below.
                mPlaybackData?.let { playbackData ->
                    if (playbackData.hasActiveState) {
                        playbackData.currentIndex = currentIndex
                        playbackData.currentTime = currentTime
                        playbackData.totalTime = totalTime
                    }

                }
            } else {
                // The service reports a different playlist, so this fragment's own list is sent
                // back with a set_content action; the incoming state is not applied.
                if (mPlaybackData?.lstAudios != null) {
                    Log.w(TAG, "State Notified: diferent data, set content")
                    perform("set_content")
                } else {
                    Log.w(TAG, "State notified: diferent data, no content to compare")
                }
            }

            // Views are refreshed only while the fragment has a view, but the listener below is
            // still notified without one.
            view?.let { view ->
                mPlaybackData!!.let { playbackData ->
                    val hasActiveState = playbackData.hasActiveState
                    val hasPrev = playbackData.canSkipPrev
                    val hasNext = playbackData.canSkipNext

                    val scbPlayback = view.findViewById<SeekBar>(R.id.seekbar_playback)
                    // Max and progress use the same millisecond values, so the thumb position is
                    // currentTime as a fraction of totalTime.
                    scbPlayback.max = playbackData.totalTime
                    scbPlayback.progress = playbackData.currentTime

                    val tvCurrentTime: TextView =
                        view.findViewById(R.id.txt_playback_current_time)
                    // A negative time, such as the -1 default, blanks the label instead of showing
                    // a negative value.
                    tvCurrentTime.text = if (playbackData.currentTime >= ZERO) {
                        getFormattedTime(playbackData.currentTime / 1000)
                    } else {
                        ""
                    }
                    val tvTotalTime: TextView =
                        view.findViewById(R.id.txt_playback_total_time)
                    tvTotalTime.text =
                        if (playbackData.totalTime > ZERO) {
                            getFormattedTime(playbackData.totalTime / 1000)
                        } else {
                            ""
                        }
                    // 1: buffering
                    view.findViewById<ProgressBar>(R.id.pbr_playback_controls).visibility =
                        if (playbackData.isState(1)) View.VISIBLE else View.GONE
                    view.findViewById<ImageView>(R.id.btn_playback_play_pause)
                        .setImageResource(if (playbackData.isState(3)) R.drawable.ic_pause else R.drawable.ic_play)

                    val btnRewind = view.findViewById<ImageView>(R.id.btn_playback_rewind)
                    // Rewind and fast-forward work only in states 2 through 5; otherwise they are
                    // dimmed and their click listener is removed, so taps do nothing.
                    btnRewind.alpha = if (hasActiveState) ALPHA_ENABLED else ALPHA_DISABLED
                    btnRewind.setOnClickListener(
                        if (hasActiveState) {
                            oclRadiobuttons
                        } else {
                            null
                        }
                    )

                    val btnForward = view.findViewById<ImageView>(R.id.btn_playback_forward)
                    btnForward.alpha = if (hasActiveState) ALPHA_ENABLED else ALPHA_DISABLED
                    btnForward.setOnClickListener(
                        if (hasActiveState) {
                            oclRadiobuttons
                        } else {
                            null
                        }
                    )

                    val btnSkipPrev = view.findViewById<ImageView>(R.id.btn_playback_skip_prev)
                    // With three items at index 0, prev is disabled and next is enabled; at index
                    // 2, the reverse.
                    btnSkipPrev.alpha = if (hasPrev) ALPHA_ENABLED else ALPHA_DISABLED
                    btnSkipPrev.setOnClickListener(
                        if (hasPrev) {
                            oclRadiobuttons
                        } else {
                            null
                        }
                    )

                    val btnSkipNext = view.findViewById<ImageView>(R.id.btn_playback_skip_next)
                    btnSkipNext.alpha = if (hasNext) ALPHA_ENABLED else ALPHA_DISABLED
                    btnSkipNext.setOnClickListener(
                        if (hasNext) {
                            oclRadiobuttons
                        } else {
                            null
                        }
                    )
                }
            }

            mPlaybackListener?.onStatusNotified(mPlaybackData)
        }
    }

    private fun getFormattedTime(time: Int): String {
        // Integer division gives whole minutes and the remainder gives seconds: 125 gives 2 and 5,
        // formatted as "02:05".
        val secs = time / SECS
        val mins = time % SECS
        return String.format(LOCALE_MX, FORMAT_TIME, secs, mins)
    }

    /**
     * The default seek time is read from the current data at each call; the call does nothing when
     * the fragment is not attached to an activity.
     */
    private fun perform(action: String, timeToSeek: Int = mPlaybackData!!.currentTime) {
        (activity)?.let { activity ->
            val service = Intent(action, null, activity, PlaybackService::class.java).apply {
                // Every command asks the service to autoplay and carries the full playlist and
                // index, so the service can rebuild its queue from any single intent.
                putExtra("autoplay", true)
                putExtra("timeToSeek", timeToSeek)
                mPlaybackData!!.let { playbackData ->
                    putExtra("index", playbackData.currentIndex)
                    putExtra("lstAudioUrls", playbackData.lstAudios)
                }
                // The hosting activity's class is passed along with each command.
                putExtra(
                    "playback_activity_class",
                    activity::class.java
                )
            }
            activity.startService(service)
        }
    }

    /**
     * Replaces only the list and index; state and times keep their old values until the next
     * broadcast.
     */
    fun load(lstAudios: ArrayList<Audio>, index: Int, autoplay: Boolean) {
        mPlaybackData?.lstAudios = lstAudios
        mPlaybackData?.currentIndex = index
        if (autoplay) {
            // With autoplay set, the new list and index go to the service immediately; without it,
            // nothing is sent until the user taps play.
            perform("action_play")
        }
    }

    fun load(audio: Audio, autoplay: Boolean) {
        // A single audio becomes a one-item list played from index 0.
        val lstAudios = ArrayList<Audio>(ONE).apply { add(audio) }
        load(lstAudios, ZERO, autoplay)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_playback_controls, container, false)

        // Restores the data saved in onSaveInstanceState, replacing the default instance.
        savedInstanceState?.let { savedInstance ->
            mPlaybackData = savedInstance.getParcelable(KEY_PLAYBACK_DATA)
        }

        // Only play/pause gets its listener here; the other four buttons are wired in onReceive
        // once a status arrives.
        view.findViewById<View>(R.id.btn_playback_play_pause).setOnClickListener(oclRadiobuttons)
        val seekBar = view.findViewById<SeekBar>(R.id.seekbar_playback)
        seekBar.setOnSeekBarChangeListener(mOnSeekBarChangeListener)

        // API 29 and above use BlendModeColorFilter; older versions use the PorterDuff overload
        // with the same color and SRC_IN mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            view.findViewById<ProgressBar>(R.id.pbr_playback_controls).getIndeterminateDrawable()
                .setColorFilter(
                        BlendModeColorFilter(Color.parseColor("#AAFFFFFF"), BlendMode.SRC_IN))
        } else {
            view.findViewById<ProgressBar>(R.id.pbr_playback_controls).getIndeterminateDrawable()
                .setColorFilter(
                        Color.parseColor("#AAFFFFFF"),
                        PorterDuff.Mode.SRC_IN
                )
        }

        return view
    }

    override fun onPause() {
        // Unregistering here means status broadcasts sent while paused are missed; onResume asks
        // for a fresh one.
        activity?.let { activity ->
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(playbackReceiver)
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // The receiver is registered before notifyStatus is called, so any broadcast that call
        // sends reaches it.
        activity?.let { activity ->
            LocalBroadcastManager.getInstance(activity)
                    .registerReceiver(playbackReceiver, IntentFilter("notify_status"))
            PlaybackService.notifyStatus(activity)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Saves list, index, state and times for restoration in onCreateView.
        outState.putParcelable(KEY_PLAYBACK_DATA, mPlaybackData)
        super.onSaveInstanceState(outState)
    }

    fun setPlaybackListener(playbackListener: PlaybackListener?) {
        mPlaybackListener = playbackListener
    }

}
