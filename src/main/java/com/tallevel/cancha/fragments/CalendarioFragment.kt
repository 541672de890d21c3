/*
 * Shows a month grid of match days and, after a day is picked or when the current day already has
 * matches, swaps it for a list of that day's matches. The grid is driven by a Calendar that the
 * arrow buttons move month by month inside a 0..13 window. Picking a day builds a fresh match
 * adapter. fragmentState records which view is up: 1 for the grid, 2 for the list. onPause copies
 * position, month, year, list date and open states into the ViewModel, and onCreateView reads them
 * back only when a saved state bundle exists.
 */
package com.tallevel.cancha.fragments

import android.os.Bundle
import android.util.SparseBooleanArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.AdapterView
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.tallevel.cancha.MainActivity
import com.tallevel.cancha.R
import com.tallevel.cancha.adapters.CalendarAdapter
import com.tallevel.cancha.adapters.PartidosMXAdapter
import com.tallevel.cancha.utils.Utils
import com.tallevel.cancha.viewmodels.CalendarioFragmentViewModel
import com.tallevel.grdroid.cierre.CierreApp
import com.tallevel.grdroid.cierre.paywall.CierreFragment
import com.tallevel.grdroid.cierre.paywall.CloseBehavior
import com.tallevel.grdroid.interfaces.Reloadable
import com.tallevel.grdroid.utilerias.Utilities

import java.util.Calendar
import java.util.Locale

class CalendarioFragment : CierreFragment(), Reloadable {
    private var calAdapter: CalendarAdapter? = null
    private var adapterMx: PartidosMXAdapter? = null
    private var title: TextView? = null
    private var vCalendar: GridView? = null
    private var lista: RecyclerView? = null
    private var left: ImageView? = null
    private var right: ImageView? = null
    private var calendarImage: ImageView? = null
    private var cal: Calendar? = null
    private var year = 0
    /**
     * Arrow window index; starting at 7 allows seven steps back and six forward before
     * validateControls hides an arrow at 0 or MAX_NAVIGATION.
     */
    private var actualPosition = 7
    /**
     * One-shot date for the next list build: showPartido uses it instead of the clicked date, then
     * clears it.
     */
    private var fechaIni: String? = null
    /**
     * Restored list date, written back to the ViewModel by onPause when no match adapter exists
     * yet.
     */
    private var positionAux: String? = null

    private var toolbarTitle: String? = ""
    /**
     * -1 means no month has been chosen yet, so onCreateView keeps the current month from
     * Calendar.getInstance().
     */
    private var mesActual = -1
    /**
     * 0 before either view is shown, 1 while the grid is visible, 2 while the match list is
     * visible.
     */
    private var fragmentState = 0
    private var ligaID: String? = null
    private var open: SparseBooleanArray? = null

    //ViewModel
    private var viewModel: CalendarioFragmentViewModel? = null

    /**
     * Refresca el calendario y, si cambió la liga del filtro, vuelve a mostrar el calendario
     */
    override fun reload() {
        // Returns early while the view has not been created, since calAdapter is set only in
        // onCreateView.
        val calendarAdapter = calAdapter ?: return

        calendarAdapter.refresh()
        val filtro = Utils.getCalendarFilter(context)
        val newLigaID = filtro!!.id
        // Only a change of league in the filter switches back to the grid; the same league just
        // refreshes the adapter.
        if (!ligaID.equals(newLigaID, ignoreCase = true)) {
            ligaID = newLigaID
            showCalendar(view, true)
        }
    }

    //INICIALIZAMOS EL VIEWMODEL DEL FRAGMENTO
    private fun initViewModel() {
        // With arguments, the ViewModel is built through a factory that receives the toolbar
        // title; without them, the default provider is used.
        viewModel = arguments?.let {
            val titulo = it.getString("titulo_toolbar")
            val factory = CalendarioFragmentViewModel.Factory(titulo)
            ViewModelProvider(this@CalendarioFragment, factory)[CalendarioFragmentViewModel::class.java]
        } ?: run {
            ViewModelProvider(this@CalendarioFragment)[CalendarioFragmentViewModel::class.java]
        }
    }

