/*
 * Plays a video passed in the launching intent, either in an embedded YouTube fragment or in a
 * local ExoPlayer, and surrounds it with share buttons, a newsletter signup and a list of related
 * "discover" videos. Subclasses supply the media configs, the YouTube key and the share and
 * analytics hooks. onCreate inflates the layout for the current orientation, wires every button to
 * one tag-driven listener and tries the YouTube fragment. The lifecycle callbacks build and
 * release ExoPlayer only when YouTube is unavailable. loadVideo sends stats, starts playback,
 * downloads the discover list and sets newsletter visibility, and orientation changes re-derive
 * that state from fields instead of recreating views.
 */
package com.tallevel.grdroid.media

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.Xml
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.Guideline
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.FragmentTransaction
import androidx.media3.common.MediaItem
import androidx.media3.common.util.Util
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.TransitionManager
import com.google.android.youtube.player.YouTubeApiServiceUtil
import com.google.android.youtube.player.YouTubeEmbedSupportFragment
import com.google.android.youtube.player.YouTubeInitializationResult
import com.tallevel.grdroid.R
import com.tallevel.grdroid.conexion.Net
import com.tallevel.grdroid.grid.GRIDPreferences
import com.tallevel.grdroid.infostats.InfoStats3
import com.tallevel.grdroid.interfaces.DownloadListener
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.net.JsonDownloader
import com.tallevel.grdroid.objects.MediaConfigs
import com.tallevel.grdroid.parsers.BasicContentHandler
import com.tallevel.grdroid.preferences.GRPreferences
import com.tallevel.grdroid.utilerias.InfoGR
import com.tallevel.grdroid.utilerias.Utilities
import java.util.Locale
import org.json.JSONObject

/**
 * getMediaConfigs is read once in onCreate and getYoutubeApiKey in buildYoutubePlayer. share is
 * called from the click listener and sendGRCxenseHit from loadVideo.
 */
abstract class BaseMediaActivity : AppCompatActivity() {

    /**
     * Assigned at the end of onCreate, so showDiscoverButtonVisibility (reached from loadVideo)
     * must not run before then, or the lateinit access throws.
     */
    private lateinit var btnShowDiscover: AppCompatImageView

    abstract fun getMediaConfigs(): MediaConfigs
    abstract fun getYoutubeApiKey(): String
    abstract fun getYoutubeErrorsWithoutFallback(): String
    /**
     * showDiscover moves this guideline to split space between the player and the discover list.
     */
    private lateinit var guideline: Guideline

    /**
     * tipo is one of the tag constants FACEBOOK through SHARE; video and mc are null if nothing
     * has been loaded yet.
     */
    abstract fun share(tipo: Int, video: Video?, mc: MediaConfigs?)

    /**
     * Non-null only between buildLocalPlayer and releaseResources; every use goes through a safe
     * call, so calls made while it is null do nothing.
     */
    private var exoPlayer: ExoPlayer? = null
    private var mediaItem: MediaItem? = null
    /**
     * Saved by releaseResources and used as the start position when onStart or onResume rebuilds
     * the player.
     */
    var playbackPosition: Long = 0
    var currentWindow = 0
    private var playerState: Int = 0
    private var playFinished: Boolean = false
    private var playOnStart: Boolean = false
    private var timestamp: Long = 0
    /**
     * Last offset passed to playFrom; loadVideo resets it to 0 for each new video.
     */
    private var currentPosition: Int = 0
    private var video: Video? = null
    private var configs: MediaConfigs? = null
    private var textNewsletter: String? = null
    private var hasNewsletter: Boolean = false
    /**
     * True in landscape. It chooses between the inline single-line email field (landscape) and the
     * separate portrait form container.
     */
    private var newsletterSingleLine: Boolean = false
    abstract fun sendGRCxenseHit(video: Video?)
    private var youTubeEmbedFragment: YouTubeEmbedSupportFragment? = null
    /**
     * Result of buildYoutubePlayer. When true, the lifecycle methods never build ExoPlayer, and
     * loadVideo uses the fragment for videos with a provider id.
     */
    private var isYoutubeAvailable = false
    private var ytApiKey: String? = null
    private var ytErrorCount: Int = 0
    private var ytErrorsWithoutFallback: Array<String>? = null
    /**
     * Cleared at the start of each loadVideo and set only by dlDiscover once the XML arrives with
     * at least one item.
     */
    private var hasDiscover: Boolean = false
    private var lstVideosDiscover: ArrayList<Video?>? = null
    private var discoverAdapter: DiscoverAdapter? = null
    /**
     * User toggle from btnShowDiscover; it only takes effect in landscape, because in portrait the
     * list follows hasDiscover alone.
     */
    private var showDiscover: Boolean = false

