/*
 * Plays a list of Audio items from a started service that is driven entirely by intents.
 * onStartCommand stores the list, index and autoplay flag, creates one MediaSessionCompat and its
 * controller, and routes each action string through the session's transport controls. Those
 * controls land in the private play, pause, seek and load methods, which drive one lazily created
 * MediaPlayer that is prepared asynchronously. Every state change goes out as a local broadcast
 * from notifyState, carrying the index, position, duration, state and list. buildNotification
 * renders media-style buttons whose pending intents send the same actions back to this service,
 * and artwork downloaded per item fills in the notification's large icon.
 */
package com.tallevel.grdroid.media

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.app.TaskStackBuilder
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaPlayer
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.RemoteException
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.view.KeyEvent

import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.media.app.NotificationCompat

import com.tallevel.grdroid.R
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.net.Downloader
import com.tallevel.grdroid.net.ImageDownloader

import java.io.IOException
import java.util.ArrayList

import kotlin.jvm.JvmStatic

class PlaybackService : Service() {

    /**
     * Artwork slots in the same order and length as mLstAudios. A slot stays null until its
     * download succeeds, and the notification then shows no large icon for that item.
     */
    private var mArrBitmap: Array<Bitmap?>? = null
    /**
     * When true, finishing a playlist item loads the next one with playback started, until the
     * last item ends.
     */
    private var mAutoplay = false
    private var mController: MediaControllerCompat? = null
    private lateinit var mDownloadListener: Downloader.DownloadListener
    /**
     * Position in mLstAudios of the current item. Set-content commands assign it unchecked, while
     * loadAudio only assigns it after a range check.
     */
    private var mIndex = 0
    private var mLstAudios: ArrayList<Audio?>? = null
    private var mMediaPlayer: MediaPlayer? = null
    private lateinit var mMediaSessionCallback: MediaSessionCompat.Callback
    private var mNotificationManager: NotificationManager? = null

    private lateinit var mOnCompletionListener: MediaPlayer.OnCompletionListener
    private lateinit var mOnPreparedListener: MediaPlayer.OnPreparedListener

    /**
     * One-shot flag read by the prepared listener. If true, that listener clears it and calls
     * play().
     */
    private var mPlayWhenReady = false
    /**
     * Holds one of the STATE_* constants. It is broadcast by notifyState, decides whether the
     * notification is ongoing, and decides what a headset press does.
     */
    private var mPlaybackState = STATE_IDLE
    /**
     * Activity started when the notification body is tapped. While null, the notification has no
     * content intent.
     */
    private var mPlayerActivityClass: Class<*>? = null
    /**
     * True from onPrepared until the next reset or stop. It guards the MediaPlayer calls that need
     * a prepared player, such as stop, start and duration.
     */
    private var mPlayerReady = false
    private var mSession: MediaSessionCompat? = null

    /**
     * Start offset in milliseconds that onPrepared applies once and then clears. Zero means the
     * item starts from the beginning.
     */
    private var mTimeToSeek = 0


