/*
 * Android fragment that lets the user type a search term, optionally narrow it to a date range,
 * send it as JSON to a search service read from configuration, and scroll through paged results in
 * a RecyclerView. buscar and showSearchResults start a new search, and requestNextPage fetches the
 * following page. Both hand the parsed Busqueda to downloadListener.onXMLReady, which either
 * rebuilds the adapter through changeAdapter or merges the page through attachNextPage. A null
 * entry at the end of the results list marks that another page exists, and the scroll listener
 * asks for it only while canRequestPage is set. Dates are kept three ways: yyyyMMdd strings for
 * the request, milliseconds for the picker limits, and long text for the labels; all of these are
 * saved in onSaveInstanceState and restored in onCreate and onViewCreated.
 */
package com.tallevel.cancha.fragments

import android.app.DatePickerDialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import com.tallevel.cancha.R
import com.tallevel.cancha.adapters.SearchResultsAdapter
import com.tallevel.cancha.objects.Busqueda
import com.tallevel.cancha.parsers.BusquedaParser
import com.tallevel.cancha.utils.Prefs
import com.tallevel.cancha.utils.Utils
import com.tallevel.cancha.views.InstantAutoComplete
import com.tallevel.grdroid.cierre.CierreApp
import com.tallevel.grdroid.cierre.paywall.CierreFragment
import com.tallevel.grdroid.cierre.paywall.CloseBehavior
import com.tallevel.grdroid.infostats.InfoStats3
import com.tallevel.grdroid.interfaces.DownloadListener
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.net.JsonDownloader
import com.tallevel.grdroid.utilerias.Screen
import com.tallevel.grdroid.utilerias.Utilities
import org.json.JSONException
import org.json.JSONObject
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

/**
 * Fragmento de búsqueda. Extiende de [CierreFragment] para generar
 * las vistas del fragmento y las instancias necesarias para
 * que el cierre o bienvenida funcionen.
 */
class SearchFragment : CierreFragment() {
    /**
     * Label text restored from saved state; onViewCreated puts it back into the date labels
     * instead of formatting the date again.
     */
    private var fechaIniUI: String? = null
    private var fechaFinUI: String? = null
    private var fechainicioListener: DatePickerDialog.OnDateSetListener? = null
    private var fechafinListener: DatePickerDialog.OnDateSetListener? = null
    /**
     * Current result set. Its resultados list may end with a null marker meaning one more page can
     * be fetched. It is also serialized into the saved state so the list survives recreation.
     */
    private var busqueda: Busqueda? = null
    /**
     * Page fetched by requestNextPage and waiting to be merged. A non-null value is how onXMLReady
     * tells a page fetch from a new search, and attachNextPage clears it after every merge
     * attempt.
     */
    private var nextPage: Busqueda? = null
    /**
     * Dates in the yyyyMMdd form of databaseDF, sent as fechaInicial and fechaFinal in
     * getParamsJSON.
     */
    private var fechaInicial: String? = null
    private var fechaFinal: String? = null

    /**
     * Picker limits in milliseconds. The start picker's maximum is fechaFinMilis and the end
     * picker's minimum is fechaIniMilis, so the start cannot be chosen after the end. They stay 0
     * until setDateMilis parses a date.
     */
    private var fechaIniMilis: Long = 0
    private var fechaFinMilis: Long = 0
    /**
     * Page index asked for by requestNextPage; attachNextPage drops any response whose page
     * differs from it.
     */
    private var pageRequested: Int = 0
    /**
     * Whether the advanced-search panel was visible when the state was saved.
     */
    private var busquedaConfig = false
    /**
     * Zero-based index of the last page shown. buscar resets it to 0, and requestNextPage asks for
     * this value plus one.
     */
    private var paginaActual = 0

    /**
     * False while a new search is in flight, so showSearchResults will not start a second one;
     * onXMLReady sets it back to true.
     */
    private var executionCompleted = true
    /**
     * Gate for the scroll listener. It is cleared when a page request starts and set again only
     * after results are shown or a page is merged, so at most one page request runs at a time.
     */
    private var canRequestPage: Boolean = false
    /**
     * Results per page, read from configuration in onCreateView. changeAdapter adds the next-page
     * marker only when the first page holds exactly this many results.
     */
    private var pageSize: Int = 0

