/*
 * Provides the shared base for RecyclerView adapters that show a front page of articles: it holds
 * the article list, the colours, sizes and config flags read in init, and the view-binding helpers
 * that subclasses call from their holders. Subclasses fill the list through swapData, usually by
 * way of filterArticles, orderArticles and setStyles, optionally adding rieles, a header and
 * overscroll spacer items. Cxense placeholders are swapped for downloaded articles in the
 * background, then the whole list is refreshed. Nested RielAdapter instances are cached per
 * section id and filled from the data manager by one coroutine draining a locked id queue. init
 * must run before fetchCxData and getRielAdapter, which rely on idApp, rpvMaxItems and the click
 * listener it sets.
 */
package com.tallevel.cancha.adapters

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import com.tallevel.cancha.R
import com.tallevel.cancha.objects.Anuncio
import com.tallevel.cancha.objects.Articulo
import com.tallevel.cancha.objects.ArticuloAir
import com.tallevel.cancha.objects.ArticuloBase
import com.tallevel.cancha.objects.ArticuloCxense
import com.tallevel.cancha.objects.ArticuloHeader
import com.tallevel.cancha.objects.ArticuloOpinion
import com.tallevel.cancha.objects.ArticuloRiel
import com.tallevel.cancha.objects.ArticuloVideo
import com.tallevel.cancha.objects.ArticuloWeb
import com.tallevel.cancha.objects.Audio
import com.tallevel.cancha.objects.Galeria
import com.tallevel.cancha.objects.GrVideo
import com.tallevel.cancha.objects.Header
import com.tallevel.cancha.objects.HubInfo
import com.tallevel.cancha.objects.Style
import com.tallevel.cancha.parsers.WsNoticiasParser
import com.tallevel.cancha.utils.Utils
import com.tallevel.grdroid.cierre.CierreApp
import com.tallevel.grdroid.cxense.CxWidget
import com.tallevel.grdroid.cxense.CxWidgetContainer
import com.tallevel.grdroid.infostats.GRCxense
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.net.JsonDownloader
import com.tallevel.grdroid.utilerias.Utilities
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Subclasses supply view holders, item view types and swapData; everything here works on
 * lstArticulos, which may hold nulls by type but is dereferenced with !! by most methods.
 */
abstract class PortadaAdapter<HOLDER : RecyclerView.ViewHolder> : RecyclerView.Adapter<HOLDER>() {

    @JvmField
    protected var lstArticulos: MutableList<ArticuloBase?>? = null
    @JvmField
    protected var onItemClickListener : RielAdapter.OnItemClickListener? = null
    @JvmField
    protected var existeSuscripcion = false

    /**
     * Queue of section ids waiting to be loaded into their RielAdapter; reads and writes go
     * through lockIds together with isLoading.
     */
    private var lstIds : MutableList<Int>? = CopyOnWriteArrayList()
    /**
     * Caches one RielAdapter per section id so rebinding a riel reuses the adapter and its loaded
     * data.
     */
    internal var hashAdapters: HashMap<Int, RielAdapter>? = HashMap()

    @JvmField
    protected var idSeccion: Int = 0

    /**
     * Index of the first item that is neither an overscroll spacer nor type 5, computed by
     * addOverscrolls.
     */
    @JvmField
    var maxIndexToAddToolbarOverscroll: Int = 0

    private var nightMode : Boolean = false

    @JvmField
    protected var resizeIcons: Boolean = false

    @JvmField
    protected var colorBreakingYellow: Int = 0

    private var idApp: String? = null

    var fontFloor: Int = 0
    private var rpvEnabled: Boolean = false
    private var rpvMaxItems: Int = 0

    var colorSummaryDark: Int = 0
    var colorSummaryLight: Int = 0
    var colorHubDark: Int = 0
    var colorHubLight: Int = 0
    @JvmField
    protected var colorVeilDark: Int = 0
    @JvmField
    protected var colorVeilLight: Int = 0
    @JvmField
    protected var colorTitleDark: Int = 0
    @JvmField
    protected var colorTitleLight: Int = 0