    companion object {
        const val KEY_VIDEO = "video"
        const val KEY_SECCION = "seccion"
        const val KEY_ADURL = "urlad"
        const val KEY_ADJSON = "urljson"
        const val TAG = "BaseMediaActivity"

        private const val STATE_PREPARING = 1
        private const val STATE_PREPARED = 2
        private const val STATE_LOADING = 3
        private const val STATE_PLAYING = 4
        private const val STATE_PAUSED = 5

        private const val STATE_END = 5

        /**
         * ocListener matches each clicked view's tag, parsed as an Int, against these values, so
         * the layout tags must use the same numbers. BACK has no branch and falls into the empty
         * else.
         */
        const val FACEBOOK = 0
        const val TWITTER = 1
        const val E_MAIL = 2
        const val WAPP = 3
        const val HANG = 4
        const val SHARE = 5
        const val BACK = -1
        const val RELOAD = 6
        const val NEWSLETTER = 7
        const val SEND_NEWSLETTER = 8

        /**
         * Placeholders in a video's discover URL, replaced with configs.idApp, grid and
         * appVersion, or with an empty string when those are null.
         */
        const val ID_APP = "[IDAPP]"
        const val GRID = "[GRID]"
        const val VERSION_APP = "[VERSIONAPP]"
        const val YT_ERROR_COUNT_TO_FORCE_FALLBACK = 5

        @JvmStatic
        fun startMediaActivity(ctx: Context?, cls: Class<*>?, mv: MediaVideo) {
            // Wraps the MediaVideo in a Video and delegates to the Video overload.
            startMediaActivity(ctx, cls, Video(mv))
        }

        @JvmStatic
        fun startMediaActivity(ctx: Context?, cls: Class<*>?, v: Video) {
            // A null context does nothing. A video flagged as a YouTube intent with a URL goes to
            // ACTION_VIEW so another app opens it; any other video starts cls with the Video as a
            // parcelable extra.
            if (ctx != null)
                if (v.isYoutubeIntent() && !Utilities.isNullorEmpty(v.urlVideo)) {
                    val uri: Uri = Uri.parse(v.urlVideo)
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    ctx.startActivity(intent)
                } else {
                    val intent = Intent(ctx, cls)
                    intent.putExtra(KEY_VIDEO, v)
                    ctx.startActivity(intent)
                }
        }

        @JvmStatic
        fun startMediaActivity(ctx: Context?, cls: Class<*>?, v: Video, seccionForAds: String?) {
            // Same routing as the overload above, but also stores the ad section that
            // getSeccionForAds reads back. The section is dropped on the ACTION_VIEW branch.
            if (ctx != null)
                if (v.isYoutubeIntent() && !Utilities.isNullorEmpty(v.urlVideo)) {
                    val uri: Uri = Uri.parse(v.urlVideo)
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    ctx.startActivity(intent)
                } else {
                    val intent = Intent(ctx, cls)
                    intent.putExtra(KEY_VIDEO, v)
                    intent.putExtra(KEY_SECCION, seccionForAds)
                    ctx.startActivity(intent)
                }
        }

        @JvmStatic
        fun processAdUrl(
            context: Context,
            adUrl: String,
            idVideo: String?,
            seccionForAds: String?,
        ): String {
            // Fills the ad URL template. With idVideo "123", the tokens become the plaza name,
            // "android", "123" and "noticias", and the section is lowercased with LOCALE_MX and
            // passed through removeAccents, or blanked when null or empty. An empty adUrl is
            // returned as is. idVideo must be non-null whenever adUrl is non-empty, because of the
            // !!.
            var urlVideoAd: String?

            if (!Utilities.isNullorEmpty(adUrl)) {
                urlVideoAd = adUrl.replace("[idvideo]", idVideo!!)
                urlVideoAd = urlVideoAd.replace("[plaza]", getAdPlaza(context))
                urlVideoAd = urlVideoAd.replace("[plataforma]", "android")
                urlVideoAd = urlVideoAd.replace("[aplicacion]", "noticias")

                urlVideoAd = if (!Utilities.isNullorEmpty(seccionForAds)) {
                    urlVideoAd.replace(
                        "[seccion]",
                        Utilities.removeAccents(seccionForAds!!.lowercase(Utilities.LOCALE_MX)),
                    )
                } else {
                    urlVideoAd.replace("[seccion]", "")
                }
            } else {
                urlVideoAd = adUrl
            }

            return urlVideoAd
        }

        @JvmStatic
        fun processAdJson(context: Context?, adJson: String): String {
            // Substitutes device and account values into the ad JSON template. When adJson is
            // non-empty, context, the plaza id and the version name must all be non-null, because
            // each is forced with !!. [modelo] and [osversion] come from Build.MODEL and the SDK
            // level.
            var jsonAdProcessed: String?

            if (!Utilities.isNullorEmpty(adJson)) {
                jsonAdProcessed = adJson.replace("[plaza]", GRPreferences.getPlazaId(context!!)!!)
                jsonAdProcessed =
                    jsonAdProcessed.replace("[versionapp]", InfoGR.getVersionName(context)!!)
                jsonAdProcessed =
                    jsonAdProcessed.replace("[grid]", GRIDPreferences.getGRID(context, 0))
                jsonAdProcessed =
                    jsonAdProcessed.replace("[fpcuenta]", Utilities.getReffpUser(context))
                jsonAdProcessed = jsonAdProcessed.replace("[modelo]", Build.MODEL)
                jsonAdProcessed =
                    jsonAdProcessed.replace("[osversion]", Build.VERSION.SDK_INT.toString())
                jsonAdProcessed = jsonAdProcessed.replace("[plataforma]", "android")
            } else {
                jsonAdProcessed = adJson
            }

            return jsonAdProcessed
        }

        private fun getAdPlaza(context: Context): String {
            // Several group ids share one plaza name, and any other id, including null, falls
            // through to the default branch.
            return when (GRPreferences.getIdGrupo(context)) {
                "453" -> "elnorte"
                "455" -> "mural"
                "652" -> "cancha"
                "653" -> "cancha"
                "654" -> "cancha"
                "685" -> "avisosdeocasion"
                else -> "reforma"
            }
        }

        private const val SINGLE_LINE = 1
        private const val MULTI_LINE = 2
        /**
         * Vertical-bias values used by centerPlayerContainer: top when a discover list is present,
         * centered otherwise.
         */
        private const val TOP = 0f
        private const val CENTER = 0.5f
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // The open state is read before setupVars flips newsletterSingleLine, because the view
        // that shows it depends on the old orientation. It is then reapplied in the new mode so an
        // open form stays open after rotation.
        val newsletterOpen =
            hasNewsletter &&
                findViewById<View>(
                    if (newsletterSingleLine) R.id.et_mail_newsletter_land
                    else R.id.container_newsletter
                ).visibility == View.VISIBLE
        setupVars(newConfig)
        showNewsLetterContainer(newsletterOpen)

        val cs = ConstraintSet()
        val layout =
            when (newConfig.orientation) {
                Configuration.ORIENTATION_LANDSCAPE -> R.layout.activity_base_media_land
                else -> R.layout.activity_base_media
            }
        // Only constraints are read from the other layout and applied to the existing views, so
        // the player and the fragment survive. Both layouts must use the same view ids.
        cs.load(this, layout)

        val root: ConstraintLayout = findViewById(R.id.cl_base_media_activity)
        TransitionManager.beginDelayedTransition(root)
        cs.applyTo(root)
        // Runs after applyTo because the loaded set carries the layout's own guideline position,
        // which would override the percent that showDiscover sets.
        showDiscover(hasDiscover, newConfig.orientation)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The layout is chosen by orientation at creation; later rotations only swap constraints
        // in onConfigurationChanged.
        setContentView(
            when (resources.configuration.orientation) {
                Configuration.ORIENTATION_LANDSCAPE -> R.layout.activity_base_media_land
                else -> R.layout.activity_base_media
            }
        )

        val newConfig = resources.configuration
        // Must run before anything reads newsletterSingleLine.
        setupVars(newConfig)

        configs = getMediaConfigs()

        // Every button shares ocListener, which dispatches on the view's tag instead of its id.
        findViewById<View>(R.id.btn_replay).setOnClickListener(ocListener)

        findViewById<View>(R.id.btn_share_all).setOnClickListener(ocListener)
        findViewById<View>(R.id.btn_share_email).setOnClickListener(ocListener)
        findViewById<View>(R.id.btn_share_facebook).setOnClickListener(ocListener)
        findViewById<View>(R.id.btn_share_x).setOnClickListener(ocListener)
        findViewById<View>(R.id.btn_share_whatsapp).setOnClickListener(ocListener)

        findViewById<View>(R.id.btn_show_newsletter).setOnClickListener(ocListener)
        findViewById<View>(R.id.btn_newsletter_send).setOnClickListener(ocListener)

        val inflater = layoutInflater

        // The adapter starts with no data. Tapping an item reloads this same activity through
        // loadVideo, which resets playback and downloads that video's discover list. A null item
        // would fail on the !!.
        discoverAdapter =
            DiscoverAdapter(
                inflater,
                null,
                object : DiscoverAdapter.VideoListener {
                    override fun OnVideoClick(v: Video?) {
                        loadVideo(v!!)
                    }
                },
            )
        val rv = findViewById<RecyclerView>(R.id.rv_discover).also {
            it.adapter = discoverAdapter
            it.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
            it.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
        }

        // Runs before guideline and btnShowDiscover are assigned; the shown body does not touch
        // either.
        isYoutubeAvailable = buildYoutubePlayer()

        guideline = findViewById(R.id.guideline)
        btnShowDiscover = findViewById<AppCompatImageView>(R.id.btn_show_discover).also {
            it.setOnClickListener {
                onCreateDiscoverToggle()
            }
        }
    }