    /**
     * Context captured in onAttach and used by getParamsJSON and buscar, so both need the fragment
     * to be attached.
     */
    private var contexto: Context? = null

    private var rvResults: RecyclerView? = null
    private var downloadListener: DownloadListener? = null

    private var loadingBar: ProgressBar? = null
    private var ivLoading: ImageView? = null

    private var btnDeleteText: ImageView? = null

    private var txtFechaIni: TextView? = null
    private var txtFechaFin: TextView? = null
    private var txtBusqueda: InstantAutoComplete? = null
    private var btnBusquedaAvanzada: Button? = null
    private var lytBusquedaAvanzada: FrameLayout? = null
    private var container_results_txt: LinearLayout? = null
    private var total_results_txt: TextView? = null
    /**
     * Header text of the form "term - N Resultados", kept so it can be saved and shown again after
     * restore.
     */
    private var total_results: String? = null
    private var container_isShown = false

    /**
     * Fixed at 1. It serves as the parser type, the request's element value and the adapter type,
     * and attachNextPage checks that a page's tipo matches it.
     */
    private val seccionActual = 1

    /**
     * Set only by newInstance, so it stays empty for a fragment created any other way. When it is
     * non-empty, onViewCreated fills the box with it and searches at once.
     */
    private var busquedaInicial = ""

    //region Listeners
    /** Listener aplicado al recycler para obtener la siguiente página. */
    private var scrollListener: RecyclerView.OnScrollListener? = null

    /** Listener a ejecutarse cuando el usuario presiona la etiqueta con la fecha de inicio. */
    private var oclStartDate: View.OnClickListener? = null

    /** Listener a ejecutarse cuando el usuario presiona la etiqueta con la fecha final. */
    private var oclEndDate: View.OnClickListener? = null
    //endregion

    private val extendedDF = SimpleDateFormat("d MMMM yyyy", Utils.LOCALE_MX)
    /**
     * extendedDF gives day, full month name and year for the labels; databaseDF gives the
     * eight-digit string that is sent and parsed back into milliseconds.
     */
    private val databaseDF = SimpleDateFormat("yyyyMMdd", Utils.LOCALE_MX)

    companion object {

        // Keys under which onSaveInstanceState stores the UI state that onViewCreated reads back.
        private const val KEY_BUSQUEDA_AVANZADA = "lytBusquedaAvanzada"
        private const val KEY_FECHA_INI = "fechaInicio"
        private const val KEY_FECHA_FIN = "fechaFin"
        private const val KEY_FECHA_INI_UI = "fechaIniUI"
        private const val KEY_FECHA_FIN_UI = "fechaFinUI"
        private const val KEY_CONTAINER_RESULTS = "lytSearch_lyt_header"

        private const val KEY_TOTAL_RESULTS = "total_results_texto"

        @JvmStatic
        fun newInstance(busquedaInicial: String): SearchFragment {
            // The fragment is built with the default constructor, and the term is set directly on
            // the field rather than passed through arguments.
            val fragment = SearchFragment()
            fragment.busquedaInicial = busquedaInicial
            return fragment
        }

        /** Key usada para obtener el objeto con los resultados de la búsqueda. */
        const val KEY_BUSQUEDA_RESULTADOS = "busquedaObject"

        /** Etiqueta para los mensajes de error */
        val TAG: String = SearchFragment::class.java.simpleName

        // Fallback used when the configured page size is missing or not a number.
        const val DEF_PAGE_SIZE = 20

        //region Constantes para el JSON de búsqueda
        const val ELEMENTO = "elemento"
        // JSON field names that getParamsJSON writes into each request body.
        const val SECCION = "seccion"
        const val FECHA_INICIAL = "fechaInicial"
        const val FECHA_FINAL = "fechaFinal"
        const val INDICE_PAGINA = "indiceDePagina"
        const val RESULTADOS_POR_PAGINA = "resultadosPorPagina"
        const val TEXTO = "texto"
        const val FUENTE = "fuente"
        const val HIGHLIGHT = "highlight"
        const val INCLUDERS = "separarRedesSociales"
        const val PRODUCTO = "producto"
        //endregion
    }

