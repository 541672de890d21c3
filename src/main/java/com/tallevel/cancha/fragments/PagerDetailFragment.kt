/*
 * Shows the articles of one section in a horizontal ViewPager2 and manages an ad container laid
 * over the pages. getInstance packs the list, start index, section id, depth level and trial id
 * into arguments. initViewModel turns these into a ViewModel, and restoreData copies the
 * ViewModel's values into fields, loading the section's articles from the DatabaseManager when the
 * list is empty. Each page selection notifies DetailActivity, sends analytics hits and may request
 * a trial through the listener stored for that position. Menu visibility and view-switch callbacks
 * from the activity decide when ads are downloaded, shown or hidden, and each show or hide sends
 * an overscroll height through the adapter to the live DetailFragment pages.
 */
package com.tallevel.cancha.fragments

import android.content.Context
import android.os.Bundle
import android.util.SparseArray
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.RelativeLayout
import androidx.appcompat.app.ActionBar
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.MarginPageTransformer
import androidx.viewpager2.widget.ViewPager2
import com.tallevel.cancha.R
import com.tallevel.cancha.activities.DetailActivity
import com.tallevel.cancha.clients.CustomWebViewClient
import com.tallevel.cancha.database.DatabaseManager
import com.tallevel.cancha.interfaces.OnOverScrollChangedListener
import com.tallevel.cancha.objects.ArticuloBase
import com.tallevel.cancha.utils.GI
import com.tallevel.cancha.utils.Utils
import com.tallevel.cancha.viewmodels.PagerDetailFragmentViewModel
import com.tallevel.grdroid.ads.ADListener
import com.tallevel.grdroid.ads.AdConfig
import com.tallevel.grdroid.ads.Advertisement
import com.tallevel.grdroid.ads.AdvertisementNexus
import com.tallevel.grdroid.ads.BaseAdvertisement
import com.tallevel.grdroid.cierre.paywall.CloseBehavior
import com.tallevel.grdroid.cierre.paywall.TrialMgr
import com.tallevel.grdroid.infostats.GRCxense
import com.tallevel.grdroid.interfaces.SwitchViewListener
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.utilerias.Connectivity
import com.tallevel.grdroid.utilerias.Screen
import com.tallevel.grdroid.utilerias.Utilities
import java.io.Serializable
import java.util.ArrayList
import java.util.Locale
import kotlin.jvm.JvmStatic

