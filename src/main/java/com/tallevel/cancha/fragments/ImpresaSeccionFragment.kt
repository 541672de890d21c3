/*
 * Shows one section of the printed edition as a swipeable pager of PDF pages, with an optional
 * banner ad below it and analytics on every page view. onCreateView builds or restores the section
 * through a ViewModel, then loadSeccion sets up the pager, downloads the section's article XML and
 * sends the first hits. The companion's shared position holds the current page across pause,
 * resume and recreation. While pages are shown joined in landscape, onPause, onResume and the page
 * callback convert between pager items and page indices. downloadAdvertisement places either an
 * AppNexus ad or a web ad and reserves matching overscroll in the pager adapter.
 */
package com.tallevel.cancha.fragments

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.util.Xml
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.tallevel.cancha.R
import com.tallevel.cancha.activities.ImpresaActivity
import com.tallevel.cancha.adapters.ImpresaPdfPagerAdapter
import com.tallevel.cancha.clients.CustomWebViewClient
import com.tallevel.cancha.dialogs.ImpresaShareDialog
import com.tallevel.cancha.objects.ImpresaArticulo
import com.tallevel.cancha.objects.ImpresaPagina
import com.tallevel.cancha.objects.ImpresaSeccion
import com.tallevel.cancha.parsers.PaginasEIContentHandler
import com.tallevel.cancha.utils.GI
import com.tallevel.cancha.utils.Utils
import com.tallevel.cancha.viewmodels.ImpresaSeccionFragmentViewModel
import com.tallevel.grdroid.ads.ADListener
import com.tallevel.grdroid.ads.AdConfig
import com.tallevel.grdroid.ads.Advertisement
import com.tallevel.grdroid.ads.AdvertisementNexus
import com.tallevel.grdroid.ads.BaseAdvertisement
import com.tallevel.grdroid.cierre.CierreApp
import com.tallevel.grdroid.cierre.paywall.CierreFragment
import com.tallevel.grdroid.cierre.paywall.CloseBehavior
import com.tallevel.grdroid.conexion.Net
import com.tallevel.grdroid.infostats.GRCxense
import com.tallevel.grdroid.infostats.InfoStats3
import com.tallevel.grdroid.interfaces.DownloadListener
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.utilerias.Connectivity
import com.tallevel.grdroid.utilerias.Screen
import com.tallevel.grdroid.utilerias.Utilities
import com.tallevel.grshare.Share
import java.util.ArrayList
import java.util.Locale

class ImpresaSeccionFragment : CierreFragment() {
    /**
     * True only when the device is in landscape and the section asks for joined pages; then pager
     * item 0 is page 0 and item k covers pages 2k-1 and 2k.
     */
    private var isPaginasUnidas = false
    /**
     * Reset to false in onCreateView; while true, ad callbacks skip resizing the pager's
     * overscroll.
     */
    private var menuVisible = false
    /**
     * Set by getInstance before the fragment is attached and handed to the ViewModel factory;
     * afterwards it is read back from the ViewModel.
     */
    private var seccion: ImpresaSeccion? = null
    private var viewModel: ImpresaSeccionFragmentViewModel? = null
    private var impresaShareDialog: ImpresaShareDialog? = null
    /**
     * Assigned in loadSeccion and cleared in onDestroyView, so every use goes through a null check
     * or follows loadSeccion.
     */
    private var viewPager: ViewPager2? = null
    private var actualPos = 0
    private val sections: Array<String> = arrayOf()

