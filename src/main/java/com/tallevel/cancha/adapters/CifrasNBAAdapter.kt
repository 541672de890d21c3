/*
 * Shows NBA standings for one conference in a RecyclerView, built from an XML feed. refresh
 * downloads the feed, and a content handler parses it into divisions in content. Then onXMLReady
 * calls showOeste, which does several things in order: it copies the chosen conference's rows into
 * cifras, starts thumbnail downloads, adds a header before each change of division and may insert
 * one ad row. Row kinds are told apart by viewType: 1 is an ad, 2 a division header, 3 a team row,
 * and 0 is used for an empty list. Tapping a team row opens that team's page in a web view
 * fragment.
 */
package com.tallevel.cancha.adapters

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Xml
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.tallevel.cancha.MainActivity
import com.tallevel.cancha.R
import com.tallevel.cancha.clients.CustomWebViewClient
import com.tallevel.cancha.fragments.CustomWebViewFragment
import com.tallevel.cancha.interfaces.RefreshListener
import com.tallevel.cancha.objects.CifraMLBNFL
import com.tallevel.cancha.objects.DivisionMLBNFL
import com.tallevel.cancha.parsers.CifrasNBAContentHandler
import com.tallevel.cancha.utils.Utils
import com.tallevel.grdroid.ads.ADListener
import com.tallevel.grdroid.ads.AdConfig
import com.tallevel.grdroid.ads.Advertisement
import com.tallevel.grdroid.ads.AdvertisementNexus
import com.tallevel.grdroid.ads.BaseAdvertisement
import com.tallevel.grdroid.conexion.Net
import com.tallevel.grdroid.imagenes.ImageDownloader
import com.tallevel.grdroid.imagenes.Thumbnail
import com.tallevel.grdroid.interfaces.DownloadListener
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.utilerias.Connectivity
import com.tallevel.grdroid.utilerias.Screen
import com.tallevel.grdroid.utilerias.Utilities

/**
 * Adaptador de tipo recycler con multiples viewtypes. Caso CifrasNBA
 */