class PagerDetailFragment : Fragment() {
    private var pager: ViewPager2? = null
    private var nombreSeccion: String? = null
    private var adc: AdConfig? = null
    private var lstArticulos: List<ArticuloBase>? = null
    private var idSeccion = 0
    private var index = 0
    private var mAlreadyLoaded = false
    private var menuVisible = false
    /**
     * Becomes false while switchListener has content switched in; it blocks new ad downloads from
     * the menu listener and forces adShowing to false.
     */
    private var couldShowAd = true
    /**
     * Result of the last showAdvertisement call, saved by switchListener so the ad state can be
     * restored after a switch.
     */
    private var adShowing = false
    private var trialContentId: String? = null
    /**
     * Set once the user closes an ad, after which showAdvertisement returns early; nothing here
     * resets it.
     */
    private var noAd = false
    private var dbm: DatabaseManager? = null
    /**
     * Written in refreshView and compared by menuListener to decide between a fresh download and
     * re-showing the current ad.
     */
    private var lastAdTimestamp: Long = 0
    /**
     * Trial listeners keyed by pager position, filled in createFragment and read in
     * onPageSelected; a position whose page was never created gives null.
     */
    private val mSparrTrialListener =
        SparseArray<TrialMgr.TrialListener>()
    /**
     * Opening the menu hides the ad. Closing it downloads a new ad only if the last refresh is
     * more than 3000 ms old; otherwise the current ad is shown again. Example: refresh at t, menu
     * closed at t+2000 gives showAdvertisement(true), closed at t+5000 gives a download.
     */
    private val menuListener = ActionBar.OnMenuVisibilityListener { isVisible ->
        if (view == null) return@OnMenuVisibilityListener
        menuVisible = isVisible
        if (!isVisible) {
            // Only download a new ad when the last one is older than 3 seconds
            if (System.currentTimeMillis() - lastAdTimestamp > 3000) {
                if (couldShowAd) {
                    // Downloading also needs the user-profile check with argument 2 and a live
                    // connection.
                    if (Utils.showAdsByUserProfile(
                            activity,
                            2
                        ) && Connectivity.isOnline(
                            requireActivity()
                        )
                    ) {
                        downloadAdvertisement(view)
                    }
                }
            } else {
                showAdvertisement(true)
            }
        } else {
            showAdvertisement(false)
        }
    }
    private var pagerAdapter: PagerDetailAdapter? = null
    private var adShowingBeforeSwitch = false
    /**
     * show=true means other content is switched in, so the ad is hidden; show=false restores the
     * ad state saved before the switch.
     */
    private val switchListener: SwitchViewListener =
        object : SwitchViewListener {
            override fun switchView(show: Boolean) {
                // The state is saved only while couldShowAd is still true, so a second show=true
                // in a row does not overwrite it with the forced false.
                if (show && couldShowAd) adShowingBeforeSwitch = adShowing
                // couldShowAd must change before showAdvertisement runs, because adShowing is
                // computed as show && couldShowAd.
                couldShowAd = !show
                if (show) {
                    showAdvertisement(false)
                } else {
                    showAdvertisement(adShowingBeforeSwitch)
                }
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (activity as? DetailActivity)?.setSwitchListener(switchListener)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val v: View = inflater.inflate(R.layout.fragment_pager_detail, container, false)
        dbm = Utils.getDataManager(inflater.context)
        // initViewModel must run before restoreData, which dereferences the ViewModel with !!.
        initViewModel()
        restoreData(inflater.context)
        pager = v.findViewById(R.id.detail_pager)
        // The section name is looked up only after restoreData has set idSeccion.
        val seccion = dbm?.getSeccion(idSeccion)
        nombreSeccion = seccion?.nombre ?: ""
        // Example: with 3 articles and index 3 the activity is finished; the adapter below is
        // still built.
        if ((Utilities.isNullorEmptyList(lstArticulos) || lstArticulos!!.size <= index)) {
            activity?.finish()
        } else {
            (activity as? DetailActivity)?.onPageChanged(lstArticulos!![index], index)
            sendHitIS3Article(lstArticulos!![index])
        }
        pagerAdapter = PagerDetailAdapter(this)
        pager?.setPageTransformer(MarginPageTransformer(getMargen(inflater.context)))
        pager?.adapter = pagerAdapter
        // Jumps straight to the restored article without a page animation.
        pager?.setCurrentItem(index, false)
        return v
    }

    override fun onDestroy() {
        // The page callback is cleared only here, once per fragment lifetime, not when the view is
        // destroyed.
        opcListener = null
        super.onDestroy()
    }

    override fun onDestroyView() {
        (activity as? DetailActivity)?.setOnMenuVisibilityListener(null)
        view?.let {
            AdvertisementNexus.destroyNexus(
                it.findViewById(
                    R.id.detail_lyt_adContainer
                )
            )
        }
        super.onDestroyView()
    }

    override fun onPause() {
        // The page callback is registered only between onResume and onPause.
        view?.findViewById<ViewPager2>(R.id.detail_pager)?.unregisterOnPageChangeCallback(opcListener!!)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // After registering, index and the ViewModel are resynced from the pager's current item,
        // which can differ from the stored index after a restore.
        view?.findViewById<ViewPager2>(R.id.detail_pager)?.let {
            it.registerOnPageChangeCallback(opcListener!!)
            index = it.currentItem
            pagerDetailFragmentViewModel?.index = it.currentItem
        }
        (activity as? DetailActivity)?.setOnMenuVisibilityListener(menuListener)
    }