    //region Ciclo de vida
    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Kept for the helpers that build the request and send statistics.
        contexto = context
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After recreation, the saved results come back, and paging is re-enabled only if there is
        // at least one result. On a fresh start, the stored start and end search dates in Prefs
        // are cleared instead.
        if(savedInstanceState != null) {
            //Se obtiene el objeto busqueda de una instancia anterior del fragmento.
            busqueda = savedInstanceState.getSerializable(KEY_BUSQUEDA_RESULTADOS) as Busqueda?
            if (busqueda != null && busqueda!!.resultados.size > 0) {
                canRequestPage = true
            }
        } else {
            Prefs.setSearchStartDate(requireContext(), "")
            Prefs.setSearchEndDate(requireContext(), "")
        }

        //Listener para selección de fecha inicial.
        fechainicioListener =
            DatePickerDialog.OnDateSetListener { _, year, month, date ->
                fechaInicial = getDate(txtFechaIni, year, month, date)
                // getDate writes the label and returns the yyyyMMdd string. Refreshing the
                // milliseconds afterwards makes the end picker's minimum follow the new start
                // date.
                setDateMilis(true)
            }

        //Listener para selección de fecha final.
        fechafinListener =
            DatePickerDialog.OnDateSetListener { _, year, month, date ->
                fechaFinal = getDate(txtFechaFin, year, month, date)
                // Same flow for the end date; the new milliseconds become the start picker's
                // maximum.
                setDateMilis(false)
            }


        //region Listeners
        //Listener para desplegar las siguientes páginas luego del scroll.
        scrollListener = object : RecyclerView.OnScrollListener() {

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)

                // Work happens only once scrolling stops. GridLayoutManager extends
                // LinearLayoutManager, so both layouts report a position, and -1 means no item is
                // fully visible.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    val layoutManager = recyclerView.layoutManager

                    val lastViewPosition =
                        if (layoutManager is LinearLayoutManager)
                            layoutManager.findLastCompletelyVisibleItemPosition()
                        else
                            -1

