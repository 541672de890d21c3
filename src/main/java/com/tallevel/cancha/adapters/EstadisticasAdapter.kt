/*
 * Feeds a RecyclerView with a standings table built from a list of Estadistica items that mixes
 * four row kinds by viewType: 1 is an ad slot, 2 a team row, 3 a group header and 0 a single "no
 * data" row. The constructor copies the input into container, inserts group headers, snapshots the
 * list into tabla and then inserts one ad item. Binding reads tabla while the click listener reads
 * container, so both are rebuilt together after every change. Sorting strips the headers and the
 * ad, sorts the team rows, and then rebuilds headers and ad in that order. Team clicks open a web
 * fragment for the team, and ad rows render either a Nexus ad or a legacy web ad that resizes
 * itself through the ADListener callbacks.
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
import com.tallevel.cancha.interfaces.SortableAdapter
import com.tallevel.cancha.objects.Estadistica
import com.tallevel.cancha.utils.EstadisticaComparator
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
import kotlin.math.min

/**
 * Custom [RecyclerView.Adapter] para mostrar las tablas de estadisiticas
 */
class EstadisticasAdapter(
    private val inflater: LayoutInflater,
    estadisticas: List<Estadistica>,
    private val liga: String?,
    private val parentWidth: Int,
    private val clickable: Boolean
) : RecyclerView.Adapter<EstadisticasAdapter.ViewHolder>(),
    SortableAdapter,
    ADListener {

    /** Contexto */
    private val ctx = inflater.context

    /** Mutable List de estadisticas, incluyendo separadores de grupo y anuncio */
    private var container: MutableList<Estadistica>

    /** Objeto con configuración de anuncios publicitarios (Nexus)*/
    private val adConfig: AdConfig?

    /** Llave a la configuración general de la app, indicando si utilizar
     * publicidad legacy en lugar de Nexus**/
    private val useAdLegacy: Boolean

    /** Iteraciones adicionales permitidas al insertar separadores de grupo*/
    private val MAX_GROUPS = 20

    /** Indica si la tabla tiene grupos*/
    private var hasGroups = false

    /** Ancho del icono de equipo*/
    private val iconWidth: Int

    /** Array de estadisticas con tipo, incluyendo grupos y anuncio*/
    private var tabla: Array<Estadistica>
    /**
     * Value returned by getItemCount; it is 1 rather than 0 when tabla is empty, so one viewType 0
     * row with the unavailable-data text is shown.
     */
    private var count: Int

    /** Listener de click en cada equipo, abre ficha */
    private val listener: View.OnClickListener

    init {
        val dm = Utils.getDataManager(ctx)
        adConfig = dm.getAdConfig("estadisticas", Utils.getIdGrupo(ctx))
        // Legacy ads are used only when the config value is exactly "1"; any other value, null
        // included, selects Nexus.
        useAdLegacy = "1" == dm.getConfig("ad_use_legacy")
        // Icon width is the screen width times the integer resource read as ten-thousandths; a
        // 1080 px screen and a resource value of 1000 give 1080 × 0.1 = 108 px.
        val r = Screen.getWidth(ctx) * (ctx.resources.getInteger(R.integer.Estadistica_prp_icon) / 10000f)
        iconWidth = r.toInt()
        container = estadisticas.toMutableList()
        // The view tag is the adapter position stored by onBindViewHolder, and it is used to index
        // container; this works because tabla is always rebuilt as a copy of container in the same
        // order.
        listener = View.OnClickListener { v ->
            val viewType = container[v.tag as Int]
            showFichaEquipo(v.context, viewType.equipo!!, viewType.idEqTorneo, liga)
        }
        // Headers go in before the ad so that addAdvertisementItem can find the second group
        // header; the ad step refreshes tabla and count itself only when it inserts something.
        addGroups()
        tabla = container.toTypedArray()
        count = if (tabla.isEmpty()) 1 else tabla.size
        addAdvertisementItem()
    }

    /**
     * Inserta la posición del anuncio publicitario
     */
    private fun addAdvertisementItem() {
        // No ad item is inserted when the user-profile ad check fails or the device is offline, so
        // the table keeps its size.
        if (ctx != null &&
            (!Utils.showAdsByUserProfile(ctx, 2) || !Connectivity.isOnline(ctx))
        ) {
            Log.e(TAG, "Anuncios PerfilSuscriptor: NO Muestra anuncio EMEGERGENTE!")
            return
        }

        // A legacy setup needs an ad URL and a Nexus setup needs placements; if the one matching
        // useAdLegacy is missing, or adConfig is null, no slot is added.
        if ((useAdLegacy && Utilities.isNullorEmpty(adConfig?.url)) || (!useAdLegacy && adConfig?.hasPlacements() != true)) {
            return
        }

        // An empty table gets no ad, so the placeholder row stays alone.
        if (Utilities.isNullorEmptyList(container)) return
        val ad = Estadistica()
        ad.viewType = 1
        // With groups, the ad goes right before the second group header, or at the end when there
        // is only one group; headers at 0 and 3 in [sepA, A, A, sepB, B] put the ad at index 3.
        if (hasGroups) {
            var viewType = container.size
            // El primer elemento es el separador del primer grupo; se busca el siguiente
            for (i in 1 until container.size) {
                if (container[i].viewType == 3) {
                    viewType = i
                    break
                }
            }
            container.add(viewType, ad)
        } else {
            // Without groups, the ad follows the third row or ends a shorter list; 5 rows put it
            // at index 3 and 2 rows put it at index 2.
            container.add(min(container.size, 3), ad)
        }
        // tabla and count are refreshed only here, after an actual insertion.
        tabla = container.toTypedArray()
        count = tabla.size
    }

    /**
     * Crea los separadores por grupo
     */
    private fun addGroups() {
        // Grouping is decided by the first item alone; if it has no group, no headers are made and
        // hasGroups stays false.
        if (Utilities.isNullorEmptyList(container) || Utilities.isNullorEmpty(container[0].grupo)) return
        hasGroups = true
        var grupo = ""
        // The walk stops once i passes the starting size plus MAX_GROUPS; in the normal case the
        // container.size check ends it first.
        val maxItems = container.size + MAX_GROUPS
        var i = 0
        while (i <= maxItems && container.size > i) {
            val g = container[i].grupo
            // A header is inserted when the group name changes, compared without case, and ad
            // items are skipped. After an insert at i, the increment lands on the item that
            // triggered it, which now matches grupo and is passed over. Groups A, A, B become
            // [sepA, A, A, sepB, B].
            if (!Utilities.isNullorEmpty(g!!) && !grupo.equals(g, ignoreCase = true) && container[i].viewType != 1) {
                val separador = Estadistica()
                separador.grupo = g
                separador.viewType = 3
                grupo = g
                container.add(i, separador)
            }
            i++
        }
    }

    /**
     * Inicializa la vista del anuncio publicitario
     * @param container contenedor del anuncio
     */
    private fun buildAdvertisement(container: ViewGroup?) {
        // Returns when the profile check fails, before the old children are removed, so the holder
        // keeps whatever it last showed.
        if (container != null && !Utils.showAdsByUserProfile(
                container.context, 2
            )
        ) {
            Log.e(TAG, "Anuncios PerfilSuscriptor: NO Muestra anuncio EMEGERGENTE!")
            return
        }
        // The holder for viewType 1 wraps the LinearLayout made in onCreateViewHolder; its
        // children are cleared because a recycled holder may still carry an earlier ad view.
        val ad = container as LinearLayout?
        ad!!.removeAllViews()
        val dm = Utils.getDataManager(ad.context)
        if (adConfig == null) return
        // Nexus is used when placements exist and legacy is off; every other case takes the legacy
        // branch.
        if (adConfig.hasPlacements() && !useAdLegacy) {
            adConfig.setOpenExBrowser(dm.getConfig("ad_open_browser"))
            val nexus = AdvertisementNexus.getInstance(ad.context, adConfig)
            nexus.setAdvertisementListener(object : AdvertisementNexus.AdvertisementListener {
                override fun onAdLoaded(nexus: AdvertisementNexus?) {
                    Log.d(TAG, "onAdLoaded() AdvertisementNexus rendered as nexus. id:" + nexus?.id)
                }

                override fun onAdFailed() {
                    Log.e(TAG, "onAdFailed() AdvertisementNexus rendered as nexus.")
                    // A failed Nexus load collapses the row to zero height.
                    ad.layoutParams.height = 0
                }
            })
            // The height comes from Nexus for the adapter's parentWidth and is set before the ad
            // has loaded.
            ad.layoutParams.height = nexus.getAdHeight(parentWidth)
            ad.addView(nexus)
        } else {
            ad.removeAllViews()
            val context = ad.context
            val densidad = Screen.getDensidad(context)
            // The ad URL receives the row width and screen height in density-independent units;
            // 1080 px at density 3.0 becomes 360.
            val width = (parentWidth / densidad).toInt()
            val height = (Screen.getHeight(context) / densidad).toInt()
            val url = Utils.processAdUrl(context, adConfig.url, width, height, liga, null)
            val ignoreDomains = Utils.getDataManager(context).getConfig("ignore_domains")
            val legacy = Advertisement.getInstance(
                context, url, adConfig, this, ignoreDomains,
                false, CustomWebViewClient()
            )
            // The row starts collapsed, and refreshView sets its height later because this adapter
            // is passed as the ad's listener.
            ad.layoutParams.height = 0
            ad.addView(legacy)
        }
    }

    /**
     * Regresa la URL base para abrir la ficha de equipo, dependiendo de la liga
     * @param ligue liga seleccionada
     * @param ctx contexto
     * @return URL base para la ficha de equipo
     */
    private fun getUrlFichaEquipo(ligue: String?, ctx: Context): String? {
        // Each known league code maps to its own config key, read through the data manager in
        // every branch.
        when (ligue) {
            "FMF" -> return Utils.getDataManager(ctx).getConfig("url_ficha_equipo")
            "ALE" -> return Utils.getDataManager(ctx).getConfig("url_ficha_equipo_ale")
            "ESP" -> return Utils.getDataManager(ctx).getConfig("url_ficha_equipo_esp")
            "ITA" -> return Utils.getDataManager(ctx).getConfig("url_ficha_equipo_ita")
            "ING" -> return Utils.getDataManager(ctx).getConfig("url_ficha_equipo_ing")
            "FRA" -> return Utils.getDataManager(ctx).getConfig("url_ficha_equipo_fra")
            "HOL" -> return Utils.getDataManager(ctx).getConfig("url_ficha_equipo_hol")
            "POR" -> return Utils.getDataManager(ctx).getConfig("url_ficha_equipo_por")
            "OFC" -> return Utils.getDataManager(ctx).getConfig("url_ficha_equipo_ofc")
            "AFC" -> return Utils.getDataManager(ctx).getConfig("url_ficha_equipo_afc")
            "CAF" -> return Utils.getDataManager(ctx).getConfig("url_ficha_equipo_caf")
            "LIB" -> return Utils.getDataManager(ctx).getConfig("url_ficha_equipo_lib")
            "LAS" -> return Utils.getDataManager(ctx).getConfig("url_ficha_equipo_las")
            "CMX" -> return Utils.getDataManager(ctx).getConfig("url_ficha_equipo_cmx")
            "CCL" -> return Utils.getDataManager(ctx).getConfig("url_ficha_equipo_ccl")
            "CSF" -> return Utils.getDataManager(ctx).getConfig("url_ficha_equipo_csf")
            "CRE" -> return Utils.getDataManager(ctx).getConfig("url_ficha_equipo_cre")
            "UCL" -> return Utils.getDataManager(ctx).getConfig("url_ficha_equipo_ucl")
            "UEL" -> return Utils.getDataManager(ctx).getConfig("url_ficha_equipo_uel")
            "CONC" -> return Utils.getDataManager(ctx).getConfig("url_ficha_equipo_conc")
            "UEFA" -> return Utils.getDataManager(ctx).getConfig("url_ficha_equipo_uefa")
        }
        // An unknown or null league is logged and yields an empty string.
        Log.e(TAG, "Liga desconocida: $ligue")
        return ""
    }

    /**
     * Remueve el anuncio y los separadores de grupo del contenedor y dataset
     */
    private fun removeAdvertisement() {
        var i = 0
        while (i < container.size) {
            val viewType = container[i].viewType
            // Ad and header items are removed in place; the post-decrement cancels the following
            // increment, so the element shifted into slot i is examined next. [A, ad, sep, B] ends
            // as [A, B].
            if (viewType == 1 || viewType == 3) container.removeAt(i--)
            i++
        }
        // count is not forced to 1 here; sort applies that rule after rebuilding.
        tabla = container.toTypedArray()
        count = tabla.size
    }

    /**
     * Muestra página de ficha de equipo ([CustomWebViewFragment])
     * @param ctx contexto
     * @param team nombre de equipo
     * @param idEquipo id del equipo
     * @param liga id de liga
     */
    private fun showFichaEquipo(ctx: Context, team: String, idEquipo: String?, liga: String?) {
        val urlBase = getUrlFichaEquipo(liga, ctx)
        // Does nothing unless both a team id and a base URL are present.
        if (Utilities.isNullorEmpty(idEquipo) || Utilities.isNullorEmpty(urlBase)) return
        val time = System.currentTimeMillis().toString()
        // r is the last five digits of the current time in milliseconds; a value ending in 4678901
        // gives 78901.
        val r = time.substring(time.length - 5)
        val url = urlBase + "?IdEqTorneo=" + idEquipo + "&r=" + r +
                "&appversion=2.4.6&appid=" + Utils.getIdGrupo(ctx)
        Log.d(TAG, "Opening url: $url")
        // The URL passes through Utils.addUrlParams, is stored under "url" in a new
        // CustomWebViewFragment with hideTopBar set to true, and is shown through MainActivity
        // under the tag homeTertiaryDetail.
        MainActivity.setMainFragment(
            Utils.bundleBoolean(
                Utils.bundleString(
                    CustomWebViewFragment(), "url", Utils.addUrlParams(
                        this.ctx, url
                    )
                ), "hideTopBar", true
            ), "homeTertiaryDetail"
        )
    }

    override fun getItemCount(): Int {
        return count
    }

    override fun getItemId(index: Int): Long {
        // Ids are the positions themselves, so after sorting an id follows the slot, not the team.
        return index.toLong()
    }

    override fun getItemViewType(position: Int): Int {
        // An empty tabla reports type 0 for the placeholder row that count adds.
        return if (tabla.isEmpty()) 0 else tabla[position].viewType
    }

    override fun onADSuccess(advertisement: BaseAdvertisement) {
        Log.d(
            TAG, "onADSuccess(Advertisement) ID:" + advertisement.id +
                    " isReady:" + advertisement.isReady + " "
        )
    }

    override fun refreshView(ad: BaseAdvertisement) {
        // Row height keeps the ad's HTML aspect ratio at parentWidth; 1080 wide with a 300×250 ad
        // gives 1080 × 250/300 = 900.
        val h = (parentWidth * (ad.htmlHeight.toDouble() / ad.htmlWidth.toDouble())).toInt()
        val v = ad.view.parent as ViewGroup?
        if (v != null) {
            v.layoutParams.height = h
            (ad as Advertisement).layoutParams.height = h
            v.requestLayout()
            ad.setDimens(parentWidth, h)
        }
    }

    override fun sort(sortType: Int, desc: Boolean) {
        // Headers and the ad are removed first so that only team rows are sorted. Headers and the
        // ad are then rebuilt against the new order, and count is reset with the same empty rule
        // as the constructor.
        removeAdvertisement()
        Arrays.sort(
            tabla,
            EstadisticaComparator(
                sortType,
                desc,
                hasGroups
            )
        )
        // container is rebuilt from the sorted array so that the click listener and the insertion
        // steps see the sorted order.
        container = tabla.toMutableList()
        addGroups()
        addAdvertisementItem()
        tabla = container.toTypedArray()
        count = if (tabla.isEmpty()) 1 else tabla.size
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(vh: ViewHolder, position: Int) {
        // The guard skips binding for the placeholder row, whose position has no item when tabla
        // is empty.
        if (tabla.size > position) {
            Log.d(TAG, "On Bind ItemViewType: " + getItemViewType(position) + " | position:" + position)
            val e = tabla[position]
            when (getItemViewType(position)) {
                // Ad rows are rebuilt on every bind.
                1 -> buildAdvertisement(vh.parent)
                2 -> {
                    // The position stored in the tag is what the click listener reads back.
                    if (vh.parent != null) vh.parent!!.tag = position
                    Utilities.loadImage(vh.icon, e.thumbnailUrl, "0", 0, 0, false, true)
                    if (vh.posicion != null) vh.posicion!!.text = "" + e.pos
                    if (vh.nombre != null) vh.nombre!!.text = e.equipo
                    if (vh.jj != null) vh.jj!!.text = "" + e.jj
                    if (vh.jg != null) vh.jg!!.text = "" + e.jg
                    if (vh.je != null) vh.je!!.text = "" + e.je
                    if (vh.jp != null) vh.jp!!.text = "" + e.jp
                    if (vh.gf != null) vh.gf!!.text = "" + e.gf
                    if (vh.gc != null) vh.gc!!.text = "" + e.gc
                    if (vh.pts != null) vh.pts!!.text = "" + e.pts
                }
                // Header rows show the word Grupo followed by the group name.
                3 -> if (vh.separador != null) vh.separador!!.text = "Grupo " + e.grupo
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        when (viewType) {
            1 -> {
                // Ad rows are an empty full-width LinearLayout with wrap height, filled later by
                // buildAdvertisement, which also sets their height.
                val v: View = LinearLayout(parent.context)
                v.layoutParams = RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                ViewHolder(v)
            }
            2 -> {
                val holder = ViewHolder(inflater.inflate(R.layout.listelement_estadisticas, parent, false))
                // Rows get the click listener only when the adapter was built clickable; otherwise
                // the arrow icon is hidden.
                if (clickable) {
                    if (holder.parent != null) holder.parent!!.setOnClickListener(this.listener)
                } else {
                    if (holder.arrow != null) holder.arrow!!.visibility = View.GONE
                }
                if (holder.icon != null) {
                    // The team icon is capped at the width computed from the screen in init.
                    holder.icon!!.maxWidth = iconWidth
                }
                holder
            }
            3 -> ViewHolder(inflater.inflate(R.layout.listelement_separatormarcadores, parent, false))
            else -> ViewHolder(Utils.getTextView(ctx, "Información no disponible por el momento.", Color.WHITE))
        }

    /**
     * One holder class serves every row kind, so each lookup is nullable and stays null when the
     * inflated layout lacks that id.
     */
    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val separador = v.findViewById<TextView?>(R.id.Groupseparator_txt_name)
        val nombre = v.findViewById<TextView?>(R.id.Estadisticas_txt_nombre)
        val posicion = v.findViewById<TextView?>(R.id.Estadisticas_txt_posicion)
        val jj = v.findViewById<TextView?>(R.id.Estadisticas_txt_jj)
        val jg = v.findViewById<TextView?>(R.id.Estadisticas_txt_jg)
        val je = v.findViewById<TextView?>(R.id.Estadisticas_txt_je)
        val jp = v.findViewById<TextView?>(R.id.Estadisticas_txt_jp)
        val gf = v.findViewById<TextView?>(R.id.Estadisticas_txt_gf)
        val gc = v.findViewById<TextView?>(R.id.Estadisticas_txt_gc)
        val pts = v.findViewById<TextView?>(R.id.Estadisticas_txt_pts)
        val icon = v.findViewById<ImageView?>(R.id.Estadisticas_img_icon)
        val arrow = v.findViewById<ImageView?>(R.id.Estadisticas_img_arrow)
        var parent: ViewGroup? = null

        init {
            // parent is set to the row's root only when that root is a ViewGroup; any other root
            // leaves it null.
            if (v is ViewGroup) parent = v
        }
    }

    companion object {
        /** Tag de clase */
        private const val TAG = "EstadisticasAdapter"
    }
}