    @JvmField
    protected var borderSize: Int = 0

    @JvmField
    protected var readerMode : Boolean = false

    var downloadImageHeight: Int = 0
    var downloadImageWidth: Int = 0

    /**
     * Set to the toolbar height in init; it is a separate field from topOverscroll, which sizes
     * the leading spacer item.
     */
    var topOverScroll: Int = 0

    private var bottomOverscroll: Int = 0
    private var botOverscrollColor: Int = 0

    var showTopOverscroll: Boolean = false

    private var topOverscroll: Int = 0
    private var topOverscrollColor: Int = 0

    var toolBarH: Int = 0


    /**
     * Picks the dark or light hub colour from the current nightMode flag each time it is read.
     */
    val colorHub :Int
        @ColorInt
        get(){
            return if(nightMode) colorHubDark else colorHubLight
        }

    /**
     * True while a loader coroutine is draining lstIds; it is set and cleared only under lockIds,
     * so at most one loader is started per batch of queued ids.
     */
    private var isLoading : Boolean =false
    private val lockIds = Any()


    companion object {

        private const val FONT_FLOOR_DEFAULT = 16
        private const val ONE = "1"
        private const val DEF_RPV_ENABLED ="0"
        private const val DEF_RPV_MAX_ITEMS = 5
        private const val PROGRAMAS = "Programas"

        const val TAG = "PortadaAdapter"

        const val STYLE_INCLUDE = "include"
        const val STYLE_RIEL = "riel"
        const val STYLE_FOTONOTA = "fotonota"
        const val STYLE_PRINCIPAL = "principal"
        const val STYLE_VIDEOTV = "videotv"
        const val STYLE_VIDEOTVPROGRAMA = "videotvprograma"
        const val STYLE_VIDEOTVPRINCIPAL = "videotvprincipal"
        const val STYLE_OPINION = "opinion"
        const val STYLE_SECUNDARIA = "secundaria"

        const val TYPE_AIR = 1
        const val TYPE_HEADER = 10
        const val TYPE_PRINCIPAL = 100
        const val TYPE_PRINCIPAL_LARGE = 101
        const val TYPE_FOTONOTA = 110
        const val TYPE_SECUNDARIA = 120
        const val TYPE_SECUNDARIA_CARTON = 122
        const val TYPE_OPINION = 130
        const val TYPE_RIEL = 140
        const val TYPE_INCLUDE = 150
        const val TYPE_VIDEO_TV_PRINCIPAL = 160
        const val TYPE_VIDEO_TV_PROGRAMA = 170
        const val TYPE_VIDEO_TV = 180
        const val TYPE_BREAKING = 190
        const val TYPE_BREAKING_MOURNFUL = 191
        const val TYPE_CXENSE = 40
        const val TYPE_LIST = 30
        const val TYPE_OPINION_PORTADA = 134
        const val TYPE_OPINION_RIEL = 132
        const val TYPE_RIEL_CXENSE = 143
        const val TYPE_HEADER_OPINION = 12

        const val TYPE_COMPOUND = 255

        const val TAG_CIRCLE_IMAGE = "circleImage"

        const val BORDER_THICKNESS_DP: Int = 2
    }

    /**
     * Called only while lockIds is held; after release nulls lstIds the id is silently dropped.
     */
    private fun addId(id : Int){
        lstIds?.add(id)
    }

    /**
     * Takes the oldest queued id, or returns -1 and clears isLoading in the same locked step when
     * the queue is empty, so an id added just afterwards starts a new loader instead of being
     * missed.
     */
    private fun getNextId() : Int {
        var id = -1
        synchronized(lockIds) {
            if(lstIds?.isNotEmpty() == true)
                id = lstIds!!.removeAt(0)
            else
                isLoading = false
        }
        return id
    }

    /**
     * Queues the id and starts a loader only if none is running; a running loader will pick the id
     * up before it sees an empty queue and stops.
     */
    private fun addToLoadList(ctx: Context, idSeccion : Int){
        synchronized(lockIds) {
            addId(idSeccion)
            if (isLoading) return
            isLoading = true
        }
        loadRielFromDb(ctx)
    }

