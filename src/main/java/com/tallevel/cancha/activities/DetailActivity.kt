/*
 * Hosts the article detail screen, showing either a pager over a list handed in by the static open
 * overload, a single article passed in the intent, or one downloaded and parsed from a URL. The
 * open overloads apply the stored night mode and pack extras; onCreate seeds the view model, lets
 * restoreData pick the fragment, then wires the toolbar, share FAB, action buttons and audio bar.
 * The listen button slides the audio bar in or out. Audio is downloaded to a fixed file, prepared
 * in a VideoView, and tracked by a 100 ms poll that moves the seek bar, while isPlaying and
 * isPause drive the play button. The pager reports page changes through onPageChanged, which
 * refreshes the icons and rebuilds the Audio for the new article. Audio position, bar visibility
 * and FAB offset are written in onSaveInstanceState, read back in restoreData and applied in a
 * one-shot pre-draw listener.
 */
package com.tallevel.cancha.activities

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.PowerManager
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import android.widget.VideoView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import com.google.android.material.appbar.AppBarLayout
import com.tallevel.cancha.R
import com.tallevel.cancha.database.DatabaseManager
import com.tallevel.cancha.dialogs.FontSizeDialog
import com.tallevel.cancha.fragments.DetailFragment
import com.tallevel.cancha.fragments.PagerDetailFragment
import com.tallevel.cancha.interfaces.PagerChangeListener
import com.tallevel.cancha.objects.Action
import com.tallevel.cancha.objects.Articulo
import com.tallevel.cancha.objects.ArticuloBase
import com.tallevel.cancha.objects.ArticuloOpinion
import com.tallevel.cancha.objects.ArticuloRel
import com.tallevel.cancha.objects.Audio
import com.tallevel.cancha.parsers.ArticuloParser
import com.tallevel.cancha.utils.Config
import com.tallevel.cancha.utils.DownloadAudio
import com.tallevel.cancha.utils.Prefs
import com.tallevel.cancha.utils.Utils
import com.tallevel.cancha.viewmodels.DetailActivityViewModel
import com.tallevel.cancha.views.ExpandingFAB
import com.tallevel.grdroid.cierre.CierreApp
import com.tallevel.grdroid.cierre.FBHelper
import com.tallevel.grdroid.cierre.paywall.CloseBehavior
import com.tallevel.grdroid.interfaces.DownloadListener
import com.tallevel.grdroid.interfaces.SwitchViewListener
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.net.JsonDownloader
import com.tallevel.grdroid.storage.AppStorage
import com.tallevel.grdroid.utilerias.Connectivity
import com.tallevel.grdroid.utilerias.Screen
import com.tallevel.grdroid.utilerias.Utilities
import com.tallevel.grshare.Share
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.Arrays.copyOfRange
import java.util.Locale

/**
 * Implements PagerChangeListener so the pager fragment can report the visible article through
 * onPageChanged; the live instance is also published in the companion's instance field.
 */
class DetailActivity : ParentActivity(), PagerChangeListener {

    /**
     * Set to the application context in onCreate; the many context!! uses below assume onCreate
     * has already run.
     */
    private var context: Context? = null
    /**
     * Filled lazily by restoreData and openArticle and assigned again in onCreate; it is read for
     * the section name and for the audio length limit in changeIconStatus.
     */
    var dbm: DatabaseManager? = null

    /**
     * Incremented only after the first icon update in onCreate, which it guards.
     */
    private var counter = 0
    private var idSeccion = 0
    /**
     * Compared against tipo_art_favorito and tipo_art_busquedaei in setupShareFAB to trim the
     * FAB's action list.
     */
    private var tipoArticulo: Byte = 0
    private var nombreSeccion: String? = null
    private var trialContentId: String? = null

    private var switchListener: SwitchViewListener? = null
    private var escucharNota: ImageButton? = null
    private var showComments: ImageButton? = null

    private var appBarDetail: AppBarLayout? = null
    /**
     * Saved and restored across recreation; restoreData sets it on a first load.
     */
    private var mAlreadyLoaded = false
    /**
     * Set by onConfigurationChanged. The next onPageChanged call clears it and returns early, so
     * that call does not rebuild the icons or the audio.
     */
    private var configChanged = false
    /**
     * True while the audio bar is shown. The animation end listener in setupAudioSeekbar hides the
     * container only when this is false, so a slide-out ends with the bar GONE.
     */
    private var seekbarVisible = false

    private var currentPage = 0
    private var favorito = false
    /**
     * Copied from the view model; a non-empty list makes restoreData load the pager instead of a
     * single article.
     */
    private var lstArticulos: List<ArticuloBase?>? = null
    private var toolbar: Toolbar? = null
    private var shareFAB: ExpandingFAB? = null
    private var seekbarContainer: LinearLayout? = null
    /**
     * Told when the app bar switches between fully expanded and not; see the offset listener in
     * onCreate.
     */
    private var menuListener: ActionBar.OnMenuVisibilityListener? = null

    /**
     * A VideoView used only as an audio player; its prepared listener and position feed the seek
     * bar.
     */
    private var audioPlayer: VideoView? = null
    private var audioTitle: TextView? = null
    private var audioStart: TextView? = null
    private var audioEnd: TextView? = null
    private var audioProgress: SeekBar? = null
    private var playButton: ImageView? = null
    /**
     * True while the audio bar is open; it is saved in state and decides the FAB lift in
     * resetFabTranslation.
     */
    private var audioActive = false
    /**
     * isPlaying and isPause encode three states: playing (true, false), paused (false, true) and
     * stopped (both false, as stopAudio leaves them).
     */
    private var isPlaying = false
    private var isPause = false

    private var totalComentarios = 0
    /**
     * efabVisible and efabOpen carry the FAB's state into setupShareFAB when the FAB is rebuilt
     * after recreation or a configuration change.
     */
    private var efabVisible = false
    private var efabOpen = false
    /**
     * Built from the current article by a setupAudioPlaylist overload; downloadAudio reads its
     * mp3Url.
     */
    private var audio: Audio? = null
    /**
     * The last value sent to menuListener, so the listener only hears changes.
     */
    private var lastVisibility = false
    /**
     * Restored from saved state and applied to the FAB in the pre-draw listener;
     * setTranslationByScroll and resetFabTranslation also write it.
     */
    private var shareFABTranslation = 0f
    /**
     * Depth of nested pagers; it is passed to PagerDetailFragment and saved in state.
     */
    private var currentDepthLevel = 0
    private var viewModel: DetailActivityViewModel? = null

