/*
 * Shows one news or opinion article in a detail screen, building its header, media pager, body,
 * inline ads, related-article rails and a comment section. onCreateView reads the arguments,
 * inflates the article's own layout and calls buildUI. A partial article is first downloaded as
 * JSON, and buildUI runs when it arrives. The body is split into text segments with embedded HTML
 * blocks and ad views placed between them at character offsets. Comments load in two requests: a
 * count request whose listener fetches the first page, which then reaches onXMLReady. A floating
 * ad container in the activity is shown when a page is selected and hidden after a delay. Scroll,
 * touch and app-bar listeners trigger the paywall check; onResume attaches them and onPause
 * detaches them.
 */
package com.tallevel.cancha.fragments

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.util.Base64
import android.util.TypedValue
import android.util.Xml
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.AnimationUtils
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputLayout
import com.tallevel.cancha.MainActivity
import com.tallevel.cancha.R
import com.tallevel.cancha.activities.ComentariosActivity
import com.tallevel.cancha.activities.DetailActivity
import com.tallevel.cancha.activities.GalleryActivity
import com.tallevel.cancha.activities.MediaActivity
import com.tallevel.cancha.activities.ReportarComentarioActivity
import com.tallevel.cancha.adapters.PrimePagerAdapter
import com.tallevel.cancha.adapters.RelacionadosAdapter
import com.tallevel.cancha.adapters.RielAdapter
import com.tallevel.cancha.adapters.SimpleThumbAdapter
import com.tallevel.cancha.clients.CustomWebViewClient
import com.tallevel.cancha.database.DatabaseManager
import com.tallevel.cancha.interfaces.OnOverScrollChangedListener
import com.tallevel.cancha.objects.Articulo
import com.tallevel.cancha.objects.ArticuloBase
import com.tallevel.cancha.objects.ArticuloOpinion
import com.tallevel.cancha.objects.ArticuloParcial
import com.tallevel.cancha.objects.ArticuloRel
import com.tallevel.cancha.objects.ArticuloRiel
import com.tallevel.cancha.objects.ArticuloVideo
import com.tallevel.cancha.objects.ArticuloWeb
import com.tallevel.cancha.objects.Comentario
import com.tallevel.cancha.objects.ComentariosAgregar
import com.tallevel.cancha.objects.ComentariosCantidad
import com.tallevel.cancha.objects.Galeria
import com.tallevel.cancha.objects.MediaElement
import com.tallevel.cancha.parsers.ComentarioAgregadoContentHandler
import com.tallevel.cancha.parsers.ComentariosCantidadContentHandler
import com.tallevel.cancha.parsers.ComentariosContentHandler
import com.tallevel.cancha.parsers.WsNoticiasParser
import com.tallevel.cancha.utils.GI
import com.tallevel.cancha.utils.HtmlStyler
import com.tallevel.cancha.utils.ImageGetter
import com.tallevel.cancha.utils.IncludesComparator
import com.tallevel.cancha.utils.Prefs
import com.tallevel.cancha.utils.Utils
import com.tallevel.cancha.utils.Utils.dpToPx
import com.tallevel.cancha.utils.Utils.fromHtml
import com.tallevel.cancha.utils.Utils.getDataManager
import com.tallevel.cancha.utils.Utils.getIdGrupo
import com.tallevel.cancha.utils.Utils.getShareConfigs
import com.tallevel.cancha.utils.Utils.getShareContent
import com.tallevel.cancha.utils.Utils.getShareKeys
import com.tallevel.cancha.utils.Utils.parseInt
import com.tallevel.cancha.utils.Utils.processAdUrl
import com.tallevel.cancha.views.CustomCoordinatorLayout
import com.tallevel.grdroid.ads.ADListener
import com.tallevel.grdroid.ads.AdConfig
import com.tallevel.grdroid.ads.Advertisement
import com.tallevel.grdroid.ads.AdvertisementNexus
import com.tallevel.grdroid.ads.BaseAdvertisement
import com.tallevel.grdroid.cierre.Cierre
import com.tallevel.grdroid.cierre.CierreApp
import com.tallevel.grdroid.cierre.paywall.CierreFragment
import com.tallevel.grdroid.cierre.paywall.CloseBehavior
import com.tallevel.grdroid.cierre.paywall.TrialMgr
import com.tallevel.grdroid.conexion.Net
import com.tallevel.grdroid.customwebview.WebviewActivity
import com.tallevel.grdroid.interfaces.DownloadListener
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.net.Downloader
import com.tallevel.grdroid.net.JsonDownloader
import com.tallevel.grdroid.objects.Indexable
import com.tallevel.grdroid.utilerias.Connectivity
import com.tallevel.grdroid.utilerias.Screen
import com.tallevel.grdroid.utilerias.Utilities
import com.tallevel.grdroid.utilerias.Utilities.Companion.coarseInt
import com.tallevel.grdroid.utilerias.Utilities.Companion.getReffpUser
import com.tallevel.grdroid.utilerias.Utilities.Companion.isActivityAlive
import com.tallevel.grdroid.utilerias.Utilities.Companion.isNullorEmpty
import com.tallevel.grdroid.utilerias.Utilities.Companion.isNullorEmptyList
import com.tallevel.grdroid.utilerias.Utilities.Companion.loadImage
import com.tallevel.grdroid.utilerias.Utilities.Companion.showCustomToast
import com.tallevel.grshare.Share
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.Arrays
import java.util.Calendar
import java.util.regex.Pattern

/**
 * Fragmento que despliega el detalle del artículo llamado desde PagerDetailFragment
 */
class DetailFragment : CierreFragment(), View.OnClickListener, DownloadListener, ADListener {

    //= Vistas ========================================================================
    private var chkSaveUser: CheckBox? = null
    /**
     * Comment form fields, assigned in setupComentarios and read by isComentarioValido and
     * enviarComentario; they stay null when the layout has no comment form.
     */
    private var etNombre: EditText? = null
    private var etCorreo: EditText? = null
    private var etLocalidad: EditText? = null
    private var etComentario: EditText? = null
    /**
     * Pager counter in "position/total" form; setupPrime sets it to "1/n" and updatePrimePosition
     * rewrites it on each page change.
     */
    private var txtCountPrime: TextView? = null
    /**
     * This container belongs to the hosting activity's layout, not to this view tree; onCreateView
     * finds it there, onStop empties it and onDestroy drops the reference.
     */
    private var adContainer: LinearLayout? = null

    //= Listas ========================================================================
    private val listComentarios: MutableList<Comentario> = ArrayList()

    //= Objetos ========================================================================
    private var articuloBase: ArticuloBase? = null
    /**
     * Filled by ComentarioAgregadoContentHandler while the submit response is parsed;
     * insertarComentarioListener reads its estatus, vetado and palabrotas.
     */
    private var comentariosAgregar: ComentariosAgregar? = null
    /**
     * Filled by ComentariosCantidadContentHandler during the count request; commentsListener reads
     * the total and whether the write area is enabled.
     */
    private var comsCant: ComentariosCantidad? = null
    private var recyclerPrime: RecyclerView? = null
    private var appBarLayout: AppBarLayout? = null
    /**
     * Set in setupPrime. When called, a tap on a pager image moves the chevrons, thumbnail
     * selection and counter to that position.
     */
    var ipListener: PrimePagerAdapter.ImagePagerListener? = null
    /**
     * Created lazily by getScrollListener, so every caller receives the same instance.
     */
    private var scrollChangeListener: OnOverScrollChangedListener? = null

    //= Tipos basicos =================================================================
    private var scrWidth = 0
    private var scrHeight = 0
    /**
     * Shorter screen side in pixels, set in init; related items are scrMinSide / numRelatedVisible
     * wide, and thumbnails scrMinSide / 2.5.
     */
    private var scrMinSide = 0
    /**
     * Card width written by calcularAnchoArticulo: either MATCH_PARENT (a negative constant) or a
     * pixel width. buildUI treats a negative value as "fills the screen".
     */
    private var anchoArticulo = 0
    private var mainPadding = 0
    /**
     * Total horizontal margin and padding around the body, computed in init; buildUI subtracts it
     * once from maxWidth so text never exceeds the 600dp column.
     */
    private var mainMarginSize = 0
    private var cardMargin = 0
    /**
     * Pixel height of the title area: screen height times a proportion picked by device and
     * orientation; setupPrime subtracts it from the height available to media.
     */
    private var titleProportion = 0
    /**
     * Height in pixels of the detail_lyt_air spacer; buildUI applies it, and the overscroll
     * listener updates it live.
     */
    private var overScroll = 0
    private var adPaddingTop = 0
    private var adPaddingBottom = 0
    /**
     * Starts as 600dp in pixels in onCreateView and is reduced by mainMarginSize in buildUI; it
     * caps the width of body TextViews and the centred title block.
     */
    private var maxWidth = 0
    private var idPortada = 0
    /**
     * Offset restored once, on the first pre-draw after the view is built (non-opinion articles
     * only).
     */
    private var scrollPosition = 0
    private var nombreSeccion: String? = null
    /**
     * Nesting level of detail screens opened on top of each other; compared with
     * detail_max_depth_level and passed on when a related item is opened.
     */
    private var depthLevel = 0
    private var isLandscape = false
    private var isTablet = false
    private var isDimensSet = false
    /**
     * When true and the article allows it, onCreateView asks CloseBehavior for a trial, and
     * getCloseBehavior logs the article.
     */
    private var requestTrial = false
    /**
     * Chevrons and counter show when there is more than one media item; the thumbnail rail shows
     * from MIN_ITEMS_TO_SHOW_RIEL items up.
     */
    private var primeChevronVisible = false
    private var primeRielVisible = false
    /**
     * Set once the coordinator's scroll check fires; getCloseBehavior only logs it.
     */
    private var disableLeftRight = false
    /**
     * Mirrors the paywall's "disable swipe" state; while true, the app-bar offset listener does
     * not run the paywall check.
     */
    private var disableSwipeWhenClosed = false
    /**
     * isFirstRel and index are forwarded to DetailActivity.onPageChanged once a deferred related
     * article has loaded.
     */
    private var isFirstRel = false
    private var index = 0
    private var dbm: DatabaseManager? = null

    //= Configs =======================================================================
    private var timeHideAd = 0L
    /**
     * Ad configs for this section, loaded by downloadAdConfigs; getConfig dereferences the list,
     * so downloadAdConfigs must run before buildAdvertisement.
     */
    private var adConfigs: List<AdConfig>? = null
    /**
     * True when depthLevel has reached the configured maximum; addRiel and addRielCxense then add
     * nothing, so no deeper navigation is offered.
     */
    var maxDepthReached = false
    /**
     * Set true in onCreateView and false after the first pager page selection.
     */
    private var recent = false
    /**
     * Related items that fit across the short side: 1.5 on phones and 2.5 on tablets, so a 1080 px
     * phone gives 720 px items.
     */
    private var numRelatedVisible = 0.0

    private var ccl: CustomCoordinatorLayout? = null

    /**
     * Set true on each touch of the scroll view and reset once a scroll or drag has triggered the
     * paywall check, so one gesture causes at most one check.
     */
    private var userScroll = false
    /**
     * tempY is the raw Y of the first recorded touch, with 0 meaning none yet; lastY is the
     * latest. checkScrollOnTouch compares the two.
     */
    private var lastY = 0
    private var tempY = 0

    //= Limites de caracteres de los comentarios ======================================
    private val DEFAULT_MAX_CHARS_COMMENT = 500
    private val DEFAULT_MAX_CHARS_COMMENT_NAME = 50
    private val DEFAULT_MAX_CHARS_COMMENT_LOCATION = 20
    /**
     * maxCharsComment is read live by the text watcher and by validation.
     */
    private var maxCharsComment = 500
    private var maxCharsLocation = 20
    private var maxCharsName = 50

    /**
     * Returns the loaded article behind an ArticuloParcial, so this can be null until the deferred
     * download completes, even when articuloBase is set.
     */
    val articulo: ArticuloBase?
        get() {
            var art = articuloBase
            if (art is ArticuloParcial) {
                art = art.getArticulo()
            }
            return art
        }

    /**
     * The clicked view's tag holds the article, set in buildUI; the type code picks the action: 3
     * gallery, 2 video, 7 web page. Other types do nothing.
     */
    private fun onClickCover(v: View) {
        val art = v.tag as ArticuloBase
        when (art.tipo) {
            3 -> GalleryActivity.open(v.context, art as Galeria, 0)
            2 -> MediaActivity.openVideo(context, (art as ArticuloVideo).video)
            7 -> {
                // Check si tiene premium el usuario y muestra WV externo si es libre
                var isLibre = if (CloseBehavior.isRegistered(context)) articuloBase?.isLibreReg == true else false
                if (!isLibre) {
                    isLibre = if (articuloBase?.isLibre == true) true else "1" == CierreApp.getStatusNavegacion()
                }
                // Utilities.addUrlParams appends app parameters before WebviewActivity opens the
                // page with the computed free flag.
                val urlWebview = Utilities.addUrlParams(v.context, (art as ArticuloWeb).clickUrl!!)
                WebviewActivity.openWeb(urlWebview, v.context, art.titulo, isLibre)
            }
        }
    }

    /**
     * Persists the checkbox state. If a name is typed, it also stores that name when checked, or
     * an empty string when unchecked; an empty name field leaves the stored name untouched.
     */
    private fun onClickCheckbox(v: View) {
        Prefs.setCheckUserComments(v.context, chkSaveUser != null && chkSaveUser!!.isChecked)
        if (chkSaveUser != null) {
            chkSaveUser!!.isChecked = chkSaveUser!!.isChecked
        }
        if (!isNullorEmpty(etNombre?.text?.toString())) {
            Prefs.setUserComments(v.context, if (chkSaveUser != null && chkSaveUser!!.isChecked) etNombre!!.text.toString() else "")
        }
    }

