/*
 * Plays audio items grouped by section in an expandable playlist, with play, pause, stop, previous
 * and next buttons, a seek bar and elapsed and remaining times. On view creation it inflates a
 * portrait or landscape player layout and starts a background load. That load refetches section
 * feeds whose checksums changed, filters each section's audios by a configured text length and
 * hands the sections to the adapter on the main thread. Selecting an item downloads its mp3 to a
 * fixed file; play() prepares the VideoView, and resume() starts a polling loop that drives the
 * seek bar. The playback state and the current group, child and play time are shared by these
 * methods and saved to the bundle, so that construye() can rebuild the controls after a restore or
 * a layout swap.
 */
package com.tallevel.cancha.fragments

import android.content.Context
import android.content.res.Configuration
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ExpandableListView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import android.widget.VideoView
import android.widget.ViewFlipper

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat

import com.tallevel.cancha.R
import com.tallevel.cancha.adapters.ExpandablePlaylistAdapter
import com.tallevel.cancha.objects.ArticuloBase
import com.tallevel.cancha.objects.Audio
import com.tallevel.cancha.objects.Header
import com.tallevel.cancha.objects.Infostats3
import com.tallevel.cancha.objects.SeccionLite
import com.tallevel.cancha.parsers.ArticuloParser
import com.tallevel.cancha.utils.Config
import com.tallevel.cancha.utils.DownloadAudio
import com.tallevel.cancha.utils.ModuleManager
import com.tallevel.cancha.utils.SaveSectionMgr
import com.tallevel.cancha.utils.Utils
import com.tallevel.grdroid.cierre.CierreApp
import com.tallevel.grdroid.cierre.paywall.CierreFragment
import com.tallevel.grdroid.cierre.paywall.CloseBehavior
import com.tallevel.grdroid.infostats.InfoStats3
import com.tallevel.grdroid.interfaces.DownloadListener
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.net.JsonDownloader
import com.tallevel.grdroid.storage.AppStorage
import com.tallevel.grdroid.utilerias.Screen
import com.tallevel.grdroid.utilerias.Utilities
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * Extends CierreFragment, whose getCloseBehavior and trialContentId hooks are overridden near the
 * end of the class.
 */
class NoticiasAudioFragment: CierreFragment() {

    private var title: String? = null
    private var tvTitle: TextView? = null
    internal var idSeccion: Int = 0
    private var audioIndex: Int = 0
    private var mExpandableListView: ExpandableListView? = null
    /**
     * Created after the loader is started; onLoadReady checks it for null, and onDestroy clears
     * it, so a load that finishes late changes nothing.
     */
    internal var mExpandableAdapter: ExpandablePlaylistAdapter? = null
    private var mPlay: ImageView? = null
    private var prevista: ImageView? = null
    private var mFlipper: ViewFlipper? = null
    private var icPlay: Drawable? = null
    private var icPause: Drawable? = null
    /**
     * A VideoView used only for media playback through setVideoPath, start, pause, seekTo and
     * stopPlayback.
     */
    private var mAudioPlayer: VideoView? = null
    private var txtCurrentTime: TextView? = null
    private var txtRemainingTime: TextView? = null
    private var seekbar: SeekBar? = null

    /**
     * Holds STATE_STOP, STATE_PLAY or STATE_PAUSE and starts as STATE_STOP (0).
     */
    private var currentState:Int = 0            //PLAY/STOP/PAUSE
    /**
     * A value of -1 here or in currentChild means no item is chosen; construye and focusItem skip
     * focusing while either is negative.
     */
    private var currentGroup:Int = -1
    private var currentChild:Int = -1
    private var currentAudio:Audio? = null
    /**
     * A position in milliseconds that resume() seeks to once and then resets to 0.
     */
    private var lastTime:Int = 0