    /**
     * Binding is refused, so clients only send startService intents and listen for the
     * ACTION_NOTIFY_STATUS local broadcast.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()
        // We need to be able to interact with the notification manager upon different events so the notifications (play, pause)
        // can be updated as they happen.
        mNotificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Every intent action except set-content reaches these callbacks through
        // mController.transportControls, so this is the single place where commands turn into
        // player calls.
        mMediaSessionCallback = object : MediaSessionCompat.Callback() {
            override fun onFastForward() {
                Log.d(TAG, "onFastForward()")
                // Skips 5000 ms forward from the current position. seekTo clamps the result to the
                // duration.
                seekTo(SKIP_STEP_SIZE_MS, SEEK_TYPE_RELATIVE)
            }

            override fun onMediaButtonEvent(mediaButtonEvent: Intent): Boolean {
                Log.i(TAG, "Play/Pause from Headphones")
                if (mSession != null && Intent.ACTION_MEDIA_BUTTON == mediaButtonEvent.action) {
                    val event = mediaButtonEvent.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT)

                    // Play play/pause from the headphones if the frist event has just occurred (which
                    // means user starts pressing the button)
                    if (event != null && event.keyCode == KeyEvent.KEYCODE_HEADSETHOOK && event.action == KeyEvent.ACTION_DOWN) {
                        // Toggles only from the playing or paused states. A press while preparing,
                        // completed or stopped does nothing here.
                        if (mPlaybackState == STATE_PLAYING) pause() else if (mPlaybackState == STATE_PAUSED) play()
                    }
                }
                return super.onMediaButtonEvent(mediaButtonEvent)
            }

            override fun onPause() {
                Log.d(TAG, "onPause()")
                pause()
            }

            override fun onPlay() {
                Log.d(TAG, "onPlay()")
                play()
            }

            override fun onRewind() {
                Log.d(TAG, "onRewind")
                seekTo(-SKIP_STEP_SIZE_MS, SEEK_TYPE_RELATIVE)
            }

            override fun onSeekTo(pos: Long) {
                Log.d(TAG, "onSeekTo() position: $pos")
                // The position in milliseconds is narrowed to Int. A fixed seek also starts
                // playback inside seekTo.
                seekTo(pos.toInt(), SEEK_TYPE_FIXED)
            }

            override fun onSkipToNext() {
                Log.d(TAG, "onSkipToNext()")
                // Playback continues only if it was already playing. Past the end, for example
                // index 3 in a three-item list, loadAudio logs the index and changes nothing.
                loadAudio(mIndex + 1, mPlaybackState == STATE_PLAYING)
            }

            override fun onSkipToPrevious() {
                Log.d(TAG, "onSkipToPrevious()")
                loadAudio(mIndex - 1, mPlaybackState == STATE_PLAYING)
            }

            override fun onStop() {
                Log.d(TAG, "onStop()")
                stop()
            }
        }
        // Completion events are ignored unless the player was prepared.
        mOnCompletionListener = MediaPlayer.OnCompletionListener { _ ->
            if (mPlayerReady) {
                Log.i(TAG, "onCompletion()")
                mPlaybackState = STATE_COMPLETED
                // With autoplay a playlist moves to the next item until the last one has
                // finished.
                if (mAutoplay && isPlaylist && mIndex + 1 < mLstAudios!!.size) {
                    loadAudio(mIndex + 1, true)
                } else {
                    // No next item, or autoplay is off. The notification is redrawn with a play
                    // button, the completed state is broadcast, and the service leaves the
                    // foreground.
                    updateNotification()
                    notifyState()
                    // STOP_FOREGROUND_DETACH on API 24 and later, and stopForeground(false) below
                    // it, both drop foreground status but keep the notification on screen.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        stopForeground(STOP_FOREGROUND_DETACH)
                    } else {
                        stopForeground(false)
                    }
                }
            }
        }
        // Runs once prepareAsync completes. It marks the player usable, applies any pending start
        // offset, then either starts playback or only reports the prepared state.
        mOnPreparedListener = MediaPlayer.OnPreparedListener { _ ->
            Log.d(TAG, "onPrepared() Player ready")
            mPlaybackState = STATE_PREPARED
            mPlayerReady = true
            val player = mMediaPlayer
            // A restored offset such as 30000 seeks to 30 s, and clearing it means the next item
            // loaded starts at 0.
            if (mTimeToSeek > 0 && player != null) {
                Log.v(TAG, "onPrepared() restoring to time: $mTimeToSeek")
                player.seekTo(mTimeToSeek)
                mTimeToSeek = 0
            }
            if (mPlayWhenReady) {
                mPlayWhenReady = false
                play()
            } else {
                notifyState()
                updateNotification()
            }
        }
        // Runs once per artwork download. The "arrPosition" entry gives the slot and the "bitmap"
        // entry is stored in it; a failed download leaves the slot null.
        mDownloadListener = Downloader.DownloadListener { success, downloadData ->
            if (success) {
                val index = (downloadData?.get("arrPosition") as Int?)!!
                if (mArrBitmap != null) {
                    mArrBitmap!![index] = downloadData!!["bitmap"] as Bitmap?
                }
            }
        }
    }

    /**
     * stop() is only called on a prepared player, but release() runs whenever a player exists. The
     * session is released as well.
     */
    override fun onDestroy() {
        Log.v(TAG, "onDestroy()")
        mController = null
        if (mMediaPlayer != null) {
            if (mPlayerReady) mMediaPlayer!!.stop()
            mMediaPlayer!!.release()
            mMediaPlayer = null
        }
        if (mSession != null) {
            mSession!!.release()
            mSession = null
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        android.util.Log.d("PlaybackServiceIntent", intent?.extras.toString())
        val action = intent?.action
        // A null intent or an intent without an action does nothing. START_NOT_STICKY asks the
        // system not to recreate the service with a null intent after it is killed.
        if ((intent != null) && (action != null)) {
            Log.v(TAG, "onStartCommand() startId:$startId, action:$action")
            val bundle = intent.extras
            // Read on every command. A command without this extra keeps the class already set.
            mPlayerActivityClass = bundle?.getSerializable(KEY_PLAYBACK_ACTIVITY_CLASS) as Class<*>? ?: mPlayerActivityClass
            // The session and its controller are created on the first command only.
            // buildNotification repeats the same creation guard in case the session is still
            // missing there.
            if (mSession == null) {
                mSession = MediaSessionCompat(this, "GrPlaybackServiceSession")
                mSession!!.setCallback(mMediaSessionCallback)
                mSession!!.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS or MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS)
                mSession!!.isActive = true
            }
            if (mController == null) {
                try {
                    mController = MediaControllerCompat(applicationContext, mSession!!.sessionToken)
                } catch (e: RemoteException) {
                    Log.e(TAG, "RemoteException: " + e.message)
                }
            }
            val lstAudios = intent.getParcelableArrayListExtra<Audio?>(KEY_LST_AUDIO_URLS)
            // Content is replaced on set-content, and on any command while no list is held.
            // Because generatePendingIntent puts the list, index and autoplay flag into every
            // notification action, an action arriving at a fresh service instance restores the
            // content.
            if (ACTION_SET_CONTENT.equals(action, ignoreCase = true) || mLstAudios == null) {
                mLstAudios = lstAudios
                mIndex = intent.getIntExtra(KEY_INDEX, 0)
                mAutoplay = intent.getBooleanExtra(KEY_AUTOPLAY, false)
                mTimeToSeek = intent.getIntExtra(KEY_TIME_TO_SEEK, 0)
                if (mLstAudios != null) {
                    var size = mLstAudios!!.size
                    mArrBitmap = arrayOfNulls(size)
                    val arrUrls = arrayOfNulls<String>(size)
                    // Fills arrUrls from the end. With size 3 the test sees 3, 2, 1 and writes
                    // indices 2, 1, 0.
                    while (0 < size--) {
                        arrUrls[size] = mLstAudios!![size]!!.urlImage
                    }
                    // Download the artwork of every audio for the notification
                    val imageDown = ImageDownloader()
                    imageDown.async(arrUrls, mDownloadListener)
                }
                // Forces the next play() through loadAudio, because the previous player no longer
                // matches the new list.
                mPlayerReady = false
            }
            if (ACTION_NOTIFY_STATUS.equals(action, ignoreCase = true)) {
                notifyState()
            }
            // Actions are dispatched only when the current item has an audio URL. Otherwise the
            // command ends after any notify-status broadcast.
            val audio = if (mLstAudios != null) mLstAudios!![mIndex] else null
            if (audio?.urlAudio != null) {
                val transportControls = if (mController != null) mController!!.transportControls else null
                when (action) {
                    ACTION_STOP -> transportControls?.stop()
                    ACTION_PAUSE -> transportControls?.pause()
                    ACTION_PLAY -> transportControls?.play()
                    ACTION_NEXT -> transportControls?.skipToNext()
                    ACTION_PREVIOUS -> transportControls?.skipToPrevious()
                    ACTION_SEEK_TO -> {
                        val amountToSkip = intent.getIntExtra(KEY_TIME_TO_SEEK, 0)
                        transportControls?.seekTo(amountToSkip.toLong())
                    }
                    ACTION_FAST_FORWARD -> transportControls?.fastForward()
                    ACTION_FAST_REWIND -> transportControls?.rewind()
                    // Set-content loads directly rather than through the session, and starts
                    // playback once prepared only if autoplay was requested.
                    ACTION_SET_CONTENT -> loadAudio(mIndex, mAutoplay)
                    else -> Log.e(TAG, "onStartCommand() Unknown action: $action")
                }
            }
        }
        return START_NOT_STICKY
    }


