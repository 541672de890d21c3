/*
 * Shows one section's articles in a RecyclerView, choosing between articles kept in
 * PortadaViewModel, the local database and a web download. onCreateView restores state from the
 * view model, reads cache and reload intervals from config, builds a list or grid adapter, then
 * loadContent either shows fresh kept articles or calls loadFromWS. loadFromWS downloads a small
 * checksum JSON first; checksumListener compares it with the stored checksum and either reuses
 * current or database data, or downloads and parses the full feed, saves it and sends statistics.
 * Timestamp, checksum and article list are mirrored into the view model so they survive fragment
 * recreation, and loadFromDB is the fallback when offline or when parsing fails.
 */
package com.tallevel.cancha.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.tallevel.cancha.MainActivity
import com.tallevel.cancha.R
import com.tallevel.cancha.adapters.BlockAdapter
import com.tallevel.cancha.adapters.PortadaAdapter
import com.tallevel.cancha.adapters.PortadaListAdapter
import com.tallevel.cancha.database.DatabaseManager
import com.tallevel.cancha.objects.ArticuloBase
import com.tallevel.cancha.objects.Header
import com.tallevel.cancha.objects.Infostats3
import com.tallevel.cancha.objects.Seccion
import com.tallevel.cancha.parsers.ArticuloParser
import com.tallevel.cancha.utils.GI
import com.tallevel.cancha.utils.SaveSectionMgr
import com.tallevel.cancha.utils.Utils
import com.tallevel.cancha.viewmodels.PortadaViewModel
import com.tallevel.grdroid.ads.AdConfig
import com.tallevel.grdroid.ads.AdvertisementNexus
import com.tallevel.grdroid.infostats.GRCxense
import com.tallevel.grdroid.infostats.InfoStats3
import com.tallevel.grdroid.interfaces.DownloadListener
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.net.JsonDownloader
import com.tallevel.grdroid.utilerias.Connectivity
import com.tallevel.grdroid.utilerias.Utilities

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

class PortadaFragment : Fragment() {
    private var mRecycler: RecyclerView? = null
    private var mAdapter: PortadaAdapter<*>? = null
    /**
     * Time in ms of the last accepted pull-to-refresh or of the last onStop; zero means neither
     * has happened, which onStart uses to skip a reload on the first start.
     */
    private var lastRefreshTime: Long = 0
    /**
     * Minimum ms between web reloads, read from the "tiempo_reload_seccion" config in
     * onCreateView.
     */
    private var refreshTimeTreshold: Long = 0
    /**
     * How many ms after portadaTimestamp the shown articles still count as fresh for isFresh.
     */
    private var timeCacheSeccion: Long = 0
    private var numCols = 0
    private var allowSaveToDB = false
    private var idPortada = 0
    private var lstArticulos: List<ArticuloBase>? = null
    private var urlPortada: String? = null
    private var adConfigs: List<AdConfig> = ArrayList()
    private var is3: Infostats3? = null
    /**
     * Filled by the checksum parser and read by checksumListener once the download ends.
     */
    private var jChecksum: JSONObject? = null
    private var swipeRefreshLayout: SwipeRefreshLayout? = null
    private var dbm: DatabaseManager? = null
    private var header: Header? = null
    private var portadaViewModel: PortadaViewModel? = null
    private var seccion: Seccion? = null
    /**
     * checksum belongs to the data currently shown or saved; checksumTemp is the one just
     * downloaded and becomes checksum only after the full feed parses.
     */
    private var checksum: String? = null
    private var checksumTemp: String? = null
    private var portadaTimestamp: Long = 0

    /**
     * Throttles pull-to-refresh: with a threshold of 60000 ms and a last refresh 30 s ago the
     * spinner is just stopped; 90 s ago starts a web reload and restamps lastRefreshTime.
     */
    private val onRefreshListener = SwipeRefreshLayout.OnRefreshListener {
        if (System.currentTimeMillis() - lastRefreshTime > refreshTimeTreshold) {
            lastRefreshTime = System.currentTimeMillis()
            loadFromWS()
        } else {
            swipeRefreshLayout?.isRefreshing = false
        }
    }