    /**
     * Binds the adapter and listeners to the views found by getViews and reapplies the current
     * state, so it must run after getViews, both at creation and after a layout swap.
     */
    private fun construye(v:View?){
        // set up ExpandableListView
        mExpandableListView?.let {
            it.setAdapter(mExpandableAdapter)
            it.isFocusable = true
            it.dividerHeight = 0
        }

        // show proper button image
        mPlay?.setImageDrawable(if (currentState == STATE_PLAY) icPause else icPlay)

        // link listeners to buttons
        for (buttonId in BUTTONS) {
            // cListener parses each clicked view's tag as an OPTION_ value, so these views need
            // numeric tags in the layout.
            v?.findViewById<View>(buttonId)?.setOnClickListener(cListener)
        }

        // focus selected item
        if(currentGroup>=0 && currentChild>=0 && currentAudio!=null) {
            focusItem(currentGroup, currentChild)
            tvTitle?.run {
                setText(currentAudio!!.titulo)
                isSelected=true
            }
            // An empty URL is handled inside descargaImagen; a null one fails this assertion.
            descargaImagen(currentAudio!!.imagenUrl!!)
        }

        // restore seek bar and times of the current audio
        if (currentState != STATE_STOP) {
            seekbar?.run {
                max = mAudioPlayer!!.duration
                progress = mAudioPlayer!!.currentPosition
                // The seek bar listener is attached only while playing; while paused it stays
                // detached until resume().
                setOnSeekBarChangeListener(if(currentState==STATE_PLAY) oscListener else null)
            }
            txtCurrentTime?.text = getFormattedTime(mAudioPlayer!!.currentPosition / 1000, false)
            txtRemainingTime?.text = getFormattedTime((mAudioPlayer!!.duration - mAudioPlayer!!.currentPosition) / 1000, true)
        }
    }

    /**
     * Returns false without loading when the URL is empty, and true as soon as a Picasso load is
     * started; the outcome arrives later in the callback.
     */
    private fun descargaImagen(url: String): Boolean {
        return if (Utilities.isNullorEmpty(url)) {
            mFlipper?.run{
                startFlipping()
                stopFlipping()
            }
            false
        } else {
            val ctx = requireActivity()

            val transformedUrl: String = Utils.getTransformedURL(ctx, url, null, Utils.SIZE.BIG,0,null)

            Picasso.get().load(transformedUrl)
                .into(prevista, object:Callback{
                    override fun onSuccess() {
                        mFlipper?.run{
                            startFlipping()
                            stopFlipping()
                        }
                    }
                    // A failed load is only logged; no fallback image is set here.
                    override fun onError(e: java.lang.Exception) {
                        Log.e(TAG, "descargaImagen() ${e.message}")
                    }
                })

            true
        }
    }

    /**
     * Every download goes to the same file name, so a new selection overwrites the previous audio
     * before play() reads it.
     */
    private fun downloadAudio() {
        currentAudio?.run {
            if(!Utilities.isNullorEmpty(mp3Url)){
                // file location
                val mp3Path =
                    "${AppStorage.getExternalStoragePath(activity)}mediaplayertmp.dat"

                // listener to check result
                val listener = object : DownloadListener {
                    override fun onImagesReady() {}
                    // DownloadAudio reports its outcome here: true plays the file, and false shows
                    // a failure toast only if the fragment is still attached to an activity.
                    override fun onXMLReady(result: Boolean) {
                        if (result)
                            play(mp3Path)
                        else
                            activity?.let {
                                Utilities.showCustomToast(it.getString(R.string.msg_audio_fail), 1,
                                    Toast.LENGTH_LONG, it
                                )
                            }
                    }
                }

                //start downloading audio
                DownloadAudio(mp3Url!!, mp3Path, listener).start()
                // This is a return from downloadAudio itself, not from run, so the toast below
                // shows only when no audio is current or its mp3Url is empty.
                return
            }
        }
        Utilities.showCustomToast(getString(R.string.settings_no_se_encuentra_archivo), LENGTH_SHORT,
            Toast.LENGTH_LONG, requireActivity()
        )
    }