    /**
     * Uses alpha as an enabled flag: the font, listen and comments buttons fade to 0.33 when the
     * content is not open. Their click handlers act only when alpha is exactly 1f, and the share
     * FAB is shown or hidden to match.
     */
    private fun changeActionStatus(statusOpen: Boolean) {
            val alpha = if(statusOpen) 1f else 0.33f
        findViewById<View>(R.id.font_size).alpha = alpha
        findViewById<View>(R.id.escuchar_nota).alpha = alpha
        findViewById<View>(R.id.show_comments).alpha = alpha
        if(statusOpen){
            shareFAB?.show()
        } else {
            shareFAB?.hide()
        }
    }

    /**
     * On a font size change, a pager reloads its adapter and a single DetailFragment gets the new
     * size. onStart reattaches this listener to a dialog that survived recreation, because the old
     * activity's lambda would otherwise stay attached.
     */
    private val ofcListener =
        FontSizeDialog.OnFontChangeListener { sizeInDp ->
            val fragment =
                supportFragmentManager.findFragmentById(R.id.detail_container)
            if (fragment is PagerDetailFragment) {
                fragment.reloadAdapter()
            } else if (fragment is DetailFragment) {
                fragment.updateFontSize(sizeInDp)
            }
        }
    /**
     * audiobarVisible, audiobarPaused, audiobarCurrent and audiobarPath come from saved state. The
     * pre-draw listener and playAudio consume them, and playAudio resets the position to 0 and the
     * paused flag to false once applied.
     */
    private var audiobarVisible = false
    private var audiobarPaused = false
    private var audiobarCurrent = 0
    private var audiobarPath: String? = null

    companion object {
        private const val tipo_art_favorito: Byte = 1
        private const val tipo_art_busquedaei: Byte = 2

        private const val KEY_FAVORITO = "favorito"
        private const val KEY_TIPOART = "tipoArticulo"
        private const val KEY_CURRENT_PAGE = "keyCurrentPage"
        private const val KEY_ID_SECCION = "idSeccion"
        private const val KEY_EFAB_OPEN = "efabOpen"
        private const val KEY_EFAB_VISIBLE = "efabVisible"
        private const val KEY_AUDIOBAR_VISIBLE = "audiobarVisible"
        private const val KEY_AUDIOBAR_CURRENT = "audiobarCurrent"
        private const val KEY_AUDIOBAR_PAUSED = "audiobarPaused"
        private const val KEY_AUDIOBAR_PATH = "audiobarPath"
        private const val KEY_SHAREFAB_TRANSLATION = "shareFABTranslation"
        private const val KEY_CURRENT_DEPTH_LEVEL = "currentDepthLevel"
        private const val KEY_ARTICLE = "article"
        private const val KEY_URL_ARTICLE = "urlArticle"
        private const val KEY_ALREADY_LOADED = "alreadyLoaded"
        private const val TOTAL_COMENTARIOS = "totalComentarios"
        private const val KEY_AUDIO_ACTIVE = "audioActive"
        private const val KEY_TRIAL_CONTENT_ID = "trialContentId"
        /**
         * Static hand-off for the article list, which is not put into the intent. The list
         * overload of open sets it just before starting the activity, and initViewModel passes it
         * to the view model factory and then clears it.
         */
        private var listData: List<ArticuloBase?>? = null
        const val TAG = "DetailActivity"
        /**
         * Set in onCreate and cleared in onDestroy, but only by the same instance that set it.
         */
        @JvmStatic
        var instance: DetailActivity? = null

        /**
         * Only flips the stored preference; the new mode is applied by AppCompatDelegate the next
         * time one of the open overloads runs.
         */
        @JvmStatic
        fun changeTheme(context: Context?) {
            Prefs.setNightMode(context!!, !Prefs.getNightMode(context))
        }

        /**
         * Finds the start page by reference identity (===), not equals, and falls back to page 0
         * when the article is not in the list. For example, with the list [a, b, c] and articulo
         * b, posicion is 1. A trial content id is sent only when requestTrial is true and articulo
         * is non-null.
         */
        @JvmStatic
        fun open(
            lstNotas: List<ArticuloBase?>,
            articulo: ArticuloBase?,
            ctx: Context,
            idSeccion: Int,
            favorito: Boolean,
            requestTrial: Boolean,
            tipoArticulo: Byte
        ) {
            // Applies the stored night mode before launch so the new activity is created with the
            // matching theme.
            AppCompatDelegate.setDefaultNightMode(
                if (Prefs.getNightMode(ctx)) {
                    AppCompatDelegate.MODE_NIGHT_YES
                } else {
                    AppCompatDelegate.MODE_NIGHT_NO
                }
            )
            var posicion = 0
            val numNotas = lstNotas.size
            for (x in 0 until numNotas) {
                if (lstNotas[x] === articulo) {
                    posicion = x
                    break
                }
            }
            val i = Intent(ctx, DetailActivity::class.java)
            val bundle = Bundle()
            bundle.putInt(KEY_CURRENT_PAGE, posicion)
            bundle.putInt(KEY_ID_SECCION, idSeccion)
            bundle.putBoolean(KEY_FAVORITO, favorito)
            bundle.putString(
                KEY_TRIAL_CONTENT_ID,
                if (requestTrial && articulo != null) articulo.id.toString() else null
            )
            bundle.putByte(KEY_TIPOART, tipoArticulo)
            // Must be assigned before startActivity so that initViewModel in the new activity
            // finds the list.
            listData = lstNotas
            i.putExtras(bundle)
            // NEW_TASK lets this overload start the activity from a non-activity context.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            ctx.startActivity(i)
        }

        /**
         * Opens a single serialized article; restoreData shows it in a DetailFragment because no
         * list or URL is given.
         */
        @JvmStatic
        fun open(articulo: ArticuloBase?, idSeccion: Int, ctx: Context) {
            AppCompatDelegate.setDefaultNightMode(
                if (Prefs.getNightMode(ctx)) {
                    AppCompatDelegate.MODE_NIGHT_YES
                } else {
                    AppCompatDelegate.MODE_NIGHT_NO
                }
            )
            val i = Intent(ctx, DetailActivity::class.java)
            val bundle = Bundle()
            bundle.putInt(KEY_ID_SECCION, idSeccion)
            bundle.putSerializable(KEY_ARTICLE, articulo)
            i.putExtras(bundle)
            ctx.startActivity(i)
        }

        @JvmStatic
        fun open(
            articulo: ArticuloBase?,
            idSeccion: Int,
            ctx: Context,
            intentFlags: Int
        ) {
            AppCompatDelegate.setDefaultNightMode(
                if (Prefs.getNightMode(ctx)) {
                    AppCompatDelegate.MODE_NIGHT_YES
                } else {
                    AppCompatDelegate.MODE_NIGHT_NO
                }
            )
            val i = Intent(ctx, DetailActivity::class.java)
            val bundle = Bundle()
            bundle.putInt(KEY_ID_SECCION, idSeccion)
            bundle.putSerializable(KEY_ARTICLE, articulo)
            i.putExtras(bundle)
            // Assigning flags replaces every flag on the intent with intentFlags instead of adding
            // to them.
            i.flags = intentFlags
            ctx.startActivity(i)
        }

        /**
         * Puts the URL straight on the intent; initViewModel reads it back from intent.extras, and
         * restoreData downloads it through openArticle when no list is present.
         */
        @JvmStatic
        fun open(
            urlArticle: String?,
            idSeccion: Int,
            saveArt: Boolean,
            ctx: Context
        ) {
            AppCompatDelegate.setDefaultNightMode(
                if (Prefs.getNightMode(ctx)) {
                    AppCompatDelegate.MODE_NIGHT_YES
                } else {
                    AppCompatDelegate.MODE_NIGHT_NO
                }
            )
            val i = Intent(ctx, DetailActivity::class.java)
            i.putExtra(KEY_ID_SECCION, idSeccion)
            i.putExtra(KEY_URL_ARTICLE, urlArticle)
            ctx.startActivity(i)
        }
    }

