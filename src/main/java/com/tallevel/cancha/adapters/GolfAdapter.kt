/*
 * Shows a golf leaderboard, downloaded as XML, in a RecyclerView, with one advertisement row mixed
 * into the scores. refresh clears the rows and passes lg and data to GolfContentHandler through
 * Net.downloadXML. The onXMLReady callback then inserts the ad marker, fixes the row count,
 * redraws the list and notifies rListener. getItemViewType maps each position to an ad, score or
 * "no data" row. Ad rows are filled when bound, either with an AdvertisementNexus placement or
 * with a legacy URL Advertisement, which refreshView resizes once its HTML size is known. The
 * constructor calls refresh, so creating the adapter already starts the download.
 */
package com.tallevel.cancha.adapters

import android.annotation.SuppressLint
import android.graphics.Color
import android.util.Xml
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.tallevel.cancha.R
import com.tallevel.cancha.clients.CustomWebViewClient
import com.tallevel.cancha.interfaces.RefreshListener
import com.tallevel.cancha.objects.GolfMarcador
import com.tallevel.cancha.objects.Liga
import com.tallevel.cancha.parsers.GolfContentHandler
import com.tallevel.cancha.utils.Utils
import com.tallevel.grdroid.ads.ADListener
import com.tallevel.grdroid.ads.AdConfig
import com.tallevel.grdroid.ads.Advertisement
import com.tallevel.grdroid.ads.AdvertisementNexus
import com.tallevel.grdroid.ads.BaseAdvertisement
import com.tallevel.grdroid.conexion.Net
import com.tallevel.grdroid.interfaces.DownloadListener
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.utilerias.Connectivity
import com.tallevel.grdroid.utilerias.Screen
import com.tallevel.grdroid.utilerias.Utilities

/**
 * recyclerWidth is the pixel width used to size ads, ligaId goes into the legacy ad URL, and
 * rListener is told when each download ends.
 */