    private fun onCreateDiscoverToggle() {
        // Inverts the button colours: a white background with a black tint while the list is
        // shown, and the reverse when hidden. It then re-evaluates list visibility for the current
        // orientation.
        showDiscover = !showDiscover
        if (showDiscover) {
            btnShowDiscover.background =
                ResourcesCompat.getDrawable(resources, R.color.white, null)
            btnShowDiscover.imageTintList =
                ColorStateList.valueOf(resources.getColor(R.color.black, null))
        } else {
            btnShowDiscover.background =
                ResourcesCompat.getDrawable(resources, R.color.black, null)
            btnShowDiscover.imageTintList =
                ColorStateList.valueOf(resources.getColor(R.color.white, null))
        }
        showDiscover(hasDiscover, resources.configuration.orientation)
    }

    override fun onDestroy() {
        // The adapter is detached from the RecyclerView and dropped, and the YouTube fragment is
        // removed, before super.onDestroy.
        releasePlayers()
        findViewById<RecyclerView>(R.id.rv_discover)?.adapter = null
        discoverAdapter = null
        releaseYoutubePlayer()
        super.onDestroy()
    }

    private val ocListener =
        View.OnClickListener { v: View ->
            val tag: Int = v.tag.toString().toInt()
            when (tag) {
                FACEBOOK,
                TWITTER,
                E_MAIL,
                WAPP,
                HANG,
                SHARE -> {
                    v.startAnimation(AnimationUtils.loadAnimation(v.context, R.anim.shrink_grow))
                    share(tag, video, configs)
                }

                // playFrom(0) already hides the replay button; the pressed view is hidden again
                // directly.
                RELOAD -> {
                    playFrom(0)
                    v.visibility = View.GONE
                }

                NEWSLETTER -> {
                    v.startAnimation(AnimationUtils.loadAnimation(v.context, R.anim.shrink_grow))
                    // In landscape an open form shows the inline email field, so the same button
                    // sends. Otherwise it toggles the form. In portrait showNewsLetterContainer
                    // keeps the land field GONE, so this always toggles the portrait container.
                    if (findViewById<View>(R.id.et_mail_newsletter_land).visibility == View.VISIBLE)
                        sendNewsLetter()
                    else
                        showNewsLetterContainer(
                            findViewById<View>(
                                if (newsletterSingleLine) R.id.et_mail_newsletter_land
                                else R.id.container_newsletter
                            ).visibility != View.VISIBLE
                        )
                }

                SEND_NEWSLETTER -> sendNewsLetter()

                else -> {}
            }
        }

