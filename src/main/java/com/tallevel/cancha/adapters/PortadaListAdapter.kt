/*
 * Feeds a vertical RecyclerView with the front-page list of one section, choosing each row's
 * layout and bind routine from the style id in its hubInfo. swapData rebuilds lstArticulos through
 * the inherited filter, order, header, riel, style and overscroll steps. onCreateViewHolder then
 * inflates a layout per style id, and onBindViewHolder sends each row to the matching bind method.
 * Row sizes all derive from the screen width measured once in init, and the shared listeners find
 * their article through the row position stored in view tags. Ads load through AdLoader, which
 * finishes on the main thread and drops its result if the holder has moved to another row; release
 * empties the list and drops the inflater.
 */
package com.tallevel.cancha.adapters

import android.annotation.SuppressLint
import android.graphics.Color
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.tallevel.cancha.R
import com.tallevel.cancha.activities.ComentariosActivity
import com.tallevel.cancha.clients.CustomWebViewClient
import com.tallevel.cancha.objects.Anuncio
import com.tallevel.cancha.objects.ArticuloAir
import com.tallevel.cancha.objects.ArticuloBase
import com.tallevel.cancha.objects.ArticuloCxense
import com.tallevel.cancha.objects.ArticuloHeader
import com.tallevel.cancha.objects.ArticuloRiel
import com.tallevel.cancha.objects.Header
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

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.Locale

/**
 * Takes the inflater used for every row, the starting night mode and the section id. The section
 * id is also written to the inherited idSeccion and selects the section name used in ad URLs.
 */
