/*
 * Shows a league's matches as a RecyclerView list, one day or one round ("jornada") per page, with
 * day separators, a navigation header, an advertisement row and expandable match details.
 * refresh(false) rebuilds the list from DatabaseManager and inserts synthetic PartidoMX rows whose
 * viewType tells onCreateViewHolder which layout to inflate. refresh(true), and a Timer that
 * repeats every minute while the shown round matches the "jornadaactiva" config, download XML on
 * an IO coroutine into the database, then call refresh(false) on the main thread. Navigation moves
 * position through the ids array, and sparseStatus records which row positions have their detail
 * expanded.
 */
package com.tallevel.cancha.adapters

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.util.SparseBooleanArray
import android.util.Xml
import android.view.LayoutInflater
import android.view.View
import android.view.View.OnClickListener
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.tallevel.cancha.MainActivity
import com.tallevel.cancha.R
import com.tallevel.cancha.clients.CustomWebViewClient
import com.tallevel.cancha.database.DatabaseManager
import com.tallevel.cancha.dialogs.DialogAlerta
import com.tallevel.cancha.fcm.PushNotification
import com.tallevel.cancha.fragments.CustomWebViewFragment
import com.tallevel.cancha.interfaces.RefreshListener
import com.tallevel.cancha.objects.Liga
import com.tallevel.cancha.objects.Partido
import com.tallevel.cancha.objects.PartidoMX
import com.tallevel.cancha.objects.PartidoSoccer
import com.tallevel.cancha.parsers.JornadaMXContentHandler
import com.tallevel.cancha.utils.Utils
import com.tallevel.cancha.utils.Utils.addUrlParams
import com.tallevel.cancha.utils.Utils.bundleBoolean
import com.tallevel.cancha.utils.Utils.bundleString
import com.tallevel.cancha.utils.Utils.getTextView
import com.tallevel.cancha.utils.Utils.showAdsByUserProfile
import com.tallevel.grdroid.ads.ADListener
import com.tallevel.grdroid.ads.AdConfig
import com.tallevel.grdroid.ads.Advertisement
import com.tallevel.grdroid.ads.AdvertisementNexus
import com.tallevel.grdroid.ads.BaseAdvertisement
import com.tallevel.grdroid.conexion.Net
import com.tallevel.grdroid.interfaces.Navigable
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.utilerias.Connectivity
import com.tallevel.grdroid.utilerias.Screen
import com.tallevel.grdroid.utilerias.Utilities.Companion.isNullorEmpty
import com.tallevel.grdroid.utilerias.Utilities.Companion.isNullorEmptyList
import com.tallevel.grdroid.utilerias.Utilities.Companion.isNumeric
import com.tallevel.grdroid.utilerias.Utilities.Companion.loadImage
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Adapter whose rows come from partidos, with count as the item count, and which also acts as the
 * ad callback (ADListener) and the paging source (Navigable). type chooses date paging (TYPE_DATE)
 * or round paging (TYPE_JORNADA). initialInput is the date or round id to open on. opened can
 * carry expanded-row state from an earlier adapter.
 */
class PartidosMXAdapter(private val inflater: LayoutInflater, private val type: Int, initialInput: String, private val ligaID: String, recyclerWidth: Int, showNavigationControls: Boolean, opened: SparseBooleanArray?) : RecyclerView.Adapter<PartidosMXAdapter.ViewHolder>(), ADListener, Navigable {
    /**
     * Taken from the inflater, so the adapter lives in the inflater's context.
     */
    private val ctx: Context
    /**
     * Width in pixels used to size advertisement rows.
     */
    private val parentWidth: Int
    /**
     * Reassigned at the start of each refresh, so every refresh queries the current manager from
     * Utils.
     */
    private var dbm: DatabaseManager
    /**
     * True only when the "ad_use_legacy" config is exactly "1"; it forces the WebView ad path even
     * when the config has placements.
     */
    private val useAdLegacy: Boolean
    /**
     * Ad settings for the "calendario" section and the user's group; when null or without a url,
     * no ad row is added and buildAdvertisement draws nothing.
     */
    private val adConfig: AdConfig?
    private var onStart: Boolean
    /**
     * Shown when PushNotification already holds an alert for the match; iconAlertaOff is shown
     * otherwise.
     */
    private val iconAlertaOn: Drawable?
    private val iconAlertaOff: Drawable?
    val sparseStatus: SparseBooleanArray
    /**
     * Icon width in pixels, computed as screen width times a resource integer read as parts per
     * ten thousand.
     */
    private val proportion: Int
    /**
     * When true, a viewType 3 navigation header row is put first in the list.
     */
    private val showControls: Boolean
    private val transparente: Drawable?
    private val initial: String
    /**
     * Index into ids of the page being shown; it is -1 only when ids is empty.
     */
    var position: Int
        private set
    /**
     * Toggles the detail panel of a score row.
     */
    private val dListener: OnClickListener
    /**
     * Opens the match follow-up page in a web view; the tag of the clicked view must be the
     * match's list index.
     */
    private val cListener: OnClickListener
    private val listenerNFL: OnClickListener
    private val listenerMLB: OnClickListener
    private val alertaListener: OnClickListener
    private val alertCapable: Boolean
    var diaActual: String? = null
    /**
     * Display list that mixes real matches with synthetic PartidoMX rows: 1 is an ad, 2 is a day
     * separator, 3 is the header, and 4 is a score row.
     */
    private var partidos: MutableList<Partido?>? = null
    private var liga: Liga? = null
    /**
     * Header title for round pages, taken from the round header's nombre.
     */
    private var jornadaName: String
    /**
     * Value returned by getItemCount: the list size, or 1 when the list is empty so that a single
     * fallback row is shown.
     */
    private var count: Int
    /**
     * Filled only by getSubButtons when a header row is bound; validateNavigation reads it, so it
     * must run after getSubButtons.
     */
    private lateinit var subOptions: Array<Button?>
    /**
     * Page keys: match dates for TYPE_DATE, round ids otherwise, in the order the database returns
     * them.
     */
    private lateinit var ids: Array<String>
    private lateinit var init: String
    /**
     * Polling timer; it is null when no polling is scheduled.
     */
    private var timer: Timer? = null

