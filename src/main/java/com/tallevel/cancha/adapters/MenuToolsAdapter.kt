/*
 * Shows a list of menu tools in a RecyclerView, each row with a name and an icon chosen by the
 * tool's tipo code, and opens the matching screen when a row is tapped. A tap goes through
 * selectedTool, which dispatches on tipo to an open* routine. Most routines build a fragment,
 * often with bundle arguments, and hand it to MainActivity.setMainFragment under the tag
 * "homeTertiary"; many also set the header title and send an InfoStats3 stat. A long press on tipo
 * 7 or 29 runs a debug action instead. The companion keeps shared static state: the selected
 * cifras league name (cActionText), LIGA_DEFAULT, and mySelf, the most recently constructed
 * adapter. setActionText refreshes mySelf, so an adapter must be constructed before setActionText
 * is called.
 */
package com.tallevel.cancha.adapters

import android.content.Context
import android.content.Intent
import android.util.Xml
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import com.tallevel.cancha.MainActivity
import com.tallevel.cancha.R
import com.tallevel.cancha.activities.DetailActivity
import com.tallevel.cancha.activities.SettingsActivity
import com.tallevel.cancha.activities.TestPNActivity
import com.tallevel.cancha.fragments.AppTourFragment
import com.tallevel.cancha.fragments.CalendarioFragment
import com.tallevel.cancha.fragments.CifrasF1Fragment
import com.tallevel.cancha.fragments.CifrasFutInterFragment
import com.tallevel.cancha.fragments.CifrasMLBFragment
import com.tallevel.cancha.fragments.CifrasNBAFragment
import com.tallevel.cancha.fragments.CifrasNFLFragment
import com.tallevel.cancha.fragments.CifrasTenisFragment
import com.tallevel.cancha.fragments.ContactanosFragment
import com.tallevel.cancha.fragments.CustomWebViewFragment
import com.tallevel.cancha.fragments.EstadisticasFragment
import com.tallevel.cancha.fragments.GolfMarcadorFragment
import com.tallevel.cancha.fragments.MarcadoresFragment
import com.tallevel.cancha.fragments.MiCarpetaFragment
import com.tallevel.cancha.fragments.NoticiasAudioFragment
import com.tallevel.cancha.fragments.PortadaFragment
import com.tallevel.cancha.fragments.PushConfigFragment
import com.tallevel.cancha.fragments.SearchFragment
import com.tallevel.cancha.fragments.SondeosFragment
import com.tallevel.cancha.fragments.TVFragment
import com.tallevel.cancha.fragments.TenisMarcadorFragment
import com.tallevel.cancha.objects.CControl
import com.tallevel.cancha.objects.OptionMenuTools
import com.tallevel.cancha.objects.SondeoPregunta
import com.tallevel.cancha.parsers.CtrlCifrasContentHandler
import com.tallevel.cancha.parsers.SondeosContentHandler
import com.tallevel.cancha.utils.ModuleManager
import com.tallevel.cancha.utils.Utils
import com.tallevel.cancha.utils.Utils.addUrlParams
import com.tallevel.cancha.utils.Utils.bundleInt
import com.tallevel.cancha.utils.Utils.bundleString
import com.tallevel.cancha.utils.Utils.ctrlCifras
import com.tallevel.cancha.utils.Utils.getCalendarFilter
import com.tallevel.cancha.utils.Utils.getCtrlCifra
import com.tallevel.cancha.utils.Utils.getDataManager
import com.tallevel.cancha.utils.Utils.getIdGrupo
import com.tallevel.cancha.utils.Utils.getIdfp
import com.tallevel.cancha.utils.Utils.getMarcadorFilter
import com.tallevel.cancha.utils.Utils.getModulo
import com.tallevel.cancha.utils.Utils.setCtrlCifras
import com.tallevel.grdroid.conexion.Net
import com.tallevel.grdroid.infostats.InfoStats3
import com.tallevel.grdroid.interfaces.DownloadListener
import com.tallevel.grdroid.utilerias.Utilities.Companion.isNullorEmpty
import com.tallevel.grdroid.utilerias.Utilities.Companion.isNullorEmptyList
import com.tallevel.grdroid.utilerias.Utilities.Companion.isNumeric

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * options keeps the caller's list object itself, so later changes to that list show up here once
 * the adapter is notified. Each construction also replaces the companion's mySelf.
 */