                    // Example: with 20 results and the null marker at index 20, a fetch starts
                    // when index 20 is fully visible, its entry is null and the gate is open.
                    if (canRequestPage && lastViewPosition >= 0 &&
                        busqueda!!.resultados.size > lastViewPosition &&
                        busqueda!!.resultados[lastViewPosition] == null) {
                        requestNextPage(recyclerView.context)
                    }
                }
            }
        }


        /*
        * Se asignan los listeners para las fechas. Para evitar crear dos instancias de listeners casi idénticos se optó por
        * reemplazar el contenido, cambiando el minimo y maximo dependiendo de la fecha seleccionada
        * */
        //Listener para muestra el calendario donde se elegira la fecha inicial.
        oclStartDate = View.OnClickListener{ v ->
            val calendar = Calendar.getInstance().run {
                // The picker opens on the currently chosen start date.
                timeInMillis = fechaIniMilis
                this
            }

            val year = calendar.get(Calendar.YEAR)
            val month = calendar.get(Calendar.MONTH)
            val day = calendar.get(Calendar.DAY_OF_MONTH)

            val picker = DatePickerDialog(v.context, R.style.AppTheme_Dialog, fechainicioListener, year, month, day)
            // The start date is bounded above by the chosen end date and below by a millisecond
            // value read from a string resource.
            picker.datePicker.maxDate = fechaFinMilis
            picker.datePicker.minDate = v.context.getString(R.string.busqueda_minDateMillis).toLong()
            picker.show()
        }

        //Listener para muestra el calendario donde se elegira la fecha final.
        oclEndDate = View.OnClickListener { v ->
            val calendar = Calendar.getInstance().run {
                timeInMillis = fechaFinMilis
                this
            }
            val year = calendar.get(Calendar.YEAR)
            val month = calendar.get(Calendar.MONTH)
            val day = calendar.get(Calendar.DAY_OF_MONTH)

            val picker = DatePickerDialog(v.context, R.style.AppTheme_Dialog, fechafinListener, year, month, day)
            // The end date is bounded by today and by the chosen start date.
            picker.datePicker.maxDate = System.currentTimeMillis()
            picker.datePicker.minDate = fechaIniMilis
            picker.show()
        }
        //endregion
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.fragment_search, container, false)

        // The configured value goes through coarseInt with DEF_PAGE_SIZE as the default.
        pageSize = Utilities.coarseInt(
                Utils.getDataManager(inflater.context).getConfig("busqueda_elementos_pagina"),
                DEF_PAGE_SIZE)

        //Se obtienen las referencias a los elementos del layout.
        loadingBar = root.findViewById(R.id.indeterminateBar)
        ivLoading = root.findViewById(R.id.ivLoading)
        btnDeleteText = root.findViewById(R.id.btnDeleteText)
        btnBusquedaAvanzada = root.findViewById(R.id.btnBusquedaAvanzada)
        lytBusquedaAvanzada = root.findViewById(R.id.lytBusquedaAvanzada)
        txtFechaIni = root.findViewById(R.id.txt_fecha_ini)
        txtFechaFin = root.findViewById(R.id.txt_fecha_fin)
        txtBusqueda = root.findViewById(R.id.etBusqueda)
        container_results_txt = root.findViewById(R.id.Search_lyt_header)
        total_results_txt = root.findViewById(R.id.Search_txt_resultCount)

        // Tapping the search box hides the advanced panel.
        txtBusqueda?.setOnClickListener {
            lytBusquedaAvanzada?.visibility = View.GONE
        }
        //region Listener
        /*Se configura el listener del teclado  que tiene el listener InstantAutoComplete*/
        txtBusqueda?.setOnEditorActionListener(TextView.OnEditorActionListener { _, actionId, event ->
            if(actionId == EditorInfo.IME_ACTION_SEARCH){
                val buscarText: String? = txtBusqueda?.text?.toString()
                if (!Utilities.isNullorEmpty(buscarText)){
                    buscar()
                    return@OnEditorActionListener  true
                }
            }
            if (!(Utils.detectEnterOrSearch(event))){
                return@OnEditorActionListener  false
            }
            buscar()
            return@OnEditorActionListener  true
        })
        //endregion



        //Evento para mostrar las opciones de búsqueda avanzada.
        btnBusquedaAvanzada?.setOnClickListener {
            // Toggles the advanced panel between visible and gone.
            if (lytBusquedaAvanzada?.visibility == View.VISIBLE)
                lytBusquedaAvanzada?.visibility = View.GONE
            else
                lytBusquedaAvanzada?.visibility = View.VISIBLE
        }

        //Se asignan los listeners a las fechas mandando abrir el datepicker.
        txtFechaIni?.setOnClickListener(oclStartDate)
        // The labels and their icons share the same listeners, so either one opens the same
        // picker.
        txtFechaFin?.setOnClickListener(oclEndDate)
        root.findViewById<View>(R.id.btn_fecha_ini).setOnClickListener(oclStartDate)
        root.findViewById<View>(R.id.btn_fecha_fin).setOnClickListener(oclEndDate)

        root.findViewById<View>(R.id.btnBuscar).setOnClickListener { buscar() }

        btnDeleteText?.setOnClickListener {
            // Clears the stored search word, the box and the results header, but leaves the
            // current results in the list.
            Prefs.setPalabraBusqueda(requireActivity(), "")
            txtBusqueda?.setText("")
            container_results_txt?.visibility = View.GONE
            total_results_txt?.text = ""
        }

        //Validación de que layout se usará (Paginado / Grid)
        rvResults = root.findViewById(R.id.rvSearchResults)
        rvResults?.run {
            // Initial layout manager. changeAdapter later replaces it with the one from
            // getLayoutManager, which also checks the screen width.
            layoutManager = if (Screen.isTablet(requireActivity()) || Screen.isLandscape(root.context)) {
                //Se usan varias columnas en tablets o en horizontal.
                GridLayoutManager(activity, Utils.getNumColumns(activity))
            } else {
                LinearLayoutManager(activity)
            }
        }


        this.createWebviewCierre(root, true)

        //Listener del downloader.
        downloadListener = object : DownloadListener {
            override fun onXMLReady(classError: Boolean) {
                // Reset before the activity check, so a new search can start even if the fragment
                // is detached when the response arrives.
                executionCompleted = true //Proceso de descarga terminado.
                activity?.let {
                    // A true classError is handled as success. A pending nextPage means a page
                    // fetch, so the page is merged; otherwise the new results fill a fresh adapter
                    // and paging is opened. A false value shows the no-results message and hides
                    // the header.
                    if (classError) {
                        if (nextPage != null) {
                            attachNextPage()
                        } else if(busqueda != null) {
                            changeAdapter(it, seccionActual, true)
                            //Luego de rellenar los resultados ahora si se puede descargar más páginas.
                            canRequestPage = true
                        }
                    } else {
                        //falló la descarga y el parseo.
                        root?.let { rootView ->
                            Snackbar.make(rootView, it.resources.getString(R.string.noResultados), Snackbar.LENGTH_LONG).show()
                            container_results_txt?.visibility = View.GONE
                        }
                    }

                    // Runs for both outcomes, but only while an activity is attached.
                    stopLoadingAnimation()
                }
            }

            override fun onImagesReady() {
                //No hay una carga de imagen.
            }
        }

        return root
    }

    override fun onResume() {
        super.onResume()
        checkCierre(CierreApp.getStatusNav(context))
        // The scroll listener is added here and removed in onPause, so pages are requested only
        // while the fragment is resumed.
        rvResults?.addOnScrollListener(scrollListener!!)

    }

    override fun onPause() {
        if (rvResults != null) {
            rvResults!!.removeOnScrollListener(scrollListener!!)
        }
        super.onPause()
    }

    override fun onDetach() {
        // Hides the keyboard before the fragment leaves its activity.
        Utils.hideKeyboard(activity)
        super.onDetach()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The view fields are dereferenced with !!, so this needs the view to exist when the state
        // is saved.
        super.onSaveInstanceState(outState)
        outState.putInt("seccionActual", seccionActual)
        outState.putInt("paginaActual", paginaActual)
        outState.putSerializable(KEY_BUSQUEDA_RESULTADOS, busqueda)
        outState.putBoolean(KEY_BUSQUEDA_AVANZADA, lytBusquedaAvanzada!!.isShown)
        outState.putString(KEY_FECHA_INI, fechaInicial)
        outState.putString(KEY_FECHA_FIN, fechaFinal)
        outState.putString(KEY_FECHA_INI_UI, txtFechaIni!!.text.toString())
        outState.putString(KEY_FECHA_FIN_UI, txtFechaFin!!.text.toString())
        outState.putBoolean(KEY_CONTAINER_RESULTS, container_results_txt!!.isShown)
        outState.putString(KEY_TOTAL_RESULTS, total_results)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // busqueda was already restored in onCreate, so on restore the adapter is rebuilt from it
        // without showing the no-results message. The date milliseconds are recomputed from the
        // restored strings.
        if (savedInstanceState != null) {
            //Se asignan los elementos de búsqueda si ya habian sido asignados unos previamente.
            busquedaConfig = savedInstanceState.getBoolean(KEY_BUSQUEDA_AVANZADA)
            container_isShown = savedInstanceState.getBoolean(KEY_CONTAINER_RESULTS)
            fechaInicial = savedInstanceState.getString(KEY_FECHA_INI)
            fechaFinal = savedInstanceState.getString(KEY_FECHA_FIN)
            fechaIniUI = savedInstanceState.getString(KEY_FECHA_INI_UI)
            fechaFinUI = savedInstanceState.getString(KEY_FECHA_FIN_UI)
            setDateMilis(true)
            setDateMilis(false)
            paginaActual = savedInstanceState.getInt("paginaActual", 0)
            if (busqueda != null && busqueda!!.resultados.size > 0) {
                //Se reutilizan las páginas.
                changeAdapter(activity, seccionActual, false)
            }
            total_results = savedInstanceState.getString(KEY_TOTAL_RESULTS)
        }

        //Fecha de inicio
        if (fechaInicial == null) {
            // Default start is three years back. The request string comes from Utils, and the
            // label is computed separately by subtracting three years from the current calendar
            // year.
            fechaInicial = Utils.get3YearsAgo(Utils.getCurrentDate(null))
            setDateMilis(true)

            val calendar = Calendar.getInstance()
            calendar[Calendar.YEAR] = calendar[Calendar.YEAR] - 3
            txtFechaIni?.text = extendedDF.format(calendar.time)
        } else {
            txtFechaIni?.text = fechaIniUI
        }

        //Fecha final
        if (fechaFinal == null) {
            // Default end is today, in both the request form and the label form.
            fechaFinal = Utils.getCurrentDate(null)
            txtFechaFin?.text = extendedDF.format(Date())
            setDateMilis(false)
        } else {
            txtFechaFin?.text = fechaFinUI
        }

        //Se activa el menú de búsqueda avanzada si estaba visible previamente.
        if (busquedaConfig) {
            lytBusquedaAvanzada?.visibility = View.VISIBLE
        }

        if (container_isShown) {
            container_results_txt?.visibility = View.VISIBLE
            total_results_txt?.text = total_results
        }
        // Runs only after the dates are set, so the first search already carries default or
        // restored dates.
        if(busquedaInicial.isNotEmpty()){
            txtBusqueda?.setText(busquedaInicial)
            buscar()
        }
    }

    override fun getCloseBehavior(): CloseBehavior {
        return CloseBehavior.build(2)
    }

    //endregion

    //region Métodos
    /** Transforma los valores de las fechas a milisegundos. */
    private fun setDateMilis(isFechaInicial: Boolean) {
        // Parses the matching yyyyMMdd string into milliseconds, and expects that string to be
        // non-null. On a ParseException it only logs, so the previous milliseconds remain.
        try {
            if (isFechaInicial) {
                fechaIniMilis = databaseDF.parse(fechaInicial!!)!!.time
            } else {
                fechaFinMilis = databaseDF.parse(fechaFinal!!)!!.time
            }
        } catch (pe: ParseException) {
            Log.w(TAG, "PE setting date millis " + pe.message)
            return
        }
    }

    /** Muestra la fecha en la caja de texto que corresponde y la retorna con el formato de base de datos. */
    private fun getDate(txtFecha: TextView?, year: Int, month: Int, date: Int): String {
        // Starts from the current calendar and sets year, zero-based month and day as the picker
        // reports them, so the time of day stays as it is now. It writes the long form into the
        // label and returns the database form.
        val today = Calendar.getInstance()
        today[year, month] = date
        txtFecha?.text = extendedDF.format(today.time)
        return databaseDF.format(today.time)
    }


    /*************SHOW_RESULTS*****************/
    /**
     * Obtiene la página siguiente (si existe).
     */
    private fun requestNextPage(context: Context) {
        // Closing the gate first stops repeated idle events from sending the same request again.
        canRequestPage = false
        pageRequested = paginaActual + 1
        // Placeholder until the response replaces it. If the response holds no Busqueda, nextPage
        // becomes null and onXMLReady takes the new-results branch, which rebuilds the adapter
        // from busqueda.
        nextPage = Busqueda(seccionActual)
        // Passing null text makes getParamsJSON read the term from the box at the moment of the
        // request.
        JsonDownloader().parser(BusquedaParser(seccionActual))
                .body(this@SearchFragment.getParamsJSON(seccionActual, null, pageRequested))
                .async(Utils.getDataManager(context).getConfig("url_ws_busquedas"), { classError, result ->
                    nextPage = result?.get("jsonResponse") as? Busqueda
                    downloadListener?.onXMLReady(classError)
                })

    }

    private fun getProducto(context: Context?):String{

        // Maps the configured city id, or 0 when it is missing or not a number, to the product
        // code for the request. Unknown ids get the same code as id 2.
        return when (Utilities.coarseInt(Utils.getDataManager(context).getConfig("idciudad"), 0)) {
            1 -> "3"
            2 -> "2"
            3 -> "5"

            else -> "2"
        }
    }

    private fun getFuente(context: Context?):String {

        // Same mapping as getProducto, but it yields the source code; unknown ids get the same
        // value as id 2.
        return when (Utilities.coarseInt(Utils.getDataManager(context).getConfig("idciudad"), 0)) {
            1 -> "11"
            2 -> "6"
            3 -> "5"

            else -> "6"
        }
    }

    /** Cambia el adapter del recycler. */
    private fun changeAdapter(context: Context?, tipoBusqueda: Int, showToastResult: Boolean) {

        val resultados = busqueda?.resultados
        var textResult: String?
        if (!Utilities.isNullorEmptyList(resultados)) {

            //Si el último elemento no es el marcador (null) de la siguiente página, se agrega cuando haya más páginas.
            if (resultados!![resultados.size - 1] != null) {
                if (busqueda!!.getPagina() < busqueda!!.maximoDePaginas - 1 && resultados.size == pageSize) {
                    resultados.add(null)
                }
                container_results_txt?.visibility = View.VISIBLE
                textResult = txtBusqueda!!.text.toString() + " - " + busqueda!!.totalDeResultados + " Resultados"
                total_results = textResult
                total_results_txt?.text = textResult
            }

        } else if(showToastResult) {
            //Muestra el texto que no hay resultados
            with(view) {
                this?.let {
                    Snackbar.make(it, R.string.noResultados, Snackbar.LENGTH_LONG).show()
                    container_results_txt?.visibility = View.GONE
                }
            }
        }

        // The adapter is replaced even when the list is empty or null, and the layout manager is
        // chosen again for the current screen.
        rvResults?.adapter = SearchResultsAdapter(resultados, tipoBusqueda)
        rvResults?.layoutManager = getLayoutManager(context)
    }

    /** Agrega los resultados obtenidos a los previos. */
    private fun attachNextPage() {
        // A page is merged only if it is non-empty, is the page that was requested and belongs to
        // the same section. If it fails this check, canRequestPage stays false, so no more pages
        // are fetched until a new search.
        if (!Utilities.isNullorEmptyList(nextPage?.resultados) && nextPage?.getPagina() == pageRequested && nextPage?.tipo == seccionActual) {
            paginaActual = nextPage!!.getPagina()
            var resultados = busqueda!!.resultados

            //Concatena los resultados de la página siguiente.
            if (nextPage!!.getPagina() < nextPage!!.maximoDePaginas - 1) {
                resultados.addAll(resultados.size - 1, nextPage!!.resultados)
            } else {
                resultados.removeAt(resultados.size - 1)
                resultados.addAll(nextPage!!.resultados)
            }

            (rvResults?.adapter as SearchResultsAdapter?)?.swapData(resultados)
            canRequestPage = true
        }

        //reset nextPage
        nextPage = null
    }

    /** Se retorna el layout apropiado según las medidas de la pantalla. */
    private fun getLayoutManager(context: Context?): RecyclerView.LayoutManager {
        // A grid is used only when half the real screen width is less than the usable width, and
        // the device is a tablet or in landscape.
        return if (Screen.getRealWidth(requireContext()) / 2 < Screen.getWidth(requireContext()) && (Screen.isTablet(requireContext()) || Screen.isLandscape(requireContext()))) {
            //Se usan varias columnas en tablets o en horizontal.
            val layoutManager = GridLayoutManager(context, Utils.getNumColumns(context))

            //Definiendo las columnas que ocupará el item actual.
            layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {

                // Each item spans the columns its adapter reports, and -1 means the full column
                // count. For example, with 3 columns a -1 item fills the whole row.
                override fun getSpanSize(position: Int): Int {
                    val adapter = rvResults!!.adapter as SearchResultsAdapter?

                    val colSpan = adapter!!.getColSpan(position)

                    //Si algún elemento del adapter confunfiguró las columnas por default
                    //entonces se usarán las columnas que el GridLayout asignó desde su creación
                    return if (colSpan == -1) Utils.getNumColumns(this@SearchFragment.context) else colSpan
                }
            }
            layoutManager
        } else {
            //Se usa 1 columna en los demás casos.
            LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false/*Se asigna a falso para mantener el orden*/)
        }
    }

    /** Parámetros de búsqueda para la petición. */
    private fun getParamsJSON(tipoElemento: Int, texto: String?, pagina: Int): JSONObject {

        // Empty or null dates fall back to three years ago and today, and empty text falls back to
        // the search box. A JSONException is logged and the partly filled object is still
        // returned.
        val jsonObjectRequest = JSONObject()
        try {
            jsonObjectRequest.put(FUENTE, getFuente(contexto))
            jsonObjectRequest.put(PRODUCTO, getProducto(contexto))
            jsonObjectRequest.put(ELEMENTO, tipoElemento)
            jsonObjectRequest.put(SECCION, Utils.getDataManager(contexto).getConfig("search_id"))
            jsonObjectRequest.put(FECHA_INICIAL, if (Utilities.isNullorEmpty(fechaInicial)) Utils.get3YearsAgo(Utils.getCurrentDate(null)) else fechaInicial)
            jsonObjectRequest.put(FECHA_FINAL, if (Utilities.isNullorEmpty(fechaFinal)) Utils.getCurrentDate(null) else fechaFinal)
            jsonObjectRequest.put(INDICE_PAGINA, pagina)
            jsonObjectRequest.put(RESULTADOS_POR_PAGINA, pageSize)
            jsonObjectRequest.put(TEXTO, if (Utilities.isNullorEmpty(texto)) txtBusqueda!!.text.toString() else texto)
            jsonObjectRequest.put(HIGHLIGHT, true)
            jsonObjectRequest.put(INCLUDERS, true)
        } catch (je: JSONException) {
            Log.e(TAG, "getParamsJSON: " + je.message)
        }

        return jsonObjectRequest
    }

    /**
     * Obtiene los resultados de búsqueda y muestra la lista de resultados
     */
    private fun showSearchResults(context: Context, palabra: String) {
        Prefs.setPalabraBusqueda(context, palabra)
        // Starts only when the word is non-empty and no other new search is running. The results
        // object, the pending page and the requested page are reset, so a late page response
        // cannot merge into the new results.
        if (!Utilities.isNullorEmpty(palabra) && executionCompleted) {
            executionCompleted = false
            //Asignar el objeto instanciado.
            busqueda = Busqueda(seccionActual)
            nextPage = null
            pageRequested = 0
            JsonDownloader().parser(BusquedaParser(seccionActual))
                    .body(getParamsJSON(seccionActual, palabra, paginaActual))
                    .async(Utils.getDataManager(context).getConfig("url_ws_busquedas"), { classError, result ->
                        busqueda = result?.get("jsonResponse") as? Busqueda
                        downloadListener?.onXMLReady(classError)
                    })
            showLoadingAnimation()
            btnBusquedaAvanzada?.isEnabled = true
        } else {
            // In the other case the flag is set back to true and the user is asked to type a word.
            executionCompleted = true
            val mensaje = context.resources.getString(R.string.msg_escriba_palabra)
            Utilities.showCustomToast(mensaje, Toast.LENGTH_SHORT, Toast.LENGTH_LONG, requireActivity())
        }
    }

    private fun showLoadingAnimation() {
        // Hides the list and shows the bar and the pulsing image while a new search runs;
        // stopLoadingAnimation reverses each change.
        ivLoading?.visibility = View.VISIBLE
        rvResults?.visibility = View.GONE
        loadingBar?.visibility = View.VISIBLE
        Utils.startAnimation(ivLoading!!.context, ivLoading, R.anim.pulse)
    }

    private fun stopLoadingAnimation() {
        ivLoading?.visibility = View.GONE
        rvResults?.visibility = View.VISIBLE
        loadingBar?.visibility = View.GONE
        Utils.stopAnimation(ivLoading)
    }

    /*****************SHOW_RESULTS****************/

    /**
     * Método que se ejecuta cuando el usuario presiona el botón de búsqueda de seccion/principal.
     */
    private fun buscar() {

        // Sends a usage statistic with the typed term, then always searches from page 0, and hides
        // the advanced panel and the keyboard. It needs contexto and the view, both dereferenced
        // with !!.
        val busqueda = txtBusqueda!!.text.toString()

        InfoStats3.sendInfoStat(contexto!!,
                Utils.getModulo(contexto, "Buscador")!!,
                Utils.getIdfp(contexto, "Buscador"), null, true,
                "&grcd1=busquedapalabras:" + busqueda
        )

        paginaActual = 0
        showSearchResults(txtBusqueda!!.context, busqueda)
        lytBusquedaAvanzada?.visibility = View.GONE
        Utils.hideKeyboard(activity)
    }

    //endregion Métodos

    override fun trialContentId() = null
}
