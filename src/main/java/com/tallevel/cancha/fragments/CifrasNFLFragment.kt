/*
 * Shows a screen with two main modes, a position list with two sub-options and a calendar whose
 * pages are stepped with left and right arrows, both drawn in one RecyclerView. Every mode button
 * click goes through execute, which highlights the button, swaps or reconfigures the adapter,
 * replaces the header in the controls frame and shows or hides the sub-option and navigation
 * layouts. The chosen main mode is kept in option, saved with the instance state and replayed by
 * onResume after a short delay. Swipe-to-refresh asks the current adapter to refresh, and both
 * adapters receive refreshListener, whose completion callback redraws the arrows and title and
 * stops the spinner.
 */
package com.tallevel.cancha.fragments

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.View.OnClickListener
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
import com.tallevel.cancha.adapters.CifrasNFLAdapter
import com.tallevel.cancha.adapters.CifrasNFLCalendarAdapter
import com.tallevel.cancha.interfaces.RefreshListener
import com.tallevel.grdroid.cierre.CierreApp
import com.tallevel.grdroid.cierre.paywall.CierreFragment
import com.tallevel.grdroid.cierre.paywall.CloseBehavior
import com.tallevel.grdroid.interfaces.Navigable

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class CifrasNFLFragment : CierreFragment() {

    /**
     * Indexed by the OPTN constants and filled in getButtons during onCreateView; being lateinit,
     * setSelected throws if it runs before then.
     */
    private lateinit var options: Array<Button?>
    private var recycler: RecyclerView? = null
    private var srl: SwipeRefreshLayout? = null
    private var ligaId: String? = null
    /**
     * Holds only the last main mode (0 or 1), because setSelected writes it just for indices below
     * 2, so sub-option clicks never change what is saved or replayed.
     */
    private var option = 0

    /**
     * This and the three colors below are resolved in onCreateView and stay 0 until then.
     */
    private var txtUnselected = 0

    private var txtSelected = 0

    private var unselected = 0

    private var selected = 0

    /**
     * Replaced with a new instance on each OPTN_POS or OPTN_CAL selection and kept as is for the
     * sub-options.
     */
    private var adapter: RecyclerView.Adapter<*>? = null
    private var toolbarTitle: String? = ""

    /**
     * The clicked button's tag, parsed as an Int, picks the option, so each mode button needs a
     * numeric tag or the parse throws.
     */
    private val cListener = OnClickListener { v: View ->
        execute(v.tag.toString().toInt())
    }
    /**
     * Only acts while the current adapter is Navigable; the arrow's numeric tag is passed to
     * executeNavigation, then the arrows and title are redrawn for the new position.
     */
    private val navListener: OnClickListener = OnClickListener { view ->
        val view1 = this@CifrasNFLFragment.view
        val adapter = adapter
        if (view1 != null && adapter is Navigable) {
            adapter.executeNavigation(view.tag.toString().toInt())
            updateNavigation(view1.findViewById(R.id.CifrasNFL_lyt_navigation), adapter)
        }
    }
    private val refreshListener: RefreshListener = object : RefreshListener {
        override fun onRefresh() {
        }

        // Navigation is redrawn only for the calendar adapter, but the refresh spinner is stopped
        // whichever adapter finished.
        override fun onRefreshComplete() {
            val view1 = view
            val adapter = adapter
            if (view1 != null && adapter is CifrasNFLCalendarAdapter) {
                updateNavigation(view1.findViewById(R.id.CifrasNFL_lyt_navigation), adapter)
            }
            if (srl != null) srl!!.isRefreshing = false
        }
    }

    /**
     * Does nothing while the fragment has no view or activity, which covers the delayed call from
     * onResume landing after the view is gone.
     */
    private fun execute(item: Int) {
        val view = view
        val activity: Activity? = activity
        if (view != null && activity != null) {
            val inflater = activity.layoutInflater
            val controls = view.findViewById<FrameLayout>(R.id.CifrasNFL_lyt_controls)
            setSelected(item)
            when (item) {
                OPTN_POS -> {
                    // Requires recycler and ligaId to be non-null, or the !! throws; measuredWidth
                    // is 0 if the list has not been measured yet.
                    adapter = CifrasNFLAdapter(
                        inflater,
                        recycler!!.measuredWidth,
                        refreshListener,
                        ligaId!!,
                        true
                    )
                    controls.removeAllViews()
                    controls.addView(inflater.inflate(R.layout.header_cifras_nfl, controls, false))
                    showPositions(view)
                }
                OPTN_CAL -> {
                    adapter = CifrasNFLCalendarAdapter(
                        inflater,
                        refreshListener
                    )
                    view.findViewById<View>(R.id.CifrasNFL_lyt_subOptions)
                        .visibility = View.GONE
                    view.findViewById<View>(R.id.CifrasNFL_lyt_navigation)
                        .visibility = View.VISIBLE
                    controls.removeAllViews()
                    controls.addView(inflater.inflate(R.layout.header_cifras_calendario, controls, false))
                }
                // Sub-options only reach the position adapter; while the calendar is shown a click
                // just changes the highlight.
                OPTN_LIGA_L -> if (adapter is CifrasNFLAdapter) (adapter as CifrasNFLAdapter).showAmericana(
                    true
                )
                OPTN_LIGA_R -> if (adapter is CifrasNFLAdapter) (adapter as CifrasNFLAdapter).showAmericana(
                    false
                )
            }
            // Reassigned even for sub-options, when the adapter object is unchanged.
            if (recycler != null) recycler!!.adapter = adapter
        }
    }

    private fun getButtons(v: View) {
        // Four slots, one per OPTN constant from 0 to 3.
        options = arrayOfNulls(4)
        options[OPTN_POS] = v.findViewById(R.id.CifrasNFL_btn_Posiciones)
        options[OPTN_CAL] = v.findViewById(R.id.CifrasNFL_btn_Calendario)
        options[OPTN_LIGA_L] = v.findViewById(R.id.CifrasNFL_btn_LigaL)
        options[OPTN_LIGA_R] = v.findViewById(R.id.CifrasNFL_btn_LigaR)
        setListeners(options)
    }

    /**
     * Both adapter types get refresh(true); with no adapter yet, nothing happens and the spinner
     * is not stopped here.
     */
    private fun refresh() {
        val adapter = adapter
        if (adapter is CifrasNFLAdapter) {
            adapter.refresh(true)
        } else if (adapter is CifrasNFLCalendarAdapter) {
            adapter.refresh(true)
        }
    }

    private fun setListeners(buttons: Array<Button?>) {
        for (button in buttons) {
            if (button != null) {
                button.setOnClickListener(cListener)
            }
        }
    }

    // Main options (0-1) and league sub-options (2-3) are highlighted as separate groups
    private fun setSelected(index: Int) {
        // Example: setSelected(3) keeps start 2 and max 4, repainting buttons 2 and 3 with 3
        // highlighted and option unchanged; setSelected(1) sets option to 1 and repaints only
        // buttons 0 and 1.
        var start = 2
        var max = options.size
        if (index < 2) {
            option = index
            max = 2
            start = 0
        }
        for (i in start until max) {
            if (options[i] != null) {
                options[i]!!.setBackgroundColor(if (index == i) selected else unselected)
            }
            if (options[i] != null) {
                options[i]!!.setTextColor(if (index == i) txtSelected else txtUnselected)
            }
        }
    }

    /**
     * Ends by highlighting OPTN_LIGA_L, so each entry into the position mode resets the sub-option
     * highlight to the left button.
     */
    private fun showPositions(v: View) {
        v.findViewById<View>(R.id.CifrasNFL_lyt_navigation).visibility = View.GONE
        v.findViewById<View>(R.id.CifrasNFL_lyt_controls).visibility = View.VISIBLE
        v.findViewById<View>(R.id.CifrasNFL_lyt_subOptions).visibility = View.VISIBLE
        val americana: TextView = v.findViewById(R.id.CifrasNFL_btn_LigaL)
        americana.setText(R.string.Cifras_txt_NFL_Americana)
        val nacional: TextView = v.findViewById(R.id.CifrasNFL_btn_LigaR)
        nacional.setText(R.string.Cifras_txt_NFL_Nacional)
        setSelected(OPTN_LIGA_L)
    }

    /**
     * Example: actualPosition 0 with maxPosition 5 hides the left arrow and shows the right one;
     * INVISIBLE keeps the arrows' space in the layout. v must be non-null, and the title is null
     * when there is no adapter.
     */
    private fun updateNavigation(v: ViewGroup?, nav: Navigable) {
        val actualPos = nav.actualPosition
        v!!.findViewById<View>(R.id.CifrasNFL_btn_navLeft).visibility = if (actualPos == 0) View.INVISIBLE else View.VISIBLE
        v.findViewById<View>(R.id.CifrasNFL_btn_navRight).visibility = if (nav.maxPosition != actualPos) View.VISIBLE else View.INVISIBLE
        v.findViewById<TextView>(R.id.CifrasNFL_txt_title).text = (adapter as CifrasNFLCalendarAdapter?)?.jornada
    }

    override fun getCloseBehavior(): CloseBehavior {
        return CloseBehavior.build(2)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.fragment_cifras_nfl, container, false)
        // Restores the main mode saved by onSaveInstanceState; without it option stays 0, the
        // position mode.
        if(savedInstanceState != null && savedInstanceState.containsKey(KEY_SELECTION)) {
            option = savedInstanceState.getInt(KEY_SELECTION)
        }
        if(arguments != null) {
            ligaId = arguments?.getString(KEY_LIGA_ID)
        }
        if(arguments != null) {
            // Read only from the arguments, not from the saved state; if the arguments lack this
            // key the !! on the next call throws.
            toolbarTitle =  requireArguments().getString("titulo_toolbar");
        }
        QuickActionFragment.replaceQuickActionFragment(
            parentFragmentManager,
            1,
            toolbarTitle!!
        )

        val context = inflater.context
        // These colors feed setSelected, so they are resolved before getButtons wires the clicks.
        txtUnselected = ContextCompat.getColor(context, R.color.Statistic_txt_botonesOff)
        txtSelected = ContextCompat.getColor(context, R.color.Statistic_txt_botonesOn)
        unselected = ContextCompat.getColor(context, R.color.Statistic_fondo_BtnsOff)
        selected = ContextCompat.getColor(context, R.color.Statistic_fondo_BtnsOn)
        getButtons(v)
        v.findViewById<View>(R.id.CifrasNFL_btn_navLeft).setOnClickListener(navListener)
        v.findViewById<View>(R.id.CifrasNFL_btn_navRight).setOnClickListener(navListener)
        srl = v.findViewById(R.id.CifrasNFL_srl_main)
        if (srl != null) {
            srl!!.setOnRefreshListener{ refresh() }
        }
        recycler = v.findViewById(R.id.CifrasNFL_rcy_main)
        if (recycler != null) {
            recycler!!.layoutManager = LinearLayoutManager(v.context, RecyclerView.VERTICAL, false)
        }
        // The divider is added only when the drawable resolves; otherwise the list has no
        // separators.
        val itemDecoration = DividerItemDecoration(v.context, RecyclerView.VERTICAL)
        val separator = ContextCompat.getDrawable(inflater.context, R.drawable.linea_separadora_menu)
        if (separator != null) {
            itemDecoration.setDrawable(separator)
            if (recycler != null) {
                recycler!!.addItemDecoration(itemDecoration)
            }
        }
        createWebviewCierre(v, true)
        return v
    }

    override fun onResume() {
        // Runs on the main thread in a scope not tied to the fragment's lifecycle, and after 250
        // ms rebuilds the current mode's adapter on every resume.
        CoroutineScope(Dispatchers.Main).launch {
            delay(250)
            execute(option)
        }
        checkCierre(CierreApp.getStatusNav(context))
        super.onResume()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("titulo_toolbar", toolbarTitle)
        // Only the main mode is saved, so the sub-option selection falls back to OPTN_LIGA_L after
        // recreation.
        outState.putInt(KEY_SELECTION, option)
        super.onSaveInstanceState(outState)
    }

    override fun trialContentId(): String? {
        return null
    }

    companion object {

        /**
         * Public so callers can put the id in the arguments; it is read in onCreateView and
         * required whenever the position mode is built.
         */
        const val KEY_LIGA_ID = "CifrasNFL_liga_id"
        private const val KEY_SELECTION = "selected"
        private const val OPTN_POS = 0
        private const val OPTN_CAL = 1
        private const val OPTN_LIGA_L = 2
        private const val OPTN_LIGA_R = 3
    }
}