    // handle button clicks
    private val cListener = View.OnClickListener { v ->
        execute(v.tag.toString().toInt())
    }

    /**
     * PLAY acts as a toggle: playing pauses, paused resumes, and stopped fetches the file again;
     * PREV and NEXT only delegate to the adapter.
     */
    private fun execute(option:Int){
        when (option) {
            OPTION_STOP -> stop()
            OPTION_PLAY ->
                if(currentState== STATE_PLAY) pause()
                else if(currentState == STATE_PAUSE) resume()
                else downloadAudio()
            OPTION_PREV -> mExpandableAdapter?.prevAudio()
            OPTION_NEXT -> mExpandableAdapter?.nextAudio()
        }
    }

    /**
     * The configured length is parsed with 0 as the fallback, and 0 returns the input list
     * unchanged. Otherwise only items accepted by Utils.enableAudioByTextLength are kept, and any
     * exception logs and returns the unfiltered input.
     */
    fun filterAudiosByTextlength(ctx: Context?, lista: List<Audio>): List<Audio> {
        try {
            val list = ArrayList<Audio>()
            // obtener el parametro de configuracion
            val dataManager = Utils.getDataManager(ctx)
            val len = Utilities.coarseInt(dataManager.getConfig(Config.VAL_ENABLE_AUDIO_CHARS), 0)
            if (len == 0) {
                return lista
            } else {
                // evaluar la lista de audios
                for (item in lista) {
                    if (Utils.enableAudioByTextLength(item, len)) {
                        list.add(item)
                    }
                }
                return list
            }
        } catch (e: java.lang.Exception) {
            Log.e(TAG, "filterAudiosByTextlength() ${e.message}")
        }
        return lista
    }

    /**
     * Despite its name, this class runs a coroutine on Dispatchers.IO, so onLoadReady is called
     * from that thread. Afterwards it drops its listener and context so it holds neither.
     */
    inner class LoadSeccionesThread (var ctx: Context?, mListener: LoadSeccionesListener){
        var mListener: LoadSeccionesListener? = mListener

        fun start(){
            // The new scope is not bound to the fragment's lifecycle, so the work runs to
            // completion even after the fragment is gone.
            CoroutineScope(Dispatchers.IO).launch{
                // Refresh current secciones
                val secciones = mutableListOf<SeccionLite>()
                val mapSecciones = mutableMapOf<String?, List<Audio>>()

                val dataManager = Utils.getDataManager(ctx)
                val itemSecciones = dataManager.getSeccionesLite(1, false, true)!!
                itemSecciones.forEach {
                    val artArray = ArrayList<ArticuloBase>()
                    val header = Header()
                    val infostats = Infostats3()

                    val url = it.feedUrl!!
                    // For example, "feed.json" becomes "feed_checksum.json"; replace changes every
                    // occurrence of ".json" in the URL.
                    val checksumURL: String = url.replace(".json", "_checksum.json")

                    //Get the Remote Checksum from archivo
                    var file: JSONObject? = JSONObject()
                    // sync waits for the download, and the parser only captures the raw response.
                    // If the fetch fails, file stays empty or null, so remoteCheckSum becomes
                    // null.
                    JsonDownloader().run {

                        parser(object : JsonDownloader.JsonParser() {
                            override fun parse(jResponse: JSONObject?, downloadData: MutableMap<String, Any>?): Boolean{
                                file = jResponse
                                return true
                            }
                        }).sync(checksumURL)
                    }
                    val remoteCheckSum = file?.optString("checksum", null)


                    val localCheckSum:String? = Utils.getDataManager(this@NoticiasAudioFragment.context).getCheckSum(it.id)

                    // Download the section again when the local checksum differs from the remote one
                    if (!Utilities.isNullorEmpty(localCheckSum) && localCheckSum != remoteCheckSum) {
                        JsonDownloader().run {
                            // ArticuloParser fills artArray, infostats and header. The save stores
                            // the remote checksum, so the next run compares equal.
                            parser(ArticuloParser(ctx!!, infostats, artArray, header, null, it.id)).sync(it.feedUrl)
                            val save = SaveSectionMgr.getInstance(ctx!!)
                            save?.save(artArray, it.id, 0, remoteCheckSum, infostats, header, null)

                        }
                    }
                }

                // This second pass reads audios after any refresh, and a section is listed only if
                // at least one audio survives the filter. The map is keyed by name, so two
                // sections sharing a name keep only the later list.
                itemSecciones.forEach {
                    val list = dataManager.getAudios(it.id)!!
                    val filteredList = filterAudiosByTextlength(ctx, list)

                    if(!Utilities.isNullorEmptyList(filteredList)){
                        secciones.add(it)
                        mapSecciones.put(it.name, filteredList)
                    }
                }
                // The listener is delivered at most once and then released.
                mListener?.let {
                    it.onLoadReady(secciones, mapSecciones)
                    mListener=null
                }

                ctx=null
            }
        }
    }