    /**
     * Maps an item view type to the key used in the styles table; types with no style key, such as
     * TYPE_HEADER, give null and setStyles falls back to the secondary style.
     */
    private fun getStyleName(styleId:Int) : String? {
        return when (styleId){
            TYPE_PRINCIPAL -> STYLE_PRINCIPAL
            TYPE_FOTONOTA -> STYLE_FOTONOTA
            TYPE_SECUNDARIA -> STYLE_SECUNDARIA
            TYPE_OPINION -> STYLE_OPINION
            TYPE_RIEL -> STYLE_RIEL
            TYPE_INCLUDE -> STYLE_INCLUDE
            TYPE_VIDEO_TV_PRINCIPAL -> STYLE_VIDEOTVPRINCIPAL
            TYPE_VIDEO_TV_PROGRAMA -> STYLE_VIDEOTVPROGRAMA
            TYPE_VIDEO_TV -> STYLE_VIDEOTV
            else -> {
                null
            }
        }
    }

    fun setNightMode(nightMode: Boolean) {
        this.nightMode = nightMode
    }

    /**
     * For each ArticuloCxense placeholder, asks Cxense for a widget and, when one comes back,
     * downloads the article named by the first widget's is3idfp from the articles web service and
     * replaces the placeholder. The replacement is written to the index captured when the request
     * was made, so the list must keep its order until responses arrive. Requires ctx and idApp to
     * be non-null, which init ensures for idApp.
     */
    fun fetchCxData(ctx: Context?) {
        Log.i(TAG, "[Cxense] fetch data ")
        val millis: Long = System.currentTimeMillis()
        for ((i, a) in lstArticulos!!.withIndex()) {
            if (a is ArticuloCxense) {
                val cxContainer = a.cxense as CxWidgetContainer

                GRCxense.getWidget(ctx!!, cxContainer, object : GRCxense.WidgetListener {
                    override fun onWidgetResponse(lstWidgets: List<CxWidget>?, tag: Any?) {

                        Log.i(TAG, "[Cxense] onWidgetResponse() " + (System.currentTimeMillis() - millis) + "ms")
                        if (!lstWidgets.isNullOrEmpty()) {
                            val cxWidget = lstWidgets[0] as CxWidget

                            var url: String = Utils.getDataManager(ctx).getConfig("url_ws_articulos").toString()
                            // With the configured base URL, the path becomes
                            // elementocxense/<idApp>?cxense=<is3idfp>; a missing is3idfp leaves
                            // the query value empty.
                            url += "elementocxense/[idApp]?cxense=[idfp]".replace("[idApp]", idApp!!).replace("[idfp]", cxWidget.is3idfp ?: "")

                            val urlCx : String = url
                            val parser = WsNoticiasParser(ctx)
                            val jsonDownloader : JsonDownloader = JsonDownloader().parser(parser)

                            jsonDownloader.async(urlCx, { success, json ->

                                if(success){
                                    // The parser stores the result under "article"; a cast failure
                                    // or missing key throws here.
                                    val b = json?.get("article") as ArticuloBase
                                    // replaces the placeholder with the downloaded article, by its type
                                    when(b.tipo){
                                        1 -> {
                                            // Type 1 keeps the placeholder's hubInfo so the
                                            // article stays at the placeholder's grid position and
                                            // size; other types take the hubInfo that came with
                                            // the download, and types not listed leave the
                                            // placeholder in place.
                                            b.hubInfo = lstArticulos!![i]?.hubInfo
                                            lstArticulos!![i] = b as Articulo
                                        }
                                        2 -> { lstArticulos!![i] = b as ArticuloVideo }
                                        3 -> { lstArticulos!![i] = b as Galeria }
                                        4 -> { lstArticulos!![i] = b as Audio }
                                        7 -> { lstArticulos!![i] = b as ArticuloWeb }
                                        8 -> { lstArticulos!![i] = b as ArticuloOpinion }
                                        9 -> { lstArticulos!![i] = b as ArticuloHeader }
                                        100 -> { lstArticulos!![i] = b as ArticuloAir }
                                    }
                                    // The whole list is refreshed because any item may have
                                    // changed its view type.
                                    notifyDataSetChanged()
                                }
                            })
                        } else {
                            val base: ArticuloBase = a
                            if (base is ArticuloRiel) {
                                if(Utilities.isNullorEmpty(base.widgetId)) {
                                    Utilities.isNullorEmptyList(base.childs)
                                }
                            }
                        }

                    }
                })

            }
        }
    }