class CifrasNBAAdapter(
  private val inflater: LayoutInflater,
  recyclerWidth: Int,
  refreshListener: RefreshListener?,
  private val ligaId: String,
  isOeste: Boolean
): RecyclerView.Adapter<CifrasNBAAdapter.ViewHolder>(), DownloadListener, ADListener {
  /**
   * The recycler's width in pixels, used to size ad containers and scale ads.
   */
  private val parentWidth: Int
  /**
   * The active thumbnail downloader; it is stopped and dropped before each rebuild or full
   * refresh.
   */
  private var downloader: ImageDownloader? = null
  /**
   * The flat list behind the rows: the team rows, plus the header and ad items inserted by
   * showOeste.
   */
  private val cifras: MutableList<CifraMLBNFL?>
  private val rListener: RefreshListener?
  private val content: MutableList<DivisionMLBNFL>
  /**
   * The row count reported to the RecyclerView. It is only updated by showOeste, so it does not
   * follow later changes to cifras, and it is 0 until the first showOeste.
   */
  private var count: Int
  var ctx: Context?
  private var isOeste: Boolean
  private val adConfig: AdConfig?
  private val useAdLegacy: Boolean
  /**
   * The constructor ends with refresh(true), so the download starts right away, and the list stays
   * empty until onXMLReady.
   */
  init {
    ctx = inflater.context
    cifras = ArrayList()
    content = ArrayList()
    count = 0
    this.isOeste = isOeste
    rListener = refreshListener
    parentWidth = recyclerWidth

    val dataManager = Utils.getDataManager(inflater.context)
    adConfig = dataManager.getAdConfig("estadisticas", Utils.getIdGrupo(inflater.context))
    // The legacy ad path is used only when the config value is exactly "1".
    useAdLegacy = "1" == dataManager.getConfig("ad_use_legacy")
    refresh(true)
  }

  /**
   * Inserts one viewType 1 ad item before the second division header. For [H,T,T,T,H,T] it goes in
   * at index 4. With a single division, [H,T,T], no later header is found, so i stays 1 and the ad
   * goes right after the header.
   */
  private fun addAdvertisementItem() {
    // The profile and connectivity checks only run when ctx is non-null.
    if (ctx!=null) {
      if (!Utils.showAdsByUserProfile(ctx!!,2)){
        Log.e(TAG, "Anuncios PerfilSuscriptor: NO Muestra anuncio EMERGENTE!")
        return
      }

      if (!Connectivity.isOnline(ctx!!)) {
        Log.e(TAG, "Anuncios PerfilSuscriptor: NO Muestra anuncio EMERGENTE!")
        return
      }
    }
    // Returns when neither ad path can work: the legacy path needs a non-empty url, and the other
    // path needs placements.
    if ((!useAdLegacy || Utilities.isNullorEmpty(adConfig!!.url)) && (useAdLegacy || !adConfig!!.hasPlacements())) {
      return
    } else if (!Utilities.isNullorEmptyList(cifras)) {
      var i = 0
      if (cifras.isNotEmpty() && cifras[0]?.viewType == 2) i = 1
      for (j in i..<cifras.size) {
        if (cifras[j]?.viewType == 2) {
          i = j
          break
        }
      }
      val item = CifraMLBNFL()
      item.viewType = 1
      cifras.add(i, item)
    }
  }

  /**
   * Fills an ad row's holder. It runs on every bind of a viewType 1 row, clearing earlier views
   * first.
   */
  private fun buildAdvertisement(adContainer: ViewGroup?) {
    if(adContainer!=null && !Utils.showAdsByUserProfile(adContainer.context,2)){
      Log.e(TAG, "Anuncios PerfilSuscriptor: NO Muestra anuncio EMEGERGENTE!")
      return
    }

    // This relies on ad rows being created as a LinearLayout by onCreateViewHolder.
    val adParent = adContainer as LinearLayout
    adParent.removeAllViews()
    val dataManager = Utils.getDataManager(adParent.context)

    if (adConfig != null) {
      if (adConfig.hasPlacements() && !useAdLegacy) {
        adConfig.setOpenExBrowser(dataManager.getConfig("ad_open_browser"))
        val ctx = adParent.context
        val adNexus = AdvertisementNexus.getInstance(ctx, adConfig)
        adNexus.setAdvertisementListener(object : AdvertisementNexus.AdvertisementListener {
          override fun onAdLoaded(ad: AdvertisementNexus?) {
            android.util.Log.d(TAG, "onAdLoaded() AdvertisementNexus rendered as nexus. id:" + ad?.id)
          }

          override fun onAdFailed() {
            android.util.Log.e(TAG, "onAdFailed() AdvertisementNexus rendered as nexus.")
            // A failed ad collapses its container so it leaves no blank gap.
            adParent.getLayoutParams().height = 0
          }
        })
        // The container height comes from the ad itself for the current width, and is set before
        // the ad is added.
        adParent.getLayoutParams().height = adNexus.getAdHeight(parentWidth)
        adParent.addView(adNexus)
      } else {
        //Caso Legacy
        adParent.removeAllViews()
        val ctx = adParent.context
        val density = Screen.getDensidad(ctx)
        // Pixels are divided by density so the ad URL gets width and height in density-independent
        // units; the height used is the screen height.
        val width = (parentWidth / density).toInt()
        val height = (Screen.getHeight(ctx) / density).toInt()
        val url = Utils.processAdUrl(ctx, adConfig.url, width, height, ligaId, null)

        val ignoreDomains = Utils.getDataManager(ctx).getConfig("ignore_domains")
        val ad = Advertisement.getInstance(ctx, url, adConfig, this, ignoreDomains, false, CustomWebViewClient())
        // The legacy container starts at zero height; refreshView sizes it once the ad reports its
        // dimensions.
        adParent.getLayoutParams().height = 0
        adParent.addView(ad)
      }
    }
  }

  /**
   * Appends the rows of every division whose liga contains the conference label, keeping the
   * feed's order.
   */
  private fun filter(){
    val conference = if(isOeste) "CONFERENCIA OESTE" else "CONFERENCIA ESTE"
    for(division in content) if (division.liga!!.contains(conference)) cifras.addAll(division.cifras!!)
  }

  /**
   * Copies stats into whichever views exist. The view names do not match the fields they show:
   * txtE shows pct, txtLOC jv, txtVIS con, txtDIV div and txtCON u10.
   */
  private fun getCifra(vh: CifrasNBAAdapter.ViewHolder, c: CifraMLBNFL?) {
    if (vh.txtG != null) vh.txtG!!.setText(c!!.g)

    if (vh.txtP != null) vh.txtP!!.setText(c!!.p)

    if (vh.txtE != null) vh.txtE!!.setText(c!!.pct)

    if (vh.txtLOC != null) vh.txtLOC!!.setText(c!!.jv)

    if (vh.txtVIS != null) vh.txtVIS!!.setText(c!!.con)

    if (vh.txtDIV != null) vh.txtDIV!!.setText(c!!.div)

    if (vh.txtCON != null) vh.txtCON!!.setText(c!!.u10)

    if (vh.txtTeam != null) vh.txtTeam!!.setText(c!!.name)

    // When no thumbnail bytes are present, a null bitmap is set, which clears any logo left on a
    // recycled view.
    if (vh.imgIcon != null) {
      val image = c!!.thumbnailBytes
      var bitmap: Bitmap? = null
      if (image != null) {
        bitmap = BitmapFactory.decodeByteArray(image, 0, image.size)
      }
      vh.imgIcon!!.setImageBitmap(bitmap)
    }
  }

  /**
   * Pone los separadores por secciones
   *
   */
  private fun setSeparators(){
    var division: String?
    var j = 0
    val end = cifras.size
    var pivot = ""
    // The bound is read on every pass, since inserted headers grow the list. Inserting at j pushes
    // the current row to j+1, where it matches `pivot`, so it does not get a second header.
    while (j < cifras.size) {
      division = cifras[j]!!.division
      // Division names are compared ignoring case. For divisions [A, A, B], the list becomes
      // [H(A), A, A, H(B), B].
      if(!pivot.equals(division, ignoreCase = true)) {
        pivot = division!!
        val item = CifraMLBNFL()
        item.division = division
        item.viewType = 2
        cifras.add(j, item)
      }
      j++
    }
  }

  /**
   * Runs whether or not the download succeeded: it rebuilds the rows for the current conference,
   * then tells the listener the refresh is done.
   */
  override fun onXMLReady(success: Boolean) {
    showOeste(isOeste)
    if(rListener!=null) rListener.onRefreshComplete()
  }

  override fun onImagesReady() {
    // Do nothing
  }

  override fun onADSuccess(advert: BaseAdvertisement) {
    // Do nothing
  }

  override fun refreshView(ad: BaseAdvertisement) {
    // Scales the ad's HTML height to the recycler width, keeping its aspect ratio. For example,
    // 320x50 at parentWidth 1080 gives 1080 × 0.15625 = 168.75, which becomes 168.
    val height = (parentWidth * (ad.htmlHeight.toDouble() / ad.htmlWidth)).toInt()
    val wrapper = ad.view.parent as ViewGroup?
    if (wrapper != null) {
      wrapper.layoutParams.height = height
      (ad as Advertisement).layoutParams.height = height
      wrapper.requestLayout()
      ad.setDimens(parentWidth, height)
    }
  }

  /**
   * Acts only when fullRefresh is true. It stops downloads, clears both lists, then starts the
   * download; the handler fills content, and onXMLReady follows.
   */
  fun refresh(fullRefresh: Boolean){
    if(fullRefresh){
      stopDownloads()
      content.clear()
      cifras.clear()
      Net.downloadXML(Utils.getDataManager(inflater.context).getConfig("url_cifrasNBAPos"), Xml.Encoding.UTF_8, CifrasNBAContentHandler(content), this)
    }
  }

  /**
   * Switches conference and rebuilds cifras from the already parsed content.
   */
  fun showOeste(show: Boolean){
    this.isOeste = show

    stopDownloads()

    if(!content.isEmpty()) {
      cifras.clear()
      filter()
      // The downloader receives the team rows as an array taken before headers and ads are
      // inserted.
      downloader = ImageDownloader(ctx, cifras.toTypedArray<Thumbnail?>() as Array<Thumbnail>, this as RecyclerView.Adapter<*>)
      downloader!!.start()
    }

    setSeparators()
    addAdvertisementItem()

    // Keeps at least one row, so an empty list still shows the placeholder.
    count = (if(!cifras.isEmpty()) cifras.size else 1)
  }

  private fun stopDownloads() {
    if (downloader != null) {
      downloader!!.stopExecution()
      downloader = null
    }
  }

  override fun getItemViewType(position: Int): Int {
    // An empty list reports type 0, which onCreateViewHolder turns into a "not available" text
    // row.
    return (if (cifras.isEmpty()) 0 else cifras[position]!!.viewType)
  }

  override fun getItemCount(): Int {
    return count
  }

  /**
   * {@inheritDoc}
   */
  override fun getItemId(position: Int): Long {
    // The item id is just the position, so ids change whenever rows shift.
    return position.toLong()
  }

  override fun onBindViewHolder(vh: ViewHolder, position: Int) {
    // This guard is needed because count is 1 even when cifras is empty.
    if (position < cifras.size) {
      when (getItemViewType(position)) {
        2 -> {
          val division = cifras[position]!!.division
          if(vh.txtSeparator != null)
            vh.txtSeparator!!.setText(division?:"")
        }
        3 -> {
          if(vh.parent != null) vh.parent!!.setOnClickListener(listener)
          // The position is stored in the tag so the single shared click listener can find the
          // row.
          if(vh.parent != null) vh.parent!!.tag = position
          getCifra(vh, cifras[position])
        }
        1 -> buildAdvertisement(vh.parent)
      }
    }
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
    val v: View
    when (viewType) {
      3 -> {
        v = inflater!!.inflate(R.layout.listelement_cifras_nba, parent, false)
        return ViewHolder(v)
      }
      1 -> {
        // Ad rows start as an empty LinearLayout that buildAdvertisement fills at bind time.
        val vLayout = LinearLayout(parent.context)
        vLayout.setLayoutParams(
          RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT,
            RecyclerView.LayoutParams.WRAP_CONTENT))
        return ViewHolder(vLayout)
      }
      2 -> {
        v = inflater.inflate(R.layout.listelement_separatormarcadores, parent, false)
        return ViewHolder(v)
      }
      else -> {
        // Any other viewType, including 0, gets the placeholder text view.
        v = Utils.getTextView(inflater.context, "Información no disponible por el momento.", -1)
        return ViewHolder(v!!)
      }
    }
  }

  /**
   * One holder type serves every row. Each lookup gives null when the layout lacks that id, so the
   * binding code checks each field; parent is set only when the root view is a ViewGroup.
   */
  class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
    val txtSeparator: TextView? = v.findViewById(R.id.Groupseparator_txt_name)

    // Datos Especificos y Comunes
    val txtG: TextView?
    val txtP: TextView?
    val txtE: TextView?
    val txtLOC: TextView?
    val txtVIS: TextView?
    val txtDIV: TextView?
    val txtCON: TextView?
    val txtTeam: TextView?
    val imgIcon: ImageView?
    var parent: ViewGroup? = null
    init {
      this.parent = v as? ViewGroup
      txtG = v.findViewById<View?>(R.id.CifrasNFL_txt_G) as TextView?
      txtP = v.findViewById<View?>(R.id.CifrasNFL_txt_P) as TextView?
      txtE = v.findViewById<View?>(R.id.CifrasNFL_txt_E) as TextView?
      txtLOC = v.findViewById<View?>(R.id.CifrasNFL_txt_LOC) as TextView?
      txtVIS = v.findViewById<View?>(R.id.CifrasNFL_txt_VIS) as TextView?
      txtDIV = v.findViewById<View?>(R.id.CifrasNFL_txt_DIV) as TextView?
      txtCON = v.findViewById<View?>(R.id.CifrasNFL_txt_CON) as TextView?
      txtTeam = v.findViewById<View?>(R.id.CifrasNFL_txt_team) as TextView?
      imgIcon = v.findViewById<View?>(R.id.CifrasNFL_img_icon) as ImageView?
    }

  }

  /**
   * Reads the row position from the tag and opens the team page for that row's idEqTorneo.
   */
  private val listener = View.OnClickListener { view: View ->
    val context = view.getContext()
    val position = view.getTag() as Int
    val cifra = cifras[position]
    showFichaEquipo(context, cifra?.idEqTorneo)
  }

  private fun showFichaEquipo(context: Context, equipoId: String?) {
    val dataManager = Utils.getDataManager(context)
    val fichaEquipo = dataManager.getConfig("url_ficha_equipo_nba")

    // Returns without doing anything when the team id or the base URL is missing.
    if ((Utilities.isNullorEmpty(equipoId)) || Utilities.isNullorEmpty(fichaEquipo)) return

    val suffix = java.lang.Long.toString(System.currentTimeMillis())
    // Takes the last five digits of the current time in milliseconds; for example, ...1098765
    // gives "98765".
    val rand = suffix.substring(suffix.length - 5)
    val url = fichaEquipo + "?IdEqTorneo=" + equipoId + "&r=" + rand +
      "&appversion=2.4.6" +
      "&appid=" + Utils.getIdGrupo(context)
    android.util.Log.e("Estadisticas", "Opening $url")
    // The URL goes through addUrlParams, is bundled under "url" with hideTopBar set to true, and
    // is shown by MainActivity.
    val urlFragment = Utils.bundleString(CustomWebViewFragment(), "url", Utils.addUrlParams(ctx, url))
    val hideTopBar = Utils.bundleBoolean(urlFragment, "hideTopBar", true)
    MainActivity.setMainFragment(hideTopBar, "homeTertiaryDetail")
  }

  companion object {
    private const val TAG = "CifrasNBAAdapter"
  }
}
