/*
 * Shows NBA standings and a calendar in one RecyclerView, switching between them with two main tab
 * buttons and, for standings, two conference sub-buttons whose view tags carry the option number.
 * A click goes through cListener into execute, which builds or reuses an adapter, swaps the header
 * layout in the controls frame, toggles the sub-option and navigation bars and recolours the
 * buttons through setSelected. The main tab index is kept in option, saved with the instance state
 * and replayed by onResume after a short delay. Swipe-to-refresh and the calendar's left/right
 * arrows act on whichever adapter is current, and rListener stops the spinner and updates the
 * arrows when loading ends.
 */
package com.tallevel.cancha.fragments

import android.os.Bundle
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
import com.tallevel.cancha.adapters.CifrasNBAAdapter
import com.tallevel.cancha.adapters.CifrasNBACalendarAdapter
import com.tallevel.cancha.interfaces.RefreshListener
import com.tallevel.grdroid.cierre.CierreApp
import com.tallevel.grdroid.cierre.paywall.CierreFragment
import com.tallevel.grdroid.cierre.paywall.CloseBehavior
import com.tallevel.grdroid.interfaces.Navigable

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class CifrasNBAFragment : CierreFragment() {
    private var recycler: RecyclerView? = null
    /**
     * Either CifrasNBAAdapter for standings or CifrasNBACalendarAdapter for the calendar; refresh,
     * navigation and the sub-options check its runtime type before acting.
     */
    private var adapter: RecyclerView.Adapter<*>? = null
    /**
     * Only ever 0 (standings) or 1 (calendar), because setSelected writes it just for indices
     * below 2.
     */
    private var option = 0
    /**
     * Four buttons indexed like the OPTN constants: 0 standings, 1 calendar, 2 and 3 the
     * conference choices.
     */
    private var options: Array<Button?>? = null
    private var srl: SwipeRefreshLayout? = null
    private var ligaId: String? = null
    private var toolbarTitle: String? = ""
    /**
     * Button colours are resolved once in onCreateView, before onResume can reach setSelected.
     */
    private var txtUnselected = 0
    private var txtSelected = 0
    private var unselected = 0
    private var selected = 0

    private fun getButtons(v: View) {
        options = arrayOfNulls(4)
        options!![0] = v.findViewById(R.id.CifrasNBA_btn_Posiciones)
        options!![1] = v.findViewById(R.id.CifrasNBA_btn_Calendario)
        options!![2] = v.findViewById(R.id.CifrasNBA_btn_LigaL)
        options!![3] = v.findViewById(R.id.CifrasNBA_btn_LigaR)
        setListeners(options)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val inflate = inflater.inflate(R.layout.fragment_cifras_nba, container, false)
        if (arguments != null) {
            toolbarTitle = requireArguments().getString("titulo_toolbar")
        }
        QuickActionFragment.replaceQuickActionFragment(parentFragmentManager, 1, toolbarTitle!!)
        // Restores the main tab so onResume reopens the same view after recreation.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(KEY_SELECTION)) {
                option = savedInstanceState.getInt(KEY_SELECTION)
            }
        }
        val context = inflater.context
        if (arguments != null) {
            ligaId = arguments!!.getString(KEY_LIGA_ID)
        }
        txtUnselected = ContextCompat.getColor(context, R.color.Statistic_txt_botonesOff)
        txtSelected = ContextCompat.getColor(context, R.color.Statistic_txt_botonesOn)
        unselected = ContextCompat.getColor(context, R.color.Statistic_fondo_BtnsOff)
        selected = ContextCompat.getColor(context, R.color.Statistic_fondo_BtnsOn)
        recycler = inflate.findViewById(R.id.CifrasNBA_rcy_main)
        if (recycler != null) {
            recycler!!.layoutManager = LinearLayoutManager(inflate.context, RecyclerView.VERTICAL, false)
        }
        val divider = DividerItemDecoration(inflate.context, DividerItemDecoration.VERTICAL)
        val drawable = ContextCompat.getDrawable(inflater.context, R.drawable.linea_separadora_menu)
        // The divider is added only when the drawable resolves; otherwise the list has no
        // separators.
        if (drawable != null) {
            divider.setDrawable(drawable)
            if (recycler != null) {
                recycler!!.addItemDecoration(divider)
            }
        }
        srl = inflate.findViewById(R.id.CifrasNBA_srl_main)
        if (srl != null) {
            srl!!.setOnRefreshListener { refresh() }
        }
        getButtons(inflate)
        inflate.findViewById<View>(R.id.CifrasNBA_btn_navLeft).setOnClickListener(navListener)
        inflate.findViewById<View>(R.id.CifrasNBA_btn_navRight).setOnClickListener(navListener)
        createWebviewCierre(inflate, true)
        return inflate
    }

    /**
     * With no adapter yet, or an adapter of another type, nothing is reloaded.
     */
    private fun refresh() {
        if (adapter is CifrasNBAAdapter) {
            (adapter as CifrasNBAAdapter).refresh(true)
        }
        if (adapter is CifrasNBACalendarAdapter) {
            (adapter as CifrasNBACalendarAdapter).refresh(true)
        }
    }

    private fun setListeners(buttons: Array<Button?>?) {
        for (b in buttons!!) {
            if (b != null) {
                b.setOnClickListener(cListener)
            }
        }
    }

    /**
     * The view tag must be a numeric string; a non-numeric tag throws NumberFormatException when
     * parsed.
     */
    private val cListener = View.OnClickListener { v -> execute(v.tag.toString().toInt()) }

    private fun execute(type: Int) {
        val v = view
        val a = activity
        // Returns early before the view exists or after detach, since the layout lookups and the
        // inflater need both.
        if (v != null && a != null) {
            val content = v.findViewById<FrameLayout>(R.id.CifrasNBA_lyt_controls)
            setSelected(type)
            val inflater = a.layoutInflater
            when (type) {
                OPTN_POS -> {
                    // measuredWidth is 0 until the recycler has gone through a measure pass.
                    adapter = CifrasNBAAdapter(inflater, recycler!!.measuredWidth, rListener, ligaId!!, false)
                    content.removeAllViews()
                    content.addView(inflater.inflate(R.layout.header_cifras_nba, content, false))
                    showPositions(v)
                }
                OPTN_CAL -> {
                    adapter = CifrasNBACalendarAdapter(inflater, rListener)
                    v.findViewById<View>(R.id.CifrasNBA_lyt_subOptions).visibility = View.GONE
                    v.findViewById<View>(R.id.CifrasNBA_lyt_navigation).visibility = View.VISIBLE
                    content.removeAllViews()
                    content.addView(inflater.inflate(R.layout.header_cifras_calendario, content, false))
                }
                // Conference clicks reuse the current standings adapter: LigaL passes false
                // (east), LigaR true (west), matching the labels set in showPositions; with any
                // other adapter they do nothing.
                OPTN_LIGA_L -> if (adapter is CifrasNBAAdapter) (adapter as CifrasNBAAdapter).showOeste(false)
                OPTN_LIGA_R -> if (adapter is CifrasNBAAdapter) (adapter as CifrasNBAAdapter).showOeste(true)
            }
            // Runs for every option, so a conference click sets the same adapter again.
            if (recycler != null) {
                recycler!!.adapter = adapter
            }
        }
    }

    /**
     * Recolours one group of buttons and leaves the other untouched. Example: index 3 gives j=2,
     * lim=4, so button 3 turns selected and button 2 unselected while option stays as it was;
     * index 1 stores option=1 and loops over buttons 0 and 1.
     */
    private fun setSelected(index: Int) {
        // Indices below 2 are the main tabs; the rest are the conference sub-options
        var j = 2
        var lim = options!!.size
        if (index < 2) {
            option = index
            j = 0
            lim = 2
        }
        for (i in j until lim) {
            if (options!![i] != null) {
                options!![i]!!.setBackgroundColor(if (i == index) selected else unselected)
            }
            if (options!![i] != null) {
                options!![i]!!.setTextColor(if (i == index) txtSelected else txtUnselected)
            }
        }
    }

    private fun showPositions(v: View) {
        v.findViewById<View>(R.id.CifrasNBA_lyt_navigation).visibility = View.GONE
        v.findViewById<View>(R.id.CifrasNBA_lyt_controls).visibility = View.VISIBLE
        v.findViewById<View>(R.id.CifrasNBA_lyt_subOptions).visibility = View.VISIBLE
        v.findViewById<TextView>(R.id.CifrasNBA_btn_LigaL).setText(R.string.Cifras_btn_este)
        v.findViewById<TextView>(R.id.CifrasNBA_btn_LigaR).setText(R.string.Cifras_btn_oeste)
        // Marks the left (east) button as selected each time standings are shown.
        setSelected(2)
    }

    override fun onResume() {
        // Replays the saved tab 250 ms after resume on the main thread; execute builds a fresh
        // adapter for that tab each time.
        CoroutineScope(Dispatchers.Main).launch {
            delay(250)
            execute(option)
        }
        checkCierre(CierreApp.getStatusNav(context))
        super.onResume()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("titulo_toolbar", toolbarTitle)
        outState.putInt(KEY_SELECTION, option)
        super.onSaveInstanceState(outState)
    }

    /**
     * The clicked arrow's tag is passed to the adapter as the navigation step, then the arrows and
     * title are refreshed from the adapter's new position.
     */
    private val navListener = View.OnClickListener { v ->
        val parent = view ?: return@OnClickListener

        if (adapter is Navigable) {
            (adapter as Navigable).executeNavigation(v.tag.toString().toInt())
            updateNavigation(parent.findViewById(R.id.CifrasNBA_lyt_navigation), (adapter as Navigable))
        }
    }

    private val rListener: RefreshListener = object : RefreshListener {
        override fun onRefresh() {}
        // Stops the swipe spinner for any load; the arrows and title are updated only while the
        // calendar is shown.
        override fun onRefreshComplete() {
            srl?.isRefreshing = false

            view?.let {
                if(adapter is CifrasNBACalendarAdapter) {
                    updateNavigation(it.findViewById(R.id.CifrasNBA_lyt_navigation), (adapter as Navigable))
                }
            }
        }
    }

    /**
     * Example: with maxPosition 5, position 0 hides the left arrow, position 5 hides the right
     * one, and 1 to 4 show both.
     */
    private fun updateNavigation(v: ViewGroup, nav: Navigable) {
        val current_position = nav.actualPosition
        // INVISIBLE keeps the arrow's space in the layout, so the title does not shift when an
        // arrow disappears.
        v.findViewById<View>(R.id.CifrasNBA_btn_navLeft).visibility = if (current_position == 0) View.INVISIBLE else View.VISIBLE
        v.findViewById<View>(R.id.CifrasNBA_btn_navRight).visibility = if (nav.maxPosition == current_position) View.INVISIBLE else View.VISIBLE
        v.findViewById<TextView>(R.id.CifrasNBA_txt_title).text = (adapter as CifrasNBACalendarAdapter?)?.getJornada()
    }

    companion object {
        const val KEY_LIGA_ID = "nbaf_ligaid"

        private const val KEY_SELECTION = "selected"
        /**
         * These values double as the button tags read in cListener and as indices into options.
         */
        private const val OPTN_POS = 0
        private const val OPTN_CAL = 1
        private const val OPTN_LIGA_L = 2
        private const val OPTN_LIGA_R = 3
    }

    override fun trialContentId(): String? {
        return null
    }

    override fun getCloseBehavior(): CloseBehavior {
        return CloseBehavior.build(2)
    }
}