    /**
     * Order matters here: getIds must fill ids and init before getInitialPosition, and
     * refresh(false) runs last, after every field it reads has been assigned.
     */
    init {
        ctx = inflater.context
        parentWidth = recyclerWidth
        dbm = Utils.getDataManager(ctx)
        useAdLegacy = "1" == dbm.getConfig("ad_use_legacy")
        adConfig = dbm.getAdConfig("calendario", Utils.getIdGrupo(ctx))
        onStart = true
        iconAlertaOn = ContextCompat.getDrawable(ctx, R.drawable.alerta_on)
        iconAlertaOff = ContextCompat.getDrawable(ctx, R.drawable.alerta_off)
        sparseStatus = opened ?: SparseBooleanArray()
        // For example, a 1080 px wide screen and a resource value of 1200 give 1080 × 0.12 =
        // 129.6, truncated to 129 px.
        proportion = (Screen.getWidth(ctx) * (ctx.resources.getInteger(R.integer.Marcador_prp_icon).toFloat() / 10000f)).toInt()
        showControls = showNavigationControls
        transparente = Utils.getIcon("transparente")
        initial = initialInput
        getIds(initial)
        position = getInitialPosition()

        // The clicked view's grandparent is taken to be the row layout, whose tag holds the row's
        // list position.
        dListener = OnClickListener { view: View ->
            val parent = view.parent.parent as LinearLayout
            val det = parent.findViewById<LinearLayout>(R.id.Marcador_cronica_detalle)
            if (det.visibility == View.VISIBLE) {
                val img = parent.findViewById<ImageView>(R.id.Marcador_img_verdetalle)
                img.setImageResource(R.drawable.flecha_ver_detalle_dn)
                det.visibility = View.GONE
                // The key is deleted rather than set to false, so sparseStatus only holds open
                // rows.
                sparseStatus.delete(parent.tag as Int)
            } else {
                // Rebuilds the child views each time the panel opens, so the panel shows the
                // current detallePartido list.
                addDetail(det, parent.tag.toString().toInt())
                sparseStatus.put(parent.tag as Int, true)
                val img = parent.findViewById<ImageView>(R.id.Marcador_img_verdetalle)
                img.setImageResource(R.drawable.flecha_ver_detalle_up)
                det.visibility = View.VISIBLE
            }
        }

        cListener = OnClickListener { v: View ->
            val p = partidos!![v.tag as Int]
            // getFichaUrl returns null or an empty string when the league has no urlSeguimientos,
            // and then nothing opens.
            val url = getFichaUrl(p!!)
            if (!isNullorEmpty(url)) {
                val cWFragment = CustomWebViewFragment()
                val bundle = bundleString(cWFragment, "url", addUrlParams(ctx, url))
                val args = bundleBoolean(bundle, "hideTopBar", true)
                MainActivity.setMainFragment(args, "homeTertiaryDetail")
            }
        }

        // Opens the NFL match page: the "url_nflmam" config plus idpartido, where the id is the
        // row tag set to idFC in drawPartidoSoccer. Nothing opens when the config is empty.
        listenerNFL = OnClickListener { v: View ->
            val baseUrl = Utils.getDataManager(ctx).getConfig("url_nflmam")
            if (!isNullorEmpty(baseUrl)) {
                val id = v.tag.toString()
                val url = "$baseUrl?idpartido=$id${Utils.getParametrosFichaWeb(ctx)}"
                val cWFragment = CustomWebViewFragment()
                val bundle = bundleString(cWFragment, "url", addUrlParams(ctx, url))
                val args = bundleBoolean(bundle, "hideTopBar", true)
                MainActivity.setMainFragment(args, "homeTertiary")
            }
        }

        // Same as the NFL listener but with the "url_mlbmam" config, and the URL is built without
        // checking that the config is empty.
        listenerMLB = OnClickListener { v: View ->
            val baseUrl = Utils.getDataManager(ctx).getConfig("url_mlbmam")
            val id = v.tag.toString()
            val url = "$baseUrl?idpartido=$id${Utils.getParametrosFichaWeb(ctx)}"
            val cWFragment = CustomWebViewFragment()
            val bundle = bundleString(cWFragment, "url", addUrlParams(ctx, url))
            val args = bundleBoolean(bundle, "hideTopBar", true)
            MainActivity.setMainFragment(args, "homeTertiary")
        }

        // Opens DialogAlerta for the match at the position stored in the alert icon's tag, passing
        // any alert already saved for that match.
        alertaListener = OnClickListener { v: View ->
            val viewId = v.tag as Int
            val dialog = DialogAlerta()
            // If the list has shrunk below the tagged index, an empty PartidoMX is passed instead
            // of reading past the end.
            val p = if (partidos!!.size > viewId) partidos!![viewId]!! else PartidoMX()
            dialog.setPartido(p)
            dialog.setAlertConfig(PushNotification.getAlertaPartido(p.idFC))
            // When the dialog changes the alert, rebinding every row redraws the alert icon from
            // PushNotification.
            val listener = object : RefreshListener {
                override fun onRefresh() {
                    notifyDataSetChanged()
                }

                override fun onRefreshComplete() {}
            }
            dialog.setCaller(listener)
            dialog.setStyle(DialogFragment.STYLE_NO_FRAME, 0)
            dialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0)
            val instance = MainActivity.getInstance()!!
            dialog.show(instance.supportFragmentManager, null)
        }