    /**
     * With arguments, the factory seeds the view model with the id, URL and save flag put in the
     * bundle by getInstance; ViewModelProvider hands back the existing instance for this owner
     * when there is one.
     */
    private fun initViewModel() {
        val arguments = arguments
        portadaViewModel = if (arguments != null) {
            ViewModelProvider(
                this, PortadaViewModel.Factory(
                    arguments.getInt(KEY_ID_PORTADA),
                    arguments.getString(KEY_URL_PORTADA),
                    arguments.getBoolean(KEY_SAVE_TO_DB)
                )
            ).get(
                PortadaViewModel::class.java
            )
        } else {
            ViewModelProvider(this).get(PortadaViewModel::class.java)
        }
    }

    /**
     * Example: cache time 300000 ms and articles stamped 120000 ms ago gives true; a timestamp of
     * 0 (never loaded) is far older than any such cache time.
     */
    private val isFresh: Boolean
        get() = System.currentTimeMillis() - portadaTimestamp < timeCacheSeccion

    /**
     * Shows the view model's articles directly only when they are non-empty and still fresh; every
     * other case goes to the web path.
     */
    private fun loadContent(rootView: View) {
        var lstArticles: List<ArticuloBase>? = null
        if (portadaViewModel != null) {
            lstArticles = portadaViewModel!!.articlesList
        }
        lstArticulos = lstArticles
        if (!Utilities.isNullorEmptyList(lstArticulos)) {
            checksum = Utils.getDataManager(context).getCheckSum(idPortada)
            portadaViewModel?.checksum = checksum
        }
        if (dbm == null) {
            dbm = Utils.getDataManager(rootView.context)
        }
        seccion = if (dbm != null) dbm!!.getSeccion(idPortada) else null
        // The overlay stays until swapData runs, so a path that never calls swapData leaves it
        // showing.
        setLoadingAnimation(true, rootView)
        if (isFresh && !Utilities.isNullorEmptyList(lstArticulos)) {
            portadaViewModel?.setArticlestList(lstArticulos)
            swapData(rootView)
            // Ad configs come from the database only on this path; the web path lets
            // ArticuloParser fill adConfigs.
            adConfigs = dbm!!.getAdConfigsSeccion(idPortada.toString())!!
        } else {
            loadFromWS()
        }
    }

    /**
     * Reads a section's articles and ad configs from the database on the IO dispatcher and hands
     * them to the listener on the main thread; listener and context are cleared afterwards so the
     * loader no longer holds them.
     */
    class LoadSectionFromDbThread(
        private var context: Context?, private val idPortada: Int,
        val isFresh: Boolean, lsListener: LoadSectionListener
    ) {
        var lsListener: LoadSectionListener? = lsListener

        interface LoadSectionListener {
            fun OnArticlesReady(
                lstArts: List<ArticuloBase>?,
                adConfigs: List<AdConfig>, isFresh: Boolean
            )
        }

        fun start() {
            // This scope is not tied to the fragment's lifecycle, so the callback may run after
            // the view is gone; swapData ignores a null view.
            CoroutineScope(Dispatchers.IO).launch {
                val dataManager = Utils.getDataManager(context)
                val lstArts = dataManager.getArticulos(idPortada)
                val adConfigs = dataManager.getAdConfigsSeccion(idPortada.toString())!!
                if (lsListener != null) {
                    withContext(Dispatchers.Main) {
                        lsListener!!.OnArticlesReady(lstArts, adConfigs, isFresh)
                        lsListener = null
                    }
                }
                context = null
            }
        }
    }