    /**
     * Wraps the list in a leading and a trailing ArticuloAir spacer using the stored top and
     * bottom heights and colours. Example: types [100, 5, 1, …, 100] give
     * maxIndexToAddToolbarOverscroll = 2; if every item is type 100 or 5 the previous value is
     * kept.
     */
    fun addOverscrolls(){
        lstArticulos?.add(0, ArticuloAir(topOverscroll, topOverscrollColor))
        lstArticulos?.add(ArticuloAir(bottomOverscroll, botOverscrollColor))
        // first index that is neither an overscroll (type 100) nor type 5
        for(i in 0..< lstArticulos!!.size){
            if(lstArticulos!![i]!!.tipo == 100 || lstArticulos!![i]!!.tipo == 5) continue
            maxIndexToAddToolbarOverscroll = i
            break
        }
    }

    abstract fun swapData(lstArticulos: List<ArticuloBase>?, header: Header?, addRieles: Boolean)

    /**
     * Reads colours, sizes and config flags once; must run before binding, fetchCxData or
     * getRielAdapter.
     */
    fun init(ctx: Context){
        setHasStableIds(false)
        val rs = ctx.resources
        val dm = Utils.getDataManager(ctx)

        colorHubDark = ResourcesCompat.getColor(rs, R.color.black, null)
        colorHubLight  = ResourcesCompat.getColor(rs, R.color.white, null)

        colorVeilDark = ResourcesCompat.getColor(rs,R.color.hub_veil_dark,null)
        colorVeilLight = ResourcesCompat.getColor(rs,R.color.hub_veil_light,null)


        colorTitleDark = ResourcesCompat.getColor(rs,R.color.txt_primary_dark,null)
        colorTitleLight = ResourcesCompat.getColor(rs,R.color.txt_primary_light,null)


        colorSummaryDark = ResourcesCompat.getColor(rs, R.color.txt_secondary_dark, null)
        colorSummaryLight = ResourcesCompat.getColor(rs,R.color.txt_secondary_light,null)


        colorBreakingYellow = ResourcesCompat.getColor(rs, R.color.breaking_accent, null)

        downloadImageWidth = Utils.getDownloadImageWidth(1, ctx)
        // Height keeps a 0.66 ratio to the width, e.g. 1080 px wide gives 712 px (712.8
        // truncated).
        downloadImageHeight = (downloadImageWidth * 0.66f).toInt()

        borderSize = Utils.dpToPx(BORDER_THICKNESS_DP.toDouble(), ctx)

        fontFloor = Utilities.coarseInt(dm.getConfig("font_floor"), FONT_FLOOR_DEFAULT)

        // Enabled only when the config value is exactly "1"; absent config falls back to "0", i.e.
        // disabled.
        rpvEnabled = ONE == dm.getConfig("rpv_enabled", DEF_RPV_ENABLED)
        rpvMaxItems = Utilities.coarseInt(dm.getConfig("rpv_max_items"), DEF_RPV_MAX_ITEMS)

        existeSuscripcion = CierreApp.existeSubscripcion(ctx)

        toolBarH = ctx.resources.getDimension(R.dimen.actionbar_size).toInt()
        topOverScroll = toolBarH


        // Case-insensitive match, so "1" is the only value that turns the top margin on.
        showTopOverscroll = ONE.equals(dm.getConfig("list_show_margin"),true)

       idApp = Utils.getIdGrupo(ctx)

        onItemClickListener = object : RielAdapter.OnItemClickListener{
            override fun onItemClick(ctx: Context, lstArticulos: MutableList<ArticuloBase>?,pos: Int, idPortada: Int) {

                val lstArts = lstArticulos!!.filter { iArticuloBase -> iArticuloBase?.is3idfp?.contains("CMS") == true && iArticuloBase?.is3idfp?.contains("CMS_202") == false }
                Utils.open(ctx!!, lstArticulos[pos], lstArticulos, idPortada)
            }
        }
    }