class PortadaListAdapter(
    inflater: LayoutInflater,
    nightMode: Boolean,
    idSeccion: Int
) :
    PortadaAdapter<PortadaListAdapter.ViewHolder>() {
    /**
     * Built in setupListeners during init. It is attached only to rows whose summary is hidden,
     * and it hides the summary again when a touch ends.
     */
    private var otListener: View.OnTouchListener? = null
    /**
     * Shared click handler for every article row. It reads the row position from the container tag
     * set at the start of onBindViewHolder.
     */
    private var ocListener: View.OnClickListener? = null
    /**
     * Shared by the comment icon and the comment count, which carry their row position as tag.
     */
    private var oclComentarios: View.OnClickListener? = null
    /**
     * Night mode flag captured at construction. It is read for the reader veil and passed to each
     * riel adapter.
     */
    private var night_Mode: Boolean = nightMode
    /**
     * Index of the first style-110 row when no header was inserted, or -1 for none. That row is
     * drawn at itemHeightLarge.
     */
    private var bigHubPos = -1
    /**
     * Passed into ad URL processing by AdLoader.
     */
    private val nombreSeccion: String
    /**
     * Nullable so release can drop it. Every later inflate and comment click dereferences it with
     * !!.
     */
    private var inflater: LayoutInflater?
    private val itemWidth: Int
    /**
     * Row heights and icon sizes in pixels, all fixed in init from the screen width.
     */
    private val itemHeight: Int
    private val itemHeightLarge: Int
    private val rielHeight: Int
    private val iconSize: Int
    private val iconLargeSize: Int
    private val sizeIconFree: Int
    /**
     * Parsed from the list_margin_color config in init. It stays 0 when the value is empty or
     * unparsable.
     */
    private var overScrollColor = 0

    /**
     * Clears and nulls the list so getItemCount reports 0, notifies the view so the rows are
     * dropped, then releases the inflater.
     */
    override fun release() {
        super.release()
        if (lstArticulos != null) {
            lstArticulos!!.clear()
            lstArticulos = null
        }
        notifyDataSetChanged()
        inflater = null
    }

    /**
     * A null list counts as empty, which is the state after release.
     */
    override fun getItemCount(): Int {
        return if (lstArticulos == null) 0 else lstArticulos!!.size
    }

    /**
     * The style id doubles as view type, so onCreateViewHolder and onBindViewHolder both branch on
     * it. Every position must hold a non-null article with non-null hubInfo.
     */
    override fun getItemViewType(position: Int): Int {
        val a = lstArticulos!![position]!!
        return a.hubInfo!!.styleId
    }

    /**
     * Binds the default card used by every style not matched earlier in onBindViewHolder. hubStyle
     * is the view type, and hubHeight is the height already set on the container, which sizes the
     * thumbnail request. Style properties for title and resume, when present, are passed to
     * setText along with the text.
     */
    private fun bindArticulo(
        a: ArticuloBase, vh: ViewHolder,
        position: Int, hubStyle: Int, hubHeight: Int
    ) {
        val ctx = vh.container.context
        val hubInfo = a.hubInfo
        val style = hubInfo!!.style
        val properties = style!!.properties
        // El resumen se oculta salvo en modo lectura, con etiqueta "always" o sin imagen
        val showControls = !readerMode && "always" != getTag(vh.txtSummary) &&
                !Utilities.isNullorEmpty(a.imagenUrl)
        // Free access only matters when there is no subscription; libre == 1 marks the article as
        // free.
        val libre = !existeSuscripcion && a.libre == 1
        val hasComment = Utilities.isNullorEmpty(a.totalComentarios) == false
        val hasGrVideo = a.grVideo != null
        val color = a.hubInfo!!.borderColor
        val hasColor = Utilities.isNullorEmpty(color) == false
        // The video strip needs a border color, a video and a non-default background. When the
        // strip shows, the free-access icon stays hidden.
        val hasPleca = hasColor && hasGrVideo && a.hubInfo!!.hasDefaultBkgColor() == false
        val mediaIcon = a.mediaIcon
        val hasMediaIcon = mediaIcon != 0
        // Colored hubs get a frame: the container background shows through a padding of borderSize
        // on every side.
        val border = if (hasColor) borderSize else 0
        // The first row uses the larger icon. Both sizes are 0 when resizeIcons was off at
        // construction.
        val iconSize = if (position == 0) iconLargeSize else this.iconSize

        //Aplica configuración de agrupación
        if (properties.containsKey("title")) {
            setText(vh.txtTitle, a.titulo, properties["title"])
        } else {
            setText(vh.txtTitle, a.titulo)
        }
        if (properties.containsKey("resume")) {
            setText(vh.txtSummary, a.resumen, properties["resume"])
        } else {
            setText(vh.txtSummary, a.resumen)
        }
        setText(vh.txtAuthor, a.autor)
        setVisibility(vh.txtAuthor, if (Utilities.isNullorEmpty(a.autor)) View.GONE else View.VISIBLE)
        setText(vh.txtCategory, a.categoria)
        setText(vh.txtFechaPub, a.fechaPub)
        setVisibility(vh.txtSummary, if (showControls) View.GONE else View.VISIBLE)
        setVisibility(vh.imgMedia, if (hasMediaIcon) View.VISIBLE else View.GONE)
        setImage(vh.imgThumb, a, itemWidth, hubHeight, 1)
        setVectorImage(vh.imgMedia, mediaIcon)
        // Section id 2 uses a fixed ICON_MEDIA_SIZE dp square for the media icon. Other sections
        // use the width-derived size, e.g. 216 px on a 1080 px screen, or 259 px for the first
        // row.
        resize(
            vh.imgMedia, if (idSeccion == 2) Utils.dpToPx(
                ICON_MEDIA_SIZE.toDouble(),
                ctx
            ) else iconSize, if (idSeccion == 2) Utils.dpToPx(
                ICON_MEDIA_SIZE.toDouble(),
                ctx
            ) else iconSize
        )
        // Color.parseColor throws IllegalArgumentException on a malformed borderColor. Without a
        // color, colorHub fills the container.
        vh.container.setBackgroundColor(if (hasColor) Color.parseColor(color) else colorHub)
        vh.container.setPadding(border, border, border, border)
        vh.container.setOnClickListener(ocListener)
        // The touch listener is cleared when the summary is visible, so a recycled holder does not
        // keep hiding it.
        vh.container.setOnTouchListener(if (showControls) otListener else null)
        vh.container.isLongClickable = true
        // A long press reveals the summary only when Cierre holds a subscriber id. Returning true
        // consumes the press, so no click follows.
        vh.container.setOnLongClickListener(View.OnLongClickListener { v: View ->
            if (!Utilities.isNullorEmpty(Cierre.idSuscriptor)) {
                v.findViewById<View>(R.id.txt_item_summary).visibility = View.VISIBLE
            }
            true
        })
        if (vh.imgComentarios != null) {
            // Position tags let the shared oclComentarios find the article.
            vh.imgComentarios!!.tag = position
            vh.imgComentarios!!.setOnClickListener(oclComentarios)
        }
        if (vh.txtComentarios != null) {
            vh.txtComentarios!!.tag = position
            vh.txtComentarios!!.setOnClickListener(oclComentarios)
        }
        // Rows with a video show the more icon instead of the hour, photo, video and comment
        // indicators.
        setVisibility(vh.txtHour, if (hasGrVideo) View.GONE else View.VISIBLE)
        setVisibility(vh.imgFotos, if (!hasGrVideo && a.totalFotogalerias >= 1) View.VISIBLE else View.GONE)
        setVisibility(vh.imgVideos, if (!hasGrVideo && a.totalVideos >= 1) View.VISIBLE else View.GONE)
        setVisibility(vh.imgComentarios, if (!hasGrVideo && hasComment) View.VISIBLE else View.GONE)
        setVisibility(vh.txtComentarios, if (!hasGrVideo && hasComment) View.VISIBLE else View.GONE)
        setVisibility(vh.imgMore, if (hasGrVideo) View.VISIBLE else View.GONE)
        setVisibility(vh.imgFreeAccess, if (libre && !hasPleca) View.VISIBLE else View.GONE)
        resize(vh.imgFreeAccess, sizeIconFree, 0)
        setText(vh.txtComentarios, if (hasComment) a.totalComentarios else "")
        // Category and more icon get their position tag, but their click listeners are cleared.
        if (vh.txtCategory != null) {
            vh.txtCategory!!.tag = position
            vh.txtCategory!!.setOnClickListener(null)
        }
        if (vh.imgMore != null) {
            vh.imgMore!!.tag = position
            vh.imgMore!!.setOnClickListener(null)
        }
        setVisibility(vh.imgPlecaVideo, if (hasPleca) View.VISIBLE else View.GONE)
        // Night mode lays the dark veil over the card; day mode hides it.
        if (vh.readerVeil != null) {
            if (night_Mode) {
                vh.readerVeil!!.visibility = View.VISIBLE
                vh.readerVeil!!.setBackgroundColor(colorVeilDark)
            } else {
                vh.readerVeil!!.visibility = View.GONE
            }
        }
        // Estilos de breaking news (190 y 191)
        val isBreakingYellow = hubStyle == 190
        // Only the two breaking styles set these colors. Holders are pooled per view type, so a
        // holder of these types only ever rebinds rows of the same layout.
        if (isBreakingYellow || hubStyle == 191) {
            val bckg = if (isBreakingYellow) colorBreakingYellow else colorTitleDark
            val text = if (isBreakingYellow) colorTitleDark else colorTitleLight
            vh.txtTitle?.setTextColor(text)
            vh.txtTitle?.setBackgroundColor(bckg)
            vh.txtSummary?.setTextColor(text)
            vh.txtSummary?.setBackgroundColor(bckg)
        }
    }

    /**
     * Binds a horizontal strip of child articles. An injected riel builds its adapter through
     * getRielAdapter from its grVideo program, image and logo, so grVideo must be non-null then.
     * Otherwise the children feed a new RielAdapter. A new adapter and layout manager are set on
     * every bind.
     */
    private fun bindRiel(riel: ArticuloRiel, vh: ViewHolder, position: Int) {
        val childs = riel.childs
        val color = riel.hubInfo!!.borderColor
        val hasColor = !Utilities.isNullorEmpty(color)
        val inyected = riel.isInyected

        val border = if (hasColor) borderSize else 0
        vh.container.setPadding(border, border, border, border)

        // Child height is the riel height divided by ASPECT_HUB_RIEL: on a 1080 px screen, 712 /
        // 0.8 gives 890.
        val heightRiel = (rielHeight / ASPECT_HUB_RIEL).toInt()
        val rielAdapter: RielAdapter
        rielAdapter = if (riel.isInyected) {
            getRielAdapter(heightRiel, riel.grVideo!!.idPrograma, vh.container.context, riel.grVideo, riel.imagenUrl, riel.logoUrl)
        } else {
            RielAdapter(
                heightRiel, vh.container.context, childs as MutableList<ArticuloBase>?, resizeIcons,
                idSeccion, onItemClickListener, night_Mode
            )
        }

        setText(vh.txtRielTitle, riel.titulo)
        vh.rvRiel?.adapter = rielAdapter
        vh.rvRiel?.setHasFixedSize(true)
        // Keeps up to 15 off-screen child views bound, so scrolling back along the strip does not
        // rebind them.
        vh.rvRiel?.setItemViewCacheSize(15)
        if (vh.rvRiel != null) {
            val context = vh.rvRiel?.context
            vh.rvRiel!!.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        }

        val gvideo = riel.grVideo
        if (gvideo != null && !Utilities.isNullorEmpty(gvideo.feedUrl)) {
        }
        vh.imgGrVideo?.tag = position
        vh.imgGrVideo?.setOnClickListener(null)
        vh.txtRielTitle?.tag = position
        vh.txtRielTitle?.setOnClickListener(null)
        // Injected riels hide their title.
        vh.txtRielTitle?.visibility = if (inyected) View.GONE else View.VISIBLE
    }

    /**
     * Riels with a widget id use the RielAdapter form that takes the container and the whole riel.
     * The child height matches bindRiel.
     */
    private fun bindRielCxense(riel: ArticuloRiel, vh: ViewHolder) {
        vh.rvRiel?.adapter = RielAdapter(
            vh.container, riel,
            (rielHeight / ASPECT_HUB_RIEL).toInt(), onItemClickListener, night_Mode
        )
        vh.rvRiel?.setHasFixedSize(true)
        vh.rvRiel?.setItemViewCacheSize(15)
        vh.rvRiel?.layoutManager = LinearLayoutManager(vh.container.context, LinearLayoutManager.HORIZONTAL, false)
        setText(vh.txtRielTitle, riel.titulo)
    }

    /**
     * Style 12 loads the logo through the shared setImage helper. Other header styles load it with
     * Picasso, and only when a logo URL exists. The program name is hidden behind a logo except in
     * style 12.
     */
    private fun bindHeader(header: ArticuloHeader, vh: ViewHolder, position: Int) {
        val hasLogo = Utilities.isNullorEmpty(header.logoUrl) == false
        if (header.hubInfo!!.styleId == 12) {
            setImage(vh.imgLogo, header.logoUrl)
        } else if (vh.imgLogo != null && hasLogo) {
            Picasso.get()
                .load(header.logoUrl)
                .into(vh.imgLogo)
        }
        setImage(vh.imgHeader, header.headerUrl)
        setText(vh.txtProgram, header.name)
        setText(vh.txtDescription, header.description)
        setVisibility(vh.txtDescription, if (Utilities.isNullorEmpty(header.description)) View.GONE else View.VISIBLE)
        setVisibility(vh.imgLogo, if (hasLogo) View.VISIBLE else View.GONE)
        setVisibility(vh.txtProgram, if (hasLogo && header.hubInfo!!.styleId != 12) View.GONE else View.VISIBLE)
        val grVideo = header.grVideo

        if (position != 0 && grVideo != null && !Utilities.isNullorEmpty(
                grVideo.feedUrl
            )
        ) {
            vh.container.tag = position
        }
    }

    /**
     * Binds an opinion row: a thumbnail sized itemWidth by itemHeight, plus a separate background
     * image loaded from the same imagenUrl.
     */
    private fun bindOpinion(a: ArticuloBase, vh: ViewHolder, position: Int) {
        setText(vh.txtAuthor, a.autor)
        setText(vh.txtSummary, a.resumen)
        setText(vh.txtFechaPub, a.fechaPub)
        setText(vh.txtTitle, a.titulo)
        setImage(vh.imgThumb, a, itemWidth, itemHeight, 1)
        setImage(vh.imgOpinion, a.imagenUrl)

        // Thumbnail and author share a tag built from a circleImage marker and the row position.
        setTag(vh.imgThumb, "circleImage|$position")
        setTag(vh.txtAuthor, "circleImage|$position")
        vh.container.setOnClickListener(ocListener)
    }

    /**
     * The container is emptied and unstyled first because a recycled holder may still carry the
     * previous ad and its border. AdLoader then fills it asynchronously.
     */
    private fun bindAd(a: Anuncio, vh: ViewHolder, position: Int) {
        vh.container.removeAllViews()
        vh.container.background = null
        vh.container.setPadding(0, 0, 0, 0)
        AdLoader(a, vh, position).execute()
    }

    /**
     * Loads one ad into a holder's container. execute runs doInBackground on the Default
     * dispatcher and hands its result to onPostExecute on the main thread. The holder is held
     * weakly, so a pending load does not keep a discarded row alive. The captured position is
     * checked against the holder's current position before anything is added.
     */
    inner class AdLoader(a: Anuncio, vh: ViewHolder,
        private val position: Int
    ) {
        private val a: Anuncio
        private val wvh: WeakReference<ViewHolder>
        val TAG = "AdLoader"
        private var widthFromMeta = 0.0
        private var heightFromMeta = 0.0
        init {
            this.wvh = WeakReference<ViewHolder>(vh)
            this.a = a
        }

        fun doInBackground(vararg nothing: Any?): Any? {
            return null
        }

        /**
         * The scope is created per call and is not tied to the row. The weak holder and the
         * position check guard the main-thread step.
         */
        fun execute() {
            CoroutineScope(Dispatchers.Default).launch {
                val result = doInBackground()
                withContext(Dispatchers.Main) {
                    onPostExecute(result)
                }

            }
        }

        fun onPostExecute(result: Any?) {
            // Returns silently if the holder has been collected.
            val vh = wvh.get() ?: return
            val ctx = vh.container.context

            val dm = Utils.getDataManager(ctx)
            val densidad = Screen.getDensidad(ctx)
            val borderColor = a.hubInfo!!.borderColor
            // If the holder was rebound to another row meanwhile, its adapter position no longer
            // matches and the ad is dropped.
            if (!validPosition(position, vh.absoluteAdapterPosition)) {
                return
            }
            // Pixel sizes are converted by screen density: 1080 px wide and 712 px high at density
            // 3.0 give 360 by 237.
            val width = (itemWidth / densidad).toInt()
            val height = (itemHeight / densidad).toInt()
            val adURL = Utils.processAdUrl(ctx, a.url, width, height, nombreSeccion, null)
            var adConfig: AdConfig?
            adConfig = dm.getAdConfig(a.arrNexusIndex, a.url, a.adType, Utilities.coarseInt(Utils.getIdGrupo(ctx), 0))
            var attachIndicator = true
            if (adConfig != null) {
                Log.i("PortadaAdapter", "AdType: " + adConfig.adType)
                adConfig.posicion = "portada"
                // Type 1 with placements renders through AdvertisementNexus; every other config
                // takes the legacy web ad path.
                if (a.adType == 1 && adConfig.hasPlacements()) {
                    Log.i(TAG, "Ad rendered as nexus")
                    adConfig.isUseAllWidth = true
                    adConfig.setOpenExBrowser(dm.getConfig("ad_open_browser"))
                    adConfig.useRandomDelay = true
                    val anp = AdvertisementNexus.getInstance(ctx, adConfig)
                    anp.setAdvertisementListener(object : AdvertisementNexus.AdvertisementListener {
                        override fun onAdLoaded(adv: AdvertisementNexus?) {
                            Log.d(TAG, "onAdLoaded() AdvertisementNexus rendered as nexus. id:" + adv?.id)
                        }

                        override fun onAdFailed() {
                            Log.e(TAG, "onAdFailed() AdvertisementNexus rendered as nexus.")
                            // A failed Nexus ad collapses the row to zero height.
                            vh.container.layoutParams.height = 0
                        }
                    })
                    anp.layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
                    // Row height comes from the ad for the full screen width and is set before the
                    // view is attached.
                    vh.container.layoutParams.height = anp.getAdHeight(Screen.getWidth(ctx))
                    // Any Nexus view left in this container is destroyed before the new one is
                    // added.
                    AdvertisementNexus.destroyNexus(vh.container)
                    vh.container.addView(anp)
                } else {
                    Log.i(TAG, "Advertisement rendered as legacy.")
                    val domains = dm.getConfig("ignore_domains")
                    // The legacy ad gets the processed ad URL passed again through
                    // processPromoUrl, which must not return null. It also gets the ignore_domains
                    // config and the ad's extra data.
                    val ad = Advertisement.getInstance(vh.container.context,
                        Utils.processPromoUrl(vh.container.context,
                            adURL
                        )!!, null,
                        object : ADListener {
                            override fun onADSuccess(adv: BaseAdvertisement) {
                                Log.d(TAG, "onADSuccess() Advertisement rendered as legacy.")
                            }

                            override fun refreshView(adv: BaseAdvertisement) {
                                Log.d(TAG, "refreshView() Advertisement rendered as legacy.")
                                // Scales the HTML aspect ratio to the container's measured width:
                                // a 300 by 250 ad in a 1080 px row gives ratio 0.833 and a height
                                // of 900.
                                val ratio = adv.getHtmlHeight() / adv.getHtmlWidth().toDouble()
                                val hRes = (vh.container.measuredWidth * ratio).toInt()
                                val adContainer = adv.getView().parent as ViewGroup?
                                if (adContainer != null) {
                                    adContainer.layoutParams.height = hRes
                                    (adv as Advertisement).layoutParams.height = hRes
                                    adContainer.requestLayout()
                                    adv.setDimens(vh.container.measuredWidth, hRes)
                                }
                            }
                        }, domains, a.addData, CustomWebViewClient()
                    )
                    ad.view.setBackgroundColor(Color.WHITE)
                    // The ad view and the row start at zero height and stay collapsed until
                    // refreshView supplies a size.
                    ad.view.layoutParams.height = 0
                    vh.container.layoutParams.height = 0
                    vh.container.addView(ad)
                    // A border color frames the ad the same way article rows are framed.
                    if (!Utilities.isNullorEmpty(borderColor)) {
                        vh.container.setBackgroundColor(Color.parseColor(borderColor))
                        vh.container.setPadding(
                            borderSize,
                            borderSize,
                            borderSize,
                            borderSize
                        )
                    }
                }
            }
            // With the debug flag set, the type indicator is always attached, even when no config
            // was found.
            if (GI.DEBUG_MODE_ENABLED) {
                AdConfig.attachIndicator(GI.DEBUG_MODE_ENABLED, a.adType, vh.container)
            } else {
                // Outside debug, the indicator is skipped for an empty URL, for a URL containing
                // promos.htm in any letter case, or when the adtag config does not parse to 1.
                if (Utilities.isNullorEmpty(a.url)) {
                    attachIndicator = false
                } else if (a.url!!.lowercase(Locale.getDefault()).contains("promos.htm")) {
                    attachIndicator = false
                } else if (Utilities.coarseInt(
                        dm.getConfig("adtag"), 0
                    ) != 1
                ) {
                    attachIndicator = false
                }
                if (attachIndicator) {
                    AdConfig.attachAdIndicator(a.adType, vh.container, 0)
                }
            }
        }

        /**
         * Logs and rejects when the row position captured at bind differs from the holder's
         * current absolute adapter position.
         */
        private fun validPosition(position: Int, adapterPosition: Int): Boolean {
            val ret = position == adapterPosition
            if (!ret) {
                Log.d(TAG, "Ignored ad, positions mismatch.$position==$adapterPosition: $ret")
            }
            return ret
        }

        /**
         * Meta dimensions start at 0.0 and change only through these setters.
         */
        fun getWidthFromMeta(): Double {
            return widthFromMeta
        }

        fun setWidthFromMeta(widthFromMeta: Double) {
            this.widthFromMeta = widthFromMeta
        }

        fun getHeightFromMeta(): Double {
            return heightFromMeta
        }

        fun setHeightFromMeta(heightFromMeta: Double) {
            this.heightFromMeta = heightFromMeta
        }
    }

    /**
     * Looks up every view any row layout might hold. Each is null when the inflated layout lacks
     * that id, so the bind methods use safe calls or null checks.
     */
    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val container: ViewGroup
        val txtTitle: TextView?
        val txtRielTitle: TextView?
        val txtSummary: TextView?
        val txtCategory: TextView?
        val txtHour: TextView?
        val txtFechaPub: TextView?
        val imgThumb: ImageView?
        val imgOpinion: ImageView?
        val txtAuthor: TextView?
        val imgMedia: ImageView?
        val imgHeader: ImageView?
        val imgLogo: ImageView?
        val txtProgram: TextView?
        val txtDescription: TextView?
        val rvRiel: RecyclerView?
        val imgGrVideo: ImageView?
        val imgFotos: ImageView?
        val imgVideos: ImageView?
        val imgComentarios: ImageView?
        val txtComentarios: TextView?
        val imgMore: ImageView?
        val imgPlecaVideo: ImageView?
        val imgFreeAccess: ImageView?
        val readerVeil: View?

        init {
            // The cast throws if a layout's root is not a ViewGroup, and ads and riels rely on
            // adding views to this root.
            container = v as ViewGroup
            imgThumb = v.findViewById(R.id.img_item_thumb)
            imgMedia = v.findViewById(R.id.img_hub_play)
            txtTitle = v.findViewById(R.id.txt_item_title)
            txtRielTitle = v.findViewById(R.id.txt_riel_title)
            txtSummary = v.findViewById(R.id.txt_item_summary)
            txtCategory = v.findViewById(R.id.txt_item_category)
            txtHour = v.findViewById(R.id.txt_item_hour)
            txtFechaPub = v.findViewById(R.id.txt_item_fecha_pub)
            imgOpinion = v.findViewById(R.id.img_background_opinion)
            txtAuthor = v.findViewById(R.id.txt_item_author)
            //Propios para Header
            imgHeader = v.findViewById(R.id.ivPhoto)
            imgLogo = v.findViewById(R.id.ivLogoPrograma)
            txtProgram = v.findViewById(R.id.tvNombrePrograma)
            txtDescription = v.findViewById(R.id.tvProgramDescription)
            //Propios para Riel
            rvRiel = v.findViewById(R.id.rv_item)
            imgGrVideo = v.findViewById(R.id.img_gr_video)
            imgPlecaVideo = v.findViewById(R.id.img_item_pleca_video) //Pleca Video GR
            imgFreeAccess = v.findViewById(R.id.img_item_free_access) //Pleca de contenido libre
            imgFotos = v.findViewById(R.id.img_fotos)
            imgVideos = v.findViewById(R.id.img_videos)
            imgComentarios = v.findViewById(R.id.img_comentarios)
            txtComentarios = v.findViewById(R.id.txt_item_comments)
            imgMore = v.findViewById(R.id.img_item_more)
            readerVeil = v.findViewById(R.id.reader_veil)
        }
    }

    /**
     * Size factors applied to the screen width in init, the riel child divisor, the single-column
     * mode passed to the list steps, and the media icon size in dp for section 2.
     */
    companion object {
        private const val ASPECT_HUB_RIEL = 0.8
        private const val HEIGHT_FACTOR = 0.66
        private const val HEIGHT_FACTOR_LARGE = 1.0
        private const val HEIGHT_FACTOR_RIEL = 0.66
        private const val SINGLE_COLUMN = 1
        private const val ICON_MEDIA_SIZE = 60
    }

    /**
     * Sizes are computed once from the screen width. On a 1080 px screen, itemHeight is 712,
     * itemHeightLarge 1080 and rielHeight 712. The icons are 216 and 259, or 0 when resizeIcons is
     * off, and the free-access icon is 324.
     */
    init {
        this.inflater = inflater
        this.idSeccion = idSeccion
        val ctx = inflater.context
        val dm = Utils.getDataManager(ctx)
        // An unknown section falls back to the name Portada.
        val s = dm.getSeccion(idSeccion)
        nombreSeccion = s?.nombre ?: "Portada"
        // init(ctx) runs before the sizes, which read resizeIcons.
        init(ctx)
        itemWidth = Screen.getWidth(ctx)
        itemHeight = (itemWidth * HEIGHT_FACTOR).toInt()
        itemHeightLarge = (itemWidth * HEIGHT_FACTOR_LARGE).toInt()
        rielHeight = (itemWidth * 0.66).toInt()
        iconSize = if (resizeIcons) (itemWidth * .20).toInt() else 0
        iconLargeSize = if (resizeIcons) (itemWidth * .24).toInt() else 0
        sizeIconFree = (itemWidth * .30).toInt()
        colorVeilLight = ResourcesCompat.getColor(ctx.resources, R.color.hub_veil_light, null)
        colorVeilDark = ResourcesCompat.getColor(ctx.resources, R.color.hub_veil_dark, null)

        // Color personalizado para el margen de overscroll
        try {
            val adoverscroll = dm.getConfig("list_margin_color")
            if (!Utilities.isNullorEmpty(adoverscroll)) {
                overScrollColor = Color.parseColor(adoverscroll)
            }
        } catch (e: IllegalArgumentException) {
            Log.w("PortadaListAdapter", "IAE parsing overscroll color " + e.message)
        }
        // Listeners must exist before any bind attaches them. Night mode is applied last through
        // the inherited setter.
        setupListeners()
        setNightMode(nightMode)
    }

    /**
     * Creates the three shared listeners once. Each finds its article by casting the tapped view's
     * tag to an Int row position, so every view they are attached to must carry that tag.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun setupListeners() {
        ocListener = View.OnClickListener { v: View ->
            val ctx = v.context
            val a = lstArticulos?.get(v.tag as Int)
            Utils.open(ctx, a, lstArticulos, idSeccion) //Abrir la noticia/hub
        }
        // Forwards the event to the view's own handling first so clicks still fire. It then hides
        // the summary and reports the event consumed, but only on release or cancel.
        otListener = View.OnTouchListener { v: View, event: MotionEvent ->
            v.onTouchEvent(event)
            val txtSummary = v.findViewById<TextView>(R.id.txt_item_summary)
            val isTouch = event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL
            if (isTouch) {
                txtSummary?.visibility = View.GONE
            }
            isTouch
        }
        oclComentarios = View.OnClickListener { v: View ->
            val position = v.tag as Int
            val a = lstArticulos!![position]
            // Uses the inflater's context, so a comment click requires that release has not run.
            ComentariosActivity.open(a, inflater!!.context)
        }
    }

    /**
     * Binds the compact list row of style 30, which wraps its content height instead of using a
     * fixed one. Unlike bindArticulo, its indicators do not depend on a video, and the free icon
     * depends only on subscription and libre.
     */
    private fun bindArticuloList(a: ArticuloBase, vh: ViewHolder, position: Int) {
        val hasMediaIcon = a.mediaIcon != 0
        val hasComment = Utilities.isNullorEmpty(a.totalComentarios) == false
        val libre = !existeSuscripcion && a.libre == 1
        vh.container.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        vh.container.setOnClickListener(ocListener)

        // Limpia la imagen antes de cargar la nueva.
        vh.imgThumb?.setImageResource(R.drawable.dummy)
        setImage(vh.imgThumb, a, itemWidth, itemHeight, 1)
        setText(vh.txtTitle, a.titulo)

        //Mostramos el nombre de la sección (categoria) y fecha
        setText(vh.txtCategory, a.categoria + " | " + a.fechaPub)
        setText(vh.txtHour, a.fechaPub)
        // Articles with tipo 2 show the video strip icon.
        setVisibility(vh.imgPlecaVideo, if (a.tipo == 2) View.VISIBLE else View.GONE)
        setVectorImage(vh.imgMedia, a.mediaIcon)
        setVisibility(vh.imgMedia, if (hasMediaIcon) View.VISIBLE else View.GONE)
        setVisibility(vh.imgFotos, if (a.totalFotogalerias >= 1) View.VISIBLE else View.GONE)
        setVisibility(vh.imgVideos, if (a.totalVideos >= 1) View.VISIBLE else View.GONE)
        setVisibility(vh.imgFreeAccess, if (libre) View.VISIBLE else View.GONE)
        vh.imgComentarios?.tag = position
        vh.imgComentarios?.setOnClickListener(oclComentarios)
        vh.txtComentarios?.tag = position
        vh.txtComentarios?.setOnClickListener(oclComentarios)
        setText(vh.txtComentarios, if (hasComment) a.totalComentarios else "")
        setVisibility(vh.imgComentarios, if (hasComment) View.VISIBLE else View.GONE)
        setVisibility(vh.txtComentarios, if (hasComment) View.VISIBLE else View.GONE)
    }

    /**
     * Binds a Cxense article with a border frame and text set directly. The thumbnail is cleared
     * when there is no image URL, so a recycled row does not keep the previous image.
     */
    private fun bindArticuloCxense(a: ArticuloCxense, vh: ViewHolder, position: Int) {
        // Sets the tag again for the shared click listener.
        vh.container.tag = position
        vh.container.setOnClickListener(ocListener)
        vh.container.setPadding(borderSize, borderSize, borderSize, borderSize)
        vh.txtTitle?.text = a.titulo
        vh.txtSummary?.text = a.resumen
        setVectorImage(vh.imgMedia, a.mediaIcon)
        setVisibility(vh.imgMedia, if (a.mediaIcon == 0) View.GONE else View.VISIBLE)
        if (Utilities.isNullorEmpty(a.imagenUrl)) {
            vh.imgThumb?.setImageDrawable(null)
        } else {
            setImage(vh.imgThumb, a, itemWidth, itemHeight, 1)
        }
    }

    /**
     * Rebuilds the list in a fixed order: filter, order, header, rieles, styles, overscrolls. The
     * big hub scan must come after styling because it reads styleId. The list argument must be
     * non-null. The view is notified in full, and then Cxense data is fetched.
     */
    override fun swapData(a: List<ArticuloBase>?, header: Header?, addRieles: Boolean) {
        lstArticulos = ArrayList()

        // Remueve artículos que no se deben mostrar
        filterArticles(
            SINGLE_COLUMN,
            a!!,
            Utils.showAdsByUserProfile(inflater?.context, 2)
        )

        // Posiciona artículos que se deben mostrar en el orden de la lista
        orderArticles(SINGLE_COLUMN)

        // Inserta el hub inicial
        val headerInserted = insertHeader(header)

        // Inserta los Rieles
        if (addRieles) {
            insertRieles(inflater?.context)
        }

        // Aplica estilos
        setStyles(inflater?.context, SINGLE_COLUMN)

        addOverscrolls()

        // Verifica si hay Hub grandes (styleId = 110)
        bigHubPos = -1
        // The first style-110 row is made large only when no header was inserted; with a header,
        // bigHubPos stays -1.
        if (!headerInserted) {
            for (i in lstArticulos!!.indices) {
                val current = lstArticulos!![i]!!
                if (current.hubInfo!!.styleId == 110) {
                    bigHubPos = i
                    break
                }
            }
        }
        notifyDataSetChanged()
        fetchCxData(inflater?.context)
    }

    /**
     * Stores the row position in the container tag first, then dispatches on the view type. Most
     * branches set the container height before binding, because a recycled holder keeps the height
     * of its previous row.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val viewType = getItemViewType(position)
        // Shadows the field; only the default branch assigns it.
        val itemHeight: Int
        holder.container.tag = position
        when (viewType) {
            // Spacer rows take their height and color from the ArticuloAir item.
            1 -> {
                val air = lstArticulos!![position] as ArticuloAir
                holder.container.layoutParams.height = air.height
                holder.container.setBackgroundColor(air.color)
            }

            // A style-40 row that is not a Cxense article collapses to zero height.
            40 -> if (lstArticulos?.get(position) is ArticuloCxense) {
                holder.container.layoutParams.height = this.itemHeight
                val a = lstArticulos!![position]
                bindArticuloCxense(a as ArticuloCxense, holder, position)
            } else {
                holder.container.layoutParams.height = 0
            }

            30 -> {
                val a = lstArticulos!![position]!!
                bindArticuloList(a, holder, position)
            }

            10, 12 -> {
                val art = lstArticulos!![position]
                bindHeader(art as ArticuloHeader, holder, position)
            }

            130, 134 -> {
                holder.container.layoutParams.height = if (position == bigHubPos) itemHeightLarge else this.itemHeight
                val article = lstArticulos!![position]!!
                bindOpinion(article, holder, position)
            }

            // A non-ad item in an ad row is only logged and left as inflated.
            150 -> {
                val a = lstArticulos!![position]
                if (a is Anuncio) {
                    bindAd(a, holder, position)
                } else {
                    Log.i("PortadaAdapter", "Include no es anuncio. Categoria " + a?.id)
                }
            }

            140, 143 ->
                if (lstArticulos?.get(position) is ArticuloRiel) {
                    val riel = lstArticulos!![position] as ArticuloRiel
                    holder.container.layoutParams.height = rielHeight
                    // A riel without a widget id binds only if it has children, and a widget id
                    // selects the Cxense form. A riel with neither keeps its height but is not
                    // bound.
                    if (Utilities.isNullorEmpty(riel.widgetId) && !Utilities.isNullorEmptyList(riel.childs)) {
                        bindRiel(riel, holder, position)
                    } else if (!Utilities.isNullorEmpty(riel.widgetId)) {
                        bindRielCxense(riel, holder)
                    }
                } else {
                    // A style-140 or 143 item that is not a riel collapses, and its id is logged.
                    holder.container.layoutParams.height = 0
                    Log.e(
                        "PortadaAdapter", "TYPE_RIEL is not ArticuloRiel || id colision: " + lstArticulos?.get(position)?.id
                    )
                }

            else -> {
                val prop = lstArticulos?.get(position)?.tipoFormato
                // A tipoFormato containing grande requests the large height.
                val largeItem = prop != null && prop.contains("grande")

                // The row at maxIndexToAddToolbarOverscroll is also forced large.
                val isForceHeightOverscroll = maxIndexToAddToolbarOverscroll == position
                // For example, on a 1080 px screen a large row is 1080 px tall and the others are
                // 712 px. The same value sizes the thumbnail in bindArticulo.
                itemHeight =
                    if (position == bigHubPos || largeItem || isForceHeightOverscroll) {
                        itemHeightLarge
                    } else {
                        this.itemHeight
                    }
                holder.container.layoutParams.height = itemHeight
                val b = lstArticulos!![position]!!
                bindArticulo(
                    b, holder, position, viewType,
                    itemHeight
                )
            }
        }
    }

    /**
     * Maps each style id to its layout. Riel types start at rielHeight and all others at
     * itemHeight, and unlisted ids use the secondary list layout. Bind may change the height
     * afterwards, except for header rows, which keep this one.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val height_View: Int
        val layout: Int
        when (viewType) {
            143 -> {
                layout = R.layout.riel_cxense
                height_View = this.rielHeight
            }

            140 -> {
                layout = R.layout.hub_style_riel
                height_View = this.rielHeight
            }

            30 -> {
                layout = R.layout.hub_style_list
                height_View = this.itemHeight
            }

            100 -> {
                layout = R.layout.list_style_principal
                height_View = this.itemHeight
            }

            122 -> {
                layout = R.layout.hub_style_secundaria_carton
                height_View = this.itemHeight
            }

            150 -> {
                layout = R.layout.hub_style_promo
                height_View = this.itemHeight
            }

            110 -> {
                layout = R.layout.hub_style_fotonota
                height_View = this.itemHeight
            }

            10 -> {
                layout = R.layout.item_header_programa
                height_View = this.itemHeight
            }

            130 -> {
                layout = R.layout.hub_style_opinion_list
                height_View = this.itemHeight
            }

            134 -> {
                layout = R.layout.item_opinion_hub
                height_View = this.itemHeight
            }

            12 -> {
                layout = R.layout.item_opinion_header
                height_View = this.itemHeight
            }

            160 -> {
                layout = R.layout.hub_style_video_ppal
                height_View = this.itemHeight
            }

            1 -> {
                layout = R.layout.hub_style_air
                height_View = this.itemHeight
            }

            190, 191 -> {
                layout = R.layout.hub_style_breaking_news_list
                height_View = this.itemHeight
            }

            40 -> {
                layout = R.layout.item_cxwidget
                height_View = this.itemHeight
            }

            else -> {
                layout = R.layout.list_style_secundaria
                height_View = this.itemHeight
            }
        }
        // Inflates without attaching, so the view gets the parent's layout params and its height
        // can be set below.
        val v = inflater!!.inflate(layout, parent, false)
        val vh = ViewHolder(v)
        vh.container.layoutParams.height = height_View
        return vh
    }

    /**
     * Destroys any Nexus ad in the container before the holder goes back to the pool.
     */
    override fun onViewRecycled(holder: ViewHolder) {
        AdvertisementNexus.destroyNexus(holder.container)
        super.onViewRecycled(holder)
    }
}
