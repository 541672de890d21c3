/*
 * Shows a league's statistics in one RecyclerView with four tabs: the general table, top scorers,
 * relegation and a match calendar. Each tab button carries a numeric tag that setView turns into a
 * header layout, a row of sort buttons and a matching adapter. The sort buttons then call
 * onClickSort, which reaches the adapter through SortableAdapter. Data comes from refresh, which
 * clears the three lists and has Net.downloadXML fill them through EstadisticasContentHandler
 * before onXMLReady redraws the current tab. The view model keeps the league id, title, tab and
 * calendar state across recreation, so it must be built in onCreateView before restoreData reads
 * it.
 */
package com.tallevel.cancha.fragments

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.SparseBooleanArray
import android.util.Xml
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout

import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.tallevel.cancha.R
import com.tallevel.cancha.adapters.DescensoAdapter
import com.tallevel.cancha.adapters.EstadisticasAdapter
import com.tallevel.cancha.adapters.GoleadoresAdapter
import com.tallevel.cancha.adapters.PartidosMXAdapter
import com.tallevel.cancha.interfaces.SortableAdapter
import com.tallevel.cancha.objects.Descenso
import com.tallevel.cancha.objects.Estadistica
import com.tallevel.cancha.objects.Goleador
import com.tallevel.cancha.parsers.EstadisticasContentHandler
import com.tallevel.cancha.utils.Utils
import com.tallevel.cancha.viewmodels.EstadisticasFragmentViewModel
import com.tallevel.grdroid.cierre.CierreApp
import com.tallevel.grdroid.cierre.paywall.CierreFragment
import com.tallevel.grdroid.cierre.paywall.CloseBehavior
import com.tallevel.grdroid.conexion.Net
import com.tallevel.grdroid.interfaces.DownloadListener
import com.tallevel.grdroid.utilerias.Utilities

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class EstadisticasFragment : CierreFragment(), DownloadListener {

    /**
     * Tag of the last sort column clicked, or -1 when none. It lets a second click on the same
     * column send the opposite flag to the adapter.
     */
    private var lastClicked = -1
    /**
     * Per-row flags owned by the calendar adapter, kept in the view model and handed back to a new
     * PartidosMXAdapter.
     */
    private var open: SparseBooleanArray? = null
    private var estadisticas: MutableList<Estadistica>? = null
    private var goleadores: MutableList<Goleador>? = null
    private var descenso: MutableList<Descenso>? = null
    private var list: RecyclerView? = null
    private var options: Array<Button?>? = null
    private var subOptions: Array<Button?>? = null
    private var adapter: RecyclerView.Adapter<*>? = null
    private var ligaId: String? = null
    private var viewModel: EstadisticasFragmentViewModel? = null
    private var srl: SwipeRefreshLayout? = null
    /**
     * Jornada input saved from the calendar adapter. When set, it takes the place of the
     * configured active jornada in setView.
     */
    private var init: String? = null
    /**
     * Current tab, one of the VIEW_ constants. It starts at VIEW_ESTADISTICAS unless restoreData
     * recovers a saved value.
     */
    private var selView = 0
    private var colorBtnOn = 0
    private var colorBtnOff = 0
    private var colorTxtOn = 0
    private var colorTxtOff = 0
    private var selected: Drawable? = null
    private var toolbarTitle: String? = ""

    companion object {
        const val KEY_LIGA_ID = "Estadisticas_ligaid"
        /**
         * The VIEW_ values are also the indices into options and the tag values read from the tab
         * buttons, so all three must stay in step.
         */
        private const val VIEW_ESTADISTICAS = 0
        private const val VIEW_GOLEADORES = 1
        private const val VIEW_DESCENSO = 2
        private const val VIEW_CALENDARIO = 3

        /**
         * Only the toolbar title is put in the arguments. KEY_LIGA_ID is read from the same Bundle
         * in initViewModel, and getString returns null for a key that was never set.
         */
        fun newInstance(titulo: String?): EstadisticasFragment {
            val fragment = EstadisticasFragment()
            val args = Bundle(1)
            args.putString("titulo_toolbar", titulo)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * The lists are created once here and later only cleared and refilled in place, because
     * adapters and the XML handler hold these same instances.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        estadisticas = ArrayList()
        goleadores = ArrayList()
        descenso = ArrayList()
        activity?.let {
            // The highlight for the active sort button is loaded from a colour resource as a
            // Drawable.
            selected = ContextCompat.getDrawable(it, R.color.BLACK)
            colorBtnOff = ContextCompat.getColor(it, R.color.Statistic_fondo_BtnsOff)
            colorBtnOn = ContextCompat.getColor(it, R.color.Statistic_fondo_BtnsOn)
            colorTxtOff = ContextCompat.getColor(it, R.color.Statistic_txt_botonesOff)
            colorTxtOn = ContextCompat.getColor(it, R.color.Statistic_txt_botonesOn)
        }
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_estadisticas, container, false)

        // initViewModel must run first, because restoreData dereferences viewModel with !!.
        initViewModel()
        restoreData(savedInstanceState)
        // A title in the arguments overrides the one restoreData took from the view model.
        if (arguments != null) {
            toolbarTitle = requireArguments().getString("titulo_toolbar")
        }
        QuickActionFragment.replaceQuickActionFragment(
            parentFragmentManager,
            1, toolbarTitle!!
        )

        list = view.findViewById(R.id.Estadisticas_rcy_main)
        list?.let {
            val llm: RecyclerView.LayoutManager = LinearLayoutManager(inflater.context, RecyclerView.VERTICAL, false)
            it.layoutManager = llm
        }
        val divisor = ContextCompat.getDrawable(inflater.context, R.drawable.linea_separadora_menu)
        if (divisor != null) {
            val dec = DividerItemDecoration(list!!.context, DividerItemDecoration.VERTICAL)
            dec.setDrawable(divisor)
            list!!.addItemDecoration(dec)
        }
        srl = view.findViewById(R.id.Estadisticas_srl_main)
        // For the calendar tab the adapter reloads itself, so the spinner is stopped at once. The
        // other tabs drop the adapter and download the whole XML again.
        srl?.setOnRefreshListener {
            if (selView == VIEW_CALENDARIO) {
                // The calendar adapter reloads its own data
                if (adapter is PartidosMXAdapter) {
                    (adapter as PartidosMXAdapter).refresh(true)
                }
                srl?.isRefreshing = false
            } else {
                adapter = null
                refresh()
            }
        }
        // getButtons must run before setListeners, since setListeners only wires the buttons
        // stored in options.
        createWebviewCierre(view, true)
        getButtons(view)
        setListeners()
        return view
    }

    /**
     * Clears in place so that references held by adapters and by the content handler stay valid.
     */
    private fun clearData() {
        estadisticas?.clear()
        goleadores?.clear()
        descenso?.clear()
    }

    private fun getButtons(view: View) {
        options = arrayOfNulls(4)
        options!![0] = view.findViewById(R.id.EstHeader_btn_tgral)
        options!![1] = view.findViewById(R.id.EstHeader_btn_Goldeadores)
        // On the first view creation the lists created in onCreate are still empty, so the
        // relegation tab starts hidden. onXMLReady shows it once relegation rows arrive. Both
        // branches store the same button.
        if (descenso == null||descenso!!.isEmpty()) {
            options!![2] = view.findViewById(R.id.EstHeader_btn_Descenso)
            view.findViewById<View>(R.id.EstHeader_btn_Descenso).visibility = View.GONE
        } else {
            options!![2] = view.findViewById(R.id.EstHeader_btn_Descenso)
        }
        options!![3] = view.findViewById(R.id.EstHeader_btn_Calendario)
    }

    /**
     * Looks up the sort buttons inside the header just inflated into the controls frame. Their
     * array positions must match their tag values, because setSubSelected highlights by index.
     */
    private fun getSubButtons(view: View, type: Int) {
        when (type) {
            VIEW_CALENDARIO -> {
                subOptions = arrayOfNulls(3)
                subOptions!![0] = view.findViewById(R.id.MarcadorCifras_btn_left)
                subOptions!![1] = view.findViewById(R.id.MarcadorCifras_btn_right)
                subOptions!![2] = view.findViewById(R.id.MarcadorCifras_btn_leyenda)
            }

            VIEW_DESCENSO -> {
                subOptions = arrayOfNulls(5)
                subOptions!![0] = view.findViewById(R.id.Descenso_btn_pos)
                subOptions!![1] = view.findViewById(R.id.Descenso_btn_equipo)
                subOptions!![2] = view.findViewById(R.id.Descenso_btn_juegos)
                subOptions!![3] = view.findViewById(R.id.Descenso_btn_puntos)
                subOptions!![4] = view.findViewById(R.id.Descenso_btn_promedio)
            }

            VIEW_GOLEADORES -> {
                subOptions = arrayOfNulls(4)
                subOptions!![0] = view.findViewById(R.id.Goleadores_btn_pos)
                subOptions!![1] = view.findViewById(R.id.Goleadores_btn_Equipo)
                subOptions!![2] = view.findViewById(R.id.Goleadores_btn_Nombre)
                subOptions!![3] = view.findViewById(R.id.Goleadores_btn_Goles)
            }

            VIEW_ESTADISTICAS -> {
                subOptions = arrayOfNulls(9)
                subOptions!![0] = view.findViewById(R.id.Estadisticas_btn_posicion)
                subOptions!![1] = view.findViewById(R.id.Estadisitcas_btn_Equipo)
                subOptions!![2] = view.findViewById(R.id.Estadisticas_btn_jj)
                subOptions!![3] = view.findViewById(R.id.Estadisticas_btn_jg)
                subOptions!![4] = view.findViewById(R.id.Estadisticas_btn_je)
                subOptions!![5] = view.findViewById(R.id.Estadisticas_btn_jp)
                subOptions!![6] = view.findViewById(R.id.Estadisticas_btn_gf)
                subOptions!![7] = view.findViewById(R.id.Estadisticas_btn_gc)
                subOptions!![8] = view.findViewById(R.id.Estadisticas_btn_pts)
            }
        }
    }

    /**
     * Init the statistics viewmodel
     */
    private fun initViewModel() {
        val args = arguments
        // With arguments, the factory seeds the view model with league id and title. Without them,
        // the default provider is used. Either way the model is scoped to this fragment.
        viewModel = when {
            args != null -> {
                val factory = EstadisticasFragmentViewModel.Factory(
                    args.getString(KEY_LIGA_ID), args.getString("titulo_toolbar")
                )
                ViewModelProvider(this, factory).get(EstadisticasFragmentViewModel::class.java)
            }
            else -> {
                ViewModelProvider(this).get(EstadisticasFragmentViewModel::class.java)
            }
        }
    }

    /**
     * Repeated clicks on one column alternate the flag. Clicking tag 3 three times sends sort(3,
     * true), then sort(3, false) with lastClicked reset to -1, then sort(3, true) again. A new
     * column always sends true. The cast assumes every adapter built for a sortable tab implements
     * SortableAdapter.
     */
    private fun onClickSort(type: Int) {
        setSubSelected(type)
        adapter?.let {
            (it as SortableAdapter).sort(type, lastClicked != type)
        }
        if (lastClicked == type) {
            lastClicked = -1
        }else {
            lastClicked = type
        }
    }

    /**
     * Restores the data kept in the view model
     */
    private fun restoreData(savedInstanceState: Bundle?) {
        toolbarTitle = viewModel!!.title
        ligaId = viewModel!!.ligaId
        open = viewModel!!.open
        // The tab and jornada are restored only when the fragment is being recreated. A fresh view
        // opens on the general table with the configured jornada.
        if (savedInstanceState != null) {
            init = viewModel!!.initialInput
            selView = viewModel!!.selView
        }
    }

    private fun setListeners() {

        if (options != null) {
            // Detaches the old adapter and shows the spinner right away. The launch on
            // Dispatchers.Main runs setView after this click handler returns, and then hides the
            // spinner. The tag must be a numeric string, or toInt throws.
            val listener = View.OnClickListener { v ->
                if (list != null) {
                    list!!.adapter = null
                }
                val view = view
                view?.findViewById<View>(R.id.Estadisticas_pro_main)?.visibility = View.VISIBLE
                val buildType = ((v.tag) as String).toInt()
                CoroutineScope(Dispatchers.Main).launch {
                    setView(buildType)
                    view?.findViewById<View>(R.id.Estadisticas_pro_main)?.visibility = View.GONE
                }
            }
            for (btn in options!!) {
                if (btn != null) {
                    btn.setOnClickListener(listener)
                }
            }
        }
    }

    private fun setSelected(type: Int) {
        // Resets all four tab buttons to the off colours, then colours only the button whose index
        // equals type.
        for (i in 0..3) {
            if (options != null && options!![i] != null) {
                options!![i]!!.setBackgroundColor(colorBtnOff)
                options!![i]!!.setTextColor(colorTxtOff)
            }
        }
        if ((type == VIEW_ESTADISTICAS || type == VIEW_GOLEADORES || type == VIEW_DESCENSO || type == VIEW_CALENDARIO) &&
            (if (options != null) options!![type] else null) != null
        ) {
            options!![type]!!.setBackgroundColor(colorBtnOn)
            options!![type]!!.setTextColor(colorTxtOn)
        }
    }

    private fun setSubListeners() {
        if (subOptions != null) {
            // The tag is both the sort column passed to the adapter and the index highlighted by
            // setSubSelected.
            val listener = View.OnClickListener { v ->
                val type = ((v.tag) as String).toInt()
                onClickSort(type)
            }
            for (btn in subOptions!!) {
                if (btn != null) {
                    btn.setOnClickListener(listener)
                }
            }
        }
    }

    private fun setSubSelected(type: Int) {
        // Gives the chosen sort button the highlight drawable and removes the background from
        // every other button.
        for (i in subOptions!!.indices) {
            if (subOptions!![i] != null) {
                subOptions!![i]!!.background = if(i == type) selected else null
            }
        }
    }

    /**
     * Rebuilds the header, sort buttons and adapter for a tab from the current lists. It returns
     * early when the fragment has no view or activity, but selView is already updated when only
     * the activity is missing. Row width comes from the list's measuredWidth, which is 0 until the
     * list has been measured.
     */
    fun setView(type: Int) {
        val view = view ?: return
        selView = type
        val content = view.findViewById<FrameLayout>(R.id.Est_lyt_controls)
        content.removeAllViews()
        val activity = activity ?: return
        val inflater = activity.layoutInflater
        when (type) {
            VIEW_ESTADISTICAS -> {
                content.addView(inflater.inflate(R.layout.header_tablagral, content, false))
                adapter = EstadisticasAdapter(inflater, estadisticas!!, ligaId!!, list!!.measuredWidth, true)
            }

            VIEW_GOLEADORES -> {
                content.addView(inflater.inflate(R.layout.header_goleadores, content, false))
                adapter = GoleadoresAdapter(inflater, goleadores, list!!.measuredWidth, ligaId!!, true)
            }

            VIEW_DESCENSO -> {
                content.addView(inflater.inflate(R.layout.header_descenso, content, false))
                adapter = DescensoAdapter(inflater, descenso, ligaId!!, list!!.measuredWidth)
            }

            VIEW_CALENDARIO -> {
                // A saved jornada wins. Otherwise the configured active jornada is used, and the
                // league falls back to "MX" when no id is known.
                val jornadaactiva = if (Utilities.isNullorEmpty(init)) Utils.getDataManager(activity).getConfig("jornadaactiva") else init
                val liga = ligaId ?: "MX"
                adapter = PartidosMXAdapter(inflater, 200, jornadaactiva!!, liga, list!!.measuredWidth, true, open)
            }
        }
        setSelected(type)
        // The calendar has no header or sort buttons, so subOptions keeps whatever the previous
        // tab left in it.
        if (type != VIEW_CALENDARIO) {
            getSubButtons(content, type)
            setSubListeners()
        }
        if (list != null) {
            list!!.adapter = adapter
        }

    }

    override fun onImagesReady() {}

    /**
     * The success flag is not checked: the current tab is redrawn with whatever the lists hold.
     * The relegation tab is shown only when relegation rows were parsed.
     */
    override fun onXMLReady(success: Boolean) {
        setView(selView)
        val view = view
        if (view != null) {
            view.findViewById<View>(R.id.Estadisticas_pro_main).visibility = View.GONE
            val active = descenso == null || descenso!!.isEmpty()
            if (active) {
                view.findViewById<View>(R.id.EstHeader_btn_Descenso).visibility = View.GONE
            } else {
                view.findViewById<View>(R.id.EstHeader_btn_Descenso).visibility = View.VISIBLE
            }
        }
        if (srl != null) {
            srl!!.isRefreshing = false
        }
    }

    /**
     * Restarts the calendar adapter's timer, which onSaveInstanceState stops.
     */
    override fun onStart() {
        if (adapter is PartidosMXAdapter) {
            (adapter as PartidosMXAdapter).startTimer(true)
        }
        super.onStart()
    }

    /**
     * Calendar state goes into the view model, which restoreData reads. The "initial" key written
     * to the Bundle is not read back anywhere in this class.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        if (viewModel != null) {
            viewModel!!.selView = selView
        }
        if (adapter is PartidosMXAdapter) {
            if (viewModel != null) {
                viewModel!!.open = (adapter as PartidosMXAdapter).sparseStatus
                viewModel!!.initialInput = (adapter as PartidosMXAdapter).initialInput
                val paux = (adapter as PartidosMXAdapter)
                paux.stopTimer()
                val input = paux.initialInput
                outState.putString("initial", input)
            }
        }
        super.onSaveInstanceState(outState)
    }

    override fun onResume() {
        checkCierre(CierreApp.getStatusNav(context))
        // When an adapter already exists, the lists still hold data, so the tab is just rebuilt.
        // Otherwise the data is downloaded again.
        CoroutineScope(Dispatchers.Main).launch {
            // Short pause before rebuilding the view or downloading the data
            delay(100L)
            if (adapter != null) {
                setView(selView)
            }
            else
                refresh()
        }
        super.onResume()
    }

    /**
     * The spinner is skipped on the calendar tab, where swipe refresh reaches this method only
     * through other callers. The URL is the configured statistics base plus "estadisticas.xml",
     * decoded as ISO-8859-1. The handler fills the three cleared lists, and this fragment receives
     * onXMLReady.
     */
    fun refresh() {
        if (list != null) {
            list!!.adapter = null
        }
        val view = view
        if (view != null && selView != VIEW_CALENDARIO) {
            view.findViewById<View>(R.id.Estadisticas_pro_main).visibility = View.VISIBLE
        }
        clearData()
        Net.downloadXML(Utils.getDataManager(activity)
            .getConfig("url_estadisticas") + "estadisticas.xml", Xml.Encoding.ISO_8859_1, EstadisticasContentHandler(estadisticas, goleadores, descenso), this)
    }

    /**
     * No trial content id is supplied to CierreFragment.
     */
    override fun trialContentId(): String? = null

    override fun getCloseBehavior(): CloseBehavior = CloseBehavior.build(2)
}
