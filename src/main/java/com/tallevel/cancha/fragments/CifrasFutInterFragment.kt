/*
 * Shows a competition's figures (standings, scorers and match calendar) in one RecyclerView,
 * switched by tab buttons. onAttach reads the kind (tipo), the download URL and ids from the
 * arguments. onCreateView then reuses an adapter that is still held, shows the
 * EliminatoriasMenuAdapter menu for tipo 7, or calls refresh. refresh empties the three shared
 * lists and the active-week buffer, then starts an XML download whose content handler fills them.
 * onXMLReady then calls setView, which builds the adapter for selView and the header's sort
 * buttons. Sort clicks reach the current adapter through SortableAdapter and arrow clicks through
 * Navigable, and the chosen view and calendar position go through the saved-state bundle back into
 * init.
 */
package com.tallevel.cancha.fragments

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.Xml
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.tallevel.cancha.R
import com.tallevel.cancha.adapters.CifrasCalendarioAdapter
import com.tallevel.cancha.adapters.EliminatoriasMenuAdapter
import com.tallevel.cancha.adapters.EstadisticasAdapter
import com.tallevel.cancha.adapters.GoleadoresAdapter
import com.tallevel.cancha.interfaces.SortableAdapter
import com.tallevel.cancha.objects.CControl
import com.tallevel.cancha.objects.Estadistica
import com.tallevel.cancha.objects.Goleador
import com.tallevel.cancha.objects.Partido
import com.tallevel.cancha.parsers.CifrasFutInterContentHandler
import com.tallevel.cancha.utils.Utils
import com.tallevel.grdroid.cierre.CierreApp
import com.tallevel.grdroid.cierre.paywall.CierreFragment
import com.tallevel.grdroid.cierre.paywall.CloseBehavior
import com.tallevel.grdroid.conexion.Net
import com.tallevel.grdroid.interfaces.DownloadListener
import com.tallevel.grdroid.interfaces.Navigable
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.utilerias.Utilities

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Acts as its own DownloadListener, so onXMLReady runs once the download started in refresh has
 * filled the lists.
 */
class CifrasFutInterFragment : CierreFragment(), DownloadListener {

    private var url: String? = null
    private var tipo = 0
    /**
     * Tab buttons in the slot order set by getButtons; a null slot is skipped by every loop over
     * the array.
     */
    private var options: Array<Button?>? = null
    internal var list: RecyclerView? = null
    /**
     * Background drawn behind the highlighted sort button, loaded from R.color.BLACK in init.
     */
    private var selected: Drawable? = null
    internal var adapter: RecyclerView.Adapter<*>? = null
    private var srl: SwipeRefreshLayout? = null
    private var toolbarTitle: String? = ""
    /**
     * The same list objects are handed to the content handler in refresh, so they are cleared in
     * place there and read by the adapters built in setView.
     */
    private var estadisticas: MutableList<Estadistica> = ArrayList()
    private var goleadores: MutableList<Goleador> = ArrayList()
    private val calendario: MutableList<Partido> = ArrayList()
    /**
     * Filled by the content handler with the active week's text; setView parses it only when
     * sActiva is still negative.
     */
    private val semActiva = StringBuilder()
    /**
     * Zero-based calendar position; -1 means none is chosen yet, so setView derives it from
     * semActiva.
     */
    private var sActiva = -1
    private var temporada: String? = null
    private var ligaId: String? = null
    private var colorBtnOff = 0
    private var colorBtnOn = 0
    private var colorTxtOff = 0
    private var colorTxtOn = 0

    private var subOptions: Array<Button?>? = null
    /**
     * Index of the last sort column clicked, or -1 after a second click on the same column.
     */
    private var lastClicked = -1

    /**
     * Current view type (VIEW_ESTADISTICAS, VIEW_GOLEADORES or VIEW_CALENDARIO); it doubles as a
     * tab tag value.
     */
    internal var selView = 0
    private var urlSeguimientos: String? = null

    /**
     * Loads the tab and highlight colours and restores "type" and "activa" from the keys written
     * by onSaveInstanceState; fresh lists are made only when no adapter is held.
     */
    fun init(ctx: Context?, savedInstanceState: Bundle?) {
        if (adapter == null) {
            estadisticas = ArrayList()
            goleadores = ArrayList()
        }
        selected = ContextCompat.getDrawable(ctx!!, R.color.BLACK)
        colorBtnOff = ContextCompat.getColor(ctx, R.color.Statistic_fondo_BtnsOff)
        colorBtnOn = ContextCompat.getColor(ctx, R.color.Statistic_fondo_BtnsOn)
        colorTxtOff = ContextCompat.getColor(ctx, R.color.Statistic_txt_botonesOff)
        colorTxtOn = ContextCompat.getColor(ctx, R.color.Statistic_txt_botonesOn)
        if(savedInstanceState != null){
            selView = savedInstanceState.getInt("type")
            if(savedInstanceState.containsKey("activa")){
                sActiva = savedInstanceState.getInt("activa")
            }
        }

        super.onCreate(savedInstanceState)
    }