    /**
     * Categoria: ViewModels
     * Método que restaura los datos guardados en nuestro ViewModel y los devuelve a nuestras variables globales
     */
    private fun restoreData(savedInstanceState: Bundle?) {
        // Values are restored only when the system passes a saved state bundle; the toolbar title
        // below is read in every case.
        savedInstanceState?.let {
            viewModel!!.let { vm ->
                fechaIni = vm.fragPosition
                actualPosition = vm.actualPosition
                year = vm.year
                positionAux = vm.fragPosition
                fragmentState = vm.fragmentState
                mesActual = vm.month
                open = vm.open
            }
        }
        toolbarTitle = viewModel!!.title
    }

    companion object {
        private const val DIRECTION_LEFT = 0
        private const val DIRECTION_RIGHT = 1
        private const val MAX_NAVIGATION = 13
    }

    override fun getCloseBehavior(): CloseBehavior = CloseBehavior.build(2)

    override fun trialContentId(): String? {
        return null
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        //INIT VIEWMODEL
        val v = inflater.inflate(R.layout.fragment_calendar, container, false)
        // The ViewModel must exist before restoreData, which dereferences it with !!.
        initViewModel()

        //RESTORE DATA
        restoreData(savedInstanceState);

        //OBTENEMOS LA POSICION DEL LIST
        if (adapterMx != null) {
            // An adapter left from a previous view of this same instance gives its date, so the
            // rebuilt list opens on the same day.
            fechaIni = adapterMx!!.initialInput
        }
        cal = Calendar.getInstance()

        // For example, a restored month 4 and year 2030 set the Calendar to that month; a year of
        // 0 would leave the current year.
        if (mesActual != -1) {
            updateCalendar(mesActual, year)
        }
        // The grid adapter is built from cal after any restore, so it opens on the restored month.
        calAdapter = CalendarAdapter(requireActivity(), cal!!)
        vCalendar = v.findViewById(R.id.Calendar_grd_main)
        if (vCalendar != null) {
            vCalendar!!.onItemClickListener = AdapterView.OnItemClickListener { adapterView: AdapterView<*>?, view: View, i: Int, l: Long ->
                // Las celdas con tag 0 no corresponden a un día seleccionable
                if (view.tag != 0) {
                    refreshPos(i)
                    showCalendar(getView(), false)
                }
            }
            vCalendar!!.adapter = calAdapter
        }
        left = v.findViewById(R.id.Calendar_arrow_left)
        right = v.findViewById(R.id.Calendar_arrow_right)
        left?.setOnClickListener(navListener)
        right?.setOnClickListener(navListener)
        lista = v.findViewById(R.id.Calendar_rcy_main)
        lista!!.setLayoutManager(LinearLayoutManager(inflater.context, LinearLayoutManager.VERTICAL, false))
        val dividerItemDecoration = DividerItemDecoration(lista!!.context, DividerItemDecoration.VERTICAL)
        dividerItemDecoration.setDrawable(ContextCompat.getDrawable(inflater.context, R.drawable.linea_separadora_menu)!!)
        lista!!.addItemDecoration(dividerItemDecoration)
        lista!!.visibility = View.GONE
        title = v.findViewById(R.id.Calendar_txt_title)
        calendarImage = v.findViewById(R.id.Calendar_img_calendaricon)
        calendarImage?.setOnClickListener(calendarListener)

        //SI HAY PARTIDOS EN LA FECHA ACTUAL O LA LISTA ESTABA VISIBLE, MOSTRAMOS LA LISTA
        val quantity = calAdapter!!.getQuantity(calAdapter!!.fechaActualPos)
        // A non-null count for the current date, or a restored list state of 2, opens the list
        // straight away.
        if (quantity != null || fragmentState == 2) {
            val pos = calAdapter!!.fechaActualPos
            // getView() is not set yet inside onCreateView, so the inflated view is passed
            // directly.
            showCalendar(v, false)
            // Posted so the adapter receives the list parent's measured width when the posted
            // action runs, not during onCreateView before any measure pass.
            v.post {
                refreshPos(pos)
                // onStart and onResume ran before the list had its adapter.
                if (isResumed) {
                    adapterMx?.startTimer(true)
                    adapterMx?.refresh(true)
                }
            }
        }
        val filtro = Utils.getCalendarFilter(inflater.context)
        ligaID = filtro!!.id
        updateTitle()
        createWebviewCierre(v, true)
        QuickActionFragment.replaceQuickActionFragment(parentFragmentManager, 2, toolbarTitle ?: "")
        return v
    }