    /**
     * Loads the "articulos" ad config for the current group and, if the config allows it, builds a
     * nexus ad or a web Advertisement in the container, then attaches a debug or free-version
     * indicator.
     */
    private fun downloadAdvertisement(v: View?) {
        if (!Connectivity.isOnline(requireActivity())) return

        if (v == null) return
        val c = v.getContext()
        if (dbm == null) dbm = Utils.getDataManager(c)
        adc = dbm?.getAdConfig("articulos", Utils.getIdGrupo(c))

        // adType 1 chooses the AdvertisementNexus path; any other type uses the web Advertisement
        // path.
        val isNexusAd =
            adc != null && adc!!.adType == 1
        val showAd = (adc != null && adc!!.shouldShowAd(
            adc
                ?.getPlacement(c), isNexusAd
        ))

        if (showAd) {
            // Close handler shared by both ad kinds: it hides the ad, saves a close timestamp for
            // "articulos" and sets noAd.
            val emergenteClickListener =
                View.OnClickListener {
                    showAdvertisement(false)
                    dbm?.saveAdConfigTimestamp(
                        "articulos",
                        System.currentTimeMillis()
                    )
                    noAd = true
                }

            val ly = v.findViewById<ViewGroup>(R.id.detail_lyt_adContainer)

            // Nexus path: the container is sized from the ad height for its current width, any old
            // nexus in it is destroyed, and the new one is added.
            if (isNexusAd) {
                if (adc != null && adc!!.hasPlacements()) {
                    if (adc != null) {
                        // The browser behaviour is taken from the "ad_open_browser" config and is
                        // enabled only when that value is "1".
                        adc!!.isOpenExBrowser = (
                            "1" == dbm
                                ?.getConfig("ad_open_browser")
                        )
                    }
                    val adNexus =
                        AdvertisementNexus.getInstance(c, adc)
                    adNexus.setAdvertisementListener(
                        object : AdvertisementNexus.AdvertisementListener {
                            override fun onAdLoaded(nexus: AdvertisementNexus?) {
                                Log.d(
                                    TAG, "onAdLoaded() AdvertisementNexus rendered as nexus. id:" + nexus
                                        ?.id
                                )
                                if (view != null) {
                                    val layout =
                                        view!!.findViewById<RelativeLayout>(
                                            R.id.detail_lyt_adContainer
                                        )
                                    // Once loaded, the height is recomputed for the fragment
                                    // view's measured width, and the ad is shown unless the menu
                                    // is open.
                                    layout.layoutParams.height =
                                        adNexus.getAdHeight(view!!.measuredWidth)
                                    layout.requestLayout()
                                    showAdvertisement(!menuVisible)
                                }
                            }

                            override fun onAdFailed() {
                                Log.e(
                                    TAG,
                                    "onAdFailed() AdvertisementNexus Emergente rendered as nexus."
                                )
                                // A failed nexus ad collapses the container to zero height.
                                ly.layoutParams.height = 0
                            }
                        })
                    adNexus.setCloseListener(emergenteClickListener)
                    ly.layoutParams.height =
                        adNexus.getAdHeight(ly.getMeasuredWidth())
                    AdvertisementNexus.destroyNexus(ly)
                    ly.addView(adNexus)
                }
            } else {
                val siempreVisible = (adc != null && adc!!.isSiempreVisible)
                val ctxt = v.context
                // Screen size is turned into density-independent units for the ad URL. Example:
                // 1080 px wide at density 3.0 gives 360.
                val density = Screen.getDensidad(ctxt)
                val width =
                    (Screen.getWidth(c) / density).toInt()
                val height =
                    (Screen.getHeight(c) / density).toInt()
                val adUrl = Utils.processAdUrl(
                    ctxt, adc!!.url, width,
                    height, nombreSeccion, null
                )
                val dmTrusted =
                    dbm?.getConfig("ignore_domains")
                val adi: Advertisement = Advertisement.getInstance(
                    c, adUrl, adc,
                    object : ADListener {
                        // On success the ad view replaces whatever the container holds.
                        override fun onADSuccess(advert: BaseAdvertisement) {
                            if (view != null) {
                                val ly =
                                    view!!.findViewById<ViewGroup>(
                                        R.id.detail_lyt_adContainer
                                    )
                                ly.removeAllViews()
                                val p = advert.getViewParent()
                                // The ad view is first removed from any previous parent, because
                                // Android will not add a view that still has a parent.
                                if (p != null) {
                                    (p as ViewGroup).removeAllViews()
                                }
                                ly.addView(advert.getView())
                                if (siempreVisible) {
                                    // An always-visible ad is centred inside its RelativeLayout
                                    // parent.
                                    val params =
                                        (advert as RelativeLayout).getLayoutParams()
                                    (params as RelativeLayout.LayoutParams).addRule(
                                        RelativeLayout.CENTER_IN_PARENT
                                    )
                                }
                            }
                        }

                        // Refreshes happen only while the container's first child is an
                        // Advertisement; each refresh stamps lastAdTimestamp for the menu
                        // listener's 3-second rule.
                        override fun refreshView(advert: BaseAdvertisement) {
                            if (view == null) return

                            val ly =
                                view!!.findViewById<RelativeLayout>(
                                    R.id.detail_lyt_adContainer
                                )
                            if (ly.childCount > 0 && ly.getChildAt(0) is Advertisement) {
                                lastAdTimestamp = System.currentTimeMillis()
                                // The HTML size is scaled by density. Example: an HTML height of
                                // 50 at density 3.0 gives 150 px.
                                val htmlHeight =
                                    (advert.getHtmlHeight() * density).toInt()
                                if (advert.getHtmlHeight() > 0) {
                                    (advert as Advertisement).layoutParams.height =
                                        ViewGroup.LayoutParams.WRAP_CONTENT
                                    advert
                                        .setDimens(
                                            (advert.getHtmlWidth() * density).toInt(), htmlHeight
                                        )
                                    // An always-visible container keeps its fixed height; any
                                    // other container wraps the ad's content.
                                    if (!siempreVisible)
                                        ly.layoutParams.height =
                                            ViewGroup.LayoutParams.WRAP_CONTENT
                                }
                                ly.requestLayout()
                            }
                            showAdvertisement(!menuVisible)
                        }
                    }, dmTrusted!!, false, CustomWebViewClient()
                )
                adi.setCloseListener(emergenteClickListener)

                // Until the first refresh, an always-visible container is given its configured
                // height and any other container is collapsed; the ad view itself starts at zero
                // height.
                if (adc != null && adc!!.isSiempreVisible) {
                    ly.layoutParams.height =
                        adc!!.getAdContainerHeight(c)
                } else {
                    ly.layoutParams.height = 0
                }
                adi.layoutParams.height = 0
            }

            // Debug builds always attach the indicator; release builds attach it only for the
            // free-version condition below.
            if (GI.DEBUG_MODE_ENABLED) {
                AdConfig.attachIndicator(
                    true, adc!!.adType,
                    ly
                )
            } else {
                // The free version needs a non-empty ad URL that does not contain "promos.htm"
                // (checked in lowercase) and an "adtag" config equal to 1.
                val freeVersion = !Utilities.isNullorEmpty(adc?.url)
                        && !adc!!.url!!.lowercase(Locale.getDefault())
                    .contains("promos.htm") &&
                        Utilities.coarseInt(
                            dbm!!.getConfig("adtag"),
                            0
                        ) == 1
                if (freeVersion) {
                    AdConfig.attachAdIndicator(
                        adc!!.adType,
                        ly, 0
                    )
                }
            }
        }
    }

