/*
 * Shows a TV listing in a RecyclerView, driven by four tab buttons. The first two tabs reload the
 * adapter directly. The football and other-sports tabs open popup menus built from the adapter's
 * division lists, and picking an entry relabels that tab and refreshes the adapter. Data comes in
 * through the DownloadListener callbacks: onResume and swipe-to-refresh call refreshTVDatabase
 * with this fragment, and onXMLReady refreshes the adapter, rebuilds both menus and stops the
 * spinner. The selected tab and division survive recreation through the instance state, and the
 * menus can only be built once the adapter exists.
 */
package com.tallevel.cancha.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.tallevel.cancha.R
import com.tallevel.cancha.adapters.TVAdapter
import com.tallevel.cancha.objects.TV
import com.tallevel.cancha.quickaction.ActionItem
import com.tallevel.cancha.quickaction.QuickAction
import com.tallevel.cancha.utils.Utils
import com.tallevel.grdroid.cierre.CierreApp
import com.tallevel.grdroid.cierre.paywall.CierreFragment
import com.tallevel.grdroid.cierre.paywall.CloseBehavior
import com.tallevel.grdroid.interfaces.DownloadListener
import com.tallevel.grdroid.interfaces.Reloadable
import com.tallevel.grdroid.log.Log

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class TVFragment : CierreFragment(), DownloadListener, Reloadable {
    private var adapter: TVAdapter? = null
    private var lista: RecyclerView? = null
    private var srl: SwipeRefreshLayout? = null
    private var buttons: Array<Button?>? = null
    private var selectedTab = 0
    private var itemSel: String? = null
    private var txtSelected = 0
    private var bkgSelected = 0
    private var txtUnselected = 0
    private var bkgUnselected = 0
    private var header: TextView? = null
    private var txtHeader: String? = null
    private var lineBottom: View? = null
    private var menuFutbol: QuickAction? = null
    private var menuDeportes: QuickAction? = null

    /**
     * Tipo 2 reads the adapter's football list and any other value reads its deportes list. Each
     * entry's division becomes an item whose action id is tipo, so a click calls execute(tipo,
     * division); for example, a football entry calls execute(2, division). The adapter must
     * already be set.
     */
    private fun buildMenu(tipo: Int): QuickAction {

        val tv: List<TV> = if (tipo == 2) {
            adapter!!.getFutbol()
        } else {
            adapter!!.deportes
        }
        val menu = QuickAction(
                requireActivity(),
                1,
                10
        )

        for (entry in tv) {
            menu.addActionItem(ActionItem(tipo, entry.division, null))
        }

        menu.setOnActionItemClickListener(object : QuickAction.OnActionItemClickListener {
            override fun onItemClick(source: QuickAction?, pos: Int, actionId: Int) {
                val title: String? = source?.getActionItem(pos)?.title
                execute(actionId, title)
            }
        })
        return menu
    }

    /**
     * The division is stored before selectTab so that the selected button is relabelled with it.
     * Tabs 0 and 1 pass null, which restores the default labels.
     */
    private fun execute(tabIndex: Int, division: String?) {
        itemSel = division
        selectTab(tabIndex)
        adapter?.refreshDays(tabIndex, itemSel)
        if (tabIndex == TAB_HOY)
            scrollToNow()
    }

    private fun scrollToNow() {
        // Waits half a second on the main thread before scrolling to the current event
        CoroutineScope(Dispatchers.Main).launch {
            delay(500L)
            // The fields are rechecked after the delay because this scope is not cancelled with
            // the view. The row at eventNow is placed at the top with zero offset.
            if (lista != null && adapter != null) {
                val position = adapter!!.eventNow
                val mgr = lista!!.layoutManager as LinearLayoutManager?
                mgr?.scrollToPositionWithOffset(position, 0)
            }
        }
    }

    /**
     * The colours used here are resolved in onCreateView, so this must not run before them.
     */
    private fun selectTab(selected: Int) {
        selectedTab = selected

        for (i in buttons!!.indices) {
            buttons!![i]?.setBackgroundColor(if (i != selected) bkgUnselected else bkgSelected)
            buttons!![i]?.setTextColor(if (i != selected) txtUnselected else txtSelected)
        }

        // Both menu tabs get their default labels back first, so a division shown on one menu tab
        // is cleared when another tab is chosen.
        buttons!![TAB_FUTBOL]?.text = LBL_FUTBOL
        buttons!![TAB_DEPORTES]?.text = LBL_DEPORTES

        // Only the selected button shows the division. For example, selecting tab 2 with division
        // X shows X on Futbol and +Deportes on the other menu tab.
        if (itemSel != null && selected < buttons!!.size) {
            buttons!![selected]?.text = itemSel
        }
    }

    override fun getCloseBehavior(): CloseBehavior {
        return CloseBehavior.build(2)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, sis: Bundle?): View {
        val v = inflater.inflate(R.layout.fragment_tv, container, false)

        // The colours are read before the first selectTab call further down.
        with(inflater.context) {
            bkgSelected = ContextCompat.getColor(this, R.color.Guiadetv_fondo_black)
            bkgUnselected = ContextCompat.getColor(this, R.color.Guiadetv_fondo_listview)
            txtSelected = ContextCompat.getColor(this, R.color.Guiadetv_txt_botonesOn)
            txtUnselected = ContextCompat.getColor(this, R.color.Guiadetv_txt_botonesOff)
        }

        header = v.findViewById(R.id.TV_txt_header)

        lista = v.findViewById<RecyclerView>(R.id.TV_rcy_main).apply {
            layoutManager = LinearLayoutManager(inflater.context, RecyclerView.VERTICAL, false)
            ContextCompat.getDrawable(inflater.context, R.drawable.linea_separadora_menu)?.also {
                addItemDecoration(DividerItemDecoration(
                    this.context,
                    DividerItemDecoration.VERTICAL
                ).apply {
                    setDrawable(it)
                })
            }
        }

        lineBottom = v.findViewById(R.id.TV_lyt_linebottom)

        // A pull calls refreshTVDatabase with this fragment as listener, and onXMLReady turns the
        // spinner off again.
        srl = v.findViewById<SwipeRefreshLayout?>(R.id.TV_srl_main)?.apply {
            setOnRefreshListener {
                //Si not null
                view?.also {
                    Utils.getDataManager(it.context).refreshTVDatabase(it.context, this@TVFragment)
                }
            }
        }

        // Each button's tag must parse as an integer that matches its tab index, or toInt throws.
        val btnClick = View.OnClickListener { btn ->
            when (val tabIndex = btn.tag.toString().toInt()) {
                TAB_HOY, TAB_DIA -> execute(tabIndex, null)
                TAB_FUTBOL -> menuFutbol?.show(btn)
                TAB_DEPORTES -> menuDeportes?.show(btn)
                else -> execute(tabIndex, null)
            }
        }
        // The buttons array follows BTN_IDS order, so indices equal the TAB constants.
        buttons = arrayOfNulls(BTN_IDS.size)
        for (i in BTN_IDS.indices) {
            buttons!![i] = v.findViewById<Button?>(BTN_IDS[i]).apply {
                this?.setOnClickListener(btnClick)
            }
        }

        // On recreation the adapter is built with the saved tab and division. Both this branch and
        // the one below dereference container, so it must not be null.
        if (sis != null) {
            selectedTab = sis.getInt(KEY_TYPE)
            itemSel = sis.getString(KEY_ITEM)
            adapter = TVAdapter(requireActivity(), selectedTab, itemSel, container!!.measuredWidth)
        }
        selectTab(selectedTab)
        // A fresh start uses tab 0 with no division and scrolls to the current event.
        if (adapter == null) {
            adapter = TVAdapter(requireActivity(), 0, null, container!!.measuredWidth)
            scrollToNow()
        }
        // The menus are built after the adapter exists, because buildMenu reads its lists.
        menuFutbol = buildMenu(TAB_FUTBOL)
        menuDeportes = buildMenu(3)
        lista!!.adapter = adapter

        // The sticky header takes the date of the first visible row from getFecha.
        lista!!.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                Log.d("TVHEADER", "On Scrolled $dx")
                with(recyclerView.layoutManager as LinearLayoutManager?) {
                    val position = this?.findFirstVisibleItemPosition()
                    txtHeader = adapter!!.getFecha(position!!)

                    Log.v(
                        "TVHEADER",
                        "Position = $position title = |$txtHeader|"
                    )
                    if (txtHeader != null) {
                        // A single space from getFecha hides the bottom line. At position 0, any
                        // other text leaves the header unchanged.
                        if (txtHeader.equals(" ", ignoreCase = true)) {
                            lineBottom?.visibility = View.GONE
                        } else if (position != 0) {
                            lineBottom?.visibility = View.VISIBLE
                            header?.text = txtHeader
                        }
                    } else {
                        lineBottom?.visibility = View.VISIBLE
                        header?.text = ""
                    }
                }
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {}
        })

        createWebviewCierre(v, true)

        return v
    }

    override fun onImagesReady() {
        //no action needed
    }

    /**
     * Each resume asks for fresh data, so onXMLReady follows with this fragment as listener.
     */
    override fun onResume() {
        view?.let {
            Utils.getDataManager(it.context).refreshTVDatabase(it.context, this)
        }

        checkCierre(CierreApp.getStatusNav(context))

        super.onResume()
    }

    /**
     * The keys written here are read back in onCreateView.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString(KEY_ITEM, itemSel)
        outState.putInt(KEY_TYPE, selectedTab)
        super.onSaveInstanceState(outState)
    }

    /**
     * Stops the adapter's timer while the fragment is not visible.
     */
    override fun onStop() {
        adapter?.stopTimer()
        super.onStop()
    }

    /**
     * The success flag is not read. The view check skips work if the callback arrives after the
     * view is gone.
     */
    override fun onXMLReady(success: Boolean) {
        view?.let {
            adapter?.apply {
                refresh()
                // Both menus are rebuilt because a refresh can change the adapter's division
                // lists.
                menuFutbol = buildMenu(TAB_FUTBOL)
                menuDeportes = buildMenu(TAB_DEPORTES)
                CoroutineScope(Dispatchers.Main).launch {
                    delay(500L)
                    // After the same half-second delay as scrollToNow, an empty adapter shows a
                    // notice in the header; otherwise the header is cleared.
                    if (adapter != null && header != null) {
                        if (adapter!!.itemCount == 0) {
                            header!!.text = "Información no disponible por el momento."
                        } else {
                            header!!.text = ""
                        }
                    }
                }
            }
            // The spinner is stopped whether or not the adapter was set.
            srl?.isRefreshing = false
        }
    }

    override fun trialContentId(): String? {
        return null
    }

    override fun reload() {
        adapter?.reload()
    }

    companion object {
        private const val LBL_FUTBOL = "Futbol"
        private const val LBL_DEPORTES = "+Deportes"

        /**
         * These values are both positions in BTN_IDS and the button tags parsed in onCreateView.
         */
        private const val TAB_HOY = 0
        private const val TAB_DIA = 1
        private const val TAB_FUTBOL = 2
        private const val TAB_DEPORTES = 3

        private val BTN_IDS = intArrayOf(R.id.TV_btn_hoy, R.id.TV_btn_dia, R.id.TV_btn_futbol, R.id.TV_btn_deportes)

        /**
         * Bundle keys for the selected division and the selected tab.
         */
        private const val KEY_ITEM = "item"
        private const val KEY_TYPE = "tipo"

        @JvmStatic
        fun newInstance(): TVFragment {
            return TVFragment()
        }
    }

}