    /**
     * Inflates one horizontal related-article rail and appends it to container_riel. It returns
     * without adding anything when there is no array or the depth limit is reached.
     */
    private fun addRiel(
        rootView: View,
        titulo: String?,
        pleca: String?,
        plecaImg: String?,
        arrArtRel: Array<ArticuloRel>?,
        bkgColor: Int,
        viewType: Int,
        showPleca: Boolean = false
    ) {
        if (arrArtRel == null || maxDepthReached) {
            return
        }
        // viewType 1 rails get a fixed 300dp height and white header text; other types keep the
        // layout's height.
        val height = dpToPx(300.0, rootView.context)
        val lyt = rootView.findViewById<LinearLayout>(R.id.container_riel)
        val view = LayoutInflater.from(rootView.context).inflate(R.layout.riel_relacionados, lyt, false)
        val txtTitulo = view.findViewById<TextView>(R.id.txt_riel_title)
        txtTitulo.text = titulo ?: ""
        txtTitulo.visibility = if (titulo != null) View.VISIBLE else View.GONE
        val txtPleca = view.findViewById<TextView>(R.id.txt_riel_pleca)
        txtPleca.text = pleca ?: ""
        txtPleca.visibility = if (pleca != null) View.VISIBLE else View.GONE
        if (viewType == 1) {
            view.layoutParams.height = height
            txtPleca.setTextColor(ContextCompat.getColor(rootView.context, R.color.white))
        }
        // A transparent colour means "keep the layout background", so only non-transparent colours
        // are applied to both header and rail.
        if (bkgColor != Color.TRANSPARENT) {
            txtPleca.setBackgroundColor(bkgColor)
            view.setBackgroundColor(bkgColor)
        }
        // Items are scrMinSide / numRelatedVisible wide, so a phone shows one and a half items and
        // hints that the rail scrolls.
        val adapter = RelacionadosAdapter(
            ArrayList(listOf(*arrArtRel)),
            (scrMinSide / numRelatedVisible).toInt(),
            viewType,
            pleca,
            plecaImg,
            showPleca,
            object : RelacionadosAdapter.OnItemClickListener {
                // Only a DetailActivity host reacts. A position equal to the list size is treated
                // as a tap on the rail header and opens the opinion cover; any other position
                // opens the list on top at the current depth.
                override fun onItemClick(ctx: Context?, lstArticulos: List<ArticuloBase>, pos: Int, idPortada: Int) {
                    val activity = activity
                    if (activity is DetailActivity) {
                        //Verifica si se le ha dado click a la pleca del riel
                        if (lstArticulos != null && lstArticulos.size == pos) {
                            openPortadaOpinion();
                        } else {
                            activity.openOnTop(lstArticulos, pos, idPortada, depthLevel)
                        }
                    }
                }
            })
        val rvRelacionados = view.findViewById<RecyclerView>(R.id.rv_relacionados)
        rvRelacionados.adapter = adapter
        rvRelacionados.layoutManager = LinearLayoutManager(rootView.context, RecyclerView.HORIZONTAL, false)
        rvRelacionados.setHasFixedSize(true)
        lyt.addView(view)
    }

    /**
     * Adds a rail whose items RielAdapter loads from a widget id and canonical URL; it needs both
     * values non-empty and the depth limit not reached.
     */
    private fun addRielCxense(rootView: View, cxWidget: String?, cannonicalUrl: String?) {
        if (maxDepthReached) return
        if (!isNullorEmpty(cxWidget) && !isNullorEmpty(cannonicalUrl)) {
            // The container height is 250dp. Item minimum height is that width divided by 0.66: at
            // density 2, 500 px becomes 757 px.
            val minWidth = dpToPx(250.0, rootView.context)
            val minHeight = (minWidth / 0.66).toInt()
            val inflater = LayoutInflater.from(rootView.context)
            val lyt = rootView.findViewById<LinearLayout>(R.id.container_riel)
            val vwContainer = inflater.inflate(R.layout.riel_cxense, lyt, false) as ViewGroup
            vwContainer.layoutParams.height = minWidth // height
            val rvItem = vwContainer.findViewById<RecyclerView>(R.id.rv_item)
            val articuloRiel = ArticuloRiel()
            articuloRiel.widgetId = cxWidget
            articuloRiel.cannonicalUrl = cannonicalUrl
            val rielAdapter = RielAdapter(lyt, articuloRiel, minHeight, onItemClickListener, false)
            rvItem.adapter = rielAdapter
            rvItem.layoutManager = LinearLayoutManager(rootView.context, RecyclerView.HORIZONTAL, false)
            lyt.addView(vwContainer)
        }
    }

    /**
     * Builds one inline ad for the body and returns a RelativeLayout wrapper. The width is 600dp
     * minus margins, capped at the device width. At density 3 with 150 px margins, that is 1800 -
     * 150 = 1650, capped to a 1080 px screen, so 360dp goes into the ad URL.
     */
    private fun buildAdvertisement(c: Context, adConfig: AdConfig, categoria: String): RelativeLayout {
        // ancho maximo = MIN(600dp - margenes, anchoDispositivo)
        var width = (600 * Screen.getDensidad(c)).toInt() - mainMarginSize
        val anchoDispositivo = Screen.getWidth(c)
        if (anchoDispositivo <= width) width = anchoDispositivo
        val adWidthDp = (width / Screen.getDensidad(c)).toInt()
        val adUrl = processAdUrl(c, adConfig.url, adWidthDp, 0, nombreSeccion, categoria)
        if (dbm == null) {
            dbm = getDataManager(c)
        }
        // Resolves the concrete config for this placement from the database, using the Nexus
        // indexes, processed URL, type and group id.
        val adConfig1 = dbm!!.getAdConfig(adConfig.arrNexusIndex, adUrl, adConfig.adType, coarseInt(getIdGrupo(c), 0))
        Log.i(TAG, "AdType: " + adConfig1.adType)
        // Marks the config as an in-body ad, as opposed to the floating "emergente" position.
        adConfig1.posicion = "adinclude"
        val rootLyt = RelativeLayout(c)
        val rooLyt_lp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        rooLyt_lp.gravity = Gravity.CENTER_HORIZONTAL
        rootLyt.layoutParams = rooLyt_lp
        // Type 1 uses AdvertisementNexus. If it has no placements, the wrapper is returned empty.
        if (adConfig1.adType == 1) {
            Log.i(TAG, "Ad nexus")
            if (adConfig1.hasPlacements()) {
                adConfig1.isOpenExBrowser = "1" == dbm!!.getConfig("ad_open_browser")
                val adNexus = AdvertisementNexus.getInstance(c, adConfig1)
                // The "adnexus" tag lets onDestroyView find and destroy every inline Nexus ad.
                adNexus.tag = "adnexus"
                adNexus.setAdvertisementListener(object : AdvertisementNexus.AdvertisementListener {
                    override fun onAdLoaded(advertisementNexus: AdvertisementNexus?) {
                        adNexus.visibility = View.VISIBLE
                    }

                    override fun onAdFailed() {
                        adNexus.visibility = View.GONE
                    }
                })
                adNexus.layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
                val pl = adConfig1.getPlacement(c)!!
                val phDp = (pl.height * Screen.getDensidad(c)).toInt()
                // Caps the width so the placement keeps its aspect ratio once paddings are added.
                // A 300x250 placement at density 3 gives 750 px tall, and 750 * 1.2 = 900 px
                // maximum width.
                val maxWidthPl = ((phDp + adPaddingTop + adPaddingBottom) * (pl.width.toDouble() / pl.height)).toInt()
                if (width > maxWidthPl) width = maxWidthPl
                rootLyt.layoutParams.width = width
                // Wrapper height is the ad's own height for the final width plus the configured
                // top and bottom paddings.
                rootLyt.layoutParams.height = adNexus.getAdHeight(width) + adPaddingTop + adPaddingBottom
                rootLyt.addView(adNexus)
            }
        } else {
            Log.i(TAG, "Ad legacy")
            if (dbm == null) {
                dbm = getDataManager(c)
            }
            val ignoreDomains = dbm!!.getConfig("ignore_domains")
            // Legacy ads use an HTML view. refreshView sizes it from the reported HTML dimensions
            // scaled by density and applies paddings only when the height is positive, so an empty
            // ad collapses without padding.
            val adGral = Advertisement.getInstance(c, adUrl, adConfig, object : ADListener {
                override fun onADSuccess(advert: BaseAdvertisement) {}
                override fun refreshView(advert: BaseAdvertisement) {
                    val adView = advert.view
                    val density = Screen.getDensidad(adView.context).toDouble()
                    val height = (advert.htmlHeight * density).toInt()
                    if (height > 0) {
                        advert.view.layoutParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT
                    }
                    advert.setDimens((advert.htmlWidth * density).toInt(), height)
                    adView.layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT
                    adView.parent.requestLayout()
                    val vg = advert.viewParent as ViewGroup?
                    if (vg != null) {
                        if (height > 0) {
                            vg.setPadding(0, adPaddingTop, 0, adPaddingBottom)
                        } else {
                            vg.setPadding(0, 0, 0, 0)
                        }
                    }
                }
            }, ignoreDomains, false, CustomWebViewClient())
            rootLyt.addView(adGral)
            // Zero height keeps the legacy ad invisible until refreshView reports its real size.
            adGral.view.layoutParams.height = 0
            (adGral.layoutParams as RelativeLayout.LayoutParams).addRule(RelativeLayout.ALIGN_PARENT_TOP)
            (adGral.layoutParams as RelativeLayout.LayoutParams).addRule(RelativeLayout.CENTER_HORIZONTAL)
        }
        // Debug builds always attach an indicator. Otherwise the ad label appears only for
        // non-promo URLs when the adtag config equals 1.
        if (GI.DEBUG_MODE_ENABLED) {
            AdConfig.attachIndicator(true, adConfig1.adType, rootLyt)
        } else {
            val showAdIndicator = !isNullorEmpty(adConfig1.url) && !adConfig1.url!!.lowercase()
                .contains("promos.htm") && coarseInt(dbm!!.getConfig("adtag"), 0) == 1
            if (showAdIndicator) {
                AdConfig.attachAdIndicator(adConfig1.adType, rootLyt, 60)
            }
        }
        return rootLyt
    }

    /**
     * Builds the floating ad shown in the activity's container for the "emergente" position. The
     * offline check applies only while the activity is alive. The container is emptied before any
     * early return, so a stale ad never remains.
     */
    private fun buildAdvertisement(context: Context) {
        if (isActivityAlive(activity) && !Connectivity.isOnline(requireActivity())) {
            return
        }
        if (adContainer != null) {
            adContainer!!.removeAllViews()
        }
        // getConfig needs adConfigs, which downloadAdConfigs loads earlier in onCreateView.
        val ad = getConfig("emergente") ?: return
        if (adContainer != null) {
            // ad_use_legacy "1" forces the HTML ad path even when Nexus placements exist.
            val useLegacy = "1" == getDataManager(adContainer!!.context).getConfig("ad_use_legacy")
            val adConfig = dbm!!.getAdConfig(ad.arrNexusIndex, ad.url, getIdGrupo(adContainer!!.context))
            adConfig.posicion = ad.posicion
            if (ad.tiempo != 0) {
                // tiempo is in seconds: 5 becomes 5000 ms. Zero keeps the value from
                // downloadAdConfigs.
                timeHideAd = ad.tiempo * 1000.toLong()
            }
            // Cleared here and set again by the load callbacks once the ad has a size.
            isDimensSet = false

            // Aplica timeout para mostrar el anuncio de nuevo y cerrarlo al momento
            if (noAd) {
                // noAd and closedTime live in the companion object, so a closed ad stays
                // suppressed across instances. With caducidad 60 and a close at time T, it stays
                // hidden until T + 60000 ms; caducidad 0 lifts it immediately.
                noAd = if (ad.caducidad == 0 || closedTime + ad.caducidad * 1000L < System.currentTimeMillis()) false else true
            }
            if (!noAd && adConfig.shouldShowAd(adConfig.getPlacement(adContainer!!.context), !useLegacy)) {
                if (adConfig.hasPlacements() && !useLegacy) {
                    adConfig.setOpenExBrowser(dbm!!.getConfig("ad_open_browser"))
                    adContainer!!.visibility = View.VISIBLE
                    val adNexus = AdvertisementNexus.getInstance(adContainer!!.context, adConfig)
                    adNexus.setAdvertisementListener(object : AdvertisementNexus.AdvertisementListener {
                        override fun onAdLoaded(advert2: AdvertisementNexus?) {
                            isDimensSet = true
                            // After a Nexus ad loads, hiding is scheduled on the main thread after
                            // timeHideAd.
                            CoroutineScope(Dispatchers.Main).launch { postHideAdContainer() }
                        }
                        override fun onAdFailed() {}
                    })
                    adNexus.setCloseListener(closeListener)
                    // Nexus height is derived from the container's measured width.
                    adContainer!!.layoutParams.height = adNexus.getAdHeight(adContainer!!.measuredWidth)
                    adContainer!!.addView(adNexus)
                } else {
                    adContainer!!.removeAllViews()
                    val c = adContainer!!.context
                    // The legacy ad URL receives the screen height and container width in dp; an
                    // empty section name is sent as "portada".
                    val screeHeightDp = (Screen.getHeight(c) / Screen.getDensidad(c)).toInt()
                    val adWidthDp = (adContainer!!.measuredWidth / Screen.getDensidad(c)).toInt()
                    val seccion = if (isNullorEmpty(nombreSeccion)) "portada" else nombreSeccion
                    val adUrl = processAdUrl(c, adConfig.url, adWidthDp, screeHeightDp, seccion, null)
                    val ignoreDomains = getDataManager(c).getConfig("ignore_domains")
                    // This fragment is the ADListener, so onADSuccess and refreshView resize the
                    // container when the HTML ad reports its size.
                    val adGral = Advertisement.getInstance(c, adUrl, adConfig, this, ignoreDomains, false, CustomWebViewClient())
                    adGral.setCloseListener(closeListener)
                    // The container starts at zero height, hiding the legacy ad until
                    // resizeAdvertisement gives it a height.
                    adContainer!!.layoutParams.height = 0
                    adContainer!!.addView(adGral)
                }
            }
        }
    }