    /**
     * Stores the values for the next addOverscrolls and, if the list is not empty, updates the
     * last item in place; setOverscroll ignores it unless that item is a type 100 spacer.
     */
    fun setBottomOverscroll(bot: Int , @ColorInt color: Int){
        bottomOverscroll = bot
        botOverscrollColor = color

        if(!Utilities.isNullorEmptyList(lstArticulos))
            setOverscroll(lstArticulos!!.size -1, itemCount -1, bottomOverscroll, color)
    }

    /**
     * position indexes lstArticulos while adapterPos is what gets notified, letting subclasses
     * whose itemCount differs from the list size pass the matching adapter position.
     */
    private fun setOverscroll(position: Int, adapterPos: Int, overscroll: Int, @ColorInt color: Int){
        val air = lstArticulos?.get(position)
        // 100 is the type of an ArticuloAir overscroll item
        if(air?.tipo != 100) return

        (air as ArticuloAir).height = overscroll
        (air as ArticuloAir).color = color

        notifyItemChanged(adapterPos)
    }

    /**
     * Only grows the top spacer or resets it to zero: with 56 stored, 40 is ignored, 80 is applied
     * and 0 clears it.
     */
    fun setTopOverscroll(top: Int, @ColorInt color: Int){
        if(top > topOverscroll || top == 0) {
             topOverscroll = top
             topOverscrollColor = color

            if(!Utilities.isNullorEmptyList(lstArticulos))
                setOverscroll(0, 0, top, color)
        }
    }


    /**
     * Appends a "Programas" riel only when rpv is enabled; it gets the largest pos of the existing
     * items (never below 0) in every pos field, so sorting by any column count places it at or
     * after the current last item. Every item and its hubInfo must be non-null.
     */
    fun insertRieles(context: Context?) {
        if(!rpvEnabled) return

        val riel = ArticuloRiel()
        riel.childs = ArrayList<ArticuloBase>()
        riel.titulo = PROGRAMAS

        val info = HubInfo(6)
        var pos = 0
        for (a in lstArticulos!!) {
            pos = max(pos, a!!.hubInfo!!.pos)
        }

        info.pos = pos
        info.posA = pos
        info.posB = pos
        info.posC = pos
        info.posD = pos
        riel.hubInfo = info
        lstArticulos?.add(riel)
    }

    /**
     * Puts the section header first. Returns false, and adds nothing, when there is no header.
     */
    fun insertHeader(header: Header?): Boolean {
        if (header == null) return false
        lstArticulos?.add(0, ArticuloHeader(header))
        return true
    }

    /**
     * Runs on the IO dispatcher, fetching at most rpvMaxItems articles per queued id and handing
     * them to the cached adapter on the main thread; ids without an adapter, for example after
     * release, are only logged.
     */
    private fun loadRielFromDb(ctx: Context) {
        CoroutineScope(Dispatchers.IO).launch {
            isLoading = true
            var id = getNextId()
            while (id != -1) {
                val list = Utils.getDataManager(ctx).getArticulos(id, rpvMaxItems)
                if(hashAdapters?.containsKey(id) == true)
                    withContext(Dispatchers.Main){
                        hashAdapters?.get(id)?.attachData(list)
                    }
                else
                    Log.e(TAG, "adapter not created")
                id = getNextId()
            }
        }
    }