    /**
     * Does nothing while audio is null. Every download overwrites the same file under the external
     * storage path. On success the path is stored in audiobarPath, so a saved state can replay it,
     * and playback starts; on failure only a toast is shown.
     */
    private fun downloadAudio() {
        if (audio == null) return
        val location = AppStorage.getExternalStoragePath(context) + "mediaplayertmp.dat"
        val dl: DownloadListener = object : DownloadListener {
            override fun onImagesReady() {}
            override fun onXMLReady(xmlIsOk: Boolean) {
                if (xmlIsOk) {
                    audiobarPath = location
                    playAudio(location)
                } else {
                    Utilities.showCustomToast(
                        resources.getString(R.string.msg_audio_fail),
                        Toast.LENGTH_LONG,
                        1,
                        context!!
                    )
                }
            }
        }
        // The download's result arrives through onXMLReady's flag; mp3Url is asserted non-null
        // here.
        DownloadAudio(audio!!.mp3Url!!, location, dl).start()
    }

    /**
     * Asks whichever fragment currently fills detail_container for its article: the pager's
     * visible page or the single fragment's article, and null for any other fragment or none.
     */
    private val currentArticle: ArticuloBase?
        get() {
            val currentFragment = supportFragmentManager
                .findFragmentById(R.id.detail_container)
            return if (currentFragment is PagerDetailFragment) {
                currentFragment.getCurrentArticle()
            } else if (currentFragment is DetailFragment) {
                currentFragment.articulo
            } else null
        }

    /**
     * With extras, the factory seeds the view model from the intent and the static list. The list
     * is then cleared so a later launch cannot reuse it. Without extras the default provider is
     * used. ViewModelProvider returns the existing view model across recreation, so the factory
     * values matter only on first creation.
     */
    private fun initViewModel() {
        val extras = intent.extras
        if (extras != null) {
            viewModel = ViewModelProvider(this, DetailActivityViewModel.Factory(
                extras.getInt(KEY_ID_SECCION),
                extras.getString(KEY_URL_ARTICLE),
                listData,
                extras.getSerializable(KEY_ARTICLE) as ArticuloBase?,
                extras.getBoolean(KEY_FAVORITO, false),
                extras.getString(KEY_TRIAL_CONTENT_ID, null),
                extras.getInt(KEY_CURRENT_PAGE),
                extras.getByte(KEY_TIPOART))
            )[DetailActivityViewModel::class.java]
            listData = null
        } else {
            viewModel = ViewModelProvider(this)[DetailActivityViewModel::class.java]
        }
    }

    /**
     * Replaces the container's content. commitAllowingStateLoss lets the transaction go through
     * even after the state has been saved, as can happen when openArticle's download callback
     * arrives late.
     */
    private fun loadFragment(f: Fragment, tag: String, addToBackstack: Boolean) {
        val fragmentManager = supportFragmentManager
        val ft = fragmentManager.beginTransaction()
        ft.replace(R.id.detail_container, f, tag)
        if (addToBackstack) ft.addToBackStack(tag)
        ft.commitAllowingStateLoss()
    }

    /**
     * Does nothing for a null or empty URL and shows a toast when offline. Otherwise it parses the
     * JSON into a fresh Articulo. Only when the parse succeeds and the activity is still alive
     * does it show a DetailFragment and prepare that article's audio.
     */
    private fun openArticle(url: String?) {
        if (!Utilities.isNullorEmpty(url)) {
            if (Connectivity.isOnline(context!!)) {
                val articulo = Articulo()
                val jsonDownloader = JsonDownloader()
                jsonDownloader.parser(ArticuloParser(context!!, articulo))
                    .async(url, { b, map ->
                        if (b == true && Utilities.isActivityAlive(this)) {
                            loadFragment(
                                DetailFragment.getInstance(
                                    articulo,
                                    0, 0, idSeccion, nombreSeccion, false, false, 0
                                ),
                                "DetailFragment",
                                false
                            )
                            setupAudioPlaylist(articulo)
                            // Fetches the database manager off the main thread only if it is still
                            // missing.
                            CoroutineScope(Dispatchers.IO).launch {
                                if(dbm == null)
                                    dbm = Utils.getDataManager(applicationContext)
                            }
                        }
                    })
            } else {
                Utilities.showCustomToast(
                    getString(R.string.msg_no_conexion), Toast.LENGTH_SHORT,
                    1, context!!
                )
            }
        }
    }

    /**
     * Keeps the player's position so that resumeAudio continues from the same spot; the poll in
     * resumeAudio stops rescheduling once isPlaying is false.
     */
    private fun pauseAudio() {
        audioPlayer?.pause()
        playButton?.setImageDrawable(
            VectorDrawableCompat.create(
                resources,
                R.drawable.ic_play_circle, null
            )
        )
        isPlaying = false
        isPause = true
    }