    @SuppressLint("InflateParams")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The ViewModel must exist before seccion is read, because after recreation the field is
        // null and only the ViewModel still holds the section.
        val root: View = inflater.inflate(R.layout.fragment_impresa_seccion, container, false)
        initViewModel()
        seccion = viewModel?.impresaSeccion
        createWebviewCierre(root, false)
        menuVisible = false
        // The companion position is the starting page, so a recreated fragment opens where the
        // user left off.
        loadSeccion(root, position, seccion)
        // Must run after loadSeccion, which is what assigns viewPager.
        viewPager?.let { reduceDragSensitivity(it) }
        return root
    }

    override fun onDestroyView() {
        // Frees any AppNexus ad in the container before the view hierarchy goes away.
        view?.let { AdvertisementNexus.destroyNexus(it.findViewById(R.id.ImpresaPdf_lyt_adContainer)) }
        // Detaching the adapter lets it drop its page views along with this view.
        viewPager?.adapter = null
        viewPager = null
        super.onDestroyView()
    }

    override fun onPause() {
        super.onPause()
        if (viewPager != null) {
            // Converts the pager item back to a page index in joined mode: item 3 becomes 3*2-1 =
            // 5, and item 0 gives -1, which is clamped to 0.
            position = viewPager!!.currentItem
            if (isPaginasUnidas) {
                position *= 2
                position -= 1
                if (position < 0) position = 0
            }
            // Unregistered here and registered again in onResume, so page hits are sent only while
            // the fragment is in the foreground.
            viewPager?.unregisterOnPageChangeCallback(pageListener)
        }
    }

    override fun onResume() {
        // Captured before conversion, so the activity is told the page index and not the pager
        // item.
        val paginaActual = position
        if (isPaginasUnidas) {
            // Reverses the onPause mapping: page 5 gives 5/2 + 1 = 3, page 4 gives 2 + 0 = 2, and
            // page 0 stays 0.
            val par = position % 2
            position /= 2
            position += par
        }
        viewPager?.setCurrentItem(position, false)
        viewPager?.registerOnPageChangeCallback(pageListener)
        val a = activity
        if (a is ImpresaActivity) {
            if (seccion != null && !Utilities.isNullorEmptyList(seccion!!.paginas)) a.updateSectionPosition(seccion!!, paginaActual)
        }
        // Rechecks the paywall state each time the fragment returns to the foreground.
        checkCierre(CierreApp.getStatusNav(context))
        super.onResume()
    }

    @SuppressLint("PrivateApi")
    fun reduceDragSensitivity(viewPager2: ViewPager2) {
        // Force the RecyclerView in ViewPager2 to be accessible
        val recyclerViewField = ViewPager2::class.java.getDeclaredField("mRecyclerView")
        recyclerViewField.isAccessible = true
        // Reads the pager's internal RecyclerView through reflection, because ViewPager2 does not
        // make it public.
        val recyclerView = recyclerViewField[viewPager2] as RecyclerView

        // Get the "mTouchSlop" value from the RecyclerView and increase it
        val touchSlopField = RecyclerView::class.java.getDeclaredField("mTouchSlop")
        touchSlopField.isAccessible = true
        val touchSlop = touchSlopField[recyclerView] as Int
        // Multiplies the slop by four; for example, a slop of 8 px becomes 32 px.
        touchSlopField[recyclerView] = touchSlop * 4
    }

    /**
     * A null mainView falls back to the fragment's current view, and a null newSeccion keeps the
     * current section and only rebuilds the pager.
     */
    private fun loadSeccion(mainView: View?, initialPage: Int, newSeccion: ImpresaSeccion?) {
        val view = mainView ?: this.view
        if (view != null) {
            if (newSeccion != null) {
                seccion = newSeccion
                viewModel?.impresaSeccion = newSeccion
                // Starts the asynchronous article download; the articles are attached to the pages
                // when onXMLReady runs.
                downloadNoticias(view.context, seccion!!.id.toString(), initialPage)
                // Decided again on every load, so a rotation or a different section can change
                // joined mode.
                isPaginasUnidas = Screen.isLandscape(view.context) && seccion!!.isPaginasUnidas
                if (activity is ImpresaActivity && !Utilities.isNullorEmptyList(seccion!!.paginas)) {
                    (activity as ImpresaActivity).updateSectionPosition(seccion!!, initialPage)
                }
            }
            // Built even when seccion is null, and handed whatever section is current.
            val pagerAdapter = ImpresaPdfPagerAdapter(this, view.context, seccion)
            viewPager = view.findViewById(R.id.ImpresaPdf_cvp_main)

            viewPager?.let {
                // Turning off ViewPager2's own state saving leaves page restoration to the
                // companion position.
                it.isSaveEnabled = false

                // Setting the adapter to null first makes the pager drop its old pages before the
                // new adapter binds.
                it.adapter = null
                it.adapter = pagerAdapter
                it.setCurrentItem(initialPage, false)
                // Keeps two pages on each side built, so neighbouring PDFs are ready before a
                // swipe.
                it.offscreenPageLimit = 2
            }
            if (seccion != null) {
                checkCierre(CierreApp.getStatusNav(view.context))
            }
        }

        // With no section there is nothing to track, so the analytics below are skipped.
        if (seccion == null) return
        //InfoStats
        if (view != null) {
            val context = context
            val modulo = Utils.getModulo(view.context, "EIPagina")!!
            // grcd1 is one-based (initialPage 0 is sent as 1), and getOrNull means an out-of-range
            // page sends the text null as the PDF.
            Utils.sendInfostats(
                context, modulo, "CMSEI_159_1", null, seccion!!.isLibre,
                "grcd1=eipagina:" + (initialPage + 1) + "&grcd2=eiseccion:" + seccion!!.nombre + "&grcd3=eidate:" +
                        Utilities.dateFormatter("yyyyMMdd", "yyyy-MM-dd hh:mm:ss", seccion!!.fechaPublicacion) + "&grcd4=eipdf:" +
                        seccion!!.paginas!!.getOrNull(initialPage)?.urlPDF
            )

            // Sections with a site index report to their own Cxense site id; the others use the
            // configured site group id.
            val siteId: String = if (seccion!!.siteIndex != null) {
                Utils.getDataManager(activity).getCXSitesId(seccion!!.siteIndex)
            } else {
                Utils.getDataManager(activity).getConfig("CX_SITEGROUP_ID")
            }
            val trackerCxenseId = Utils.getDataManager(activity).getConfig("CX_USER")
            GRCxense.sendCXenseHit(
                trackerCxenseId,
                "api&user&CXENSE_API_KEY",
                siteId,
                seccion!!.urlCanonica,
                Utilities.getReffpUser(activity),
                Utils.getIdGrupo(requireContext())
            )
            // The section URL is always sent. The page URL is sent only when the page exists.
            if (initialPage in seccion!!.paginas!!.indices)
                GRCxense.sendCXenseHit(
                    trackerCxenseId,
                    "api&user&CXENSE_API_KEY",
                    siteId,
                    seccion!!.paginas!![initialPage].urlCanonica,
                    Utilities.getReffpUser(activity),
                    Utils.getIdGrupo(requireContext())
                )
        }
    }

    private fun initViewModel() {
        // ViewModelProvider uses the factory only when no ViewModel exists yet for this fragment,
        // so the passed seccion matters only on first creation.
        viewModel = ViewModelProvider(
            this,
            ImpresaSeccionFragmentViewModel.Factory(seccion)
        )[ImpresaSeccionFragmentViewModel::class.java]
    }

    private fun downloadNoticias(context: Context, id: String, page: Int) {
        // The URL is the configured url_impresa base, then the publication date, then a slash,
        // then the section id with the .xml suffix.
        val url = Utils.getDataManager(context).getConfig("url_impresa") + seccion!!.fechaPublicacion + "/" + id + ".xml"
        Log.i(TAG, "downloadNoticias() url : $url")
        val paginas: MutableList<ImpresaPagina?> = ArrayList()
        // The handler fills the local paginas list during parsing; the list is read only in
        // onXMLReady.
        val handler = PaginasEIContentHandler(paginas)
        Net.downloadXML(url, Xml.Encoding.UTF_8, handler, object : DownloadListener {
            override fun onImagesReady() {
                //No Implementado.
            }

            // Runs whether or not success is true; if nothing was parsed, every page simply gets
            // an empty article list.
            override fun onXMLReady(success: Boolean) {
                fillArticles(paginas)
                val a = activity
                if (a is ImpresaActivity) {
                    if (!Utilities.isNullorEmptyList(seccion?.paginas)) {
                        // Repeats the position update so the activity sees the section with its
                        // articles now attached.
                        a.updateSectionPosition(seccion!!, page)
                    }
                }
            }
        })
    }

    private fun fillArticles(paginas: List<ImpresaPagina?>) {
        // Pages are matched by numPag and not by position, so the order of pages in the XML does
        // not matter.
        if (seccion?.paginas != null) {
            for (pagina in seccion!!.paginas!!) {
                pagina.articulos = getArticles(paginas, pagina.numPag)
            }
        }
    }

    private fun getArticles(paginas: List<ImpresaPagina?>, numPag: Int): List<ImpresaArticulo?>? {
        // Starts as an empty list, so a page with no match in the XML gets an empty list and not
        // null.
        var articles: List<ImpresaArticulo?>? = ArrayList()
        for (pagina in paginas) {
            if (pagina != null && numPag == pagina.numPag) {
                // The first entry with the same numPag wins, and its articulos may itself be null.
                articles = pagina.articulos
                break
            }
        }
        return articles
    }

    override fun getCloseBehavior(): CloseBehavior {
        val sectionName = seccion?.nombre
        // The section name is both the paywall experience key and the value passed to the
        // ImpresaPaginaActivity notification; a null name is passed as is.
        return CloseBehavior.build(1)
            .sectionExperience(sectionName, false)
            .notifyActivity("ImpresaPaginaActivity", sectionName)
    }

    fun createDialog() {
        var isRightPageDialog = false
        // In double mode, any pager item other than the first and the one at pages/2 shows two
        // pages, so the user chooses which one to share.
        if (ImpresaPdfPagerAdapter.isDoble && viewPager?.currentItem != 0 && viewPager?.currentItem != seccion?.paginas?.size?.div(2)) {
            // Uses the companion position; for example, position 3 opens the dialog with 6 and 7.
            impresaShareDialog = ImpresaShareDialog.getInstance(position * 2, position * 2 + 1)
            impresaShareDialog?.setImpresaShareDialogListener(object : ImpresaShareDialog.ImpresaShareDialogListener {
                override fun onLeftPageSelected() {
                    // The left page of item n is page 2n-1, matching the joined-page mapping in
                    // pageListener.
                    shareDialog(if (!ImpresaPdfPagerAdapter.isDoble) position else position * 2 - 1)
                }

                override fun onRightPageSelected() {
                    shareDialog(if (!ImpresaPdfPagerAdapter.isDoble) position else position * 2)
                }
            })
            impresaShareDialog!!.show(
                childFragmentManager,
                ImpresaShareDialog::class.java.simpleName
            )
        } else {
            when {
                // The item at pages/2 shows a single last page; with 10 pages, item 5 leads to
                // sharing page 5*2-1 = 9.
                ImpresaPdfPagerAdapter.isDoble && seccion?.paginas?.let { viewPager!!.currentItem == it.size / 2 } == true -> {
                    isRightPageDialog = true
                }
            }
            when {
                isRightPageDialog -> {
                    shareDialog(position * 2 - 1)
                }
                else -> {
                    // Covers single-page mode and the first item, where the pager item equals the
                    // page index.
                    shareDialog(position)
                }
            }
        }
    }

    /**
     * The parameter shadows the companion position, so the page comes only from the caller.
     */
    fun shareDialog(position: Int) {
        val bundle = Bundle()
        // Only the page's tipowss value is put in the bundle; the share type code is 6 and the
        // callback ignores its result.
        bundle.putString("SHARE_TIPOWSS", seccion?.paginas?.get(position)?.tipowss)
        Share.getInstance(
            Utils.getShareConfigs(requireContext()),
            Utils.getShareKeys(requireContext())
        ).share(
            requireActivity(),
            bundle,
            6,
            { _: Int -> },
            null
        )
    }

    @Suppress("SameParameterValue")
    fun showAd(show: Boolean) {
        view?.let {
            // Hiding the container also stops it from loading: an ad is requested only when show
            // is true.
            it.findViewById<View>(R.id.ImpresaPdf_lyt_adContainer).visibility = if (show) View.VISIBLE else View.GONE
            if (show) downloadAdvertisement(it)
        }
    }

    private fun downloadAdvertisement(view: View?) {
        // Leaves without loading when the user profile disallows ads for type 2 or the device is
        // offline; the container keeps its current visibility.
        if (!Utils.showAdsByUserProfile(activity, 2) || !Connectivity.isOnline(requireActivity())) {
            Log.e(TAG, "Anuncios PerfilSuscriptor: NO Muestra anuncios!")
            return
        }
        if (view == null) return
        val context = view.context
        val dataManager = Utils.getDataManager(context)
        val density = Screen.getDensidad(context)
        val nexusIds = seccion!!.nexusIds
        // The config is keyed by the section's nexusIds and the numeric user group, with 0 used
        // when the group id is not a number.
        val adConfig = dataManager.getAdConfig(
            nexusIds,
            null,
            1,
            Utilities.coarseInt(Utils.getIdGrupo(context), 0),
            "impresa"
        )
        Log.i(TAG, "AdType: " + adConfig.adType)
        // adType 1 selects the AppNexus path; every other type loads the web ad path.
        val isNexus = adConfig.adType == 1

        if (adConfig.shouldShowAd(adConfig.getPlacement(context), isNexus)) {
            val adContainer = view.findViewById<ViewGroup>(R.id.ImpresaPdf_lyt_adContainer)
            // Shared close action for both ad kinds: it hides and empties the container, shrinks
            // the pager overscroll to 1 and saves the close time for impresa.
            val listener = View.OnClickListener { v ->
                val fragmentView = this@ImpresaSeccionFragment.view
                if (fragmentView != null) {
                    val closedContainer = fragmentView.findViewById<ViewGroup>(R.id.ImpresaPdf_lyt_adContainer)
                    closedContainer.visibility = View.GONE
                    closedContainer.removeAllViews()
                    val pagerAdapter = viewPager?.adapter
                    if (pagerAdapter is ImpresaPdfPagerAdapter) {
                        pagerAdapter.setOverScroll(1)
                    }
                    Utils.getDataManager(v.context)
                        .saveAdConfigTimestamp("impresa", System.currentTimeMillis())
                }
            }
            val adSection = seccion?.nombre ?: ""

            if (isNexus) {
                Log.i(TAG, "Ad AppNexus")
                // With no placements configured, the nexus path adds nothing and the container
                // keeps its height.
                if (adConfig.hasPlacements()) {
                    adConfig.setOpenExBrowser(dataManager.getConfig("ad_open_browser"))
                    val adNexus = AdvertisementNexus.getInstance(view.context, adConfig)
                    adNexus.setAdvertisementListener(object : AdvertisementNexus.AdvertisementListener {
                        override fun onAdFailed() {
                            Log.e(TAG, "onAdFailed() AdvertisementNexus rendered as nexus.")
                            // On failure only the container is hidden; the pager's overscroll is
                            // not changed.
                            adContainer.visibility = View.GONE
                        }

                        override fun onAdLoaded(advertisementNexus: AdvertisementNexus?) {
                            if (advertisementNexus != null) {
                                Log.d(
                                    TAG, "onAdLoaded() AdvertisementNexus rendered as nexus. id:" +
                                            advertisementNexus.id
                                )
                            } else {
                                Log.d(TAG, "onAdLoaded() AdvertisementNexus rendered as nexus. id:null")
                            }
                            if (!menuVisible) {
                                if (viewPager!!.adapter is ImpresaPdfPagerAdapter && advertisementNexus != null) {
                                    // The overscroll is the ad height minus the part covered by
                                    // the close button, so the last part of the page is not hidden
                                    // behind the ad.
                                    val adHeight =
                                        advertisementNexus.getAdHeight(adContainer.measuredWidth) - advertisementNexus.getButtonOverlap()
                                    (viewPager!!.adapter as ImpresaPdfPagerAdapter?)?.setOverScroll(adHeight)
                                }
                            }
                        }
                    })
                    adNexus.setCloseListener(listener)
                    // Any earlier nexus ad in the container is destroyed before the new one is
                    // added.
                    AdvertisementNexus.destroyNexus(adContainer)
                    // The container takes the ad's height for the current width before the ad view
                    // is added.
                    adContainer.layoutParams.height = adNexus.getAdHeight(adContainer.measuredWidth)
                    adContainer.addView(adNexus)
                }
            } else {
                Log.i(TAG, "Ad legacy or Promo.")
                val isSiempreVisible = adConfig.isSiempreVisible
                // Converts pixels to dp for the ad URL; for example, 1080 px at density 3.0 gives
                // 360.
                val deviceWidth = (Screen.getWidth(context) / density).toInt()
                val deviceHeight = (Screen.getHeight(context) / density).toInt()
                var adUrl = adConfig.url
                adUrl = Utils.processAdUrl(view.context, adUrl, deviceWidth, deviceHeight, adSection, null)
                val ignorar = Utils.getDataManager(context).getConfig("ignore_domains")
                val adListener: ADListener = object : ADListener {
                    override fun onADSuccess(advert: BaseAdvertisement) {
                        val view1 = this@ImpresaSeccionFragment.view
                        if (view1 != null) {
                            val layAdContainer = view1.findViewById<RelativeLayout>(R.id.ImpresaPdf_lyt_adContainer)
                            // Empties both the container and the ad's previous parent, since a
                            // view can only have one parent when it is added.
                            layAdContainer.removeAllViews()
                            val vp = advert.viewParent
                            vp?.let { (vp as ViewGroup).removeAllViews() }
                            layAdContainer.addView(advert.view)
                            if (isSiempreVisible) {
                                val adParams = (advert as Advertisement).layoutParams as RelativeLayout.LayoutParams
                                // Centering is applied only to always-visible ads, whose container
                                // has a fixed configured height.
                                adParams.addRule(RelativeLayout.CENTER_IN_PARENT)
                            }
                        }
                    }

                    override fun refreshView(advert: BaseAdvertisement) {
                        val view1 = this@ImpresaSeccionFragment.view
                        if (view1 != null) {
                            val layAdContainer = view1.findViewById<RelativeLayout>(R.id.ImpresaPdf_lyt_adContainer)
                            if (layAdContainer.childCount > 0 && layAdContainer.getChildAt(0) is Advertisement) {
                                if (!menuVisible) {
                                    val htmlAd = layAdContainer.getChildAt(0) as Advertisement
                                    // The web ad reports its size in dp; at density 2.0 a height
                                    // of 50 becomes 100 px, and the container gets 12 dp more, 124
                                    // px.
                                    val htmlAdHeight = (advert.htmlHeight * density).toInt()
                                    val adContainerHeight = (htmlAdHeight + (12 * density)).toInt()
                                    // A height of zero means the ad has no content yet, so no
                                    // sizes change, but a layout pass is still requested.
                                    if (htmlAdHeight > 0) {
                                        (advert as Advertisement).layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                                        htmlAd.setDimens((advert.htmlWidth * density).toInt(), htmlAdHeight)
                                        // Always-visible ads keep their fixed container, so only
                                        // the other ads grow the container and the pager
                                        // overscroll to fit.
                                        if (!isSiempreVisible) {
                                            layAdContainer.layoutParams.height = adContainerHeight
                                            layAdContainer.visibility = View.VISIBLE
                                            val pagerAdapter = viewPager?.adapter
                                            if (pagerAdapter is ImpresaPdfPagerAdapter) {
                                                pagerAdapter.setOverScroll(htmlAdHeight)
                                            }
                                        }
                                    }
                                    layAdContainer.requestLayout()
                                }
                            }
                        }
                    }
                }
                val customWebViewClient = CustomWebViewClient()
                val ad: Advertisement = Advertisement.getInstance(context, adUrl, adConfig, adListener, ignorar, false, customWebViewClient)
                ad.setCloseListener(listener)
                // Always-visible ads reserve their configured height right away; the others start
                // at zero height and grow in refreshView.
                if (isSiempreVisible) {
                    val adContainerHeight = adConfig.getAdContainerHeight(context)
                    adContainer.layoutParams.height = adContainerHeight
                    val pagerAdapter = viewPager?.adapter
                    if (pagerAdapter is ImpresaPdfPagerAdapter) {
                        pagerAdapter.setOverScroll(adContainerHeight)
                    }
                } else {
                    adContainer.layoutParams.height = 0
                }
                // The ad view starts at zero height until refreshView sets it to wrap its content.
                ad.layoutParams.height = 0
            }
            // In debug mode an indicator is always attached; otherwise it appears only for
            // non-promo ads with a URL and only when the adtag config equals 1.
            if (GI.DEBUG_MODE_ENABLED) {
                AdConfig.attachIndicator(true, adConfig.adType, adContainer)
            } else {
                val isGoogleAds = !Utilities.isNullorEmpty(adConfig.url) && !adConfig.url!!.lowercase(Locale.getDefault()).contains("promos.htm")
                if (isGoogleAds && Utilities.coarseInt(dataManager.getConfig("adtag"), 0) == 1) {
                    AdConfig.attachAdIndicator(adConfig.adType, adContainer, 0)
                }
            }
        }
    }

    /**
     * A null section name gives the text EI:null, following Kotlin string concatenation.
     */
    override fun trialContentId(): String = "EI:" + seccion?.nombre

    /**
     * Sends analytics and updates the activity each time the user lands on a new pager item.
     */
    private val pageListener: ViewPager2.OnPageChangeCallback = object : ViewPager2.OnPageChangeCallback() {
        override fun onPageSelected(position: Int) {
            // Stores the raw pager item; onPause turns it into a page index only when the fragment
            // pauses.
            Companion.position = position
            if (activity !is ImpresaActivity) return
            // Maps item to page in joined mode: item 0 is page 0 and item 3 is page (3-1)*2+1 = 5;
            // otherwise the item is the page.
            val p = if (isPaginasUnidas) if (position == 0) 0 else (position - 1) * 2 + 1 else Companion.position
            val a = activity as ImpresaActivity
            a.updateSectionPosition(seccion!!, p)
            val pagina = seccion!!.paginas!![p]
            val numeroPagina = pagina.numPag
            // Unlike the hit in loadSeccion, these values are quoted and use the page's own numPag
            // instead of the index plus one.
            val tagsEI = "&grcd1='eipagina:" + numeroPagina + "'" +
                    "&grcd2='eiseccion:" + seccion!!.nombre + "'" +
                    "&grcd3='eidate:" + Utilities.dateFormatter("yyyyMMdd", "yyyy-MM-dd hh:mm:ss", seccion!!.fechaPublicacion) + "'" +
                    "&grcd4='eipdf:" + pagina.urlPDF
            val siteId: String = if (seccion!!.siteIndex != null) {
                Utils.getDataManager(activity).getCXSitesId(seccion!!.siteIndex)
            } else {
                Utils.getDataManager(activity).getConfig("CX_SITEGROUP_ID")
            }
            val trackId = Utils.getModulo(context, "EIPagina")!!
            // The InfoStats hit carries the page's own id, publication date and free flag, not the
            // section's.
            InfoStats3.sendInfoStat(activity!!, trackId, pagina.is3Idfp, pagina.is3FechaPub, pagina.isLibre, tagsEI)
            GRCxense.sendCXenseHit(
                Utils.getDataManager(activity).getConfig("CX_USER"),
                "api&user&CXENSE_API_KEY",
                siteId, pagina.urlCanonica,
                Utilities.getReffpUser(activity),
                Utils.getIdGrupo(context!!)
            )
        }

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {} //No implementado
        override fun onPageScrollStateChanged(state: Int) {} //No implementado
    }

    companion object {
        /**
         * Shared by every instance and kept for the life of the process, so it carries the current
         * page across fragment recreation.
         */
        internal var position = 0
        const val TAG = "ImpresaSeccionFragment"

        fun getInstance(seccion: ImpresaSeccion?): ImpresaSeccionFragment {
            val fragment = ImpresaSeccionFragment()
            // Stored only on this instance; initViewModel passes it to the ViewModel so it
            // outlives recreation.
            fragment.seccion = seccion
            return fragment
        }

        @JvmStatic
        fun setPosition(pos: Int) {
            // A negative value keeps the current position, and the resulting position is always
            // forwarded to EdicionImpresaFragment.
            position = if (pos < 0) position else pos
            EdicionImpresaFragment.setPageSelected(position)
        }
    }
}