    /**
     * Returns the cached adapter for the section or creates one, caches it and queues its data
     * load; ctx must be non-null on first creation. After release the map is null, so a new
     * adapter is returned each time but neither cached nor loaded.
     */
    fun getRielAdapter(width: Int, idSeccion: Int, ctx: Context?, headerGrVideo: GrVideo?, headerImg: String?, logoUrl: String?): RielAdapter {
        var rAdapter = hashAdapters?.get(idSeccion)

        if (rAdapter == null) {

            rAdapter = RielAdapter(width, ctx!!, null, true, headerGrVideo,
                headerImg, logoUrl, idSeccion,
                onItemClickListener, nightMode)
            hashAdapters?.put(idSeccion, rAdapter)
            addToLoadList(ctx, idSeccion)
        }

        return rAdapter
    }


    /**
     * Zero or negative sizes leave that dimension of the existing layout params unchanged.
     */
    fun resize(parent: View?, width: Int, height: Int){
        if(parent != null){
            if(width>0)
                parent.layoutParams.width = width
            if(height>0)
                parent.layoutParams.height = height
        }

    }

    fun setBkgColor(parent: View?, @ColorInt color: Int) {
        if(parent != null)
            parent.setBackgroundColor(color)
    }

    fun hasData(): Boolean {
        return !Utilities.isNullorEmptyList(lstArticulos)
    }

    /**
     * The tag is cast to String, so a non-String tag throws ClassCastException.
     */
    fun getTag(parent: View?): String? {
        return if (parent != null) parent.tag as String? else null
    }
    fun setTag(parent: View?, tag: Any?) {
        if (parent != null)
            parent.tag = tag
    }

    fun setVisibility(parent: View?, visibility: Int) {
        if(parent != null)
            parent.visibility = visibility
    }

    /**
     * Null or empty text leaves the previous text in the view.
     */
    fun setText(txtView: TextView?, text: String?) {
        if (txtView != null && text != null && "" != text) {
            txtView.text = text
        }
    }

    /**
     * Renders the text as HTML and, if a style property is given, applies its size, never below
     * fontFloor (size 12 with floor 16 gives 16 dp, size 20 stays 20), and bold or normal
     * typeface. Empty text skips the styling as well.
     */
    fun setText(txtView: TextView?, text: String?, p: Style.Property?) {
        if (txtView != null && text != null && "" != text) {
            txtView.text = Utilities.fromHtml(text)

            if (p != null) {
                txtView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (if (p.size < fontFloor) fontFloor else p.size).toFloat())
                txtView.typeface = if (p.bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            }
        }
    }


    /**
     * Each part is applied only when present; colours go through Color.parseColor, which throws
     * IllegalArgumentException on a string it cannot parse.
     */
    fun setText(txtView: TextView?, text: String?, txtColor: String?, bkgColor: String?) {

        if(txtView != null){
            if(!Utilities.isNullorEmpty(text)){
                txtView.text = text
            }

            if(!Utilities.isNullorEmpty(txtColor)){
                txtView.setTextColor(Color.parseColor(txtColor))
            }

            if(!Utilities.isNullorEmpty(bkgColor)){
                txtView.setBackgroundColor(Color.parseColor(bkgColor))
            }
        }
    }

    /**
     * A resource id of 0 clears the image.
     */
    fun setVectorImage(iView: ImageView?, @DrawableRes idResId: Int){
        if (iView != null) {
            iView.setImageDrawable(
                if (idResId == 0) null else VectorDrawableCompat.create(
                    iView.resources,
                    idResId,
                    null
                )
            )
        }
    }

    fun setImage(iView: ImageView?, urlImage: String?) {
        if (iView != null) {
            if (!Utilities.isNullorEmpty(urlImage)) {
                Utilities.loadImage(iView, urlImage, null, downloadImageWidth, downloadImageHeight, true)
            } else {
                iView.setImageDrawable(null)
            }
        }
    }

