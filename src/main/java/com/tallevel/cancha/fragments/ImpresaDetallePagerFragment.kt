/*
 * Shows the articles of one page of an ImpresaSeccion in a ViewPager2, with an expanding action
 * button, a set of toolbar commands and a banner ad slot below the pager. getInstance seeds the
 * section and page index, and onCreateView moves them through a ViewModel so they survive
 * recreation. onCreateView then builds the adapter and jumps to the shared article position.
 * onResume registers the page callback and leaves the screen when the indices don't fit the
 * section. Each article change, and each closing of the action bar menu, calls
 * downloadAdvertisement, which fills the container; showAdvertisement slides it in or out and
 * passes the reserved height to the adapter as overscroll.
 */
package com.tallevel.cancha.fragments

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.appcompat.app.ActionBar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.widget.ViewPager2
import com.tallevel.cancha.R
import com.tallevel.cancha.activities.ImpresaActivity
import com.tallevel.cancha.adapters.ImpresaDetallePagerAdapter
import com.tallevel.cancha.clients.CustomWebViewClient
import com.tallevel.cancha.dialogs.FontSizeDialog
import com.tallevel.cancha.dialogs.ImpresaTocDialog
import com.tallevel.cancha.objects.Action
import com.tallevel.cancha.objects.ImpresaSeccion
import com.tallevel.cancha.utils.GI
import com.tallevel.cancha.utils.Prefs
import com.tallevel.cancha.utils.Utils
import com.tallevel.cancha.viewmodels.ImpresaDetallePagerFragmentViewModel
import com.tallevel.cancha.views.ExpandingFAB
import com.tallevel.grdroid.ads.ADListener
import com.tallevel.grdroid.ads.AdConfig
import com.tallevel.grdroid.ads.Advertisement
import com.tallevel.grdroid.ads.AdvertisementNexus
import com.tallevel.grdroid.ads.BaseAdvertisement
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.utilerias.Connectivity
import com.tallevel.grdroid.utilerias.Screen
import com.tallevel.grdroid.utilerias.Utilities
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ImpresaDetallePagerFragment : Fragment() {

    /**
     * Set by getInstance as a plain field, not a Bundle argument; onCreateView replaces it with
     * the ViewModel's copy, so after recreation the value comes from the ViewModel.
     */
    private var seccion: ImpresaSeccion? = null

    /**
     * Non-null only when the current page has articles; it routes clicks to execute by the clicked
     * view's id.
     */
    private var cListener: View.OnClickListener? = null

    private var pager: ViewPager2? = null

    private var adapter: ImpresaDetallePagerAdapter? = null
    /**
     * Becomes true once the user closes an ad; after that neither downloadAdvertisement nor
     * showAdvertisement does anything for this instance.
     */
    private var noAd = false
    /**
     * Pixel height of the last loaded ad; showAdvertisement(true) passes it to the adapter as
     * overscroll.
     */
    private var adHeight = 0
    /**
     * Time in ms of the last HTML ad request or refresh; a request at t=10000 and a swipe at
     * t=12000 differ by 2000, not more than 3000, so no new ad is requested.
     */
    private var adRequested: Long = 0

    private var impresaDetallePagerFragmentViewModel: ImpresaDetallePagerFragmentViewModel? = null

    /**
     * Lets the table-of-contents dialog report a chosen page or article; pageListener forwards
     * these to setPagePosition and setArticlePosition.
     */
    abstract class PageChangeListener {
        abstract fun changePage(pageIndex: Int)
        abstract fun changeArticle(articleIndex: Int)
    }

    private val pageListener: PageChangeListener = object : PageChangeListener() {
        override fun changePage(pageIndex: Int) {
            setPagePosition(pageIndex)
        }

        override fun changeArticle(articleIndex: Int) {
            setArticlePosition(articleIndex)
        }
    }

    private val pageChangeListener = object : ViewPager2.OnPageChangeCallback() {
        override fun onPageSelected(position: Int) {
            // Stores the visible index in the shared companion position, so FAB actions and a
            // rebuilt view refer to the article on screen.
            Companion.position = position
            view?.let { downloadAdvertisement(it) }
        }
    }

    private val menuListener = ActionBar.OnMenuVisibilityListener { isVisible ->
        val view = view
        // A closing menu tries a new ad; an opening menu hides the current one. When the view is
        // gone, the else branch runs, and showAdvertisement does nothing then.
        if (!isVisible && view != null) {
            downloadAdvertisement(view)
        } else {
            showAdvertisement(false)
        }
    }

    private fun downloadAdvertisement(view: View) {
        // Ads load only when the user's profile allows them for value 2, the device is online, the
        // 3000 ms throttle has passed, the user hasn't dismissed an ad and the "articulos" config
        // allows this placement. adType 1 selects the Nexus path; any other type loads an HTML
        // Advertisement.
        if (Utils.showAdsByUserProfile(view.context, 2) && Connectivity.isOnline(view.context)) {
            val now = System.currentTimeMillis()
            if (now - adRequested > 3000 && !noAd) {
                val context = view.context
                Utils.getDataManager(context).apply {
                    val section = "articulos"
                    val adConfig = getAdConfig(section, Utils.getIdGrupo(context))
                    val isNexus = adConfig.adType == 1
                    val placement = adConfig.getPlacement(context)

                    if (adConfig.shouldShowAd(placement, isNexus)) {
                        // Closing an ad hides it, records the close time for the section in the
                        // data manager and blocks further ads in this instance.
                        val cListener = View.OnClickListener {
                            showAdvertisement(false)
                            Utils.getDataManager(it.context).saveAdConfigTimestamp(section, System.currentTimeMillis())
                            noAd = true
                        }
                        val container = view.findViewById<RelativeLayout>(R.id.ImpresaDetalle_lyt_adContainer)
                        if (isNexus) {
                            // This branch never updates adRequested, so the 3000 ms throttle only
                            // counts HTML requests.
                            if (adConfig.hasPlacements()) {
                                // Remote config value "1" makes the ad open links in an external
                                // browser.
                                adConfig.isOpenExBrowser = ("1" == getConfig("ad_open_browser"))
                                val adNexus = AdvertisementNexus.getInstance(context, adConfig)
                                adNexus.setAdvertisementListener(object : AdvertisementNexus.AdvertisementListener {
                                    override fun onAdLoaded(advertisementNexus: AdvertisementNexus?) {
                                        Log.d(TAG, "onAdLoaded() AdvertisementNexus rendered as nexus. id:" + advertisementNexus?.id)
                                        val view = this@ImpresaDetallePagerFragment.view
                                        if (view != null) {
                                            // The height comes from the fragment view's measured
                                            // width and is set on the container before it is
                                            // revealed.
                                            adHeight = adNexus.getAdHeight(view.measuredWidth)
                                            view.findViewById<View>(R.id.ImpresaDetalle_lyt_adContainer).layoutParams.height = adHeight
                                            showAdvertisement(true)
                                        }
                                    }

                                    override fun onAdFailed() {
                                        Log.e(TAG, "AdvertisementNexus rendered as nexus.")
                                        // A failed load collapses the container so it takes no
                                        // space.
                                        container.layoutParams.height = 0
                                    }
                                })
                                adNexus.setCloseListener(cListener)

                                // The container goes to destroyNexus before the new ad is added;
                                // onDestroyView makes the same call on teardown.
                                AdvertisementNexus.destroyNexus(container)
                                container.layoutParams.height = adNexus.getAdHeight(container.measuredWidth)
                                container.addView(adNexus)
                            }
                        } else {
                            val isSiempreVisible = adConfig.isSiempreVisible
                            adRequested = now
                            val density = Screen.getDensidad(context)
                            // Screen pixels are converted to density-independent units for the ad
                            // URL; for example, 1080 px at density 3.0 gives 360.
                            val width = (Screen.getWidth(context) / density).toInt()
                            val height = (Screen.getHeight(context) / density).toInt()
                            val location = Utils.processAdUrl(view.context, adConfig.url, width, height, null, null)
                            val domains = getConfig("ignore_domains")
                            val callback: ADListener = object : ADListener {
                                // Acts only when the container's first child is an Advertisement.
                                // The reported HTML size is scaled by density, so 320 by 50 at
                                // density 2.0 becomes 640 by 100 px. A height of 0 leaves the
                                // sizes as they are, but the ad is still revealed.
                                override fun refreshView(advert: BaseAdvertisement) {
                                    val view = this@ImpresaDetallePagerFragment.view
                                    if (view != null) {
                                        val container = view.findViewById<RelativeLayout>(R.id.ImpresaDetalle_lyt_adContainer)
                                        val count = container.childCount
                                        if (count > 0 && container.getChildAt(0) is Advertisement) {
                                            adRequested = System.currentTimeMillis()
                                            val adWidth = (advert.getHtmlWidth() * density).toInt()
                                            val adHeight = (advert.getHtmlHeight() * density).toInt()
                                            if (advert.getHtmlHeight() > 0) {
                                                (advert as Advertisement).layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                                                advert.setDimens(adWidth, adHeight)
                                                this@ImpresaDetallePagerFragment.adHeight = adHeight
                                                // Always-visible ads keep the fixed container height
                                                // set when they were requested; the others wrap the
                                                // ad.
                                                if (!isSiempreVisible) {
                                                    container.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                                                }
                                            }
                                            container.requestLayout()
                                            showAdvertisement(true)
                                        }
                                    }
                                }

                                override fun onADSuccess(advert: BaseAdvertisement) {
                                    val view = this@ImpresaDetallePagerFragment.view
                                    if (view != null) {
                                        val container = view.findViewById<RelativeLayout>(R.id.ImpresaDetalle_lyt_adContainer)
                                        container.removeAllViews()
                                        // A View can have only one parent, so the ad is detached
                                        // from any earlier parent before addView.
                                        val adParent = advert.viewParent as ViewGroup?
                                        adParent?.removeView(advert.view)
                                        container.addView(advert.view)
                                        if (isSiempreVisible) {
                                            // In the fixed-height container, always-visible ads
                                            // are centred.
                                            val params = (advert as Advertisement).layoutParams as RelativeLayout.LayoutParams
                                            params.addRule(RelativeLayout.CENTER_IN_PARENT)
                                        }
                                    }
                                }
                            }

                            val impresaClient: CustomWebViewClient = CustomWebViewClient()
                            val advertisement = Advertisement.getInstance(context, location, adConfig, callback, domains, false, impresaClient)
                            advertisement.setCloseListener(cListener)

                            // Always-visible ads get their container height and adapter overscroll
                            // reserved at once; the others start collapsed at 0 until refreshView
                            // reports a size.
                            if (isSiempreVisible) {
                                val containerHeight = adConfig.getAdContainerHeight(context)
                                val adContainer = view.findViewById<View>(R.id.ImpresaDetalle_lyt_adContainer)
                                adContainer.layoutParams.height = containerHeight
                                adHeight = containerHeight
                                adapter?.setOverScroll(containerHeight)
                            } else {
                                view.findViewById<View>(R.id.ImpresaDetalle_lyt_adContainer).layoutParams.height = 0
                            }
                            // The ad view stays at height 0 until refreshView switches it to
                            // WRAP_CONTENT.
                            advertisement.layoutParams.height = 0
                        }

                        val isDebugMode = GI.DEBUG_MODE_ENABLED
                        val adType = adConfig.adType

                        // Debug mode always attaches a type indicator. Otherwise an ad-tag
                        // indicator is attached only when the URL does not contain "promos.htm"
                        // (ignoring case) and config "adtag" parses to 1; a missing or non-numeric
                        // value counts as 0.
                        if (isDebugMode) {
                            AdConfig.attachIndicator(isDebugMode, adType, container)
                        } else {
                            var adTagEnabled = false
                            if (!Utilities.isNullorEmpty(adConfig.url)) {
                                val lowercaseUrl = adConfig.url!!.lowercase(Locale.getDefault())
                                adTagEnabled = !lowercaseUrl.contains("promos.htm") &&
                                        Utilities.coarseInt(getConfig("adtag"), 0) == 1
                            }

                            if (adTagEnabled) {
                                AdConfig.attachAdIndicator(adType, container, 0)
                            }
                        }
                    }
                }
            }
        } else {
            Log.e(TAG, "Anuncios PerfilSuscriptor: NO Muestra anuncios Detalle Edición Impresa!")
        }
    }

    private fun setArticlePosition(articleIndex: Int) {
        // The companion position is set at once. The pager jumps 250 ms later on the main thread,
        // reading position then, so a later call made before the jump wins.
        position = articleIndex
        CoroutineScope(Dispatchers.Main).launch {
            delay(250)

            pager?.setCurrentItem(position, false)
        }
    }

    private fun setFab(view: View) {
        val fab: ExpandingFAB = view.findViewById(R.id.ImpresaDetalle_fab_eFab)
        fab.setActionListener(object : ExpandingFAB.ActionListener {
            override fun onActionClick(idAction: Int) {
                // The article id comes from the current page and the shared article position; both
                // ids become null when seccion or its pages are null.
                val idArticulo = seccion?.paginas?.get(pageIndex)?.articulos?.get(position)
                val idSeccion = seccion?.paginas?.get(pageIndex)?.tipowss
                Action.perform(idAction, requireActivity(), idArticulo, idSeccion)
                fab.close(true)
            }
        })
        // Passes 1 in portrait and 2 in landscape as the second setup argument.
        fab.setup(FAB_ACTIONS, if (Screen.isPortrait(view.context)) 1 else 2, true, false)
    }

    private fun setPagePosition(pageIndex: Int) {
        // An index beyond the page list is ignored. For example, with 4 pages, index 4 returns
        // without any change.
        if (pager == null || seccion == null || Utilities.isNullorEmptyList(seccion!!.paginas)) return
        if (seccion!!.paginas!!.size <= pageIndex) return
        Companion.pageIndex = pageIndex
        // Writing the ViewModel index lets a recreated fragment reopen this page.
        impresaDetallePagerFragmentViewModel!!.index = pageIndex
        // The adapter is bound to one page index, so a page change needs a new adapter.
        adapter = ImpresaDetallePagerAdapter(context, this, seccion, Companion.pageIndex)
        pager?.adapter = adapter
        ImpresaSeccionFragment.position = Companion.pageIndex
    }

    /**
     * Showing hides the FAB, slides the container up and reserves adHeight as overscroll. Hiding
     * shows the FAB, slides the container down and resets overscroll to 0. INVISIBLE keeps the
     * container's layout space.
     */
    private fun showAdvertisement(show: Boolean) {
        val view = view
        var height = 0
        if (view != null && !noAd) {
            val container = view.findViewById<View>(R.id.ImpresaDetalle_lyt_adContainer)
            if (show) {
                val fab = view.findViewById<View>(R.id.ImpresaDetalle_fab_eFab) as ExpandingFAB
                fab.hide()
                val animUp = AnimationUtils.loadAnimation(view.context, R.anim.slide_up_menu)
                container.animation = animUp
                container.visibility = View.VISIBLE
                height = adHeight
            } else {
                val fab = view.findViewById<View>(R.id.ImpresaDetalle_fab_eFab) as ExpandingFAB
                fab.show()
                val animDown = AnimationUtils.loadAnimation(view.context, R.anim.slide_down_media_menu)
                container.animation = animDown
                container.visibility = View.INVISIBLE
            }
            adapter?.setOverScroll(height)
        }
    }

    /**
     * Dispatches a toolbar button by view id. Any other id is ignored.
     */
    fun execute(context: Context, id: Int) {
        when (id) {
            R.id.ei_detail_toolbar_back_button -> {
                if (activity != null) {
                    requireActivity().onBackPressed()
                }
            }

            R.id.ei_detail_toolbar_font_size_button -> {
                if (activity != null) {
                    val fontDialog = FontSizeDialog()
                    fontDialog.setOnFontChangeListener(object : FontSizeDialog.OnFontChangeListener {
                        @SuppressLint("NotifyDataSetChanged")
                        override fun OnFontChange(sizeInDp: Float) {
                            val pager = pager
                            if (pager?.adapter != null) {
                                val view = pager
                                // Saves the new size and recreates the activity so the pages
                                // render again with it. Nothing happens while the pager has no
                                // adapter.
                                Prefs.setFontSize(view.context, sizeInDp)
                                requireActivity().recreate()
                            }
                        }
                    })
                    fontDialog.show(requireActivity().supportFragmentManager, FontSizeDialog.TAG)
                }
            }

            R.id.ei_detail_toolbar_list_button -> {
                // On tablets the table of contents opens as a dialog; on phones it replaces
                // content inside ImpresaActivity and the toolbar is hidden. Both receive the
                // current page and article. Both throw if seccion, its pages or the pager are
                // null.
                if (Screen.isTablet(requireContext())) {
                    val dialog = ImpresaTocDialog().apply {
                        setPageListener(pageListener)
                        setPaginas(seccion!!.paginas!!)
                        pagePosition = pageIndex
                        articlePosition = pager!!.currentItem
                    }
                    dialog.show(parentFragmentManager, "ei_toc")
                } else {
                    val activity = activity
                    if (activity is ImpresaActivity) {
                        val fragment = ImpresaTocDialog().apply {
                            setPageListener(pageListener)
                            setPaginas(seccion!!.paginas!!)
                            pagePosition = pageIndex
                            articlePosition = pager!!.currentItem
                        }
                        activity.loadFragment(fragment, "IDPF_TOC", true)
                        (activity as ImpresaActivity).hideToolbar()
                    }
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The factory values only seed a new ViewModel. After a configuration change the stored
        // ViewModel is returned, so its section and index override the fields.
        impresaDetallePagerFragmentViewModel = ViewModelProvider(this, ImpresaDetallePagerFragmentViewModel.Factory(seccion, pageIndex))[ImpresaDetallePagerFragmentViewModel::class.java]
        seccion = impresaDetallePagerFragmentViewModel!!.seccion
        pageIndex = impresaDetallePagerFragmentViewModel!!.index

        // Clicks are wired only when the current page exists and has articles; onResume checks the
        // same conditions plus the article position.
        cListener = if (seccion != null && !Utilities.isNullorEmptyList(seccion!!.paginas) &&
            pageIndex < seccion!!.paginas!!.size &&
            !Utilities.isNullorEmptyList(seccion?.paginas?.get(pageIndex)?.articulos)
        ) {
            View.OnClickListener { v: View -> execute(v.context, v.id) }
        } else {
            null
        }

        val view = inflater.inflate(R.layout.fragment_impresa_detalle_pager, container, false)
        pager = view.findViewById(R.id.ImpresaDetalle_vpg_main)

        pager?.apply {
            // The pager does not restore its own state; the article is restored from the companion
            // position below. offscreenPageLimit 3 keeps three pages on each side of the current
            // one alive.
            isSaveEnabled = false
            offscreenPageLimit = 3
        }
        adapter = ImpresaDetallePagerAdapter(view.context, this, seccion, pageIndex)
        pager?.adapter = adapter
        pager?.setCurrentItem(position, false)

        setFab(view)

        (activity as? ImpresaActivity)?.setupDetailToolbar()

        return view
    }

    override fun onDestroyView() {
        val view = view
        // Any Nexus ad in the container is destroyed before the view goes away.
        view?.findViewById<ViewGroup>(R.id.ImpresaDetalle_lyt_adContainer)?.let { AdvertisementNexus.destroyNexus(it) }
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()

        // Unregistering first keeps the callback registered once across repeated resumes; onStop
        // removes it again.
        pager?.unregisterOnPageChangeCallback(pageChangeListener)
        pager?.registerOnPageChangeCallback(pageChangeListener)

        (activity as? ImpresaActivity)?.setupDetailToolbar()

        // For example, a page with 5 articles and position 5 fails this check: a toast is shown
        // and the fragment is popped 500 ms later, if an activity is still attached.
        if (seccion != null && !Utilities.isNullorEmptyList(seccion!!.paginas)
            && pageIndex < seccion!!.paginas!!.size
            && !Utilities.isNullorEmptyList(seccion?.paginas?.get(pageIndex)?.articulos)
            && position < seccion!!.paginas!![pageIndex].articulos!!.size
        ) {
            Log.i(TAG, "No Action")
        } else {
            Utilities.showCustomToast("No se logró descargar el contenido.", Toast.LENGTH_LONG, 1, requireContext())
            CoroutineScope(Dispatchers.Main).launch {
                delay(500)
                activity?.let {
                    it.supportFragmentManager?.popBackStack()
                }
            }
        }
    }

    override fun onStop() {
        super.onStop()
        pager?.unregisterOnPageChangeCallback(pageChangeListener)
    }

    companion object {
        const val TAG = "ImpresaDetallePager"

        const val KEY = "EI_detalle_Data"
        /**
         * Action ids passed in this order to the FAB setup and handed back to Action.perform on
         * click.
         */
        private val FAB_ACTIONS = intArrayOf(1, 2, 4, 3)

        /**
         * Companion state shared by every instance; it outlives any single fragment, and
         * getInstance overwrites pageIndex for the next one.
         */
        private var pageIndex = 0
        var position = 0

        /**
         * Sets seccion directly on the new instance; the section survives recreation only through
         * the ViewModel that onCreateView builds from it.
         */
        @JvmStatic
        fun getInstance(seccion: ImpresaSeccion?, pageIndex: Int): ImpresaDetallePagerFragment {
            val f = ImpresaDetallePagerFragment().apply {
                this.seccion = seccion
                Companion.pageIndex = pageIndex
            }
            return f
        }
    }
}
