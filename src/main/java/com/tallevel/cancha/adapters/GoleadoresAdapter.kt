/*
 * A RecyclerView adapter that lists goal scorers and can insert a single advertisement row among
 * them. The constructor copies the input into `container`, a mutable list that is mirrored into
 * the `goleadores` array; view types, binding and click lookups all read that array, and `count`
 * is kept in step with it. Sorting first strips the ad row, sorts the players and then reinserts
 * the ad. Tapping a player opens a web page or an XML-based player sheet, depending on
 * configuration. Ads are drawn either through placement-based `AdvertisementNexus` or a legacy
 * `Advertisement` whose height is set later in `refreshView`.
 */
package com.tallevel.cancha.adapters

import android.content.Context
import android.graphics.Color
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
import com.tallevel.cancha.fragments.FichaJugadorFragment
import com.tallevel.cancha.interfaces.SortableAdapter
import com.tallevel.cancha.objects.Goleador
import com.tallevel.cancha.utils.GoleadoresComparator
import com.tallevel.cancha.utils.Utils
import com.tallevel.grdroid.ads.ADListener
import com.tallevel.grdroid.ads.AdConfig
import com.tallevel.grdroid.ads.Advertisement
import com.tallevel.grdroid.ads.AdvertisementNexus
import com.tallevel.grdroid.ads.BaseAdvertisement
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.utilerias.Connectivity
import com.tallevel.grdroid.utilerias.Screen
import com.tallevel.grdroid.utilerias.Utilities

import java.util.Arrays