    /**
     * Shows a toast and stops when there is no player view or the activity is finishing. Otherwise
     * it loads the path and waits for preparation, which sets the end label and seek range. For
     * example, a duration of 125000 ms gives minutos = floor(125000/1000/60) = 2 and segundos =
     * 125 % 60 = 5, so the label reads "2:05".
     */
    private fun playAudio(path: String?) {
        if (null == audioPlayer || isFinishing) {
            Utilities.showCustomToast(
                resources.getString(R.string.msg_audio_fail),
                Toast.LENGTH_LONG,
                1,
                context!!
            )
            return
        }
        audioPlayer!!.setVideoPath(path)
        audioPlayer!!.setOnPreparedListener {
            val mediaFin = audioPlayer!!.duration
            val minutos = Math.floor(mediaFin / 1000.0 / 60).toInt()
            val segundos = mediaFin / 1000 % 60
            audioEnd?.text = String.format(Locale.getDefault(), "%d:%02d", minutos, segundos)
            audioEnd?.visibility = View.VISIBLE
            // The seek bar works in milliseconds, the same unit as the player's position.
            audioProgress?.max = mediaFin
            audioProgress?.isEnabled = true
            resumeAudio()
            // Clearing the listener makes the block run only once per playAudio call.
            audioPlayer?.setOnPreparedListener(null)
            // The restored position is applied after playback starts and then reset to 0, so it is
            // used only once.
            if (audiobarCurrent != 0) {
                audioPlayer?.seekTo(audiobarCurrent)
                audioProgress?.progress = audiobarCurrent
                audiobarCurrent = 0
            }
            // A bar that was paused before recreation is paused again right after starting,
            // leaving it at the restored position.
            if (audiobarPaused) {
                pauseAudio()
                audiobarPaused = false
            }
        }
        audioPlayer?.requestFocus()
        // TextView marquee scrolling needs the selected state.
        audioTitle?.isSelected = true
    }

    /**
     * Copies the view model's values into fields and looks up the section name, with "" when it is
     * not found. After recreation it restores only UI flags, since the fragment manager brings the
     * fragment back. On a first load the content is chosen in this order: a non-empty list, then
     * the URL, then the single article, and the activity finishes when there is none.
     */
    private fun restoreData(savedInstanceState: Bundle?, context: Context?) {
        if (dbm == null) dbm = Utils.getDataManager(context)
        // Restore data.
        val articuloUrl = viewModel!!.articuloUrl
        idSeccion = viewModel!!.idSeccion
        lstArticulos = viewModel!!.listArticulos
        val keyArticle = viewModel!!.keyArticle
        favorito = viewModel!!.favorito
        tipoArticulo = viewModel!!.tipoArticulo
        trialContentId = viewModel!!.trialContentId
        currentPage = viewModel!!.currentPage

        // Restore state.
        nombreSeccion = dbm?.getSeccion(idSeccion)?.nombre ?: ""

        // These keys mirror the ones written in onSaveInstanceState.
        if (savedInstanceState != null) {
            efabOpen = savedInstanceState.getBoolean(KEY_EFAB_OPEN)
            efabVisible = savedInstanceState.getBoolean(KEY_EFAB_VISIBLE)
            mAlreadyLoaded = savedInstanceState.getBoolean(KEY_ALREADY_LOADED)
            audiobarVisible = savedInstanceState.getBoolean(KEY_AUDIOBAR_VISIBLE, false)
            audiobarPaused = savedInstanceState.getBoolean(KEY_AUDIOBAR_PAUSED, false)
            audiobarCurrent = savedInstanceState.getInt(KEY_AUDIOBAR_CURRENT, 0)
            audiobarPath = savedInstanceState.getString(KEY_AUDIOBAR_PATH)
            shareFABTranslation =
                savedInstanceState.getFloat(KEY_SHAREFAB_TRANSLATION, 0f)
            currentDepthLevel = savedInstanceState.getInt(KEY_CURRENT_DEPTH_LEVEL)
            audioActive = savedInstanceState.getBoolean(KEY_AUDIO_ACTIVE)
        } else {
            if (!mAlreadyLoaded) {
                mAlreadyLoaded = true
            }
            if (!Utilities.isNullorEmptyList(lstArticulos)) {
                val pagerFragment = PagerDetailFragment.getInstance(
                    lstArticulos as List<ArticuloBase>, currentPage,
                    idSeccion, currentDepthLevel, trialContentId
                )
                loadFragment(pagerFragment, PagerDetailFragment.TAG, false)
            } else if (!Utilities.isNullorEmpty(articuloUrl)) {
                openArticle(articuloUrl)
            } else if (keyArticle != null) {
                loadFragment(
                    DetailFragment.getInstance(keyArticle,
                        0,
                        0,
                        idSeccion,
                        nombreSeccion,
                        false,
                        false,
                        0),
                    "DetailFragment",
                    false
                )
                // The audio is prepared only when tipo is 1, and the cast to Articulo relies on
                // that check.
                if (keyArticle.tipo == 1) {
                    setupAudioPlaylist(keyArticle as Articulo)
                }
            } else {
                finish()
            }
        }
    }

