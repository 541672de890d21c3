/*
 * Backs a RecyclerView of table rows built from Descenso entries, optionally inserting one
 * advertisement placeholder among them. The constructor copies the input into container, mirrors
 * it into the tabla array and count, reads ad settings, then calls addAdvertisementItem; removeAD
 * and sort rebuild tabla and count from container so the three stay in step. Ad rows get an empty
 * LinearLayout filled by buildAdvertisement, team rows open a team sheet when tapped, and an empty
 * table yields one fallback text row. As ADListener, the adapter resizes legacy ad views once they
 * report their HTML size.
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
import com.tallevel.cancha.fragments.FichaEquipoFragment
import com.tallevel.cancha.interfaces.SortableAdapter
import com.tallevel.cancha.objects.Descenso
import com.tallevel.cancha.utils.DescensoComparator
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

class DescensoAdapter(
    private val inflater: LayoutInflater,
    content: List<Descenso>?,
    private val ligaId: String,
    private val parentWidth: Int
) :
    RecyclerView.Adapter<DescensoAdapter.ViewHolder>(), SortableAdapter, ADListener {
    private val ctx = inflater.context
    /**
     * Maximum icon width in pixels: screen width scaled by an integer resource read as parts per
     * 10000, e.g. a 1080 px screen and a value of 1200 give 129.
     */
    private val w: Int = (Screen.getWidth(ctx!!) * (ctx!!.resources
        .getInteger(R.integer.Estadistica_prp_icon) / 10000f)).toInt()

    /**
     * Works on a copy so adding or removing the ad placeholder does not touch the caller's list; a
     * null or empty input becomes a fresh empty list.
     */
    private var container: MutableList<Descenso> = ((if (Utilities.isNullorEmptyList(content)) {
        ArrayList<Descenso>()
    } else {
        content
    }) as ArrayList<Descenso>).clone() as ArrayList<Descenso>
    /**
     * Array snapshot read by binding, view types and clicks; it must be rebuilt from container
     * after each change to container.
     */
    private var tabla: Array<Descenso>? = container.toTypedArray()

    /**
     * The tag is the adapter position stored in onBindViewHolder, so it indexes tabla including
     * any ad placeholder placed before the row.
     */
    private val listener = View.OnClickListener { v ->
        val descenso = tabla!![v.tag as Int]
        showFichaEquipo(v.context, descenso.nombre!!, descenso.idEquipo)
    }

    /**
     * An empty table still reports one item so the fallback message row from onCreateViewHolder is
     * shown.
     */
    private var count: Int = if (!tabla.isNullOrEmpty()) tabla!!.size else 1
    private val useAdLegacy: Boolean
    private val adConfig: AdConfig?

    init {
        val dataManager = Utils.getDataManager(ctx)
        useAdLegacy = "1" == dataManager.getConfig("ad_use_legacy")
        adConfig = dataManager.getAdConfig("estadisticas", Utils.getIdGrupo(ctx))

        addAdvertisementItem()
    }

    private fun addAdvertisementItem() {
        // Skips the ad when the user profile rules it out or the device is offline; when ctx is
        // null these checks are bypassed.
        if (ctx != null && (!Utils.showAdsByUserProfile(ctx, 2) || !Connectivity.isOnline(ctx))) {
            Log.e(TAG, "Anuncios PerfilSuscriptor: NO Muestra anuncio EMEGERGENTE!")
            return
        }

        // Legacy mode needs an ad URL and nexus mode needs configured placements; otherwise no
        // placeholder is added.
        if (useAdLegacy && !Utilities.isNullorEmpty(adConfig?.url) ||
            !useAdLegacy && adConfig != null && adConfig.hasPlacements()
        ) {
            if (!Utilities.isNullorEmptyList(container)) {
                val placeholder = Descenso()
                placeholder.isAdvertisement = true
                // Puts the placeholder at index 3, or at the end of shorter lists: 10 teams give
                // 11 items with the ad fourth, 2 teams give 3 items with the ad last.
                container.add(container.size.coerceAtMost(3), placeholder)
                tabla = container.toTypedArray()
                count = tabla!!.size
            }
        }
    }

    private fun buildAdvertisement(container: ViewGroup?) {
        if (container != null && !Utils.showAdsByUserProfile(container.context, 2)) {
            Log.e(TAG, "Anuncios PerfilSuscriptor: NO Muestra anuncio EMEGERGENTE!")
            return
        }

        // The ad row holder is the LinearLayout made in onCreateViewHolder; it is cleared because
        // a recycled holder may still contain an earlier ad view.
        val layout = container as LinearLayout?
        layout!!.removeAllViews()

        val dataManager = Utils.getDataManager(layout.context)
        if (adConfig != null) {
            if (adConfig.hasPlacements() && !useAdLegacy) {
                adConfig.setOpenExBrowser(dataManager.getConfig("ad_open_browser"))
                val nexus = AdvertisementNexus.getInstance(layout.context, adConfig)
                nexus.setAdvertisementListener(object : AdvertisementNexus.AdvertisementListener {
                    override fun onAdLoaded(adn: AdvertisementNexus?) {
                        Log.d(TAG, "onAdLoaded() AdvertisementNexus rendered as nexus. id:" + adn?.id)
                    }

                    override fun onAdFailed() {
                        Log.e(TAG, "onAdFailed() AdvertisementNexus rendered as nexus.")
                        layout.layoutParams.height = 0
                    }
                })
                // Height is reserved up front from the nexus for this width and collapsed to 0 in
                // onAdFailed.
                layout.layoutParams.height = nexus.getAdHeight(parentWidth)
                layout.addView(nexus)
            } else { // render as simple ad.
                layout.removeAllViews()
                val ctx = layout.context
                val density = Screen.getDensidad(ctx)
                // Dimensions are passed in density-independent units, e.g. 1080 px at density 3.0
                // becomes 360.
                val width = (parentWidth / density).toInt()
                val height = (Screen.getHeight(ctx) / density).toInt()
                val adUrl = Utils.processAdUrl(ctx, adConfig.url, width, height, ligaId, null)
                val ignore = Utils.getDataManager(ctx).getConfig("ignore_domains")
                val ad = Advertisement.getInstance(ctx, adUrl, adConfig, this@DescensoAdapter, ignore, false, CustomWebViewClient())
                // Stays at height 0 until refreshView sizes it from the ad's reported HTML
                // dimensions.
                layout.layoutParams.height = 0
                layout.addView(ad)
            }
        }
    }

    private fun removeAD() {
        var i = 0
        while (i < container.size) {
            if (container[i].isAdvertisement) {
                container.removeAt(i)
                // Steps back so the element that shifted into index i after the removal is checked
                // too.
                i--
            }
            i++
        }
        // Actualizamos el arreglo...
        tabla = container.toTypedArray()
        count = if (!tabla.isNullOrEmpty()) tabla!!.size else 1
    }

    private fun showFichaEquipo(ctx: Context, team: String, idEquipo: String?) {
        // With a team id the sheet is a web page opened with hideTopBar set; without one,
        // FichaEquipoFragment is opened by team name.
        if (!Utilities.isNullorEmpty(idEquipo)) {
            val timeStamp = System.currentTimeMillis().toString()
            // Last five digits of the current time in milliseconds, e.g. a value ending in 98765
            // gives r=98765.
            val r = timeStamp.substring(timeStamp.length - 5)
            val dataManager = Utils.getDataManager(ctx)
            var urlFicha = dataManager.getConfig("url_ficha_equipo")
            val idGrupo = Utils.getIdGrupo(ctx)
            urlFicha = urlFicha + "?IdEqTorneo=" + idEquipo + "&r=" + r + "&appversion=2.4.6&appid=" +  idGrupo
            val frag = Utils.bundleBoolean(
                Utils.bundleString(CustomWebViewFragment(), "url", Utils.addUrlParams(ctx, urlFicha)),
                "hideTopBar",
                true
            )
            MainActivity.setMainFragment(frag, "homeTertiaryDetail")
        } else {
            val frag2 = Utils.bundleString(FichaEquipoFragment(), "team", team)
            MainActivity.setMainFragment(frag2, "homeTertiaryDetail")
        }
    }

    override fun getItemCount(): Int {
        return count
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getItemViewType(position: Int): Int {
        var type = 0
        // Type 0 is returned only for an empty table, which routes onCreateViewHolder to the
        // fallback text row.
        if (!tabla.isNullOrEmpty()) {
            type = if (tabla!![position].isAdvertisement) TYPE_ADVERTISEMENT else TYPE_DESCENSO
        }
        return type
    }

    override fun onADSuccess(advertisement: BaseAdvertisement) {}

    override fun refreshView(ad: BaseAdvertisement) {
        val width = parentWidth
        // Keeps the ad's HTML aspect ratio at the parent width: 1080 wide with a 320x50 ad gives
        // 168.
        val height = (width * (ad.htmlHeight.toDouble() / ad.htmlWidth)).toInt()
        val parentLayout = ad.view.parent as ViewGroup?
        if (parentLayout != null) {
            parentLayout.layoutParams.height = height
            (ad as Advertisement).layoutParams.height = height
            parentLayout.requestLayout()
            ad.setDimens(width, height)
        }
    }

    override fun sort(sortType: Int, desc: Boolean) {
        // The placeholder is removed first so it is not sorted among the teams, then reinserted at
        // its fixed slot after sorting.
        removeAD()
        Arrays.sort(tabla, DescensoComparator(sortType, desc))
        container = mutableListOf(*tabla!!)
        tabla = container.toTypedArray()
        addAdvertisementItem()
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(vh: ViewHolder, position: Int) {
        // Nothing is bound for an empty table; the fallback row already carries its text.
        if (!tabla.isNullOrEmpty()) {
            val descenso = tabla!![position]
            when (getItemViewType(position)) {
                TYPE_ADVERTISEMENT -> buildAdvertisement(vh.parent)
                TYPE_DESCENSO -> {
                    // Position saved on the row so the shared click listener can find the entry.
                    vh.parent?.tag = position
                    vh.txtPosicion?.text = descenso.pos.toString()
                    vh.txtEquipo?.text = descenso.nombre
                    vh.txtJuegos?.text = descenso.juegos.toString()
                    vh.txtPuntos?.text = descenso.puntos.toString()
                    vh.txtPromedio?.text = descenso.pro.toString()

                    Utilities.loadImage(vh.imgIcono, descenso.thumbnailUrl, "0", 0, 0, false, true)
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View
        when (viewType) {
            TYPE_DESCENSO -> {
                view = inflater.inflate(R.layout.listelement_descenso, parent, false)
                val vh = ViewHolder(view)
                // One shared listener serves every team row and relies on the tag set at bind
                // time.
                vh.parent?.setOnClickListener(listener)
                vh.imgIcono?.maxWidth = w
                return vh
            }
            TYPE_ADVERTISEMENT -> {
                view = LinearLayout(parent.context)
                view.setLayoutParams(RecyclerView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    ))
                return ViewHolder(view)
            }
            else -> {
                view = Utils.getTextView(parent.context, "Información no disponible por el momento.", Color.WHITE)
                return ViewHolder(view)
            }
        }
    }

    /**
     * Ad and fallback holders lack these child views, so the lookups return null there, which the
     * nullable fields and safe calls allow.
     */
    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val txtPosicion: TextView?
        val txtEquipo: TextView?
        val txtJuegos: TextView?
        val txtPuntos: TextView?
        val txtPromedio: TextView?
        val imgIcono: ImageView?
        var parent: ViewGroup? = null

        init {
            txtPosicion = v.findViewById(R.id.Descenso_txt_pos)
            txtEquipo = v.findViewById(R.id.Descenso_txt_equipo)
            txtJuegos = v.findViewById(R.id.Descenso_txt_juegos)
            txtPuntos = v.findViewById(R.id.Descenso_txt_pts)
            txtPromedio = v.findViewById(R.id.Descenso_txt_prom)
            imgIcono = v.findViewById(R.id.Descenso_img_icon)
            // parent is the root view whenever it is a ViewGroup; it serves as the ad container
            // and as the click target of team rows.
            if (v is ViewGroup) {
                parent = v
            }
        }
    }

    companion object {
        private const val TAG = "DescensoAdapter"
        private const val TYPE_ADVERTISEMENT = 1
        private const val TYPE_DESCENSO = 2
    }
}