    /**
     * Reads the "margen_pager" config in dp and converts it to pixels for the page margin.
     * Example: 8 dp at density 2.0 gives 16 px. A value of 0 or less, or any exception, gives 0.
     */
    private fun getMargen(c: Context): Int {
        var margen = 0
        try {
            val margenDp = Utilities.coarseInt(
                Utils.getDataManager(c)
                    .getConfig("margen_pager"), 0
            )
            val dm = c.applicationContext.resources.displayMetrics
            if (margenDp > 0) {
                margen = Math.round(
                    TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        margenDp.toFloat(), dm
                    )
                )
            }
        } catch (e: Exception) {
            Log.e(TAG, e.message)
        }
        return margen
    }

    private var pagerDetailFragmentViewModel: PagerDetailFragmentViewModel? = null

    /**
     * The list is read under KEY_LST_ARTICULOS plus the depth level, the same key that getInstance
     * writes. Without arguments, a ViewModel is obtained with the default factory.
     */
    private fun initViewModel() {
        arguments?.let {
            pagerDetailFragmentViewModel = ViewModelProvider(
                this,
                PagerDetailFragmentViewModel.Factory(
                    it.getSerializable(KEY_LST_ARTICULOS + it.getInt(KEY_CURRENT_DEPTH_LEVEL)) as MutableList<ArticuloBase>?,
                    it.getInt(KEY_INDEX),
                    it.getInt(KEY_ID_SECCION),
                    it.getInt(KEY_CURRENT_DEPTH_LEVEL),
                    it.getBoolean(KEY_ALREADY_LOADED),
                    it.getString(KEY_TRIAL_CONTENT_ID)
                )
            ).get(PagerDetailFragmentViewModel::class.java)
        } ?: run { pagerDetailFragmentViewModel = ViewModelProvider(this).get(PagerDetailFragmentViewModel::class.java) }
    }