    override fun onResume() {
        super.onResume()
        // Below API 24 the player is released in onPause, so it is always rebuilt here. On 24 and
        // above it is rebuilt only if null. Neither case applies when YouTube is in use. Playback
        // resumes from the saved playbackPosition.
        if ((Util.SDK_INT < 24 || exoPlayer == null) && !isYoutubeAvailable) {
            buildLocalPlayer()
            video?.urlVideo?.let {
                exoPlayer?.setMediaItem(MediaItem.fromUri(Uri.parse(it)), playbackPosition)
                exoPlayer?.play()
            }
        }
        playFrom(currentPosition)
    }

    override fun onPause() {
        super.onPause()
        // Below API 24 the activity is not visible once paused, so the player is released here
        // rather than in onStop.
        if (Util.SDK_INT < 24) {
            releaseResources()
        }
    }

    override fun onStart() {
        super.onStart()
        // On API 24 and above an activity can stay visible while paused (multi-window), so the
        // player is built in onStart and released in onStop.
        if (Util.SDK_INT >= 24 && !isYoutubeAvailable && exoPlayer == null) {
            buildLocalPlayer()
            video?.urlVideo?.let {
                exoPlayer?.setMediaItem(MediaItem.fromUri(Uri.parse(it)), playbackPosition)
                exoPlayer?.play()
            }
        }
        playFrom(currentPosition)
    }