class GolfAdapter(
    private val inflater: LayoutInflater,
    private val url: String,
    private val ligaId: String,
    recyclerWidth: Int,
    private val rListener: RefreshListener?
) : RecyclerView.Adapter<GolfAdapter.ViewHolder>(), DownloadListener, ADListener {

    companion object {
        private const val TAG = "GolfAdapter"
        /**
         * TYPE_NONE is used only while data is empty, for the single message row that count 1
         * produces.
         */
        private const val TYPE_NONE = 0
        private const val TYPE_AD = 1
        private const val TYPE_SCORE = 2
    }

    private val parentWidth: Int
    private val lg: Liga
    private val data: ArrayList<GolfMarcador>
    /**
     * Row count reported to RecyclerView. It is reset in refresh and set in onXMLReady, so it stays 0 until the
     * first download ends and 1 when the parse gave no rows.
     */
    private var count: Int
    /**
     * True only when the "ad_use_legacy" setting is exactly "1", which selects URL ads over
     * placement ads.
     */
    private val useAdLegacy: Boolean
    /**
     * Ad settings for the "calendario" section and the user's group; when null, buildAdvertisement
     * adds no ad view.
     */
    private val adConfig: AdConfig?

    init {
        parentWidth = recyclerWidth
        lg = Liga()
        data = ArrayList()
        count = 0
        val dm = Utils.getDataManager(inflater.getContext())
        useAdLegacy = "1" == dm.getConfig("ad_use_legacy")
        adConfig = dm.getAdConfig("calendario", Utils.getIdGrupo(
            inflater.getContext())
        )
        // Called last because refresh uses data, count and lg, which must be set first.
        refresh(false)
    }

    override fun getItemViewType(position: Int): Int {
        // With an empty list the only reported position is 0, and it maps to the message row.
        return if (data.isEmpty()) TYPE_NONE else (if (data[position].isAdvertisement) TYPE_AD else TYPE_SCORE)
    }

    /**
     * One holder class serves all three row kinds; each text field is null when the row's view has
     * no view with that id.
     */
    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val txtTitulo: TextView?
        val txtPos: TextView?
        val txtR1: TextView?
        val txtR2: TextView?
        val txtR3: TextView?
        val txtR4: TextView?
        val txtTotal: TextView?
        var parent: ViewGroup? = null

        init {
            txtTitulo = v.findViewById<View?>(R.id.MarcadorGolf_txt_titulo) as TextView?
            txtPos = v.findViewById<View?>(R.id.MarcadorGolf_txt_pos) as TextView?
            txtR1 = v.findViewById<View?>(R.id.MarcadorGolf_txt_r1) as TextView?
            txtR2 = v.findViewById<View?>(R.id.MarcadorGolf_txt_r2) as TextView?
            txtR3 = v.findViewById<View?>(R.id.MarcadorGolf_txt_r3) as TextView?
            txtR4 = v.findViewById<View?>(R.id.MarcadorGolf_txt_r4) as TextView?
            txtTotal = v.findViewById<View?>(R.id.MarcadorGolf_txt_total) as TextView?

            if (v is ViewGroup) {
                // Only a ViewGroup root is kept, so that ad rows have a container for
                // buildAdvertisement.
                parent = v
            }
        }
    }

    /**
     * Inserts a marker GolfMarcador flagged as advertisement into the downloaded rows, but not
     * when the profile check with code 2 fails, the device is offline, or the ad config lacks what
     * the selected ad mode needs. For example, 10 rows put the ad at index 3, and 2 rows put it at
     * index 1.
     */
    private fun addAdvertisementItem() {
        // ANUNCIOS PerfilSubscriber
        if (inflater != null && Utils.showAdsByUserProfile(inflater.getContext(),
                2).not() || (Connectivity.isOnline(
                inflater.getContext()) == false)) {
            Log.e(TAG, "Anuncios PerfilSuscriptor: NO Muestra anuncio EMEGERGENTE!")
            return
        }
        // The legacy mode needs a URL, the placement mode needs placements, and a null config
        // never has placements.
        if ((useAdLegacy && Utilities.isNullorEmpty(adConfig?.url))
            || (!useAdLegacy && adConfig?.hasPlacements() != true)) return
        if (!data.isNullOrEmpty()) {
            val GolfAAD = GolfMarcador()
            GolfAAD.isAdvertisement = true
            val size = data.size
            // With up to three items the ad goes before the last one, otherwise at position 3
            data.add(
                if (size > 3) 3 else (if (size == 0) size else size - 1),
                GolfAAD
            )
            // Keeps getItemCount in step with the added marker row.
            count = data.size
        }
    }

    /**
     * Clears the ad row's container and fills it with a placement ad or a legacy URL ad, sized to
     * parentWidth.
     */
    private fun buildAdvertisement(parent: ViewGroup?) {
        if (parent != null && (Utils.showAdsByUserProfile(parent.getContext(),
                2).not() || (Connectivity.isOnline(
                parent.getContext()) == false))) {
            Log.e(TAG, "Anuncios PerfilSuscriptor: NO Muestra anuncio EMEGERGENTE!")
            return
        }
        val layout = parent as LinearLayout?
        layout!!.removeAllViews()

        val dm = Utils.getDataManager(layout.getContext())
        val config = adConfig
        if (config != null) {
            if (config.hasPlacements() && !useAdLegacy) {
                config.setOpenExBrowser(dm.getConfig("ad_open_browser"))
                val an = AdvertisementNexus.getInstance(layout.getContext(), config)
                an.setAdvertisementListener(object : AdvertisementNexus.AdvertisementListener {
                    override fun onAdFailed() {
                        Log.e(TAG, "onAdFailed() AdvertisementNexus rendered as nexus.")
                        // Collapses the row so that a failed ad leaves no gap in the list.
                        layout.getLayoutParams().height = 0
                    }

                    override fun onAdLoaded(ad: AdvertisementNexus?) {
                        Log.d(TAG, "onAdLoaded() AdvertisementNexus rendered as nexus. id:" + ad?.getId())
                    }
                })
                // Placement ads report their own height for the given width.
                layout.getLayoutParams().height = an.getAdHeight(parentWidth)
                layout.addView(an)
            } else {
                layout.removeAllViews()
                val density = Screen.getDensidad(layout.getContext())
                // The URL gets the size in density-independent units, for example 1080 px at
                // density 3.0 gives 360.
                val deviceWidth = (parentWidth / density).toInt()
                val deviceHeight =
                    (Screen.getHeight(layout.getContext()) / density).toInt()
                val adUrl = Utils.processAdUrl(
                    layout.getContext(), config.url, deviceWidth, deviceHeight,
                    ligaId, null
                )
                val ign = dm.getConfig("ignore_domains")
                val ad = Advertisement.getInstance(
                    layout.getContext(),
                    adUrl,
                    config,
                    this,
                    ign,
                    false,
                    CustomWebViewClient())
                // Starts hidden; refreshView sets the real height once the ad knows its HTML size.
                layout.getLayoutParams().height = 0
                layout.addView(ad)
            }
        }
    }

    fun getHeader(): String {
        // Gives "torneo-ronda" from the parsed league data, or "" while no tournament name is set.
        return if (!Utilities.isNullorEmpty(lg.torneo)) lg.torneo + "-" + lg.ronda else ""
    }

    override fun getItemCount(): Int {
        return count
    }

    override fun onImagesReady() {}

    /**
     * The ok flag is not read; an empty result shows the message row instead.
     */
    override fun onXMLReady(ok: Boolean) {
        if (data.isEmpty().not()) {
            addAdvertisementItem()
            // Also needed when addAdvertisementItem returns early, because then it does not set
            // count.
            count = data.size
        } else {
            count = 1
        }
        notifyDataSetChanged()
        rListener?.onRefreshComplete()
    }

    /**
     * Empties the rows and the count before the download, so the old scores are not shown while
     * the handler refills data.
     */
    fun refresh(fullRefresh: Boolean) {
        data.clear()
        count = 0
        notifyDataSetChanged()
        Net.downloadXML(url, Xml.Encoding.UTF_8, GolfContentHandler(lg, data), this)
    }

    override fun refreshView(ad: BaseAdvertisement) {
        val imageWidth: Int = parentWidth
        // Keeps the HTML aspect at the list width, for example width 1080 with 320x50 HTML gives
        // 1080*50/320 = 168.
        val imageHeight: Int =
            (imageWidth * (ad.getHtmlHeight().toDouble() / ad.getHtmlWidth())).toInt()
        // Nothing is resized while the ad view is not attached to a container.
        val parent = ad.getView().getParent() as ViewGroup?
        if (parent != null) {
            parent.getLayoutParams().height = imageHeight
            val advertisement = ad as Advertisement
            advertisement.getLayoutParams().height = imageHeight
            parent.requestLayout()
            ad.setDimens(imageWidth, imageHeight)
        }
    }

    override fun onADSuccess(advertisement: BaseAdvertisement) {}

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(vh: ViewHolder, position: Int) {
        // The message row has position 0 with no data behind it, so it skips binding.
        if (position < data.size) {
            when (getItemViewType(position)) {
                TYPE_AD -> {
                    buildAdvertisement(vh.parent)
                }
                TYPE_SCORE -> {
                    val GolfScore: GolfMarcador = data[position]
                    // Title reads as the name and the hole, and each round shows its score
                    // followed by the value in brackets.
                    vh.txtTitulo?.text = GolfScore.nombre + " (Hoyo " + GolfScore.hoyo + ")"
                    vh.txtPos?.text = GolfScore.pos
                    vh.txtR1?.text = GolfScore.r1 + "(" + GolfScore.bp1 + ")"
                    vh.txtR2?.text = GolfScore.r2 + "(" + GolfScore.bp2 + ")"
                    vh.txtR3?.text = GolfScore.r3 + "(" + GolfScore.bp3 + ")"
                    vh.txtR4?.text = GolfScore.r4 + "(" + GolfScore.bp4 + ")"
                    vh.txtTotal?.text = GolfScore.t
                }
            }
        }
    }

    public override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val h: ViewHolder
        when (viewType) {
            TYPE_AD -> {
                // An empty full-width container that is filled later in onBindViewHolder.
                val llAd = LinearLayout(parent.getContext())
                llAd.setLayoutParams(
                    RecyclerView.LayoutParams(
                        RecyclerView.LayoutParams.MATCH_PARENT,
                        RecyclerView.LayoutParams.WRAP_CONTENT)
                )
                h = ViewHolder(llAd)
            }
            TYPE_SCORE -> {
                val view = inflater.inflate(R.layout.listelement_golf, parent, false)
                h = ViewHolder(view)
            }
            TYPE_NONE -> {
                val vista = Utils.getTextView(inflater.getContext(),
                        "No se logró descargar la información de Golf.", Color.WHITE)
                h = ViewHolder(vista)
            }
            else -> {
                val vista = Utils.getTextView(inflater.getContext(),
                    "No se logró descargar la información de Golf.", Color.WHITE)
                h = ViewHolder(vista)
            }
        }
        return h
    }
}