    /**
     * Passes isFresh as false, which the callback does not use. A non-empty result is stamped with
     * the current time, paired with the database checksum, pushed into the view model, shown and
     * reported to Cxense; an empty result is only logged and the loading overlay stays up.
     */
    private fun loadFromDB() {
        LoadSectionFromDbThread(
            context, idPortada, false, object : LoadSectionFromDbThread.LoadSectionListener {
                override fun OnArticlesReady(
                    lstArts: List<ArticuloBase>?,
                    adConfigs: List<AdConfig>, isFresh: Boolean
                ) {
                    if (!Utilities.isNullorEmptyList(lstArts)) {
                        lstArticulos = lstArts
                        this@PortadaFragment.adConfigs = adConfigs
                        checksum = Utils.getDataManager(context).getCheckSum(idPortada)
                        portadaTimestamp = System.currentTimeMillis()
                        portadaViewModel?.checksum = checksum
                        portadaViewModel?.timeStamp = portadaTimestamp
                        portadaViewModel?.setArticlestList(lstArticulos)
                        swapData(view)
                        // Copied into a local so the null check still holds for the statistics
                        // call below.
                        val context = context
                        if (context != null) {
                            GRCxense.sendCXenseHit(
                                Utils.getDataManager(context).getConfig("CX_USER"),
                                "api&user&YOUR_CXENSE_API_KEY",
                                Utils.getDataManager(context)
                                    .getConfig("CX_SITEGROUP_ID"),
                                Utils.getDataManager(context)
                                    .getUrlCanonica(idPortada),
                                Utilities.getReffpUser(context), Utils.getIdGrupo(context)
                            )
                        }
                    } else {
                        Log.e(TAG, "(DB) Loading failed, no data. id:$idPortada")
                    }
                }
            }).start()
    }

    /**
     * The checksum URL is the feed URL with ".json" replaced, e.g. ".../deportes.json" becomes
     * ".../deportes_checksum.json". Offline or without a URL the spinner stops and the database is
     * used; with no context nothing happens.
     */
    private fun loadFromWS() {
        // Downloads the checksum JSON first to find out whether the section changed.
        if (context != null) {
            if (Connectivity.isOnline(requireContext()) && urlPortada != null) {
                val urlChecksum = urlPortada!!.replace(".json", "_checksum.json")
                val downloader = JsonDownloader()
                // Reset before each download so a checksum from an earlier request is not reused.
                jChecksum = JSONObject()
                downloader.parser(object : JsonDownloader.JsonParser() {
                    override fun parse(jResponse: JSONObject?, downloadData: MutableMap<String, Any>?): Boolean {
                        jChecksum = jResponse
                        return true
                    }
                }).async(urlChecksum, { success, _ -> checksumListener.onXMLReady(success) })
            } else {
                swipeRefreshLayout?.isRefreshing = false
                loadFromDB()
            }
        }
    }

    /**
     * Dereferences portadaViewModel, so it must run after initViewModel.
     */
    private fun restoreData() {
        allowSaveToDB = portadaViewModel!!.getallowSaveToDB()
        idPortada = portadaViewModel!!.idPortada
        portadaTimestamp = portadaViewModel!!.timeStamp
        urlPortada = portadaViewModel!!.urlPortada
        checksum = portadaViewModel!!.checksum
        checksumTemp = portadaViewModel!!.checksumTemp
    }