class MenuToolsAdapter(optionMenuTools: MutableList<OptionMenuTools>, context: Context) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Overwritten on every bind. Each row's container keeps the listener made for its own
     * position, so these fields only ever hold the last pair created.
     */
    private var listener: View.OnClickListener? = null
    private var longClickListener: View.OnLongClickListener? = null  //Para activar menu de debug
    private var quickActionId = 0
    private val options: MutableList<OptionMenuTools> = optionMenuTools
    private val ctx: Context = context

    init {
        // Makes setActionText refresh whichever adapter instance was created last.
        mySelf = this
    }

    /**
     * Holds the views of one item_menu_tool row. The fields are nullable because findViewById
     * returns null when the id is absent, and bindMenuTool uses safe calls on all of them.
     */
    class MenuToolHolder(v: View) : RecyclerView.ViewHolder(v) {
        //Components
        val imgIcon: ImageView?
        val txtName: TextView?
        val txtBadge: TextView?

        //Contenedor
        val clTool: ConstraintLayout?

        init {
            imgIcon = itemView.findViewById(R.id.iv_icon)
            txtName = itemView.findViewById(R.id.tv_menutools_txt_name)
            txtBadge = itemView.findViewById(R.id.tv_badge)
            clTool = itemView.findViewById(R.id.cl_menu_tool)
        }
    }

    /**
     * Fills one row and wires its tap and long press to the given position. The position is
     * captured at bind time; selectedTool and openDebugMenu fall back to index 0 when it is no
     * longer inside the list.
     */
    private fun bindMenuTool(vh: MenuToolHolder, position: Int) {
        val menuTool = options[position]
        vh.txtName?.text = menuTool.nombre
        setIcon(menuTool.tipo, vh.imgIcon)
        listener = View.OnClickListener { selectedTool(position) }
        longClickListener = View.OnLongClickListener { v ->
            openDebugMenu(v, position)
            // Returning false reports the long press as not consumed.
            false
        }
        vh.clTool?.setOnClickListener(listener)
        vh.clTool?.setOnLongClickListener(longClickListener)
    }

    /**
     * Collects the id of each poll question in list order. A question with a null id makes the
     * `!!` throw.
     */
    internal fun getSondeosIDs(sp: MutableList<SondeoPregunta>): MutableList<String> {
        val array = mutableListOf<String>()
        for (i in sp.indices) {
            val id_ = sp[i].id!!
            array.add(id_)
        }
        return array
    }

    //******************
    //    Funciones
    //******************
    private fun openAppTour() {
        MainActivity.showHeaderTitle(false, "App Tour", true)
        MainActivity.setMainFragment(AppTourFragment(), "homeTertiary")
    }

    private fun openBuscador() {
        MainActivity.showHeaderTitle(false, "Buscar", true)
        MainActivity.setMainFragment(SearchFragment.newInstance(""), "homeTertiary")
    }

    /**
     * Picks a calendar screen from the stored calendar filter's tipo. Tipo 1 gives a golf
     * scoreboard with url, title and league id. Tipo 2 gives a tennis scoreboard with url and
     * title. Any other value, including a non-numeric one, becomes 0 and gives CalendarioFragment
     * with the title only. Example: tipo "2" gives TenisMarcadorFragment, while "abc" gives
     * CalendarioFragment.
     */
    private fun openCalendario() {
        var f: Fragment? = null
        var bundleKey = ""

        // The `!!` throws if no calendar filter is stored. The filter is fetched again for every
        // argument below.
        val calendarFilterTemp = getCalendarFilter(MainActivity.getInstance())!!
        val currentType = if (isNumeric(calendarFilterTemp.tipo)) Integer.valueOf(getCalendarFilter(MainActivity.getInstance())!!.tipo!!) else 0
        when(currentType){
            1 -> {
                bundleKey = "titulo_toolbar"
                f = Utils.bundleString(
                    GolfMarcadorFragment(),
                    "url",
                    getCalendarFilter(MainActivity.getInstance())!!.url,
                    bundleKey,
                    getCalendarFilter(MainActivity.getInstance())!!.nombre,
                    GolfMarcadorFragment.KEY_LIGA_ID,
                    getCalendarFilter(MainActivity.getInstance())!!.id
                )
            }
            2 -> {
                bundleKey = "titulo_toolbar"
                f = Utils.bundleString(TenisMarcadorFragment(), "url", getCalendarFilter(MainActivity.getInstance())!!.url, bundleKey, getCalendarFilter(MainActivity.getInstance())!!.nombre)
            }
            else -> {
                bundleKey = "titulo_toolbar"
                f = Utils.bundleString(CalendarioFragment(), bundleKey, getCalendarFilter(MainActivity.getInstance())!!.nombre)
            }
        }

        // Falls back to the LigaMX idfp when the filter has no is3idfp value.
        var idfp = getCalendarFilter(MainActivity.getInstance())!!.is3idfp()
        if( isNullorEmpty(idfp) ){
            idfp = getIdfp(MainActivity.getInstance(), "LigaMX")
        }

        val modulo = getModulo(MainActivity.getInstance(), "Calendario")!!

        // The stat is sent before the fragment is shown; isModuleFree(10) supplies the free-module
        // flag.
        InfoStats3.sendInfoStat(MainActivity.getInstance()!!, modulo, idfp, null, ModuleManager.isModuleFree(10), null)
        if (f != null) {
            MainActivity.setMainFragment(f, "homeTertiary")
            MainActivity.showHeaderTitle(false, "Calendario", true)
        }
    }

    /**
     * Toggles night mode. Any stored value other than ON, including an unset one, turns it on; ON
     * turns it off. The new value is saved, the portada fragment (if present) is told, and then
     * MainActivity is recreated and DetailActivity's theme is changed.
     */
    private fun openCambiarVista() {
        val db = getDataManager(ctx)
        val night = ON != db.getConfig("modo_nocturno")
        db.saveConfig("modo_nocturno", if (night) ON else OFF, true)
        // The safe cast returns null when no fragment has the "homePrimary" tag, and the following
        // `?.` then skips the call.
        val fragment = MainActivity.getInstance()!!.supportFragmentManager.
                findFragmentByTag("homePrimary") as PortadaFragment?
        fragment?.nightModeEnabled(night)
        MainActivity.getInstance()!!.recreate()
        DetailActivity.changeTheme(ctx)
    }

    private fun openConfiguracion() {
        MainActivity.getInstance()!!.startActivity(Intent(MainActivity.getInstance(), SettingsActivity::class.java))
    }

    private fun openContactanos() {
        MainActivity.showHeaderTitle(false, "Contáctanos", true)
        MainActivity.setMainFragment(ContactanosFragment.newInstance(), "homeTertiary")
    }

    /**
     * Debug action on long press. Tipo 7 opens the push-notification test activity.
     * FLAG_ACTIVITY_NEW_TASK allows that start from a non-activity context. Tipo 29 sends user
     * data. Every other tipo does nothing.
     */
    private fun openDebugMenu(v: View, position: Int) {
        var jsPos: Int = position
        if(jsPos >= options.size) jsPos = 0
        val tool = options[jsPos]
        if (options.size > 0) {
            when (tool.tipo) {
                7 -> v.context.startActivity(
                    Intent(v.context, TestPNActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
                29 -> {
                    //Enviar info de usuarios
                    val context = v.context
                    Utils.sendUserData(context)
                }
            }
        }

    }

    private fun openEscucharNotas() {
        // The audio news fragment receives the "Cargando..." placeholder title, MainActivity's
        // current portada and 0.
        val f = NoticiasAudioFragment.newInstance("Cargando...", MainActivity.getInstance()!!.currentPortada, 0)
        MainActivity.showHeaderTitle(false, "Escuchar Notas", true)
        MainActivity.setMainFragment(f, "homeTertiary")
    }

    /**
     * Opens a web view for virtual football. The tool's own url is used when present, otherwise
     * the "url_futvirtual" config value; either one passes through addUrlParams. Unlike openScore,
     * this routine sets no header title.
     */
    private fun openFutVirtual(url: String?) {
        var f: Fragment? = CustomWebViewFragment()
        val fUrl = if (!isNullorEmpty(url)) addUrlParams(MainActivity.getInstance(), url) else addUrlParams(
            MainActivity.getInstance(), getDataManager(
                MainActivity.getInstance()
            ).getConfig("url_futvirtual")
        )
        f = bundleString(f, "url", fUrl, "titulo", "FUTBOL VIRTUAL")
        MainActivity.setMainFragment(f, "homeTertiary")
    }

    private fun openMiCarpeta() {
        MainActivity.showHeaderTitle(false, "Mi Carpeta", true)
        MainActivity.setMainFragment(MiCarpetaFragment.newInstance(), "homeTertiary")
    }

    private fun openPush() {
        val modulo = getModulo(ctx, "Alertas")!!

        //InfoStats
        InfoStats3.sendInfoStat(ctx, modulo, getIdfp(ctx, "Alertas"), null, false, null)
        MainActivity.showHeaderTitle(false, "Configurar alertas", true)
        MainActivity.setMainFragment(PushConfigFragment(), "homeTertiary")
    }

    /**
     * Same flow as openFutVirtual, but the fallback url comes from the "url_score" config key and
     * the header title is set after the fragment is shown.
     */
    private fun openScore(url: String?) {
        var f: Fragment? = CustomWebViewFragment()
        val fUrl = if (!isNullorEmpty(url)) addUrlParams(MainActivity.getInstance(), url) else addUrlParams(
            MainActivity.getInstance(), getDataManager(
                MainActivity.getInstance()
            ).getConfig("url_score")
        )
        f = bundleString(f, "url", fUrl, "titulo", "SCORE")
        MainActivity.setMainFragment(f, "homeTertiary")
        MainActivity.showHeaderTitle(false, "Cancha Score", true)
    }

    /**
     * Downloads the poll list and then shows it. Returns at once when there is no MainActivity
     * instance. The url appends idAplicacion=1 and the user's group id as idPlaza.
     * SondeosContentHandler fills sp while parsing, and onXMLReady reads sp afterwards.
     */
    private fun openSondeos(idSondeo: String) {
        val activity = MainActivity.getInstance() ?: return
        val sp = mutableListOf<SondeoPregunta>()
        val db = getDataManager(activity)
        val url = db.getConfig("url_sondeosconsulta") + "?idAplicacion=1&idPlaza=" + getIdGrupo(activity)
        MainActivity.showHeaderTitle(false, "Sondeos", true)
        MainActivity.closeRightDrawer()
        Net.downloadXML(
            url,
            Xml.Encoding.UTF_8,
            SondeosContentHandler(sp),
            object : DownloadListener {
                override fun onImagesReady() {
                    //No aplica para Sondeos
                }

                // success is not checked, so the poll fragment is shown even after a failed
                // download, with whatever sp holds, possibly nothing. Poll ids are stored through
                // updateSondeos only when at least one question was parsed.
                override fun onXMLReady(success: Boolean) {
                    val f = SondeosFragment.newInstance(sp, idSondeo)
                    MainActivity.setMainFragment(f, "homeTertiary")
                    if (sp.isNotEmpty()) db.updateSondeos(activity, getSondeosIDs(sp))
                    //InfoStats
                    val idfp = getIdfp(MainActivity.getInstance(), "Sondeos")
                    val modulo = getModulo(MainActivity.getInstance(), "Sondeos")!!
                    InfoStats3.sendInfoStat(MainActivity.getInstance()!!, modulo, idfp, null, ModuleManager.isModuleFree(14), null)
                }
            })
    }

    private fun openTV() {
        //InfoStats
        val modulo = getModulo(MainActivity.getInstance(), "GuiaTV")!!
        InfoStats3.sendInfoStat(MainActivity.getInstance()!!, modulo, getIdfp(MainActivity.getInstance(), "GuiaTV"), null, ModuleManager.isModuleFree(13), null)
        MainActivity.showHeaderTitle(false, "Guía de TV", true)
        MainActivity.setMainFragment(TVFragment.newInstance(), "homeTertiary")
    }

    /**
     * Maps a tapped row's tipo to its screen. Tipo codes here match those in setIcon. An unmatched
     * tipo does nothing.
     */
    private fun selectedTool(position: Int) {
        var jsPos: Int = position
        if(jsPos >= options.size) jsPos = 0
        val tool = options[jsPos]
        if(options.isEmpty()) return
        when (tool.tipo) {
            0 -> openMarcadores()
            1 -> {
                // The cifras control list is downloaded only the first time. The download runs
                // blocking on an IO thread in a fresh scope. The result is saved with
                // setCtrlCifras, and openCifras then runs on Main because it changes fragments.
                // Later taps find the list filled and open cifras directly.
                if (isNullorEmptyList(ctrlCifras) ) {
                    val controlCifrasContentHandler = mutableListOf<CControl>()
                    CoroutineScope(Dispatchers.IO).launch{
                        Net.downloadSyncXML(
                            getDataManager(MainActivity.getInstance()).getConfig("url_controlcifrasv21"), Xml.Encoding.UTF_8,
                            CtrlCifrasContentHandler(controlCifrasContentHandler))
                        setCtrlCifras(MainActivity.getInstance(), controlCifrasContentHandler)
                        withContext(Dispatchers.Main){
                            openCifras()
                        }
                    }
                } else openCifras()
            }
            2 -> openCalendario()
            3 -> openFutVirtual(tool.url)
            4 -> openScore(tool.url)
            5 -> openTV()
            6 -> openSondeos("")
            7 -> openPush()
            8 -> openBuscador()
            9 -> openCambiarVista()
            10 -> openMiCarpeta()
            11 -> openEscucharNotas()
            29 -> openContactanos()
            30 -> openConfiguracion()
            28 -> openAppTour()
        }
    }

    /**
     * Sets the row icon from the same tipo codes used by selectedTool. An unmatched tipo leaves
     * the drawable the recycled view already shows.
     */
    private fun setIcon(tipo: Int, img: ImageView?) {
        when (tipo) {
            0 -> img?.setImageResource(R.drawable.ico_marcadores)
            1 -> img?.setImageResource(R.drawable.ico_cifras)
            2 -> img?.setImageResource(R.drawable.ico_calendario)
            4 -> img?.setImageResource(R.drawable.ico_can_score)
            3 -> img?.setImageResource(R.drawable.ico_fut_virtual)
            5 -> img?.setImageResource(R.drawable.ico_guia_tv)
            6 -> img?.setImageResource(R.drawable.ico_sondeos)
            7 -> img?.setImageResource(R.drawable.ico_alertas)
            8 -> img?.setImageResource(R.drawable.ico_buscar)
            9 -> img?.setImageResource(R.drawable.ico_cambiar_vista)
            10 -> img?.setImageResource(R.drawable.ico_micarpeta)
            11 -> img?.setImageResource(R.drawable.ic_escucharnotas)
            30 -> img?.setImageResource(R.drawable.menu_settings)
            29 -> img?.setImageResource(R.drawable.ico_contactanos)
            28 -> img?.setImageResource(R.drawable.ic_app_tour)
        }
    }

    //********************
    //   Overrides
    //********************
    override fun getItemCount(): Int {
        return options.size
    }

    /**
     * The cast holds because onCreateViewHolder only ever creates MenuToolHolder.
     */
    override fun onBindViewHolder(vh: RecyclerView.ViewHolder, position: Int) {
        bindMenuTool((vh as MenuToolHolder), position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // attachToRoot is false because RecyclerView adds the item view itself.
        val item = LayoutInflater.from(parent.context).inflate(R.layout.item_menu_tool, parent, false)
        return MenuToolHolder(item)
    }

    companion object {
        /**
         * Default cifras league name. openCifras replaces it with the "cifras_liga_default" config
         * value when that value is non-empty, and keeps the previous value otherwise.
         */
        @JvmField
        var LIGA_DEFAULT = "Liga MX"
        /**
         * Name of the selected cifras league. setActionText sets it when isCifra is true, and the
         * first openCifras call fills it when it is empty.
         */
        private var cActionText: String? = null //QuickAction Text

        private lateinit var mySelf: MenuToolsAdapter

        private const val TAG = "MenuToolAdapter"
        /**
         * Values stored under "modo_nocturno". openMarcadores also compares ON with the filter's
         * libre flag.
         */
        private const val ON = "1"
        private const val OFF = "0"  //Night mode
        //setTypeCifras
        const val CIFRA_TYPE_GRUPOS = 1
        const val CIFRA_TYPE_MLB = 2
        const val CIFRA_TYPE_NFL = 3
        const val CIFRA_TYPE_FUTINT = 4
        const val CIFRA_TYPE_TENIS = 5
        const val CIFRA_TYPE_F1 = 6
        const val CIFRA_TYPE_ELIM = 7
        const val CIFRA_TYPE_NBA = 8

        /**
         * Opens the statistics screen for the league named by cActionText. If the name matches
         * LIGA_DEFAULT (ignoring case) and a control entry exists for it, EstadisticasFragment is
         * used with the LigaMX idfp. Otherwise the control entry found by that name chooses the
         * fragment by its tipo. If no entry matches, no fragment is shown, but the stat is still
         * sent with an empty idfp.
         */
        @JvmStatic
        fun openCifras() {
            LIGA_DEFAULT = if (isNullorEmpty(getDataManager(MainActivity.getInstance()).getConfig("cifras_liga_default"))
            ) LIGA_DEFAULT
            else getDataManager(MainActivity.getInstance()).getConfig("cifras_liga_default")

            // The name is filled only when empty, so an earlier selection carries over between
            // calls. The first control entry's name is preferred, and LIGA_DEFAULT is used when
            // the list is empty.
            if (isNullorEmpty(cActionText)) {
                cActionText = if (isNullorEmptyList(ctrlCifras)) LIGA_DEFAULT
                else ctrlCifras!![0]!!.nombre
            }

            var menuCifra: CControl?
            var idfp: String? = ""
            var f: Fragment? = null
            if (LIGA_DEFAULT.equals(cActionText, ignoreCase = true)) {
                if (getCtrlCifra(cActionText!!) != null) {
                    menuCifra = getCtrlCifra(cActionText!!)
                    // "FMF" is used for both the id and the title when the entry lacks them.
                    f = bundleString(EstadisticasFragment(), "Estadisticas_ligaid", menuCifra?.id ?: "FMF", "titulo_toolbar", menuCifra?.nombre ?: "FMF")
                    cActionText = LIGA_DEFAULT
                    idfp = getIdfp(MainActivity.getInstance(), "LigaMX")
                }
            }
            else{
                menuCifra = getCtrlCifra(cActionText!!)
                if ( menuCifra != null ) {
                    idfp = menuCifra.is3idfp
                    when(menuCifra.tipo) {
                        // Groups, international football and elimination all use
                        // CifrasFutInterFragment. The url argument is the entry's nombre for ELIM
                        // and its archivo otherwise. Example: tipo 7 passes nombre, tipo 4 passes
                        // archivo. The tipo is also passed as an int so the fragment can tell
                        // these cases apart.
                        CIFRA_TYPE_GRUPOS, CIFRA_TYPE_FUTINT, CIFRA_TYPE_ELIM -> {
                            f = bundleInt(
                                bundleString(
                                    CifrasFutInterFragment(),
                                    "url",
                                    if (menuCifra.tipo == CIFRA_TYPE_ELIM) menuCifra.nombre else menuCifra.archivo,
                                    "CifrasInter_Seguimientos",
                                    menuCifra.urlSeguimientos,
                                    "CifrasInter_temporada",
                                    menuCifra.temporada,
                                    "CifrasInter_liga_id",
                                    menuCifra.id,
                                    "titulo_toolbar",
                                    menuCifra.nombre
                                ),
                                "tipo",
                                menuCifra.tipo
                            )
                        }
                        CIFRA_TYPE_MLB -> f = bundleString(CifrasMLBFragment(), "titulo_toolbar", menuCifra.nombre)
                        CIFRA_TYPE_NFL -> f = bundleString(CifrasNFLFragment(), "CifrasNFL_liga_id", menuCifra.id, "titulo_toolbar", menuCifra.nombre)
                        CIFRA_TYPE_NBA -> f = bundleString(CifrasNBAFragment(), "nbaf_ligaid", menuCifra.id, "titulo_toolbar", menuCifra.nombre)
                        CIFRA_TYPE_TENIS -> f = bundleString(CifrasTenisFragment(), "titulo_toolbar", menuCifra.nombre)
                        CIFRA_TYPE_F1 -> f = bundleString(CifrasF1Fragment(), "titulo_toolbar", menuCifra.nombre)
                    }
                }

            }

            //InfoStats
            InfoStats3.sendInfoStat(MainActivity.getInstance()!!, getModulo(MainActivity.getInstance(), "Cifras")!!, idfp, null, ModuleManager.isModuleFree(9), null)

            if (f != null) {
                MainActivity.showHeaderTitle(false, "Cifras", true)
                MainActivity.setMainFragment(f, "homeTertiary")
            }
        }

        /**
         * Same dispatch as openCalendario, but based on the scoreboard filter and with safe calls,
         * since that filter may be null. Tipo 1 gives golf, tipo 2 gives tennis, and anything else
         * gives MarcadoresFragment with the filter's name. The stat's free flag is true only when
         * the filter's libre equals ON, ignoring case.
         */
        @JvmStatic
        fun openMarcadores() {
            var f: Fragment? = null
            val marcadorFilterTemp = getMarcadorFilter()
            val currentType: Int = if (isNumeric(marcadorFilterTemp?.tipo)) Integer.valueOf(marcadorFilterTemp?.tipo!!) else 0
            when(currentType){
                1 -> f =
                    bundleString(GolfMarcadorFragment(), "url", getMarcadorFilter()?.url, "titulo_toolbar", getMarcadorFilter()?.nombre, GolfMarcadorFragment.KEY_LIGA_ID, getMarcadorFilter()?.id)
                2 -> f =
                    bundleString(TenisMarcadorFragment(), "url", getMarcadorFilter()?.url, "titulo_toolbar", getMarcadorFilter()?.nombre)
                else -> f =
                    bundleString(MarcadoresFragment(), "titulo_toolbar", getMarcadorFilter()?.nombre)
            }

            var idfp = getMarcadorFilter()?.is3idfp()
            if( isNullorEmpty(idfp) ){
                idfp = getIdfp(MainActivity.getInstance(), "LigaMX")
            }
            //InfoStats
            InfoStats3.sendInfoStat(MainActivity.getInstance()!!, getModulo(MainActivity.getInstance(), "Marcadores")!!, idfp, null, ON.equals(getMarcadorFilter()?.libre, ignoreCase = true), null)

            if (f != null) {
                MainActivity.showHeaderTitle(false, "Marcadores", true)
                MainActivity.setMainFragment(f, "homeTertiary")
            }

        }

        /**
         * Stores the text only for cifras selections, but always rebinds every row of mySelf.
         * Calling it before any adapter exists throws, because mySelf is lateinit.
         */
        @JvmStatic
        fun setActionText(text: String?, isCifra: Boolean) {
            if (isCifra) cActionText = text
            mySelf.notifyDataSetChanged()
        }
    }
}
