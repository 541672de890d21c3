/*
 * Shows a RecyclerView of the matches of one jornada at a time, drawn from a flat list of Partido
 * items. The constructor copies that list, inserts a day separator row before each new day,
 * collects the jornada names in order, and then builds the rows of the chosen jornada into
 * selJornada. The view type, item id and binding methods all read from selJornada. total is the
 * item count. executeNavigation moves navPosition back or forward and rebuilds selJornada. Match
 * rows can open a follow-up web page or an alert dialog. Ad rows host either a Nexus ad or a
 * legacy web ad, and the legacy ad's height is set later in refreshView.
 */
package com.tallevel.cancha.adapters

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.tallevel.cancha.MainActivity
import com.tallevel.cancha.R
import com.tallevel.cancha.clients.CustomWebViewClient
import com.tallevel.cancha.dialogs.DialogAlerta
import com.tallevel.cancha.fcm.PushNotification
import com.tallevel.cancha.fragments.CustomWebViewFragment
import com.tallevel.cancha.interfaces.RefreshListener
import com.tallevel.cancha.objects.Partido
import com.tallevel.cancha.objects.PartidoMX
import com.tallevel.cancha.objects.PartidoSoccer
import com.tallevel.cancha.utils.Utils
import com.tallevel.grdroid.ads.ADListener
import com.tallevel.grdroid.ads.AdConfig
import com.tallevel.grdroid.ads.Advertisement
import com.tallevel.grdroid.ads.AdvertisementNexus
import com.tallevel.grdroid.ads.BaseAdvertisement
import com.tallevel.grdroid.interfaces.Navigable
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.utilerias.Connectivity
import com.tallevel.grdroid.utilerias.Screen
import com.tallevel.grdroid.utilerias.Utilities
import java.util.Locale

/**
 * semActiva is the starting index into jornadas and is clamped to the last one. recyclerWidth is
 * the pixel width used to size ad rows.
 */
class CifrasCalendarioAdapter(private val inflater: LayoutInflater, container: List<Partido?>?, semActiva: Int, private val urlSeguimientos: String, private val temporada: String, private val ligaId: String?, recyclerWidth: Int) : RecyclerView.Adapter<CifrasCalendarioAdapter.ViewHolder>(), ADListener, Navigable {
    private val ctx: Context? = inflater.context
    /**
     * A mutable copy of the input list, so that separator rows can be inserted without changing
     * the caller's list.
     */
    private val container: MutableList<Partido?>
    /**
     * The index into jornadas of the jornada being shown. It stays between 0 and getMaxPosition
     * through executeNavigation.
     */
    private var navPosition: Int
    /**
     * When true, ads use the web-based Advertisement. Otherwise they use AdvertisementNexus, but
     * only if the ad config has placements.
     */
    private val useAdLegacy: Boolean = "1" == Utils.getDataManager(ctx).getConfig("ad_use_legacy")
    private val hasSeguimientos: Boolean = !Utilities.isNullorEmpty(urlSeguimientos)
    /**
     * Jornada names in first-seen order. Only a change from the previous item starts a new entry.
     */
    private val jornadas: MutableList<String> = ArrayList()
    /**
     * The rows currently displayed. buildJornada replaces this list with the result of
     * getJornadaFeeds.
     */
    private var selJornada: MutableList<Partido?>? = ArrayList()
    private val transparent: Drawable?
    private val alertaOn: Drawable?
    private val alertaOff: Drawable?
    private val listener: View.OnClickListener
    private val alertaListener: View.OnClickListener
    private val alertCapable: Boolean
    private val adConfig: AdConfig?
    private val parentWidth: Int
    /**
     * The value returned by getItemCount. It is recomputed after each rebuild, so it matches
     * selJornada's size.
     */
    private var total: Int