    /**
     * Builds the rail for an article's extras, placed inside the body by setupContent. Its height
     * is 80% of the item width: 720 px items give a 576 px rail.
     */
    private fun buildRiel(inflater: LayoutInflater, container: ViewGroup, extras: MutableList<ArticuloBase>): View {
        val itemWidth = (scrMinSide / numRelatedVisible).toInt()
        val lytMain = inflater.inflate(R.layout.layout_article_extras, container, false) as RelativeLayout
        // A single extra gets a recycler exactly one item wide instead of full width.
        val isSingleElement = if (extras.size == 1) true else false

        // Si es single ponemos el mismo alto que los riels
        val itemHeight = itemWidth
        // The summary beside the rail shows text only for a single extra in landscape or on
        // tablets.
        val singleLandscape = isSingleElement && (isLandscape || isTablet)
        val rvExtras = lytMain.findViewById<RecyclerView>(R.id.recycler_extras)
        val adapter = RielAdapter(itemWidth, inflater.context, extras, false, idPortada, onItemClickListener, false)
        rvExtras.layoutManager = LinearLayoutManager(inflater.context, RecyclerView.HORIZONTAL, false)
        rvExtras.layoutParams.width = if (isSingleElement) itemWidth else RelativeLayout.LayoutParams.MATCH_PARENT
        rvExtras.layoutParams.height = (itemHeight * 0.8).toInt()
        rvExtras.adapter = adapter

        // summary
        val txtSummary = lytMain.findViewById<TextView>(R.id.txt_detail_extra_summary)
        // The first extra supplies the summary; the list is expected to be non-empty.
        val extraMain: ArticuloBase? = extras[0]
        val summary = extraMain?.resumen
        if (isNullorEmpty(summary)) {
            txtSummary.visibility = View.GONE
        } else {
            // Outside the single-landscape case the summary view stays but gets zero width and
            // empty text; it is hidden only when there is no summary.
            txtSummary.layoutParams.width = if (singleLandscape) itemWidth else 0
            txtSummary.text = if (singleLandscape) summary else ""
        }
        return lytMain
    }

    /**
     * Creates one body text segment. Opinion articles, and text containing highlighter markup, go
     * through the highlighter HTML path. Width is capped by maxWidth and the size comes from the
     * saved font preference.
     */
    private fun buildText(context: Context, textStr: String?): TextView {
        val result = TextView(context)
        val lp_matchContent = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        lp_matchContent.gravity = Gravity.CENTER
        result.layoutParams = lp_matchContent
        result.setTextColor(ContextCompat.getColor(context, R.color.detail_txt_primary))
        result.maxWidth = maxWidth
        if (textStr != null) {
            if (articuloBase is ArticuloOpinion || textStr.contains("highlighter\">")) {
                setTextAsHtml(result, textStr, true)
            } else {
                setTextAsHtml(result, textStr)
            }
        }
        result.isClickable = true
        result.movementMethod = LinkMovementMethod.getInstance()
        // These segments are direct children of the article container, which is what
        // updateFontSize later resizes.
        setTextSizeDp(result, Prefs.getFontSize(context))
        return result
    }