    override fun onDestroyView() {
        // The timer is stopped only when the list still has an adapter, which is the case while
        // the list is shown.
        if (lista != null && lista!!.adapter != null) adapterMx?.stopTimer()
        super.onDestroyView()
    }

    override fun onPause() {
        viewModel?.actualPosition = actualPosition
        viewModel?.fragmentState = fragmentState
        // Month and year are read from cal rather than mesActual, so the saved values are already
        // normalized to 0..11.
        cal?.let {
            viewModel?.year = it.get(Calendar.YEAR)
            viewModel?.month = it.get(Calendar.MONTH)
        }

        adapterMx?.let {
            viewModel?.open = it.sparseStatus
            viewModel?.fragPosition = it.initialInput
        } ?: run {
            viewModel?.fragPosition = positionAux
        }

        super.onPause()
    }

    override fun onResume() {
        checkCierre(CierreApp.getStatusNav(context))
        if (lista != null && lista!!.adapter != null) adapterMx?.refresh(true)
        super.onResume()
    }

    override fun onStart() {
        // Timer start here and refresh in onResume apply only when the list has an adapter;
        // showCalendar(true) detaches it.
        if (lista != null && lista!!.adapter != null) adapterMx?.startTimer(true)
        validateControls()
        super.onStart()
    }

    private val navListener = View.OnClickListener { v: View ->
        val idx = v.tag.toString().toInt()
        navigate(idx)
    }

    private fun navigate(idx: Int) {
        var animation: Animation? = null
        when (idx) {
            DIRECTION_LEFT -> {
                actualPosition--
                animation = AnimationUtils.loadAnimation(activity, R.anim.alpha)
                // Left passes the current year so it stays set; right passes 0 so updateCalendar
                // leaves the year alone. Month overflow in either direction is handled in
                // updateCalendar.
                updateCalendar(cal!![Calendar.MONTH] - 1, cal!![Calendar.YEAR])
            }
            DIRECTION_RIGHT -> {
                actualPosition++
                animation = AnimationUtils.loadAnimation(activity, R.anim.alpha2)
                updateCalendar(cal!![Calendar.MONTH] + 1, 0)
            }
            else -> {
                actualPosition++
                animation = AnimationUtils.loadAnimation(activity, R.anim.alpha2)
                updateCalendar(cal!![Calendar.MONTH] + 1, 0)
            }
        }
        // Run before the redraw so the arrow at the window edge hides immediately, e.g. moving
        // left from 1 to 0 hides the left arrow.
        validateControls()
        animation!!.duration = 800
        // The fade is set on the grid's parent layout so the whole month block animates.
        val layout = vCalendar?.parent as LinearLayout?
        layout?.let { layout.animation = animation }
        refreshCalendar()
    }

    private fun refreshCalendar() {
        calAdapter?.let {
            // The grid cells are rebuilt from the adapter's Calendar, then the selection is
            // applied, then the GridView is told to redraw.
            calAdapter!!.createCalendar()
            calAdapter!!.seleccion()
            calAdapter!!.notifyDataSetChanged()
        }
        updateTitle()
    }

    private fun refreshPos(position: Int) {
        validateControls()
        // Maps the grid cell index to its date string, which becomes the list's date unless
        // fechaIni overrides it.
        val date = calAdapter!!.getFecha(position)
        showPartido(date)
    }