    /**
     * Arguments are read before super.onAttach, so url, ids and tipo are set before onCreateView
     * runs. The url is the "url_cifras" config value followed by the relative "url" argument.
     */
    override fun onAttach(context: Context) {
        arguments?.let {
            tipo = it.getInt("tipo")
            url = Utils.getDataManager(context).getConfig("url_cifras") + it.getString("url")
            urlSeguimientos = it.getString(KEY_URL_SEGUIMIENTOS)
            temporada = it.getString(KEY_TEMPORADA)
            ligaId = it.getString(KEY_LIGA_ID)
            Log.d("xxxxx", "CifrasUrl: $url Tipo $tipo")
        }
        super.onAttach(context)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_cifrasfutinter, container, false)
        init(inflater.context, savedInstanceState)
        list = view.findViewById(R.id.CifrasFI_rcy_main)
        list!!.layoutManager = LinearLayoutManager(inflater.context, LinearLayoutManager.VERTICAL, false)
        val divider =
                ContextCompat.getDrawable(inflater.context, R.drawable.linea_separadora_menu)
        if (divider != null) {
            val dividerItemDecoration =
                    DividerItemDecoration(list!!.context, DividerItemDecoration.VERTICAL)
            dividerItemDecoration.setDrawable(divider)
            list!!.addItemDecoration(dividerItemDecoration)
        }

        getButtons(view)
        view.findViewById<View>(R.id.CifrasFI_btn_navLeft).setOnClickListener(navListener)
        view.findViewById<View>(R.id.CifrasFI_btn_navRight).setOnClickListener(navListener)
        srl = view.findViewById(R.id.CifrasFI_srl_main)
        if (srl != null) {
            // Pull-to-refresh hides the list and shows progress; tipo 7 only rebuilds the menu
            // adapter, while every other tipo downloads again.
            srl?.setOnRefreshListener {
                list!!.adapter = null
                list!!.visibility = View.GONE
                val v = getView()
                if (v != null) {
                    v.findViewById<View>(R.id.CifrasFI_pgr_main).visibility = View.VISIBLE
                    if (tipo == 7) {
                        CoroutineScope(Dispatchers.Main).launch {
                            activity?.let {
                                adapter = EliminatoriasMenuAdapter(menu)
                                list!!.adapter = adapter
                                list!!.visibility = View.VISIBLE
                            }
                            v.findViewById<View>(R.id.CifrasFI_pgr_main).visibility = View.GONE
                            srl?.isRefreshing = false
                        }
                    } else {
                        refresh()
                    }
                }
            }
        }

        arguments?.let {
            toolbarTitle = it.getString("titulo_toolbar")
        }
        // The title comes from the "titulo_toolbar" argument; if that key is missing, toolbarTitle
        // becomes null and the !! throws.
        QuickActionFragment.replaceQuickActionFragment(parentFragmentManager, 1, toolbarTitle!!)
        // A held adapter means the view was recreated while this instance kept its data, so the
        // adapter is reattached without downloading.
        if (adapter != null) {
            list!!.adapter = adapter
            view.findViewById<View>(R.id.CifrasFI_pgr_main).visibility = View.GONE
            if (selView == VIEW_CALENDARIO) {
                view.findViewById<View>(R.id.CifrasFI_lyt_navigation).visibility = View.VISIBLE
                updateControls(view as ViewGroup, adapter as Navigable)
            }
            setListeners()
            setSelected(selView)
            list!!.visibility = View.VISIBLE
        } else {
            // With no adapter, progress stays visible until onXMLReady hides it in setView.
            if (tipo != 7) { // cuando se usa el menu de eliminatorias esta en 7 y no se debe hacer refresh
                refresh()
            } else {
                adapter = EliminatoriasMenuAdapter(menu)
                list!!.adapter = adapter
                list!!.visibility = View.VISIBLE
                view.findViewById<View>(R.id.CifrasFI_pgr_main).visibility = View.GONE
            }
        }