    /**
     * Decides from the downloaded checksum whether the full feed has to be downloaded.
     */
    private val checksumListener: DownloadListener = object : DownloadListener {
        override fun onImagesReady() {}

        override fun onXMLReady(success: Boolean) {
            // A missing "checksum" key yields null, which sends the flow to the full download
            // below.
            checksumTemp = jChecksum!!.optString("checksum", null)
            portadaViewModel?.checksumTemp = checksumTemp
            // Unchanged branch: the download succeeded and returned a non-empty checksum equal to
            // the stored one.
            if (success && !Utilities.isNullorEmpty(checksumTemp)
                && checksumTemp == checksum
            ) {
                val adapter: PortadaAdapter<*>? = mAdapter
                // An adapter that already has data needs nothing; otherwise the kept list is
                // shown, or the database is read when there is none.
                if (adapter != null && !adapter.hasData()) {
                    if (!Utilities.isNullorEmptyList(lstArticulos)) {
                        // Restamped because the server just confirmed the kept list is current.
                        portadaTimestamp = System.currentTimeMillis()
                        val view = view
                        if (view != null) {
                            swapData(view)
                            adConfigs = Utils.getDataManager(view.context)
                                .getAdConfigsSeccion(idPortada.toString())!!
                        }
                    } else {
                        loadFromDB()
                    }
                } else {
                    Log.v(TAG, "(WS) Data already updated. id:$idPortada")
                }
                if (swipeRefreshLayout == null) {
                    return
                }
                swipeRefreshLayout!!.isRefreshing = false
            } else {
                // Changed branch: fresh containers are handed to ArticuloParser, which fills them
                // during the parse, so lstArticulos must be replaced before the download starts.
                lstArticulos = ArrayList()
                is3 = Infostats3()
                header = Header()
                if (context != null) {
                    val downloader = JsonDownloader()
                    downloader.parser(
                        ArticuloParser(
                            context!!,
                            is3,
                            lstArticulos as MutableList<ArticuloBase>?,
                            header,
                            adConfigs as MutableList<AdConfig>,
                            idPortada
                        )
                    ).async(urlPortada, { parsed, _ ->
                        swipeRefreshLayout?.isRefreshing = false
                        // The result is dropped when MainActivity has no instance or the view is
                        // already gone.
                        val main = MainActivity.getInstance()
                        val rootView = view
                        if (main != null && rootView != null) {
                            if (!parsed || lstArticulos == null) {
                                loadFromDB()
                            } else {
                                portadaTimestamp = System.currentTimeMillis()
                                // The downloaded checksum becomes current only here, after a
                                // successful parse.
                                checksum = checksumTemp
                                portadaViewModel?.timeStamp = portadaTimestamp
                                portadaViewModel?.checksum = checksum
                                portadaViewModel?.setArticlestList(lstArticulos)
                                swapData(rootView)
                                // Saves articles with timestamp and checksum so a later checksum
                                // comparison can match the stored data.
                                if (allowSaveToDB) {
                                    val sms = SaveSectionMgr.getInstance(rootView.context)
                                    sms?.save(
                                        lstArticulos,
                                        idPortada,
                                        portadaTimestamp,
                                        checksum,
                                        is3,
                                        header,
                                        adConfigs
                                    )
                                }
                                // For real-time sections or sections not saved to the database,
                                // the view model keeps the current time and checksum, as onDestroy
                                // also does.
                                if ((seccion != null && seccion!!.tipoPortada == GI.TIPO_PORTADA_TIEMPO_REAL)
                                    || !allowSaveToDB
                                ) {
                                    portadaViewModel?.timeStamp = System.currentTimeMillis()
                                    portadaViewModel?.checksum = checksum
                                }
                            }
                            // Statistics are sent after a failed parse as well, whenever the
                            // section row is known.
                            if (seccion != null) {
                                sendHitIS3(main, seccion!!.nombre!!, is3)
                            }
                        }
                    })
                }
            }
        }
    }

    /**
     * Picks the statistics module by checking whether the section title contains each localized
     * menu title in turn; the first match wins, so a title containing two of them gets the earlier
     * one. Opinion and plain sections send is3.idFp, the others look the id up by module key, and
     * only videos pass true as the flag.
     */
    private fun sendHitIS3(context: Context, seccionTitle: String, is3: Infostats3?) {
        if (seccion != null) {
            //Estadisticas Infostat3
            if (seccionTitle.contains(getString(R.string.mainmenu_btn_lomasvisto))
            ) {
                //Si es "Lo mas visto" debemos dejar la estadistica en "LMV"
                InfoStats3.sendInfoStat(
                    context,
                    Utils.getModulo(context, "LMV")!!,
                    Utils.getIdfp(
                        context, "LMV"
                    ), is3!!.fechaPub, false, null
                )
            } else if (seccionTitle.contains(getString(R.string.mainmenu_btn_loultimo))
            ) {
                //Si es "Lo Ultimo" debemos dejar la estadistica en "LoUltimo"
                InfoStats3.sendInfoStat(
                    context,
                    Utils.getModulo(context, "LoUltimo")!!,
                    Utils.getIdfp(
                        context, "LoUltimo"
                    ), is3!!.fechaPub, false, null
                )
            } else if (seccionTitle.contains(getString(R.string.mainmenu_btn_fotos))
            ) {
                //Si es "Las Fotos" debemos dejar la estadistica en "FotogaleriaList"
                InfoStats3.sendInfoStat(
                    context,
                    Utils.getModulo(context, "FotogaleriaList")!!, Utils.getIdfp(
                        context, "FotogaleriaList"
                    ),
                    is3!!.fechaPub, false, null
                )
            } else if (seccionTitle.contains(getString(R.string.mainmenu_btn_opinion))
            ) {
                //Si es "Las Opinion" debemos dejar la estadistica en "Opinion"
                InfoStats3.sendInfoStat(
                    context,
                    Utils.getModulo(context, "Opinion")!!,
                    is3!!.idFp, is3.fechaPub, false, null
                )
            } else if (seccionTitle.contains(getString(R.string.mainmenu_btn_videos))
            ) {
                //Si es "Los Videos" debemos dejar la estadistica en "VideoList"
                InfoStats3.sendInfoStat(
                    context,
                    Utils.getModulo(context, "VideoList")!!,
                    Utils.getIdfp(
                        context, "VideoList"
                    ), is3!!.fechaPub, true, null
                )
            } else {
                //Si es "Una seccion normal" debemos dejar la estadistica en "Seccion"
                InfoStats3.sendInfoStat(
                    context,
                    Utils.getModulo(context, "Seccion")!!,
                    is3!!.idFp, is3.fechaPub, false, null
                )
            }
            //Estadisticas Infostat3 - Fin
        } else {
            Log.e(TAG, "section is null")
        }
    }