    override fun onStop() {
        super.onStop()
        if (Util.SDK_INT >= 24) {
            releaseResources()
        }
    }

    private fun playFrom(timeMillis: Int) {
        // Records the requested offset and hides the replay button.
        currentPosition = timeMillis
        showReplay(false)
    }

    fun loadVideo() {
        // Loads the intent's video only while no video is set; once one is loaded, this does
        // nothing.
        if (video == null) loadVideo(getVideo)
    }

    private fun loadVideo(v: Video?) {
        Log.d("BaseMediaAct", "loadVideo")
        // Playback flags and positions are reset before stats and the hit are sent, so both refer
        // to the new video.
        video = v
        playFinished = false
        currentPosition = 0
        currentWindow = 0

        showProgressBar(true)
        showReplay(false)

        sendInfostats()
        sendGRCxenseHit(video)

        val providerIdVideo = video?.providerIdVideo
        // The URL is read lazily, so it is only touched when the YouTube branch is not taken. With
        // no player built and YouTube unavailable, the safe calls make the ExoPlayer branch do
        // nothing.
        val urlVideo: Lazy<String?> = lazy { video?.urlVideo }
        if (isYoutubeAvailable && !providerIdVideo.isNullOrEmpty()) {
            youTubeEmbedFragment?.setVideo(providerIdVideo)
            youTubeEmbedFragment?.play()
        } else if (urlVideo.value != null) {
            exoPlayer?.setMediaItem(MediaItem.fromUri(Uri.parse(urlVideo.value)))
            exoPlayer?.play()
        }

        hasDiscover = false
        val urlDiscover = video?.urlDiscover
        if (!TextUtils.isEmpty(urlDiscover)) {
            // Example: "u?a=[IDAPP]&g=[GRID]" with idApp "7" and grid "x" becomes "u?a=7&g=x".
            val baseUrl =
                urlDiscover?.replace(ID_APP, configs?.idApp ?: "")
                    ?.replace(GRID, configs?.grid ?: "")
                    ?.replace(VERSION_APP, configs?.appVersion ?: "")

            // This list is passed to the content handler to fill, and dlDiscover reads the same
            // instance in onXMLReady. The button is shown before the download result is known.
            lstVideosDiscover = ArrayList()

            Net.downloadXML(
                baseUrl,
                Xml.Encoding.UTF_8,
                DiscoverContentHandler(lstVideosDiscover),
                "greforma/iphonenoticias",
                dlDiscover,
            )
            showDiscoverButtonVisibility(true)
        } else {
            // With no discover URL, the player is centered and both the list and its toggle button
            // are hidden.
            centerPlayerContainer(true)
            showDiscover(
                false,
                resources.configuration.orientation)
            showDiscoverButtonVisibility(false)
        }

        // Requires a non-empty newsletter URL and a TV video that does not disable the newsletter.
        hasNewsletter =
            (configs?.urlNewsletter != null &&
                !TextUtils.isEmpty(configs?.urlNewsletter) &&
                video != null &&
                video!!.isTv() &&
                !video!!.disableNewsLetter())

        textNewsletter = getString(R.string.video_newsletter, video?.programa)
        findViewById<View>(R.id.container_newsletter_land)
            .visibility = if (hasNewsletter) View.VISIBLE else View.INVISIBLE
        findViewById<View>(R.id.btn_show_newsletter)
            .visibility = if (hasNewsletter) View.VISIBLE else View.INVISIBLE
        findViewById<TextView>(R.id.txt_newsletter).text = textNewsletter
        findViewById<TextView>(R.id.txt_newsletter_land).text = textNewsletter
        // Re-applies the current open state with the new texts. On the portrait path, the
        // container's current visibility decides it.
        showNewsLetterContainer(
            hasNewsletter &&
                findViewById<View>(
                    if (newsletterSingleLine) R.id.et_mail_newsletter_land
                    else R.id.container_newsletter
                ).visibility == View.VISIBLE
        )
    }