    interface LoadSeccionesListener{
        fun onLoadReady(
            lstSecciones: MutableList<SeccionLite>,
            mapChilds: Map<String?, List<Audio>>
        )
    }

    /**
     * Each group before the target takes one header row plus its children if expanded. Example:
     * group 0 expanded with 3 children and group 1 collapsed give flat = 4 + 1 = 5, so child 1 of
     * group 2 is at 5 + 1 + 1 = 7.
     */
    private fun focusItem(group:Int, child:Int){
        if(group>=0 && child>=0) {
            // The target group is expanded first so that its child rows exist when the scroll
            // position is computed.
            mExpandableListView?.expandGroup(group)
            var flat = 0
            for (i in 0 until group) {
                val n = if (mExpandableListView!=null && mExpandableListView!!.isGroupExpanded(i))
                    mExpandableAdapter!!.getGroupChildCount(i)
                else 0
                flat += n + 1
            }
            mExpandableListView?.smoothScrollToPosition(flat + child + 1)
        }
    }

    private val playlistListener = object: ExpandablePlaylistAdapter.PlaylistListener {

        override fun onGroupSelected(groupPosition: Int) {
            // When the list view is null, expandGroup is called through a safe call and does
            // nothing.
            if (mExpandableListView == null || !mExpandableListView!!.isGroupExpanded(groupPosition)) {
                mExpandableListView?.expandGroup(groupPosition)
            } else {
                mExpandableListView?.collapseGroup(groupPosition)
            }
        }

        override fun onItemSelected(a: Audio?, groupPosition: Int, childPosition: Int) {
            // A saved play time belongs only to the audio that was current when it was saved.
            if (groupPosition != currentGroup || childPosition != currentChild) lastTime = 0
            currentAudio = a
            currentGroup = groupPosition
            currentChild = childPosition
            focusItem(currentGroup, currentChild)
            descargaImagen(a!!.imagenUrl!!)
            tvTitle?.run {
                setText(a.titulo)
                isSelected = true
            }

            // Every selection downloads again, even when the same item is chosen twice.
            downloadAudio()
        }
    }

    /**
     * Takes whole seconds, and minutes are not capped at 60: 3725 gives "62:05", or "-62:05" when
     * negative is true.
     */
    private fun getFormattedTime(time:Int, negative:Boolean): String {
        return String.format(Utils.LOCALE_MX, if(negative) FORMAT_TIME_NEGATIVE else FORMAT_TIME, time / 60, time % 60)
    }