    /**
     * Copies the ViewModel's values into the fragment's fields. An empty or null list is replaced
     * by the section's filtered articles from the database and stored back, so later restores
     * reuse it.
     */
    private fun restoreData(c: Context) {
        if (dbm == null) dbm = Utils.getDataManager(c)
        pagerDetailFragmentViewModel!!.let { viewModel ->
            index = viewModel.index
            idSeccion = viewModel.idSection
            depthLevel = viewModel.depthLevel
            mAlreadyLoaded = viewModel.alreadyLoaded
            trialContentId = viewModel.trialContentId
            lstArticulos = viewModel.listArticulos
            if (Utilities.isNullorEmptyList(lstArticulos)){
                lstArticulos =
                    ArticuloBase.filterArticles(dbm!!.getArticulos(idSeccion))
                viewModel.listArticulos = lstArticulos
            }
            Log.i(TAG, "[Cxense] restored depth: $depthLevel")
        }
    }

    private var opcListener: ViewPager2.OnPageChangeCallback? =
        object : ViewPager2.OnPageChangeCallback() {

            // The activity is told first; then index and the ViewModel are updated so
            // getCurrentArticle and later restores follow the selected page.
            override fun onPageSelected(position: Int) {
                if (activity is DetailActivity) {
                    (activity as DetailActivity?)?.onPageChanged(
                        lstArticulos!![position],
                        position
                    )
                }
                index = position
                pagerDetailFragmentViewModel?.index = position
                val a = lstArticulos!![position]
                sendHitIS3Article(a)
                // The trial request needs a context, so a detached fragment stops after the
                // analytics hit.
                val context = context ?: return

                if (a.canRequestTrial()) {
                    var tipo = a.tipo
                    // Type 8 requests the trial as type 1
                    if (tipo == 8) {
                        // A trial for an article of type 8 is requested as type 1.
                        tipo = 1
                    }
                    CloseBehavior.requestTrial(
                        context, tipo.toString(),
                        a.id.toString(), mSparrTrialListener[position]
                    )
                }
            }
        }