    /**
     * Metodo utilizado para manejar que clase de objeto se muestra en nuestra vista actual.
     * Calendar: Si se muestra nuestro Calendario se validan los indicadores de navegación.
     * List: Si se muestra nuestra lista de partidos se ocultan los indicadores.
     *
     * @param v: Vista del Fragment
     * @param mostrar        si es true se muestra el calendario, si es false se muestra la lista de partidos
     */
    private fun showCalendar(v: View?, mostrar: Boolean) {
        if (mostrar) {
            vCalendar?.let {
                vCalendar!!.visibility = View.VISIBLE
            }

            calendarImage?.let {
                calendarImage!!.visibility = View.INVISIBLE
            }

            // Called after the calendar icon is hidden, because validateControls shows arrows only
            // while that icon is not visible.
            validateControls()
            v?.findViewById<View>(R.id.Calendar_lyt_headerdays)?.let {
                v.findViewById<View>(R.id.Calendar_lyt_headerdays).visibility = View.VISIBLE
            }

            lista?.let {
                lista!!.visibility = View.GONE
                // Removing the adapter makes the adapter checks in onStart, onResume and
                // onDestroyView skip the timer and refresh while the grid is shown.
                lista!!.adapter = null
            }

            title?.let {
                title!!.visibility = View.VISIBLE
            }

            if (adapterMx != null) {
                if (!Utilities.isNullorEmpty(adapterMx!!.diaActual)) {
                    // The first dash-separated part is a 1-based month and the third is the year;
                    // a first part of 3 gives month index 2.
                    val dateList = adapterMx!!.diaActual!!.split("-".toRegex()).toTypedArray()
                    updateCalendar(Integer.valueOf(dateList[0]) - 1, Integer.valueOf(dateList[2]))
                } else {
                    updateCalendar(mesActual, 0)
                }
            }
            refreshCalendar()
            fragmentState = 1
        } else {
            vCalendar?.let {
                vCalendar!!.visibility = View.GONE
            }

            calendarImage?.let {
                calendarImage!!.visibility = View.VISIBLE
            }

            right?.let {
                right!!.visibility = View.INVISIBLE
            }

            left?.let {
                left!!.visibility = View.INVISIBLE
            }

            v?.findViewById<View>(R.id.Calendar_lyt_headerdays)?.let {
                v.findViewById<View>(R.id.Calendar_lyt_headerdays).visibility = View.GONE
            }

            lista?.let {
                lista!!.visibility = View.VISIBLE
            }

            title?.let {
                title!!.visibility = View.INVISIBLE
            }
            fragmentState = 2
        }
    }

    /**
     * Uses the fragment's root view, not the clicked icon, so showCalendar can find the weekday
     * header.
     */
    private val calendarListener = View.OnClickListener { v: View -> showCalendar(view, true) }

    /**
     * Utileria para mostar la vista de los partidos
     * @param fecha de tipo String
     */
    private fun showPartido(fecha: String) {
        val inflater = MainActivity.getInstance()!!.layoutInflater
        var f = fecha
        if (fechaIni != null) {
            f = fechaIni!!
        }
        val filtro = Utils.getCalendarFilter(context)
        // A new adapter is built on every call, with the league from the current filter and the
        // open states restored from the ViewModel.
        val ligaID = filtro!!.id!!
        adapterMx = PartidosMXAdapter(inflater, 100, f, ligaID, ((lista!!.parent) as ViewGroup).getMeasuredWidth(), true, open)
        lista!!.adapter = adapterMx
        // Cleared so later day clicks show their own dates instead of the restored one.
        fechaIni = null
    }

    private fun updateCalendar(newMonth: Int, newYear: Int) {
        // A year of 0 or less keeps the current year, which is how navigation to the right and
        // list-to-grid returns avoid changing it.
        if (newYear > 0) {
            cal!![Calendar.YEAR] = newYear
        }
        // Only one year of wrap is applied: -1 becomes December of the year before, and any value
        // above 11 becomes January of the next year.
        if (newMonth < 0) {
            cal!![Calendar.MONTH] = 11
            cal!![Calendar.YEAR] = cal!![Calendar.YEAR] - 1
        } else if (newMonth > 11) {
            cal!![Calendar.MONTH] = 0
            cal!![Calendar.YEAR] = cal!![Calendar.YEAR] + 1
        } else {
            cal!![Calendar.MONTH] = newMonth
        }
        // Stores the value as received, before wrapping, so -1 or 12 can be kept here.
        mesActual = newMonth
    }

    private fun updateTitle() {
        title?.let {
            // The month name comes from cal's 0-based month; the title is upper-cased with the US
            // locale.
            val title = Utils.getMonth(cal!![Calendar.MONTH]) + " " + cal!![Calendar.YEAR]
            this.title!!.text = title.uppercase(Locale.US)
        }
    }

    private fun validateControls() {
        left?.let {
            // The left arrow appears only in grid mode (calendar icon not visible) and when a step
            // back stays at or above 0.
            val prevVisible = actualPosition > 0 && calendarImage!!.visibility != View.VISIBLE
            left!!.visibility = if (prevVisible) View.VISIBLE else View.INVISIBLE
        }

        right?.let {
            // The right arrow appears only in grid mode and while the position is below
            // MAX_NAVIGATION.
            val nextVisible = actualPosition < MAX_NAVIGATION && calendarImage!!.visibility != View.VISIBLE
            right!!.visibility = if (nextVisible) View.VISIBLE else View.INVISIBLE
        }
    }
}