    /**
     * The inner views are replaced on a layout swap, so this must be called again before construye
     * to point the fields at the new widgets.
     */
    private fun getViews(v: View?){
        mExpandableListView = v!!.findViewById(R.id.elv_audio)
        mPlay = v.findViewById(R.id.AudioCtrl_img_play)
        mFlipper = v.findViewById(R.id.Audio_fli_image)
        prevista = v.findViewById(R.id.flip1)
        tvTitle = v.findViewById(R.id.title)

        mFlipper?.run {
            setInAnimation(AnimationUtils.loadAnimation(activity, R.anim.push_up_in))
            setOutAnimation(AnimationUtils.loadAnimation(activity, R.anim.push_up_out))
        }
        tvTitle?.setText(title)

        val btnBack = v.findViewById<View>(R.id.back)
        btnBack.let {
            // The back button delegates to the activity's own back handling.
            it.setOnClickListener {requireActivity().onBackPressed()}
        }

        seekbar = v.findViewById(R.id.seekbar_audio_activity);
        txtCurrentTime = v.findViewById(R.id.txt_current_time_audio_activity);
        txtRemainingTime = v.findViewById(R.id.txt_remaining_time_audio_activity);
    }

    // listener to set seek bar data as user moves
    private val oscListener = object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            // Progress is in milliseconds: 30500 with a max of 90000 shows "00:30" and "-00:59".
            txtCurrentTime?.text = getFormattedTime(progress / 1000, false)
            txtRemainingTime?.text = getFormattedTime((seekBar.max - progress) / 1000, true)
        }

        override fun onStartTrackingTouch(seekBar: SeekBar) {
            if (currentState == STATE_PLAY) pause()
        }

        override fun onStopTrackingTouch(seekBar: SeekBar) {
            // resume() keeps this listener attached after a pause, so releasing the thumb while
            // paused also seeks and resumes playback.
            if (currentState == STATE_PAUSE) {
                mAudioPlayer?.seekTo(seekbar!!.progress)
                resume()
            }
        }
    }

    /**
     * Neither the seek bar listener nor the polling loop is removed here; the loop ends on its
     * next tick because the state is no longer STATE_PLAY.
     */
    private fun pause(){
        currentState = STATE_PAUSE
        mAudioPlayer?.pause()

        mPlay?.setImageDrawable(icPlay)
    }

    /**
     * The state becomes STATE_PLAY before the source is prepared. Playback actually starts in the
     * prepared callback through resume(), which also sends an InfoStats3 event with the current
     * audio's fields.
     */
    private fun play(path: String){
        currentState = STATE_PLAY
        mAudioPlayer?.setVideoPath(path)

        mAudioPlayer?.setOnPreparedListener { mp ->
            seekbar?.max = mp.duration

            txtCurrentTime?.text = "00:00"
            txtRemainingTime?.text = getFormattedTime(mp.duration / 1000, true)

            resume()
            InfoStats3.run {
                sendInfoStat(requireActivity(),
                    "84", currentAudio!!.is3idfp, currentAudio!!.is3fechapub, currentAudio!!.libre == 1, null)
            }
        }
        // The seek bar is enabled again here because stop() disables it.
        seekbar?.isEnabled = true
    }

    /**
     * Each call posts its own runnable, which reschedules itself every SEEKBAR_SAMPLING_TIME ms
     * only while the state is STATE_PLAY. It pauses once the position reaches the duration.
     */
    private fun resume(){
        currentState = STATE_PLAY
        mAudioPlayer?.start()

        mPlay?.setImageDrawable(icPause)
        txtRemainingTime?.visibility=View.VISIBLE
        // From now on take care of the seek bar until audio stops or pauses
        seekbar?.postDelayed(object: Runnable{
            override fun run() {
                val currentPosition = mAudioPlayer!!.currentPosition
                val totalTime = mAudioPlayer!!.duration

                seekbar?.progress = currentPosition
                if(currentState==STATE_PLAY){
                    if(currentPosition>=totalTime){
                        pause()
                    }else{
                        seekbar?.postDelayed(this, SEEKBAR_SAMPLING_TIME.toLong()) // delay before next reading of seekbar positions
                    }
                }
            }
        }, SEEKBAR_SAMPLING_TIME.toLong())

        // A time restored from the bundle is applied only once.
        if (lastTime > 0){ // resume last time if any
            mAudioPlayer?.seekTo(lastTime)
            lastTime = 0
        }

        seekbar?.setOnSeekBarChangeListener(oscListener) // to handle seek bar movements
    }

    /**
     * stopPlayback drops the source, so the next PLAY goes through downloadAudio again.
     */
    private fun stop(){
        currentState = STATE_STOP
        mAudioPlayer?.stopPlayback()

        mPlay?.setImageDrawable(icPlay)
        txtCurrentTime?.text = "00:00"
        txtRemainingTime?.visibility = View.INVISIBLE
        seekbar?.run {
            // The listener is detached before the progress is reset, so resetting it to 0 does not
            // rewrite the times.
            setOnSeekBarChangeListener(null)
            progress = 0
            isEnabled = false
        }
    }

    override fun getCloseBehavior(): CloseBehavior {
        return CloseBehavior.build(1)
            .moduleExperience("16", ModuleManager.isModuleFree(16))
    }

    /**
     * Swaps only the inner player layout for the current orientation, then rebinds the fields and
     * reapplies the state on the whole fragment view.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val frameLayout = requireView().findViewById<LinearLayout>(R.id.Audio_lyt_content)
        frameLayout.removeAllViews()
        val rootViewInside = layoutInflater.inflate(
            if (Screen.isLandscape(requireActivity()))
                R.layout.audioplayer_land
            else R.layout.audioplayer, frameLayout, false)
        frameLayout.addView(rootViewInside)
        getViews(view)
        construye(view)
    }

    /**
     * Steps run in this order: restore the bundle, load the icons, inflate the inner layout, set
     * the completion handler, start the loader, create the adapter, then bind the views.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreate(savedInstanceState)

        val rootView = inflater.inflate(R.layout.playlist_frame, container, false)

        // newInstance sets fields directly rather than arguments, so after recreation these values
        // come only from this bundle.
        savedInstanceState?.let{ b ->
            title = b.getString(KEY_TITLE)
            idSeccion = b.getInt(KEY_ID_SECCION)
            audioIndex = b.getInt(KEY_AUDIO_INDEX)

            currentGroup = b.getInt(KEY_GROUP) // retrieve current audio
            currentChild = b.getInt(KEY_CHILD)
        }

        // icons
        icPlay = VectorDrawableCompat.create(resources, R.drawable.ic_play_circle, null)
        icPause = VectorDrawableCompat.create(resources, R.drawable.ic_pause_circle_outline, null)

        var frameLayout = rootView.findViewById<LinearLayout>(R.id.Audio_lyt_content)
        val rootViewInside = layoutInflater.inflate(
            if (Screen.isLandscape(requireActivity()))
                R.layout.audioplayer_land
            else R.layout.audioplayer, frameLayout, false)
        frameLayout.addView(rootViewInside)

        val progressBar = rootViewInside.findViewById<ProgressBar>(R.id.progress_bar)

        // video player
        mAudioPlayer = rootView.findViewById(R.id.Audio_vid_player)
        mAudioPlayer?.run {
            // handle play list
            setOnCompletionListener {
                stop()
                mExpandableAdapter?.nextAudio()
            }
        }

        // Obtiene los datos
        LoadSeccionesThread(activity, object: LoadSeccionesListener{

            override fun onLoadReady(lstSecciones: MutableList<SeccionLite>, mapChilds: Map<String?, List<Audio>>) {
                if (mExpandableAdapter != null) {

                    // retrieve last audio play time
                    savedInstanceState?.run {
                        // The saved play time is kept only when at least one section loaded;
                        // resume() consumes it afterwards.
                        if (!Utilities.isNullorEmptyList(lstSecciones)) {
                            lastTime = getInt(KEY_TIME)
                        }
                    }

                    // onLoadReady runs on the IO thread, so the UI work is moved to the main
                    // thread.
                    CoroutineScope(Dispatchers.Main).launch {
                        progressBar.visibility = View.GONE
                        mExpandableAdapter?.swapData(lstSecciones, mapChilds, idSeccion) // sets secciones
                        // Falls back to group 0 when idSeccion is not among the loaded sections;
                        // with ids [5, 9, 12] and idSeccion 9 the loop picks group 1.
                        var group = 0
                        for (i in lstSecciones.indices) {
                            if (lstSecciones[i].id == idSeccion) {
                                group = i
                                break
                            }
                        }
                        mExpandableListView?.run {
                            expandGroup(group)
                            setSelectedGroup(group)
                        }
                    }
                }
            }
        }).start()

        mExpandableAdapter = ExpandablePlaylistAdapter(requireActivity()).also {
            it.setPlaylistListener(playlistListener)
        }

        getViews(rootView)
        construye(rootView)
        createWebviewCierre(rootView, true)

        return rootView
    }

    override fun onDestroy() {
        // Clearing the adapter makes a pending load callback a no-op.
        mExpandableAdapter = null
        super.onDestroy()
    }

    // stop audio
    override fun onDestroyView() {
        super.onDestroyView()
        // Pausing sets the state to STATE_PAUSE, which also ends the seek bar polling loop.
        pause()
    }

    override fun onResume() {
        // Passes the navigation status from CierreApp to checkCierre before the superclass
        // resumes.
        checkCierre(CierreApp.getStatusNav(context))
        super.onResume()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.run {
            putString(KEY_TITLE, title)
            putInt(KEY_ID_SECCION, idSeccion)
            putInt(KEY_AUDIO_INDEX, audioIndex)

            putInt(KEY_GROUP, currentGroup) // store current audio
            putInt(KEY_CHILD, currentChild)

            mAudioPlayer?.run {
                // The play time is saved in milliseconds and read back into lastTime once the
                // sections reload.
                putInt(KEY_TIME, currentPosition) // store current audio play time
            }

            mExpandableListView?.run {
                putInt(KEY_SCROLL, verticalScrollbarPosition) // store current list scroll position
            }
        }
        super.onSaveInstanceState(outState)
    }

    override fun trialContentId(): String? {
        return null
    }

    companion object {
        private const val TAG = "NoticiasAudioActivity"
        private const val FORMAT_TIME_NEGATIVE = "-%02d:%02d"
        private const val FORMAT_TIME = "%02d:%02d"
        /**
         * Milliseconds between seek bar polls, about four updates per second.
         */
        private const val SEEKBAR_SAMPLING_TIME = 250

        private const val KEY_TITLE = "key_title"
        private const val KEY_SCROLL = "audio_scroll"
        private const val KEY_AUDIO_INDEX = "key_audio_index"
        private const val KEY_ID_SECCION = "key_id_seccion"
        private const val KEY_GROUP = "audio_group"
        private const val KEY_CHILD = "audio_child"

        private const val KEY_TIME = "audio_time"

        /**
         * Values for currentState; only STATE_STOP keeps construye from reading the player's
         * duration and position.
         */
        private const val STATE_STOP = 0
        private const val STATE_PLAY = 1
        private const val STATE_PAUSE = 2

        // buttons
        private val BUTTONS = intArrayOf(
            R.id.AudioCtrl_img_stop,
            R.id.AudioCtrl_img_play,
            R.id.AudioCtrl_img_prev,
            R.id.AudioCtrl_img_next,
            R.id.AudioCtrl_img_checkall
        )
        /**
         * These must match the numeric tags on the button views that cListener parses.
         */
        private const val OPTION_STOP = 0
        private const val OPTION_PLAY = 1
        private const val OPTION_PREV = 2
        private const val OPTION_NEXT = 3

        private const val LENGTH_SHORT = 0

        /**
         * Sets the fields directly on the new instance; onSaveInstanceState keeps them across
         * recreation.
         */
        fun newInstance(title: String?, idSeccion:Int, audioIndex:Int): NoticiasAudioFragment {
            return NoticiasAudioFragment().also {
                it.title = title
                it.idSeccion = idSeccion
                it.audioIndex = audioIndex
            }
        }
    }
}