    init {
        this.navPosition = semActiva

        transparent = Utils.getIcon("transparente")
        alertaOn = ContextCompat.getDrawable(ctx!!, R.drawable.alerta_on)
        alertaOff = ContextCompat.getDrawable(ctx, R.drawable.alerta_off)
        // The clicked row's position comes from the view tag set in onBindViewHolder. The web
        // fragment opens only when the follow-up URL is not empty.
        listener = View.OnClickListener { v ->
            val p = selJornada?.get(v.tag as Int)
            val url = getFichaURL(p)
            if (!Utilities.isNullorEmpty(url)) {
                MainActivity.setMainFragment(Utils.bundleBoolean(Utils.bundleString(CustomWebViewFragment(), "url", Utils.addUrlParams(inflater.getContext(), url)), "hideTopBar", true), "homeTertiaryDetail")
            }
        }
        alertaListener = View.OnClickListener { v ->
            val position = v.tag as Int
            val dialog = DialogAlerta()
            var p: Partido?
            p = if ((selJornada?.size ?: 0) > position) {
                selJornada?.get(position)
            } else {
                PartidoMX()
            }
            dialog.setPartido(p)
            dialog.setAlertConfig(PushNotification.getAlertaPartido(p?.idFC))
            // Refreshing the whole list after the dialog reports a change lets the alert icon
            // switch between its on and off drawables.
            dialog.setCaller(object : RefreshListener {
                override fun onRefresh() {
                    notifyDataSetChanged()
                }

                override fun onRefreshComplete() {

                }
            })
            dialog.setStyle(DialogFragment.STYLE_NO_FRAME, 0)
            dialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0)
            dialog.show(MainActivity.getInstance()!!.supportFragmentManager, null)
        }
        this.parentWidth = recyclerWidth
        // Alert icons are offered only when the pn_id_disp config value is present.
        this.alertCapable = !Utilities.isNullorEmpty(Utils.getDataManager(ctx).getConfig("pn_id_disp"))
        this.adConfig = Utils.getDataManager(ctx).getAdConfig("estadisticas", Utils.getIdGrupo(ctx))
        total = 0
        this.container = ArrayList(container)
        addSeparators()
        buildJornadas()
        // This clamps the start index. For example, semActiva 7 with 5 jornadas becomes 4.
        this.navPosition = if (navPosition < jornadas.size) navPosition else jornadas.size - 1
        buildJornada(navPosition)
        // An empty jornada gets a single message row, so the user sees a notice instead of a blank
        // list.
        if (selJornada != null && selJornada!!.isEmpty()) {
            val p: Partido = PartidoSoccer()
            p.viewType = TYPE_MESSAGE
            selJornada!!.add(p)
        }
        total = if (selJornada != null) selJornada!!.size else 0
        this.notifyDataSetChanged()
    }

    private fun addAdvertisementItem() {
        // No ad row is added when the user's profile excludes this ad slot or the device is
        // offline.
        if (ctx != null && (!Utils.showAdsByUserProfile(ctx, PERFILSUSCRIPTOR_EMERGENTE_CIFRAS) || !Connectivity.isOnline(ctx))) {
            Log.e(TAG, "Anuncios PerfilSuscriptor: NO Muestra anuncio EMEGERGENTE!")
            return
        }

        // Because && binds tighter than ||, this reads as: legacy mode with a URL, or Nexus mode
        // with placements.
        val addAd = useAdLegacy && !Utilities.isNullorEmpty(adConfig?.url) || !useAdLegacy && adConfig != null && adConfig.hasPlacements()
        if (!addAd) {
            return
        }

        if (!Utilities.isNullorEmptyList(container)) {
            // The ad goes before the first day separator found from the third item on, or at the end
            var pos = (selJornada?.size?:0)
            // The scan starts at index 2, so the ad is never placed before the first two rows. For
            // [sep, m1, m2, sep, m3], pos becomes 3.
            for (i in 2 until pos) {
                if (selJornada?.get(i)?.viewType == TYPE_SEPARATOR) {
                    pos = i
                    break
                }
            }
            val adxPartido: Partido = PartidoSoccer()
            // The ad row carries the first item's jornada, like the separators, although it is
            // inserted directly into selJornada.
            adxPartido.jornada = container[0]?.jornada
            adxPartido.viewType = TYPE_ADVERTISEMENT
            selJornada?.add(pos, adxPartido)
        }
    }

    private fun addSeparators() {
        if (!Utilities.isNullorEmptyList(container)) {
            var diaAnt = ""
            var jorAnt: String? = ""
            var dia: String?
            var i = 0
            while (i < container.size) {
                dia = container[i]?.dia
                // A null day never gets a separator. The day comparison ignores case, and a change
                // of jornada on the same day still starts a new separator.
                if (dia != null && (!diaAnt.equals(dia, ignoreCase = true) || jorAnt != container[i]?.jornada)) {
                    val partido = PartidoSoccer()
                    partido.jornada = container[i]?.jornada
                    partido.viewType = TYPE_SEPARATOR
                    partido.dia = dia
                    // The separator is inserted before the current item, so after i++ the loop
                    // revisits that same match, whose day and jornada now equal diaAnt and jorAnt, and adds nothing.
                    // Example: days [Sab, Sab, Dom] become [sepSab, Sab, Sab, sepDom, Dom].
                    container.add(i, partido)
                    diaAnt = dia
                    jorAnt = partido.jornada
                }
                i++
            }
        }
    }

    /**
     * parent is the LinearLayout created for ad rows in onCreateViewHolder. Its old child is
     * removed before a new ad is attached.
     */
    private fun buildAdvertisement(parent: ViewGroup?) {
        if (parent != null) {
            if (!Utils.showAdsByUserProfile(parent.context, PERFILSUSCRIPTOR_EMERGENTE_CIFRAS)) {
                Log.e(TAG, "Anuncios PerfilSuscriptor: NO Muestra anuncio EMEGERGENTE!")
                return
            }
            if (!Connectivity.isOnline(ctx!!)) {
                Log.e(TAG, "Anuncios PerfilSuscriptor: NO Muestra anuncio EMEGERGENTE!")
                return
            }
        }

        val lyAd = parent as LinearLayout?
        lyAd!!.removeAllViews()
        val dataManager = Utils.getDataManager(lyAd.context)
        if (adConfig != null) {
            if (adConfig.hasPlacements() && !useAdLegacy) {
                adConfig.setOpenExBrowser(dataManager.getConfig("ad_open_browser"))
                val nexus = AdvertisementNexus.getInstance(lyAd.context, adConfig)
                nexus.setAdvertisementListener(object : AdvertisementNexus.AdvertisementListener {
                    override fun onAdLoaded(advertisementNexus: AdvertisementNexus?) {
                        Log.d(TAG, "onAdLoaded() AdvertisementNexus rendered as nexus. id:" + advertisementNexus?.id)
                    }

                    override fun onAdFailed() {
                        Log.e(TAG, "onAdFailed() AdvertisementNexus rendered as nexus.")
                        // A failed Nexus load collapses the row to zero height instead of leaving
                        // an empty gap.
                        lyAd.layoutParams.height = 0
                    }
                })

                // The row height comes from the Nexus ad for the recycler's width, before the ad
                // has loaded.
                lyAd.layoutParams.height = nexus.getAdHeight(parentWidth)
                lyAd.addView(nexus)
            } else {
                lyAd.removeAllViews()
                val ctx = lyAd.context
                val d = Screen.getDensidad(ctx)
                // Pixel sizes are divided by screen density for the ad URL. For example, 1080 px
                // at density 3 gives 360.
                val w = (parentWidth / d).toInt()
                val h = (Screen.getHeight(ctx) / d).toInt()
                val url = Utils.processAdUrl(ctx, adConfig.url, w, h, ligaId, null)
                val ignore = Utils.getDataManager(ctx).getConfig("ignore_domains")
                val ad = Advertisement.getInstance(ctx, url, adConfig, this, ignore, false, CustomWebViewClient())
                // The legacy ad starts at zero height. refreshView gives it a real height once the
                // HTML size is known.
                lyAd.layoutParams.height = 0
                lyAd.addView(ad)
            }
        }
    }

    /**
     * The filter compares jornada names case-insensitively. Separators carry their jornada, so
     * they are kept in the right places. The filtered list goes through getJornadaFeeds, and then
     * an ad row may be inserted.
     */
    private fun buildJornada(position: Int) {
        if (!Utilities.isNullorEmptyList(container)) {
            val jornada = jornadas[position]
            selJornada?.clear()
            val size = container.size
            for (i in 0 until size) {
                val p = container[i]
                if (jornada.equals(p?.jornada, ignoreCase = true)) {
                    selJornada?.add(p)
                }
            }
            selJornada = Utils.getDataManager(inflater.context).getJornadaFeeds(selJornada as List<Partido>?) as MutableList<Partido?>?
            addAdvertisementItem()
            total = if (selJornada != null) selJornada!!.size else 0
            this.notifyDataSetChanged()
        }
    }

    /**
     * An empty container yields a single "" entry, so index 0 stays valid for buildJornada and for
     * the jornada getter. A name that comes back after a different one is added a second time.
     */
    private fun buildJornadas() {
        if (!Utilities.isNullorEmptyList(container)) {
            val size = container.size
            var jor = ""
            var jorTemp: String?
            for (i in 0 until size) {
                jorTemp = container[i]?.jornada
                if (jorTemp != null && !Utilities.isNullorEmpty(jorTemp) && !jor.equals(jorTemp, ignoreCase = true)) {
                    jor = jorTemp
                    jornadas.add(jor)
                }
            }
        } else {
            jornadas.add("")
        }
    }

    /**
     * This appends the match parameters to urlSeguimientos with the right separator. For example,
     * "u" with idFC 10 and estatus "1" becomes "u?idpartido=10&enviamxm=1". p must not be null
     * whenever the base URL is set.
     */
    private fun getFichaURL(p: Partido?): String {
        var url = urlSeguimientos
        if (!Utilities.isNullorEmpty(url)) {
            url += if (url.contains("?")) "&" else "?"
            url += "idpartido=" + p!!.idFC
            if (!Utilities.isNullorEmpty(p.idMM)) url += "&idmxm=" + p.idMM
            if ("1".equals(p.estatus, ignoreCase = true)) url += "&enviamxm=1"
            if (!Utilities.isNullorEmpty(p.c)) url += "&idcronica=" + p.c
            if (!Utilities.isNullorEmpty(temporada)) url += "&temporada=$temporada"
        }
        return url
    }

    /**
     * Type 0 goes to the previous jornada and type 1 to the next. Moves past either end and any
     * other type do nothing.
     */
    override fun executeNavigation(type: Int) {
        val max = this.maxPosition
        when (type) {
            0 -> {
                if (navPosition > 0) {
                    total = 0
                    navPosition--
                    buildJornada(navPosition)
                }
            }
            1 -> {
                if (navPosition < max) {
                    total = 0
                    navPosition++
                    buildJornada(navPosition)
                }
            }
        }
    }

    override fun getActualPosition(): Int = navPosition
    /**
     * With an empty jornadas list this would be -1. buildJornadas guarantees at least one entry
     * when the container is empty.
     */
    override fun getMaxPosition(): Int = jornadas.size - 1

    override fun getItemViewType(position: Int): Int {
        return selJornada?.get(position)?.viewType ?: 0
    }

    override fun getItemId(position: Int): Long {
        return selJornada?.get(position)?.idFCasLong ?: 0L
    }

    /**
     * This returns the name of the jornada shown, or "" when navPosition is outside jornadas.
     */
    val jornada: String
        get() {
            val size = jornadas.size
            return if (size > navPosition) jornadas[navPosition] else ""
        }

    override fun getItemCount(): Int {
        return total
    }

    override fun refreshView(ad: BaseAdvertisement) {
        // This keeps the ad's aspect ratio at the recycler's width. For example, a 320x50 ad at
        // width 1080 gives a height of 168.
        val y = (parentWidth * (ad.htmlHeight.toDouble() / ad.htmlWidth)).toInt()
        val parent = ad.view.parent as ViewGroup?
        if (parent != null) {
            parent.layoutParams.height = y
            (ad as Advertisement).layoutParams.height = y
            parent.requestLayout()
            ad.setDimens(parentWidth, y)
        }
    }

    override fun onADSuccess(advert: BaseAdvertisement) {
        //Ad was loaded successufully...
    }

    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        var parent: ViewGroup? = null
        var txtSeparator: TextView? = null
        var txtLocal: TextView? = null
        var txtVisitante: TextView? = null
        var txtTiempo: TextView? = null
        var txtVS: TextView? = null
        var imgIconLeft: ImageView? = null
        var imgIconRight: ImageView? = null
        var imgArrow: ImageView? = null
        var imgAlert: ImageView? = null

        init {
            when (v) {
                is ViewGroup -> {
                    parent = v
                    txtSeparator = v.findViewById<View>(R.id.Simpleseparator_txt_name) as TextView?
                    txtLocal = v.findViewById<View>(R.id.MarcadorCifras_txt_local) as TextView?
                    txtVisitante = v.findViewById<View>(R.id.MarcadorCifras_txt_visitante) as TextView?
                    txtTiempo = v.findViewById<View>(R.id.MarcadorCifras_txt_time) as TextView?
                    txtVS = v.findViewById<View>(R.id.MarcadorCifras_txt_vs) as TextView?
                    imgIconLeft = v.findViewById<View>(R.id.MarcadorCifras_img_icnleft) as ImageView?
                    imgIconRight = v.findViewById<View>(R.id.MarcadorCifras_img_icnright) as ImageView?
                    imgArrow = v.findViewById<View>(R.id.MarcadorCifras_img_arrow) as ImageView?
                    imgAlert = v.findViewById<View>(R.id.MarcadorCifras_img_alerta) as ImageView?
                }
            }
        }
    }

    /**
     * The message row is a bare TextView, not a ViewGroup, so all of its ViewHolder fields stay
     * null. Its bind branch does nothing.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v: View
        var vh: ViewHolder? = null
        when (viewType) {
            TYPE_ADVERTISEMENT -> {
                v = LinearLayout(parent.context)
                v.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                vh = ViewHolder(v)
            }
            TYPE_SEPARATOR -> {
                v = inflater.inflate(R.layout.listelement_simpleseparator, parent, false)
                vh = ViewHolder(v)
            }
            TYPE_MESSAGE -> {
                val tv = Utils.getTextView(inflater.context, "Información no disponible por el momento.", Color.WHITE)
                vh = ViewHolder(tv)
            }
            else -> {
                v = inflater.inflate(R.layout.listelement_cifrascalendario, parent, false)
                vh = ViewHolder(v)
            }
        }
        return vh!!
    }

    override fun onBindViewHolder(vh: ViewHolder, position: Int) {
        val p: Partido? = selJornada?.get(position)
        when (getItemViewType(position)) {
            TYPE_ADVERTISEMENT -> buildAdvertisement(vh.parent)
            TYPE_MESSAGE -> {}
            TYPE_SEPARATOR -> vh.txtSeparator?.text = p?.dia
            else -> {
                val time = p?.tiempo
                // The alert icon needs alert capability, a equal to "1", and a time text that does
                // not contain "final" in any case.
                val alerta = alertCapable && "1".equals(p?.a, ignoreCase = true) && time != null && !time.lowercase(Locale.getDefault()).contains("final")
                vh.txtLocal?.text = p?.l
                vh.txtVisitante?.text = p?.v
                vh.txtTiempo?.text = time
                // The score is shown only when mL is numeric. Otherwise the row shows "VS".
                vh.txtVS?.text = if (Utilities.isNumeric(p?.mL)) p!!.mL + " - " + p.mV else "VS"
                Utilities.loadImage(vh.imgIconLeft, p?.path + p?.imgL, "0", 0, 0, false, true)
                Utilities.loadImage(vh.imgIconRight, p?.path + p?.imgV, "0", 0, 0, false, true)
                val st = p?.estatus
                // Only statuses "1" and "2" count as active. The arrow and the row click need an
                // active match plus either a feed or the follow-up URL.
                val active = "1" == st || "2" == st
                val pFeed = p as PartidoSoccer?
                var showArrow = !Utilities.isNullorEmpty(pFeed?.feed) || hasSeguimientos
                showArrow = showArrow && active
                vh.imgArrow?.visibility = if (showArrow) View.VISIBLE else View.INVISIBLE
                if (alerta) {
                    vh.imgAlert?.visibility = View.VISIBLE
                    vh.imgAlert?.setOnClickListener(alertaListener)
                    // alertaListener reads this position tag to find the match for the dialog.
                    vh.imgAlert?.tag = position
                    vh.imgAlert?.setImageDrawable(if (PushNotification.getAlertaPartido(p?.idFC) != null) alertaOn else alertaOff)
                } else {
                    vh.imgAlert?.visibility = View.GONE
                }
                // Setting the listener to null when the arrow is hidden stops a recycled view from
                // keeping the click action of an earlier match.
                vh.parent?.setOnClickListener(if (showArrow) listener else null)
                vh.parent?.tag = position
            }
        }
    }

    companion object {
        private const val TAG = "CifrasCalendarioAdapter"
        /**
         * Match rows use the default view type 0, which falls into the else branches of
         * onCreateViewHolder and onBindViewHolder.
         */
        private const val TYPE_ADVERTISEMENT = 1
        private const val TYPE_SEPARATOR = 2
        private const val TYPE_MESSAGE = 3
        /**
         * The profile slot id passed to showAdsByUserProfile for this screen's ads.
         */
        private const val PERFILSUSCRIPTOR_EMERGENTE_CIFRAS = 2
    }
}