        val id = Utils.getDataManager(ctx).getConfig("pn_id_disp")
        // Alert icons are offered only when the "pn_id_disp" config is non-empty.
        alertCapable = !isNullorEmpty(id)
        jornadaName = ""
        count = 1
        // Builds the first page from the database. Because onStart is still true, this call also
        // starts polling with the short delay.
        refresh(false)
    }

    /**
     * Inserts one viewType 1 row into partidos. It does nothing when the user profile or
     * connectivity rules out ads, when adConfig has no url, or when the list is empty.
     */
    private fun addAdvertisementItem() {
        if (ctx != null && !(showAdsByUserProfile(ctx, 2) && Connectivity.isOnline(ctx))) {
            Log.e(TAG, "Anuncios PerfilSuscriptor: NO Muestra anuncio EMEGERGENTE!")
            return
        }
        var pos: Int
        if (!isNullorEmpty(adConfig?.url)) {
            if (!isNullorEmptyList(partidos)) {
                pos = partidos!!.size
                when (type) {
                    TYPE_DATE -> {
                        // For example, with 6 rows and the header shown, the ad goes to index 4,
                        // after the header and three matches. Without the header it goes to index
                        // 3. With 3 or fewer rows it is appended.
                        pos = if (partidos!!.size > 3) if (showControls) 4 else 3 else partidos!!.size
                        partidos!!.add(pos, getPartidoAd())
                    }

                    TYPE_JORNADA -> {
                        // Place the ad before the first day separator after the second item
                        for (i in 2 until partidos!!.size) {
                            if (partidos!![i]!!.viewType == 2) {
                                pos = i
                                break
                            }
                        }
                        // If no separator exists from index 2 on, pos keeps the list size and the
                        // ad is appended at the end.
                        partidos!!.add(pos, getPartidoAd())
                    }

                    else -> {
                        // Same placement rule as the TYPE_JORNADA branch.
                        for (i in 2 until partidos!!.size) {
                            if (partidos!![i]!!.viewType == 2) {
                                pos = i
                                break
                            }
                        }
                        partidos!!.add(pos, getPartidoAd())
                    }
                }
            }
        }
    }

    /**
     * Fills container with one inflated row per detallePartido entry, clearing it first so that
     * repeated binds do not stack rows.
     */
    private fun addDetail(container: LinearLayout?, pos: Int) {
        if (container != null) {
            val details = partidos!![pos]!!.detallePartido
            container.removeAllViews()
            for (i in details!!.indices) {
                val detail = details[i]
                val child = inflater.inflate(R.layout.listelement_partidodetalle, container, false) as RelativeLayout
                // A tipo of "L" (any case) puts the name and icon on the home side; every other
                // tipo uses the visitor side.
                if ("L".equals(detail!!.tipo, ignoreCase = true)) {
                    val txt = child.findViewById<TextView>(R.id.PartidoDetalle_txt_local)
                    txt.text = detail.nombre
                    val icon = child.findViewById<ImageView>(R.id.PartidoDetalle_img_iconlocal)
                    // icono must parse as an Int; it selects a drawable through
                    // Utils.getDetalleIcon.
                    icon.setImageResource(Utils.getDetalleIcon(detail.icono!!.toInt()))
                } else {
                    val txt = child.findViewById<TextView>(R.id.PartidoDetalle_txt_visitante)
                    txt.text = detail.nombre
                    val icon = child.findViewById<ImageView>(R.id.PartidoDetalle_img_iconvisitante)
                    icon.setImageResource(Utils.getDetalleIcon(detail.icono!!.toInt()))
                }
                val min = child.findViewById<TextView>(R.id.PartidoDetalle_txt_minuto)
                // The minute is shown with an apostrophe, so "45" appears as 45'.
                min.text = detail.minuto + "'"
                container.addView(child)
            }
        }
    }

    /**
     * Each time dia differs, ignoring case, from the last day seen, a viewType 2 row carrying that
     * dia is inserted at the current index. The next index then holds the original item again,
     * whose day already matches, so it gets no second separator. The list size is read again on
     * every pass.
     */
    private fun addSeparators() {
        var day = ""
        var i = 0
        // For example, days [d1, d1, d2] become [S(d1), d1, d1, S(d2), d2], where S is a separator
        // row.
        while (i < partidos!!.size) {
            if (!day.equals(partidos!![i]!!.dia, ignoreCase = true)) {
                val p = PartidoMX()
                p.viewType = 2
                p.dia = partidos!![i]!!.dia
                partidos!!.add(i, p)
                day = p.dia!!
            }
            i++
        }
    }

    /**
     * Fills the ad row's LinearLayout. It uses AdvertisementNexus when adConfig has placements and
     * the legacy flag is off, and a WebView Advertisement otherwise.
     */
    private fun buildAdvertisement(container: ViewGroup?) {
        if (container?.context != null) {
            // The profile and connectivity check runs only when the container has a context.
            if (!showAdsByUserProfile(container.context, 2) || !Connectivity.isOnline(ctx)) {
                Log.e(TAG, "Anuncios PerfilSuscriptor: NO Muestra anuncio EMEGERGENTE!")
                return
            }
        }

        val ll = container as LinearLayout?
        ll!!.removeAllViews()

        val dbm = Utils.getDataManager(ll.context)

        if (adConfig != null) {
            if (adConfig.hasPlacements() && !useAdLegacy) {
                adConfig.setOpenExBrowser(dbm.getConfig("ad_open_browser"))
                val adNexus = AdvertisementNexus.getInstance(ll.context, adConfig)
                adNexus.setAdvertisementListener(object : AdvertisementNexus.AdvertisementListener {
                    override fun onAdLoaded(nexus: AdvertisementNexus?) {
                        Log.d(TAG, "onAdLoaded() AdvertisementNexus rendered as nexus. id:" + nexus?.id)
                    }

                    override fun onAdFailed() {
                        Log.e(TAG, "onAdFailed() AdvertisementNexus rendered as nexus.")
                        // A failed nexus ad collapses the row to zero height, so it takes no space
                        // in the list.
                        ll.layoutParams.height = 0
                    }
                })
                // The row height is set up front from the nexus' own height for parentWidth.
                val adHeight = adNexus.getAdHeight(parentWidth)
                ll.layoutParams.height = adHeight
                ll.addView(adNexus)
            } else {
                ll.removeAllViews()
                val ctx = ll.context
                val density = Screen.getDensidad(ctx)
                // Width and height are converted from pixels to density-independent units before
                // Utils.processAdUrl puts them into the ad URL.
                val width = (parentWidth / density).toInt()
                val height = (Screen.getHeight(ctx) / density).toInt()
                val url = Utils.processAdUrl(ctx, adConfig.url, width, height, "portada", null)
                val ignoredDomains = Utils.getDataManager(ctx).getConfig("ignore_domains")
                val customWebViewClient = CustomWebViewClient()
                val ad = Advertisement.getInstance(ctx, url, adConfig, this, ignoredDomains, false, customWebViewClient)
                // The legacy row starts at zero height; refreshView later gives it the height that
                // matches the ad's HTML size.
                ll.layoutParams.height = 0
                ll.addView(ad)
            }
        }
    }

    private fun buildScore(p: Partido): String {
        // For example, mL "2" and mV "1" give " 2 - 1 ", and an empty mL gives " VS ".
        return if (isNullorEmpty(p.mL)) " VS " else " " + p.mL + " - " + p.mV + " "
    }

    /**
     * Parses the XML at url into new matches, saves them through savePartidos, then refreshes from
     * the database on the main thread. When deleteOldData is set, the visible list is emptied
     * first.
     */
    private fun download(url: String, deleteOldData: Boolean) {
        if (deleteOldData && partidos != null) {
            partidos!!.clear()
            count = 1
            // Setting count to 1 before notifying leaves only the fallback row while the download
            // runs.
            notifyDataSetChanged()
        }

        CoroutineScope(Dispatchers.IO).launch {
            val partidosNew: ArrayList<Partido> = ArrayList()
            // JornadaMXContentHandler appends the parsed matches to partidosNew, which is then
            // handed to savePartidos.
            Net.downloadSyncXML(url, Xml.Encoding.UTF_8, JornadaMXContentHandler(partidosNew as MutableList<Partido?>))
            Utils.getDataManager(ctx).savePartidos(partidosNew)

            withContext(Dispatchers.Main) {
                if (partidos != null) {
                    // A negative position means ids was empty earlier; ids and position are read
                    // again now that the download may have added data.
                    if (position < 0) {
                        getIds(initial)
                        position = getInitialPosition()
                    }
                    // Nothing is redrawn when partidos is null.
                    refresh(false)
                }
            }
        }
    }

    /**
     * Binds the viewType 3 header. Date pages show the readable date; round pages show jornadaName
     * in white with the calendar arrows and round background. The nav buttons are then wired and
     * their visibility checked.
     */
    private fun drawHeader(vh: ViewHolder, p: Partido?) {
        // The header row itself is not clickable; a recycled view could otherwise keep a match
        // listener.
        if (vh.parent != null) vh.parent!!.setOnClickListener(null)
        if (type == TYPE_DATE) {
            if (!isNullorEmpty(p!!.dia)) {
                if (vh.btnLeyenda != null) vh.btnLeyenda!!.text = Utils.getReadableDate(p.dia!!)
            }
        } else {
            if (!isNullorEmpty(p!!.jornada)) {
                if (vh.btnLeyenda != null) {
                    vh.btnLeyenda!!.text = jornadaName
                    vh.btnLeyenda!!.setTextColor(Color.WHITE)
                }
            }
            if (vh.btnNavLeft != null) vh.btnNavLeft!!.setBackgroundResource(R.drawable.flecha_izq_calendario)
            if (vh.btnNavRight != null) vh.btnNavRight!!.setBackgroundResource(R.drawable.flecha_der_calendario)
            if (vh.parent != null) vh.parent!!.setBackgroundResource(R.color.CalendarCifras_jornada_fondo)
        }

        getSubButtons(vh)
        validateNavigation()
    }

    /**
     * Adds the league-specific parts of a soccer-type match. It chooses, in this order: the
     * quarter table for a live match in a type 3 league, the MLB page, or the follow-up page for a
     * live match when the league has urlSeguimientos.
     */
    private fun drawPartidoSoccer(vh: ViewHolder, p: Partido, pos: Int) {
        val ps = p as PartidoSoccer
        vh.lytDetalleNFL?.visibility = View.GONE
        // The row tag is set to idFC here so the NFL and MLB listeners can read the match id from
        // it.
        if (vh.parent != null) vh.parent!!.tag = ps.idFC
        vh.parent?.setOnClickListener(null)
        // Status "1" or "2" counts as playing here and in drawScore.
        val playing = "1" == ps.estatus || "2" == ps.estatus
        var hasCronica = false
        val liga = this.liga
        if (liga != null && isNumeric(liga.tipo) && liga.tipo!!.toInt() == 3 && playing) {
            vh.lytDetalleNFL?.visibility = View.VISIBLE
            vh.txtEquipoL?.text = ps.lc
            vh.txtEquipoV?.text = ps.vc
            // Utils.getScore returns a pair; index 1 goes to the home column and index 0 to the
            // visitor column, for each quarter and for extra time.
            var score = Utils.getScore(ps.q1)
            vh.txtQ1L?.text = score[1]
            vh.txtQ1V?.text = score[0]
            score = Utils.getScore(ps.q2)
            vh.txtQ2L?.text = score[1]
            vh.txtQ2V?.text = score[0]
            score = Utils.getScore(ps.q3)
            vh.txtQ3L?.text = score[1]
            vh.txtQ3V?.text = score[0]
            score = Utils.getScore(ps.q4)
            vh.txtQ4L?.text = score[1]
            vh.txtQ4V?.text = score[0]
            score = Utils.getScore(ps.tiempoExtra)
            vh.txtTEL?.text = score[1]
            vh.txtTEV?.text = score[0]
            vh.parent?.setOnClickListener(listenerNFL)
        } else if (ps.isMlb) {
            vh.parent?.setOnClickListener(listenerMLB)
            hasCronica = true
        } else if (!isNullorEmpty(liga?.urlSeguimientos) && playing) {
            vh.parent?.setOnClickListener(cListener)
            // The tag is replaced with the list position, because cListener looks the match up by
            // index.
            vh.parent?.tag = pos
            hasCronica = true
        }

        if (hasCronica) {
            vh.imgArrow?.visibility = View.VISIBLE
        }
    }

    /**
     * Binds a viewType 4 score row: score text, team names, time, alert icon, follow-up and detail
     * areas, team icons, and then the soccer-specific parts.
     */
    private fun drawScore(vh: ViewHolder, pos: Int) {
        val p = partidos!![pos]!!
        // The alert icon appears only when the device has a push id, the match's a flag is "1",
        // and its status is not "2".
        val isAlert = alertCapable && "1" == p.a && !"2".equals(p.estatus, ignoreCase = true)
        val playing = "1" == p.estatus || "2" == p.estatus
        val s = buildScore(p)
        // The position tag on the row is what dListener reads to know which match to expand.
        if (vh.parent != null) vh.parent!!.tag = pos
        vh.rlyDetalle?.setOnClickListener(dListener)

        if (isAlert) {
            vh.imgAlerta?.visibility = View.VISIBLE
            vh.imgAlerta?.tag = pos
            vh.imgAlerta?.setOnClickListener(alertaListener)
            vh.imgAlerta?.setImageDrawable(if (PushNotification.getAlertaPartido(p.idFC) != null) iconAlertaOn else iconAlertaOff)
        } else vh.imgAlerta?.visibility = View.INVISIBLE

        // Only a PartidoMX that is playing gets the follow-up links and the detail toggle. The
        // toggle stays hidden when the match has no detail entries.
        if (p is PartidoMX && playing) {
            vh.rlyCronica?.visibility = View.VISIBLE
            vh.rlyCronica?.tag = pos
            vh.rlyCronica?.setOnClickListener(cListener)
            vh.rlyMain?.tag = pos
            vh.rlyMain?.setOnClickListener(cListener)
            vh.rlyDetalle?.visibility = if (p.detallePartido!!.isEmpty()) View.GONE else View.VISIBLE
        } else {
            vh.rlyCronica?.setOnClickListener(null)
            vh.rlyCronica?.visibility = View.GONE
            vh.rlyDetalle?.visibility = View.GONE
        }

        vh.txtVS?.text = s
        vh.txtLocal?.text = p.l
        vh.txtVisitante?.text = p.v
        vh.txtTiempo?.text = p.tiempo

        // The expanded state comes from sparseStatus, not from the recycled view, so each bind
        // redraws the panel to match that position's stored state.
        if (sparseStatus[pos, false]) {
            vh.imgVerDetalle?.setImageResource(R.drawable.flecha_ver_detalle_up)
            addDetail(vh.lytCronicaDetalle, pos)
            vh.lytCronicaDetalle?.visibility = View.VISIBLE
        } else {
            vh.imgVerDetalle?.setImageResource(R.drawable.flecha_ver_detalle_dn)
            vh.lytCronicaDetalle?.visibility = View.GONE
        }

        // If the match has no icon path, the "pathicons" config is used as the prefix for imgL and
        // imgV.
        var path = p.path
        if (path == null) path = Utils.getDataManager(ctx).getConfig("pathicons")
        loadImage(vh.imgIconLeft, path + p.imgL, "0", 0, 0, false, true)
        vh.imgIconLeft?.maxWidth = proportion
        vh.imgIconLeft?.minimumWidth = proportion
        loadImage(vh.imgIconRight, path + p.imgV, "0", 0, 0, false, true)
        vh.imgIconRight?.maxWidth = proportion
        vh.imgIconRight?.minimumWidth = proportion

        if (p is PartidoSoccer) {
            drawPartidoSoccer(vh, p, pos)
        } else {
            vh.parent?.setOnClickListener(null)
            vh.imgArrow?.visibility = View.INVISIBLE
        }
    }

    /**
     * Builds the follow-up URL from the league's urlSeguimientos plus query parameters for the
     * match; it returns the league value unchanged when that value is null or empty.
     */
    private fun getFichaUrl(p: Partido): String? {
        var url = liga?.urlSeguimientos
        val temporada = liga?.temporada
        if (!isNullorEmpty(url)) {
            // The separator depends on whether a query already exists: "base" becomes
            // "base?idpartido=7", and "base?x=1" becomes "base?x=1&idpartido=7".
            url += (if (url!!.contains("?")) "&" else "?") + "idpartido=" + p.idFC

            if (!isNullorEmpty(p.idMM)) {
                url = "$url&idmxm=${p.idMM}"
            }

            if ("1".equals(p.estatus, ignoreCase = true)) {
                // enviamxm=1 is added only when the status is "1".
                url = "$url&enviamxm=1"
            }

            if (!isNullorEmpty(p.c)) {
                url = "$url&idcronica=${p.c}"
            }

            if (!isNullorEmpty(temporada)) {
                url = "$url&temporada=$temporada"
            }
        }

        return url
    }

    /**
     * Loads the page keys for the current type and stores row as the fallback key init.
     */
    private fun getIds(row: String) {
        when (type) {
            TYPE_DATE -> {
                // Dates are queried with ligaID as given, while refresh maps "FMF" to "MX" for its
                // own queries.
                ids = dbm.getPartidoFechas(ligaID)!!.toTypedArray()
                init = row
            }
            TYPE_JORNADA -> {
                ids = dbm.getJornadasDAO().jornadaIDs.toTypedArray()
                init = row
            }
            else -> {
                ids = dbm.getJornadasDAO().jornadaIDs.toTypedArray()
                init = row
            }
        }
    }

    /**
     * Finds the index of init in ids. Date paging with controls takes the first id that is not
     * lexicographically less than init; all other modes require an exact match. If nothing is
     * found, the last index is used.
     */
    private fun getInitialPosition(): Int {
        var result = -1
        // For example, ids ["a", "c", "e"] with init "b" gives 1 in date mode with controls, and
        // gives 2 (the last index) when an exact match is required.
        if (showControls && type != TYPE_JORNADA) {
            for (i in ids.indices) {
                if (ids[i].compareTo(init) >= 0) {
                    result = i
                    break
                }
            }
        } else {
            for (i in ids.indices) {
                if (ids[i].compareTo(init) == 0) {
                    result = i
                    break
                }
            }
        }

        if (result < 0) {
            // With an empty ids this yields -1, which the rest of the adapter treats as "use
            // init".
            result = ids.size - 1
        }

        return result
    }

    /**
     * Creates an empty row whose viewType 1 makes onCreateViewHolder build an ad container.
     */
    private fun getPartidoAd(): PartidoMX {
        val adPartido = PartidoMX()
        adPartido.viewType = 1
        return adPartido
    }

    private fun getSubButtons(vh: ViewHolder) {
        subOptions = arrayOfNulls(2)
        subOptions[0] = vh.btnNavLeft
        subOptions[1] = vh.btnNavRight

        // The button's tag, parsed as an Int, is the direction passed to executeNavigation.
        val navigationListener = OnClickListener { view: View ->
            executeNavigation(view.tag.toString().toInt())
            validateNavigation()
        }

        for (view in subOptions) {
            view?.setOnClickListener(navigationListener)
        }
    }

    /**
     * Polls only while the shown round equals the "jornadaactiva" config, and otherwise cancels
     * any timer. Both branches synchronize on the MainActivity instance.
     */
    private fun scheduleTimerTask(delay: Boolean) {
        if (!isNullorEmpty(jornada) && jornada.equals(Utils.getDataManager(ctx).getConfig("jornadaactiva"), ignoreCase = true)) {
            val instance = MainActivity.getInstance()!!
            synchronized(instance) {
                timer = Timer()
                // The first run comes after 500 ms when delay is true and after 30 s otherwise;
                // later runs come every 60 s. run executes on the Timer's thread.
                timer!!.scheduleAtFixedRate(object : TimerTask() {
                    override fun run() {
                        val header = Utils.getDataManager(ctx).getJornadaHeader(Utils.getDataManager(ctx).getConfig("jornadaactiva"))
                        var url = ""
                        if (header != null) {
                            url = header.url ?: ""
                        }

                        // deleteOldData is false, so the shown rows stay until the downloaded data
                        // is reloaded.
                        download(url, false)

                        // Once the page shows a different round from the active one, polling
                        // stops.
                        if (isNullorEmpty(jornada) || jornada.equals(Utils.getDataManager(ctx).getConfig("jornadaactiva"), ignoreCase = true)) {
                            //Do nothing
                        } else stopTimer()

                        // After stopTimer has cleared timer, the task also cancels itself.
                        if (timer == null) cancel()
                    }
                }, if (delay) 500L else 30000L, 60000L)
            }
        } else {
            val instance = MainActivity.getInstance()!!
            synchronized(instance) {
                if (timer != null) timer!!.cancel()
                timer = null
            }
        }
    }

    /**
     * Hides the back arrow on the first page and the forward arrow on the last page.
     */
    private fun validateNavigation() {
        if (subOptions[0] != null) subOptions[0]!!.visibility = if (getActualPosition() == 0) View.INVISIBLE else View.VISIBLE
        if (subOptions[1] != null) subOptions[1]!!.visibility = if (getActualPosition() >= getMaxPosition()) View.INVISIBLE else View.VISIBLE
    }

    /**
     * Any move clears sparseStatus, because the stored positions belong to the previous list.
     */
    override fun executeNavigation(direction: Int) {
        sparseStatus.clear()
        // 0 moves back, 1 moves forward
        when (direction) {
            // Position is clamped: at 0 (or -1) going back leaves it unchanged, and at
            // getMaxPosition going forward leaves it unchanged.
            0 -> position -= if (position <= 0) 0 else 1
            1 -> position += if (position >= getMaxPosition()) 0 else 1
        }
        refresh(false)
    }

    /**
     * Equals -1 when ids is empty.
     */
    override fun getMaxPosition(): Int {
        return ids.size - 1
    }

    override fun getActualPosition(): Int {
        return position
    }

    /**
     * Id of the page at the current position.
     */
    val initialInput: String
        get() = ids[position]

    /**
     * Each item's id is its list position.
     */
    override fun getItemId(index: Int): Long {
        return index.toLong()
    }

    /**
     * Positions past the list end return 0, which onCreateViewHolder maps to the "not available"
     * text row.
     */
    override fun getItemViewType(pos: Int): Int {
        var type = 0
        if (partidos!!.size > pos) {
            val p = partidos!![pos]
            type = p!!.viewType
        }
        return type
    }

    /**
     * Inflates a layout chosen by viewType. Every type uses the same ViewHolder, whose lookups
     * stay null for views the layout lacks.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val holder: ViewHolder
        val view: View
        when (viewType) {
            // match score row
            4 -> {
                view = inflater.inflate(R.layout.listelement_marcadores, parent, false)
                holder = ViewHolder(view)
            }
            // day separator
            2 -> {
                view = inflater.inflate(R.layout.listelement_separatormarcadores, parent, false)
                holder = ViewHolder(view)
            }
            // navigation header
            3 -> {
                view = inflater.inflate(R.layout.header_marcador, parent, false)
                holder = ViewHolder(view)
            }
            // advertisement container
            1 -> {
                // The ad row is a bare LinearLayout so buildAdvertisement can add either ad view
                // to it; ViewHolder stores it as parent.
                val parentLayout = LinearLayout(parent.context)
                val lp = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
                parentLayout.layoutParams = lp
                holder = ViewHolder(parentLayout)
            }
            else -> {
                // Used for viewType 0, which is the single row shown when the list is empty.
                holder = ViewHolder(getTextView(ctx, "Información de marcadores no disponible.", Color.WHITE))
            }
        }
        return holder
    }

    /**
     * Binds only positions inside a non-empty list; the fallback text row needs no binding.
     */
    override fun onBindViewHolder(vh: ViewHolder, pos: Int) {
        if (!isNullorEmptyList(partidos) && partidos!!.size > pos) {
            val p = partidos!![pos]
            when (getItemViewType(pos)) {
                4 -> drawScore(vh, pos)
                2 -> {
                    if (vh.separador != null) vh.separador!!.text = Utils.getReadableDate(p!!.dia!!)
                }
                3 -> drawHeader(vh, p)
                1 -> buildAdvertisement(vh.parent)
            }
        }
    }

    override fun getItemCount(): Int {
        return count
    }

    /**
     * With fullRefresh false, rebuilds partidos from the database for the current page:
     * separators, header, and ad, in that order. With fullRefresh true, it downloads the page's
     * round XML instead, which then leads back to refresh(false). In both cases count is reset and
     * all rows are redrawn.
     */
    fun refresh(fullRefresh: Boolean) {
        dbm = Utils.getDataManager(ctx)
        // The league id "FMF", in any case, is queried as "MX".
        val id = if ("FMF".equals(ligaID, ignoreCase = true)) "MX" else ligaID
        liga = dbm.getLiga(id)
        var urlHeader = ""

        if (fullRefresh) {
            when (type) {
                TYPE_DATE -> {
                    var date = init
                    if (position >= 0) date = ids[position]
                    val partidosDownload = dbm.getPartidosByDate(date, id)
                    // The round to download is that of the first stored match for the page; when
                    // none is stored, the "jornadaactiva" config is used.
                    var jornadaID = if (isNullorEmptyList(partidosDownload)) Utils.getDataManager(ctx).getConfig("jornadaactiva") else partidosDownload!![0]!!.jornada
                    val jornadaHeader = dbm.getJornadaHeader(jornadaID)
                    if (jornadaHeader != null) urlHeader = jornadaHeader.url ?: ""
                    download(urlHeader, true)
                }
                TYPE_JORNADA -> {
                    var row = init
                    if (position >= 0) row = ids[position]
                    val partidosDownload = dbm.getPartidosByJornada(id, row)
                    var jornadaID = if (isNullorEmptyList(partidosDownload)) Utils.getDataManager(ctx).getConfig("jornadaactiva") else partidosDownload!![0]!!.jornada
                    val jornadaHeader = dbm.getJornadaHeader(jornadaID)
                    if (jornadaHeader != null) urlHeader = jornadaHeader.url ?: ""
                    download(urlHeader, true)
                }
            }
        } else {
            var name = ""

            when (type) {
                TYPE_DATE -> {
                    var date = init
                    if (position >= 0) date = ids[position]

                    partidos = dbm.getPartidosByDate(date, id) as MutableList<Partido?>?
                    if (partidos != null && partidos!!.isNotEmpty()) {
                        // Date pages set the shared round used by polling, but they leave
                        // jornadaName and the separators unchanged.
                        jornada = partidos!![0]!!.jornada
                    }
                }
                TYPE_JORNADA -> {
                    var row = init
                    if (position >= 0) row = ids[position]
                    partidos = Utils.getDataManager(ctx).getPartidosByJornada(id, row) as MutableList<Partido?>?

                    if (!isNullorEmptyList(partidos)) {
                        jornada = partidos!![0]!!.jornada
                        val jornadaHeader = Utils.getDataManager(ctx).getJornadaHeader(jornada)

                        if (jornadaHeader != null) {
                            name = jornadaHeader.nombre ?: ""
                        }

                        jornadaName = name
                    }

                    // Separators are added before the header and the ad, so the header and ad are
                    // not split by day and the ad search can find separators.
                    addSeparators()
                }
                else -> {
                    var row = init
                    if (position >= 0) row = ids[position]
                    partidos = Utils.getDataManager(ctx).getPartidosByJornada(id, row) as MutableList<Partido?>?

                    if (!isNullorEmptyList(partidos)) {
                        jornada = partidos!![0]!!.jornada
                        val jornadaHeader = Utils.getDataManager(ctx).getJornadaHeader(jornada)

                        if (jornadaHeader != null) {
                            name = jornadaHeader.nombre ?: ""
                        }

                        jornadaName = name
                    }

                    addSeparators()
                }
            }

            if (showControls) {
                // On round pages index 0 is the first separator, so the header copies its day and
                // round from index 1, the first match.
                if (partidos!!.size > if (type == TYPE_JORNADA) 1 else 0) {
                    val header = PartidoMX()
                    header.dia = partidos!![if (type == TYPE_JORNADA) 1 else 0]!!.dia
                    header.jornada = partidos!![if (type == TYPE_JORNADA) 1 else 0]!!.jornada
                    diaActual = header.dia
                    header.viewType = 3
                    partidos!!.add(0, header)
                }
            }

            // Polling starts only on the first rebuild; later calls rely on the running timer or
            // on startTimer.
            if (onStart) startTimer(true)
            // A fresh list is read from the database on every call, so each rebuild gets exactly
            // one ad row.
            addAdvertisementItem()

            onStart = false
        }

        // count is never 0: an empty or null list gives 1, leaving room for the fallback row.
        val size = if (isNullorEmptyList(partidos)) 1 else partidos!!.size
        count = size

        notifyDataSetChanged()
    }

    override fun onADSuccess(advertisement: BaseAdvertisement) {}

    override fun refreshView(ad: BaseAdvertisement) {
        // The height keeps the ad's HTML aspect ratio at parentWidth; for example, a 320×50 ad in
        // 1080 px gives 1080 × 0.15625 = 168.75, truncated to 168.
        val height = (parentWidth * (ad.htmlHeight.toDouble() / ad.htmlWidth)).toInt()
        val container = ad.view.parent as ViewGroup?

        if (container != null) {
            container.layoutParams.height = height
            val adView = ad as Advertisement
            adView.layoutParams.height = height
            container.requestLayout()
            ad.setDimens(parentWidth, height)
        }
    }

    /**
     * Cancels any existing timer first, so the adapter holds at most one timer at a time.
     */
    fun startTimer(executeNow: Boolean) {
        stopTimer()
        scheduleTimerTask(executeNow)
    }

    fun stopTimer() {
        if (timer != null) {
            timer!!.cancel()
            timer = null
        }
    }

    /**
     * One holder for all row layouts. Each field is null when the inflated layout has no view with
     * that id, which is why every bind uses safe calls.
     */
    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val rlyMain: RelativeLayout?
        val txtVS: TextView?
        val imgIconLeft: ImageView?
        val imgIconRight: ImageView?
        val imgArrow: ImageView?
        val txtLocal: TextView?
        val txtVisitante: TextView?
        val txtTiempo: TextView?
        val imgAlerta: ImageView?
        val lytDetalleCronica: LinearLayout?
        val rlyDetalle: RelativeLayout?
        val imgVerDetalle: ImageView?
        val rlyCronica: RelativeLayout?
        val txtCronica: TextView?
        val imgFlechaCronica: ImageView?
        val lytCronicaDetalle: LinearLayout?
        val lytDetalleNFL: LinearLayout?
        val txtEquipoL: TextView?
        val txtQ1L: TextView?
        val txtQ2L: TextView?
        val txtQ3L: TextView?
        val txtQ4L: TextView?
        val txtTEL: TextView?
        val txtEquipoV: TextView?
        val txtQ1V: TextView?
        val txtQ2V: TextView?
        val txtQ3V: TextView?
        val txtQ4V: TextView?
        val txtTEV: TextView?
        private val imgArrowNFL: ImageView?
        val btnNavLeft: Button?
        val btnLeyenda: Button?
        val btnNavRight: Button?
        val separador: TextView?
        var parent: ViewGroup? = null

        init {
            rlyMain = v.findViewById(R.id.Marcador_lyt_main)
            txtVS = v.findViewById(R.id.Marcador_txt_vs)
            imgIconLeft = v.findViewById(R.id.Marcador_img_icnleft)
            imgIconRight = v.findViewById(R.id.Marcador_img_icnright)
            imgArrow = v.findViewById(R.id.Marcador_img_arrow)
            txtLocal = v.findViewById(R.id.Marcador_txt_local)
            txtVisitante = v.findViewById(R.id.Marcador_txt_visitante)
            txtTiempo = v.findViewById(R.id.Marcador_txt_time)
            imgAlerta = v.findViewById(R.id.Marcador_img_alerta)
            lytDetalleCronica = v.findViewById(R.id.Marcador_detalle_cronica)
            rlyDetalle = v.findViewById(R.id.Marcador_detalle)
            imgVerDetalle = v.findViewById(R.id.Marcador_img_verdetalle)
            rlyCronica = v.findViewById(R.id.Marcador_cronica)
            txtCronica = v.findViewById(R.id.Marcador_txt_cronica)
            imgFlechaCronica = v.findViewById(R.id.Marcador_flecha_cronica)
            lytCronicaDetalle = v.findViewById(R.id.Marcador_cronica_detalle)
            lytDetalleNFL = v.findViewById(R.id.Marcador_lyt_detallenfl)
            txtEquipoL = v.findViewById(R.id.Marcador_txt_equipoL)
            txtQ1L = v.findViewById(R.id.Marcador_txt_q1L)
            txtQ2L = v.findViewById(R.id.Marcador_txt_q2L)
            txtQ3L = v.findViewById(R.id.Marcador_txt_q3L)
            txtQ4L = v.findViewById(R.id.Marcador_txt_q4L)
            txtTEL = v.findViewById(R.id.Marcador_txt_teL)
            txtEquipoV = v.findViewById(R.id.Marcador_txt_equipoV)
            txtQ1V = v.findViewById(R.id.Marcador_txt_q1V)
            txtQ2V = v.findViewById(R.id.Marcador_txt_q2V)
            txtQ3V = v.findViewById(R.id.Marcador_txt_q3V)
            txtQ4V = v.findViewById(R.id.Marcador_txt_q4V)
            txtTEV = v.findViewById(R.id.Marcador_txt_teV)
            imgArrowNFL = v.findViewById(R.id.Marcador_img_arrownfl)
            btnNavLeft = v.findViewById(R.id.MarcadorCifras_btn_left)
            btnLeyenda = v.findViewById(R.id.MarcadorCifras_btn_leyenda)
            btnNavRight = v.findViewById(R.id.MarcadorCifras_btn_right)
            separador = v.findViewById(R.id.Groupseparator_txt_name)
            // parent is set only when the root is a ViewGroup; drawScore, drawHeader and
            // buildAdvertisement use it for tags, listeners, background and the ad container.
            if (v is ViewGroup) {
                parent = v
            }
        }
    }

    companion object {
        const val TYPE_DATE = 100
        const val TYPE_JORNADA = 200
        /**
         * Round of the page shown most recently, shared by every instance of this adapter; the
         * polling timer compares it with the "jornadaactiva" config.
         */
        private var jornada: String? = null
        private const val TAG = "PartidosMXAdapter"
    }
}
