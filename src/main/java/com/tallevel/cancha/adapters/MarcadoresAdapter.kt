/*
 * Shows the football scores for one selected date in a RecyclerView. Each league has a separator
 * row that can be collapsed, and each match row can be expanded to show its details. The data
 * flows in order: getFechas loads the date ids, getInitialPosition picks the starting index, and
 * refresh loads that date's matches. Next, retrieveLigas groups the matches into ligas,
 * addAdvertisementItem may add an ad row, and buildData flattens everything into data, which the
 * bind methods read. Expanded state is shared through openLigas (by league name) and openDetail
 * (keyed by group*1000+position). While the selected date is the current one, a Timer downloads
 * the active leagues about once a minute.
 */
package com.tallevel.cancha.adapters

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.SparseBooleanArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView

import com.tallevel.cancha.MainActivity
import com.tallevel.cancha.R
import com.tallevel.cancha.clients.CustomWebViewClient
import com.tallevel.cancha.dialogs.DialogAlerta
import com.tallevel.cancha.fcm.PushNotification
import com.tallevel.cancha.fragments.CustomWebViewFragment
import com.tallevel.cancha.interfaces.RefreshListener
import com.tallevel.cancha.objects.Liga
import com.tallevel.cancha.objects.Partido
import com.tallevel.cancha.objects.PartidoDetalle
import com.tallevel.cancha.objects.PartidoMX
import com.tallevel.cancha.objects.PartidoSoccer
import com.tallevel.cancha.utils.DownloadJornadas
import com.tallevel.cancha.utils.DownloadPartidos
import com.tallevel.cancha.utils.FechaComparator
import com.tallevel.cancha.utils.Utils
import com.tallevel.grdroid.ads.ADListener
import com.tallevel.grdroid.ads.AdConfig
import com.tallevel.grdroid.ads.Advertisement
import com.tallevel.grdroid.ads.AdvertisementNexus
import com.tallevel.grdroid.ads.BaseAdvertisement
import com.tallevel.grdroid.interfaces.Navigable
import com.tallevel.grdroid.interfaces.Reloadable
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.utilerias.Connectivity
import com.tallevel.grdroid.utilerias.Screen
import com.tallevel.grdroid.utilerias.Utilities
import com.tallevel.grdroid.utilerias.Utilities.Companion.isNullorEmpty
import com.tallevel.grdroid.utilerias.Utilities.Companion.isNullorEmptyList

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import java.util.HashMap
import java.util.Timer
import java.util.TimerTask

/**
 * ctx must be a FragmentActivity, because the inflater comes from casting it. recyclerWidth is the
 * width in pixels used to size ads. A null openGroups or openDetail falls back to all leagues
 * expanded and no match details open.
 */