    override fun onTaskRemoved(rootIntent: Intent) {
        // The task associated with the service has been erased, stop the service.
        Log.v(TAG, "onTaskRemoved()")
        stopSelf()
    }



    /**
     * Builds the media notification for the current item. mainAction is the middle button's
     * action: ACTION_PAUSE while playing and ACTION_PLAY otherwise.
     */
    private fun buildNotification(mainAction: String): Notification {

        val audio: Audio? = if (mLstAudios != null) mLstAudios!![mIndex] else null

        // Used as the cancel and delete intent of the notification
        val pendingIntent = generatePendingIntent(ACTION_STOP)

        // New Oreo requires notifications to be associated with channels
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            var notificationChannel: NotificationChannel? = null
            // The channel is looked up first and created only once, with low importance.
            if (mNotificationManager != null) notificationChannel = mNotificationManager!!.getNotificationChannel(CHANNEL_ID)
            if (notificationChannel == null) {
                notificationChannel = NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW)
                notificationChannel.description = CHANNEL_DESCRIPTION
                mNotificationManager?.createNotificationChannel(notificationChannel)
            }
        }
        if (mSession == null) {
            mSession = MediaSessionCompat(this, "GrPlaybackServiceSession")
            mSession!!.setCallback(mMediaSessionCallback)
            mSession!!.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS or MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS)
            mSession!!.isActive = true
        }
        // The cancel button and the swipe-away delete intent both send ACTION_STOP, which releases
        // the player and stops the service.
        val style = NotificationCompat.MediaStyle()
                .setMediaSession(mSession!!.sessionToken)
                .setShowCancelButton(true)
                .setCancelButtonIntent(pendingIntent)
        if (isPlaylist) {
            // These are indices into the actions added below. A playlist adds five (previous,
            // rewind, main, forward, next), so 0, 2 and 4 show previous, main and next; a single
            // item adds three, so 0, 1 and 2 show rewind, main and forward.
            style.setShowActionsInCompactView(0, 2, 4)
        } else {
            style.setShowActionsInCompactView(0, 1, 2)
        }
        android.util.Log.d(TAG, mPlayerActivityClass.toString())
        val builder = androidx.core.app.NotificationCompat.Builder(this, CHANNEL_ID)
                .setStyle(style)
                .setSmallIcon(R.mipmap.ic_notification)
                .setContentTitle(audio?.title)
                .setContentText(audio?.text)
                .setDeleteIntent(pendingIntent)
                .setVisibility(androidx.core.app.NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(mPlaybackState == STATE_PLAYING)
                .setOnlyAlertOnce(true)
        // Artwork is shown only after its download has filled the slot for the current index.
        if (mArrBitmap != null && mArrBitmap!![mIndex] != null)
            builder.setLargeIcon(mArrBitmap!![mIndex])
        // accentColor is a color resource id, and it is resolved to an actual color value through
        // ContextCompat.
        val accentColor = R.color.colorPrimary
        if (accentColor != 0) {
            builder.color = ContextCompat.getColor(applicationContext, accentColor)
            builder.setColorized(false)
        }
        val showPlay = ACTION_PLAY == mainAction
        if (isPlaylist) {
            // At the first item the icon is the disabled one, but the action still sends
            // ACTION_PREVIOUS, and loadAudio then rejects index -1.
            builder.addAction(generateAction(if (mIndex == 0) R.drawable.ic_skip_prev_disabled else R.drawable.ic_skip_prev, "Previous", ACTION_PREVIOUS))
        }
        builder.addAction(generateAction(R.drawable.ic_fast_rewind, "Rewind", ACTION_FAST_REWIND))
        builder.addAction(generateAction(if (showPlay) R.drawable.ic_play else R.drawable.ic_pause, if (showPlay) "play" else "pause", mainAction))
        builder.addAction(generateAction(R.drawable.ic_fast_forward, "Fast Foward", ACTION_FAST_FORWARD))
        if (isPlaylist) {
            // At the last item the icon is the disabled one, and a resulting ACTION_NEXT is
            // likewise rejected by loadAudio's range check.
            builder.addAction(generateAction(if (mIndex == mLstAudios!!.size - 1) R.drawable.ic_skip_next_disabled else R.drawable.ic_skip_next, "Next", ACTION_NEXT))
        }
        if (mPlayerActivityClass != null) {
            // Clicking the notification opens the player activity with its parent stack
            val notificationActivityIntent = Intent(this, mPlayerActivityClass)
            val stackBuilder = TaskStackBuilder.create(this)
            stackBuilder.addNextIntentWithParentStack(notificationActivityIntent)
            // Builds the activity intent with its parent stack under a fixed request code, so each
            // rebuild updates the same immutable PendingIntent.
            builder.setContentIntent(stackBuilder.getPendingIntent(NOTIFICATION_REQUEST_CODE, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
        }
        return builder.build()
    }


    private fun generateAction(icon: Int, title: String, intentAction: String): androidx.core.app.NotificationCompat.Action {
        return androidx.core.app.NotificationCompat.Action.Builder(icon, title, generatePendingIntent(intentAction)).build()
    }

    /**
     * Each action intent carries the index, autoplay flag, list and, if a player exists, its
     * position. All share request code 1, but their actions differ, so Intent.filterEquals keeps
     * them as separate PendingIntents, and FLAG_UPDATE_CURRENT refreshes their extras.
     */
    private fun generatePendingIntent(intentAction: String): PendingIntent {
        val intent = Intent(applicationContext, PlaybackService::class.java)
        intent.action = intentAction
        intent.putExtra(KEY_INDEX, mIndex)
        intent.putExtra(KEY_AUTOPLAY, mAutoplay)
        intent.putExtra(KEY_LST_AUDIO_URLS, mLstAudios)

        // The current position is passed along so playback can be restored from it
        mMediaPlayer?.let { mediaPlayer ->
            intent.putExtra(KEY_TIME_TO_SEEK, mediaPlayer.currentPosition)
        }
        // From Android 12 a PendingIntent must state its mutability, so FLAG_MUTABLE is added only
        // on those versions.
        val flag: Int = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }
        return (PendingIntent.getService(applicationContext,
                1, intent,
                flag))
    }

    /**
     * A playlist means more than one item. This decides the previous and next buttons and the
     * autoplay advance on completion.
     */
    private val isPlaylist: Boolean
        private get() = mLstAudios != null && mLstAudios!!.size > 1

    /**
     * Rejects a missing list or an out-of-range index without touching any state. Otherwise it
     * records the index and play intent, then resets and prepares the player; the prepared
     * listener finishes the job.
     */
    private fun loadAudio(newIndex: Int, playWhenReady: Boolean) {
        if (mLstAudios == null || newIndex < 0 || newIndex >= mLstAudios!!.size) {
            Log.e(TAG, if (mLstAudios == null) "No data" else "Wrong index: $newIndex")
            return
        }
        mPlayWhenReady = playWhenReady
        mIndex = newIndex

        if (mMediaPlayer == null) {
            Log.i(TAG, "initPlayer")
            mMediaPlayer = MediaPlayer()
            mMediaPlayer!!.setOnCompletionListener(mOnCompletionListener)
            mMediaPlayer!!.setOnPreparedListener(mOnPreparedListener)
        }
        mPlayerReady = false
        try {
            // reset() returns a reused player to the idle state so a new source can be set.
            // setDataSource may throw IOException, and a call in the wrong state throws
            // IllegalStateException.
            mMediaPlayer!!.reset()
            mMediaPlayer!!.setDataSource(mLstAudios!![newIndex]!!.urlAudio)
            mMediaPlayer!!.prepareAsync()
            // State changes only after prepareAsync is accepted. A failed source leaves the
            // previous state as it was.
            mPlaybackState = STATE_PREPARING
            mPlayerReady = false
            notifyState()
        } catch (e: IllegalStateException) {
            Log.e(TAG, "loadAudio(): " + e.message)
        } catch (e: IOException) {
            Log.e(TAG, "loadAudio(): " + e.message)
        }
    }

    /**
     * Builds the status broadcast. Total time stays 0 until the player is prepared, because
     * duration is only read from a prepared player.
     */
    private fun notifyState() {
        val audioIntent = Intent(ACTION_NOTIFY_STATUS)
        audioIntent.putExtra(KEY_DATA_CURRENT_INDEX, mIndex)
        audioIntent.putExtra(KEY_DATA_CURRENT_TIME, if (mMediaPlayer != null) mMediaPlayer!!.currentPosition else 0)
        audioIntent.putExtra(KEY_DATA_PLAYBACK_STATE, mPlaybackState)
        audioIntent.putExtra(KEY_DATA_TOTAL_TIME, if (mMediaPlayer != null && mPlayerReady) mMediaPlayer!!.duration else 0)
        audioIntent.putExtra(KEY_DATA_AUDIOS, mLstAudios)
        val instance = LocalBroadcastManager.getInstance(this)
        instance.sendBroadcast(audioIntent)
    }

    /**
     * Pauses only a prepared player that is currently playing. In every case the service leaves
     * the foreground, so the notification can be dismissed.
     */
    private fun pause() {
        if (mPlayerReady && (mMediaPlayer?.isPlaying == true)) {
            mPlaybackState = STATE_PAUSED
            mMediaPlayer!!.pause()
            updateNotification()
            notifyState()
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            stopForeground(STOP_FOREGROUND_DETACH)
        } else {
            stopForeground(false)
        }
    }

    /**
     * If the player is not prepared, it loads the current item with playWhenReady set, and
     * onPrepared then calls back here. Otherwise it starts the player, starts the progress
     * broadcasts and makes the service foreground.
     */
    private fun play() {
        if (!mPlayerReady || mMediaPlayer == null) {
            if ((mLstAudios == null) || (mIndex < 0 || mIndex >= mLstAudios!!.size)) {
                Log.e(TAG, "play() no data available for playback")
            } else {
                Log.w(TAG, "play() player not ready")
                loadAudio(mIndex, true)
            }
        } else {
            val mainAction = ACTION_PAUSE
            mPlaybackState = STATE_PLAYING
            mMediaPlayer!!.start()
            startRecurrentNotification()
            // Makes the service foreground and posts the notification with pause as the middle
            // button.
            startForeground(NOTIFICATION_ID, buildNotification(mainAction))
        }
    }

    /**
     * If the player is not ready, it only reloads the current item, starting playback for fixed
     * seeks. Otherwise the target is clamped: at 3000 ms, a rewind gives -2000, which becomes 0; a
     * fixed 90000 on a 60000 ms item becomes 60000.
     */
    private fun seekTo(seekAmount: Int, seekType: Int) {
        if (mMediaPlayer == null || !mPlayerReady) {
            loadAudio(mIndex, seekType == SEEK_TYPE_FIXED)
        } else {
            val duration = mMediaPlayer!!.duration
            val currentPosition = mMediaPlayer!!.currentPosition
            var newTime = if (seekType == SEEK_TYPE_RELATIVE) currentPosition + seekAmount else seekAmount
            if (newTime < 0) newTime = 0 else if (newTime > duration) newTime = duration
            mMediaPlayer!!.seekTo(newTime)
            // A fixed seek continues into play(); a relative skip only broadcasts the new
            // position.
            if (seekType == SEEK_TYPE_FIXED) play() else notifyState()
        }
    }

    /**
     * After 100 ms, it broadcasts progress every 250 ms while the player is playing. The chain
     * ends on the first tick where the player is paused, finished or released, and each play()
     * starts a new chain.
     */
    private fun startRecurrentNotification() {
        Handler(Looper.getMainLooper()).postDelayed(object: Runnable {
            override fun run() {
                if (mMediaPlayer != null && mMediaPlayer!!.isPlaying) {
                    notifyState()
                    Handler(Looper.getMainLooper()).postDelayed(this, 250)
                }
            }
        }, 100)
    }

    /**
     * Releases the player only if it was prepared. It then broadcasts the stopped state, removes
     * the notification and stops the service.
     */
    private fun stop() {
        mPlaybackState = STATE_STOPPED
        val player = mMediaPlayer
        if (mPlayerReady) {
            mPlayerReady = false
            if (player != null) {
                player.stop()
                player.release()
                mMediaPlayer = null
            }
        }
        notifyState()
        stopForeground(true)
        stopSelf()
    }

    private fun updateNotification() {
        // The middle button shows pause while the player is playing and play otherwise.
        val mainAction = if (mMediaPlayer != null && mMediaPlayer!!.isPlaying) ACTION_PAUSE else ACTION_PLAY
        if (mNotificationManager != null) {
            mNotificationManager!!.notify(NOTIFICATION_ID, buildNotification(mainAction))
        }
    }

    companion object {

        /**
         * Start offset in milliseconds, read both for set-content and as the absolute target of
         * ACTION_SEEK_TO.
         */
        const val KEY_TIME_TO_SEEK = "timeToSeek"

        private const val TAG = "PlaybackService"
        const val ACTION_PLAY = "action_play"
        const val ACTION_PAUSE = "action_pause"
        const val ACTION_STOP = "action_stop"
        const val ACTION_NEXT = "action_next"
        const val ACTION_PREVIOUS = "action_previous"
        const val ACTION_FAST_REWIND = "action_rewind"
        const val ACTION_FAST_FORWARD = "action_fast_foward"
        const val ACTION_SEEK_TO = "action_skip_to"
        const val ACTION_SET_CONTENT = "set_content"
        const val ACTION_NOTIFY_STATUS = "notify_status"
        const val KEY_DATA_AUDIOS = "dataAudios"
        const val KEY_DATA_CURRENT_INDEX = "dataCurrentIndex"
        const val KEY_DATA_CURRENT_TIME = "dataCurrentTime"
        const val KEY_DATA_PLAYBACK_STATE = "dataPlaybackState"
        const val KEY_DATA_TOTAL_TIME = "dataTotalTime"
        const val KEY_LST_AUDIO_URLS = "lstAudioUrls"
        const val KEY_AUTOPLAY = "autoplay"
        const val KEY_INDEX = "index"
        const val KEY_PLAYBACK_ACTIVITY_CLASS = "playback_activity_class"
        /**
         * Values broadcast under KEY_DATA_PLAYBACK_STATE.
         */
        const val STATE_IDLE = 0
        const val STATE_PREPARING = 1
        const val STATE_PREPARED = 2
        const val STATE_PLAYING = 3
        const val STATE_PAUSED = 4
        const val STATE_COMPLETED = 5
        const val STATE_STOPPED = 6
        private const val CHANNEL_ID = "grdroid.PLAYBACK_SERVICE_CHANNEL_ID"
        private const val CHANNEL_NAME = "Reproductor de audios"
        private const val CHANNEL_DESCRIPTION = "Mantente informado de los sucesos más relevantes con Grupo Reforma"
        private const val NOTIFICATION_ID = 132
        private const val NOTIFICATION_REQUEST_CODE = 876
        /**
         * Seek modes used by seekTo: a fixed seek goes to an absolute position, and a relative
         * seek adds SKIP_STEP_SIZE_MS or its negative to the current position.
         */
        private const val SEEK_TYPE_FIXED = 1 // Seek to exact position on file
        private const val SEEK_TYPE_RELATIVE = 2 // Skip back/forth from current position
        private const val SKIP_STEP_SIZE_MS = 5000 // How much fast backward/fast foward should skip in ms


        /**
         * Builds a set-content intent. Starting the service with it replaces the list and, if
         * autoplay is true, plays the item at index once prepared.
         */
        fun getIntent(ctx: Context?, lstAudios: ArrayList<Audio>?, index: Int, autoplay: Boolean): Intent {
            Log.i(TAG, "play intent")
            val service = Intent(ctx, PlaybackService::class.java)
            service.action = ACTION_SET_CONTENT
            service.putExtra(KEY_INDEX, index)
            service.putExtra(KEY_AUTOPLAY, autoplay)
            service.putParcelableArrayListExtra(KEY_LST_AUDIO_URLS, lstAudios)
            return service
        }

        fun play(a: Activity, lstAudios: ArrayList<Audio>?, index: Int, autoplay: Boolean) {
            val audioIntent = getIntent(a, lstAudios, index, autoplay)
            a.startService(audioIntent)
        }

        /**
         * Wraps a single Audio in a one-item list at index 0, so the notification shows no
         * previous or next buttons.
         */
        @JvmStatic
        fun getIntent(ctx: Context?, audio: Audio, autoplay: Boolean): Intent {
            val arr: MutableList<Audio> = ArrayList()
            arr.add(audio)
            return getIntent(ctx, ArrayList(arr), 0, autoplay)
        }

        /**
         * Starts the service with a one-item list, the same way the list overload does.
         */
        fun play(a: Activity, audio: Audio, autoplay: Boolean) {
            val arr: MutableList<Audio> = ArrayList()
            arr.add(audio)
            play(a, ArrayList(arr), 0, autoplay)
        }

        // Asks the service to broadcast the current playback status
        @JvmStatic
        fun notifyStatus(activity: Activity) {
            // onStartCommand answers this action with a notifyState broadcast. If the service
            // holds no list yet, the command also passes through the content-reset branch without
            // any list extras.
            val audioIntent = Intent(ACTION_NOTIFY_STATUS, null, activity, PlaybackService::class.java)
            activity.startService(audioIntent)
        }
    }
}
