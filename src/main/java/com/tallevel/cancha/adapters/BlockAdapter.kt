/*
 * Lays out a section's article list as a grid of cells and feeds it to a RecyclerView, one adapter
 * item per block of cells. swapData prepares the list through inherited steps and then calls
 * orderList. orderList writes each article's index into the flat grid lGrid, with insertAreaGrid,
 * verifySpace, requestExpand and writeArea placing each area, and generateBlocks with getBlock
 * then cuts the grid into Block items. getItemViewType turns a block into either a single style id
 * or a packed compound code, onCreateViewHolder decodes that code into a nested LinearLayout tree
 * of frames, and onBindViewHolder fills each frame through bind and its type-specific helpers. The
 * grid, the block list and the article list are shared state, so rebuilding them must be followed
 * by notifyDataSetChanged.
 */
package com.tallevel.cancha.adapters

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.util.SparseArray
import android.util.SparseIntArray
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TableRow
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.tallevel.cancha.R
import com.tallevel.cancha.activities.ComentariosActivity
import com.tallevel.cancha.clients.CustomWebViewClient
import com.tallevel.cancha.database.DatabaseManager
import com.tallevel.cancha.objects.Anuncio
import com.tallevel.cancha.objects.ArticuloAir
import com.tallevel.cancha.objects.ArticuloBase
import com.tallevel.cancha.objects.ArticuloCxense
import com.tallevel.cancha.objects.ArticuloHeader
import com.tallevel.cancha.objects.ArticuloOpinion
import com.tallevel.cancha.objects.ArticuloRiel
import com.tallevel.cancha.objects.Block
import com.tallevel.cancha.objects.BlockInfo
import com.tallevel.cancha.objects.Header
import com.tallevel.cancha.objects.HubInfo
import com.tallevel.cancha.objects.Matrix
import com.tallevel.cancha.utils.GI
import com.tallevel.cancha.utils.Utils
import com.tallevel.grdroid.ads.AdConfig
import com.tallevel.grdroid.ads.ADListener
import com.tallevel.grdroid.ads.Advertisement
import com.tallevel.grdroid.ads.AdvertisementNexus
import com.tallevel.grdroid.ads.BaseAdvertisement
import com.tallevel.grdroid.cierre.Cierre
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.utilerias.Screen
import com.tallevel.grdroid.utilerias.Utilities
import com.squareup.picasso.Picasso

/**
 * numCols is the number of grid columns, so cell width is the screen width divided by it, and
 * idSeccion selects the section whose name and icon rules are used while binding.
 */