    /**
     * Starts playback, shows the pause icon, installs the seek bar handlers and starts a poll. The
     * handlers work like this: while playing, progress changes update the elapsed label; grabbing
     * the thumb pauses; releasing while paused seeks to the thumb and resumes. Each call posts a
     * new poll chain.
     */
    private fun resumeAudio() {
        audioPlayer?.start()
        playButton?.setImageDrawable(
            VectorDrawableCompat.create(
                resources,
                R.drawable.ic_pause_circle_outline, null
            )
        )
        audioProgress?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (isPlaying) {
                    val minutos = Math.floor(progress / 1000.0 / 60).toInt()
                    val segundos = progress / 1000 % 60
                    // The elapsed label uses Utils.LOCALE_MX, while playAudio formats the end
                    // label with the default locale.
                    if (audioStart != null) audioStart!!.text = String.format(
                        Utils.LOCALE_MX,
                        "%d:%02d",
                        minutos,
                        segundos
                    )
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                if (isPlaying) {
                    pauseAudio()
                }
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                // Releasing the thumb in the stopped state (both flags false) neither seeks nor
                // resumes.
                if (isPause) {
                    audioPlayer?.seekTo(audioProgress!!.progress)
                    resumeAudio()
                }
            }
        })
        // Every 100 ms, copies the player position to the seek bar. It reschedules only while
        // playing and pauses once the position reaches the duration, which brings back the play
        // icon.
        audioProgress?.postDelayed(object : Runnable {
            override fun run() {
                val currentPos = audioPlayer!!.currentPosition
                val total = audioPlayer!!.duration
                if (audioProgress != null) audioProgress!!.progress = currentPos
                if (isPlaying) {
                    if (currentPos >= total) {
                        pauseAudio()
                    } else {
                        audioProgress?.postDelayed(this, 100)
                    }
                }
            }
        }, 100)
        // The flags are set after posting; the poll's first run comes 100 ms later and already
        // sees isPlaying true.
        isPlaying = true
        isPause = false
    }

    /**
     * Copies the article's audio fields into a new Audio. Once the bar views exist (audioTitle is
     * set in setupAudioSeekbar), it retitles the bar and stops the old playback. It downloads the
     * new audio only if the old one was playing and the new mp3Url is non-empty, so paging while
     * playing continues with the next article, while a paused bar ends up stopped.
     */
    private fun setupAudioPlaylist(articulo: Articulo) {
        audio = Audio()
        audio!!.titulo = articulo.titulo
        audio!!.tipo = articulo.tipo
        audio!!.tipowss = articulo.tipowss
        audio!!.fechaPub = articulo.fechaPub
        audio!!.categoria = articulo.categoria
        audio!!.resumen = articulo.resumen
        audio!!.is3fechapub = articulo.is3fechapub
        audio!!.is3idfp = articulo.is3idfp
        audio!!.id = articulo.id
        audio!!.idProducto = articulo.idProducto
        audio!!.mp3Url = articulo.mp3Url
        audio!!.urlCanonica = articulo.urlCanonica
        audio!!.cxSiteIndex = articulo.cxSiteIndex
        audio!!.imagenUrl = articulo.imagenUrl
        if (audioTitle != null) {
            audioTitle!!.text = articulo.titulo
            audioTitle!!.isSelected = true
            val wasPlaying = isPlaying
            stopAudio()
            if (wasPlaying && !Utilities.isNullorEmpty(audio!!.mp3Url)) {
                downloadAudio()
            }
        }
    }

    /**
     * Runs from the pre-draw listener, once the bar has been measured; the seek bar's measured
     * height is the distance the bar and FAB slide. A downward swipe on the seek bar area, the
     * close icon or the close icon's parent all close the bar by clicking the listen button.
     */
    private fun setupAudioSeekbar() {
        val container = seekbarContainer!!
        val seekBar = container.findViewById<View>(R.id.audio_seekbar)
        val viewMeasuredHeight = seekBar.measuredHeight
        // Consumes every touch event, so the view only reacts as a swipe target.
        seekBar.setOnTouchListener(object : View.OnTouchListener {
            var downYValue = 0f

            @SuppressLint("ClickableViewAccessibility")
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> downYValue = event.y
                    // An up event below the down point means the finger moved downward.
                    MotionEvent.ACTION_UP -> if (event.y > downYValue) {
                        escucharNota?.callOnClick()
                    }
                }
                return true
            }
        })
        val doClose = View.OnClickListener { escucharNota?.callOnClick() }
        val close = container.findViewById<ImageView>(R.id.Detail_img_audioclose)
        close?.setOnClickListener(doClose)
        val p = close?.parent as ViewGroup?
        p?.setOnClickListener(doClose)
        audioTitle = container.findViewById(R.id.audio_title)
        audioStart = container.findViewById(R.id.audio_start)
        audioEnd = container.findViewById(R.id.audio_end)
        audioProgress = container.findViewById(R.id.audio_progress)
        playButton = container.findViewById(R.id.btn_play)
        // The listener stays on the container's property animator, so it also fires for the later
        // slide animations started by the listen button.
        container.animate().setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                if (!seekbarVisible) showAudioControls(false)
            }
        })

        // Title of the current article.
        val current = currentArticle
        if (current != null) {
            audioTitle?.text = current.titulo
        }
        audioTitle?.isSelected = true

        // Seek bar stays disabled until the audio is prepared.
        audioProgress?.isEnabled = false

        // The end time stays hidden until playAudio knows the duration.
        audioEnd?.visibility = View.INVISIBLE
        // Toggles the bar. Closing slides the bar (and a visible FAB) down by the bar height and
        // pauses playback. Opening makes the bar visible, places it one height lower and slides it
        // (and the FAB) up, then resumes a paused track or downloads a fresh one.
        escucharNota?.setOnClickListener { v ->
            // Only available when detail is open.
            if (v.alpha == 1f) {
                if (seekbarContainer != null && seekbarContainer!!.visibility == View.VISIBLE) {
                    seekbarVisible = false
                    audioActive = false
                    seekbarContainer?.animate()?.translationYBy(viewMeasuredHeight.toFloat())
                    if (shareFAB != null && shareFAB!!.visibility == View.VISIBLE) {
                        shareFAB!!.animate().translationYBy(viewMeasuredHeight.toFloat())
                    }
                    if (isPlaying) {
                        pauseAudio()
                    }
                } else {
                    seekbarVisible = true
                    audioActive = true
                    showAudioControls(true)
                    // After translationY is set to the bar height, the relative animation by minus
                    // that height ends with the bar at 0.
                    seekbarContainer?.translationY = viewMeasuredHeight.toFloat()
                    seekbarContainer?.animate()?.translationYBy(-viewMeasuredHeight.toFloat())
                    if (shareFAB != null && shareFAB!!.visibility == View.VISIBLE) {
                        shareFAB!!.animate().translationYBy(-viewMeasuredHeight.toFloat())
                    }
                    if (isPause) {
                        resumeAudio()
                    } else {
                        downloadAudio()
                    }
                }
            } else {
                Log.w(TAG, "Audio available only when open")
            }
        }

        // OnClickListener for playButton.
        playButton?.setOnClickListener {
            // Three-way switch on the playback state: playing pauses, paused resumes, and stopped
            // downloads again.
            if (isPlaying) {
                pauseAudio()
            } else if (isPause) {
                resumeAudio()
            } else {
                downloadAudio()
            }
        }
    }

    /**
     * Rebuilds the FAB on each call (in onCreate and after a configuration change) and carries
     * over its vertical offset. The FAB is anchored at the bottom end with margins of 8 and 5
     * density-scaled units. Action clicks run against the current article and then close the menu;
     * with no current article nothing happens.
     */
    private fun setupShareFAB() {
        val content = findViewById<CoordinatorLayout>(R.id.main_content)
        var fy = 0f
        // Retrieve old ExpandingFAB & remove old ExpandingFAB from view.
        if (shareFAB != null) {
            fy = shareFAB!!.translationY
            content.removeView(shareFAB)
        }

        // Create new ExpandingFAB.
        shareFAB = ExpandingFAB(this, null)
        content.addView(shareFAB)
        val densidad = Screen.getDensidad(context!!)
        val p = shareFAB?.layoutParams as CoordinatorLayout.LayoutParams?
        p?.gravity = Gravity.END or Gravity.BOTTOM
        p?.setMargins(0, 0, (8 * densidad).toInt(), (5 * densidad).toInt())
        shareFAB?.setActionListener(object : ExpandingFAB.ActionListener {
            override fun onActionClick(idAction: Int) {
                val articuloBase = currentArticle
                if (articuloBase != null) {
                    Action.perform(idAction, this@DetailActivity, articuloBase)
                    shareFAB?.close(false)
                }
            }
        })
        // Action ids shown by the FAB.
        var actions = intArrayOf(6, 4, 3, 2, 1, 7)
        // Keeps the first 2 actions for tipo_art_busquedaei and the first 5 for tipo_art_favorito;
        // any other type gets all 6. For example, favorito gives [6, 4, 3, 2, 1].
        if (tipoArticulo == tipo_art_busquedaei) {
            actions = copyOfRange(actions, 0, 2)
        } else if (tipoArticulo == tipo_art_favorito) {
            actions = copyOfRange(actions, 0, 5)
        }
        // Uses one column in portrait and two otherwise; this is why a configuration change
        // rebuilds the FAB.
        val numColumns = if (Screen.isPortrait(context!!)) 1 else 2
        shareFAB?.setup(actions, numColumns, efabVisible, efabOpen)
        // A zero offset is left as set up; any other offset is restored.
        if (fy != 0f) {
            shareFAB?.translationY = fy
        }
    }

    /**
     * Hidden means GONE, not INVISIBLE. switchListener gets the same flag whenever the container
     * exists.
     */
    private fun showAudioControls(show: Boolean) {
        if (seekbarContainer != null) {
            seekbarContainer!!.visibility = if (show) View.VISIBLE else View.GONE
            if (switchListener != null) {
                switchListener!!.switchView(show)
            }
        }
    }

    /**
     * Resets the player and seek bar only once setupAudioSeekbar has found the play button. The
     * path and flags are always cleared, so a state saved after a stop does not replay audio.
     */
    private fun stopAudio() {
        if (playButton != null) {
            audioPlayer?.stopPlayback()
            playButton!!.setImageDrawable(
                VectorDrawableCompat.create(
                    resources,
                    R.drawable.ic_play_circle, null
                )
            )
            audioStart?.setText(R.string.audioStartZero)
            audioEnd?.visibility = View.INVISIBLE
            // The seek listener is removed so that resetting the progress to 0 does not touch the
            // labels; the bar stays disabled until the next prepare.
            audioProgress?.setOnSeekBarChangeListener(null)
            audioProgress?.progress = 0
            audioProgress?.isEnabled = false
        }
        audiobarPath = null
        isPlaying = false
        isPause = false
    }

    /**
     * Posts to the UI thread, so it can be called from any thread. habilitaAudio stays null
     * without an article. Otherwise it comes from the article and the configured character limit,
     * with 0 as the fallback given to coarseInt. The listen button is visible only with a
     * non-empty mp3Url, idSeccion other than -1, and habilitaAudio not equal to false. Comments
     * show when the count is non-zero, and ArticuloRel and unknown types always hide them.
     */
    fun changeIconStatus(articuloActual: ArticuloBase?) {
        runOnUiThread {
            var habilitaAudio: Any? = null //Variable para la tabla config
            if (articuloActual != null) {
                val maxChars = dbm?.getConfig(Config.VAL_ENABLE_AUDIO_CHARS)
                habilitaAudio = Utils.enableAudioByTextLength(
                    articuloActual,
                    Utilities.coarseInt(maxChars, 0)
                )
            }
            when (articuloActual) {
                is Articulo -> {
                    val articuloArticuloActual: Articulo = articuloActual
                    totalComentarios = Utilities.coarseInt(articuloArticuloActual.totalComentarios, 0)
                    Log.d(TAG, articuloArticuloActual.titulo + " : " + articuloArticuloActual.mp3Url + " :: habilitaAudio: " + habilitaAudio)
                    escucharNota?.visibility =
                        if (Utilities.isNullorEmpty(articuloArticuloActual.mp3Url) || idSeccion == -1 || habilitaAudio == false) View.GONE else View.VISIBLE
                    showComments?.visibility =
                        if (totalComentarios == 0) View.GONE else View.VISIBLE
                }

                is ArticuloOpinion -> {
                    totalComentarios =
                        Utilities.coarseInt(articuloActual.totalComentarios, 0)
                    showComments?.visibility =
                        if (totalComentarios == 0) View.GONE else View.VISIBLE
                    escucharNota?.visibility =
                        if (Utilities.isNullorEmpty(articuloActual.mp3Url) || idSeccion == -1 || habilitaAudio == false) View.GONE else View.VISIBLE
                }

                is ArticuloRel -> {
                    showComments?.visibility = View.GONE
                    escucharNota?.visibility =
                        if (Utilities.isNullorEmpty(articuloActual.mp3Url) || idSeccion == -1 || habilitaAudio == false) View.GONE else View.VISIBLE
                }
                else -> {
                    escucharNota?.visibility = View.GONE
                    showComments?.visibility = View.GONE
                }
            }
        }
    }

    override fun getCloseBehavior(): CloseBehavior {
        return CloseBehavior.build(2).enableFragmentNotifications(TAG)
    }

    /**
     * Share and FBHelper see every result before the superclass does.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Share.onActivityResult(requestCode, resultCode, data)
        FBHelper.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * The keyboard is hidden after the back navigation runs.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        Utils.hideKeyboard(this)
    }

    /**
     * Resets the toolbar height from the dimension for the new configuration. It captures the
     * FAB's open and visible state before rebuilding it, then reloads the pager adapter.
     * configChanged makes the next onPageChanged a no-op.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        configChanged = true
        val params = toolbar?.layoutParams as AppBarLayout.LayoutParams?
        val actionbarHeight = applicationContext.resources.getDimension(R.dimen.actionbar_size)
        params?.height = actionbarHeight.toInt()
        // shareFAB is asserted non-null; onCreate has already created it.
        efabVisible = shareFAB!!.isVisible
        efabOpen = shareFAB!!.isOpen
        setupShareFAB()
        val currentFragment =
            supportFragmentManager.findFragmentById(R.id.detail_container)
        if (currentFragment is PagerDetailFragment) {
            currentFragment.reloadAdapter()
        } else if (currentFragment is DetailFragment) {
        }
    }

    /**
     * Acts only when contentId equals the current article's id as a string. Actions are enabled
     * only when statusOpen is true and CierreApp's navigation status is 1.
     */
    override fun onContentStatusUpdated(contentId: String?, statusOpen: Boolean) {
        val currentArticle = currentArticle
        if (currentArticle != null && contentId != null) {
            if (currentArticle.id.toString() == contentId) {
                var open = false
                if (statusOpen) {
                    val status = CierreApp.getStatusNav(this)
                    open = status == 1
                }
                changeActionStatus(open)
            }
        }
    }

    /**
     * Order matters: initViewModel must run before restoreData, which reads the view model.
     * context must be set before setupShareFAB, which uses context!!.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_detail)
        instance = this
        context = applicationContext

        // Initialize view model.
        initViewModel()

        // Restore state
        restoreData(savedInstanceState, baseContext)

        // Only on a fresh launch is the FAB closed, 2 seconds later on the main thread.
        if (savedInstanceState == null) {
            CoroutineScope(Dispatchers.Main).launch {
                delay(2000)
                shareFAB?.close(false)
            }
        }

        // Toolbar.
        dbm = Utils.getDataManager(context)
        // The back arrow and the font button below are wired here; the font dialog opens only
        // while the button is at full alpha.
        toolbar = findViewById(R.id.detail_toolbar)
        appBarDetail = findViewById(R.id.detail_appbar)
        setSupportActionBar(toolbar)
        title = ""

        // ShareFAB.
        setupShareFAB()
        findViewById<View>(R.id.back).setOnClickListener { onBackPressed() }
        val v = findViewById<View>(R.id.font_size)
        v.setOnClickListener {
            if (it.alpha == 1f) {
                val fontSizeDialog = FontSizeDialog()
                fontSizeDialog.setOnFontChangeListener(ofcListener)
                fontSizeDialog.show(supportFragmentManager, FontSizeDialog.TAG)
            }
        }
        (findViewById<View>(R.id.detail_appbar) as AppBarLayout).addOnOffsetChangedListener(
            AppBarLayout.OnOffsetChangedListener { _, verticalOffset ->
                val visible = verticalOffset == 0
                // An offset of 0 means the app bar is fully expanded; the listener is called only
                // when that changes.
                if (menuListener != null && lastVisibility != visible) {
                    lastVisibility = visible
                    menuListener?.onMenuVisibilityChanged(visible)
                }
            }
        )

        // Audio button.
        escucharNota = findViewById(R.id.escuchar_nota)
        // A first guess from the section alone; changeIconStatus refines it per article.
        escucharNota?.visibility = if (idSeccion != -1) View.VISIBLE else View.GONE

        // Comentarios.
        showComments = findViewById(R.id.show_comments)
        // totalComentarios is still 0 here, so comments start hidden until changeIconStatus sets
        // the real count.
        showComments?.visibility = if (totalComentarios == 0) View.GONE else View.VISIBLE
        showComments?.setOnClickListener { v ->
            if (v.alpha == 1f) {
                ComentariosActivity.open(
                    currentArticle!!,
                    this
                )
            }
        }

        // Audio Bar.
        audioPlayer = findViewById(R.id.audio_player)
        // The bar's layout is finished only after measuring, so all bar setup waits for the first
        // pre-draw.
        seekbarContainer = findViewById(R.id.seekbar_container)
        if (seekbarContainer != null) {
            // Called before the first draw, once the container has been measured.
            seekbarContainer!!.viewTreeObserver?.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                // Removes itself so it runs once. Then it wires the bar, reapplies the restored
                // visibility, replays the restored audio path and FAB offset, and returns true so
                // the frame is drawn.
                override fun onPreDraw(): Boolean {
                    if (seekbarContainer != null) {
                        seekbarContainer!!.viewTreeObserver?.removeOnPreDrawListener(this)
                    }
                    setupAudioSeekbar()
                    if (audiobarVisible) {
                        showAudioControls(true)
                    }
                    if (!Utilities.isNullorEmpty(audiobarPath)) {
                        playAudio(audiobarPath)
                    }
                    if (shareFABTranslation != 0f) {
                        shareFAB!!.translationY = shareFABTranslation
                    }
                    return true
                }
            })
        }

        // Change iconShare status.
        if (counter == 0) {
            // Clamps the start page to the list. For example, with currentPage 5 and 3 articles,
            // index is 2; a non-empty list always gives index >= 0.
            if (!Utilities.isNullorEmptyList(lstArticulos)) {
                val index =
                    if (currentPage < lstArticulos!!.size) currentPage else lstArticulos!!.size - 1
                if (index >= 0) {
                    changeIconStatus(lstArticulos!![index])
                    counter++
                }
            }
        }
        // Sets the initial enabled look of the actions from the navigation status, with 1 meaning
        // open as in onContentStatusUpdated.
        changeActionStatus(CierreApp.getStatusNav(this) == 1)
    }

    /**
     * Skips the single call that follows a configuration change. Otherwise it refreshes the icons
     * and stores the page both here and in the view model, so recreation returns to it. Known
     * article types rebuild the audio; any other type closes an open bar and stops playback.
     */
    override fun onPageChanged(articuloBase: ArticuloBase, index: Int) {
        if (configChanged) {
            configChanged = false
            return
        }
        changeIconStatus(articuloBase)
        currentPage = index
        viewModel?.currentPage = index
        when (articuloBase) {
            is Articulo -> {
                setupAudioPlaylist(articuloBase)
            }
            is ArticuloOpinion -> {
                setupAudioPlaylist(articuloBase)
            }
            is ArticuloRel -> {
                setupAudioPlaylist(articuloBase)
            }
            else -> {
                //Limpiar audio opinion y rel.
                if (null != seekbarContainer && seekbarContainer!!.visibility == View.VISIBLE) {
                    // Closing goes through the listen button, which does nothing while that button
                    // is dimmed.
                    escucharNota?.callOnClick()
                }
                if (audioTitle != null) {
                    stopAudio()
                }
            }
        }
    }

    /**
     * Writes before super. The player position and paused flag are later consumed by playAudio
     * after the restored path is replayed. The bar container, player and FAB are asserted non-null
     * here.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        if (shareFAB != null) {
            outState.putBoolean(KEY_EFAB_OPEN, shareFAB!!.isOpen)
            outState.putBoolean(KEY_EFAB_VISIBLE, shareFAB!!.isVisible)
        }
        outState.putInt(TOTAL_COMENTARIOS, totalComentarios)
        outState.putBoolean(KEY_ALREADY_LOADED, mAlreadyLoaded)
        outState.putBoolean(KEY_AUDIOBAR_VISIBLE, seekbarContainer!!.visibility == View.VISIBLE)
        outState.putBoolean(KEY_AUDIOBAR_PAUSED, isPause)
        outState.putInt(KEY_AUDIOBAR_CURRENT, audioPlayer!!.currentPosition)
        outState.putString(KEY_AUDIOBAR_PATH, audiobarPath)
        outState.putFloat(KEY_SHAREFAB_TRANSLATION, shareFAB!!.translationY)
        outState.putInt(KEY_CURRENT_DEPTH_LEVEL, currentDepthLevel)
        outState.putBoolean(KEY_AUDIO_ACTIVE, audioActive)

        // Call at the end.
        super.onSaveInstanceState(outState)
    }

    /**
     * A FontSizeDialog restored by the fragment manager still holds the old activity's listener,
     * so it is re-pointed at this instance.
     */
    override fun onStart() {
        super.onStart()
        val ofcDialog =
            supportFragmentManager.findFragmentByTag(FontSizeDialog.TAG) as FontSizeDialog?
        if (ofcDialog != null) {
            ofcDialog.setOnFontChangeListener(ofcListener)
        }
    }

    /**
     * Stops audio when the screen is interactive, or when no PowerManager is available; if the
     * screen is off, playback continues.
     */
    override fun onStop() {
        super.onStop()
        val pm = getSystemService(POWER_SERVICE) as PowerManager?
        if (pm?.isInteractive ?: true) {
            stopAudio()
        }
    }

    /**
     * Clears the static reference only if it still points here, so a newer instance that has
     * already registered is not cleared.
     */
    override fun onDestroy() {
        if (instance === this) {
            instance = null
        }
        super.onDestroy()
    }

    /**
     * Pushes a pager one level deeper onto the back stack, tagged with its depth, so Back returns
     * to the previous level. For example, currentDepth 0 adds the tag PagerDetailFragment.TAG +
     * "1". Offline, it only logs.
     */
    fun openOnTop(
        lstArtParciales: List<ArticuloBase?>,
        posicion: Int,
        idPortada: Int,
        currentDepth: Int
    ) {
        val depthLevel = currentDepth + 1
        Log.i(TAG, "[Cxense] current:$currentDepth, depthLevel:$depthLevel")
        if (Connectivity.isOnline(context!!)) {
            loadFragment(
                PagerDetailFragment.getInstance(
                    lstArtParciales as List<ArticuloBase>,
                    posicion, idPortada, depthLevel, null
                ),
                PagerDetailFragment.TAG + depthLevel, true
            )
        } else {
            Log.e(TAG, "No internet")
        }
    }

    /**
     * Lifts the FAB by the footer height while the audio bar is active and resets it to 0
     * otherwise, storing the same value for saved state.
     */
    fun resetFabTranslation() {
        val footerHeight = findViewById<View>(R.id.footerDetail).measuredHeight.toFloat()
        if (audioActive) {
            shareFABTranslation = -footerHeight
            shareFAB?.translationY = -footerHeight
        } else {
            shareFABTranslation = 0f
            shareFAB?.translationY = 0f
        }
    }

    /**
     * The listener receives app bar expansion changes from onCreate's offset listener; null stops
     * them.
     */
    fun setOnMenuVisibilityListener(l: ActionBar.OnMenuVisibilityListener?) {
        menuListener = l
    }

    /**
     * Receives the same flag as the audio bar's visibility whenever showAudioControls runs.
     */
    fun setSwitchListener(l: SwitchViewListener?) {
        switchListener = l
    }

    /**
     * Only records the offset, negative or positive footer height; it does not move the FAB. The
     * value is saved in state and applied by the pre-draw listener after recreation.
     */
    fun setTranslationByScroll(isScroll: Boolean) {
        val footerHeight = findViewById<View>(R.id.footerDetail).measuredHeight.toFloat()
        if (isScroll) {
            shareFABTranslation = -footerHeight
        } else {
            shareFABTranslation = footerHeight
        }
    }

    /**
     * Exposes FAB visibility to the hosted fragments.
     */
    fun showFAB(show: Boolean) {
        if (show) {
            shareFAB?.show()
        } else {
            shareFAB?.hide()
        }
    }

    /**
     * Same as the Articulo overload: it builds an Audio and restarts playback only if audio was
     * playing and this article has an mp3Url.
     */
    private fun setupAudioPlaylist(articulo: ArticuloOpinion) {
        audio = Audio()
        audio!!.tipo = articulo.tipo
        audio!!.tipowss = articulo.tipowss
        audio!!.titulo = articulo.titulo
        audio!!.fechaPub = articulo.fechaPub
        audio!!.categoria = articulo.categoria
        audio!!.resumen = articulo.resumen
        audio!!.is3fechapub = articulo.is3fechapub
        audio!!.is3idfp = articulo.is3idfp
        audio!!.id = articulo.id
        audio!!.idProducto = articulo.idProducto
        audio!!.mp3Url = articulo.mp3Url
        audio!!.imagenUrl = articulo.imagenUrl
        audio!!.urlCanonica = articulo.urlCanonica
        audio!!.cxSiteIndex = articulo.cxSiteIndex
        if (audioTitle != null) {
            audioTitle!!.text = articulo.titulo
            audioTitle!!.isSelected = true
            val wasPlaying = isPlaying
            stopAudio()
            if (wasPlaying && !Utilities.isNullorEmpty(audio!!.mp3Url)) {
                downloadAudio()
            }
        }
    }

    /**
     * Same rules for related articles; onPageChanged reaches this overload for ArticuloRel pages.
     */
    private fun setupAudioPlaylist(articulo: ArticuloRel) {
        audio = Audio()
        audio!!.tipo = articulo.tipo
        audio!!.tipowss = articulo.tipowss
        audio!!.titulo = articulo.titulo
        audio!!.fechaPub = articulo.fechaPub
        audio!!.categoria = articulo.categoria
        audio!!.resumen = articulo.resumen
        audio!!.is3fechapub = articulo.is3fechapub
        audio!!.is3idfp = articulo.is3idfp
        audio!!.id = articulo.id
        audio!!.idProducto = articulo.idProducto
        audio!!.mp3Url = articulo.mp3Url
        audio!!.imagenUrl = articulo.imagenUrl
        audio!!.urlCanonica = articulo.urlCanonica
        audio!!.cxSiteIndex = articulo.cxSiteIndex
        if (audioTitle != null) {
            audioTitle!!.text = articulo.titulo
            audioTitle!!.isSelected = true
            val wasPlaying = isPlaying
            stopAudio()
            if (wasPlaying && !Utilities.isNullorEmpty(audio!!.mp3Url)) {
                downloadAudio()
            }
        }
    }
}