    /**
     * Sends an infostats hit for the "Nota" module unless idSeccion is -1, then always sends a
     * GRCxense hit. Articles with cxSiteIndex 0 use the "CX_SITEGROUP_ID" config. Any other index
     * looks up a per-site id and falls back to that config when the id is empty.
     */
    private fun sendHitIS3Article(a: ArticuloBase) {
        val dataManager =
            Utils.getDataManager(activity)
        if (idSeccion != -1) {
            val m = Utils.getModulo(context, "Nota")
            Utils.sendInfostats(
                activity,
                m!!,
                a.is3idfp,
                a.is3fechapub,
                a.libre == 1,
                null
            )
        }
        if (a.cxSiteIndex == 0) {
            val siteId = dataManager.getConfig("CX_USER")
            val apikey =
                Utils.getDataManager(activity).getConfig("CX_SITEGROUP_ID")
            GRCxense.sendCXenseHit(
                siteId,
                "CXENSE_API_KEY_PLACEHOLDER",
                apikey,
                a.urlCanonica,
                Utilities.getReffpUser(activity),
                Utils.getIdGrupo(requireActivity())
            )
        } else {
            val siteIndex: String? = a.cxSiteIndex.toString()
            var apikey = dataManager.getCXSitesId(siteIndex)
            Log.d(
                TAG, "sendHitIS3Article() Hit with siteIndex : $apikey"
            )
            if (Utilities.isNullorEmpty(apikey)) {
                apikey = dataManager.getConfig("CX_SITEGROUP_ID")
            }
            val siteId = dataManager.getConfig("CX_USER")
            GRCxense.sendCXenseHit(
                siteId,
                "CXENSE_API_KEY_PLACEHOLDER",
                apikey,
                a.urlCanonica,
                Utilities.getReffpUser(activity),
                Utils.getIdGrupo(requireActivity())
            )
        }
    }

    /**
     * Shows or hides the ad container with a slide animation and passes the height it covers to
     * the pages as overscroll. Hiding, or an unrecognised child, leaves the default of 1. The call
     * does nothing when offline, when there is no view, or after the user has closed an ad.
     */
    private fun showAdvertisement(show: Boolean) {
        if (!Connectivity.isOnline(requireActivity())) return

        if (view == null || noAd) return

        var overScroll = 1
        val adContainer =
            view!!.findViewById<View>(R.id.detail_lyt_adContainer)
        adShowing = show && couldShowAd

        if (adShowing) {
            adContainer.animation = AnimationUtils.loadAnimation(
                view!!.context, R.anim.slide_up_menu
            )
            adContainer.setVisibility(View.VISIBLE)
            val adapter = (adContainer as ViewGroup).getChildAt(0)
            if (adapter is Advertisement) {
                val siempreVisible = (adc != null && adc!!.isSiempreVisible)
                if (siempreVisible) {
                    // An always-visible ad reports its fixed container height; a web ad reports
                    // its HTML height times density.
                    overScroll =
                        adc!!.getAdContainerHeight(adapter.context)
                } else {
                    overScroll = (adapter.getHtmlHeight() *
                            Screen.getDensidad(view!!.context)).toInt()
                }
            } else if (adapter is AdvertisementNexus) {
                // A nexus ad reports its height minus the part overlapped by its button.
                overScroll =
                    adapter.getAdHeight(adContainer.getMeasuredWidth()) - adapter.getButtonOverlap()
            }
        } else if (adContainer.getVisibility() != View.INVISIBLE) {
            adContainer.animation = AnimationUtils.loadAnimation(
                view!!.context, R.anim.slide_down_media_menu
            )
            adContainer.setVisibility(View.INVISIBLE)
        }
        if (pagerAdapter != null) pagerAdapter!!.setOverScroll(overScroll)
    }

    /**
     * Returns null when index lies past the end of the list; the list must already be set.
     */
    fun getCurrentArticle(): ArticuloBase? {
        return if (index < lstArticulos!!.size) {
            lstArticulos!![index]
        } else {
            null
        }
    }