    private fun buildYoutubePlayer(): Boolean {
        // The fragment is committed into the player container whether or not the YouTube service
        // turns out to be available.
        youTubeEmbedFragment = YouTubeEmbedSupportFragment()
        youTubeEmbedFragment?.let {
            it.initialize(getYoutubeApiKey())
            val fm = supportFragmentManager
            val ft: FragmentTransaction = fm.beginTransaction()
            ft.replace(R.id.frame_player_container, it)
            ft.commit()

            val result = YouTubeApiServiceUtil.isYouTubeApiServiceAvailable(this)
            Log.i(TAG, "Youtube service was initialized...")
            // Uses the current video or, during onCreate, the intent's video. A null idVideo
            // becomes the string "null" through toString, so processAdUrl's !! is not reached from
            // here.
            val urlVideoAd =
                processAdUrl(
                    this,
                    "https://ws.tallevel.com/WSAds/api/ad/[plaza]/[plataforma]/[idvideo]?seccion=[seccion]",
                    (video ?: getVideo)?.idVideo.toString(),
                    getSeccionForAds,
                )
            val jsonVideoAd =
                processAdJson(
                    this,
                    "{\"idApp\":\"[plaza]\",\"versionApp\":\"[versionapp]\",\"grid\":\"[grid]\",\"fpCuenta\":\"[fpcuenta]\",\"modeloDispositivo\":\"[modelo]\", \"versionSO\":\"[osversion]\"}",
                )

            Log.i(TAG, "urlAd: $urlVideoAd")
            Log.i(TAG, "jsonAd: $jsonVideoAd")

            // The ad request runs asynchronously. On success its JSON response becomes the
            // fragment's embed config; on failure it is only logged, and the video still plays.
            JsonDownloader().body(jsonVideoAd).async(
                urlVideoAd,
                { success, jValues ->
                    val jResponse: JSONObject? = jValues?.get("jsonResponse") as JSONObject?
                    if (jResponse != null && success) {
                        Log.i(TAG, "onDownloadReady() success: $success jResponse: $jResponse")
                        youTubeEmbedFragment?.setEmbedConfigProvider(
                            HostAppEmbedConfigProvider(
                                jResponse.toString(),
                            )
                        )

                        Log.i(TAG, "onDownloadReady() playing video: ${video?.providerIdVideo}")
                    } else {
                        Log.e(
                            TAG,
                            "onDownloadReady() Playing video: ${video?.providerIdVideo} Error retrieving ads configuration",
                        )
                    }
                },
            )

            Log.d("BaseMediaAct", result.toString())
            // The return value reflects only service availability, not the ad request, which may
            // still be pending.
            return result == YouTubeInitializationResult.SUCCESS
        }
        return false
    }

    private fun centerPlayerContainer(center: Boolean) {
        // Sets the bias on the existing layout params object: 0.5 centers the player, 0 pins it to
        // the top.
        findViewById<FrameLayout>(R.id.frame_player_container)?.also {
            (it.layoutParams as ConstraintLayout.LayoutParams).verticalBias =
                if (center) CENTER else TOP
        }
    }

    private fun finishWithMessage(message: String?) {
        // A null message falls back to the generic video error string; the toast is shown and then
        // the activity finishes.
        var msg = message
        if (msg == null) {
            msg = getString(R.string.video_txt_error)
        }
        Utilities.showCustomToast(msg, Toast.LENGTH_LONG, 1, this)
        finish()
    }

