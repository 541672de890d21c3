/*
 * Feeds a RecyclerView with article cards, optionally led by a header card, choosing each card's
 * layout from the item's hubInfo styleId. Items come either from a list the caller supplies, or
 * from a rail whose children are reused or fetched as recommendation widgets before anything is
 * shown. A header is put in front of a supplied list when a header video is given, and attachData
 * can append more items later. getItemViewType picks the style, onCreateViewHolder inflates the
 * matching layout into a NotaHolder, and onBindViewHolder routes to bindHeader or bindArticle.
 * Clicks find their item through positions that binding stores in view tags.
 */
package com.tallevel.cancha.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import com.tallevel.cancha.R
import com.tallevel.cancha.objects.ArticuloBase
import com.tallevel.cancha.objects.ArticuloCxense
import com.tallevel.cancha.objects.ArticuloHeader
import com.tallevel.cancha.objects.ArticuloOpinion
import com.tallevel.cancha.objects.ArticuloRiel
import com.tallevel.cancha.objects.GrVideo
import com.tallevel.cancha.objects.HubInfo
import com.tallevel.cancha.utils.Utils
import com.tallevel.grdroid.cierre.CierreApp
import com.tallevel.grdroid.cxense.CxWidget
import com.tallevel.grdroid.infostats.GRCxense
import com.tallevel.grdroid.utilerias.Utilities
import com.squareup.picasso.Picasso

class RielAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private var headerGrVideo: GrVideo? = null
    /**
     * Shared by the adapter and its click listeners, which pass this same list on to onItemClick
     * and Utils.open. It stays null in the rail constructor until widgets arrive, and getItemCount
     * reports 0 meanwhile.
     */
    internal var lstArticulos: MutableList<ArticuloBase>? = null
    private var idPortada = 0
    private var onItemClickListener: OnItemClickListener? = null
    private var width = 0
    private var isNightMode = false
    private var downloadImageWidth = 0
    private var downloadImageHeight = 0
    private var iconSize = 0
    private var sizeIconFree = 0
    /**
     * Read once at construction, so a subscription change only shows in a new adapter.
     */
    private var existeSuscripcion = false
    private var ocListener: View.OnClickListener? = null
    private var oclPortadaOpinion: View.OnClickListener? = null
    var colorVeilDark: Int = 0
    var colorVeilLight: Int = 0
    /**
     * Holds the rail container's height while it is collapsed to 0 during the widget request, so
     * the response callback can restore it.
     */
    internal var containerHeigth: Int = 0


    /**
     * Header video, header image and logo are only used when a header card gets inserted.
     */
    constructor(width: Int, ctx: Context, lstArticulos: MutableList<ArticuloBase>?, resizeIcon: Boolean, headerGrVideo: GrVideo?, headerImg: String?,
                logoUrl: String?, idPortada: Int, onItemClickListener: OnItemClickListener?, nightMode: Boolean) {
        this.width = width
        this.headerGrVideo = headerGrVideo
        this.lstArticulos = lstArticulos ?: ArrayList()
        this.idPortada = idPortada
        this.onItemClickListener = onItemClickListener
        this.isNightMode = nightMode

        downloadImageWidth = Utils.getDownloadImageWidth(1, ctx)
        // The download height is two thirds of the width, e.g. 600 px gives 396 px.
        downloadImageHeight = (downloadImageWidth * 0.66f).toInt()

        // Runs after the list is set, because shouldAddHeader inspects both the list and
        // headerGrVideo.
        if (shouldAddHeader()) {
            val header = ArticuloHeader().apply {
                hubInfo = HubInfo(9)
                headerUrl = headerImg
                this.logoUrl = logoUrl
                grVideo = headerGrVideo
            }
            this.lstArticulos?.add(0, header)
        }

        // A zero size makes resize leave the play icon's layout width and height as they are; e.g.
        // width 1000 with resizeIcon gives a 200 px icon.
        iconSize = if (resizeIcon) (width * 0.2).toInt() else 0
        // Only the width of the free-access icon is set (300 px for width 1000), because
        // bindArticle passes 0 as the height.
        sizeIconFree = (width * 0.3).toInt()
        existeSuscripcion = CierreApp.existeSubscripcion(ctx)

        setupListeners()
        colorVeilDark = ResourcesCompat.getColor(ctx.resources, R.color.hub_veil_dark, null)
        colorVeilLight = ResourcesCompat.getColor(ctx.resources, R.color.hub_veil_light, null)
    }

    /**
     * Delegates with no header video, image or logo, so no header card is ever added.
     */
    constructor(width: Int, ctx: Context, lstArticulos: MutableList<ArticuloBase>?, resizeIcon: Boolean,
                idPortada: Int, onItemClickListener: OnItemClickListener?, nightMode: Boolean) : this(width, ctx, lstArticulos, resizeIcon, null, null, null, idPortada, onItemClickListener, nightMode)


    /**
     * Rail constructor: dimensions, subscription state, idPortada and veil colours keep their
     * defaults here.
     */
    constructor(container: ViewGroup, riel: ArticuloRiel, width: Int, onItemClickListener: OnItemClickListener?, nightMode: Boolean) {
        // Listeners are created first; they read lstArticulos only when clicked, so a list that
        // arrives later is still seen.
        setupListeners()
        this.onItemClickListener = onItemClickListener
        this.width = width
        this.isNightMode = nightMode
        // Children that start with an ArticuloCxense count as already fetched, which happens after
        // a previous response stored them in riel.childs.
        if (Utilities.isNullorEmptyList(riel.childs) || riel.childs!![0] !is ArticuloCxense) {
            containerHeigth = container.layoutParams.height
            // Hides the rail until widgets arrive; with an empty or null response it stays at
            // height 0.
            container.layoutParams.height = 0
            val context = container.context
            GRCxense.getWidget(context, riel.widgetId, riel.cannonicalUrl, object : GRCxense.WidgetListener {
                override fun onWidgetResponse(lstWidgets: List<CxWidget>?, tag: Any?) {
                    if (!Utilities.isNullorEmptyList(lstWidgets)) {
                        // The template keeps its bracketed placeholders and is handed to
                        // setUrlArticulo, but only when the configured base URL and the article's
                        // is3idfp are both non-empty.
                        val urlWSArticulo = Utils.getDataManager(context).getConfig("url_ws_articulos") + "elementocxense/[idApp]?cxense=[idfp]"
                        lstArticulos = ArrayList()
                        for (widget in lstWidgets!!) {
                            val articulo = ArticuloCxense(widget)
                            articulo.hubInfo = HubInfo(articulo.tipo)
                            val idFp = articulo.is3idfp
                            if (!Utilities.isNullorEmpty(urlWSArticulo) && !Utilities.isNullorEmpty(idFp)) {
                                articulo.setUrlArticulo(urlWSArticulo, Utils.getIdGrupo(context))
                            }
                            lstArticulos!!.add(articulo)
                        }
                        // Storing the built list on the rail lets a later adapter for the same
                        // rail take the else branch and skip the request.
                        riel.childs = lstArticulos
                        notifyDataSetChanged()
                        // The height is restored only after notifyDataSetChanged, so the rail
                        // reappears together with its items.
                        container.layoutParams.height = this@RielAdapter.containerHeigth
                    }
                }
            }, null)
        } else {
            lstArticulos = riel.childs as MutableList<ArticuloBase>?
        }
    }


    /**
     * The logo edge is 60% of the adapter width, e.g. 600 px for width 1000.
     */
    private fun bindHeader(vh: NotaHolder, position: Int) {
        val heightLogo = (width * LOGO_FACTOR).toInt()
        val articulo = lstArticulos?.get(position) as ArticuloHeader?
        val hasLogo = !Utilities.isNullorEmpty(articulo?.logoUrl)
        vh.txtTitulo?.text = articulo?.name
        // A logo image replaces the text title.
        vh.txtTitulo?.visibility = if (hasLogo) View.GONE else View.VISIBLE
        vh.imgHeaderIcon?.layoutParams?.width = heightLogo
        vh.container?.tag = position

        setImage(vh.imgThumb, articulo?.headerUrl, heightLogo, heightLogo)
        setImage(vh.imgHeaderIcon, articulo?.logoUrl, heightLogo, heightLogo)

    }

    /**
     * For a tipo 8 item the code casts to ArticuloOpinion, so such items must be that type.
     */
    private fun bindArticle(vh: NotaHolder, position: Int) {
        val articulo = lstArticulos!![position]
        // The lock shows only for items with libre equal to 1 when no subscription exists.
        val showLock = !existeSuscripcion && articulo != null && articulo.libre == 1
        val img = articulo?.imagenUrl
        // Opinion items with a feed URL get their thumbnail and author tagged "|position", the
        // format oclPortadaOpinion parses, e.g. "|3" for position 3.
        if (articulo != null && articulo.tipo == 8 && vh.imgThumb != null && !Utilities.isNullorEmpty((articulo as ArticuloOpinion).feedUrl)) {
            vh.imgThumb.tag = "|" + position
            vh.imgThumb.setOnClickListener(oclPortadaOpinion)
            vh.txtAutor?.tag = "|" + position
            vh.txtAutor?.setOnClickListener(oclPortadaOpinion)
        }
        // The container tag must be an Int, because ocListener casts it directly.
        vh.container?.tag = position
        vh.container?.setOnClickListener(ocListener)

        setText(vh.txtTitulo, articulo?.titulo)
        setText(vh.txtResumen, articulo?.resumen)
        setText(vh.txtAutor, articulo?.autor)
        setText(vh.txtFechaPub, articulo?.fechaPub)
        // The gallery and video badges show for counts of one or more; a null article counts as 0.
        setVisibility(vh.imgFotos, if ((articulo?.totalFotogalerias ?: 0) >= 1) View.VISIBLE else View.GONE)
        setVisibility(vh.imgVideos, if ((articulo?.totalVideos ?: 0) >= 1) View.VISIBLE else View.GONE)
        setVectorDrawable(vh.imgPlay, articulo?.mediaIcon ?: 0)
        resize(vh.imgPlay, iconSize, iconSize)
        setVisibility(vh.imgFreeAccess, if (showLock) View.VISIBLE else View.GONE)
        resize(vh.imgFreeAccess, sizeIconFree, 0)

        // Category and more-button tags are set only in layouts that have a category view.
        if (vh.txtSeccion != null) {
            setText(vh.txtSeccion, articulo?.categoria)
            setText(vh.txtFechaPub, articulo?.fechaPub)
            vh.txtSeccion.tag = position
            vh.imgMore?.tag = position
        }
        if (!Utilities.isNullorEmpty(img)) {
            // thumbCircle was read from the layout tag when the holder was created, so the
            // "|position" tag written above does not change it.
            Utilities.loadImage(vh.imgThumb, img, articulo?.it, downloadImageWidth, downloadImageHeight, true, vh.thumbCircle)
        } else vh.imgThumb?.setImageDrawable(null)

        // Layouts without a veil view skip night styling.
        if (vh.readerVeil != null) {
            if (isNightMode) {
                vh.readerVeil.visibility = View.VISIBLE
                vh.readerVeil.setBackgroundColor(colorVeilDark)
            } else vh.readerVeil.visibility = View.GONE
        }
    }


    /**
     * Helper para ajustar segun tamaño
     */
    private fun resize(v: View?, width: Int, heigth: Int) {
        // Non-positive sizes mean "leave unchanged", which lets callers set a single dimension.
        if (v != null) {
            if (width > 0) v.layoutParams.width = width
            if (heigth > 0) v.layoutParams.height = heigth
        }
    }

    /**
     * A missing URL hides the view and clears the old drawable, so a recycled holder never shows a
     * previous item's image.
     */
    private fun setImage(iv: ImageView?, url: String?, w: Int, h: Int) {
        if (iv != null) {
            if (!Utilities.isNullorEmpty(url)) {
                iv.visibility = View.VISIBLE
                Picasso.get().load(url).into(iv)
            } else {
                iv.visibility = View.GONE
                iv.setImageDrawable(null)
            }
        }
    }

    /**
     * Text is rendered as HTML, and the view is hidden when the text is null or empty.
     */
    private fun setText(textView: TextView?, text: String?) {
        if (textView != null) {
            val hasText = !Utilities.isNullorEmpty(text)
            textView.text = if (hasText) Utilities.fromHtml(text) else ""
            textView.visibility = if (hasText) View.VISIBLE else View.GONE
        }
    }

    /**
     * A resource id of 0 means no icon: the view is hidden and its drawable cleared.
     */
    private fun setVectorDrawable(imageView: ImageView?, vectorResId: Int) {

        if (imageView != null) {
            val hasIcon = vectorResId != 0
            imageView.visibility = if (hasIcon) View.VISIBLE else View.GONE
            imageView.setImageDrawable(if (hasIcon) VectorDrawableCompat.create(imageView.resources, vectorResId, null) else null)
        }
    }

    private fun setVisibility(v: View?, visibility: Int) {
        v?.visibility = visibility
    }

    private fun setupListeners() {
        // Opens the item at the position stored in the clicked container's Int tag.
        ocListener = View.OnClickListener { v: View ->
            val position = v.tag as Int
            onItemClickListener?.onItemClick(v.context, lstArticulos, position, idPortada)
        }
        // Handles taps on the thumbnail and author of opinion cards.
        oclPortadaOpinion = View.OnClickListener { v: View ->
            // The tag has the form "|<position>"
            var position = v.tag as String
            val indice = position.lastIndexOf("|")
            if (indice >= 0) position = position.substring(indice + 1)
            // A tag that does not parse falls back to position 0.
            val pos = Utilities.coarseInt(position, 0)
            // The item is opened only when the position still holds an ArticuloOpinion.
            if (lstArticulos?.get(pos) is ArticuloOpinion) {
                Utils.open(v.context, lstArticulos!![pos], lstArticulos, idPortada)
            }
        }
    }

    /**
     * A header is wanted only with a header video, and not when the first item already has tipo 9,
     * which avoids a duplicate header if the same list is passed again.
     */
    private fun shouldAddHeader(): Boolean {

        return when {
            headerGrVideo == null -> false

            lstArticulos == null || lstArticulos!!.isEmpty() -> true

            else -> lstArticulos?.get(0)?.tipo != 9
        }

    }

    /**
     * Items are appended after the current contents, and nothing happens while the list is null.
     */
    fun attachData(lstArticulos: List<ArticuloBase>) {
        if (lstArticulos.isNotEmpty()) {
            // The articles follow the header. An empty argument leaves the list untouched.
            this.lstArticulos?.addAll(lstArticulos)
            notifyDataSetChanged()
        }
    }

    override fun getItemCount() = lstArticulos?.size ?: 0

    /**
     * Every item must have a non-null hubInfo, or this call throws.
     */
    override fun getItemViewType(position: Int): Int =
            lstArticulos!![position].hubInfo!!.styleId.let {
                // When a header video is set, every non-header item uses the TV programme layout,
                // whatever its own style.
                if (headerGrVideo == null || it == TYPE_HEADER)
                    it
                else TYPE_TV_PROGRAMA
            }


    /**
     * Any type other than the header, including the TV programme type, is bound as an article.
     */
    override fun onBindViewHolder(vh: RecyclerView.ViewHolder, position: Int) {
        val viewType = getItemViewType(position)
        if (viewType == TYPE_HEADER) bindHeader(vh as NotaHolder, position)
        else bindArticle(vh as NotaHolder, position)
    }

    /**
     * Unknown style ids fall back to the generic rail item layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        val res = when (viewType) {
            TYPE_HEADER -> R.layout.hub_style_header_riel
            TYPE_SECUNDARIA -> R.layout.hub_style_secundaria
            TYPE_OPINION -> R.layout.hub_style_opinion_riel
            TYPE_CXENSE -> R.layout.item_cxwidget
            TYPE_TV_PROGRAMA -> R.layout.item_video_tv_programa
            else -> R.layout.item_riel_tv
        }

        val v = LayoutInflater.from(parent.context).inflate(res, parent, false)
        val holder = NotaHolder(v)
        // Each card is as wide as the adapter's width and fills the rail's height.
        holder.container?.layoutParams?.width = width
        holder.container?.layoutParams?.height = ViewGroup.LayoutParams.MATCH_PARENT
        return holder
    }

    /**
     * Every view is optional because the layouts differ, and the bind methods check each one for
     * null.
     */
    class NotaHolder(v: View) : RecyclerView.ViewHolder(v) {
        val container: ViewGroup? = v.findViewById(R.id.container_item)
        val imgThumb: ImageView? = v.findViewById(R.id.img_item_thumb)
        /**
         * Computed once per holder from the inflated layout's thumbnail tag.
         */
        val thumbCircle: Boolean = "circleImage" == imgThumb?.tag
        val imgPlay: ImageView? = v.findViewById(R.id.img_hub_play)
        val imgMore: ImageView? = v.findViewById(R.id.img_item_more)
        val imgHeaderIcon: ImageView? = v.findViewById(R.id.img_header_icon)
        val imgFreeAccess: ImageView? = v.findViewById(R.id.img_item_free_access)
        val txtAutor: TextView? = v.findViewById(R.id.txt_item_author)
        val txtFechaPub: TextView? = v.findViewById(R.id.txt_item_fecha_pub)
        val txtSeccion: TextView? = v.findViewById(R.id.txt_item_category)
        val txtTitulo: TextView? = v.findViewById(R.id.txt_item_title)
        val txtResumen: TextView? = v.findViewById(R.id.txt_item_summary)
        val imgFotos: ImageView? = v.findViewById(R.id.img_fotos)
        val imgVideos: ImageView? = v.findViewById(R.id.img_videos)
        val readerVeil: View? = v.findViewById(R.id.reader_veil)
    }


    /**
     * Receives the whole list and a position, so the listener can page through the neighbouring
     * items.
     */
    interface OnItemClickListener {
        fun onItemClick(ctx: Context, lstArticulos: MutableList<ArticuloBase>?, pos: Int, idPortada: Int)
    }

    companion object {

        const val TAG = "RielAdapter"
        private const val LOGO_FACTOR = 0.6f
        /**
         * These constants are hubInfo styleId values, compared in getItemViewType and
         * onCreateViewHolder.
         */
        private const val TYPE_HEADER = 10
        private const val TYPE_CXENSE = 40
        private const val TYPE_OPINION = 130
        private const val TYPE_SECUNDARIA = 120
        private const val TYPE_TV_PROGRAMA = 180

    }

}
