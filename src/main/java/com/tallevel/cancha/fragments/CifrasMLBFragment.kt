/*
 * Shows a pull-to-refresh list with one main button and two league sub-tab buttons. On the main
 * tab, changeView creates a CifrasMLBPosAdapter for the stored sub-tab and registers dObserver. A
 * sub-tab click only calls filter on the existing adapter. When that adapter reports a change and
 * has rows, the observer reveals the sub-option row and labels the league buttons from the
 * adapter's ligas. setSelected keeps the button colors and subTabSelected in step, and both tab
 * values are saved and restored with the instance state.
 */
package com.tallevel.cancha.fragments

import android.database.DataSetObserver
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button

import androidx.core.content.ContextCompat
import androidx.core.view.isVisible

import com.tallevel.cancha.R
import com.tallevel.cancha.adapters.CifrasMLBPosAdapter
import com.tallevel.cancha.adapters.RefreshableAdapter
import com.tallevel.cancha.utils.PullToRefreshListView
import com.tallevel.grdroid.cierre.CierreApp
import com.tallevel.grdroid.cierre.paywall.CierreFragment
import com.tallevel.grdroid.cierre.paywall.CloseBehavior

class CifrasMLBFragment : CierreFragment() {
    private var toolbarTitle: String? = ""
    /**
     * Only ever assigned OPT_POS by changeView.
     */
    private var tabSelected = 0
    /**
     * Set by setSelected for league types 1 and 2, and handed to the new adapter when the main tab
     * is built.
     */
    private var subTabSelected = 0
    private var adapter: BaseAdapter? = null
    private var colorUnselected = 0
    private var colorSelected = 0
    private lateinit var options: Array<Button?>

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val v = inflater.inflate(R.layout.fragment_cifras_mlb, container, false)
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_TAB)) {
            tabSelected = savedInstanceState.getInt(KEY_TAB)
            subTabSelected = savedInstanceState.getInt(KEY_SUBTAB)
        }
        if (arguments != null) {
            toolbarTitle = requireArguments().getString("titulo_toolbar")
        }
        QuickActionFragment.replaceQuickActionFragment(parentFragmentManager, 1, toolbarTitle!!)
        inflater.context.also { ctx ->
            colorSelected = ContextCompat.getColor(ctx, R.color.Statistic_fondo_BtnsOn)
            colorUnselected = ContextCompat.getColor(ctx, R.color.Statistic_fondo_BtnsOff)
        }
        getButtons(v)
        // With no adapter yet, this builds one for the restored tab. Otherwise the existing
        // adapter is reattached and both button rows are recolored.
        if (adapter == null) {
            changeView(v, tabSelected)
        } else {
            val lv = v.findViewById<PullToRefreshListView>(R.id.CifrasMLB_lstmain)
            lv.setAdapter(adapter as RefreshableAdapter?)
            setSelected(tabSelected)
            // When subTabSelected is still 0, this call only repeats the main-tab coloring.
            setSelected(subTabSelected)
        }

        /*** Cierre ***/
        createWebviewCierre(v, true)
        return v
    }

    override fun onResume() {
        checkCierre(CierreApp.getStatusNav(context))
        super.onResume()
    }

    override fun getCloseBehavior(): CloseBehavior = CloseBehavior.build(2)

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("titulo_toolbar", toolbarTitle)
        outState.putInt(KEY_TAB, tabSelected)
        outState.putInt(KEY_SUBTAB, subTabSelected)
        super.onSaveInstanceState(outState)
    }

    /**
     * Reacts to the adapter's data changes. The sub-options stay hidden until the adapter holds at
     * least one row and the view exists.
     */
    private val dObserver: DataSetObserver = object : DataSetObserver() {
        override fun onChanged() {
            val v = view
            if (adapter != null && adapter!!.count > 0 && v != null) {
                showSubOptions(v)
            }
        }
    }

    private fun changeView(v: View?, type: Int) {
        v?.also {
            // Only the main tab is remembered here; setSelected on the next line stores league
            // types as subTabSelected.
            if (type == OPT_POS) tabSelected = type
            setSelected(type)
            when(type){
                OPT_POS ->{
                    adapter = CifrasMLBPosAdapter(requireActivity(), subTabSelected)
                    adapter?.registerDataSetObserver(dObserver)
                }
                OPT_LIGAL, OPT_LIGAR ->{
                    // A league click before any CifrasMLBPosAdapter exists changes only the button
                    // colors.
                    if(adapter is CifrasMLBPosAdapter)
                        (adapter as CifrasMLBPosAdapter).filter(type)
                }
            }
            val lv = it.findViewById<PullToRefreshListView>(R.id.CifrasMLB_lstmain)
            // The list takes a RefreshableAdapter, so any adapter set above must implement it. A
            // null adapter passes through the nullable cast.
            lv.setAdapter(adapter as RefreshableAdapter?)
        }
    }

    private fun getButtons(v: View){
        options = arrayOfNulls(BUTTON_IDS.size)
        for (i in BUTTON_IDS.indices){
            options[i] = v.findViewById(BUTTON_IDS[i])
            options[i]?.setOnClickListener(cListener)
        }
    }

    /**
     * The tag is parsed with toInt, so a non-numeric tag throws NumberFormatException. Its value
     * is used as the option type.
     */
    private val cListener = View.OnClickListener { changeView(view, it.tag.toString().toInt()) }

    // Position 0 is the main tab; the remaining buttons are the league sub-tabs
    private fun setSelected(type: Int) {
        // For type 2 the loop runs over indices 1 and 2: it colors button 2 selected and button 1
        // unselected, and stores 2 in subTabSelected. For type 0 it touches only button 0.
        var iLoop = OPT_POS
        var maxLoop = OPT_POS + 1
        if (type > OPT_POS){
            iLoop = OPT_LIGAL
            maxLoop = options.size
            subTabSelected = type
        }
        for (i in iLoop until maxLoop) {
            val btn = options[i]
            btn?.setBackgroundColor(if (i == type) colorSelected else colorUnselected)
        }
    }

    private fun showSubOptions(v: View){
        v.findViewById<View>(R.id.CifrasMLB_lyt_subOptions).isVisible = true
        if(adapter is CifrasMLBPosAdapter){
            val ligas = (adapter as CifrasMLBPosAdapter).ligas
            // With fewer than two league names, the buttons keep their layout labels.
            if(ligas.size>1){
                v.findViewById<Button>(R.id.CifrasMLB_btn_LigaL).text = ligas[0]
                v.findViewById<Button>(R.id.CifrasMLB_btn_LigaR).text = ligas[1]
            }
        }
    }

    companion object {
        private const val KEY_TAB = "MLBTab"
        private const val KEY_SUBTAB = "MLBSub"
        /**
         * These values are also the indices of BUTTON_IDS and options, and values above OPT_POS
         * are league sub-tabs.
         */
        const val OPT_POS = 0
        const val OPT_LIGAL = 1
        const val OPT_LIGAR = 2
        private val BUTTON_IDS = intArrayOf(R.id.CifrasMLB_btn_Posiciones, R.id.CifrasMLB_btn_LigaL, R.id.CifrasMLB_btn_LigaR)
    }

    override fun trialContentId(): String? {
        return null
    }
}
