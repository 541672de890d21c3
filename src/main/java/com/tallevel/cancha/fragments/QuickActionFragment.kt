/*
 * Shows a header with a title and a filter button, and the button opens a QuickAction popup for
 * one of three modes chosen by origen: scores, stats or calendar. In each mode an addItemsOn*
 * method first builds a new popup from a list, then an init* method attaches the button handler
 * and an item click listener to that popup. The listener maps the item's actionId back to a list
 * entry, sends a usage stat and swaps the main fragment through MainActivity.setMainFragment. In
 * stats mode an empty control list is first downloaded on an IO coroutine, and that job is
 * cancelled in onDestroyView.
 */
package com.tallevel.cancha.fragments

import android.os.Bundle
import android.util.Xml
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.tallevel.cancha.MainActivity
import com.tallevel.cancha.R
import com.tallevel.cancha.adapters.MenuToolsAdapter
import com.tallevel.cancha.objects.CControl
import com.tallevel.cancha.objects.Liga
import com.tallevel.cancha.parsers.CtrlCifrasContentHandler
import com.tallevel.cancha.quickaction.ActionItem
import com.tallevel.cancha.quickaction.QuickAction
import com.tallevel.cancha.utils.ModuleManager
import com.tallevel.cancha.utils.Utils
import com.tallevel.grdroid.conexion.Net
import com.tallevel.grdroid.infostats.InfoStats3
import com.tallevel.grdroid.interfaces.Reloadable
import com.tallevel.grdroid.utilerias.Utilities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class QuickActionFragment : Fragment() {
    /**
     * A value of -1 matches none of the QUICK_ constants, so onCreateView then builds no popup and
     * the button gets no click handler.
     */
    private var origen = -1
    private var title: String = ""
    /**
     * Each addItemsOn* call replaces this instance, so every init* method must call its
     * addItemsOn* method before it attaches listeners, or the listeners would go to an older
     * popup.
     */
    private var quickAction: QuickAction? = null
    private var btnFiltro: Button? = null
    /**
     * Holds the actionId of the last league picked in calendar or scores mode; it is written in
     * those listeners and read nowhere in this class.
     */
    private var quickActionId: Int = 0
    private var cifrasJob: Job? = null

    /**
     * Each item's actionId is its index in Utils.ctrlCifras, which lets initCifras index the same
     * list with actionId. A null or empty list leaves the popup with no items.
     */
    private fun addItemsOnCifras() {
        val ctrlCifras = Utils.ctrlCifras
        quickAction = QuickAction(MainActivity.getInstance()!!, 1, 10)
        if (!Utilities.isNullorEmptyList(ctrlCifras)) {
            for (i in ctrlCifras!!.indices) {
                quickAction?.addActionItem(ActionItem(i, ctrlCifras[i]!!.nombre, null))
            }
        }
    }

    /**
     * Action ids equal the index in getLigas(), and the list must be non-null because of the !!.
     */
    private fun addItemsOnLigas() {
        val ligaList = Utils.getDataManager(MainActivity.getInstance()).getLigas()!!
        quickAction = QuickAction(MainActivity.getInstance()!!, 1, 10)
        for (i in ligaList.indices) {
            val liga = ligaList[i]
            quickAction?.addActionItem(ActionItem(i, liga.nombre, null))
        }
    }

    /**
     * Ids are shifted by one so that 0 can mean all leagues. For example, three leagues get ids 1,
     * 2 and 3, and initMarcadores subtracts 1 to get indexes 0 to 2.
     */
    private fun addItemsOnMarcadores() {
        val ligaList = Utils.getDataManager(MainActivity.getInstance()).getLigas()!!
        val action = QuickAction(MainActivity.getInstance()!!, 1, 10)
        quickAction = action
        // Item 0 is "all leagues"; league items are shifted by one
        action.addActionItem(ActionItem(0, "Todos", null))
        for (i in ligaList.indices) {
            val liga = ligaList[i]
            quickAction?.addActionItem(ActionItem(i + 1, liga.nombre, null))
        }
    }

    private fun initCalendar() {
        addItemsOnLigas()

        btnFiltro?.setOnClickListener {
            quickAction?.show(it)
        }

        quickAction?.setOnActionItemClickListener(object : QuickAction.OnActionItemClickListener {
            override fun onItemClick(source: QuickAction?, pos: Int, actionId: Int) {
                // The list is read again at click time, so this depends on it having the same
                // order as when addItemsOnLigas built the items.
                val liga = Utils.getDataManager(MainActivity.getInstance()).getLigas()!![actionId]
                Utils.setCalendarFilter(liga)

                val sIdfp1 = liga.is3idfp()
                // A blank is3idfp on the league falls back to the idfp configured for "LigaMX".
                val idfp = if (Utilities.isNullorEmpty(sIdfp1)) Utils.getIdfp(MainActivity.getInstance(), "LigaMX") else sIdfp1
                InfoStats3.sendInfoStat(MainActivity.getInstance()!!, Utils.getModulo(MainActivity.getInstance(), "Calendario")!!, idfp, null, "1".equals(liga.libre, ignoreCase = true), null)

                quickActionId = actionId
                val frg = MainActivity.getInstance()!!.supportFragmentManager.findFragmentById(R.id.Main_frg_RDO)
                // A numeric tipo such as "2" becomes 2 and opens the tennis screen. A null or
                // non-numeric tipo becomes 0 and takes the else branch.
                val tipo = if (Utilities.isNumeric(liga.tipo)) liga.tipo!!.toInt() else 0
                // Branch 3 and the else branch behave the same way: a Reloadable fragment already
                // in Main_frg_RDO is reloaded, which lets it pick up the filter set above, and
                // anything else is replaced by a new CalendarioFragment.
                when (tipo) {
                    1 -> MainActivity.setMainFragment(Utils.bundleString(GolfMarcadorFragment(), "url", liga.url, "titulo_toolbar", liga.nombre, GolfMarcadorFragment.KEY_LIGA_ID, liga.id), "homeTertiary")
                    2 -> MainActivity.setMainFragment(Utils.bundleString(TenisMarcadorFragment(), "url", liga.url, "titulo_toolbar", liga.nombre), "homeTertiary")
                    3 -> if (frg is Reloadable) {
                        (frg as Reloadable).reload()
                    } else {
                        MainActivity.setMainFragment(Utils.bundleString(CalendarioFragment(), "titulo_toolbar", liga.nombre), "homeTertiary")
                    }
                    else -> if (frg is Reloadable) {
                        (frg as Reloadable).reload()
                    } else {
                        MainActivity.setMainFragment(Utils.bundleString(CalendarioFragment(), "titulo_toolbar", liga.nombre), "homeTertiary")
                    }
                }
            }
        })
    }

    /**
     * This can run on the main thread right away or from the download coroutine once
     * Utils.ctrlCifras has been filled.
     */
    internal fun initCifras() {
        addItemsOnCifras()

        btnFiltro?.setOnClickListener {
            quickAction?.show(it)
        }

        quickAction?.setOnActionItemClickListener(object : QuickAction.OnActionItemClickListener {

            override fun onItemClick(source: QuickAction?, pos: Int, actionId: Int) {
                MenuToolsAdapter.setActionText(MenuToolsAdapter.LIGA_DEFAULT, true)
                val ctrlCifras = Utils.ctrlCifras
                val control = ctrlCifras!![actionId]

                // A match is found when the clicked item's title equals LIGA_DEFAULT, ignoring
                // case. In that case the stats screen opens with the control's id and name, each
                // falling back to "FMF" when control is null, and the LigaMX idfp is used in place
                // of the control's.
                val idfp: String?
                if (MenuToolsAdapter.LIGA_DEFAULT.equals(source!!.getActionItem(actionId).title, ignoreCase = true)) {
                    val byDefaultId = control?.id ?: "FMF"
                    val byDefaultLiga = control?.nombre ?: "FMF"

                    MainActivity.setMainFragment(Utils.bundleString(EstadisticasFragment(), "Estadisticas_ligaid", byDefaultId, "titulo_toolbar", byDefaultLiga), "homeTertiary")
                    idfp = Utils.getIdfp(MainActivity.getInstance(), "LigaMX")
                } else {
                    idfp = control?.is3idfp
                    // Types 1 and 4 pass control.archivo as "url", while 7 passes control.nombre.
                    // Any other tipo opens no fragment, but the stat below is still sent.
                    when (control!!.tipo) {
                        // bundleInt is applied to the fragment that bundleString returns and adds
                        // tipo as an int argument alongside the string ones.
                        1, 4 -> MainActivity.setMainFragment(
                                Utils.bundleInt(
                                        Utils.bundleString(
                                                CifrasFutInterFragment(),
                                                "url", control.archivo, "CifrasInter_Seguimientos", control.urlSeguimientos,
                                                "CifrasInter_temporada", control.temporada, "CifrasInter_liga_id", control.id, "titulo_toolbar", control.nombre
                                        ),
                                        "tipo", control.tipo
                                ), "homeTertiary"
                        )
                        2 -> MainActivity.setMainFragment(Utils.bundleString(CifrasMLBFragment(), "titulo_toolbar", control.nombre), "homeTertiary")
                        3 -> MainActivity.setMainFragment(Utils.bundleString(CifrasNFLFragment(), "CifrasNFL_liga_id", control.id, "titulo_toolbar", control.nombre), "homeTertiary")
                        5 -> MainActivity.setMainFragment(Utils.bundleString(CifrasTenisFragment(), "titulo_toolbar", control.nombre), "homeTertiary")
                        6 -> MainActivity.setMainFragment(Utils.bundleString(CifrasF1Fragment(), "titulo_toolbar", control.nombre), "homeTertiary")
                        7 -> MainActivity.setMainFragment(
                                Utils.bundleInt(
                                        Utils.bundleString(
                                                CifrasFutInterFragment(),
                                                "url", control.nombre, "CifrasInter_Seguimientos", control.urlSeguimientos,
                                                "CifrasInter_temporada", control.temporada, "CifrasInter_liga_id", control.id, "titulo_toolbar", control.nombre
                                        ),
                                        "tipo", control.tipo
                                ), "homeTertiary"
                        )
                        8 -> MainActivity.setMainFragment(Utils.bundleString(CifrasNBAFragment(), "nbaf_ligaid", control.id, "titulo_toolbar", control.nombre), "homeTertiary")
                    }
                }

                // This runs after either branch, so every item click sends one stat.
                InfoStats3.sendInfoStat(MainActivity.getInstance()!!, Utils.getModulo(MainActivity.getInstance(), "Cifras")!!, idfp, null, ModuleManager.isModuleFree(9), null)
            }
        })
    }

    /**
     * Works like initCalendar, except that it adds an "all leagues" entry at id 0 and opens
     * MarcadoresFragment.
     */
    private fun initMarcadores() {
        addItemsOnMarcadores()
        btnFiltro?.setOnClickListener {
            quickAction?.show(it)
        }

        quickAction?.setOnActionItemClickListener(object : QuickAction.OnActionItemClickListener {
            override fun onItemClick(source: QuickAction?, pos: Int, actionId: Int) {
                val liga: Liga
                // Id 0 builds a local Liga without reading the list. Ids above 0 read index
                // actionId - 1, so id 2 picks the second league.
                if (actionId > 0)
                    liga = Utils.getDataManager(MainActivity.getInstance()).getLigas()!![actionId - 1]
                else {
                    liga = Liga("Todos", "%", "0", "0")
                }
                Utils.setMarcadorFilter(liga)

                val sIdfp2 = liga.is3idfp()
                val idfp = if (Utilities.isNullorEmpty(sIdfp2)) Utils.getIdfp(MainActivity.getInstance(), "LigaMX") else sIdfp2
                InfoStats3.sendInfoStat(MainActivity.getInstance()!!, Utils.getModulo(MainActivity.getInstance(), "Marcadores")!!, idfp, null, "1".equals(liga.libre, ignoreCase = true), null)

                quickActionId = actionId
                val frg = MainActivity.getInstance()!!.supportFragmentManager.findFragmentById(R.id.Main_frg_RDO)
                val tipo = if (Utilities.isNumeric(liga.tipo)) liga.tipo!!.toInt() else 0
                when (tipo) {
                    1 -> MainActivity.setMainFragment(Utils.bundleString(GolfMarcadorFragment(), "url", liga.url, "titulo_toolbar", liga.nombre, GolfMarcadorFragment.KEY_LIGA_ID, liga.id), "homeTertiary")
                    2 -> MainActivity.setMainFragment(Utils.bundleString(TenisMarcadorFragment(), "url", liga.url, "titulo_toolbar", liga.nombre), "homeTertiary")
                    // Unlike the calendar listener, a Reloadable CustomWebViewFragment is replaced
                    // with MarcadoresFragment rather than reloaded.
                    3 -> if (frg is Reloadable && frg !is CustomWebViewFragment) {
                        (frg as Reloadable).reload()
                    } else {
                        MainActivity.setMainFragment(Utils.bundleString(MarcadoresFragment(), "titulo_toolbar", liga.nombre), "homeTertiary")
                    }
                    else -> if (frg is Reloadable && frg !is CustomWebViewFragment) {
                        (frg as Reloadable).reload()
                    } else {
                        MainActivity.setMainFragment(Utils.bundleString(MarcadoresFragment(), "titulo_toolbar", liga.nombre), "homeTertiary")
                    }
                }
            }
        })
    }

    /**
     * title and origen must already be set, through newInstance, because the title text and the
     * mode are both read here.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_quick_action_header, container, false)
        btnFiltro = v.findViewById(R.id.btn_mas_deportes)
        val tvTitle = v.findViewById<TextView>(R.id.tv_liga)
        tvTitle.text = title

        when (origen) {
            QUICK_MARCADORES -> initMarcadores()
            // The download runs only when no control list is cached, and a cached list builds the
            // menu at once. A non-empty "cifras_liga_default" config value replaces LIGA_DEFAULT
            // before the download starts.
            QUICK_CIFRAS -> if (Utilities.isNullorEmptyList(Utils.ctrlCifras)) {
                if (!Utilities.isNullorEmpty(Utils.getDataManager(v.context).getConfig("cifras_liga_default"))) {
                    MenuToolsAdapter.LIGA_DEFAULT = Utils.getDataManager(v.context).getConfig("cifras_liga_default")
                }
                // Download the stats control list in the background, then build the menu on the main thread
                cifrasJob = CoroutineScope(Dispatchers.IO).launch {
                    // CtrlCifrasContentHandler adds parsed controls to this list as
                    // downloadSyncXML parses the XML from the "url_controlcifrasv21" config URL.
                    val ctrlCifras = ArrayList<CControl>()
                    Net.downloadSyncXML(Utils.getDataManager(v.context).getConfig("url_controlcifrasv21"), Xml.Encoding.UTF_8, CtrlCifrasContentHandler(ctrlCifras))
                    // The list is stored before initCifras runs because addItemsOnCifras reads it
                    // back through Utils.ctrlCifras.
                    Utils.setCtrlCifras(v.context, ctrlCifras)
                    // initCifras touches btnFiltro and the popup, so it is switched to the main
                    // thread.
                    withContext(Dispatchers.Main) {
                        initCifras()
                    }
                }
            } else {
                initCifras()
            }
            QUICK_CALENDAR -> initCalendar()
        }
        return v
    }

    /**
     * Cancelling the job makes withContext throw instead of running initCifras after the view is
     * gone. A blocking download already in progress still runs to its end first.
     */
    override fun onDestroyView() {
        cifrasJob?.cancel()
        cifrasJob = null
        super.onDestroyView()
    }

    companion object {
        const val KEY_ORIGEN = "oirgen"
        const val QUICK_MARCADORES = 0
        const val QUICK_CIFRAS = 1
        const val QUICK_CALENDAR = 2
        const val KEY_TITULO_TOOLBAR = "titulo_toolbar"

        /**
         * Writes origen and title straight into fields that onCreateView reads. An origen other
         * than the three QUICK_ constants gives a header with no menu.
         */
        @JvmStatic
        fun newInstance(origen: Int, titulo: String): QuickActionFragment {
            val fragment = QuickActionFragment()
            fragment.origen = origen
            fragment.title = titulo
            return fragment
        }

        /**
         * Replaces whatever fragment is in quick_action_header with a new header. commit() only
         * schedules the transaction, so the new view is created later.
         */
        @JvmStatic
        fun replaceQuickActionFragment(fm: FragmentManager, origen: Int, toolbarTitle: String) {
            val frgQuickAction = QuickActionFragment.newInstance(origen, toolbarTitle)
            val transaction = fm.beginTransaction()
            transaction.replace(R.id.quick_action_header, frgQuickAction)
            transaction.commit()
        }
    }
}