class BlockAdapter(numCols: Int, ctx: Context, nightMode: Boolean, idSeccion: Int) :
    PortadaAdapter<BlockAdapter.ViewHolder>() {

    /**
     * Read when binding a veil, with true painting it visible in colorVeilDark, and passed on to
     * every RielAdapter built here.
     */
    private val night_Mode: Boolean
    /**
     * Section name taken from the database at construction, with "Portada" when the section lookup
     * returns null; it is passed to Utils.processAdUrl for every ad.
     */
    private val nombreSeccion: String

    /**
     * Context used by swapData and the click listeners; release sets it to null, so swapData and
     * the comments listener need a fresh adapter afterwards.
     */
    private var mContext: Context? = null
    /**
     * Pixel width of one grid column, the screen width split evenly, for example 1080 / 2 = 540.
     */
    val cellWidth: Int
    /**
     * Pixel height of one grid row, cellWidth times the configured cell aspect; item heights are
     * this value times their row span.
     */
    val cellHeight: Int
    /**
     * Side of the media play icon in pixels, 20% of the cell width when resizeIcons is set and 0
     * otherwise.
     */
    private val iconSize: Int
    /**
     * Width given to the free-access icon, 30% of the cell width, for example 162 px for a 540 px
     * cell.
     */
    private val sizeIconFree: Int
    /**
     * Column count of the grid, kept from numCols; every row and column index in lGrid is computed
     * with it.
     */
    val gCols: Int

    /**
     * Color handed to setTopOverscroll and read from the "list_margin_color" config; it stays 0
     * when the config is empty or cannot be parsed.
     */
    var overScrollColor: Int = 0

    /**
     * All five listeners are built once in setupListeners and share one rule: the clicked view's
     * tag holds the article index in lstArticulos, so every bind that attaches them also sets that
     * tag.
     */
    private var ocListener: View.OnClickListener? = null
    private var oclComentarios: View.OnClickListener? = null
    private var oclGrVideo: View.OnClickListener? = null
    private var olcListener: View.OnLongClickListener? = null
    private var otcListener: View.OnTouchListener? = null

    /* Grilla de indices de articulos (gCols columnas por renglon, -1 = espacio libre) */
    private var lGrid: IntArray? = null

    /**
     * Ordered Block items produced by generateBlocks; its size is the item count and each position
     * maps to one block.
     */
    private var lstBlocks: MutableList<Block>? = null
    /**
     * Returned by getArticle for any index outside the article list, so grid cells holding free
     * markers bind as air items instead of failing.
     */
    private val airDefault: ArticuloAir

    /*--------------------------------------------------------------------------------------------*/
    init {
        night_Mode = nightMode
        this.idSeccion = idSeccion
        // Toolbar height in pixels, used as the top overscroll height when a banner ad at the top
        // of the list refreshes.
        this.toolBarH = ctx.resources.getDimension(R.dimen.actionbar_size).toInt()
        init(ctx)

        val dataManager: DatabaseManager = Utils.getDataManager(ctx)
        val seccion = dataManager.getSeccion(idSeccion)
        // A missing section falls back to the name "Portada" so ad URLs always receive a section
        // name.
        nombreSeccion = seccion?.nombre ?: "Portada"
        mContext = ctx
        // Integer division drops the remainder, so with 1080 px and 2 columns each cell is 540 px;
        // with 1081 px the last pixel is unused.
        cellWidth = Screen.getWidth(ctx) / numCols
        // With the fallback aspect 0.66 a 540 px cell gets 356 px of height after truncation.
        cellHeight = (cellWidth *
                Utils.parseFloat(dataManager.getConfig("aspecto_celda"), CELL_ASPECT)).toInt()
        // resizeIcons is read here at construction time, so changing it later leaves iconSize
        // unchanged.
        iconSize = if (resizeIcons) (cellWidth * 0.20).toInt() else 0
        sizeIconFree = (cellWidth * 0.30).toInt()
        gCols = numCols
        fontFloor = Utilities.coarseInt(dataManager.getConfig("font_floor"), FONT_FLOOR_DEFAULT)

        // Color.parseColor throws IllegalArgumentException for a string it cannot read; catching
        // it keeps overScrollColor at 0 instead of aborting construction.
        try {
            val colorHex = Utils.getDataManager(ctx).getConfig("list_margin_color")
            if (!Utilities.isNullorEmpty(colorHex)) {
                overScrollColor = Color.parseColor(colorHex)
            }
        } catch (e: IllegalArgumentException) {
            Log.e(TAG, "IAE parsing overscroll color " + e.message)
        }

        // Listeners must exist before any bind runs, because the bind helpers attach these fields
        // directly and a null here would leave views without handlers.
        setupListeners()
        setNightMode(nightMode)

        // Built once and shared by every out-of-range lookup, so its height and color are the same
        // for all air placeholders.
        airDefault = ArticuloAir(0, -1)
    }

    /*--------------------------------------------------------------------------------------------*/
    private fun bind(vh: ViewHolder, index: Int, a: ArticuloBase?, position: Int) {

        // Both a and its hubInfo must be non-null; a cell gets the inherited borderSize as padding
        // only when a border color is defined, letting the container background show as a frame.
        val b: Int = if (!Utilities.isNullorEmpty(a!!.hubInfo!!.borderColor)) {
            borderSize
        } else {
            0
        }
        vh.sparrContainers[index]?.setPadding(b, b, b, b)

        // Dispatch order matters: Anuncio is checked first and plain articles fall through to
        // bindArticle, so any subtype not listed here is bound as a regular article.
        if (a is Anuncio) {
            bindAd(vh, a, index, position)
        } else if (a is ArticuloRiel) {
            // A rail with no widget id and a non-empty child list is bound from its own children;
            // any other rail goes to the Cxense variant.
            if (Utilities.isNullorEmpty(a.widgetId) && !Utilities.isNullorEmptyList(a.childs)) {
                bindRiel(vh, a)
            } else {
                bindRielCxense(a, vh)
            }
        } else if (a is ArticuloOpinion) {
            bindArticleOpinion(vh, a, index)
        } else if (a is ArticuloCxense) {
            bindArticleCxense(vh, a, index)
        } else {
            bindArticle(vh, a, index)
        }
    }

    /*--------------------------------------------------------------------------------------------*/
    private fun bindAd(vh: ViewHolder, a: Anuncio?, index: Int, position: Int) {
        // Compound blocks own a frame per index and the ad goes into that frame; a single-item
        // block has no frame and uses the whole holder container.
        var containerFrame: Boolean = vh.sparrFrames[index] != null

        val context = vh.container!!.context
        var container: ViewGroup? = if (containerFrame) vh.sparrFrames[index] else vh.container
        // Banner de ancho completo (tamaño 5).
        var isBannerTop: Boolean = (5 == a!!.hubInfo!!.getSizeByCols(gCols))
        //Limpia pauta anterior
        AdvertisementNexus.destroyNexus(container)
        // Clearing the container first means a recycled holder never shows the previous ad; if
        // adConfig turns out null, the cell stays empty.
        container?.removeAllViews()
        // A defined borderColor must be a color string that Color.parseColor accepts.
        if (!Utilities.isNullorEmpty(a.hubInfo!!.borderColor)) {
            container?.setBackgroundColor(Color.parseColor(a.hubInfo!!.borderColor))
        }

        // Ad size is taken from the grid span, converted from pixels to density-independent units
        // because the ad URL and config expect dp.
        var cHeight: Int = a.hubInfo!!.getRowSpanByCols(gCols) * cellHeight
        val density: Double = Screen.getDensidad(context).toDouble()
        // A full-width banner ignores its column span and uses the whole screen width.
        val cWidth = if (isBannerTop) Screen.getWidth(context) else a.hubInfo!!.getColSpanByCols(gCols) * cellWidth
        // For example a 2-column span of 540 px cells at density 3 gives 1080 / 3 = 360 dp.
        val adWidth: Int = (cWidth / density).toInt()
        val adHeight: Int = (cHeight / density).toInt()
        val url = Utils.processAdUrl(context, a.url, adWidth, adHeight, nombreSeccion, null)
        val dm: DatabaseManager = Utils.getDataManager(context)
        // Config is resolved from the article's nexus index, URL and ad type; only a non-null
        // result leads to any ad being added.
        val adConfig = dm.getAdConfig(a.arrNexusIndex, a.url, a.adType, 0)

        // Every branch below reads and writes the container's layout params, so a container
        // without params keeps whatever height it already had.
        if (adConfig != null) {
            Log.i(TAG, "AdType: " + adConfig.adType)
            adConfig.posicion = "portada"

            // Type 1 with placements takes the AdvertisementNexus path; every other config,
            // including type 1 without placements, is rendered through the legacy Advertisement
            // view.
            if (adConfig.adType == 1 && adConfig.hasPlacements()) {
                Log.i(TAG, "Ad AppNexus (contain Placements.")
                adConfig.setOpenExBrowser(dm.getConfig("ad_open_browser"))
                adConfig.useRandomDelay = true
                // useRandomDelay and the browser option are set on adConfig before getInstance so
                // the instance is built with them.
                val adnexus = AdvertisementNexus.getInstance(context, adConfig)

                // Listener para ajustar layoutParams al cargar
                adnexus.setAdvertisementListener(object : AdvertisementNexus.AdvertisementListener {
                    override fun onAdLoaded(advertisementNexus: AdvertisementNexus?) {
                        var lp: ViewGroup.LayoutParams? = null
                        // A top banner sizes its container from the ad's own height for the
                        // measured width, while a grid ad keeps the height of its row span.
                        if (isBannerTop) {
                            if (null != container) lp = container!!.layoutParams
                            if (null != lp) lp!!.height = adnexus.getAdHeight(container!!.measuredWidth)
                        } else {
                            if (null != advertisementNexus) lp = advertisementNexus.layoutParams
                            if (null != lp) lp!!.height = (a!!.hubInfo!!.getRowSpanByCols(gCols)) * cellHeight
                        }
                        container?.requestLayout()
                    }

                    override fun onAdFailed() {}
                })

                // Fills the container so the ad takes the whole cell until onAdLoaded adjusts the
                // height.
                adnexus.layoutParams = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT)
                //Recalcular height segun width
                if (isBannerTop) {
                    val lp: ViewGroup.LayoutParams? = container?.layoutParams
                    lp?.run { lp.height = adnexus.getAdHeight(Screen.getWidth(context)) }
                }
                // The tag is the key onViewRecycled searches for to detach and destroy the ad when
                // the holder is recycled.
                adnexus.tag = "adnexus"
                // Runs again just before addView so nothing left in the container can sit beside
                // the new ad.
                AdvertisementNexus.destroyNexus(container)
                container?.addView(adnexus)
            } else {
                // The processed ad URL is used only on this path, through the promo transformation
                // below.
                Log.i(TAG, "Advertisement rendered as legacy.")
                val domains = dm.getConfig("ignore_domains")

                /* Transformar y/o agregar URL especial para Promo: */
                val promoUrl = Utils.processPromoUrl(vh.container!!.context, url)!!

                // The listener captures container, position and density, so later refreshes still
                // size the cell this bind chose.
                val ad: Advertisement = Advertisement.getInstance(
                    container!!.context, promoUrl, null, object : ADListener {
                        override fun onADSuccess(advert: BaseAdvertisement) {}

                        // A top banner takes its size from the ad's HTML dimensions scaled by
                        // density and grows its container to that height plus the holder's top
                        // padding; grid ads keep their span size.
                        override fun refreshView(advert: BaseAdvertisement) {
                            var cWidth: Int
                            var cHeight: Int
                            if (isBannerTop) {
                                cWidth = (advert.getHtmlWidth() * density).toInt()
                                cHeight = (advert.getHtmlHeight() * density).toInt()
                                // Only positions below the inherited
                                // maxIndexToAddToolbarOverscroll push toolbar-height overscroll,
                                // so banners further down the list leave it unchanged.
                                if (position < maxIndexToAddToolbarOverscroll) {
                                    setTopOverscroll(toolBarH, overScrollColor)
                                }
                                val lp: ViewGroup.LayoutParams? = container?.layoutParams
                                lp?.run { lp.height = cHeight + (vh.container?.paddingTop ?: 0) }
                            } else {
                                cWidth = a!!.hubInfo!!.getColSpanByCols(gCols) * cellWidth
                                cHeight = a.hubInfo!!.getRowSpanByCols(gCols) * cellHeight
                            }

                            Log.d(TAG, "*** refreshView() Advertisement containerWidth: " + cWidth +
                                    " containerHeight: " + cHeight)

                            // The view height and setDimens both get the same value so the ad and
                            // its view agree on size.
                            advert.view.layoutParams.height = cHeight
                            advert.setDimens(cWidth, cHeight)
                            container?.requestLayout()
                        }
                    }, domains, a!!.addData, CustomWebViewClient())
                // The ad starts at zero height so nothing empty is shown before refreshView
                // supplies real dimensions.
                ad.view.layoutParams.height = 0
                ad.view.setBackgroundColor(Color.WHITE)
                container?.addView(ad)
                // A top banner container wraps its content so the height set in refreshView
                // determines the row.
                if (isBannerTop) {
                    val lp: ViewGroup.LayoutParams? = container?.layoutParams
                    lp?.run { lp.height = ViewGroup.LayoutParams.WRAP_CONTENT }
                }
            }
            // In debug mode an indicator for the ad type is always attached; otherwise only when
            // the rule below holds.
            if (GI.DEBUG_MODE_ENABLED) {
                AdConfig.attachIndicator(true, a.adType, container!!)
            } else {
                // The indicator needs a non-empty URL that does not contain "promos.htm" and the
                // "adtag" config equal to 1; a missing or unparsable value reads as 0.
                var attachIndicator = !Utilities.isNullorEmpty(a.url)
                        && !a.url!!.lowercase().contains("promos.htm")
                        && Utilities.coarseInt(dm.getConfig("adtag"), 0) == 1
                if (attachIndicator) AdConfig.attachAdIndicator(a.adType, container!!, 0)
            }
        }
    }

    /*--------------------------------------------------------------------------------------------*/
    private fun bindArticle(vh: ViewHolder, a: ArticuloBase?, index: Int) {
        //fotonota es false, if hubInfo.border_color es null
        val isFotoNota = !Utilities.isNullorEmpty(a!!.hubInfo!!.borderColor)
        // A video program link exists only when grVideo is present and has a non-empty feed URL;
        // it drives the more icon, category clicks and hour visibility below.
        val grVideo: Boolean = (a.grVideo != null)
                && !Utilities.isNullorEmpty(a.grVideo?.feedUrl)
        // The summary shows in reader mode, when its view is tagged "always", or when the article
        // has no image to fill the cell.
        val showSum: Boolean = readerMode || "always" == getTag(vh.sparrTxtSummary[index]) ||
                Utilities.isNullorEmpty(a.imagenUrl)
        // Free-access marking needs both no active subscription and libre equal to 1.
        var showFreeAcess: Boolean = !existeSuscripcion && a.libre == 1
        var hasComments = !Utilities.isNullorEmpty(a.totalComentarios)
        // The video strip appears only on a video item with a border color whose background is not
        // the default.
        var pleca: Boolean = (grVideo && isFotoNota &&
                !a.hubInfo!!.hasDefaultBkgColor())

        // With a style, the title and summary use the "title" and "resume" properties; without one
        // they are set plainly and the missing style is logged.
        if (null != a.hubInfo?.style) {
            val style = a.hubInfo!!.style!!
            val props = style.properties
            setText(vh.sparrTxtTitle[index], a.titulo, props["title"])
            setText(vh.sparrTxtSummary[index], a.resumen, props["resume"])
        } else {
            setText(vh.sparrTxtTitle[index], a.titulo)
            setText(vh.sparrTxtSummary[index], a.resumen)
            Log.e(TAG, "No existe estilo definido para articulo: " + a.id)
        }

        // Also sets the veil, but the night-mode check further down overrides the veil whenever
        // that view exists.
        setVisibility(vh.sparrTxtSummary[index], if (showSum) View.VISIBLE else View.GONE)

        vh.container?.tag = a.index
        vh.container?.setOnClickListener(ocListener)
        vh.container?.setOnLongClickListener(olcListener)
        // While the summary is always visible there is nothing to hide on release, so the touch
        // listener that hides it is removed.
        vh.container?.setOnTouchListener(if (showSum) null else otcListener)
        setVisibility(vh.sparrVeil[index], if (showSum) View.VISIBLE else View.GONE)
        setText(vh.sparrTxtCategory[index], a.categoria)
        setText(vh.sparrTxtFechaPub[index], a.fechaPub)
        setImage(vh.sparrImgThumb[index], a, cellWidth, cellHeight, gCols)
        setVisibility(vh.sparrImgPlay[index], if (a.mediaIcon != 0) View.VISIBLE else View.GONE)
        setVectorImage(vh.sparrImgPlay[index], a.mediaIcon)

        // Section 2 uses a fixed 60 dp icon converted to pixels; other sections use iconSize,
        // which is 0 when icons are not resized.
        var dps: Double = iconSize.toDouble()
        if (idSeccion == 2) {
            dps = ICON_MEDIA_SIZE.toDouble()
        }
        val widthHeight = if (idSeccion == 2) Utils.dpToPx(dps, vh.container?.context) else iconSize
        resize(vh.sparrImgPlay[index], widthHeight, widthHeight)
        setVisibility(vh.sparrImgFotos[index], if (a.totalFotogalerias >= 1) View.VISIBLE else View.GONE)
        setVisibility(vh.sparrImgVideos[index], if (a.totalVideos >= 1) View.VISIBLE else View.GONE)
        setTag(vh.sparrTxtComments[index], a.index)

        // An empty count leaves the text blank and hides both the count and its icon, while both
        // still carry the article index for the comments listener.
        setText(vh.sparrTxtComments[index], if (hasComments) a.totalComentarios else "")
        setVisibility(vh.sparrTxtComments[index], if (hasComments) View.VISIBLE else View.GONE)
        setOnClickListener(vh.sparrTxtComments[index], oclComentarios)
        setTag(vh.sparrImgComments[index], a.index)
        setVisibility(vh.sparrImgComments[index], if (hasComments) View.VISIBLE else View.GONE)
        setOnClickListener(vh.sparrImgComments[index], oclComentarios)
        setVisibility(vh.sparrImgPlecaVideo[index], if (pleca) View.VISIBLE else View.GONE)
        setVisibility(vh.sparrImgMore[index], if (grVideo) View.VISIBLE else View.GONE)
        // The hour is hidden for video program items, whose more icon takes that slot.
        setVisibility(vh.sparrTxtHour[index], if (grVideo) View.GONE else View.VISIBLE)

        //Valores usados para el ocListener
        vh.sparrTxtCategory[index]?.tag = a.index
        // Category and more icon open the video program only for grVideo items; otherwise their
        // listeners are cleared so a recycled view keeps no stale handler.
        vh.sparrTxtCategory[index]?.setOnClickListener(if (grVideo) oclGrVideo else null)
        vh.sparrImgMore[index]?.tag = a.index
        vh.sparrImgMore[index]?.setOnClickListener(if (grVideo) oclGrVideo else null)
        setText(vh.sparrTxtAuthor[index], a.autor)
        setVisibility(vh.sparrTxtAuthor[index],
            if (!Utilities.isNullorEmpty(a.autor)) View.VISIBLE else View.GONE)
        // The free-access icon never shows together with the video strip.
        setVisibility(vh.sparrImgFreeAcess[index], if (showFreeAcess && !pleca) View.VISIBLE else View.GONE)
        resize(vh.sparrImgFreeAcess[index], sizeIconFree, 0)
        // Sobreponer sombra al thumbnail segun tag, de no existir no ocultar
        if (null != vh.sparrVeil[index]) {
            // Only the night flag decides the veil here, overriding the earlier summary-based
            // visibility.
            if (night_Mode) {
                vh.sparrVeil[index]?.visibility = View.VISIBLE
                setBkgColor(vh.sparrVeil[index], colorVeilDark)
            } else setVisibility(vh.sparrVeil[index], View.GONE)

        }
        // Cambiar el estilo cuando el articulo es Breaking News.
        val breakingNewsYellow: Boolean = (a.hubInfo!!.styleId == 190)
        // Styles 190 and 191 are the two breaking news variants: 190 gets the yellow background
        // with dark text, 191 the dark background with light text.
        val breakingNewsGrey: Boolean = (a.hubInfo!!.styleId == 191)
        if (breakingNewsYellow || breakingNewsGrey) {
            val colorBkg = if (breakingNewsYellow) colorBreakingYellow else colorTitleDark
            val colorFont = if (breakingNewsYellow) colorTitleDark else colorTitleLight
            setTextColor(vh.sparrTxtTitle[index], colorFont)
            setBkgColor(vh.sparrTxtTitle[index], colorBkg)
            setTextColor(vh.sparrTxtSummary[index], colorFont)
            setBkgColor(vh.sparrTxtSummary[index], colorBkg)
        }
    }

    /*--------------------------------------------------------------------------------------------*/
    private fun bindArticleCxense(vh: ViewHolder, a: ArticuloBase?, index: Int) {
        // Cxense items bind only title, summary, thumbnail, play icon and the open click; the
        // other views keep whatever a previous bind left in them.
        setText(vh.sparrTxtTitle[index], a!!.titulo)
        setText(vh.sparrTxtSummary[index], a.resumen)
        setImage(vh.sparrImgThumb[index], a, cellWidth, cellHeight, gCols)
        setVectorImage(vh.sparrImgPlay[index], a.mediaIcon)
        setVisibility(vh.sparrImgPlay[index], if (a.mediaIcon != 0) View.VISIBLE else View.GONE)
        vh.container?.tag = a.index
        vh.container?.setOnClickListener(ocListener)
    }

    /*--------------------------------------------------------------------------------------------*/
    private fun bindArticleOpinion(vh: ViewHolder, a: ArticuloBase?, index: Int) {
        // Opinion items also load the opinion background image and tag the thumbnail and author
        // with "circleImage|" plus the index, a string tag instead of the plain Int used
        // elsewhere.
        setText(vh.sparrTxtAuthor[index], a!!.autor)
        setText(vh.sparrTxtFechaPub[index], a.fechaPub)
        setText(vh.sparrTxtSummary[index], a.resumen)
        setText(vh.sparrTxtTitle[index], a.titulo)
        setImage(vh.sparrImgOpinion[index], a.imagenUrl)
        setImage(vh.sparrImgThumb[index], a, cellWidth, cellHeight, gCols)
        setTag(vh.sparrImgThumb[index], "circleImage|" + a.index)
        setTag(vh.sparrTxtAuthor[index], "circleImage|" + a.index)
        vh.container?.tag = a.index
        vh.container?.setOnClickListener(ocListener)
    }

    /*--------------------------------------------------------------------------------------------*/
    private fun bindHeader(vh: ViewHolder, header: ArticuloHeader, position: Int) {
        // Headers are tagged with their adapter position, not an article index, because the video
        // listener reads the tag as a position here.
        vh.container?.tag = position

        // A non-empty logo URL marks a video program header; style 12 loads the logo through
        // setImage, other styles use Picasso directly.
        var isGrVideo = !Utilities.isNullorEmpty(header.logoUrl)
        if (header.hubInfo!!.styleId == 12) // 12: Logo para Opinon Programas
            setImage(vh.imgLogo, header.logoUrl)
        else if (null != vh.imgLogo && isGrVideo) {
            Picasso.get().load(header.logoUrl).into(vh.imgLogo)
        }

        setImage(vh.imgHeader, header.headerUrl)
        setText(vh.txtProgram, header.name)
        setText(vh.txtDescription, header.description)
        setVisibility(vh.txtDescription, if (Utilities.isNullorEmpty(header.description)) View.GONE else View.VISIBLE)
        setVisibility(vh.imgLogo, if (isGrVideo) View.VISIBLE else View.GONE)
        // The program name shows when there is no logo or when the header is style 12, so a video
        // logo replaces the text otherwise.
        var tvGoneIfNoGrVideo = if (!isGrVideo || (header.hubInfo!!.styleId == 12)) View.VISIBLE else View.GONE
        setVisibility(vh.txtProgram, tvGoneIfNoGrVideo)

        /* Header view listeners (Empty GR_VIDEO) */
        var grVideo = header.grVideo
        // The header at position 0 never gets the video click, even with a feed URL.
        if ((position != 0) && (grVideo != null) && !Utilities.isNullorEmpty(grVideo.feedUrl)) {
            vh.container?.tag = position
            vh.container?.setOnClickListener(oclGrVideo)
        }
    }

    /*--------------------------------------------------------------------------------------------*/
    private fun bindRiel(vh: ViewHolder, a: ArticuloRiel) {
        // isInyected drives both which adapter is used and whether the rail title and video icon
        // are shown.
        val isGrVideo = (a.grVideo != null && !Utilities.isNullorEmpty(a.grVideo?.feedUrl))
        val hasChilds = a.isInyected
        val lstArticulos = a.childs
        // Rail items are taller than grid cells: dividing by 0.8 turns a 356 px cell into 445 px;
        // the local name shadows the field.
        val cellHeight = (cellHeight / ASPECT_HUB_RIEL).toInt()
        // A rail that is not injected builds a RielAdapter over its own children, cast to a
        // mutable list; an injected rail asks the inherited getRielAdapter using its program id,
        // which requires grVideo to be non-null.
        val rielAdapter = if (!a.isInyected) {
            RielAdapter(cellHeight, vh.container!!.context, lstArticulos as MutableList<ArticuloBase>?,
                resizeIcons, idSeccion, onItemClickListener, night_Mode)
        } else {
            getRielAdapter(cellHeight, a.grVideo!!.idPrograma, vh.container?.context, a.grVideo,
                a.imagenUrl, a.logoUrl)
        }

        vh.txtRielTitle?.text = a.titulo
        setText(vh.txtRielTitle, a.titulo)
        // The title width uses the field cellHeight, not the taller local rail height.
        vh.txtRielTitle?.setWidth(this.cellHeight)
        vh.rvRiel?.adapter = rielAdapter
        vh.rvRiel?.layoutManager = LinearLayoutManager(vh.rvRiel?.context, LinearLayoutManager.HORIZONTAL, false)
        vh.rvRiel?.setHasFixedSize(true)
        vh.rvRiel?.setItemViewCacheSize(15)

        // The video icon and the title click work only for a rail that is not injected and has a
        // video feed, and the title is hidden on injected rails.
        vh.imgRielGrVideo?.visibility = if (hasChilds == false && isGrVideo) View.VISIBLE else View.GONE
        vh.imgRielGrVideo?.tag = a.index
        vh.imgRielGrVideo?.setOnClickListener(if (hasChilds == false && isGrVideo) oclGrVideo else null)
        vh.txtRielTitle?.tag = a.index
        vh.txtRielTitle?.setOnClickListener(if (hasChilds == false && isGrVideo) oclGrVideo else null)
        vh.txtRielTitle?.visibility = if (hasChilds) View.GONE else View.VISIBLE
    }

    /*--------------------------------------------------------------------------------------------*/
    private fun bindRielCxense(riel: ArticuloRiel, vh: ViewHolder) {
        // A Cxense rail builds its adapter from the holder container and the rail itself, using
        // the same taller item height as bindRiel.
        if (null != vh.rvRiel) vh.rvRiel?.adapter = RielAdapter(vh.container!!,
            riel, (cellHeight / ASPECT_HUB_RIEL).toInt(), onItemClickListener, night_Mode)
        if (null != vh.rvRiel) vh.rvRiel?.layoutManager = LinearLayoutManager(vh.container?.context,
            LinearLayoutManager.HORIZONTAL, false)
        vh.rvRiel?.setItemViewCacheSize(15)
        vh.rvRiel?.setHasFixedSize(true)
        setText(vh.txtRielTitle, riel.titulo)
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun bindWithCheck(vh: ViewHolder, index: Int, a: ArticuloBase, position: Int) {
        // Each frame is compared by style id so a frame is inflated again only when the article
        // placed in it needs a different layout.
        val styleId: Int = getItemType(a)

        // SparseIntArray.get returns 0 for an unknown key, so the first bind of any frame always
        // inflates unless the style id is 0.
        if (vh.sparrViewTypes.get(index) != styleId) {

            // The old layout is removed before inflating so the frame never holds two item
            // layouts.
            vh.sparrFrames.get(index)?.removeAllViews()

            val layoutId: Int = getViewId(styleId)
            // Inflated against the frame without attaching, then added explicitly so the frame's
            // layout params apply.
            val layout: View? = LayoutInflater.from(vh.container!!.context)
                .inflate(layoutId, vh.sparrFrames.get(index), false)

            vh.sparrFrames.get(index)?.addView(layout)
            // Recording the type and refreshing the view lookups for this index keeps later binds
            // targeting the new views.
            vh.sparrViewTypes.put(index, styleId)
            vh.findChildsWithIndex(layout as ViewGroup, index)

            // Same summary rule as bindArticle, minus the no-image case; when it holds, touch and
            // long click handlers are left off.
            val showSum = readerMode || "always" == getTag(vh.sparrTxtSummary.get(index))
            vh.sparrFrames.get(index)?.tag = a.index
            vh.sparrFrames.get(index)?.setOnClickListener(ocListener)
            vh.sparrFrames.get(index)?.setOnTouchListener(if (showSum) null else otcListener)
            vh.sparrFrames.get(index)?.setLongClickable(true)
            vh.sparrFrames.get(index)?.setOnLongClickListener(if (showSum) null else olcListener)
        } else {
            // Same layout as before, so only the tag is updated for the click listener to open the
            // right article.
            vh.sparrFrames.get(index)?.tag = a.index
        }
        // The frame index doubles as the key into every SparseArray in the holder.
        bind(vh, index, a, position)
    }

    /**
     * Builds a LinearLayout tree mirroring the BlockInfo tree; leaves become frames that the
     * holder later collects in depth-first order.
     */
    private fun createLayout(info: BlockInfo, parentInfo: BlockInfo?, ctx: Context): ViewGroup {
        val view = LinearLayout(ctx)

        if (null != parentInfo) {
            // -1 is MATCH_PARENT; the axis of the parent's orientation gets size 0 so weight
            // decides it.
            val width = if (parentInfo.orientation == 2) 0 else -1
            val height = if (parentInfo.orientation == 1) 0 else -1
            // Weight is the child's share of the parent along that axis, for example 1 of 2
            // columns gives 0.5.
            val weight = (if (parentInfo.orientation == 2)
                info.cols.toFloat() / parentInfo.cols
            else info.rows.toFloat() / parentInfo.rows)
            view.layoutParams = TableRow.LayoutParams(width, height, weight)
        } else {
            view.layoutParams = LinearLayout.LayoutParams(-1, -1)
        }
        // Orientation 2 means horizontal; any other value gives a vertical layout.
        view.orientation = if (info.orientation == 2)
            LinearLayout.HORIZONTAL
        else LinearLayout.VERTICAL

        // Only leaves become frames; inner nodes just hold their children.
        if (info.hasChilds()) {
            for (i in info.childs!!) {
                view.addView(createLayout(i, info, ctx))
            }
        } else {
            // This tag is what ViewHolder.findFrames searches for, so every leaf becomes a
            // bindable frame.
            view.tag = TAG_FRAME
            view.gravity = Gravity.CENTER
        }

        return view
    }

    /*--------------------------------------------------------------------------------------------*/
    private fun generateBlocks(lstArticulos: List<ArticuloBase?>): MutableList<Block> {
        // Walks the grid from the top left and emits one block per group of cells, moving right
        // across a row and then down past the tallest span.
        val blocks: MutableList<Block> = mutableListOf()
        var index = 0
        var maxRowSpann = 0
        var previous = -1
        // The grid has slack beyond its last article, so stopping at the first empty row start is
        // the normal exit.
        while (index < lGrid!!.size) {
            // At each row start the tallest row span of that row's articles becomes the height of
            // every block in the row.
            if (index % gCols == 0) {
                // Renglon sin articulos: fin de la grilla
                if (lGrid!![index] <= -1) break
                // Cells holding free markers or out-of-range values count as span 0.
                maxRowSpann = 0
                for (key in 0..<gCols) {
                    val rSpan: Int = if (lGrid!![index + key] in lstArticulos.indices) {
                        lstArticulos[lGrid!![index + key]]!!.hubInfo!!.getRowSpanByCols(gCols)
                    } else 0
                    if (rSpan > maxRowSpann) maxRowSpann = rSpan
                }
            }
            // getBlock measures the block's width from the grid and records which article index
            // sits in each of its cells.
            val block: Block = getBlock(index, maxRowSpann, lstArticulos)
            blocks.add(block)
            val rowSpanAreaOld: Int = index / gCols + 1
            // A block ending at the row edge jumps to the row after its span: at index 0 with 2
            // columns, a block 2 wide and 2 tall leads to (0 + 2) * 2 = 4; otherwise the walk
            // moves right by the block width.
            index = if ((block.colSpan + index) % gCols == 0) {
                //Siguiente fila + rowSpan - 1
                (rowSpanAreaOld - 1 + block.rowSpan) * gCols
            } else {
                //movimiento lateral (colSpann)
                index + block.colSpan
            }
            // Detectar overflow, siguiente indice menor o igual al anterior
            if (previous >= index) break
            // An index that fails to advance ends the loop, so a zero-width block cannot make it
            // spin forever.
            previous = index
        }
        return blocks
    }

    /*--------------------------------------------------------------------------------------------*/
    private fun getArticle(index: Int): ArticuloBase {
        // Negative grid markers and indexes past the end both resolve to the shared air
        // placeholder.
        return if (index >= 0 && index < lstArticulos!!.size) lstArticulos!![index]!!
               else airDefault
    }

    /*--------------------------------------------------------------------------------------------*/
    private fun getBlock(pivot: Int, rSpann: Int, lstArticulos: List<ArticuloBase?>): Block {
        // pivot is the block's first grid cell and rSpann the row height chosen by generateBlocks.
        val block = Block()
        block.index = pivot
        block.rowSpan = rSpann

        // last is the final cell of the pivot's row, so the block never grows past the row edge.
        val rowSpanAreaOld: Int = (pivot / gCols) + 1
        val last: Int = (rowSpanAreaOld * gCols) - 1

        // Extender el bloque a la derecha mientras algun renglon continue con el mismo articulo
        var hlSpace: Boolean = true
        var i = pivot
        // Each pass checks one pair of adjacent columns across every row of the block; growth
        // stops at the first column pair where no row continues the same article.
        while (i < last && hlSpace) {
            hlSpace = false
            var j = i
            while (j < i + (block.rowSpan * gCols)) {
                // Only real article cells count, so two neighbouring free cells with equal markers
                // do not widen the block.
                if (lGrid!![j] > -1 && lGrid!![j] == lGrid!![j + 1]) {
                    block.increaseColSpan()
                    hlSpace = true
                    break
                }
                j += gCols
            }
            i++
        }
        // Siguiente posición luego de completar el bloque
        var limit: Int = pivot + (block.rowSpan * gCols)

        // Collects every cell of the block row by row, in the order that frames are bound, with
        // size code 1 for cells that hold no article.
        for (row in pivot until limit step gCols) {
            for (col in row until block.colSpan + row) {
                var relItem = lGrid!![col]
                var relSize = if (relItem >= 0 && relItem < lstArticulos.size)
                              lstArticulos[relItem]!!.hubInfo!!.getSizeByCols(gCols)
                              else 1
                // Duplicate indexes are added once per cell, so an article covering two cells
                // appears twice in the block.
                block.addIndexAndCode(relItem, relSize)
            }
        }
        return block
    }

    /*--------------------------------------------------------------------------------------------*/
    private fun getItemType(a: ArticuloBase?): Int {
        // A non-zero style id is used directly; id 0 falls back to the style name.
        var itemId = a!!.hubInfo?.styleId

        if (null == itemId || itemId != 0) {
            // Subestilos de Principal (100 y 101)
            if (null != itemId && itemId == 100) {
                // The principal style 100 switches to its large 2x1 layout 101 when the size code
                // is 2.
                if (a.hubInfo!!.getSizeByCols(gCols) == 2) {
                    itemId = 101 //style_principal_large (2x1)
                }
            }
            return itemId!!
        }

        // Sin styleId: se resuelve por nombre de estilo
        val style = a.hubInfo!!.styleName
        // Style names map to the same ids that getViewId knows, and an unknown name falls back to
        // 120.
        when (style) {
            "principal" -> return 100
            "fotonota" -> return 110
            "riel" -> return 140
            "opinion" -> return 130
            "include" -> return 150
        }

        return 120
    }

    /*--------------------------------------------------------------------------------------------*/
    private fun getViewId(viewType: Int): Int {
        // Style ids not listed here, including 120, use the secondary layout; 190 and 191 share
        // one layout and differ only by colors set in bindArticle.
        return when (viewType) {
            1 -> R.layout.hub_style_air
            10 -> R.layout.item_header_programa
            12 -> R.layout.item_opinion_header
            40 -> R.layout.item_cxwidget
            100 -> R.layout.hub_style_principal
            101 -> R.layout.hub_style_principal_large //(2x1)
            110 -> R.layout.hub_style_fotonota
            122 -> R.layout.hub_style_secundaria_carton
            130 -> R.layout.hub_style_opinion
            134 -> R.layout.item_opinion_hub
            140 -> R.layout.hub_style_riel
            143 -> R.layout.riel_cxense
            150 -> R.layout.hub_style_promo
            160 -> R.layout.hub_style_video_ppal
            180 -> R.layout.item_video
            // Both breaking news ids inflate the same grid layout.
            190 -> R.layout.hub_style_breaking_news_grid
            191 -> R.layout.hub_style_breaking_news_grid
            else -> R.layout.hub_style_secundaria
        }
    }

    /*--------------------------------------------------------------------------------------------*/
    private fun insertAreaGrid(aRows: Int, aCols: Int, value: Int) {
        // Searches free cells in order until the area fits; if no free cell fits, the article is
        // left out of the grid and produces no block.
        var space = -1
        var found = true
        while (found) {
            // Se busca siguiente lugar libre dentro de la grilla
            space = nextSpace(space + 1)
            // No free cell remains from the current position, so the search ends.
            if (space == INVALID_INDEX) {
                found = false
                continue
            }
            // Verificar que se quepa en el area
            if (!verifySpace(space, aRows, aCols)) continue

            //Verificar si el espacio seleccionaro puede expandir de ser necesario.
            if (aRows > 1) {
                // Taller areas also need requestExpand to succeed; a failure moves the search to
                // the next free cell.
                if (requestExpand(space, aRows)) {
                    // Llenar el area dentro del grid
                    writeArea(space, aRows, aCols, value)
                    found = false
                }
                // Loops back either to exit after writing or to try the next free cell.
                continue
            } else {
                // Llenar el area dentro del grid
                writeArea(space, aRows, aCols, value)
                found = false
            }
        }
    }

    /*--------------------------------------------------------------------------------------------*/
    private fun nextSpace(start: Int): Int {
        // Any value of -1 or below counts as free, so the negative markers left by requestExpand
        // are still available.
        for (i in start until lGrid!!.size) {
            if (lGrid!![i] <= -1) return i
        }
        return INVALID_INDEX
    }

    /*--------------------------------------------------------------------------------------------*/
    private fun orderList() {
        // A null list leaves the grid and blocks as they were.
        if (null != lstArticulos) {
            /* Determinar tamaño mínimo de la grilla */
            var index = 0
            var matrixSize = 0
            for (a in lstArticulos!!) {
                val cols = a!!.hubInfo!!.getColSpanByCols(gCols)
                val rows = a.hubInfo!!.getRowSpanByCols(gCols)
                // Zero columns means full width, so each article counts as gCols times its rows;
                // for 2 columns and items 2x1, 1x1 and 1x1 the total is 4.
                matrixSize += (if (cols > 0) cols else gCols) * rows
            }
            // Slack beyond the exact area plus three extra rows leaves room for areas that land
            // out of order; the example gives 4 * 1.1 truncated to 4, plus 6, for 10 cells.
            val offset = (matrixSize * 1.1).toInt() + gCols * 3 //Offset para overflow.
            lGrid = IntArray(offset)
            // Every cell starts free, which the placement code reads as -1.
            for (i in lGrid!!.indices) lGrid!![i] = -1

            for (a in lstArticulos!!) {
                // Each article's index is its position in the list, which every tag, grid cell and
                // block refers back to.
                a!!.index = index
                //devuelve una codificación de tamaño segun el numero de columnas.
                val sizeCode = a.hubInfo!!.getSizeByCols(gCols)
                val size = HubInfo.getCompoundSize(sizeCode)
                val rowSpan = HubInfo.getRowSpan(size)
                var colSpan = HubInfo.getColSpan(size)
                // A column span of 0 means the full row width.
                if (colSpan == 0) {
                    colSpan = gCols
                }

                // Articles are placed in list order, each at the first free cell where it fits.
                insertAreaGrid(rowSpan, colSpan, index)
                index++
            }
            //Generar lista ordenada de bloques.
            lstBlocks = generateBlocks(lstArticulos!!)
        }
    }

    /*--------------------------------------------------------------------------------------------*/
    private fun requestExpand(p: Int, aRows: Int): Boolean {
        // Marks the rows a tall area will need, leaving them free but with lower markers, and
        // refuses when the cell below already holds a lower marker.
        try {
            val value: Int = lGrid!!.get(p)
            // A free cell over a free cell compares -1 with -1 and passes; a -1 over a -2 marker
            // fails.
            if (value <= lGrid!!.get(p + gCols)) {
                var row: Int = p / gCols
                // Walks every column of the area's rows, not only the area's own columns.
                while (row < (p / gCols) + aRows) {
                    for (col in 0..<gCols) {
                        val newSpace: Int = (gCols * row) + col
                        // With p = 0 and 2 columns, row 0 gets -2 and marks row 1 with -3, then
                        // row 1 is rewritten to -2 and row 2 gets -3; writeArea later overwrites
                        // the cells the area uses.
                        if (lGrid!!.get(newSpace) <= -1) {
                            // Continua codificación decremental
                            lGrid!!.set(newSpace, value - 1)
                            if (lGrid!!.get(newSpace + gCols) <= -1) {
                                lGrid!!.set(newSpace + gCols, value - 2)
                            }
                        }
                    }
                    row++
                }
                // Only this path reports success; any index outside the grid is caught below and
                // reported as failure.
                return true
            }
        } catch (e: IndexOutOfBoundsException) {
            // A read past the grid end while checking the row below lands here and the placement
            // moves on.
            Log.e(TAG, "requestExpand()" + e.message)
        }
        return false
    }

    /*--------------------------------------------------------------------------------------------*/
    @SuppressLint("ClickableViewAccessibility") private fun setupListeners() {
        // The tag is cast to Int, so every view using this listener must carry an Int article
        // index; a negative one is ignored.
        ocListener = View.OnClickListener { v ->
            if ((v.tag as Int) >= 0) {
                val ctx = v.context
                // Opening receives the whole article list along with the chosen article and
                // section id.
                val a = lstArticulos?.get(v.tag as Int)
                Utils.open(ctx, a, lstArticulos, idSeccion)
            }
        }

        // Same Int tag rule; mContext must not be null, so a click after release throws.
        oclComentarios = View.OnClickListener { v ->
            val index = v.tag as Int
            if (index >= 0) {
                val a = lstArticulos?.get(index)
                ComentariosActivity.open(a, mContext!!)
            }
        }

        // Calls the view's own onTouchEvent first so click and long-press handling still sees the
        // gesture even when this listener consumes it.
        otcListener = View.OnTouchListener { view, event ->
            view.onTouchEvent(event)
            val summary = view.findViewById<TextView>(R.id.txt_item_summary)
            // A view without a summary consumes every event.
            var consumed = true
            if (summary != null) {
                // Lifting or cancelling the touch hides the summary that a long press revealed.
                if (event.action == MotionEvent.ACTION_UP ||
                    event.action == MotionEvent.ACTION_CANCEL) {
                    summary.visibility = View.GONE
                } else {
                    // Other events report as not consumed so dispatch continues normally.
                    consumed = false
                }
            }
            consumed
        }

        // A long press reveals the summary only for a user with a subscriber id, and always
        // consumes the press.
        olcListener = View.OnLongClickListener { v ->
            if (!Utilities.isNullorEmpty(Cierre.idSuscriptor)) {
                v.findViewById<View>(R.id.txt_item_summary).visibility = View.VISIBLE
            }
            true
        }
    }

    /*--------------------------------------------------------------------------------------------*/
    private fun verifySpace(p: Int, aRows: Int, aCols: Int): Boolean {
        // The area fits when every cell from the start column across aCols columns stays inside
        // the row and is free.
        val rowStart: Int = p / gCols
        val colStart: Int = p % gCols
        for (row in rowStart until rowStart + aRows) {
            for (col in colStart until colStart + aCols) {
                // Crossing the right edge rejects the spot instead of wrapping into the next row.
                if (col >= gCols) return false
                // Any article index already written blocks the area; negative markers do not.
                if (lGrid!![(row * gCols) + col] > -1) {
                    return false
                }
            }
        }
        return true
    }

    /*--------------------------------------------------------------------------------------------*/
    private fun writeArea(p: Int, aRows: Int, aCols: Int, value: Int) {
        // Writes value into every cell of the rectangle starting at p, with no bounds checks;
        // callers check the area first.
        val rowStart: Int = p / gCols
        val colStart: Int = p % gCols

        // Find the row and column of the start of the space
        for (row in 0..<aRows) {
            for (col in 0..<aCols) {
                val rowTarget: Int = row + rowStart
                val colTarget: Int = col + colStart
                val offset: Int = (rowTarget * gCols) + colTarget
                // The grid exists whenever orderList calls this, so the check only matters if it
                // runs earlier.
                if (null != lGrid) {
                    lGrid!![offset] = value
                }
            }
        }
    }

    /*--------------------------------------------------------------------------------------------*/
    fun getGroupItemSpan(pos: Int): Int {
        // Gives the number of columns a position covers; with no blocks or a position past the end
        // it is the full width.
        return if (null != lstBlocks && pos < lstBlocks!!.size) {
            val block = lstBlocks!![pos]
            block.colSpan
        } else {
            gCols
        }
    }

    /*--------------------------------------------------------------------------------------------*/
    override fun getItemCount(): Int {
        // One adapter item per block, not per article.
        return if (null != lstBlocks) lstBlocks!!.size else 0
    }

    /*--------------------------------------------------------------------------------------------*/
    override fun getItemViewType(position: Int): Int {
        // A single-article block uses the article's own style id, while a block of several cells
        // is packed into one compound code.
        val block: Block? = if (null != lstBlocks?.get(position)) lstBlocks!![position] else null

        var itemType: Int = 120

        if (null != block && null != block.lstIndex) {
            if (block.lstIndex!!.isEmpty()) {
                itemType = 120
            } else {
                // A block with one article keeps the article's layout.
                if (block.lstIndex!!.size == 1) {
                    val a: ArticuloBase = getArticle(block.lstIndex!![0])
                    itemType = getItemType(a)
                } else {
                    // Packs intCode above bit 8, rowSpan in bits 4 to 7 and colSpan in bits 0 to
                    // 3: intCode 3, rowSpan 2, colSpan 2 gives 768 + 32 + 2 = 802; spans must stay
                    // under 16, and only a non-zero intCode lifts the code above 255 to read as
                    // compound.
                    var rowSpan = block.rowSpan shl 4
                    var compound = block.intCode shl 8
                    itemType = compound or rowSpan or block.colSpan
                }
            }
        }
        return itemType
    }

    /*--------------------------------------------------------------------------------------------*/
    override fun release() {
        // Drops the context and blocks so the adapter keeps no views or articles alive; swapData
        // needs a context again afterwards.
        super.release()
        mContext = null
        lstBlocks?.clear()
    }

    /*--------------------------------------------------------------------------------------------*/
    override fun swapData(
        lstArticulos: List<ArticuloBase>?, header: Header?,
        addRieles: Boolean
    ) {
        // Starts from an empty article list before the inherited preparation steps run.
        this.lstArticulos = mutableListOf()

        // The steps run in a fixed order, ending with orderList, so the grid is laid out over the
        // final list including header, rails, styles and overscroll items.
        filterArticles(gCols, lstArticulos!!, Utils.showAdsByUserProfile(mContext, 2))
        orderArticles(gCols)
        insertHeader(header)
        if (addRieles) {
            insertRieles(mContext)
        }
        setStyles(mContext, gCols)
        addOverscrolls()

        // Blocks must be rebuilt before notifying, otherwise RecyclerView would read counts and
        // types from the previous layout.
        orderList()
        // Triggers a full rebind after the block list is replaced.
        notifyDataSetChanged()
        fetchCxData(mContext)
    }

    /*--------------------------------------------------------------------------------------------*/
    override fun onBindViewHolder(vh: ViewHolder, position: Int) {
        // The first cell's article decides the air and header cases.
        try {
            val viewType = getItemViewType(position)
            val block = lstBlocks!![position]
            // A block with an empty index list throws here and is caught at the end, leaving the
            // holder unbound.
            val a = getArticle(block.lstIndex!![0])
            val container: ViewGroup? = vh.container

            // Ocultar view y agregar air tag para overscroll.
            if (viewType == 1) {
                // Air items take their own height and color and bind nothing else.
                if (a is ArticuloAir) {
                    if (null != container) {
                        val lp: ViewGroup.LayoutParams? = container.layoutParams
                        lp?.run { lp.height = a.height }
                    }
                    vh.container?.setBackgroundColor(a.color)
                }
                // Air handling ends the bind early so the row span height below never applies.
                return
            }

            // The block height is its row span in cells, for example 2 rows of 356 px give 712 px.
            val rowSpanAreaOld = block.rowSpan
            if (null != container) {
                val lp: ViewGroup.LayoutParams? = container.layoutParams
                lp?.run { lp.height = (cellHeight * rowSpanAreaOld) }
            }

            // Style ids 10 and 12 are program headers and bypass the per-cell binding.
            if (viewType == 10 || viewType == 12) {
                bindHeader(vh, a as ArticuloHeader, position)
            } else {
                if (null != block.lstIndex && block.lstIndex!!.size > 0) {
                    // A single article binds into index 0 without inflating frames, because its
                    // layout was inflated whole in onCreateViewHolder.
                    if (block.lstIndex!!.size == 1)
                        bind(vh, 0, a, position)
                    else {
                        // Each cell is bound into its frame by position in lstIndex, inflating the
                        // frame when the style changes.
                        for (index in 0..<block.lstIndex!!.size) {
                            bindWithCheck(vh, index, getArticle(block.lstIndex!![index]), position)
                        }
                    }
                }
            }
        } catch (ex: IndexOutOfBoundsException) {
            // Out-of-range errors only log, so a bad block leaves a blank cell instead of crashing
            // the list.
            Log.e(TAG, "onBindViewHolder() " + ex.message)
        }
    }

    /*--------------------------------------------------------------------------------------------*/
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        Log.i(TAG, "onCreateView() viewType:$viewType")
        // Style ids stay below 256, so anything larger is a compound block code from
        // getItemViewType.
        val hasBlocks = viewType > 255
        // Bits 4 to 7 give the row span, which sizes compound containers below; for 802 this is 2.
        val rows: Int = (viewType and 0xF0) shr 4

        val view: View = if (hasBlocks) {
            // Splits the code back into intCode, rowSpan and colSpan, 3, 2 and 2 for 802, and
            // builds the frame tree from them.
            val compoundType: Int = viewType shr 8
            val s = viewType shr 4 and 0x0F
            val w = viewType and 0x0F
            val matrix = Matrix(compoundType, s, w)
            val info = matrix.generateInfo()
            // Built by hand instead of inflated, with its leaves tagged as frames.
            createLayout(info, null, parent.context)
        } else {
            val id = getViewId(viewType)
            LayoutInflater.from(parent.context).inflate(id, parent, false)
        }
        val holder = ViewHolder(view, hasBlocks)
        // Only compound holders get their height here; single layouts are sized in
        // onBindViewHolder.
        if (hasBlocks) {
            val lp: ViewGroup.LayoutParams? = holder.container?.layoutParams
            lp?.run { lp.height = cellHeight * rows }
        }
        return holder
    }

    /*--------------------------------------------------------------------------------------------*/
    override fun onViewRecycled(holder: ViewHolder) {
        // Liberar el anuncio AppNexus del contenedor reciclado
        val view = holder.container?.findViewWithTag<View>("adnexus")
        // Nexus ads are removed and destroyed on recycle so a reused holder does not keep a
        // running ad.
        if (view is AdvertisementNexus) {
            (view.parent as ViewGroup).removeView(view)
            view.destroy()
        }
        // The parent call still runs after cleanup, whether or not an ad was found.
        super.onViewRecycled(holder)
    }

    /*--------------------------------------------------------------------------------------------*/
    class ViewHolder(v: View, compound: Boolean) : RecyclerView.ViewHolder(v) {
        /**
         * Holds view lookups keyed by cell index, so a compound holder can bind several articles
         * into one item.
         */
        val sparrViewTypes = SparseIntArray()
        /**
         * Frames found in depth-first order, where index i receives the i-th article of the block.
         */
        val sparrFrames = SparseArray<LinearLayout?>()
        val sparrContainers = SparseArray<ViewGroup?>()
        private val sparrContainerText = SparseArray<ViewGroup?>()
        val sparrImgOpinion = SparseArray<ImageView?>()
        val sparrImgThumb = SparseArray<ImageView?>()
        val sparrImgPlay = SparseArray<ImageView?>()
        val sparrImgVideos = SparseArray<ImageView?>()
        val sparrImgFotos = SparseArray<ImageView?>()
        val sparrImgMore = SparseArray<ImageView?>()
        val sparrImgPlecaVideo = SparseArray<ImageView?>()
        val sparrImgFreeAcess = SparseArray<ImageView?>()
        val sparrTxtAuthor = SparseArray<TextView?>()
        val sparrTxtTitle = SparseArray<TextView?>()
        val sparrTxtSummary = SparseArray<TextView?>()
        val sparrTxtHour = SparseArray<TextView?>()
        val sparrImgComments = SparseArray<ImageView?>()
        val sparrTxtComments = SparseArray<TextView?>()
        val sparrTxtCategory = SparseArray<TextView?>()
        val sparrTxtFechaPub = SparseArray<TextView?>()

        var txtRielTitle: TextView? = null
        var rvRiel: RecyclerView? = null
        var imgRielGrVideo: ImageView? = null
        /**
         * Reader veil per index, shown or hidden by night mode in bindArticle.
         */
        val sparrVeil = SparseArray<View?>()
        var container: ViewGroup? = null
        /**
         * Running index shared by findChilds and findFrames so each tagged view gets the next free
         * key.
         */
        private var itemCounter = 0
        var imgHeader: ImageView? = null
        var imgLogo: ImageView? = null
        var txtDescription: TextView? = null
        var txtProgram: TextView? = null

        /**
         * Views that are not ViewGroups get no container and no lookups.
         */
        init {
            if (v is ViewGroup) {
                container = v
                itemCounter = 0
                // Compound holders only collect frames now; their child views are looked up later,
                // when bindWithCheck inflates each frame.
                if (compound) {
                    findFrames(container)

                } else {
                    imgHeader = v.findViewById<ImageView?>(R.id.ivPhoto)
                    imgLogo = v.findViewById<ImageView?>(R.id.ivLogoPrograma)
                    txtDescription = v.findViewById<TextView?>(R.id.tvProgramDescription)
                    txtProgram = v.findViewById<TextView?>(R.id.tvNombrePrograma)
                    findChilds(container)

                }
            }
        }

        /*------------------------------------------------------------------------------------*/
        private fun findChilds(v: ViewGroup?) {
            if (v != null) {
                // The first view tagged "item" on each branch is treated as one cell and its
                // subtree is not searched further.
                if (TAG_ITEM == v.tag) {
                    findChildsWithIndex(v, itemCounter)
                    itemCounter++
                } else {
                    for (i in 0..<v.childCount) {
                        val v2 = v.getChildAt(i)
                        if (v2 is ViewGroup) {
                            findChilds(v2)
                        }
                    }
                }
            }
        }

        /*------------------------------------------------------------------------------------*/
        private fun findFrames(v: ViewGroup?) {
            // A view tagged "frame" is cast to LinearLayout, which createLayout guarantees for its
            // leaves.
            if (TAG_FRAME == v?.tag) {
                sparrFrames.put(itemCounter, v as LinearLayout?)
                itemCounter++
            } else {
                val count = v?.childCount ?: 0
                for (i in 0..<count) {
                    if (v?.getChildAt(i) is ViewGroup) {
                        findFrames(v.getChildAt(i) as ViewGroup?)
                    }
                }
            }
        }

        /*------------------------------------------------------------------------------------*/
        fun findChildsWithIndex(v: ViewGroup, index: Int) {
            // SparseArray.append falls back to put when the key is not above the largest key, so
            // binding an index again replaces its previous entries.
            sparrContainers.append(index, v.findViewById(R.id.container_item))
            rvRiel = v.findViewById(R.id.rv_item)
            txtRielTitle = v.findViewById(R.id.txt_riel_title)
            txtProgram = v.findViewById(R.id.tvNombrePrograma)
            imgRielGrVideo = v.findViewById(R.id.img_gr_video)

            // rvRiel, txtRielTitle, txtProgram and imgRielGrVideo above are single fields, so each
            // call replaces them with what this subtree holds, null included.
            sparrTxtAuthor.append(index, v.findViewById<TextView?>(R.id.txt_item_author))
            sparrTxtTitle.append(index, v.findViewById<TextView?>(R.id.txt_item_title))
            sparrContainerText.append(index, v.findViewById(R.id.container))
            sparrImgOpinion.append(index, v.findViewById<ImageView?>(R.id.img_background_opinion))
            sparrImgThumb.append(index, v.findViewById<ImageView?>(R.id.img_item_thumb))
            sparrImgPlay.append(index, v.findViewById<ImageView?>(R.id.img_hub_play))
            sparrImgFotos.append(index, v.findViewById<ImageView?>(R.id.img_fotos))
            sparrImgVideos.append(index, v.findViewById<ImageView?>(R.id.img_videos))
            sparrImgMore.append(index, v.findViewById<ImageView?>(R.id.img_item_more))
            sparrImgPlecaVideo.append(index, v.findViewById<ImageView?>(R.id.img_item_pleca_video))
            sparrImgFreeAcess.append(index, v.findViewById<ImageView?>(R.id.img_item_free_access))
            sparrTxtSummary.append(index, v.findViewById<TextView?>(R.id.txt_item_summary))
            sparrTxtHour.append(index, v.findViewById<TextView?>(R.id.txt_item_hour))
            sparrImgComments.append(index, v.findViewById<ImageView?>(R.id.img_comentarios))
            sparrTxtComments.append(index, v.findViewById<TextView?>(R.id.txt_item_comments))
            sparrTxtCategory.append(index, v.findViewById<TextView?>(R.id.txt_item_category))
            sparrTxtFechaPub.append(index, v.findViewById<TextView?>(R.id.txt_item_fecha_pub))
            sparrVeil.append(index, v.findViewById(R.id.reader_veil))
        }
    }

    /*--------------------------------------------------------------------------------------------*/
    companion object {
        private val TAG: String = BlockAdapter::class.java.simpleName

        /**
         * Rail items use the cell height divided by this, making them 25% taller.
         */
        private const val ASPECT_HUB_RIEL: Float = 0.8f
        /**
         * Fallback height-to-width ratio passed with the "aspecto_celda" config.
         */
        private const val CELL_ASPECT: Float = 0.66f
        private const val FONT_FLOOR_DEFAULT: Int = 16
        private const val ICON_MEDIA_SIZE: Int = 60
        private const val INVALID_INDEX: Int = -1
        private const val TAG_FRAME: String = "frame"
        private const val TAG_ITEM: String = "item"
    }
}