        createWebviewCierre(view, true)
        return view
    }

    /**
     * Looks for the Utils.ctrlCifras entry whose nombre equals the "url" argument, ignoring case,
     * and returns that entry's submenu. With no match or no arguments, the whole top-level list is
     * returned.
     */
    internal val menu: List<CControl>
        get() {
            var ctrlCifras: List<CControl>? = Utils.ctrlCifras
            val bundle = arguments
            if (bundle != null) {
                val url = bundle.getString("url")
                val size = ctrlCifras!!.size
                for (i in 0 until size) {
                    if (ctrlCifras!![i]!!.nombre.equals(url, ignoreCase = true)) {
                        ctrlCifras = ctrlCifras[i]!!.menu
                        break
                    }
                }
            }
            return ctrlCifras!!
        }

    /**
     * The slot order follows VIEW_ESTADISTICAS, VIEW_GOLEADORES and VIEW_CALENDARIO (0, 1, 2) when
     * a first tab exists; setSelected matches buttons by their view-type tag. For tipo 1, 4 and 7 slot 0 is the first
     * tab; for any other tipo scorers take slot 0, calendar slot 1, and slot 2 stays null.
     */
    private fun getButtons(v: View) {
        options = arrayOfNulls(3)
        var op = 0
        when (tipo) {
            1 -> {
                options!![op++] = v.findViewById(R.id.CifrasFI_btn_Grupos)
                v.findViewById<View>(R.id.CifrasFI_btn_tgral).visibility = View.GONE
            }
            4 -> {
                options!![op++] = v.findViewById(R.id.CifrasFI_btn_tgral)
                v.findViewById<View>(R.id.CifrasFI_btn_Grupos).visibility = View.GONE
            }
            7 -> {
                options!![op++] = v.findViewById(R.id.CifrasFI_btn_Grupos)
                v.findViewById<View>(R.id.CifrasFI_lyt_header).visibility = View.GONE
            }
        }
        options!![op++] = v.findViewById(R.id.CifrasFI_btn_Goldeadores)
        options!![op] = v.findViewById(R.id.CifrasFI_btn_Calendario)
    }

    /**
     * Takes the sort or navigation buttons from the header just inflated by setView.
     * setSubSelected highlights by slot position, while onClickSort receives the button tag, so
     * the highlight matches the clicked button only when its tag equals its slot here.
     */
    private fun getSubButtons(v: View, subType: Int) {
        when (subType) {
            VIEW_ESTADISTICAS -> {
                subOptions = arrayOfNulls(9)
                subOptions!![0] = v.findViewById(R.id.Estadisticas_btn_posicion)
                subOptions!![1] = v.findViewById(R.id.Estadisitcas_btn_Equipo)
                subOptions!![2] = v.findViewById(R.id.Estadisticas_btn_jj)
                subOptions!![3] = v.findViewById(R.id.Estadisticas_btn_jg)
                subOptions!![4] = v.findViewById(R.id.Estadisticas_btn_je)
                subOptions!![5] = v.findViewById(R.id.Estadisticas_btn_jp)
                subOptions!![6] = v.findViewById(R.id.Estadisticas_btn_gf)
                subOptions!![7] = v.findViewById(R.id.Estadisticas_btn_gc)
                subOptions!![8] = v.findViewById(R.id.Estadisticas_btn_pts)
            }
            VIEW_GOLEADORES -> {
                subOptions = arrayOfNulls(4)
                subOptions!![0] = v.findViewById(R.id.Goleadores_btn_pos)
                subOptions!![1] = v.findViewById(R.id.Goleadores_btn_Equipo)
                subOptions!![2] = v.findViewById(R.id.Goleadores_btn_Nombre)
                subOptions!![3] = v.findViewById(R.id.Goleadores_btn_Goles)
            }
            VIEW_CALENDARIO -> {
                subOptions = arrayOfNulls(3)
                subOptions!![0] = v.findViewById(R.id.MarcadorCifras_btn_left)
                subOptions!![1] = v.findViewById(R.id.MarcadorCifras_btn_right)
                subOptions!![2] = v.findViewById(R.id.MarcadorCifras_btn_leyenda)
            }
        }
    }

    /**
     * The second argument to sort alternates on repeated clicks of one column: the first click on
     * column 3 passes true and sets lastClicked to 3, the next passes false and resets it to -1,
     * and the third passes true again. Clicking a different column always passes true.
     */
    private fun onClickSort(index: Int) {
        setSubSelected(index)
        if (adapter != null) {
            (adapter as SortableAdapter?)!!.sort(index, lastClicked != index)
        }
        lastClicked = if (lastClicked == index) -1 else index
    }


    /**
     * The lists and semActiva are emptied before the download so the handler does not add to old
     * data. The result arrives through onXMLReady.
     */
    private fun refresh() {
        estadisticas.clear()
        goleadores.clear()
        calendario.clear()
        semActiva.delete(0, semActiva.length)
        Net.downloadXML(url, Xml.Encoding.UTF_8, CifrasFutInterContentHandler(estadisticas, goleadores, calendario, semActiva), this)
    }

    /**
     * Every sort button's tag must parse as an Int; otherwise toInt throws.
     */
    private val subListener = View.OnClickListener { view -> onClickSort(view.tag.toString().toInt()) }

    /**
     * view's parent is the navigation layout that holds both arrows and the title, so
     * updateControls can find them after each step.
     */
    private val navListener = View.OnClickListener { view ->
        if (adapter is Navigable) {
            val navigable = adapter as Navigable
            navigable.executeNavigation(view.tag.toString().toInt())
            updateControls(view.getParent() as ViewGroup, navigable)
        }
    }

    /**
     * A tab click empties the list, shows progress, stores the tapped tag in selView, and posts
     * setView to the main dispatcher, so the adapter is built after this click returns.
     */
    private fun setListeners() {
        if (options != null) {
            val listener = View.OnClickListener { view ->
                list?.adapter = null
                list?.visibility = View.GONE
                selView = view.tag.toString().toInt()
                val v = getView()
                if (v != null) {
                    v.findViewById<View>(R.id.CifrasFI_pgr_main).visibility = View.VISIBLE
                    CoroutineScope(Dispatchers.Main).launch {
                        setView(getView(), selView)
                    }
                }
            }
            for (button in options!!) {
                button?.setOnClickListener(listener)
            }
        }
    }

    /**
     * Resets every tab to the off colours first, so at most one tab ends up highlighted.
     */
    private fun setSelected(index: Int) {
        for (button in options!!) {
            button?.setBackgroundColor(colorBtnOff)
            button?.setTextColor(colorTxtOff)
        }
        // Only the button whose tag holds index is turned on; any other index leaves every tab off.
        for (button in options!!) {
            if (button?.tag?.toString() == index.toString()) {
                button?.setBackgroundColor(colorBtnOn)
                button?.setTextColor(colorTxtOn)
            }
        }
    }

    private fun setSubListeners() {
        if (subOptions != null) {
            for (button in subOptions!!) {
                button?.setOnClickListener(subListener)
            }
        }
    }


    /**
     * Only slot index gets the highlight; passing -1 clears them all.
     */
    private fun setSubSelected(index: Int) {
        for (i in subOptions!!.indices) {
            subOptions!![i]?.background = if (i == index) selected else null
        }
    }



    /**
     * Rebuilds the header and adapter for type from the lists already filled. The navigation bar
     * is hidden and shown again only for the calendar.
     */
    internal fun setView(v: View?, type: Int) {
        if (v != null) {
            selView = type
            val header: ViewGroup = v.findViewById<FrameLayout>(R.id.CifrasFI_lyt_controls)
            val nav = v.findViewById<ViewGroup>(R.id.CifrasFI_lyt_navigation)
            nav.visibility = View.GONE
            header.removeAllViews()
            // Keeps the calendar's current week before the adapter is replaced, so coming back to
            // the calendar tab opens on the same week.
            if (adapter is CifrasCalendarioAdapter) {
                sActiva = (adapter as CifrasCalendarioAdapter?)!!.actualPosition
            }
            activity?.let {
                val inflater = it.layoutInflater
                when (type) {
                    VIEW_ESTADISTICAS -> {
                        header.addView(
                                inflater.inflate(
                                        R.layout.header_tablagral,
                                        header,
                                        false
                                )
                        )
                        adapter =
                                EstadisticasAdapter(
                                        inflater,
                                        estadisticas,
                                        ligaId,
                                        list!!.measuredWidth,
                                        true
                                )
                    }
                    VIEW_GOLEADORES -> {
                        header.addView(
                                inflater.inflate(
                                        R.layout.header_goleadores,
                                        header,
                                        false
                                )
                        )
                        adapter =
                                GoleadoresAdapter(
                                        inflater,
                                        goleadores,
                                        list!!.measuredWidth,
                                        ligaId,
                                        false
                                )
                    }
                    VIEW_CALENDARIO -> {
                        if (!Utilities.isNullorEmptyList(calendario)) {
                            val title = nav.findViewById<TextView>(R.id.CifrasFI_txt_title)
                            title.text = calendario[0].jornada
                        }
                        // A negative sActiva is derived from the downloaded week: semActiva "5"
                        // gives position 4, and non-numeric text gives 0. A stored position of 0
                        // or more is kept as it is.
                        sActiva = if (sActiva < 0) if (Utilities.isNumeric(
                                        semActiva.toString()
                                )
                        ) semActiva.toString()
                                .toInt() - 1 else 0 else sActiva
                        adapter =
                                CifrasCalendarioAdapter(
                                        inflater,
                                        calendario,
                                        sActiva,
                                        urlSeguimientos!!,
                                        temporada!!,
                                        ligaId,
                                        list!!.measuredWidth
                                )
                        nav.visibility = View.VISIBLE
                        // The cast holds because CifrasCalendarioAdapter is used as the Navigable
                        // here, as updateControls also assumes.
                        updateControls(nav, adapter as Navigable)
                    }
                }
                // The header buttons are looked up only after the new header layout has been
                // inflated above, so the sort listeners attach to the current buttons.
                setSelected(type)
                getSubButtons(header, type)
                setSubListeners()
                list?.adapter = adapter
                list?.visibility = View.VISIBLE
                v.findViewById<View>(R.id.CifrasFI_pgr_main).visibility = View.GONE
            }
        }
    }

    /**
     * Hides the left arrow at position 0 and the right arrow at maxPosition. For example, with
     * maxPosition 18 and position 18, only the left arrow shows. The title shows the adapter's
     * jornada.
     */
    private fun updateControls(v: ViewGroup, nav: Navigable) {
        val actual = nav.actualPosition
        //Actualiza visibilidad de los controles
        v.findViewById<View>(R.id.CifrasFI_btn_navLeft).visibility =
                if (actual == 0) View.INVISIBLE else View.VISIBLE
        v.findViewById<View>(R.id.CifrasFI_btn_navRight).visibility =
                if (nav.maxPosition == actual) View.INVISIBLE else View.VISIBLE
        val title = v.findViewById<TextView>(R.id.CifrasFI_txt_title)
        title.text = (adapter as CifrasCalendarioAdapter?)?.jornada //Actualiza titulo
    }

    /**
     * Drops the list, adapter and drawable references when the fragment is destroyed.
     */
    override fun onDestroy() {
        list = null
        adapter = null
        selected = null
        super.onDestroy()
    }

    /**
     * Reads the live calendar position before saving, so "activa" holds the week on screen rather
     * than the one set when the adapter was built.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        if(adapter is CifrasCalendarioAdapter) {
            sActiva = (adapter as CifrasCalendarioAdapter?)!!.actualPosition
        }
        outState.putString("titulo_toolbar", toolbarTitle)
        outState.putInt("type", selView)
        outState.putInt("activa", sActiva)
        super.onSaveInstanceState(outState)
    }

    /**
     * success is not checked; an empty standings list is handled the same way whether or not the
     * download worked. The list null check skips the update once onDestroy has cleared the view
     * references.
     */
    override fun onXMLReady(success: Boolean) {
        if (list != null) {
            if (estadisticas.isEmpty()) {
                //Verificar si trae info con el parámetro actual
                if (tipo == 4) {
                    activity?.findViewById<View>(R.id.CifrasFI_btn_tgral)?.visibility = View.GONE
                } else if (tipo == 1) {
                    activity?.findViewById<View>(R.id.CifrasFI_btn_Grupos)?.visibility = View.GONE
                }
                selView = options?.get(1)?.tag.toString().toInt()
            }
            // Builds the chosen view, rewires the tabs and stops the refresh spinner.
            setView(view, selView)
            setListeners()
            srl?.isRefreshing = false
        }
    }

    /**
     * This screen loads no images, so there is nothing to do when images are ready.
     */
    override fun onImagesReady() {
        // No hay imagenes
    }

    override fun trialContentId(): String? = null

    override fun getCloseBehavior(): CloseBehavior = CloseBehavior.build(2)

    /**
     * Checks CierreApp's navigation status before the base class resumes.
     */
    override fun onResume() {
        checkCierre(CierreApp.getStatusNav(context))
        super.onResume()
    }

    /**
     * The three VIEW_ values are compared with button tags in setSelected and onXMLReady. The KEY_
     * strings are the argument names read in onAttach.
     */
    companion object {
        private const val VIEW_ESTADISTICAS = 0
        private const val VIEW_GOLEADORES = 1
        private const val VIEW_CALENDARIO = 2
        const val KEY_TEMPORADA = "CifrasInter_temporada"
        const val KEY_LIGA_ID = "CifrasInter_liga_id"
        const val KEY_URL_SEGUIMIENTOS = "CifrasInter_Seguimientos"
    }
}