    /**
     * Builds the whole article view. init must run first because the maxWidth reduction,
     * setupPrime and calcularAnchoArticulo use the screen metrics it sets. Articulo and
     * ArticuloOpinion get their body, rails and comments in separate branches.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun buildUI(rootView: View, art: ArticuloBase?) {
        val c = rootView.context
        val inflater = LayoutInflater.from(c)
        init(c, rootView.findViewById(R.id.detail_lyt_articleContainer))
        // Subtracted once per build; calling buildUI twice on the same instance would narrow the
        // column twice.
        maxWidth -= mainMarginSize
        val pager = rootView.findViewById<ViewPager2>(R.id.prime_pager)
        if (pager != null) {
            setupPrime(rootView, art)
        }
        calcularAnchoArticulo(rootView)
        // The title block is centred at maxWidth when the screen is wider than maxWidth and the
        // card either fills the screen (negative width) or is wider than maxWidth; otherwise it
        // stays start-aligned.
        run {
            val lytTitulo = rootView.findViewById<View>(R.id.Detail_lyt_title)
            if (lytTitulo != null) {
                val lp = lytTitulo.layoutParams as LinearLayout.LayoutParams
                if (Screen.getWidth(c) > maxWidth) {
                    if (anchoArticulo < 0 || maxWidth < anchoArticulo) {
                        lp.width = maxWidth
                        lp.gravity = Gravity.CENTER_HORIZONTAL
                    } else {
                        lp.gravity = Gravity.START
                    }
                } else {
                    lp.gravity = Gravity.START
                }
            }
        }
        val txtAuthor = rootView.findViewById<TextView>(R.id.txt_detail_author)
        val txtSummary = rootView.findViewById<TextView>(R.id.txt_detail_summary)
        // The summary is required to be non-null here; setText hides the view when it is empty.
        val summary = art!!.resumen!!
        setText(txtSummary, summary, false)
        setTextAsHtml(txtAuthor, art.autor)
        val txtDate = rootView.findViewById<TextView>(R.id.txt_detail_date_time)
        val date = if (isNullorEmpty(art.fechaHora)) art.fechaPub else art.fechaHora
        setText(txtDate, date!!, true)
        setVectorDrawable(rootView.findViewById(R.id.img_detail_play), art.mediaIcon)
        val year = Calendar.getInstance(Utils.LOCALE_MX)[Calendar.YEAR].toString()
        val sb = StringBuilder()
        sb.append(c.resources.getString(R.string.copyright))
        sb.append(" ")
        sb.append(year)
        sb.append(" ")
        sb.append(c.resources.getString(R.string.company))
        val copyright = sb.toString()
        (rootView.findViewById<View>(R.id.copyright) as TextView).text = copyright
        updateFontSize(rootView, Prefs.getFontSize(c))
        if (dbm == null) {
            dbm = getDataManager(c)
        }
        // A cardview_visible value of 0 (or missing) flattens the card to the plain detail
        // background.
        if (coarseInt(dbm!!.getConfig("cardview_visible"), 0) == 0) {
            hideCardView(rootView)
        }
        // For a regular article: the body, a black highlighted rail titled by tituloRiel, the
        // generic related rail, the widget rail, then the comment count and form.
        if (art is Articulo) {
            val bodyView = setupContent(inflater, rootView, art)
            val group = rootView.findViewById<LinearLayout>(R.id.detail_lyt_articleContainer)
            group.addView(bodyView)

            // build relacionados
            val artAux = art as Articulo
            val tituloRiel = artAux.tituloRiel
            addRiel(
                rootView,
                null,
                tituloRiel,
                artAux.imagenUrl,
                artAux.articulosRelacionados2,
                ContextCompat.getColor(rootView.context, R.color.black),
                1)
            addRiel(rootView, "Articulos Relacionados", null, null, artAux.articulosRelacionados, Color.TRANSPARENT, 1)
            addRielCxense(rootView, artAux.widgetId, artAux.urlCanonica)
            // With a known total, the comments container is shown with that number. Otherwise the
            // counter reads "0" and visibility stays as the layout sets it until the count request
            // answers.
            if (!isNullorEmpty(artAux.totalComentarios)) {
                (rootView.findViewById<View>(R.id.container_comentarios) as LinearLayout).visibility = View.VISIBLE
                (rootView.findViewById<View>(R.id.tvNumeroComentarios) as TextView).text = artAux.totalComentarios
            } else {
                (rootView.findViewById<View>(R.id.tvNumeroComentarios) as TextView).text = "0"
            }
            val city = if (isNullorEmpty(artAux.ciudad)) "" else artAux.ciudad
            setText((rootView.findViewById<View>(R.id.txt_detail_date_time) as TextView),
                city + " " + if (isNullorEmpty(artAux.fechaHora)) artAux.fechaPub else artAux.fechaHora,
                false)
            setupComentarios(rootView, art)
        }
        val imgCover = rootView.findViewById<ImageView>(R.id.img_detail_single)
        // The detail-size image is preferred, with the list image as fallback.
        val imageUrlDet = if (!isNullorEmpty(art.imagenUrlDetalle)) art.imagenUrlDetalle else art.imagenUrl
        if (imgCover != null && !isNullorEmpty(imageUrlDet)) {
            var anchoArticuloAux = anchoArticulo
            if (anchoArticuloAux <= 0) {
                anchoArticuloAux = Screen.getWidth(c)
            }
            // The cover is 66% as tall as the card is wide: a 1080 px card gives 712 px. A
            // non-positive anchoArticulo (MATCH_PARENT) falls back to the screen width.
            val altoArticulo = (anchoArticuloAux.toDouble() * 0.66).toInt()
            imgCover.layoutParams.height = altoArticulo
            loadImage(imgCover, imageUrlDet, "2", anchoArticuloAux, altoArticulo, true)
            imgCover.tag = art
            imgCover.setOnClickListener(ocListener)
        }
        val txtClickInfo = rootView.findViewById<TextView>(R.id.txt_detail_click_info)
        if (txtClickInfo != null) {
            // The hint under the cover matches the click action in onClickCover: gallery for 3,
            // video for 2, empty otherwise.
            when (art.tipo) {
                3 -> txtClickInfo.setText(R.string.toca_galeria)
                2 -> txtClickInfo.setText(R.string.toca_video)
                else -> txtClickInfo.text = ""
            }
            txtClickInfo.tag = art
            txtClickInfo.setOnClickListener(ocListener)
        }
        val nsv = rootView.findViewById<View>(R.id.nestedscroll) as NestedScrollView
        // On each scroll change: a user-driven move of more than 1 px runs the paywall check once;
        // the FAB shows while scrolling up; the activity translation and floating ad follow the
        // direction; top_view moves at half speed.
        nsv.setOnScrollChangeListener(
            NestedScrollView.OnScrollChangeListener { _: NestedScrollView, _: Int, scrollY: Int, _: Int, oldScrollY: Int ->
                if (userScroll && Math.abs(scrollY - oldScrollY) > 1) {
                    Log.i(TAG, "checkCierre() : nsv.setOnScrollChangeListener() oldScrollY: $oldScrollY ,scrollY: $scrollY")
                    if (userScroll) {
                        checkCierre(CierreApp.getStatusNav(context))
                        userScroll = false
                        Log.e(TAG, "checkCierre() : nsv.setOnScrollChangeListen userScroll: $userScroll")
                    }
                }
                val activity = activity
                if (activity is DetailActivity) {
                    (activity as DetailActivity).showFAB(scrollY < oldScrollY)
                }
                if (activity != null) {
                    // Scrolling down (scrollY growing) only schedules the ad hide; scrolling up
                    // shows the ad again and schedules a new hide.
                    if (oldScrollY - scrollY < 0) {
                        (activity as DetailActivity).setTranslationByScroll(false)
                        switchView(false)
                    } else {
                        (activity as DetailActivity).setTranslationByScroll(true)
                        switchView(true)
                    }
                }
                val topView = rootView.findViewById<LinearLayout>(R.id.top_view)
                // Parallax: a 400 px scroll moves the top view 200 px.
                topView?.translationY = scrollY / 2f
            }
        )
        // Non-opinion articles restore the saved scroll offset and use a plain title. Opinion
        // articles shift the header and may render the title as HTML.
        if (art !is ArticuloOpinion) {
            restoreScrollPosition(nsv)
            val tvTitulo = rootView.findViewById<TextView>(R.id.txt_detail_title)
            tvTitulo.text = art.tituloDetalle
        } else {
            val lp = (rootView.findViewById<View>(R.id.header_info) as LinearLayout).layoutParams as LinearLayout.LayoutParams
            if (isLandscape) {
                // Opinion header margin: 160dp in landscape, 40dp in portrait.
                lp.leftMargin = dpToPx(160.0, rootView.context)
            } else {
                lp.leftMargin = dpToPx(40.0, rootView.context)
            }
            val artOp = art
            // A title starting with "<" is treated as HTML and shown in a WebView instead of the
            // TextView.
            val isUsesWebViewTitle = if (artOp.tituloDetalle != null && artOp.tituloDetalle!!.startsWith("<")) {
                val tvTitulo = rootView.findViewById<TextView>(R.id.txt_detail_title)
                tvTitulo.visibility = View.GONE
                val wvTitle = rootView.findViewById<WebView>(R.id.wv_detail_title)
                rootView.findViewById<View>(R.id.webview_detail_title).visibility = View.VISIBLE
                // The HTML is passed base64-encoded so characters such as '#' or '%' in the markup
                // are not read as URL syntax.
                wvTitle.loadData(Base64.encodeToString(artOp.tituloDetalle!!.toByteArray(Charsets.UTF_8),
                    Base64.NO_PADDING), "text/html", "base64")
                wvTitle.setBackgroundColor(resources.getColor(R.color.detail_bkg))
                Log.i(TAG, "* Opinión_: Muestra WebView TituloDetalle() " + artOp.tituloDetalle)
                true
            } else {
                false
            }
            if (!isUsesWebViewTitle && artOp.tituloDetalle != null) {
                val tvTitulo = rootView.findViewById<TextView>(R.id.txt_detail_title)
                tvTitulo.text = artOp.tituloDetalle
                Log.i(TAG, "* Opinión_: Muestra TextView TituloDetalle() " + artOp.tituloDetalle)
            }
            if (!isNullorEmpty(artOp.origen)) {
                rootView.findViewById<View>(R.id.txt_detail_origen).visibility = View.VISIBLE
                val txtOrigen = rootView.findViewById<TextView>(R.id.txt_detail_origen)
                txtOrigen.text = artOp.origen
            }
            val imgDetail = rootView.findViewById<ImageView>(R.id.img_detail)
            val lytContainer = rootView.findViewById<LinearLayout>(R.id.detail_lyt_articleContainer)
            val bodyView = setupContent(inflater, rootView, art)
            addRiel(
                rootView,
                null,
                artOp.tituloRiel,
                artOp.imagenUrl,
                artOp.articulosRelacionados2,
                ContextCompat.getColor(rootView.context, R.color.black),
                1)
            // The second opinion rail uses the author as its header, with viewType 2. The header
            // is shown as clickable only when the article has a feedUrl; tapping it opens the
            // opinion cover.
            addRiel(rootView, null,
                artOp.autor,
                artOp.imagenUrl,
                artOp.articulosRelacionados,
                ContextCompat.getColor(rootView.context, R.color.black),
                2, !isNullorEmpty(artOp.feedUrl)
            )
            addRielCxense(rootView, artOp.widgetId, artOp.urlCanonica)
            // setupContent has already filled the container with the leading segments and
            // includes; the returned view is the trailing text after the last include.
            lytContainer.addView(bodyView)
            val imgUrlDet = if (!isNullorEmpty(artOp.imagenUrlDetalle)) artOp.imagenUrlDetalle else artOp.imagenUrl
            if (imgDetail != null && !isNullorEmpty(imgUrlDet)) {
                // loadImage is called with size 0x0 for the author image.
                loadImage(imgDetail, imgUrlDet, "0", 0, 0, false, true)
            }
            val parImgDet = imgDetail?.parent as View?
            parImgDet?.setOnClickListener(View.OnClickListener {
                openPortadaOpinion()
            })
            setupComentarios(rootView, art)
        }
        // Records touch movement and marks the next scroll as user-driven; returning false lets
        // NestedScrollView still handle the gesture.
        nsv.setOnTouchListener { v: View, event: MotionEvent ->
            checkScrollOnTouch(v, event)
            userScroll = true
            false
        }
        // Applies the current overscroll spacer height; getScrollListener updates it later.
        rootView.findViewById<View>(R.id.detail_lyt_air).layoutParams.height = overScroll
    }

    /**
     * Builds a WebView for an embedded HTML block with JavaScript, DOM storage and popups enabled;
     * cookies are turned on globally through CookieManager. The width is 95% of the shorter side,
     * capped at 600dp: a 1080 px side gives 1026 px.
     */
    private fun buildWebView(ctx: Context, script: String?, dominio: String?): WebView {
        CookieManager.getInstance().setAcceptCookie(true)
        val web = WebView(ctx)
        web.webChromeClient = WebChromeClient()
        val settings = web.settings
        web.settings.domStorageEnabled = true
        settings.javaScriptEnabled = true
        settings.javaScriptCanOpenWindowsAutomatically = true
        val maxW = (Math.min(Screen.getWidth(ctx), Screen.getHeight(ctx)) * 0.95).toInt()
        val cap = (600 * Screen.getDensidad(ctx)).toInt()
        val finalW = if (maxW > cap) cap else maxW
        val lp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        lp.gravity = Gravity.CENTER_HORIZONTAL
        lp.width = finalW
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
        lp.setMargins(0, 20, 0, 0)
        web.layoutParams = lp
        web.setBackgroundColor(ContextCompat.getColor(ctx, R.color.detail_grey))
        // The tag keeps the block's domain.
        web.tag = dominio
        web.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String?) {
                super.onPageFinished(view, url)
                // The height is WRAP_CONTENT, so a relayout after load lets the view grow to the
                // rendered content.
                web.requestLayout()
            }
        }
        // With a domain, the HTML loads with that base URL, so relative resources and the page
        // origin resolve against it. Without one, it loads as base64 data.
        if (!isNullorEmpty(dominio)) {
            web.loadDataWithBaseURL(dominio, script!!, "text/html", "UTF-8", null)
        } else {
            web.loadData(Base64.encodeToString(script?.toByteArray(Charsets.UTF_8), Base64.NO_PADDING), "text/html", "base64")
        }
        return web
    }

    /**
     * Triggers the paywall check once the finger has moved more than 50 px from the first recorded
     * touch. With tempY 800 and lastY 740 the difference is 60, so it fires, then detaches this
     * touch listener.
     */
    private fun checkScrollOnTouch(view: View, motionEvent: MotionEvent) {
        // 0 marks "no start point yet"; tempY is not reset after the first touch.
        if (tempY == 0) {
            tempY = motionEvent.rawY.toInt()
        }
        lastY = motionEvent.rawY.toInt()
        Log.i(TAG, "nsv.setOnTouchListener() tempY: $tempY , lastY: $lastY")
        if (Math.abs(lastY - tempY) > 50) {
            Log.w(TAG, "checkCierreByScrollListener showCierreIfScroll() ($lastY - $tempY) > 25 ? => checkCierre()")
            if (userScroll) {
                checkCierre(CierreApp.getStatusNav(context))
                view.setOnTouchListener(null)
                userScroll = false
                Log.e(TAG, "nsv.setOnTouchListener userScroll: $userScroll")
            }
        }
    }

    /**
     * Public entry for font changes. It does nothing when the view is gone.
     */
    fun updateFontSize(textSize: Float) {
        if (view != null) {
            updateFontSize(requireView(), textSize)
        }
    }

    private fun setTextAsHtml(txtView: TextView?, textStr: String?) {
        setTextAsHtml(txtView, textStr, 0, false)
    }

    private fun setTextSizeDp(tv: TextView?, sizeDp: Float) {
        tv?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeDp)
    }

    private fun setTextAsHtml(txtView: TextView?, textStr: String?, highlighter: Boolean) {
        setTextAsHtml(txtView, textStr, 0, highlighter)
    }

    /**
     * Renders HTML into a TextView; null views and empty text are ignored. The width goes to
     * ImageGetter for inline images. The highlighter path styles marked text; the other path
     * replaces URL spans with in-app click handlers.
     */
    private fun setTextAsHtml(txtView: TextView?, textStr: String?, width: Int, highlighter: Boolean) {
        if (txtView == null || isNullorEmpty(textStr)) return
        if (highlighter) {
            // Each highlighter span gets a marker prefix and becomes a mark element, and every
            // closing span becomes a closing mark. One fixed separator image tag is rewritten into
            // a right-aligned div.
            val input = textStr!!.replace("<span class=\"highlighter\">", "@gr@<mark class=\"highlighter\">")
                .replace("</span>", "</mark>")
                .replace("<img style=\"text-align:center;border: none;display: block;margin: 0 auto;\" src=\"https://media-group.example/opinion/Autor/441_separadorEditorial.jpg \"/>", "<div align=right ><img src=\"https://media-group.example/opinion/Autor/441_separadorEditorial.jpg \"/></div>")
            var styler: HtmlStyler? = null
            // HtmlStyler is created only when mark elements or the separator image are present.
            if (input.contains("<mark class") || input.contains("441_separadorEditorial.jpg")) {
                styler = HtmlStyler(txtView.context)
            }
            txtView.text = fromHtml(input, ImageGetter(requireActivity(), width), styler)
            txtView.isClickable = true
            txtView.movementMethod = LinkMovementMethod.getInstance()
        } else {
            var styler: HtmlStyler? = null
            // In the plain path, HtmlStyler is used only when the text contains images.
            if (textStr!!.contains("<img")) {
                styler = HtmlStyler(txtView.context)
            }
            txtView.text = fromHtml(textStr, ImageGetter(requireActivity(), width), styler)
            val html = txtView.text

            //Se genera la accion on the fly para cada link que se encuentre en el HTML
            val strBuilder = SpannableStringBuilder(html)
            val urls = strBuilder.getSpans(0, html!!.length, URLSpan::class.java)
            for (span in urls) {
                makeLinkClickable(strBuilder, span)
            }
            txtView.text = strBuilder
            txtView.movementMethod = LinkMovementMethod.getInstance()
        }
    }

    /**
     * Replaces a URLSpan with a ClickableSpan over the same range and flags, then removes the
     * original. Only the custom handler runs on tap.
     */
    private fun makeLinkClickable(strBuilder: SpannableStringBuilder, span: URLSpan) {
        val start = strBuilder.getSpanStart(span)
        val end = strBuilder.getSpanEnd(span)
        val flags = strBuilder.getSpanFlags(span)
        val clickable = object : ClickableSpan() {
            override fun onClick(view: View) {
                val ctx = context
                Log.i(TAG, "Open link : " + span.url)
                // find() searches anywhere in the URL for any of the listed domains.
                val matcher = Pattern.compile("(.portal-uno\\.example)|(.portal-dos\\.example)|(.portal-tres\\.example)|(.portal-cuatro\\.example)|(.portal-cinco\\.example)")
                    .matcher(span.url)
                if (ctx != null) {
                    // The universal-link endpoint comes from url_ws_liga_universal, falling back
                    // to a string resource when the config is empty.
                    var ligaUniversal = getDataManager(ctx).getConfig("url_ws_liga_universal")
                    if (isNullorEmpty(ligaUniversal)) {
                        ligaUniversal = ctx.getString(R.string.ligaUniversal)
                    }
                    if (matcher.find()) {
                        // Los links propios se abren como articulo dentro de la app
                        val parcial = ArticuloParcial()
                        // Links to the listed domains open as a partial article. The URL is
                        // endpoint + group id + "?url=" + the encoded link, which the detail
                        // screen then downloads.
                        parcial.urlArticulo = ligaUniversal + getIdGrupo(ctx) + "?url=" + android.net.Uri.encode(span.url)
                        DetailActivity.open(parcial, 0, ctx)
                    } else {
                        WebviewActivity.openWeb(span.url, ctx, true, true)
                    }
                }
            }
        }
        strBuilder.setSpan(clickable, start, end, flags)
        strBuilder.removeSpan(span)
    }

    /**
     * Closes this screen with a back press, then loads the opinion cover in MainActivity unless
     * that cover is already the centre fragment. The current article is cast to ArticuloOpinion.
     */
    private fun openPortadaOpinion() {
        val art = articulo
        val main = MainActivity.getInstance()
        if (main != null) {
            requireActivity().onBackPressed()
            if (main.supportFragmentManager.findFragmentById(R.id.Main_frg_Center) !is PortadaOpinionFragment) {
                main.loadPortadaOpinion(idPortada, (art as ArticuloOpinion).feedUrl, false)
            }
        }
    }

    private fun updateFontSize(rootView: View?, size: Float) {
        // Asserts a view is present; the public overload checks this first.
        rootView!!
        setTextSizeDp(rootView.findViewById<View>(R.id.txt_detail_title) as TextView?, size * FACTOR_SIZE_TXT_TITLE)
        setTextSizeDp(rootView.findViewById<View>(R.id.txt_detail_summary) as TextView?, size * FACTOR_SIZE_TXT_SUMMARY)
        setTextSizeDp(rootView.findViewById<View>(R.id.txt_detail_date_time) as TextView?, size * FACTOR_SIZE_TXT_AUTHOR)
        setTextSizeDp(rootView.findViewById<View>(R.id.txt_detail_author) as TextView?, size * FACTOR_SIZE_TXT_AUTHOR)
        setTextSizeDp(rootView.findViewById<View>(R.id.txt_detail_extra_summary) as TextView?, size * FACTOR_SIZE_TXT_EXTRA_SUMMARY)
        setTextSizeDp(rootView.findViewById<View>(R.id.copyright) as TextView?, size * FACTOR_SIZE_TXT_COPYRIGHT)
        val llComentarios = rootView.findViewById<LinearLayout>(R.id.llComentarios)
        if (llComentarios != null) {
            val ids = intArrayOf(R.id.tvComentarioTexto, R.id.tvComentariosUsuario)
            var i = 0
            val total = llComentarios.childCount
            while (i < total) {
                val comentario = llComentarios.getChildAt(i)
                var j = 0
                while (j < ids.size) {
                    setTextSizeDp(comentario.findViewById<View>(ids[j]) as TextView?, size)
                    j++
                }
                i++
            }
        }
        val lyt = rootView.findViewById<LinearLayout>(R.id.detail_lyt_articleContainer)
        if (lyt != null) {
            val totalChildren = lyt.childCount
            // Only direct TextView children are resized, so WebViews, ads and rails in the body
            // keep their own sizing.
            for (i in 0 until totalChildren) {
                val v = lyt.getChildAt(i)
                if (v is TextView) {
                    setTextSizeDp(v, size)
                }
            }
        }
    }

    /**
     * Order matters here: arguments are read before inflating, because the layout comes from the
     * article. Ad configs load before the floating ad is built. The comment limits are parsed
     * last.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val c = inflater.context
        // Screen-dependent values are read fresh on each view creation, so rotation picks new
        // proportions.
        recent = true
        dbm = getDataManager(c)
        maxWidth = (600 * Screen.getDensidad(c)).toInt()
        setHasOptionsMenu(true)
        val scrHeight = Screen.getHeight(c).toFloat()
        isTablet = Screen.isTablet(c)
        isLandscape = Screen.isLandscape(c)
        val proportion: Float
        proportion = if (isTablet) {
            if (isLandscape) {
                TITLE_PROP_TAB_LAND
            } else {
                TITLE_PROP_TAB_PORT
            }
        } else {
            if (isLandscape) {
                TITLE_PROP_LAND
            } else {
                TITLE_PRO_PORT
            }
        }
        // A 2000 px portrait phone reserves 2000 * 0.22 = 440 px for the title area.
        titleProportion = (scrHeight * proportion).toInt()
        val bundle = arguments
        if (bundle != null) {
            // All state comes from the bundle built by getInstance.
            articuloBase = bundle.getSerializable(KEY_NOTA) as ArticuloBase?
            nombreSeccion = bundle.getString(KEY_NOMBRE)
            depthLevel = bundle.getInt(KEY_DEPTH_LEVEL)
            scrollPosition = bundle.getInt(KEY_SCROLL_POSITION, scrollPosition)
            idPortada = bundle.getInt(KEY_ID_PORTADA, idPortada)
            requestTrial = bundle.getBoolean(KEY_REQUEST_TRIAL, false)
            isFirstRel = bundle.getBoolean(KEY_IS_FIRST_REL, false)
            index = bundle.getInt(KEY_INDEX, 0)
        }
        // The default maximum depth is 3, so depthLevel 3 or more disables the rails.
        val maxDepth = coarseInt(dbm!!.getConfig("detail_max_depth_level"), 3)
        maxDepthReached = if (depthLevel >= maxDepth) true else false
        // The article must be present; it decides which layout is inflated.
        val rootView: View = inflater.inflate(articuloBase!!.layoutId, container, false)
        // Creates the paywall WebView provided by CierreFragment.
        createWebviewCierre(rootView, true)
        downloadAdConfigs(c)
        ccl = rootView.findViewById(R.id.detail_coordinator)
        appBarLayout = rootView.findViewById(R.id.appBarParallax)
        // A partial article without loaded content is downloaded first; the UI is built in the
        // callback on the view that exists then.
        if (articuloBase is ArticuloParcial) {
            val artParcial = articuloBase as ArticuloParcial?
            if (artParcial!!.getArticulo() == null) {
                if (!isNullorEmpty(artParcial.urlArticulo)) {
                    // Absolute https URLs are used as-is; anything else is appended to the
                    // url_ws_articulos base.
                    val url = if (artParcial.urlArticulo!!.startsWith("https:")) {
                        artParcial.urlArticulo
                    } else dbm!!.getConfig("url_ws_articulos") + artParcial.urlArticulo
                    Log.i(TAG, "onCreateView() [Cxense] opening: $url")
                    JsonDownloader().parser(WsNoticiasParser(context)).async(
                        url,
                        object : Downloader.DownloadListener {
                            override fun onDownloadReady(
                                success: Boolean,
                                downloadData: Map<String, Any>?
                            ) {
                                // An empty result map finishes the hosting activity.
                                if (downloadData != null && downloadData.isEmpty()) {
                                    if (activity != null)
                                        requireActivity().finish()
                                }
                                val artAux = downloadData?.get("article") as ArticuloBase?
                                val view: View? = view

                                // The UI is built only when the download succeeded, an article was
                                // parsed and this fragment still has a view.
                                if (success && artAux != null && view != null) {
                                    // For related-list items, the parsed article's mp3 URL is
                                    // copied onto the list item. For the first related item,
                                    // DetailActivity is notified so it receives the enriched item
                                    // at its index.
                                    if (articuloBase is ArticuloRel) {
                                        //validacion para si el articulo es de tipo opinion
                                        if (artAux is ArticuloOpinion) {
                                            (articuloBase as ArticuloRel).mp3Url = artAux.mp3Url
                                            if (isFirstRel) {
                                                val detailActivityAux = DetailActivity.instance
                                                if (detailActivityAux != null) detailActivityAux.onPageChanged(articuloBase!!, index)
                                            }
                                        }
                                        //validacion para si el articulo es de tipo Articulo
                                        if (artAux is Articulo) {
                                            (articuloBase as ArticuloRel).mp3Url = artAux.mp3Url
                                            if (isFirstRel) {
                                                val detailActivityAux = DetailActivity.instance
                                                if (detailActivityAux != null) detailActivityAux.onPageChanged(articuloBase!!, index)
                                            }
                                        }
                                    }
                                    // Stores the loaded article so the articulo getter returns it,
                                    // inflates that article's layout into the deferred container,
                                    // builds it, and hides the progress bar.
                                    artParcial.setArticulo(artAux)
                                    val container: FrameLayout = view.findViewById(R.id.frame_deferred_container)
                                    val child = LayoutInflater.from(view.context).inflate(artParcial.layoutId, container, false)
                                    container.addView(child)
                                    buildUI(view, artAux)
                                    view.findViewById<View>(R.id.detail_deferred_pbr)
                                        .visibility = View.GONE
                                }
                            }
                        })
                }
            } else {
                // An already loaded partial article builds immediately.
                buildUI(rootView, artParcial.getArticulo())
            }
        } else {
            // Trial requests report type 8 as type 1.
            if (requestTrial && articuloBase != null && articuloBase!!.canRequestTrial()) {
                val tipo = if (articuloBase!!.tipo == 8) 1 else articuloBase!!.tipo
                CloseBehavior.requestTrial(context, tipo.toString(), articuloBase!!.id.toString(), trialListener)
            }
            buildUI(rootView, articuloBase)
        }
        val activity = activity
        if (activity != null) {
            // The floating ad container lives in the activity, so it is looked up there before the
            // ad is built.
            adContainer = activity.findViewById(R.id.NoticiaD_lyt_advertisement)
            buildAdvertisement(c)
        }
        // comment_max_chars holds up to three comma-separated numbers for comment, name and
        // location. "300,40" gives 300 and 40 and keeps the location default of 20.
        val tmpIntArr = mutableListOf(DEFAULT_MAX_CHARS_COMMENT, DEFAULT_MAX_CHARS_COMMENT_NAME, DEFAULT_MAX_CHARS_COMMENT_LOCATION)
        val strLimits = getDataManager(requireContext()).getConfig("comment_max_chars")
        if (strLimits.isNotEmpty()) {
            var i = 0
            for (tmpStr in strLimits.split(",")) {
                tmpIntArr[i++] = tmpStr.toInt()
            }
        }
        maxCharsComment = tmpIntArr[0]
        maxCharsName = tmpIntArr[1]
        maxCharsLocation = tmpIntArr[2]
        return rootView
    }

    /**
     * Describes the paywall behaviour for this article. Content counts as free navigation when
     * (registered and isLibreReg), or isLibre, or the navigation status is "1". Type 8 is reported
     * as 1; the trial listener is passed only if the article can request a trial.
     */
    override fun getCloseBehavior(): CloseBehavior {
        val closeBehavior = CloseBehavior.build(1)
        val art = articulo

        if (art != null) {
            if (disableLeftRight) {
                Log.e(TAG, "Se llamo cierre al hacer swipe")
            } else {
                if (requestTrial) {
                    Log.e(TAG, "ArticuloId: ${art.id} Titulo: ${art.titulo}")
                } else {
                    Log.e(TAG, "requestTrial: $requestTrial")
                }
            }
            val isNavegacion = CloseBehavior.isRegistered(context) && art.isLibreReg || art.isLibre || "1" == CierreApp.getStatusNavegacion()
            closeBehavior
                .contentExperience(
                    isNavegacion,
                    if (art.tipo == 8) 1.toString() else art.tipo.toString(),
                    art.id.toString(),
                    if (art.canRequestTrial()) trialListener else null
                )
                .notifyActivity("DetailActivity", art.id.toString())
        }
        return closeBehavior
    }

    /**
     * trialResponse 1 means a trial article was consumed, so the paywall is re-checked on the main
     * thread. trialAction 1 otherwise means the trial limit was reached and is only logged.
     */
    val trialListener = object : TrialMgr.TrialListener {
        override fun onTrialResponseReady(contentId: String?, trialAction: Int, trialResponse: Int) {
            Log.i(TAG, "trialUpdated() contentId:$contentId, trialAction:$trialAction, trialStatus:$trialResponse")
            if (trialResponse == 1) {
                // El usuario ha consumido un contenido de prueba
                CoroutineScope(Dispatchers.Main).launch { checkCierre(CierreApp.getStatusNav(context)) }
            } else if (trialAction == 1) {
                Log.w(TAG, "Ha alcanzado el numero máximo de articulos de prueba")
            }
        }
    }

    /**
     * The identifier has the form "Article:<id>", or null before the article has loaded.
     */
    override fun trialContentId(): String? {
        val art = articulo
        return if (art != null) {
            "Article:" + art.id
        } else null
    }

    /**
     * Detaches the scroll check, paywall swipe listener and pager callback so a paused page stops
     * reacting.
     */
    override fun onPause() {
        Log.d(TAG, "onPause()")
        super.onPause()
        ccl?.setCheckCierreByScrollListener(null)
        appBarLayout?.addOnOffsetChangedListener(null as AppBarLayout.OnOffsetChangedListener?)
        setDisableSwipeIfCierreListener(null)
        if (view != null) {
            val pager = requireView().findViewById<ViewPager2>(R.id.prime_pager)
            if (pager != null) {
                pager.unregisterOnPageChangeCallback(opcListener)
            }
        }
    }

    /**
     * Re-attaches the listeners removed in onPause. With a pager, it also resyncs chevrons,
     * counter and thumbnails to the current page without animation; the article must be loaded by
     * then.
     */
    override fun onResume() {
        Log.d(TAG, "onResume()")
        super.onResume()
        if (ccl != null)
            ccl!!.setCheckCierreByScrollListener(checkCierreByScrollListener)
        else
            Log.e(TAG, "Error ccl == null")

        appBarLayout?.addOnOffsetChangedListener(appBarOffsetChangedListener)
        setDisableSwipeIfCierreListener(disableSwipeIfCierreListener)
        if (view != null) {
            val pager = requireView().findViewById<ViewPager2>(R.id.prime_pager)
            if (pager != null) {
                pager.registerOnPageChangeCallback(opcListener)
                updatePrimePosition(articulo!!, pager.currentItem, false)
            }
        }
    }

    /**
     * Configura el viewPager2 y el recyclerView con media (imagenes o videos)
     * @param art ArticuloBase cuya media se mostrará
     */
    private fun setupPrime(v: View, art: ArticuloBase?) {
        // The media list exists only for Articulo and ArticuloOpinion; other types take the empty
        // branch.
        val ctx = v.context
        val prime: List<MediaElement>?
        prime = when (art) {
            is Articulo -> art.prime
            is ArticuloOpinion -> art.prime
            else -> null
        }

        txtCountPrime = v.findViewById(R.id.prime_txt_count)
        recyclerPrime = v.findViewById(R.id.prime_recycler)
        val pager = v.findViewById<ViewPager2>(R.id.prime_pager)
        val vwMain = v.findViewById<ViewGroup>(R.id.prime_main_container)
        val vwImg = v.findViewById<ViewGroup>(R.id.prime_image_container)
        val vwThumb = v.findViewById<ViewGroup>(R.id.prime_thumb_container)

        // calculo espacio disponible para el recycler
        val availableH = Screen.getHeight(ctx) - titleProportion
        var minSide = Math.min(Screen.getWidth(ctx), Screen.getHeight(ctx))
        if (minSide > availableH) minSide = availableH

        // Ancho correcto
        var finalImgW = if (isLandscape) Screen.getWidth(ctx) else minSide
        if (!isNullorEmptyList(prime)) {
            if (art is ArticuloOpinion) {
                v.findViewById<View>(R.id.view_prime).visibility = View.VISIBLE
            }
            // Thumbnails are scrMinSide / 2.5 wide at a 0.66 ratio: 1080 px gives 432 x 285. The
            // padding is 4dp in pixels.
            val thumbW = (scrMinSide / 2.5).toInt()
            val thumbH = (thumbW * 0.66f).toInt()
            val rvPadding = (4 * Screen.getDensidad(ctx)).toInt()

            // Checa si el primer elemento es vertical
            val isFirstItemImg = prime!![0]?.isImgVertical

            // Visibilidad por cantidad
            primeChevronVisible = prime.size > 1
            primeRielVisible = prime.size >= MIN_ITEMS_TO_SHOW_RIEL
            txtCountPrime?.text = 1.toString() + "/" + prime.size

            // Ancho de imagen cuando se muestra tambien el recycler
            if (primeRielVisible && isLandscape) {
                finalImgW = finalImgW - thumbW - rvPadding
            }

            // A vertical first item uses all available height, minus the thumbnail row in portrait
            // (1560 - 285 = 1275 px). Other items get a square of minSide.
            val finalImgH = if (isFirstItemImg == true) {
                availableH - if (primeRielVisible && !isLandscape) thumbH else 0
            } else {
                minSide
            }

            // Landscape without a rail lets the image container wrap its content.
            vwImg.layoutParams.width = if (isLandscape && !primeRielVisible)
                ViewGroup.LayoutParams.WRAP_CONTENT else
                finalImgW
            vwImg.layoutParams.height = finalImgH

            if (pager != null) {
                ipListener = object : PrimePagerAdapter.ImagePagerListener {
                    override fun onIconClick(position: Int) {}
                    override fun onImageClick(position: Int) {
                        updatePrimePosition(art, position, false)
                    }
                }
                // The adapter receives this fragment plus the final image size for every page.
                val adapter = PrimePagerAdapter(this@DetailFragment, requireContext(), prime, finalImgW, finalImgH)
                pager.adapter = adapter
                pager.visibility = View.VISIBLE
                if (recyclerPrime != null) {
                    recyclerPrime!!.adapter = SimpleThumbAdapter(prime,
                        thumbW,
                        thumbH,
                        object : SimpleThumbAdapter.ThumbListener {
                            // Tapping a thumbnail only moves the pager; opcListener then updates
                            // chevrons, counter and selection.
                            override fun onTumbClick(position: Int) {
                                val view = view
                                if (view != null) {
                                    (view.findViewById<View>(R.id.prime_pager) as ViewPager2).currentItem = position
                                }
                            }
                        },
                        ctx,
                        isLandscape)
                }
                // Landscape shows thumbnails as a vertical column beside the image, portrait as a
                // horizontal row below it.
                recyclerPrime?.layoutManager = LinearLayoutManager(ctx, if (isLandscape) LinearLayoutManager.VERTICAL else LinearLayoutManager.HORIZONTAL, false)
                recyclerPrime?.isHorizontalFadingEdgeEnabled = true
                recyclerPrime?.visibility = if (primeRielVisible) View.VISIBLE else View.GONE
                recyclerPrime?.layoutParams?.width = if (isLandscape) ViewGroup.LayoutParams.WRAP_CONTENT else ViewGroup.LayoutParams.MATCH_PARENT
                recyclerPrime?.layoutParams?.height = if (isLandscape) ViewGroup.LayoutParams.MATCH_PARENT else ViewGroup.LayoutParams.WRAP_CONTENT
                recyclerPrime?.addOnItemTouchListener(object : RecyclerView.OnItemTouchListener {
                    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
                        // Evita que el contenedor intercepte el scroll de las miniaturas
                        rv.parent.requestDisallowInterceptTouchEvent(true)
                        return false
                    }

                    override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {}

                    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}
                })
                if (isLandscape) {
                    vwThumb.layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
                    vwThumb.layoutParams.height = finalImgH
                }
                txtCountPrime?.visibility = if (primeChevronVisible) View.VISIBLE else View.GONE
            }
            // Passes the horizontal bounds of the thumbnail column to the coordinator: 1556 and
            // 2000 in the example above.
            if (isLandscape && primeRielVisible) {
                val fixScrollBefore = (Screen.getWidth(ctx) - thumbW - rvPadding)
                val fixScrollAfter = fixScrollBefore + thumbW + rvPadding
                ccl?.setup(fixScrollBefore, fixScrollAfter)
            }
        } else {
            // Without media, the main container stays invisible at action bar height, keeping room
            // under the toolbar.
            if (vwMain != null) {
                vwMain.visibility = View.INVISIBLE
                vwMain.layoutParams.height = ctx.applicationContext.resources
                    .getDimension(R.dimen.actionbar_size).toInt()
                if (art is ArticuloOpinion) {
                    v.findViewById<View>(R.id.view_prime).visibility = View.GONE
                }
            }
        }
    }

    /**
     * Syncs chevrons, thumbnail selection and counter to pos. With 5 items at pos 4, only the left
     * chevron shows and the counter reads "5/5". Chevrons animate only when animate is true.
     */
    private fun updatePrimePosition(art: ArticuloBase?, pos: Int, animate: Boolean) {
        val view = view
        var prime: List<MediaElement>? = null
        var hasPrime = false
        var total = 0
        when (art) {
            is Articulo -> {
                prime = art.prime
            }
            is ArticuloOpinion -> {
                prime = art.prime
            }
        }
        if (prime != null && !isNullorEmptyList(prime)) {
            hasPrime = true
            total = prime.size
        }
        if (view != null && hasPrime) {
            val visLeft = if (primeChevronVisible && pos != 0) View.VISIBLE else View.GONE
            val visRight = if (primeChevronVisible && pos != total - 1) View.VISIBLE else View.GONE
            val chevLeft = view.findViewById<View>(R.id.prime_chevron_left)
            val chevRight = view.findViewById<View>(R.id.prime_chevron_right)
            chevLeft.visibility = visLeft
            chevRight.visibility = visRight
            if (animate && visLeft == View.VISIBLE) {
                chevLeft.startAnimation(AnimationUtils.loadAnimation(view.context, R.anim.translate_left))
            }
            if (animate && visRight == View.VISIBLE) {
                chevRight.startAnimation(AnimationUtils.loadAnimation(view.context, R.anim.translate_right))
            }
            // Thumbnail selection and scrolling apply only when the rail is shown.
            if (primeRielVisible) {
                val adapter = recyclerPrime?.adapter as SimpleThumbAdapter?
                adapter?.setItemSelected(pos)
                recyclerPrime?.scrollToPosition(pos)
            }
            if (primeChevronVisible) {
                txtCountPrime?.text = (pos + 1).toString() + "/" + total
            }
        }
    }

    /**
     * On each page selection: updates the media position, shows the floating ad and schedules its
     * hide, rebuilds the floating ad on the main thread, and clears recent.
     */
    private val opcListener: ViewPager2.OnPageChangeCallback = object : ViewPager2.OnPageChangeCallback() {
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
        override fun onPageSelected(position: Int) {
            val view = view
            val art = articulo
            if (view != null && art is Articulo || art is ArticuloOpinion) {
                updatePrimePosition(art, position, true)
            }
            if (view != null) {
                switchView(true)
                CoroutineScope(Dispatchers.Main).launch { buildAdvertisement(view.context) }
                recent = false
            }
        }

        override fun onPageScrollStateChanged(state: Int) {}
    }

    override fun onDestroy() {
        // The container belongs to the activity, so the reference is dropped to avoid holding
        // activity views after destruction.
        adContainer = null
        super.onDestroy()
    }

    override fun onDestroyView() {
        val view = view
        // Destroys every tagged Nexus ad. Clearing each tag lets findViewWithTag move to the next
        // one, which ends the loop.
        if (view != null) {
            var adNexus = view.findViewWithTag<View>("adnexus")
            while (adNexus != null) {
                AdvertisementNexus.destroyNexus(adNexus.parent as ViewGroup)
                adNexus.tag = null
                adNexus = view.findViewWithTag<View>("adnexus")
            }
        }
        super.onDestroyView()
    }

    override fun onStart() {
        Log.d(TAG, "onStart()")
        super.onStart()
        // Posted to the main thread so the ad container shows after the start transition.
        CoroutineScope(Dispatchers.Main).launch { switchView(true) }
    }

    override fun onStop() {
        // Empties and collapses the shared container so a stopped page leaves no ad behind.
        adContainer?.removeAllViews()
        adContainer?.layoutParams?.height = 0
        super.onStop()
    }

    override fun onImagesReady() {}
    /**
     * Called when the comments page has been parsed into listComentarios. The "more" button
     * appears when the total exceeds MAX_COMMENTS_DETAIL (10). An empty list shows "0".
     */
    override fun onXMLReady(success: Boolean) {
        val view = view
        if (view != null) {
            val txtComentarios = view.findViewById<TextView>(R.id.tvNumeroComentarios)
            if (!isNullorEmptyList(listComentarios)) {
                val art = articulo
                val cantComentarios = art?.totalComentarios
                if (parseInt(cantComentarios, 0) > MAX_COMMENTS_DETAIL) {
                    view.findViewById<View>(R.id.btnSiguientesComentarios).visibility = View.VISIBLE
                }
                txtComentarios.text = cantComentarios
                val lyt = view.findViewById<LinearLayout>(R.id.llComentarios)
                setComentarios(view, lyt)
                (view.findViewById<View>(R.id.container_comentarios) as LinearLayout).visibility = View.VISIBLE
            } else {
                txtComentarios.text = "0"
            }
        }
    }

    /**
     * Pide los AdConfigs a la BD, y los almacena como un arreglo para que puedan
     * usarse después
     *
     * @param c
     * Contexto [Context] requerido por la BD
     */
    private fun downloadAdConfigs(c: Context) {
        // Reads the hide delay (default 3000 ms) and the ad configs for this section, using
        // idPortada as the section id.
        val dbm = getDataManager(c)
        timeHideAd = Utils.coarseInt(dbm.getConfig("tiempo_anuncio_articulo"), 3000).toLong()
        val idSeccion = idPortada.toString()
        adConfigs = dbm.getAdConfigsSeccion(idSeccion)
    }

    /**
     * Returns the first config whose position equals pos, ignoring case, or null for an empty pos
     * or no match.
     */
    private fun getConfig(pos: String?): AdConfig? {
        if (!isNullorEmpty(pos)) {
            for (config in adConfigs!!) {
                if (pos!!.equals(config.posicion, ignoreCase = true)) {
                    return config
                }
            }
        }
        return null
    }

    /**
     * Legacy floating ad sized: the container is resized, then after 1.5 s a hide is scheduled,
     * which itself waits timeHideAd more.
     */
    override fun refreshView(advert: BaseAdvertisement) {
        val view = view
        if (view != null) {
            resizeAdvertisement(view, advert)
            isDimensSet = true

            CoroutineScope(Dispatchers.Main).launch {
                delay(1500)
                postHideAdContainer()
            }
        }
    }

    /**
     * Scales the ad to this view's width, keeping the ad's aspect ratio: a 320x50 ad at 1080 px
     * width gets 168 px. Without a reported height, the container gets height 0 but is still
     * marked visible. Offline devices are skipped.
     */
    private fun resizeAdvertisement(v: View, advert: BaseAdvertisement) {
        if (!Connectivity.isOnline(requireActivity())) {
            return
        }
        var advertHeight = 0
        if (advert.htmlHeight > 0) {
            isDimensSet = false
            var containerWidth = v.width
            val aspectRatio = advert.htmlHeight / advert.htmlWidth.toDouble()
            advertHeight = (containerWidth * aspectRatio).toInt()
            advert.setDimens(containerWidth, advertHeight)
        }
        adContainer?.layoutParams?.height = advertHeight
        adContainer?.visibility = View.VISIBLE
        adContainer?.requestLayout()
    }

    /**
     * Only a visible container is scheduled for hiding. After timeHideAd, it hides only if this
     * fragment is still visible, and resets the FAB offset. Each call starts its own delayed
     * coroutine, and none is cancelled.
     */
    private fun postHideAdContainer() {
        if (adContainer != null) {
            if (adContainer!!.visibility == View.VISIBLE) {
                CoroutineScope(Dispatchers.Main).launch {
                    delay(timeHideAd)
                    if (this@DetailFragment.isVisible) {
                        switchViewAdContainer(View.GONE)
                        if (activity != null) {
                            (activity as DetailActivity?)?.resetFabTranslation()
                        }
                    }
                }
            }
        }
    }

    /**
     * show=true makes the container visible and schedules its hide; show=false only schedules the
     * hide. While noAd is set, nothing happens.
     */
    private fun switchView(show: Boolean) {
        if (show) {
            if (!noAd) {
                switchViewAdContainer(View.VISIBLE)
                postHideAdContainer()
            }
        } else if (!noAd) {
            postHideAdContainer()
        }
    }

    //Setea el tamaño de acuerdo al ancho del dispositivo para imagenes o video
    private fun calcularAnchoArticulo(rootView: View) {
        // Card height starts at 67% of screen width. If that reaches the screen height, as on wide
        // landscape screens, the height becomes 70% of screen height and the width is derived from
        // it. On 2400x1080: 1608 ≥ 1080, so the height is 756 and the width 756 / 0.55 = 1374.
        var altoArticulo = (scrWidth.toDouble() * 0.67).toInt()
        val internalFixPct = 0.7
        val internalFixAlto = (scrHeight.toDouble() * internalFixPct).toInt()
        if (altoArticulo >= scrHeight) altoArticulo = internalFixAlto
        anchoArticulo = RelativeLayout.LayoutParams.MATCH_PARENT

        //If es tablet solo 600dp
        val tipWidth = rootView.context
        val cap = (600 * Screen.getDensidad(tipWidth)).toInt()
        if (altoArticulo == internalFixAlto) {
            anchoArticulo = (altoArticulo.toDouble() / 0.55).toInt()
        } else if (scrWidth > cap) {
            val context = rootView.context
            if (Screen.isLandscape(context)) {
                anchoArticulo = cap
            }
        }
        // The same width is applied to the card and the comments container so they line up.
        val lytMain = rootView.findViewById<View>(R.id.card_detail)
        lytMain.layoutParams.width = anchoArticulo
        val contenedor = rootView.findViewById<View>(R.id.container_comentarios)
        if (contenedor != null) {
            val lp = contenedor.layoutParams
            lp?.width = anchoArticulo
        }
    }

    private fun hideCardView(view: View) {
        ViewCompat.setElevation(view.findViewById(R.id.card_detail), 0f)
        view.findViewById<View>(R.id.card_detail)
            .setBackgroundColor(ContextCompat.getColor(view.context, R.color.detail_bkg))
    }

    /**
     * Caches screen metrics, ad paddings in pixels and the body's horizontal margins.
     * mainMarginSize is the parent's margins and padding plus twice the content padding and card
     * margin; with a bare parent and 48 px dimens, that is 192. The parent must use LinearLayout
     * params.
     */
    private fun init(context: Context, contentParent: ViewGroup?) {
        val density = Screen.getDensidad(context)
        isTablet = Screen.isTablet(context)
        isLandscape = Screen.isLandscape(context)
        scrWidth = Screen.getWidth(context)
        scrHeight = Screen.getHeight(context)
        scrMinSide = Math.min(scrWidth, scrHeight)
        numRelatedVisible = if (isTablet) ARTS_REL_TABLET else ARTS_REL_CEL
        if (dbm == null) {
            dbm = getDataManager(context)
        }
        // Ad paddings are configured in dp and converted with the screen density.
        adPaddingTop = (coarseInt(dbm!!.getConfig("ad_padding_top"), 0) * density).toInt()
        adPaddingBottom =
            (coarseInt(dbm!!.getConfig("ad_padding_bottom"), 0) * density).toInt()
        mainPadding = context.resources.getDimensionPixelSize(R.dimen.art_pdn_content)
        cardMargin = context.resources.getDimensionPixelSize(R.dimen.activity_margin)
        mainMarginSize = 0
        if (contentParent != null) {
            val lp = contentParent.layoutParams as LinearLayout.LayoutParams
            mainMarginSize += lp.leftMargin + lp.rightMargin
            mainMarginSize += contentParent.paddingLeft + contentParent.paddingRight
        }
        mainMarginSize += mainPadding * 2 + cardMargin * 2
    }

    /**
     * All three field errors are set first, so every problem shows at once; an empty string clears
     * a previous error. Checks then stop at the first failure: name, email, location, empty
     * comment, comment length. Without a view it returns true.
     */
    private fun isComentarioValido(): Boolean {
        val v = view
        if (v != null) {
            val tilNombre: TextInputLayout = v.findViewById(R.id.tilNombre)
            val tilEmail: TextInputLayout = v.findViewById(R.id.tilEmail)
            val tilLocalidad: TextInputLayout = v.findViewById(R.id.tilLocalidad)
            val tilMaxChars: TextInputLayout = v.findViewById(R.id.tilMaxChars)
            tilNombre.error = if (isNullorEmpty(etNombre?.text?.toString())) getString(R.string.err_nombre) else ""
            tilEmail.error = if (!Utils.isEmailValid(etCorreo?.text?.toString())) getString(R.string.err_correo) else ""
            tilLocalidad.error = if (isNullorEmpty(etLocalidad?.text?.toString())) getString(R.string.err_localidad) else ""
            if (isNullorEmpty(etNombre?.text?.toString())) {
                return false
            }
            if (!Utils.isEmailValid(etCorreo?.text?.toString())) {
                tilEmail.error = getString(R.string.err_correo)
                return false
            }
            if (isNullorEmpty(etLocalidad?.text?.toString())) {
                tilLocalidad.error = getString(R.string.err_localidad)
                return false
            }
            if (isNullorEmpty(etComentario?.text?.toString())) {
                Snackbar.make(v, getString(R.string.err_comentario), Snackbar.LENGTH_LONG).show()
                return false
            }
            if ((etComentario?.length() ?: 0) > maxCharsComment) {
                Snackbar.make(v, getString(R.string.comments_max_chars), Snackbar.LENGTH_LONG).show()
                return false
            }
        }
        return true
    }

    /**
     * Wires the comment form: the error label comes from config or a string fallback, and the name
     * is prefilled from preferences. Name and location get length filters. The comment gets a live
     * counter, and long-press is disabled on it. The comment count request starts last.
     */
    private fun setupComentarios(view: View, art: ArticuloBase?) {
        //Obtiene los limites de los caracteres ingresados de cada campo
        var limiteCaracteres = getDataManager(requireContext()).getConfig("comment_max_chars_label")
        if (limiteCaracteres.isEmpty()) limiteCaracteres = getString(R.string.comments_max_chars)
        etNombre = view.findViewById(R.id.etNombre)
        if (etNombre != null) {
            etNombre!!.setText(if (isNullorEmpty(Prefs.getUserComments(requireActivity()))) "" else Prefs.getUserComments(view.context))
        }
        etNombre?.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(maxCharsName))
        etCorreo = view.findViewById(R.id.etEmail)
        etLocalidad = view.findViewById(R.id.etLocalidad)
        etLocalidad?.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(maxCharsLocation))
        etComentario = view.findViewById(R.id.etComentarios)
        val tilMaxChars = view.findViewById<TextInputLayout>(R.id.tilMaxChars)
        tilMaxChars.isErrorEnabled = true
        if (etComentario != null) {
            etComentario!!.isLongClickable = false
            etComentario!!.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

                // The counter shows remaining characters and can go negative: with a limit of 500
                // and 520 typed, it shows -20 and the label appears as an error.
                override fun afterTextChanged(s: Editable?) {
                    val length = s?.length ?: 0
                    view.findViewById<TextView>(R.id.tvMaxChar).text = (maxCharsComment - length).toString()
                    view.findViewById<TextInputLayout>(R.id.tilMaxChars).error =
                        if (length > maxCharsComment) limiteCaracteres else null
                }
            })
        }
        val tvMaxChar = view.findViewById<TextView>(R.id.tvMaxChar)
        tvMaxChar.text = maxCharsComment.toString()
        chkSaveUser = view.findViewById(R.id.chkSaveUser)
        if (chkSaveUser != null) {
            chkSaveUser!!.isChecked = Prefs.getCheckUserComments(requireActivity())
        }
        chkSaveUser?.setOnClickListener(ocListenerCheckbox)
        val btnSend = view.findViewById<View>(R.id.btnComentar)
        btnSend.setOnClickListener(this)
        // Starts the two-step comment load; the article must be non-null.
        getComentarios(art!!)
    }

    /**
     * Builds the body by cutting the text at each include's index and placing the include after
     * its slice. Includes are extras, embedded HTML blocks and, when the user profile allows ads
     * and the device is online, inline ads. Each view is stored under the include's toString().
     */
    private fun setupContent(inflater: LayoutInflater, mainView: View, art: ArticuloBase): TextView {
        val lyt = mainView.findViewById<LinearLayout>(R.id.detail_lyt_articleContainer)
        val ctx = mainView.context
        if (lyt != null) {
            lyt.removeAllViews()
            val includes = ArrayList<Indexable>()
            val includeViews = HashMap<String, View>()
            val extras = art.extras
            if (extras != null) {
                includes.add(extras)
                includeViews[extras.toString()] = buildRiel(inflater, lyt, extras.lstExtras!!)
            }
            val isArticulo = art is Articulo
            // Anything that is not an Articulo is treated as an ArticuloOpinion.
            val lstIncludeRS = if (isArticulo) (art as Articulo).lstIncludeRS else (art as ArticuloOpinion).lstIncludeRS
            var lastIndex = 0
            if (!isNullorEmptyList(lstIncludeRS)) {
                for (i in 0 until lstIncludeRS!!.size) {
                    val rs = lstIncludeRS[i]
                    // Each include records its order within its own list before sorting.
                    rs.position = i
                    includes.add(rs)
                    includeViews[rs.toString()] = buildWebView(ctx, rs.html, rs.dominio)
                }
            }
            if (Utils.showAdsByUserProfile(activity, 2) && Connectivity.isOnline(requireActivity())) {
                val lstAnuncios = if (isArticulo) (art as Articulo).lstAnuncios else (art as ArticuloOpinion).lstAnuncios
                if (!isNullorEmptyList(lstAnuncios)) {
                    for (i in 0 until lstAnuncios!!.size) {
                        val config = lstAnuncios[i]
                        config.position = i
                        includes.add(config)
                        includeViews[config.toString()] = buildAdvertisement(ctx, config, art.categoria!!)
                    }
                }
            }
            var texto = ""
            if (isArticulo) {
                val textoArt = (art as Articulo).texto
                if (textoArt != null) {
                    texto = textoArt
                }
            } else {
                val opinion = art as ArticuloOpinion
                if (opinion.texto != null) {
                    texto = opinion.texto!!
                }
            }
            // Intercala el texto con los includes segun su indice dentro del texto
            if (includes.size > 0) {
                val sorted = includes.toTypedArray()
                for (item in sorted) {
                    if (item.index >= texto.length) {
                        item.index = texto.length
                    }
                }
                Arrays.sort(sorted, IncludesComparator())
                lyt.addView(buildText(ctx, texto.substring(0, sorted[0].index)))
                lyt.addView(includeViews[sorted[0].toString()])
                lastIndex = sorted[0].index
                for (i in 1 until sorted.size) {
                    var end = sorted[i].index
                    if (texto.length <= end) {
                        end = texto.length
                    }
                    lyt.addView(buildText(ctx, texto.substring(lastIndex, end)))
                    lyt.addView(includeViews[sorted[i].toString()])
                    lastIndex = sorted[i].index
                }
            }
            // The tail after the last include is returned, not added; the caller appends it.
            return buildText(ctx, texto.substring(lastIndex))
        }
        // Without a container, an empty TextView is returned.
        return TextView(ctx)
    }

    /**
     * Shows the text, uppercased if asked, or hides the view when the text is empty.
     */
    private fun setText(txtView: TextView?, text: String, uppercase: Boolean) {
        val hasText = !isNullorEmpty(text)
        var t: String
        if (txtView != null) {
            t = if (hasText) {
                if (uppercase) {
                    text.uppercase()
                } else {
                    text
                }
            } else {
                ""
            }
            txtView.text = t
            txtView.visibility = if (hasText) View.VISIBLE else View.GONE
        }
    }

    /**
     * Sets the text with null as empty; a font size of 0 or less keeps the current size.
     */
    private fun setText(txtView: TextView?, text: String?, fontSize: Float) {
        if (txtView != null) {
            txtView.text = text ?: ""
            if (fontSize > 0f) {
                txtView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize)
            }
        }
    }

    private fun switchViewAdContainer(visibility: Int) {
        adContainer?.visibility = visibility
    }

    /**
     * Null becomes a single space. Otherwise the text is trimmed and each blank-line pair becomes
     * a space: "a\n\nb " gives "a b".
     */
    private fun trim(text: String?): String {
        var result = " "
        if (text != null) {
            result = text.trim().replace(Regex("\\n\\n"), " ")
        }
        return result
    }

    /**
     * Resource id 0 clears the image and hides the view.
     */
    private fun setVectorDrawable(imageView: ImageView?, resId: Int) {
        if (imageView != null) {
            val d = if (resId == 0) null else VectorDrawableCompat.create(resources, resId, null)
            imageView.setImageDrawable(d)
            imageView.visibility = if (resId == 0) View.GONE else View.VISIBLE
        }
    }

    /**
     * A one-shot pre-draw listener scrolls only after layout, when the content height is known; it
     * removes itself so later draws are not forced back.
     */
    private fun restoreScrollPosition(nsv: NestedScrollView) {
        nsv.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                nsv.viewTreeObserver.removeOnPreDrawListener(this)
                nsv.scrollTo(0, scrollPosition)
                return true
            }
        })
    }

    /**
     * Obtiene los comentarios usando la API correspondiente
     * @param art ArticuloBase
     */
    private fun getComentarios(art: ArticuloBase) {
        // Builds the count request URL. The article id goes into both idelemento and idarticulo,
        // with page 1 and 0 items per page. Types other than Articulo and ArticuloOpinion send
        // empty plaza and tipoelemento.
        val plaza: String
        val tipoElemento: String
        if (art is Articulo) {
            plaza = art.idPlaza.toString()
            tipoElemento = art.tipoElemento.toString()
        } else if (art is ArticuloOpinion) {
            plaza = art.idPlaza.toString()
            tipoElemento = art.tipoElemento.toString()
        } else {
            plaza = ""
            tipoElemento = ""
        }
        val urlBase = getDataManager(activity).getConfig("url_ws_comentarios")
        val sb = StringBuilder(urlBase)
        sb.append("TotalComentarios")
        sb.append("?plaza=").append(plaza).append("&idelemento=").append(art.id)
        sb.append("&idarticulo=").append(art.id).append("&pagina=1").append("&elementosXpag=0")
        sb.append("&idproducto=").append(art.idProducto).append("&tipoelemento=")
            .append(tipoElemento)
        val url = sb.toString()
        // A new holder per request; commentsListener reads it when the XML is ready.
        comsCant = ComentariosCantidad()
        Net.downloadXML(url, Xml.Encoding.UTF_8, ComentariosCantidadContentHandler(comsCant!!), commentsListener)
    }

    /**
     * Lógica usada para desplegar los comentarios
     * @param mainView View
     */
    private fun setComentarios(mainView: View, container: LinearLayout) {
        // Renders at most MAX_COMMENTS_DETAIL (10) comments. Each share and report control is
        // tagged with the comment's index for the shared click listener.
        val c = container.context
        val fontSize = Prefs.getFontSize(c)
        val totalComentarios = listComentarios.size
        val numComentarios = if (totalComentarios > MAX_COMMENTS_DETAIL) MAX_COMMENTS_DETAIL else totalComentarios
        val inflater = LayoutInflater.from(c)
        var view: View
        var comentario: Comentario
        var txtComentario: TextView
        var txtUsuario: TextView
        val listener = View.OnClickListener { v ->
            val position = v.tag as Int
            // Share controls check the index against the list size before sharing; report controls
            // open the report screen for that comment.
            if (v.id != R.id.btnReportaComentario && v.id != R.id.tvReportarComentario) {
                if (position < (listComentarios.size)) {
                    compartirComentario(v.context, listComentarios[position])
                }
            } else {
                Log.i(TAG, "btnReportaComentario")
                reportaComentario(listComentarios[position])
            }
        }
        /* fetch y add de cada comentario al container */
        for (i in 0 until numComentarios) {
            comentario = listComentarios[i]
            view = inflater.inflate(R.layout.item_comentario, container, false)
            txtComentario = view.findViewById(R.id.tvComentarioTexto)
            txtUsuario = view.findViewById(R.id.tvComentariosUsuario)
            setText(txtComentario, trim(comentario.comentario), fontSize)
            setText(txtUsuario, trim(comentario.nombre), fontSize)
            view.findViewById<View>(R.id.tvComentarioCompartir).also {
                it.tag = i
                it.setOnClickListener(listener)
            }
            view.findViewById<View>(R.id.btnComentarioCompartir).also {
                it.tag = i
                it.setOnClickListener(listener)
            }
            view.findViewById<View>(R.id.btnReportaComentario).also {
                it.tag = i
                it.setOnClickListener(listener)
            }
            view.findViewById<View>(R.id.tvReportarComentario).also {
                it.tag = i
                it.setOnClickListener(listener)
            }
            container.addView(view)
        }
        mainView.findViewById<View>(R.id.btnSiguientesComentarios).setOnClickListener(this)
        container.visibility = View.VISIBLE
    }

    /**
     * Compartir el comentario como "quote" usando la libreria GrShare
     * @param context Context
     * @param comentario Comentario
     */
    private fun compartirComentario(context: Context, comentario: Comentario?) {
        // Shares the comment as a quote: "\"text\" - name", added to the article's share bundle.
        val data = getShareContent(context, articulo!!)
        data.putString("SHARE_TIPOWSS", comentario!!.tipoWSS)
        data.putString("COMENTARIO", "\"" + comentario.comentario + "\" - " + comentario.nombre)
        val sh = Share.getInstance(getShareConfigs(context), getShareKeys(context))
        sh.share(requireActivity(), data, 0, { }, null)
    }

    /**
     * Without a context nothing opens; otherwise the comment goes to ReportarComentarioActivity in
     * a bundle.
     */
    private fun reportaComentario(comentario: Comentario?) {
        val bundle = Bundle()
        bundle.putSerializable("comentario", comentario)
        if (context == null) {
            return
        } else {
            val intent = Intent(context, ReportarComentarioActivity::class.java)
                .putExtras(bundle)
            requireContext().startActivity(intent)
        }
    }

    /**
     * Only users with a subscriber id can post. Others see a toast and the paywall WebView. The
     * titular name falls back to the account name; the response goes to
     * insertarComentarioListener.
     */
    private fun enviarComentario() {
        val c = activity
        if (!isNullorEmpty(Cierre.idSuscriptor)) {
            val user = Cierre.nombreCuenta
            val titular = if (!isNullorEmpty(Cierre.titularNombre)) Cierre.titularNombre else user
            comentariosAgregar = ComentariosAgregar()
            val art = articulo
            val plaza: String?
            val tipoElemento: String?
            if (art is Articulo) {
                plaza = art.idPlaza.toString()
                tipoElemento = art.tipoElemento.toString()
            } else if (art is ArticuloOpinion) {
                plaza = art.idPlaza.toString()
                tipoElemento = art.tipoElemento.toString()
            } else {
                plaza = null
                tipoElemento = null
            }
            // Net.buildContentValues receives alternating key and value arguments for the form
            // fields.
            val params = Net.buildContentValues(
                "nombre",
                etNombre?.text?.toString(),
                "email",
                etCorreo?.text?.toString(),
                "localidad",
                etLocalidad?.text?.toString(),
                "comentario",
                etComentario?.text?.toString(),
                "idproducto",
                art?.idProducto?.toString(),
                "plaza",
                plaza,
                "idelemento",
                art?.id?.toString(),
                "tipoElemento",
                tipoElemento,
                "usuario",
                user,
                "titularId",
                Cierre.idSuscriptor,
                "titularNombre",
                titular,
                "idapp",
                getIdGrupo(c!!),
                "fpcuenta",
                getReffpUser(c))
            Net.downloadXML(getDataManager(c).getConfig("url_ws_reg_comentarios") + "InsertaComentarios2020", Xml.Encoding.UTF_8, ComentarioAgregadoContentHandler(comentariosAgregar!!), params, null, insertarComentarioListener)
        } else {
            showCustomToast(resources.getString(R.string.msg_comentario_suscriptor), 0, 1, requireActivity())
            CierreApp.mostrarWebViewCierre(requireActivity(), false, false)
        }
    }

    /**
     * Step two of the comment load. It stores the count on the article ("" when zero) and clears
     * the list. It then requests the first page of 10 comments into listComentarios, delivered to
     * this fragment's onXMLReady. The write area and comments container follow isAreaHabilitada.
     */
    private val commentsListener: DownloadListener = object : DownloadListener {
        override fun onImagesReady() {}
        override fun onXMLReady(success: Boolean) {
            var idPlaza: String? = ""
            var tipoElementoStr: String? = ""
            val art = articulo
            if (art is Articulo) {
                idPlaza = art.idPlaza.toString()
                tipoElementoStr = art.tipoElemento.toString()
            } else if (art is ArticuloOpinion) {
                idPlaza = art.idPlaza.toString()
                tipoElementoStr = art.tipoElemento.toString()
            }
            val view = view
            if (success && view != null) {
                if (art != null && comsCant != null) {
                    val commentsCount = if (comsCant!!.getTotalComentarios() > 0) comsCant!!.getTotalComentarios().toString() else ""
                    art.totalComentarios = commentsCount
                    val dbm = getDataManager(view.context)
                    val urlComments = StringBuilder()
                    urlComments.append(dbm.getConfig("url_ws_comentarios"))
                    urlComments.append("Comentarios")
                    urlComments.append("?plaza=").append(idPlaza)
                    urlComments.append("&idproducto=").append(art.idProducto)
                    urlComments.append("&tipoelemento=").append(tipoElementoStr)
                    urlComments.append("&idelemento=").append(art.id)
                    urlComments.append("&pagina=1").append("&elementosXpag=10")
                    val url = urlComments.toString()
                    Log.i("DetailFragment", "Comentarios: $url")
                    listComentarios.clear()
                    Net.downloadXML(url, Xml.Encoding.UTF_8, ComentariosContentHandler(listComentarios), this@DetailFragment)
                    val container = view.findViewById<View>(R.id.container_write_comment)
                    if (container != null) {
                        container.visibility = if (comsCant!!.isAreaHabilitada()) View.VISIBLE else View.GONE
                        view.findViewById<View>(R.id.container_comentarios).visibility = if (comsCant!!.isAreaHabilitada()) View.VISIBLE else View.GONE
                    }
                }
                // After a successful count, DetailActivity updates its icon state for the article.
                val instance = DetailActivity.instance
                instance?.changeIconStatus(art)
            }
        }
    }
    /**
     * Estatus "1" means posted: fields clear and the saved name is restored. Any other result sets
     * a generic error. A vetado message then overrides palabrotas, which overrides the generic
     * error.
     */
    private val insertarComentarioListener: DownloadListener = object : DownloadListener {
        override fun onImagesReady() {}
        override fun onXMLReady(success: Boolean) {
            var mensaje: String? = null
            val view = view
            if (view != null) {
                val c = view.context
                if (success) {
                    if ("1" == comentariosAgregar?.estatus) {
                        showCustomToast("Comentario enviado", 0, 2, c)
                        if (etCorreo != null) etCorreo!!.setText("")
                        if (etNombre != null) etNombre!!.setText(if (isNullorEmpty(Prefs.getUserComments(c))) "" else Prefs.getUserComments(c))
                        if (etLocalidad != null) etLocalidad!!.setText("")
                        if (etComentario != null) etComentario!!.setText("")
                    } else {
                        mensaje = "Error al enviar comentario, por favor intenta más tarde."
                    }
                } else {
                    mensaje = "Error al enviar comentario, por favor intenta más tarde."
                }
                if (!isNullorEmpty(comentariosAgregar?.vetado)) {
                    mensaje = comentariosAgregar!!.vetado
                } else if (!isNullorEmpty(comentariosAgregar?.palabrotas)) {
                    mensaje = comentariosAgregar!!.palabrotas
                }
                if (!isNullorEmpty(mensaje)) {
                    showCustomToast(mensaje, 1, 1, c)
                }
            }
        }
    }

    /**
     * Obtiene el listener de overscroll, creándolo si aún no existe
     * @return scrollChangeListener
     */
    fun getScrollListener(): OnOverScrollChangedListener {
        // On overscroll, the amount is remembered and the spacer's height is resized live when the
        // view exists.
        if (scrollChangeListener == null) scrollChangeListener = object : OnOverScrollChangedListener {
            override fun onOverScrollChanged(overScrollAmount: Int) {
                overScroll = overScrollAmount
                val view = view
                if (view != null) {
                    val air = view.findViewById<View>(R.id.detail_lyt_air)
                    if (air != null) {
                        air.layoutParams.height = overScrollAmount
                        air.requestLayout()
                    }
                }
            }
        }
        return scrollChangeListener!!
    }

    /**
     * Actualiza el overscroll
     * @param amount Int
     */
    fun setOverScroll(amount: Int) {
        // Only stores the amount; buildUI applies it to the spacer.
        overScroll = amount
    }

    override fun onContentStatusUpdated(statusOpen: Boolean) {
        Log.i(TAG, "onContentStatusUpdated()")
        // Once the content status changes, the scroll-triggered check is dropped; the next
        // onResume passes null to the coordinator.
        checkCierreByScrollListener = null
    }

    /**
     * The floating HTML ad loaded: the container is resized to its aspect ratio.
     */
    override fun onADSuccess(advert: BaseAdvertisement) {
        val view = view
        if (view != null) {
            resizeAdvertisement(view, advert)
            isDimensSet = true
        }
    }

    /**
     * Posting needs navigation status 1; otherwise a subscribers-only toast shows. The "more
     * comments" button opens ComentariosActivity for the article.
     */
    override fun onClick(v: View) {
        val art = articulo
        when (v.id) {
            R.id.btnComentar -> {
                if (CierreApp.getStatusNav(context) != 1) {
                    showCustomToast(
                        v.context.resources.getString(
                            R.string.msg_solo_suscriptor),
                        1,
                        1,
                        requireActivity()
                    )
                } else {
                    if (isComentarioValido()) {
                        enviarComentario()
                    }
                }
            }
            R.id.btnSiguientesComentarios -> {
                ComentariosActivity.open(art, v.context)
            }
        }
    }

    /**
     * One-shot: it runs the paywall check, marks left/right as disabled, and detaches itself from
     * the coordinator.
     */
    private var checkCierreByScrollListener: CustomCoordinatorLayout.CheckCierreByScrollListener? = object : CustomCoordinatorLayout.CheckCierreByScrollListener {
        override fun showCierreIfScroll() {
            Log.w(TAG, "checkCierreByScrollListener showCierreIfScroll() => checkCierre()")

            if (articuloBase != null) {
                val articulo: ArticuloBase? = articuloBase
                Log.i(TAG, "Articulo Id: ${articulo!!.id}")
            } else {
                Log.e(TAG, "Articulo es null")
            }
            disableLeftRight = true
            checkCierre(CierreApp.getStatusNav(context))
            if (ccl != null)
                ccl!!.setCheckCierreByScrollListener(null)
        }
    }

    /**
     * Enables or disables paging in the parent PagerDetailFragment. IllegalStateException is
     * caught for the case where no parent fragment is attached.
     */
    private val disableSwipeIfCierreListener: CierreFragment.DisableSwipeIfCierre = object : CierreFragment.DisableSwipeIfCierre {
        override fun disableSwipeLeftRight(disable: Boolean) {
            Log.w(TAG, "disableSwipeWhenClosed ? : $disable")
            disableSwipeWhenClosed = disable
            try {
                if (requireParentFragment() is PagerDetailFragment) {
                    val pdf: PagerDetailFragment? = requireParentFragment() as PagerDetailFragment
                    pdf!!.updatePagerStatus(!disable)
                }
            } catch (e: IllegalStateException) {
                // Al llamar getParentFragment() el Detail se encuentra desacoplado, se ignora ya que no es necesario realizar
                // swipe.
            }
        }
    }

    /**
     * Collapsing the app bar by more than 25 px runs the paywall check unless swiping is disabled
     * by the paywall.
     */
    private val appBarOffsetChangedListener = AppBarLayout.OnOffsetChangedListener { appBarLayout, verticalOffset -> if (Math.abs(verticalOffset) > 25 && !disableSwipeWhenClosed) checkCierre(CierreApp.getStatusNav(context)) }

    //Click Listener
    private val closeListener =
        View.OnClickListener {
            // Closing the floating ad hides it and records the time. It sets the shared noAd flag,
            // which buildAdvertisement clears after the ad's caducidad.
            CoroutineScope(Dispatchers.Main).launch { switchViewAdContainer(View.GONE) }
            closedTime = System.currentTimeMillis()
            noAd = true
        }

    /**
     * Click listener para la portada del artículo (video, galería o liga externa)
     */
    private val ocListener = View.OnClickListener { v -> onClickCover(v) }
    /**
     * Opens the tapped list in DetailActivity on top, at the current depth.
     */
    private val ocListenerCheckbox = View.OnClickListener { v -> onClickCheckbox(v) }
    /**
     * Shared by the extras rail and the widget rail; other hosts ignore the click.
     */
    private val onItemClickListener: RielAdapter.OnItemClickListener = object : RielAdapter.OnItemClickListener {
        override fun onItemClick(ctx: Context, lstArticulos: MutableList<ArticuloBase>?, pos: Int, idPortada: Int) {
            val activity = activity
            if (activity is DetailActivity) {
                (activity as DetailActivity).openOnTop(lstArticulos!!, pos, idPortada, depthLevel)
            }
        }
    }

    companion object {
        const val TAG = "DetailFragment"

        //= Constantes ======================================================
        private const val MAX_COMMENTS_DETAIL = 10
        /**
         * Related items visible across the short side; used as divisors for item width.
         */
        const val ARTS_REL_CEL = 1.5
        const val ARTS_REL_TABLET = 2.5
        /**
         * Fewest media items for which the thumbnail rail is shown.
         */
        private const val MIN_ITEMS_TO_SHOW_RIEL = 3
        private const val TYPE_SEARCH = 4

        //= Proporciones de los titulos ===================================
        const val TITLE_PRO_PORT = 0.22f
        /**
         * Fractions of screen height reserved for the title area, by device type and orientation.
         */
        const val TITLE_PROP_LAND = 0.27f
        const val TITLE_PROP_TAB_LAND = 0.15f
        const val TITLE_PROP_TAB_PORT = 0.10f
        /**
         * Multipliers applied to the base font size in updateFontSize.
         */
        const val FACTOR_SIZE_TXT_COPYRIGHT = 0.8f
        const val FACTOR_SIZE_TXT_EXTRA_SUMMARY = 0.8f
        const val FACTOR_SIZE_TXT_AUTHOR = 0.9f
        const val FACTOR_SIZE_TXT_SUMMARY = 1.1f
        const val FACTOR_SIZE_TXT_TITLE = 1.4f
        /**
         * Bundle keys written by getInstance and read in onCreateView.
         */
        const val KEY_NOTA = "keyNota"
        const val KEY_SCROLL_POSITION = "scrollPosition"
        const val KEY_NOMBRE = "DFseccionNombre"
        const val KEY_ID_PORTADA = "idPortada"
        const val KEY_DEPTH_LEVEL = "depthLevel"
        const val KEY_REQUEST_TRIAL = "requestTrial"
        const val KEY_IS_FIRST_REL = "isFirstRel"
        const val KEY_INDEX = "index"
        //= Constantes para el manejo de anuncios =========================
        private var noAd = false
        /**
         * Companion fields, so the close time and noAd flag are shared by every instance.
         */
        private var closedTime: Long = 0

        /**
         * Obtiene una instancia de DetailFragment usando los datos recibidos
         * @param art ArticuloBase
         * @param nombreSeccion String
         * @param scrollPosition Int
         * @return DetailFragment
         */
        @JvmStatic
        fun getInstance(art: ArticuloBase?, scrollPosition: Int, nivel: Int, idPortada: Int, nombreSeccion: String?, requestTrial: Boolean, isFirstRel: Boolean, index: Int): DetailFragment {
            val fragment = DetailFragment()
            val bundle = Bundle()
            // Every parameter goes into the arguments bundle, so the fragment can be recreated
            // with the same article, depth and position.
            bundle.putSerializable(KEY_NOTA, art)
            bundle.putInt(KEY_SCROLL_POSITION, scrollPosition)
            bundle.putString(KEY_NOMBRE, nombreSeccion)
            bundle.putInt(KEY_ID_PORTADA, idPortada)
            bundle.putInt(KEY_DEPTH_LEVEL, nivel)
            bundle.putBoolean(KEY_REQUEST_TRIAL, requestTrial)
            bundle.putBoolean(KEY_IS_FIRST_REL, isFirstRel)
            bundle.putInt(KEY_INDEX, index)
            fragment.arguments = bundle
            return fragment
        }
    }
}