class MarcadoresAdapter(
    private val ctx: Context,
    initialInput: String?,
    recyclerWidth:Int,
    openGroups:HashMap<String,Boolean>?,
    openDetail:SparseBooleanArray?):
    RecyclerView.Adapter<MarcadoresAdapter.ViewHolder>(), Navigable, Reloadable,
    RefreshListener, ADListener{

    /**
     * Filled by getFechas and then indexed by datePosition. getFechas must run before
     * getInitialPosition or anything else that reads it.
     */
    private lateinit var ids:Array<String> //Guarda los ids de las fechas
    /**
     * Holds one entry per run of consecutive matches with the same ligaID. Each entry is the
     * shared Liga instance from allLigas, with its partido list replaced. The index of an entry is
     * the group number stored on its match rows.
     */
    var ligas:MutableList<Liga>? = null
        private set
    /**
     * The full league catalog, reloaded on every refresh. getLiga resolves ligaIDs against it, so
     * it must be loaded before retrieveLigas runs.
     */
    private var allLigas:List<Liga>? = null
    /**
     * Width in pixels. It is used for the ad container height and, after dividing by screen
     * density, as the ad request width.
     */
    private val parentWidth:Int
    private val inflater:LayoutInflater?
    private val initialText:String
    /**
     * The flat row list that gets rendered: the header at index 0, then separators, match rows and
     * possibly one ad row.
     */
    private val data:MutableList<Partido> = ArrayList()
    /**
     * Index into ids, clamped by executeNavigation to 0..maxPosition. It is -1 only when there are
     * no dates, and then refresh falls back to initialText.
     */
    private var datePosition = 0
    /**
     * The back and forward buttons of the most recently created header. validateNavigation updates
     * their visibility.
     */
    private var subOptions:Array<AppCompatImageView?>? = null
    private var timer:Timer? = null
    /**
     * Kept so a running download can be stopped before a new one starts, or when the timer is
     * cancelled.
     */
    private var downloadPartidos: DownloadPartidos? = null
    private var downloadJornadas: DownloadJornadas? = null
    private val transparente:Drawable? = Utils.getIcon("transparente")
    /**
     * Expanded state keyed by league name. Leagues that share a name share one entry, and
     * buildData treats a missing name as collapsed.
     */
    val openLigas:HashMap<String,Boolean>
    /**
     * Keys are group*1000+position, so match 5 of liga 2 has key 2005. A key stays unique only
     * while a liga has fewer than 1000 matches.
     */
    val openDetail:SparseBooleanArray
    /**
     * True only when the config value "ad_use_legacy" is exactly "1". It selects the WebView ad
     * path over the AdvertisementNexus placements.
     */
    private val useAdLegacy: Boolean
    private val alertaOn:Drawable?
    private val alertaOff:Drawable?
    private val ligasActivas:MutableList<Liga> = ArrayList()
    /**
     * Time in milliseconds of the last download. A timer tick only downloads again after more than
     * 55 s have passed since this moment.
     */
    private var lastRefresh:Long = 0
    private var rListener:RefreshListener? = null
    /**
     * Set by addActiveLiga when any active liga id contains "MX". It tells the timer to also start
     * DownloadJornadas.
     */
    private var refreshMX = false
    /**
     * True when the config value "pn_id_disp" is non-empty. Only then can match rows show the
     * alert bell.
     */
    private val alertCapable: Boolean
    private val adConfig:AdConfig?



    init{
        // The order matters here. openLigas and adConfig are assigned before the final refresh,
        // because buildData reads openLigas and addAdvertisementItem reads adConfig.
        val dm = Utils.getDataManager(ctx)
        useAdLegacy = "1" == dm.getConfig("ad_use_legacy")
        alertaOn = ContextCompat.getDrawable(ctx,R.drawable.alerta_on)
        alertaOff = ContextCompat.getDrawable(ctx,R.drawable.alerta_off)

        this.parentWidth = recyclerWidth
        inflater = (ctx as FragmentActivity?)?.layoutInflater
        initialText = initialInput ?: ""
        // ids must be loaded first, because getInitialPosition scans it.
        getFechas()
        datePosition = getInitialPosition()
        this.openLigas = openGroups?:getOpenLigasArray()
        if(openDetail != null){
            this.openDetail = openDetail
        }
        else{
            this.openDetail = SparseBooleanArray()
        }
        alertCapable = !Utilities.isNullorEmpty(dm.getConfig("pn_id_disp"))
        adConfig = dm.getAdConfig("calendario",Utils.getIdGrupo(ctx))
        // Builds ligas and data for the starting date, so ligas is non-null once construction
        // ends.
        refresh()
    }

    //Obtiene las fechas
    private fun getFechas(){
        val dm = Utils.getDataManager(ctx)
        // Each !! throws if the marcador filter, its id or the returned date list is null.
        ids = dm.getPartidoFechas(Utils.getMarcadorFilter()!!.id!!)!!.toTypedArray()
    }

    //Obtiene el listado de equipos tomando la fecha correspondiente a la posición
    private fun refresh(){
        allLigas = Utils.getDataManager(ctx).getLigas()
        // When there are no dates (datePosition is -1), the raw initial text is used as the query
        // date.
        val date = if(datePosition >= 0) ids[datePosition] else initialText

        // The steps run in a fixed order: group the matches first, then place the ad item inside
        // the first liga, then flatten. buildData only sees the ad item because it was added
        // beforehand.
        retrieveLigas(Utils.getDataManager(ctx).getPartidosByDate(date,Utils.getMarcadorFilter()!!.id!!)!!)

        addAdvertisementItem()
        buildData()
    }


    /**
     * Groups consecutive matches whose ligaID is equal, ignoring case. For example, ids A,A,B give
     * ligas [A with 2 matches, B with 1]. The input should already be ordered by league. Matches
     * whose ligaID is not in allLigas are dropped along with their run.
     */
    private fun retrieveLigas(parts:List<Partido>) {
        if (ligas != null) ligas!!.clear()
        else ligas = ArrayList()
        ligasActivas.clear()

        refreshMX = false
        var list: MutableList<Partido> = ArrayList()
        // An empty input leaves ligaID "" and list empty, so no liga is added and ligas ends up
        // empty.
        var ligaID = if (parts.isNotEmpty()) parts[0].ligaID else ""
        var archivo = ""
        for (partido in parts) {
            if (ligaID.equals(partido.ligaID, ignoreCase = true))
                list.add(partido)
            else {
                // When the id changes, the finished run is stored under its league. archivo then
                // becomes that league's archivo, so the next league is compared against it.
                val liga = addActiveLiga(archivo,ligaID!!)
                if (liga != null) {
                    archivo = liga.archivo!!
                    liga.partido = list
                    ligas!!.add(liga)
                }
                ligaID = partido.ligaID
                list = ArrayList()
                list.add(partido)
            }
        }
        // Flushes the last run, which the loop never reaches because no later id change follows
        // it.
        if (!isNullorEmptyList(list)){
            val liga = addActiveLiga(archivo,ligaID!!)
            if (liga != null) {
                liga.partido = list
                ligas!!.add(liga)
            }
        }
        notifyDataSetChanged()
    }


    /**
     * Always returns the catalog Liga, or null when the id is unknown. A copy is recorded as
     * active only when its archivo differs (ignoring case) from the previous league's archivo. Two
     * consecutive leagues with the same archivo are therefore downloaded once.
     */
    private fun addActiveLiga(ligaArchivo:String,ligaID:String):Liga?{
        val l = getLiga(ligaID)
        if (l != null && !ligaArchivo.equals(l.archivo,true)){
            if (ligaID.contains("MX")) refreshMX = true
            ligasActivas.add(l.copy())
        }
        return l
    }

    /**
     * A linear search over allLigas, comparing ids while ignoring case. It returns null for a null
     * or unknown id and throws if allLigas was never loaded.
     */
    private fun getLiga(ligaID: String?): Liga? {
        if (ligaID != null)
            for (liga in allLigas!!) {
                if (ligaID.equals(liga.id, ignoreCase = true))
                    return liga
            }
        return null
    }


    //Genera el arreglo para el estado de los grupos
    private fun getOpenLigasArray():HashMap<String,Boolean>{
        // Every league name starts expanded. The !! throws if the data manager returns no league
        // list.
        val result = HashMap<String,Boolean>()
        for (liga in Utils.getDataManager(ctx).getLigas()!!)
            result[liga.nombre!!] = true
        return result
    }

    //Agrega el item de anuncio correspondiente
    private fun addAdvertisementItem() {
        if (Utils.showAdsByUserProfile(ctx, 2) && Connectivity.isOnline(ctx)) {
            if ((useAdLegacy && !isNullorEmpty(adConfig?.url)) ||
                (!useAdLegacy && adConfig != null && adConfig.hasPlacements())) {
                if (!isNullorEmptyList(ligas)) {
                    val item = PartidoMX()
                    item.viewType = ViewHolder.TYPE_AD_SPACE
                    item.ligaID = ""
                    if(!isNullorEmptyList(ligas)) ligas!![0].partido?.add(item)
                }
            }
        } else
            Log.e(TAG, "Anuncios PerfilSuscriptor: NO Muestra anuncio EMEGERGENTE!")
    }

    //Agrega un el segmento de detalle del partido
    private fun addDetail(container:LinearLayout?, detalles:List<PartidoDetalle>?){
        container?.removeAllViews()
        if(detalles != null && container != null)
            for(detalle in detalles){
                val row = inflater?.inflate(R.layout.listelement_partidodetalle,container,false) as RelativeLayout?
                if(detalle?.tipo.equals("L",ignoreCase = true)){
                    row?.findViewById<TextView>(R.id.PartidoDetalle_txt_local)?.text = detalle?.nombre
                    row?.findViewById<ImageView>(R.id.PartidoDetalle_img_iconlocal)?.setImageResource(Utils.getDetalleIcon(detalle!!.icono!!.toInt()))
                }else{
                    row?.findViewById<TextView>(R.id.PartidoDetalle_txt_visitante)?.text = detalle?.nombre
                    row?.findViewById<ImageView>(R.id.PartidoDetalle_img_iconvisitante)?.setImageResource(Utils.getDetalleIcon(detalle?.icono!!.toInt()))
                }
                // The minute is shown followed by an apostrophe. For example, 45 becomes 45'.
                row?.findViewById<TextView>(R.id.PartidoDetalle_txt_minuto)?.text = detalle?.minuto.toString() + "'"
                container.addView(row)
            }
    }

    /**
     * Live polling only makes sense for the date equal to Utils.getDBDate(). An out-of-range
     * index, including -1, returns false.
     */
    private fun shouldRunTimer():Boolean{
        return datePosition >= 0 &&
                datePosition < ids.size &&
                ids[datePosition].equals(Utils.getDBDate(),ignoreCase = true)
    }

    /**
     * Wires the newest header's buttons. listenerNavigation parses each button's tag as the
     * direction.
     */
    private fun getSubButtons(vh:ViewHolder){
        subOptions = arrayOfNulls(2)
        subOptions!![0] = vh.btnLeft
        subOptions!![1] = vh.btnRight
        for(v in subOptions!!) v?.setOnClickListener(listenerNavigation)
    }

    /**
     * Hides back on the first date and forward on the last one. With 3 dates at position 2, only
     * the back button stays visible.
     */
    private fun validateNavigation(){
        subOptions?.let{
            it[0]?.visibility = if(actualPosition == 0) View.INVISIBLE else View.VISIBLE
            it[1]?.visibility = if(actualPosition>= maxPosition) View.INVISIBLE else View.VISIBLE
        }
    }


    /**
     * Positions past data fall back to the header type.
     */
    override fun getItemViewType(position: Int): Int {
        return if(position < data.size) data[position].viewType
        else ViewHolder.TYPE_HEADER_MARCADOR
    }

    private fun buildData(){
        data.clear()

        var separator:PartidoMX = PartidoMX()
        separator.viewType = ViewHolder.TYPE_HEADER_MARCADOR
        data.add(separator)

        // A sentinel that won't match a real name, so the first league always gets a separator.
        // Consecutive ligas with the same name share one separator; each match's group is the
        // index of its liga.
        var tempLiga = "ABCXYZ"
        var group = -1
        // For example, ligas [A open with 3 matches, A with 2, B collapsed] give: header,
        // separator A (group 0), 3 rows with group 0, 2 rows with group 1, then separator B (group
        // 1) with no rows.
        for((index, liga) in ligas!!.withIndex()){
            if(!tempLiga.equals(liga.nombre,ignoreCase = true)){
                separator = PartidoMX()
                separator.viewType = ViewHolder.TYPE_GROUP_SEPARATOR
                separator.nombre = liga.nombre
                separator.group = ++group
                separator.position = data.size
                tempLiga = liga.nombre!!
                data.add(separator)
            }

            val partidos = liga.partido
            // The lookup uses the separator's name, so a liga under an earlier separator with the
            // same name follows that separator's state.
            val open = openLigas[separator.nombre]
            if(!isNullorEmptyList(partidos) && open == true)
                for(i in partidos!!.indices){
                    // group and position let buildScore and the click listeners find the match
                    // again as ligas[group].partido[position]. The same pair forms the openDetail
                    // key.
                    partidos[i].group = index
                    partidos[i].position = i
                    data.add(partidos[i])
                }
        }

    }

    /**
     * estatus "1" means in play and "2" means finished, and jugando covers both. The ficha shows
     * while playing if idMM is set or ligaID contains "MX". The alert bell needs alertCapable, a
     * equal to "1", and an unfinished match.
     */
    private fun buildScore(vh:ViewHolder, p: Partido){
        val l = ligas?.get(p.group)
        val isEquiposVisible = !isNullorEmptyList(p.detallePartido)
        val fin = "2" == p.estatus
        val jugando = "1" == p.estatus || fin
        val isFichaVisible = (!isNullorEmpty(p.idMM) || p.ligaID!!.contains("MX")) && jugando
        val l2 = ligas?.get(p.group)
        val showNflDetail = "NFL".equals(l2?.id, ignoreCase = true) && jugando
        val showAlerta = alertCapable && "1".equals(p.a, ignoreCase = true)
                && !fin

        // Used as the view tag for listenerDetalle and listenerCronica, which read it back as an
        // IntArray.
        val position = intArrayOf(p.group,p.position)

        // Shows "VS" until mL is set, then shows mL and mV joined by " - ".
        vh.txtVS?.text = if(isNullorEmpty(p.mL)) "VS"
                        else (p.mL + " - " + p.mV)
        vh.txtLocal?.text = p.l
        vh.txtVisitante?.text = p.v
        vh.txtTiempo?.text = p.tiempo

        /*Significa que hay detalle del partido (es en vivo) o hay ficha*/
        vh.lytDetalleCronica?.visibility =
            if(!isEquiposVisible && !isFichaVisible) View.GONE
            else View.VISIBLE
        vh.rlyDetalle?.tag = position

        // The bell shows alertaOn when PushNotification already holds an alert for this idFC, and
        // alertaOff otherwise. The tag gives listenerAlerta the match id.
        if(showAlerta){
            vh.imgAlerta?.visibility = View.VISIBLE
            vh.imgAlerta?.setImageDrawable(
                    if (PushNotification.getAlertaPartido(p.idFC)!=null) alertaOn
                    else alertaOff
            )
            vh.imgAlerta?.setOnClickListener(listenerAlerta)
            vh.imgAlerta?.tag = p.idFC
        }else vh.imgAlerta?.visibility = View.GONE
        //... Desglose de detalle del equipo
        if(isEquiposVisible){
            vh.rlyDetalle?.visibility = View.VISIBLE
            vh.rlyDetalle?.setOnClickListener(listenerDetalle)

            // Restores expansion on rebind, so a recycled row shows the same state the user left
            // it in.
            if(openDetail[p.group * 1000 + p.position, false]){
                vh.lytCronicaDetalle?.visibility = View.VISIBLE
                addDetail(vh.lytCronicaDetalle,p.detallePartido)
                vh.imgVerDetalle?.setImageResource(R.drawable.flecha_ver_detalle_up)
            }
            else{
                vh.imgVerDetalle?.setImageResource(R.drawable.flecha_ver_detalle_dn)
                vh.lytCronicaDetalle?.visibility = View.GONE
            }

        }else{
            vh.rlyDetalle?.visibility = View.GONE
            vh.rlyDetalle?.setOnClickListener(null)
            vh.lytCronicaDetalle?.visibility = View.GONE
        }

        vh.rlyMarcadorCronica?.visibility = if(isFichaVisible) View.VISIBLE
                                            else View.GONE
        vh.rlyMarcadorCronica?.tag = position
        vh.rlyMarcadorCronica?.setOnClickListener(listenerCronica)

        if (isFichaVisible) {
            vh.rlyMain?.tag = p.idFC
            vh.rlyMain?.setOnClickListener(listenerCronica)
        }

        // The main row's tag defaults to idFC, which listenerMlb and listenerNBA send as
        // idpartido. The urlSeguimientos branch replaces it with the position array that
        // listenerCronica expects.
        vh.rlyMain?.tag = p.idFC

        Utilities.loadImage(vh.imgIconLeft, p.path + p.imgL, "0", 0, 0, false, true)
        Utilities.loadImage(vh.imgIconRight, p.path + p.imgV, "0", 0, 0, false, true)

        // Only the first matching case applies: MLB, then NBA by p.nombre, then a league ficha
        // url. Otherwise the row gets no click and the arrow is hidden.
        if (jugando && p.isMlb) {
            vh.rlyMain?.setOnClickListener(listenerMlb)
            vh.imgArrow?.visibility = View.VISIBLE
        } else if (jugando && "NBA".equals(p.nombre, ignoreCase = true)) {
            vh.rlyMain?.setOnClickListener(listenerNBA)
            vh.imgArrow?.visibility = View.VISIBLE
        } else if (jugando && !isNullorEmpty(l?.urlSeguimientos)) {
            vh.rlyMain?.tag = position
            vh.rlyMain?.setOnClickListener(listenerCronica)
        } else {
            vh.rlyMain?.setOnClickListener(null)
            vh.imgArrow?.visibility = View.INVISIBLE
        }

        // This case comes after the others and overrides the main click. It needs the liga id
        // "NFL", a match in play and a PartidoSoccer instance.
        if (showNflDetail && p is PartidoSoccer) {
            fillNFLData(p, vh.lytDetailNFL)
            vh.rlyMain?.tag = p.idFC
            vh.rlyMain?.setOnClickListener(listenerNFL)
            vh.lytDetailNFL?.visibility = View.VISIBLE
        } else
            vh.lytDetailNFL?.visibility = View.GONE
    }


    /**
     * view.parent.parent must be the row's LinearLayout that holds both the detail container and
     * the arrow. Collapsing removes the openDetail key. Expanding first checks the indices against
     * ligas; for example, position [1,3] stores key 1003.
     */
    private val listenerDetalle = View.OnClickListener{view ->
        val position = view.tag as IntArray
        val parent = (view.parent.parent as LinearLayout)
        val detailLayout = parent.findViewById<LinearLayout>(R.id.Marcador_cronica_detalle)
        //Si ya se había expandido el detalle... sólo lo ocultamos
        if(detailLayout.visibility == View.VISIBLE){
            parent.findViewById<ImageView>(R.id.Marcador_img_verdetalle).setImageResource(R.drawable.flecha_ver_detalle_dn)
            detailLayout.visibility = View.GONE
            this.openDetail.delete(position[0] * 1000 + position[1])
        }

        //En caso de que no lo hayamos expandido
        else
            if(ligas!!.size > position[0]){
                val list = ligas!![position[0]].partido
                if(list!!.size > position[1]){
                    val p = list[position[1]]
                    val detalles = p.detallePartido!!
                    addDetail(detailLayout,detalles)
                    this.openDetail.put(position[0] * 1000 + position[1], true)
                    parent.findViewById<ImageView>(R.id.Marcador_img_verdetalle).setImageResource(R.drawable.flecha_ver_detalle_up)
                    detailLayout.visibility = View.VISIBLE
                }
            }
    }

    /**
     * The tag must be the [group, position] array. No fragment opens when getFichaUrl yields an
     * empty or null url.
     */
    private val listenerCronica = View.OnClickListener{view ->
        val position = view.tag as IntArray
        val l = ligas!![position[0]]
        val p = l.partido!![position[1]]
        /*Se define el url de la ficha web */
        val url = getFichaUrl(l, p)
        Log.i(TAG,"listenerCronica url: $url")

        if(!isNullorEmpty(url))
            MainActivity.setMainFragment(
                Utils.bundleBoolean(
                    Utils.bundleString(
                        CustomWebViewFragment(),
                        "url",
                        Utils.addUrlParams(ctx, url)
                    ),
                    "hideTopBar", true
                ),
                "homeTertiaryDetail"
            )
    }



    /**
     * The tag is parsed as an Int, so a non-numeric tag throws. executeNavigation treats 0 as back
     * and 1 as forward.
     */
    private val listenerNavigation = View.OnClickListener{view ->
        val type = view.tag.toString().toInt()
        executeNavigation(type)
    }

    /**
     * Builds the url from the "url_mlbmam" config, the view tag as idpartido, and the common ficha
     * parameters. Unlike the other listeners, it keeps the top bar visible.
     */
    private val listenerMlb = View.OnClickListener{view ->
        val url = "${Utils.getDataManager(ctx).getConfig("url_mlbmam")}?idpartido=${view.tag}${Utils.getParametrosFichaWeb(ctx)}"
        Log.i(TAG,"listenerMlb url: $url")

        MainActivity.setMainFragment(
            Utils.bundleBoolean(
                Utils.bundleString(
                    CustomWebViewFragment(),
                    "url",
                    Utils.addUrlParams(ctx,url)),
                    "hideTopBar",false),
                    "homeTertiaryDetail"
            )
    }

    private val listenerNBA = View.OnClickListener{view ->
        val url = "${Utils.getDataManager(ctx).getConfig("url_nbamam")}?idpartido=${view.tag}${Utils.getParametrosFichaWeb(ctx)}"
        Log.i(TAG,"listenerNBA url: $url")

        MainActivity.setMainFragment(
            Utils.bundleBoolean(
                Utils.bundleString(
                    CustomWebViewFragment(),
                    "url",
                    Utils.addUrlParams(ctx,url)),
                    "hideTopBar",true),
                     "homeTertiaryDetail"
        )
    }

    /**
     * Does nothing when "url_nflmam" is not configured.
     */
    private val listenerNFL = View.OnClickListener{view ->
        val domain = Utils.getDataManager(ctx).getConfig("url_nflmam")
        if(!isNullorEmpty(domain)){
            val url = "$domain?idpartido=${view.tag}${Utils.getParametrosFichaWeb(ctx)}"
            Log.i(TAG,"listenerNFL url: $url")

            MainActivity.setMainFragment(
                Utils.bundleBoolean(
                    Utils.bundleString(
                        CustomWebViewFragment(),
                        "url",
                        Utils.addUrlParams(ctx, url)
                    ),
                    "hideTopBar",
                    true
                ),
                "homeTertiaryDetail"
            )
        }
    }

    /**
     * The tag is the match idFC. The dialog gets the stored alert config for that match. Its
     * onRefresh callback rebinds every row, so the bell icon reflects the new state.
     */
    private val listenerAlerta = View.OnClickListener{view ->
        val alerta = DialogAlerta()
        val partido = Utils.getDataManager(ctx).getPartidoByID(view.tag as String)
        alerta.setPartido(partido)
        alerta.setAlertConfig(PushNotification.getAlertaPartido(partido?.idFC))
        alerta.setCaller(object : RefreshListener{
            override fun onRefresh() {
                notifyDataSetChanged()
            }

            override fun onRefreshComplete() {

            }

        })
        alerta.setStyle(DialogFragment.STYLE_NO_FRAME,0)
        alerta.setStyle(DialogFragment.STYLE_NO_TITLE,0)
        alerta.show(MainActivity.getInstance()!!.supportFragmentManager,null)
    }

    //Se expande o colapsa la liga correspondiente
    private fun collapseGroup(nombreLiga:String,collapsed:Boolean){
        var position = 0
        for (i in data.indices){
            if (nombreLiga.equals(data[i].nombre,ignoreCase = true)) {
                position = i
                break
            }
        }
        val liga = ligas!!.firstOrNull { nombreLiga.equals(it.nombre,ignoreCase = true) }
        val count = ligas!!.dropWhile { !nombreLiga.equals(it.nombre,ignoreCase = true) }
            .takeWhile { nombreLiga.equals(it.nombre,ignoreCase = true) }
            .sumOf { it.partido?.size ?: 0 }
        //Se tiene que redibujar primero
        if (liga != null) {
            // Data must be rebuilt before the range notifications so the item count matches. The
            // range size is the match count of the consecutive ligas under that separator, which
            // is the number of rows inserted or removed right after it.
            buildData()
            if(collapsed)notifyItemRangeRemoved(position+1,count)
            else notifyItemRangeInserted(position+1,count)

            //Se refresca el item para que tome el botón
            notifyItemChanged(position)
        }
    }

    //Expande o colapsa la liga al tocar su separador
    private val groupClickListener = View.OnClickListener{
        // The tag is the league name set in onBindViewHolder. A name missing from openLigas counts
        // as open, so the first tap collapses it.
        val nombreLiga = it.tag.toString()
        val collapse = openLigas[nombreLiga]?:true
        openLigas[nombreLiga] = !collapse
        collapseGroup(nombreLiga,collapse)
    }



    //Llena el marcador por cuarto del partido de NFL
    private fun fillNFLData(ps:PartidoSoccer,v:View?){
        v?.findViewById<TextView>(R.id.Marcador_txt_equipoL)?.text = ps.lc
        v?.findViewById<TextView>(R.id.Marcador_txt_equipoV)?.text = ps.vc

        var score = Utils.getScore(ps.q1)
        v?.findViewById<TextView>(R.id.Marcador_txt_q1L)?.text = score[1]
        v?.findViewById<TextView>(R.id.Marcador_txt_q1V)?.text = score[0]

        score = Utils.getScore(ps.q2)
        v?.findViewById<TextView>(R.id.Marcador_txt_q2L)?.text = score[1]
        v?.findViewById<TextView>(R.id.Marcador_txt_q2V)?.text = score[0]

        score = Utils.getScore(ps.q3)
        v?.findViewById<TextView>(R.id.Marcador_txt_q3L)?.text = score[1]
        v?.findViewById<TextView>(R.id.Marcador_txt_q3V)?.text = score[0]

        score = Utils.getScore(ps.q4)
        v?.findViewById<TextView>(R.id.Marcador_txt_q4L)?.text = score[1]
        v?.findViewById<TextView>(R.id.Marcador_txt_q4V)?.text = score[0]

        score = Utils.getScore(ps.tiempoExtra)
        v?.findViewById<TextView>(R.id.Marcador_txt_teL)?.text = score[1]
        v?.findViewById<TextView>(R.id.Marcador_txt_teV)?.text = score[0]

        v?.findViewById<View>(R.id.Marcador_img_arrownfl)?.let{
            it.setOnClickListener(if(isNullorEmpty(ps.feed)) null else listenerNFL)
            it.tag = ps.idFC
        }
    }

    //Obtiene la primera fecha igual o posterior a la inicial; si no hay ninguna, toma la última
    private fun getInitialPosition():Int{
        // The first index whose date compares at or after initialText is chosen, which is the
        // nearest later date when ids are in ascending order. For example, ids [d1,d2,d3] with an
        // initial date between d1 and d2 give 1, and a date after d3 gives 2. An empty ids gives
        // -1.
        var result = -1
        val comparator = FechaComparator()

        for(i in ids.indices)
            if(comparator.compare(ids[i],initialText) >= 0){
                result = i
                break
            }

        if(result < 0) result = ids.size-1

        return result
    }

    //Se obtiene la URL de Cronica
    private fun getFichaUrl(l:Liga?,p:Partido):String?{
        var fichaUrl = l?.urlSeguimientos

        if(!isNullorEmpty(fichaUrl)){
            fichaUrl += (if(fichaUrl!!.contains("?")) "&" else "?") + "idpartido=${p.idFC}"
            if(!isNullorEmpty(p.idMM)) fichaUrl += "&idmxm=${p.idMM}"
            if("1".equals(p.estatus,ignoreCase = true)) fichaUrl += "&enviamxm=1"
            if(!isNullorEmpty(p.c))fichaUrl += "&idcronica=${p.c}"
            if(!isNullorEmpty(l?.temporada))fichaUrl += "&temporada=${l!!.temporada}"
        }

        return fichaUrl
    }

    /**
     * Lets the TimerTask's coroutine pass the adapter itself, since `this` there refers to the
     * CoroutineScope.
     */
    private fun getInstance():MarcadoresAdapter{
        return this
    }

    /**
     * Type 0 steps back and type 1 steps forward, each only within 0..maxPosition; any other type
     * just reloads the same date. openDetail is cleared because its keys refer to the previous
     * date's indices. The timer restarts after 500 ms and only runs if the new date is the current
     * one.
     */
    override fun executeNavigation(type: Int) {
        datePosition -= if (type == 0 && datePosition>0) 1 else 0
        datePosition += if (type==1 && datePosition<maxPosition)1 else 0
        validateNavigation()
        openDetail.clear()
        refresh()
        startTimer(true)
    }

    //Obtiene la posición actual de las fechas
    override fun getActualPosition(): Int {
        return datePosition
    }

    //Obtiene la máxima posición válida para las fechas
    override fun getMaxPosition(): Int {
        // Returns -1 when there are no dates, which makes the forward button hidden at position
        // -1.
        return ids.size-1
    }

    //Fecha seleccionada o vacío si la posición no es válida
    val selectedDate: String
        get() = if (datePosition >= 0 && ids.size > datePosition) ids[datePosition] else ""

    /**
     * Reports zero rows when there are no leagues, which also hides the header that data still
     * holds.
     */
    override fun getItemCount(): Int {
        return if(isNullorEmptyList(ligas)) 0
        else data.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if(position < data.size){
            when(holder.itemViewType){
                ViewHolder.TYPE_HEADER_MARCADOR ->
                    holder.txtHeaderTitle?.text =
                            if(datePosition<ids.size&&datePosition>=0)
                                Utils.getReadableDate(ids[datePosition])
                            else ""
                ViewHolder.TYPE_GROUP_SEPARATOR ->{
                    val tag = data[position].nombre
                    holder.txtSeparatorName?.text = tag
                    val open = openLigas[tag]
                    holder.imgSeparator?.setImageResource(if(open == true)
                        R.drawable.flecha_bellas_down
                    else R.drawable.flecha_bellas)
                    // The separator's root view carries the league name for groupClickListener.
                    holder.parent?.tag = tag
                }
                ViewHolder.TYPE_ROW_MARCADOR -> buildScore(holder,data[position])
                ViewHolder.TYPE_AD_SPACE ->{buildAdvertisement(holder.parent)}
            }

        }
    }

    /**
     * Separators get the group click listener, and the header wires its navigation buttons. Any
     * other type, meaning the ad, gets an empty full-width LinearLayout that buildAdvertisement
     * fills.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return when(viewType){
            ViewHolder.TYPE_GROUP_SEPARATOR ->{
                ViewHolder(inflater!!.inflate(R.layout.listelement_separatormarcadores, parent, false)).also{
                    it.parent?.setOnClickListener(groupClickListener)
                }
            }
            ViewHolder.TYPE_ROW_MARCADOR ->{
                ViewHolder(inflater!!.inflate(R.layout.listelement_marcadores, parent, false))
            }
            ViewHolder.TYPE_HEADER_MARCADOR ->{
                ViewHolder(inflater!!.inflate(R.layout.header_marcadornew, parent, false)).also {
                    it.btnLeft?.setImageResource(R.drawable.ic_menu_left)
                    it.btnRight?.setImageResource(R.drawable.ic_menu_right)
                    getSubButtons(it)
                    validateNavigation()
                }
            }
            else ->{
                ViewHolder(LinearLayout(parent.context).also {
                    it.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                })
            }
        }
    }

    /**
     * Leaves the row untouched when the user's profile excludes ads or the device is offline. The
     * Nexus path reserves getAdHeight(parentWidth) and drops the height to 0 on failure. The
     * legacy path starts at height 0 until refreshView sets it.
     */
    private fun buildAdvertisement(adContainer:ViewGroup?){
        if(adContainer != null && (!Utils.showAdsByUserProfile(adContainer.context,2)
            ||!Connectivity.isOnline(ctx))
        ){
            Log.e(TAG, "Anuncios PerfilSuscriptor: NO Muestra anuncio EMEGERGENTE!")
            return
        }else{

            val layout:LinearLayout = (adContainer as LinearLayout).apply{removeAllViews()}
            val ctx:Context = layout.context
            val dm = Utils.getDataManager(ctx)

            adConfig?.let{
                if(!useAdLegacy && it.hasPlacements()){
                    it.setOpenExBrowser(dm.getConfig("ad_open_browser"))

                    AdvertisementNexus.getInstance(ctx,it).apply{
                        setAdvertisementListener(object:AdvertisementNexus.AdvertisementListener{
                            override fun onAdLoaded(nexus: AdvertisementNexus?) {
                                Log.d(TAG,"onAdLoaded() AdvertisementNexus rendered as nexus. id:${nexus?.id}")
                            }
                            override fun onAdFailed() {
                                Log.e(TAG, "onAdFailed() AdvertisementNexus rendered as nexus.")
                                layout.layoutParams.height = 0
                            }
                        })

                        layout.layoutParams.height = getAdHeight(parentWidth)
                        layout.addView(this)
                    }
                }
                else{
                    layout.removeAllViews()
                    val d = Screen.getDensidad(ctx)
                    // Converts to density-independent units. For example, parentWidth 1080 at
                    // density 3.0 gives 360.
                    val w = (parentWidth/d).toInt()
                    val h = (Screen.getHeight(ctx)/d).toInt()
                    // The first liga's id is passed to processAdUrl, or "" when there are no
                    // leagues.
                    val id = if(isNullorEmptyList(ligas)) "" else ligas!![0].id
                    val url = Utils.processAdUrl(ctx, it.url, w, h, id, null)
                    val ignore = dm.getConfig("ignore_domains")
                    val ad = Advertisement.getInstance(ctx, url, it, this, ignore, false,
                            CustomWebViewClient()
                        )
                    layout.layoutParams.height = 0
                    layout.addView(ad)
                }
            }

        }

    }

    override fun onADSuccess(advertisement: BaseAdvertisement) {

    }

    /**
     * Keeps the ad's aspect ratio at the full parent width. For example, 1080 px with a 320x50 ad
     * gives 168.75, which becomes 168. The ad must be an Advertisement for the cast to work.
     */
    override fun refreshView(ad: BaseAdvertisement) {
        val h = (parentWidth * (ad.htmlHeight.toDouble()/ad.htmlWidth.toDouble())).toInt()
        //Se ajusta la altura del contenedor al alto del anuncio
        (ad.view.parent as ViewGroup?)?.let{
            it.layoutParams.height = h
            (ad as Advertisement).layoutParams.height = h
            it.requestLayout()
            ad.setDimens(parentWidth,h)
        }
    }

    /**
     * Empties the list at once (getItemCount returns 0), stops any running match download, and
     * starts a full download with null leagues plus a jornadas download. Resetting lastRefresh
     * keeps the timer from downloading again within 55 s.
     */
    override fun onRefresh() {
        ligas?.clear()
        notifyDataSetChanged()

        downloadPartidos?.stopExecution()
        lastRefresh = System.currentTimeMillis()
        downloadPartidos = DownloadPartidos(ctx,null,this)
        downloadPartidos?.startCoroutine()

        downloadJornadas = DownloadJornadas(ctx)
        downloadJornadas?.startCoroutine()
    }

    /**
     * Forwards completion to whatever listener was registered, if any.
     */
    override fun onRefreshComplete() {
        rListener?.onRefreshComplete()
    }

    fun setRefreshListener(listener: RefreshListener?) {
        this.rListener = listener
    }

    fun removeRefreshListener() {
        rListener = null
    }

    /**
     * ligas is non-null after construction. Dates are re-read and the position is reset before the
     * rebuild, and only then is completion reported.
     */
    override fun reload() {
        ligas!!.clear()
        notifyDataSetChanged()
        CoroutineScope(Dispatchers.Main).launch {
            getFechas()
            datePosition = getInitialPosition()
            refresh()
            onRefreshComplete()
        }
    }


    /**
     * Any previous timer is stopped first, so only one ever runs. Ticks come every 60 s, the first
     * one after 500 ms or 30 s. The 55 s threshold lets each tick qualify despite small delays;
     * for example, after a refresh at 0 s, a tick at 30 s is skipped and one at 90 s downloads.
     */
    fun startTimer(executeNow:Boolean){
        stopTimer()
        if(shouldRunTimer()){
            timer = object: Timer(){
                // Cancelling the timer also stops both downloads, so stopTimer and the self-cancel
                // on a date change leave nothing running.
                override fun cancel() {
                    downloadPartidos?.stopExecution()
                    downloadJornadas?.stopExecution()

                    super.cancel()
                }
            }

            timer!!.scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    CoroutineScope(Dispatchers.Main).launch {
                        // A tick may already be queued on the main thread when stopTimer clears
                        // timer, so it is dropped here.
                        if (timer == null) return@launch
                        if (shouldRunTimer()) {
                            if (System.currentTimeMillis() - lastRefresh > 55000) {
                                if (downloadPartidos?.coroutinePartidos?.isActive == true) return@launch
                                //Let's refresh
                                downloadPartidos = DownloadPartidos(ctx, ArrayList(ligasActivas), getInstance())
                                downloadPartidos?.startCoroutine()

                                if (refreshMX) {
                                    downloadJornadas = DownloadJornadas(ctx)
                                    downloadJornadas?.startCoroutine()
                                }

                                lastRefresh = System.currentTimeMillis()
                            }
                        } else timer?.cancel()
                    }
                }
            }, if (executeNow) 500L else 30000L, 60000L)
        }
    }


    fun stopTimer(){
        timer?.let{
            it.cancel()
            timer = null
        }


    }

    /**
     * One holder class serves every row type. Each view field is null when the inflated layout
     * lacks that id.
     */
    class ViewHolder(v:View):RecyclerView.ViewHolder(v){
        val btnLeft:AppCompatImageView? = itemView.findViewById(R.id.Marcador_btn_left)
        val btnRight:AppCompatImageView? = itemView.findViewById(R.id.Marcador_btn_right)
        val txtHeaderTitle:TextView? = itemView.findViewById(R.id.Marcador_txt_leyenda)
        val txtSeparatorName:TextView? = itemView.findViewById(R.id.Groupseparator_txt_name)
        val imgSeparator:AppCompatImageView? = itemView.findViewById(R.id.Groupseparator_img_expanded)
        val txtVS:TextView? = itemView.findViewById(R.id.Marcador_txt_vs)
        val txtLocal:TextView? = itemView.findViewById(R.id.Marcador_txt_local)
        val txtVisitante:TextView? = itemView.findViewById(R.id.Marcador_txt_visitante)
        val txtTiempo:TextView? = itemView.findViewById(R.id.Marcador_txt_time)
        val lytDetalleCronica:LinearLayout? = itemView.findViewById(R.id.Marcador_detalle_cronica)
        val rlyDetalle:RelativeLayout? = itemView.findViewById((R.id.Marcador_detalle))
        val lytCronicaDetalle:LinearLayout? = itemView.findViewById(R.id.Marcador_cronica_detalle)
        val imgAlerta:ImageView? = itemView.findViewById(R.id.Marcador_img_alerta)
        val imgVerDetalle:ImageView? = itemView.findViewById(R.id.Marcador_img_verdetalle)
        val rlyMarcadorCronica:RelativeLayout? = itemView.findViewById(R.id.Marcador_cronica)
        val rlyMain:RelativeLayout? = itemView.findViewById(R.id.Marcador_lyt_main)
        val imgIconLeft:ImageView? = itemView.findViewById((R.id.Marcador_img_icnleft))
        val imgIconRight:ImageView? = itemView.findViewById(R.id.Marcador_img_icnright)
        val imgArrow:ImageView? = itemView.findViewById(R.id.Marcador_img_arrow)
        val lytDetailNFL:LinearLayout? = itemView.findViewById(R.id.Marcador_lyt_detallenfl)
        /**
         * The root view as a ViewGroup. It is the click target for separators and the container
         * for the ad row.
         */
        var parent:ViewGroup? = null

        init{
            parent = if(v is ViewGroup) v else null
        }

        companion object{
            /**
             * These values are stored in Partido.viewType and returned by getItemViewType to pick
             * the layout.
             */
            const val TYPE_ROW_MARCADOR:Int = 4
            const val TYPE_HEADER_MARCADOR:Int = 3
            const val TYPE_GROUP_SEPARATOR:Int = 2
            const val TYPE_AD_SPACE:Int = 1
        }
    }


    companion object{
        private const val TAG = "MarcadoresAdapter"
    }
}