class GoleadoresAdapter(
    private val inflater: LayoutInflater,
    content: List<Goleador>?,
    private val parentWidth: Int,
    private val ligaId: String?,
    private val clickable: Boolean
) : RecyclerView.Adapter<GoleadoresAdapter.ViewHolder>(),
    SortableAdapter,
    ADListener {

    private val ctx: Context? = inflater.context
    /**
     * Source list for rows; after every change `goleadores` must be rebuilt from it, because
     * positions are resolved against the array.
     */
    private var container: MutableList<Goleador>
    private var goleadores: Array<Goleador>?
    private val adConfig: AdConfig
    private val listener: View.OnClickListener
    private val useAdLegacy: Boolean
    private val w: Int
    /**
     * Row count reported to RecyclerView; it is 1 for an empty list so that a single placeholder
     * row is shown.
     */
    private var count: Int = 0

    init {
        val pixels = Screen.getWidth(ctx!!)
        val dataManager = Utils.getDataManager(ctx)
        adConfig = dataManager.getAdConfig("estadisticas", Utils.getIdGrupo(ctx!!))!!

        adConfig.setOpenExBrowser(dataManager.getConfig("ad_open_browser"))
        useAdLegacy = "1".equals(dataManager.getConfig("ad_use_legacy"), ignoreCase = true)
        val icon = ctx!!.resources.getInteger(R.integer.Estadistica_prp_icon)
        // Icon width as a fraction of screen width; for a 1080 px screen and a resource value of
        // 1500, 1080 * 0.15 = 162 px.
        w = (pixels * (icon / 10000f)).toInt()
        var list = content
        if (Utilities.isNullorEmptyList(list)) {
            list = ArrayList()
        }
        // The list is cloned, so inserting the ad row does not change the caller's list.
        container = (list as ArrayList<Goleador>).clone() as ArrayList<Goleador>
        goleadores = container.toTypedArray()
        listener = View.OnClickListener { v ->
            val ctx = v.context
            // The view's tag holds the adapter position set in `onBindViewHolder`, so it indexes
            // the same array, ad row included.
            val id = goleadores!![v.tag as Int].id!!
            val equipo = goleadores!![v.tag as Int].equipo!!
            val idEqTorneo = goleadores!![v.tag as Int].idEqTorneo!!
            showJugador(ctx, id, equipo, idEqTorneo)
        }
        // An empty array gives count 1; `getItemViewType` then returns 0, which becomes the "not
        // available" text row.
        count = goleadores?.takeIf { it.isNotEmpty() }?.size ?: 1
        addAdvertisementItem()

    }

    private fun addAdvertisementItem() {
        // Ads are only shown to eligible subscriber profiles while online
        if (ctx != null && (!Utils.showAdsByUserProfile(ctx, 2) || !Connectivity.isOnline(ctx))) {
            Log.e(TAG, "Anuncios PerfilSuscriptor: NO Muestra anuncio EMEGERGENTE!")
            return
        }

        // In legacy mode an ad URL is required; otherwise the config must have placements.
        if (!(useAdLegacy && !Utilities.isNullorEmpty(adConfig.url)  ||  !useAdLegacy && adConfig.hasPlacements())) {
            return
        }

        if (!Utilities.isNullorEmptyList(container)) {
            val ad = Goleador()
            ad.isAdvertisement = true

            // The ad goes at index 3, or at the end of shorter lists: 10 players puts it in the
            // fourth row, while 2 players puts it at index 2. An empty list never gets an ad.
            container.add(3.coerceAtMost(container.size), ad)
            goleadores = container.toTypedArray()
            count = goleadores!!.size
            notifyDataSetChanged()
        }
    }

    /**
     * Clears the row's container and fills it with either a nexus ad sized from `getAdHeight` or a
     * legacy web ad that starts with zero height.
     */
    private fun buildAdvertisement(v: ViewGroup?) {

        if(v != null) {
            if (!Utils.showAdsByUserProfile(v.context, 2) || !Connectivity.isOnline(v.context)){
                Log.e(TAG, "Anuncios PerfilSuscriptor: NO Muestra anuncio EMEGERGENTE!")
                return
            }
        }

        val layout = v as LinearLayout
        layout.removeAllViews()

        if (adConfig.hasPlacements() && !useAdLegacy) {
            val adNexus: AdvertisementNexus = AdvertisementNexus.getInstance(layout.context, adConfig).also {
                it.setAdvertisementListener(object : AdvertisementNexus.AdvertisementListener {
                    override fun onAdLoaded(adNexus: AdvertisementNexus?) {
                        Log.d(TAG, "onAdLoaded() AdvertisementNexus rendered as nexus. id:${adNexus?.id}")
                    }

                    override fun onAdFailed() {
                        Log.e(TAG, "onAdFailed() AdvertisementNexus rendered as nexus.")
                        // A failed nexus ad collapses its row to zero height.
                        layout.layoutParams.height = 0
                    }
                })
            }
            val height: Int = adNexus.getAdHeight(parentWidth)
            layout.layoutParams.height = height
            layout.addView(adNexus)
        } else {
            // LEGACY AD
            layout.removeAllViews()
            val context = layout.context
            val densidad = Screen.getDensidad(context)
            // Pixel sizes are divided by density before going into the ad URL; for example, 1080
            // px / 3.0 gives 360.
            val width = (parentWidth / densidad).toInt()
            val height = (Screen.getHeight(context) / densidad).toInt()
            val url = Utils.processAdUrl(context, adConfig.url, width, height, ligaId, null)
            val ignore_domains = Utils.getDataManager(context).getConfig("ignore_domains")
            val ad: Advertisement = Advertisement.getInstance(
                context, url,
                adConfig, this, ignore_domains,
                false, CustomWebViewClient()
            )
            // The legacy ad stays hidden until `refreshView` reports its real size.
            layout.layoutParams.height = 0
            layout.addView(ad)
        }
    }

    /**
     * Removes every ad row and rebuilds the array and count, using the same empty-list rule as the
     * constructor.
     */
    private fun removeAD() {
        var i = 0
        while (i < container.size) {
            if (container[i].isAdvertisement) {
                // `i` is decremented after removal so that the element shifted into slot `i` is
                // checked too, which handles adjacent ad rows.
                container.removeAt(i--)
            }
            i++
        }
        goleadores = container.toTypedArray()
        count = goleadores?.takeIf { it.isNotEmpty() }?.size ?: 1
    }

    private fun showJugador(
        context: Context, idJugador: String,
        equipo: String, idEqTorneo: String
    ) {
        val dataManager = Utils.getDataManager(context)
        val urlBase = dataManager.getConfig("url_ficha_jugador")
        if (!Utilities.isNullorEmpty(urlBase)) {
            // When a player-sheet URL is configured, the sheet opens in a web view without the top
            // bar, with the player and team-tournament ids in the query.
            val url = "$urlBase?IdJugadorTorneo=$idJugador&IdEqTorneo=$idEqTorneo"
            val args = Utils.bundleString(CustomWebViewFragment(), "url", Utils.addUrlParams(ctx, url))
            val f = Utils.bundleBoolean(args, "hideTopBar", true)
            MainActivity.setMainFragment(f, "homeTertiaryDetail")
        } else {
            val fichasUrl = Utils.getDataManager(context).getConfig("url_fichas")
            // Otherwise the player sheet is loaded from an XML file named after the player id
            // under the `url_fichas` base.
            val ending = "FichaJugador$idJugador.xml"
            val f = FichaJugadorFragment.newInstance(equipo, "$fichasUrl$ending")
            MainActivity.setMainFragment(f, "homeTertiary")
        }
    }

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getItemCount(): Int = count
    /**
     * Returns 0 for an empty array, and `onCreateViewHolder` maps 0 to the fallback text row.
     */
    override fun getItemViewType(position: Int): Int {
        return if (!goleadores.isNullOrEmpty()) {
            when {
                goleadores!![position].isAdvertisement -> TYPE_ADVERTISEMENT
                else -> TYPE_GOLEADOR
            }

        } else {
            0
        }
    }

    override fun onADSuccess(advertisement: BaseAdvertisement) {}
    override fun refreshView(ad: BaseAdvertisement) {
        // Keeps the ad's aspect ratio at full parent width; a 320x50 ad at width 1080 gets 1080 *
        // 50 / 320 = 168 px.
        val newHeight = (parentWidth * (ad.htmlHeight.toDouble() / ad.htmlWidth)).toInt()
        val adParent = ad.view.parent as ViewGroup?
        if (adParent != null) {
            adParent.layoutParams.height = newHeight
            (ad as Advertisement).layoutParams.height = newHeight
            adParent.requestLayout()
            ad.setDimens(parentWidth, newHeight)
        }
    }

    /**
     * The ad is removed before sorting so it is not ordered among the players, and it is
     * reinserted at index 3 of the sorted list.
     */
    override fun sort(sortType: Int, desc: Boolean) {
        removeAD()
        Arrays.sort(goleadores, GoleadoresComparator(sortType, desc))
        container = goleadores!!.toMutableList()
        goleadores = container.toTypedArray()
        addAdvertisementItem()
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(vh: ViewHolder, position: Int) {

        if (!goleadores.isNullOrEmpty()) {
            val goleador = goleadores!![position]
            if (goleador.isAdvertisement) {
                buildAdvertisement(vh.parent)
            } else {
                val parent = vh.parent
                // Stores the position for the shared click listener to read back.
                parent?.tag = position
                vh.lugar?.text = goleador.lugar.toString()
                vh.nombre?.text = goleador.nombre
                vh.equipo?.text = goleador.equipo
                vh.goles?.text = goleador.goles.toString()
                Utilities.loadImage(vh.icon, goleador.thumbnailUrl, "0", 0, 0, false, true)
            }
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        var v: View?

        when (viewType) {
            // An empty full-width LinearLayout; the ad itself is added at bind time by
            // `buildAdvertisement`.
            TYPE_ADVERTISEMENT ->{
                return ViewHolder(
                    LinearLayout(parent.context).also {
                        it.layoutParams = RecyclerView.LayoutParams(
                            RecyclerView.LayoutParams.MATCH_PARENT,
                            RecyclerView.LayoutParams.WRAP_CONTENT
                        )
                    }
                )
            }
            TYPE_GOLEADOR ->{
                v = inflater.inflate(R.layout.listelement_goleadores, parent, false)
                val holder = ViewHolder(v)
                // Rows respond to taps only when the adapter is clickable; otherwise the arrow is
                // hidden so they do not look tappable.
                if (clickable) {
                    holder.parent?.setOnClickListener(listener)
                } else {
                    holder.arrow?.visibility = View.GONE
                }
                holder.icon?.maxWidth = w
                return holder
            }

            else ->{
                // Fallback row for view type 0, which is used when there are no scorers.
                val tv = Utils.getTextView(ctx, "Información no disponible por el momento.", Color.WHITE)
                return ViewHolder(tv)
            }
        }
    }

    /**
     * For ad and text rows the id lookups find nothing and the fields are null, which is why
     * binding uses safe calls; `parent` is the root view when it is a ViewGroup.
     */
    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val lugar: TextView? = v.findViewById(R.id.Goleadores_txt_pos)
        val nombre: TextView? = v.findViewById(R.id.Goleadores_txt_nombre)
        val equipo: TextView? = v.findViewById(R.id.Goleadores_txt_equipo)
        val goles: TextView? = v.findViewById(R.id.Goleadores_txt_goles)
        val icon: ImageView? = v.findViewById(R.id.Goleadores_img_icon)
        val arrow: ImageView? = v.findViewById(R.id.Goleadores_img_arrow)
        var parent: ViewGroup? = v as? ViewGroup
    }

    companion object {
        private const val TAG = "GoleadoresAdapter"

        /**
         * View-type ids; 0 is left for the empty-list fallback.
         */
        private const val TYPE_GOLEADOR = 2
        private const val TYPE_ADVERTISEMENT = 1

    }
}