    /**
     * Sizes the download from the item's span in the current grid. A non-square span, a circle tag
     * on the view, or a tipoFormato containing "grande" selects span-based sizes: colSpan 2,
     * rowSpan 1 with 300x200 cells gives 600x200. A square, non-circle cell uses the default
     * download size. Items without an image URL show the dummy drawable; hubInfo must be non-null
     * when there is one.
     */
    fun setImage(iView: ImageView?, a: ArticuloBase?, cellWidth: Int, cellHeight: Int, gridCols: Int) {

        if(iView == null) return

        if (a != null && !Utilities.isNullorEmpty(a.imagenUrl)) {

            val colSpan = a.hubInfo!!.getColSpanByCols(gridCols)
            val rowSpan = a.hubInfo!!.getRowSpanByCols(gridCols)

            val sTag = iView.tag as String?

            val isCircle = null != sTag && sTag.contains(TAG_CIRCLE_IMAGE)
            val bGif = a.tipoFormato?.contains("grande") == true

            val bRel = colSpan != rowSpan || isCircle || bGif
            val width = if(bRel) cellWidth * colSpan else downloadImageWidth
            val height = if(bRel) cellHeight * rowSpan else downloadImageHeight

            Utilities.loadImage(iView, a.imagenUrl, a.it, width, height, !bRel, isCircle)

        } else {
            iView.setImageResource(R.drawable.dummy)
        }


    }

fun setOnClickListener(parent: View?, ocListener: View.OnClickListener?) {
    if (parent != null) {
        parent.setOnClickListener(ocListener)
    }
}

fun setTextColor(txtView: TextView?, @ColorInt txtColor: Int) {
    if (txtView != null) {
        txtView.setTextColor(txtColor)
    }
}

/**
 * Drops the cached riel adapters and the load queue; the queue is nulled under lockIds so a
 * running loader next reads -1 and stops.
 */
open fun release(){

    hashAdapters?.clear()
    hashAdapters = null

    synchronized(lockIds) {
        lstIds?.clear()
        lstIds = null
    }

}

/**
 * Sorts by the position each item has for the given column count; null items or hubInfo throw.
 */
fun orderArticles(cols : Int) {
    lstArticulos?.sortWith(Comparator { o1, o2 ->
        o1!!.hubInfo!!.getPosByCols(cols).compareTo(o2!!.hubInfo!!.getPosByCols(cols))
    })
}

/**
 * Rebuilds lstArticulos from a copy of lstArts, keeping input order and only items with a
 * non-negative position and positive size for the column count. Anuncio items with adType 1 are
 * dropped unless showAnuncios is true. Null items or hubInfo throw.
 */
fun filterArticles(cols : Int, lstArts:List<ArticuloBase?>, showAnuncios: Boolean) {
    var i = 0
    val lst = ArrayList<ArticuloBase?>(lstArts.size)
    for(a in ArrayList(lstArts)){
        val hubInfo = a!!.hubInfo
        val isTypeOneAd = (a is Anuncio && a.adType == 1)
        if (hubInfo!!.getPosByCols(cols) >= 0 && hubInfo.getSizeByCols(cols) > 0 && (showAnuncios || !isTypeOneAd)) {
            lst.add(i++, a)
        }
    }
    lstArticulos = lst
}

/**
 * Gives each item the style named by its styleId from the data manager's table for this column
 * count. Unknown or unmapped style ids get the table's secondary style, or Style.getStyle's
 * secondary style when the table has none.
 */
fun setStyles(ctx: Context?, cols: Int) {

    val styleBkp: Style?
    val styles = Utils.getDataManager(ctx).getStyles(cols)!!

    styleBkp = if (styles.containsKey(STYLE_SECUNDARIA)) {
        styles[STYLE_SECUNDARIA]
    } else {
        Style.getStyle("Secundaria", STYLE_SECUNDARIA)
    }

    for (a in lstArticulos!!) {
        val styleName = getStyleName(a!!.hubInfo!!.styleId)

        if (!Utilities.isNullorEmpty(styleName)) {
            if (styles.containsKey(styleName!!)) {
                a.hubInfo!!.style = styles[styleName]
            } else {
                a.hubInfo!!.style = styleBkp
            }
        } else {
            Log.e("Style", "No style ! " + a.titulo)
            a.hubInfo!!.style = styleBkp
        }
    }
}

}