    private val dlDiscover =
        object : DownloadListener {
            override fun onXMLReady(success: Boolean) {
                // The list counts only if parsing succeeded and produced at least one video. The
                // player is centered when there is no list.
                hasDiscover = success && !lstVideosDiscover.isNullOrEmpty()
                if (hasDiscover) {
                    discoverAdapter?.swapData(lstVideosDiscover)
                    findViewById<RecyclerView>(R.id.rv_discover)
                        ?.smoothScrollToPosition(0)
                }
                centerPlayerContainer(!hasDiscover)
                showDiscover(hasDiscover, resources.configuration.orientation)
            }

            override fun onImagesReady() {
                // Not used
            }
        }

    private fun buildLocalPlayer() {
        // playWhenReady is true, so playback starts as soon as a media item is set and the player
        // is ready.
        exoPlayer =
            ExoPlayer.Builder(/* context= */ this).build().also { it.playWhenReady = true }

        exoPlayer?.let {
            val playerView = PlayerView(this).also { pv ->
                pv.player = it
                pv.useController = true
            }
            it.prepare()
            // Replaces whatever the container holds with the new PlayerView, so callers only build
            // it when YouTube is not in use.
            val container = findViewById<FrameLayout>(R.id.frame_player_container)
            container.removeAllViews()
            container.addView(playerView)
        }
    }

    // region Player Handling
    private fun releaseResources() {
        // Position and item index are saved before release so a rebuilt player can resume. Setting
        // the field to null lets onStart or onResume know they must rebuild.
        exoPlayer?.let {
            playbackPosition = it.currentPosition
            currentWindow = it.currentMediaItemIndex
            it.release()
        }
        exoPlayer = null
    }

    private fun releasePlayers() {
    }

    private fun releaseYoutubePlayer() {
        // commitAllowingStateLoss is used because onDestroy can run after state is saved, where a
        // plain commit throws IllegalStateException.
        supportFragmentManager
            .findFragmentById(R.id.frame_player_container)
            ?.also {
                supportFragmentManager.beginTransaction().remove(it).commitAllowingStateLoss()
            }

        findViewById<FrameLayout>(R.id.frame_player_container)?.removeAllViews()
    }

    // endregion

    // region Infostats
    private fun sendInfostats() {
        var is3Modulo: String? = configs?.`is3Modulo`
        // Nothing is sent without a configured module. For a video whose tipoVideo is -5, the
        // error module and an extra naming errorDescription are used instead, so is3ModuloError
        // must then be non-null because of the !!.
        if (!Utilities.isNullorEmpty(is3Modulo)) {
            var extra: String? = ""
            if (video?.tipoVideo == -5) {
                is3Modulo = configs?.`is3ModuloError`
                extra = "grcd1=\"Error:${video?.errorDescription}\""
            }

            InfoStats3.sendInfoStat(
                applicationContext,
                is3Modulo!!,
                video?.`is3idfp`,
                video?.`is3fechapub`,
                video?.isLibre == true,
                extra
            )
        }
    }

    // endregion

    // region Progress Bar
    private fun showProgressBar(show: Boolean) {
    }
    // endregion

    // region Replay
    private fun showReplay(show: Boolean) {
        // GONE rather than INVISIBLE, so the hidden button takes no layout space.
        findViewById<View>(R.id.btn_replay).visibility = if (show) View.VISIBLE else View.GONE
    }

    // endregion

    // region Newsletter
    fun showNewsLetterContainer(show: Boolean) {
        // Land version
        findViewById<View>(R.id.container_newsletter_land).layoutParams.width =
            if (newsletterSingleLine && show) 0 else ViewGroup.LayoutParams.WRAP_CONTENT

        // Only a landscape open state, where newsletterSingleLine and show are both true, sets the
        // container width to 0, shows the inline field, shows the program text on one line and
        // switches the icon to send. Every other case shows the two-line prompt and the mailbox
        // icon. The portrait container is visible only when open in portrait.
        findViewById<View>(R.id.et_mail_newsletter_land).visibility =
            if (newsletterSingleLine && show) View.VISIBLE else View.GONE

        val txtNewsletterLand =
            findViewById<TextView>(R.id.txt_newsletter_land).also {
                it.text =
                    if (newsletterSingleLine && show)
                        textNewsletter
                    else ("SÍGUENOS" + "\n" + "EN TU MAIL")
                it.maxLines = if (newsletterSingleLine && show) 1 else 2
            }
        findViewById<ImageView>(R.id.btn_show_newsletter).setImageResource(
            if (newsletterSingleLine && show) R.drawable.ic_send else R.drawable.ic_mailbox
        )

        // Portrait version
        findViewById<View>(R.id.container_newsletter)
            .visibility = if (newsletterSingleLine || !show) View.GONE else View.VISIBLE
    }