    /**
     * Shows or hides the black frame and the pulsing image together; a null view is ignored.
     */
    private fun setLoadingAnimation(enabled: Boolean, rootView: View?) {
        if (rootView != null) {
            val blackFrame = rootView.findViewById<FrameLayout>(R.id.black_frame)
            val imgLoading = rootView.findViewById<ImageView>(R.id.img_loading)
            blackFrame.visibility = if (enabled) View.VISIBLE else View.GONE
            imgLoading.visibility = if (enabled) View.VISIBLE else View.GONE
            if (enabled) {
                Utils.startAnimation(rootView.context, imgLoading, R.anim.pulse)
            } else {
                imgLoading.clearAnimation()
            }
        }
    }

    /**
     * Builds the adapter header from the section's database row on every call rather than from the
     * parsed header, and always hides the loading overlay, even when there is no adapter.
     */
    private fun swapData(rootView: View?) {
        if (rootView != null) {
            if (dbm == null) {
                dbm = Utils.getDataManager(rootView.context)
            }
            val sec = if (dbm != null) dbm!!.getSeccion(idPortada) else null
            val description = sec?.description
            val headerBanner = sec?.headerUrl
            val headerLogo = sec?.logoUrl
            val nombreSeccion = sec?.nombre
            val urlCanonica = sec?.urlCanonica
            if (mAdapter != null) {
                // The section counts as "play" when its id equals the "id_portada_play" config,
                // with -1 used as the fallback value.
                val isPlay = idPortada == Utilities.coarseInt(
                    dbm!!.getConfig("id_portada_play"),
                    -1
                )
                val header = Header()
                header.name = nombreSeccion
                header.bkgUrl = headerBanner
                header.logoUrl = headerLogo
                header.description = description
                header.urlCanonica = urlCanonica
                mAdapter?.swapData(lstArticulos, header, isPlay)
            }
            setLoadingAnimation(false, rootView)
        }
    }

