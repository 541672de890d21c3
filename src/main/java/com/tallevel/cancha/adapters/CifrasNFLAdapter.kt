/*
 * Shows team standings in a RecyclerView, split by division for one conference, with one ad row
 * placed among them. refresh() downloads an XML feed into content through a content handler, and
 * onXMLReady() then calls showAmericana(). showAmericana() rebuilds cifras from content by keeping
 * the selected conference, inserting division separator rows, starting thumbnail downloads and
 * inserting the ad row. Row binding reads cifras by position and viewType. A tap on a team row
 * opens that team's page in a web view fragment.
 */
package com.tallevel.cancha.adapters

import android.content.Context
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
import com.tallevel.cancha.parsers.CifrasMLBNFLContentHandler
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

class CifrasNFLAdapter(
    private val inflater: LayoutInflater,
    private val parentWidth: Int,
    private val rListener: RefreshListener?,
    private val ligaId: String,
    private var isAmericana: Boolean
) : RecyclerView.Adapter<CifrasNFLAdapter.ViewHolder>(), DownloadListener, ADListener {

    /**
     * Row count given to RecyclerView. It is set only in showAmericana(), and is 1 when there are
     * no rows so that the unavailable-information row shows.
     */
    private var count: Int = 0
    private val ctx: Context?
    private var downloader: ImageDownloader? = null
    /**
     * Flattened rows for the list, holding separators, team rows and at most one ad row, in
     * display order.
     */
    private val cifras: MutableList<CifraMLBNFL> = ArrayList()
    /**
     * Parsed divisions from the XML, kept across conference switches so showAmericana() can
     * refilter without downloading again.
     */
    private val content: MutableList<DivisionMLBNFL> = ArrayList()
    /**
     * True only when the "ad_use_legacy" config equals "1". It selects the URL-based ad over Nexus
     * placements.
     */
    private val useAdLegacy: Boolean
    private val adConfig: AdConfig?
    private val listener: View.OnClickListener

    override fun getItemCount(): Int = count

    override fun getItemId(position: Int): Long = position.toLong()

    /**
     * An empty cifras gives type 0, which matches no ViewType constant, so onCreateViewHolder
     * builds the fallback text row.
     */
    override fun getItemViewType(position: Int): Int =
        if (cifras.isNotEmpty()) cifras[position].viewType else 0

    override fun onBindViewHolder(vh: ViewHolder, position: Int) {
        // count can exceed cifras.size, for example after refresh(true) clears the lists and
        // before showAmericana() runs. This guard skips binding those positions.
        if (position >= cifras.size) return
        when (getItemViewType(position)) {
            ViewType.AdView -> buildAdvertisement(vh.parent)
            ViewType.Separator -> vh.txtSeparator?.text = cifras[position].division ?: ""
            ViewType.Item -> {
                // The position is stored as the tag so the shared click listener can find the
                // tapped row in cifras.
                vh.parent?.setOnClickListener(listener)
                vh.parent?.tag = position
                getCifra(vh, cifras[position])
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val holder: ViewHolder
        when (viewType) {
            ViewType.AdView -> {
                // The ad row gets a bare LinearLayout; buildAdvertisement() fills it and sets its
                // height when the row binds.
                val view = LinearLayout(parent.context)
                view.layoutParams = RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                holder = ViewHolder(view)
            }
            ViewType.Separator -> {
                val view = inflater.inflate(R.layout.listelement_separatormarcadores, parent, false)
                holder = ViewHolder(view)
            }
            ViewType.Item -> {
                val view = inflater.inflate(R.layout.listelement_cifras_nfl, parent, false)
                holder = ViewHolder(view)
            }
            else -> {
                // Used for type 0, the row shown when cifras is empty.
                val textView = Utils.getTextView(ctx, "Información no disponible por el momento.", -1)
                holder = ViewHolder(textView)
            }
        }
        return holder
    }

    init {
        ctx = inflater.context
        val dataManager = Utils.getDataManager(ctx)
        useAdLegacy = "1" == dataManager.getConfig("ad_use_legacy")
        adConfig = dataManager.getAdConfig("estadisticas", Utils.getIdGrupo(ctx!!))
        // Starts the feed download while the adapter is being constructed. The rows appear only
        // after onXMLReady() fires.
        refresh(true)

        listener = View.OnClickListener { v ->
            val context = v.context
            // The tag was set to an Int in onBindViewHolder for team rows only, which are the only
            // rows given this listener.
            val pos = v.tag as Int
            showFichaEquipo(context, cifras[pos].idEqTorneo)
        }
    }

    override fun onADSuccess(advertisement: BaseAdvertisement) {}

    /*
     * Resizes the ad container to keep the ad's aspect ratio at the list width.
     */
    override fun refreshView(ad: BaseAdvertisement) {
        // Keeps the ad's aspect ratio at the list width. For example, parentWidth 1080 with a
        // 300x250 ad gives 1080 * (250/300) = 900.
        val height =
            (parentWidth.toDouble() * (ad.htmlHeight.toDouble() / ad.htmlWidth.toDouble())).toInt()
        val param = ad.view.parent

        if (param != null) {
            (param as ViewGroup).layoutParams.height = height
            val advertisement = ad as Advertisement
            advertisement.layoutParams.height = height
            param.requestLayout()
            ad.setDimens(parentWidth, height)
        }
    }

    /**
     * The success flag is not checked; the rows are rebuilt whenever the parser filled content.
     */
    override fun onXMLReady(success: Boolean) {
        if (content.isNotEmpty()) {
            showAmericana(isAmericana)
        }
    }

    override fun onImagesReady() {}

    /*
     * refresh() fills the adapter's data; showAmericana() then shows the
     * conference selected by the user.
     */
    fun refresh(fullRefresh: Boolean) {
        // With false, nothing is done, and the current rows and the pending download are kept.
        if (fullRefresh) {
            stopDownloads()
            content.clear()
            cifras.clear()

            val XMLurl = Utils.getDataManager(ctx).getConfig("url_cifrasNFLPos")
            Net.downloadXML(XMLurl, Xml.Encoding.UTF_8, CifrasMLBNFLContentHandler(content), this)
        }
    }

    /**
     * The order matters: separators are added after filtering, and thumbnails are given the array
     * before the ad row is inserted, so that row is not in the download set.
     */
    fun showAmericana(show: Boolean) {
        isAmericana = show
        stopDownloads()

        cifras.clear()
        filter()
        setSeparators()

        downloader = ImageDownloader(ctx, cifras.toTypedArray<Thumbnail>(), this as RecyclerView.Adapter<*>)
        downloader!!.start()
        addAdvertisementItem()
        // At least 1, so the empty state still has a row to show.
        count = if (cifras.isEmpty()) 1 else cifras.size

        if (rListener != null)
            rListener.onRefreshComplete()
    }

    /**
     * Stops the running thumbnail job before the list it was given is replaced.
     */
    private fun stopDownloads() {
        if (downloader != null) {
            downloader!!.stopExecution()
            downloader = null
        }
    }

    private fun getCifra(vh: ViewHolder, c: CifraMLBNFL) {
        vh.txtG?.text = c.g
        vh.txtP?.text = c.p
        vh.txtE?.text = c.e
        vh.txtLOC?.text = c.loc
        vh.txtVIS?.text = c.vis
        vh.txtDIV?.text = c.div
        vh.txtCON?.text = c.con
        vh.txtTeam?.text = c.name
        // Decodes the downloaded thumbnail bytes on every bind. A row with no bytes yet gets a
        // cleared image.
        vh.imgIcon?.setImageBitmap(if (c.thumbnailBytes != null) BitmapFactory.decodeByteArray(c.thumbnailBytes, 0, c.thumbnailBytes!!.size) else null)
    }

    /*
     * Inserts a single ad row just before the second division's separator.
     */
    private fun addAdvertisementItem() {
        // The ad row is skipped when the user profile check fails or the device is offline.
        if (ctx != null && (!Utils.showAdsByUserProfile(ctx, 2) || !Connectivity.isOnline(ctx))) {
            Log.e(TAG, "Anuncios PerfilSuscriptor: NO Muestra anuncio EMEGERGENTE!")
            return
        }
        var haspl = false
        if (useAdLegacy && !Utilities.isNullorEmpty(adConfig!!.url))
            haspl = true

        if (haspl || (!useAdLegacy && adConfig!!.hasPlacements())) {
            if (!Utilities.isNullorEmptyList(cifras)) {
                // Starts at 1 when the list begins with a separator, so the search finds the next
                // separator. For [SepA, t1, t2, t3, t4, SepB, ...] the ad goes at index 5, just
                // before SepB. When there is no second separator, position stays 1 and the ad
                // follows the first separator.
                var position = 0
                if (!cifras.isEmpty() && cifras[0].viewType == ViewType.Separator)
                    position = 1

                for (j in position until cifras.size) {
                    if (cifras[j].viewType == ViewType.Separator) {
                        position = j
                        break
                    }
                }
                val ad = CifraMLBNFL()
                ad.viewType = ViewType.AdView
                cifras.add(position, ad)
            }
        }
    }
  
    /**
     * Keeps the divisions whose liga text contains "Americana" or "Nacional", adding their teams
     * in feed order.
     */
    private fun filter() {
        val liga = if (isAmericana) "Americana" else "Nacional"
        for (cD in content) {
            if (cD.liga!!.contains(liga)) {
                cifras.addAll(cD.cifras!!)
            }
        }
    }

    /**
     * Inserts a separator whenever the division changes, ignoring case. For divisions [Este, Este,
     * Norte], a separator goes in at 0, then i moves to the shifted Este row, which matches.
     * Another separator goes in at 3, before Norte. The result is [Sep, Este, Este, Sep, Norte].
     */
    private fun setSeparators() {
        var division = ""
        var i = 0
        while (i < cifras.size) {
            val c = cifras[i]
            if (!division.equals(c.division!!, ignoreCase = true)) {
                division = c.division!!
                val div = CifraMLBNFL()
                div.division = "División " + c.division
                div.viewType = ViewType.Separator
                cifras.add(i, div)
            }
            i++
        }
    }

    /*
     * Builds the ad view, using Nexus placements or the legacy ad url.
     */
    private fun buildAdvertisement(v: ViewGroup?) {
        if (v != null) {
            if (!Utils.showAdsByUserProfile(v.context, 2)) {
                Log.e(TAG, "Anuncios PerfilSuscriptor: NO Muestra anuncio EMEGERGENTE!")
                return
            }
            if (!Connectivity.isOnline(ctx!!)) {
                Log.e(TAG, "Anuncios PerfilSuscriptor: NO Muestra anuncio EMEGERGENTE!")
                return
            }
        }
        // The container is the LinearLayout built for ad rows in onCreateViewHolder. It is emptied
        // first because recycled holders may still hold an earlier ad.
        val container = v as LinearLayout
        container.removeAllViews()
        val dManager = Utils.getDataManager(container.context)

        if (adConfig == null)
            return

        // Nexus path: the container is sized up front from the placement height for the list
        // width. It collapses to 0 if loading fails.
        if (adConfig.hasPlacements() && !useAdLegacy){
            adConfig.setOpenExBrowser(dManager.getConfig("ad_open_browser"))
            val context = container.context
            val nexus = AdvertisementNexus.getInstance(context, adConfig)
            nexus.setAdvertisementListener(object : AdvertisementNexus.AdvertisementListener {
                override fun onAdLoaded(nexus: AdvertisementNexus?) {
                    android.util.Log.d(TAG, "onAdLoaded() AdvertisementNexus rendered as nexus. id:" + nexus?.id)
                }

                override fun onAdFailed() {
                    android.util.Log.e(
                        TAG,
                        "onAdFailed() AdvertisementNexus rendered as nexus.")
                    container.layoutParams.height = 0
                }
            })
            container.layoutParams.height = nexus.getAdHeight(parentWidth)
            container.addView(nexus)
        }
        else {
            container.removeAllViews()
            val context = container.context
            val density = Screen.getDensidad(context)
            // Width and height are turned from pixels into density-independent units before they
            // go into the ad URL.
            val width = (parentWidth / density).toInt()
            val height = (Screen.getHeight(context) / density).toInt()
            val url = Utils.processAdUrl(context, adConfig.url, width, height, ligaId, null)
            val domains = Utils.getDataManager(context).getConfig("ignore_domains")
            val ad = Advertisement.getInstance(context, url, adConfig, this, domains, false, CustomWebViewClient())
            // Starts collapsed; refreshView() sets the real height once the ad reports its size.
            container.layoutParams.height = 0
            container.addView(ad)
        }
    }

    private fun showFichaEquipo(context: Context, idEquipo: String?) {
        val configUrl = Utils.getDataManager(context).getConfig("url_ficha_equipo_nfl")

        // No page opens without both a team id and a configured base URL.
        if (Utilities.isNullorEmpty(idEquipo) || Utilities.isNullorEmpty(configUrl))
            return

        val moment = System.currentTimeMillis().toString()
        // Takes the last five characters of the current time in milliseconds as the r parameter.
        val key = moment.substring(moment.length - 5)
        val url = "$configUrl?IdEqTorneo=$idEquipo&r=$key&appversion=2.4.6&appid=${Utils.getIdGrupo(context)}"

        android.util.Log.e("Estadisticas", "Opening $url")

        val webFrag = CustomWebViewFragment()
        // The URL goes through Utils.addUrlParams, and the top bar is hidden, before the fragment
        // becomes the main fragment.
        val args1 = Utils.bundleString(webFrag, "url", Utils.addUrlParams(ctx, url))
        val args2 = Utils.bundleBoolean(args1, "hideTopBar", true)

        MainActivity.setMainFragment(args2, "homeTertiaryDetail")
    }

    /**
     * findViewById gives null for ids missing from the inflated layout, so each holder fills only
     * the fields its row type has.
     */
    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val txtSeparator: TextView? = v.findViewById(R.id.Groupseparator_txt_name)
        val txtG: TextView? = v.findViewById(R.id.CifrasNFL_txt_G)
        val txtP: TextView? = v.findViewById(R.id.CifrasNFL_txt_P)
        val txtE: TextView? = v.findViewById(R.id.CifrasNFL_txt_E)
        val txtLOC: TextView? = v.findViewById(R.id.CifrasNFL_txt_LOC)
        val txtVIS: TextView? = v.findViewById(R.id.CifrasNFL_txt_VIS)
        val txtDIV: TextView? = v.findViewById(R.id.CifrasNFL_txt_DIV)
        val txtCON: TextView? = v.findViewById(R.id.CifrasNFL_txt_CON)
        val txtTeam: TextView? = v.findViewById(R.id.CifrasNFL_txt_team)
        val imgIcon: ImageView? = v.findViewById(R.id.CifrasNFL_img_icon)
        var parent: ViewGroup? = null

        init {
            if (v is ViewGroup) {
                // parent stays null when the row root is a plain TextView, as in the fallback row.
                parent = v
            }
        }
    }

    companion object {
        private const val TAG = "CifrasNFLAdapter"

        /**
         * Row kinds stored in CifraMLBNFL.viewType. The value 0 is reserved for the empty-list
         * row.
         */
        object ViewType {
            const val AdView = 1
            const val Separator = 2
            const val Item = 3
        }
    }
}