    /**
     * Detaching and reattaching the same adapter makes the pager build its pages again, then
     * returns to the stored index.
     */
    fun reloadAdapter() {
        pager?.adapter = null
        pager?.adapter = pagerAdapter
        pager?.setCurrentItem(index, false)
    }

    fun updatePagerStatus(enable: Boolean){
        // Turns user swiping between articles on or off.
        pager?.isUserInputEnabled = enable
    }

    /**
     * Copied from the ViewModel in restoreData and passed to every DetailFragment page.
     */
    private var depthLevel = 0

    /**
     * Builds a DetailFragment for each article and keeps the scroll listeners of live pages so ad
     * overscroll changes reach them.
     */
    inner class PagerDetailAdapter(fragment: Fragment) : FragmentStateAdapter(fragment) {
        private val listeners = ArrayList<OnOverScrollChangedListener>()
        private var overScroll = 0

        override fun getItemCount(): Int {
            return if (lstArticulos != null) lstArticulos!!.size else 0
        }

        override fun createFragment(position: Int): Fragment {
            // scrollPosition is held in the companion object, so it is shared by all instances; it
            // is reset to 0 when the page at index is built.
            if (position == index) {
                scrollPosition = 0
            }
            val a = lstArticulos!![position]
            val fragment: DetailFragment = DetailFragment.getInstance(
                a,
                scrollPosition,
                depthLevel,
                idSeccion,
                nombreSeccion,
                a.id.toString() == trialContentId,
                position == index,
                index
            )
            // A new page starts with the current overscroll, so it matches whether an ad is
            // showing.
            fragment.setOverScroll(overScroll)
            val scrollListener = fragment.getScrollListener()
            listeners.add(scrollListener)
            // Each listener is removed when its page is destroyed, so setOverScroll reaches only
            // live pages.
            fragment.lifecycle.addObserver(LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_DESTROY) listeners.remove(scrollListener)
            })
            // Rebuilding a position replaces its stored trial listener.
            mSparrTrialListener.put(position, fragment.trialListener)
            return fragment
        }

        /**
         * Stores the value for pages created later and pushes it to every live page.
         */
        fun setOverScroll(overScroll: Int) {
            this.overScroll = overScroll
            for (listener in listeners) {
                listener.onOverScrollChanged(overScroll)
            }
        }
    }

    companion object {
        val TAG: String = PagerDetailFragment::class.java.simpleName
        const val KEY_LST_ARTICULOS = "lstArticulos"
        const val KEY_INDEX = "index"
        const val KEY_ID_SECCION = "idSeccion"
        const val KEY_CURRENT_DEPTH_LEVEL = "currentDepthLevel"
        const val KEY_ALREADY_LOADED = "alreadyLoaded"
        const val KEY_TRIAL_CONTENT_ID = "trialContentId"
        private var scrollPosition = 0
        /**
         * The list is stored under a key suffixed with the depth level. Example: depth 2 gives
         * "lstArticulos2", which initViewModel reads back with the same suffix. The cast throws at
         * runtime if the list passed in is not Serializable.
         */
        @JvmStatic
        fun getInstance(
            lstArticulos: List<ArticuloBase>,
            index: Int,
            idSeccion: Int,
            depthLevel: Int,
            trialContentId: String?
        ): PagerDetailFragment {
            Log.i(
                TAG,
                "[Cxense] new instance, depthLevel:$depthLevel"
            )
            val fragment = PagerDetailFragment()
            val b = Bundle()
            b.putInt(KEY_INDEX, index)
            b.putInt(KEY_ID_SECCION, idSeccion)
            b.putInt(KEY_CURRENT_DEPTH_LEVEL, depthLevel)
            b.putString(KEY_TRIAL_CONTENT_ID, trialContentId)
            b.putSerializable(
                KEY_LST_ARTICULOS + depthLevel,
                lstArticulos as Serializable
            )
            fragment.arguments = b
            return fragment
        }

    }
}