    /**
     * Rebinds every row, since night mode changes all item views.
     */
    fun nightModeEnabled(enabled: Boolean) {
        if (mAdapter != null) {
            mAdapter!!.setNightMode(enabled)
            mAdapter!!.notifyDataSetChanged()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val rootView = inflater.inflate(R.layout.fragment_portada, container, false)
        val context = rootView.context
        initViewModel()
        restoreData()
        dbm = Utils.getDataManager(context)
        // Both intervals come from config strings, with the GI constants as fallback values.
        timeCacheSeccion = Utilities.coarseInt(
            dbm!!.getConfig("tiempo_cache_seccion"),
            GI.TIME_CACHE_SECCION
        ).toLong()
        refreshTimeTreshold = Utilities.coarseInt(
            dbm!!.getConfig("tiempo_reload_seccion"),
            GI.TIME_RELOAD_SECCION
        ).toLong()
        // Night mode is on only when the config value equals ON, "1".
        val isNightModeEnabled =
            ON == dbm!!.getConfig(
                "modo_nocturno"
            )
        numCols = Utils.getNumCols(context)
        mRecycler = rootView.findViewById(R.id.recycler_test)
        val mgr: RecyclerView.LayoutManager
        // One column uses the list adapter; more columns use BlockAdapter in a grid.
        if (numCols == 1) {
            mAdapter = PortadaListAdapter(inflater, isNightModeEnabled, idPortada)
            mgr = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        } else {
            mAdapter = BlockAdapter(numCols, context, isNightModeEnabled, idPortada)
            mgr = GridLayoutManager(context, numCols, LinearLayoutManager.VERTICAL, false)
            // An item takes the span the adapter reports, or the full width when that is 0 or
            // less: with numCols 3, a span of 0 gives 3 and a span of 1 gives 1.
            mgr.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    val groupItemSpan = (mAdapter as BlockAdapter).getGroupItemSpan(position)
                    return if (groupItemSpan > 0) groupItemSpan else numCols
                }
            }
        }
        swipeRefreshLayout = rootView.findViewById(R.id.swipeContainer)
        swipeRefreshLayout?.setBackgroundColor(0)
        swipeRefreshLayout?.setOnRefreshListener(onRefreshListener)
        mRecycler?.adapter = mAdapter
        mRecycler?.layoutManager = mgr
        mRecycler?.setBackgroundColor(0)
        mRecycler?.setHasFixedSize(true)
        mRecycler?.setItemViewCacheSize(30)
        // Runs last because swapData needs mAdapter and the recycler already set up.
        loadContent(rootView)
        return rootView
    }

    /**
     * mRecycler and mAdapter are both set in onCreateView, so a non-null recycler implies an
     * adapter to release.
     */
    override fun onDestroy() {
        if (mRecycler != null) {
            mRecycler!!.adapter = null
            mAdapter!!.release()
            mAdapter = null
        }
        if (!Utilities.isNullorEmptyList(lstArticulos)) {
            // Stamping the view model with the current time makes the kept list count as fresh for
            // timeCacheSeccion when the fragment is recreated.
            if ((seccion != null && seccion!!.tipoPortada == GI.TIPO_PORTADA_TIEMPO_REAL)
                || !allowSaveToDB
            ) {
                portadaViewModel?.timeStamp = System.currentTimeMillis()
                portadaViewModel?.checksum = checksum
            }
        }
        super.onDestroy()
    }

    /**
     * Ad views inside the container are destroyed while the view can still be looked up.
     */
    override fun onDestroyView() {
        // Destroy all ad visible views
        val rootView = view
        if (rootView != null) {
            AdvertisementNexus.destroyNexus(
                rootView.findViewById(R.id.Portada_lyt_adContainer)
            )
        }
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()
        // Reloads when returning after longer than the threshold, measured from onStop: with 60000
        // ms, a two-minute stop triggers loadFromWS; on the first start lastRefreshTime is 0 and
        // nothing happens.
        if (lastRefreshTime != 0L && System.currentTimeMillis() - lastRefreshTime > refreshTimeTreshold) {
            loadFromWS()
        }
    }

    override fun onStop() {
        lastRefreshTime = System.currentTimeMillis()
        super.onStop()
    }

    companion object {
        const val KEY_ID_PORTADA = "idPortada"
        const val KEY_URL_PORTADA = "urlPortada"
        const val KEY_SAVE_TO_DB = "saveToDB"
        const val ON = "1"
        const val TAG = "PortadaFragment"

        /**
         * Stores the arguments under the keys initViewModel reads back to build the view model.
         */
        @JvmStatic
        fun getInstance(
            idSeccion: Int,
            feedUrl: String?,
            saveToDb: Boolean
        ): PortadaFragment {
            val i = PortadaFragment()
            val e = Bundle()
            e.putInt(KEY_ID_PORTADA, idSeccion)
            e.putString(KEY_URL_PORTADA, feedUrl)
            e.putBoolean(KEY_SAVE_TO_DB, saveToDb)
            i.arguments = e
            return i
        }
    }
}