    /**
     * Each getter re-reads the launching intent on every access, so it returns the launch values
     * even after loadVideo switches videos.
     */
    val getSeccionForAds: String?
        get() = intent.getStringExtra(KEY_SECCION)

    val getUrlAd: String?
        get() = intent.getStringExtra(KEY_ADURL)

    val getJsonAd: String?
        get() = intent.getStringExtra(KEY_ADJSON)

    val getVideo: Video?
        get() = intent.getParcelableExtra(KEY_VIDEO)

    private fun sendNewsLetter() {
        var email: EditText? = null
        // The email field is chosen by orientation: the inline landscape field or the portrait
        // one.
        email =
            findViewById(
                if (newsletterSingleLine) R.id.et_mail_newsletter_land
                else R.id.et_mail_newsletter
            )

        val s: String = email.text?.toString() ?: ""
        if (s.contains("@") && s.contains(".") && s.length > 5) {
            val programa: String? = video?.programa
            val xmlURL = configs?.urlNewsletter
            // configs must be non-null here because idSuscriptor is read with !!.
            val xmlParams =
                Net.buildContentValues(
                    "IdCanal",
                    video?.idCanal,
                    "IdPrograma",
                    video?.idPrograma,
                    "IdUsuario",
                    configs!!.`idSuscriptor`,
                    "Email",
                    s
                )
            val res = ContentValues()
            Net.downloadXML(
                xmlURL,
                Xml.Encoding.UTF_8,
                BasicContentHandler(res),
                xmlParams,
                null,
                object : DownloadListener {
                    override fun onXMLReady(success: Boolean) {
                        if (success) {
                            // Only a "string" value containing '|' produces feedback. Text
                            // mentioning "error" in any case gives a fixed message; otherwise the
                            // part before the first '|', with {programa} filled in, is rendered as
                            // HTML. Failures and other replies show nothing and leave the form
                            // open.
                            if (res.size() > 0) {
                                val result: String? = res.getAsString("string")
                                if (result != null && result.contains("|")) {
                                    var message: String?
                                    if (result.lowercase(Locale.ROOT).contains("error")) {
                                        message = "No disponible por el momento."
                                    } else {
                                        val msgs =
                                            result.split("|")
                                                .toTypedArray()
                                        message = msgs[0].replace("{programa}", programa ?: "")
                                    }
                                    Utilities.showCustomToast(
                                        Utilities.fromHtml(message).toString(),
                                        Toast.LENGTH_LONG,
                                        1,
                                        this@BaseMediaActivity
                                    )
                                    showNewsLetterContainer(false)
                                }
                            }
                        }
                    }

                    override fun onImagesReady() {
                        // Not used
                    }
                }
            )
        } else {
            Utilities.showCustomToast(
                getString(R.string.msg_incorrect_email),
                Toast.LENGTH_LONG,
                1,
                this
            )
        }
    }

    // endregion

    private fun setupVars(newConfig: Configuration) {
        // Landscape means single-line newsletter mode; every other orientation uses the portrait
        // form.
        newsletterSingleLine = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE
    }

    private fun showDiscover(hasDiscover: Boolean, orientation: Int) {
        // In landscape the list needs both data and the user toggle; in portrait data alone shows
        // it. The guideline goes to 0.6 when the list is shown and to 1 when hidden, so the list
        // gets no space.
        val show =
            if (orientation == Configuration.ORIENTATION_LANDSCAPE)
                showDiscover && hasDiscover
            else
                hasDiscover

        val visibility = if (show) {
            guideline.setGuidelinePercent(.6f)
            View.VISIBLE
        } else {
            guideline.setGuidelinePercent(1f)
            View.GONE
        }
        findViewById<TextView>(R.id.txt_discover_title)?.visibility = visibility
        findViewById<RecyclerView>(R.id.rv_discover)?.visibility = visibility
    }

    private fun showDiscoverButtonVisibility(show: Boolean) {
        // The toggle button is only managed in landscape; in portrait its visibility is left as
        // the layout defines it.
        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
            btnShowDiscover.visibility = if (show) View.VISIBLE else View.GONE
    }
}
