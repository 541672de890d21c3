/*
 * Shows tennis statistics in three tabs (champions, calendar, ranking), each filtered to one of
 * two leagues, "ATP" or "WTA". On the first view creation it downloads an XML feed whose content
 * handler fills three lists held by the fragment. onXMLReady then inserts separator rows into the
 * events, reveals the list and builds the adapter for the current tab. Every button goes through
 * one click listener that updates the highlighting and rebuilds the adapter from freshly filtered
 * copies. The selected tab and league are saved and restored across recreation.
 */
package com.tallevel.cancha.fragments

import android.os.Bundle
import android.util.Xml
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ListView
import androidx.core.content.ContextCompat
import com.tallevel.cancha.R
import com.tallevel.cancha.adapters.CifrasTenisCalendarAdapter
import com.tallevel.cancha.adapters.CifrasTenisCampeonesAdapter
import com.tallevel.cancha.adapters.CifrasTenisRankingAdapter
import com.tallevel.cancha.objects.TenisCampeon
import com.tallevel.cancha.objects.TenisEvento
import com.tallevel.cancha.objects.TenisJugador
import com.tallevel.cancha.parsers.CifrasTenisContentHandler
import com.tallevel.cancha.utils.Utils
import com.tallevel.grdroid.cierre.CierreApp
import com.tallevel.grdroid.cierre.paywall.CierreFragment
import com.tallevel.grdroid.cierre.paywall.CloseBehavior
import com.tallevel.grdroid.conexion.Net
import com.tallevel.grdroid.interfaces.DownloadListener
import com.tallevel.grdroid.utilerias.Utilities

class CifrasTenisFragment : CierreFragment(), DownloadListener {

    /**
     * The three lists are filled by CifrasTenisContentHandler during the download and kept by this
     * instance; adapters only ever receive new filtered lists built from them.
     */
    private val campeones = ArrayList<TenisCampeon>()
    private val eventos = ArrayList<TenisEvento>()
    private val jugadores = ArrayList<TenisJugador>()

    private var adapter: BaseAdapter? = null
    /**
     * Indexed by the OPT_ constants in BUTTON_IDS order; an entry stays null when its id is not
     * found in the layout.
     */
    private var options: Array<Button?>? = null
    /**
     * League flag: false shows ATP entries, true shows WTA entries.
     */
    private var isWTA = false
    private var tabSelected: Int = OPT_CAMPEONES
    private var toolbarTitle: String? = ""
    private var cSelected: Int = 0
    private var cUnselected: Int = 0
    private var cTxtUnselected: Int = 0
    private var cTxtSelected: Int = 0

    override fun getCloseBehavior(): CloseBehavior {
        return CloseBehavior.build(2)
    }

    override fun trialContentId(): String? {
        return null
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        val view = inflater.inflate(R.layout.fragment_cifras_tenis, container, false)
        val ctx = inflater.context
        cTxtUnselected = ContextCompat.getColor(ctx, R.color.Statistic_txt_botonesOff)
        cTxtSelected = ContextCompat.getColor(ctx, R.color.Statistic_txt_botonesOn)
        cUnselected = ContextCompat.getColor(ctx, R.color.Statistic_fondo_BtnsOff)
        cSelected = ContextCompat.getColor(ctx, R.color.Statistic_fondo_BtnsOn)

        if (arguments != null)
            toolbarTitle = requireArguments().getString("titulo_toolbar")
        QuickActionFragment.replaceQuickActionFragment(
            parentFragmentManager,
            1,
            toolbarTitle!!
        )

        // Restores the values written by onSaveInstanceState.
        if (savedInstanceState != null) {
            tabSelected = savedInstanceState.getInt(KEY_SELECTED)
            isWTA = savedInstanceState.getBoolean(KEY_SUBSELECTED)
        }

        getButtons(view)
        // Only the league button is highlighted here. The tab button is highlighted in onXMLReady
        // once the data has arrived, or below when it was already loaded.
        setSelected(if (isWTA) OPT_WTA else OPT_ATP)
        // An empty champions list counts as "not loaded": the list is hidden and the download
        // starts, ending in onXMLReady on this listener.
        if (Utilities.isNullorEmptyList(campeones)) {
            view.findViewById<View>(R.id.CifrasTenis_lstmain).visibility = View.GONE
            Net.downloadXML(
                Utils.getDataManager(inflater.context).getConfig("url_cifrasTenis"),
                Xml.Encoding.UTF_8,
                CifrasTenisContentHandler(eventos, campeones, jugadores), this
            )
        } else {
            // Data is already present, so the fragment skips the download. changeView is posted
            // because it reads the fragment's view, which is still null until onCreateView
            // returns.
            view.findViewById<View>(R.id.CifrasTenis_pro_main).visibility = View.GONE
            setSelected(tabSelected)
            view.post { changeView(tabSelected) }
        }
        createWebviewCierre(view, true)
        return view
    }

    override fun onResume() {
        checkCierre(CierreApp.getStatusNav(context))
        super.onResume()
    }

    /**
     * Does nothing if the view was destroyed before the download finished. addSeparators must run
     * before changeView so the calendar adapter sees the separator rows.
     */
    override fun onXMLReady(success: Boolean) {
        val root = view
        if (root != null) {
            addSeparators()
            root.findViewById<View>(R.id.CifrasTenis_pro_main).visibility = View.GONE
            root.findViewById<View>(R.id.CifrasTenis_lstmain).visibility = View.VISIBLE
            setSelected(tabSelected)
            changeView(tabSelected)
        }
    }

    override fun onImagesReady() {}

    /**
     * Builds a new adapter for the given tab and current league. The controls container is cleared
     * first so the ranking header is not added twice when switching tabs; only the ranking tab
     * puts a header there.
     */
    private fun changeView(selected: Int) {
        val view = view
        if (view != null) {

            view.findViewById<ViewGroup>(R.id.CifrasTenis_lyt_controls).removeAllViews()
            when (selected) {
                OPT_CAMPEONES -> {
                    adapter = CifrasTenisCampeonesAdapter(requireActivity(), getCampeones())
                }
                OPT_CALENDARIO -> {
                    adapter = CifrasTenisCalendarAdapter(requireActivity(), getEventos())
                }
                OPT_RANKING -> {
                    adapter = CifrasTenisRankingAdapter(requireActivity(), getJugadores())
                    val headerLayout =
                        view.findViewById<ViewGroup>(R.id.CifrasTenis_lyt_controls)
                    val headerView = requireActivity().layoutInflater
                        .inflate(R.layout.header_cifras_tenis, headerLayout, false)
                    headerLayout.addView(headerView)
                }
            }
            val listView = view.findViewById<ListView>(R.id.CifrasTenis_lstmain)
            listView.adapter = adapter
            // Stored here so a later league click can rebuild the same tab.
            tabSelected = selected
        }
    }

    /**
     * Each found button gets cListener, which reads the option number from the button's tag.
     */
    private fun getButtons(view: View) {
        options = arrayOfNulls<Button>(BUTTON_IDS.size)
        for (i in options!!.indices) {
            options!![i] = view.findViewById(BUTTON_IDS[i])
            if (options!![i] != null)
                options!![i]!!.setOnClickListener(cListener)
        }
    }

    // Tab options (0..2) and league options (3..) are highlighted independently
    private fun setSelected(selected: Int) {
        // Tab options recolor only buttons 0..2; league options recolor buttons 3 to the end. For
        // example, selected 4 gives range 3..4, button 4 highlighted, button 3 plain, and isWTA
        // true.
        var begin = 0
        var end = OPT_ATP
        // A league option sets the flag (4 gives true, 3 gives false); a tab option leaves it
        // unchanged.
        isWTA = selected == OPT_WTA || selected != OPT_ATP && isWTA
        if (selected >= OPT_ATP) {
            begin = OPT_ATP
            end = options!!.size
        }
        var current: Button?

        for (i in begin until end) {
            current = options!![i]
            current?.setBackgroundColor(if (i == selected) cSelected else cUnselected)
            current?.setTextColor(if (i == selected) cTxtSelected else cTxtUnselected)
        }
    }

    /**
     * The tag must parse as a number equal to an OPT_ constant. A tab click shows that tab; a
     * league click rebuilds the current tab with the new league.
     */
    private val cListener = View.OnClickListener { v ->
        val o = v.tag.toString().toByte().toInt()
        setSelected(o)
        changeView(if (o < OPT_ATP) o else tabSelected)
    }

    /**
     * Inserts a separator before each run of events whose titulo matches case-insensitively.
     * Inserting at i moves the event to i+1; i++ then reaches it, and its title now equals s, so
     * no second separator is added. For titles A, A, B the result is sepA, A, A, sepB, B.
     */
    private fun addSeparators() {
        var s: String? = ""
        var x: TenisEvento
        var i = 0
        while (i < eventos.size) {
            if (!eventos[i].titulo.equals(s, ignoreCase = true)) {
                s = eventos[i].titulo
                x = TenisEvento()
                x.isSeparator = true
                x.titulo = s
                // The separator copies the league so getEventos keeps it with its league's events.
                x.liga = eventos[i].liga
                eventos.add(i, x)
            }
            i++
        }
    }

    /**
     * Returns a new list with only the events of the current league; entries with a null liga
     * never match.
     */
    private fun getEventos(): List<TenisEvento> {
        val cEventos: MutableList<TenisEvento> = ArrayList()
        val liga = if (isWTA) "WTA" else "ATP"
        var x: TenisEvento
        val size = eventos.size
        for (i in 0 until size) {
            x = eventos[i]
            if (liga.equals(x.liga, ignoreCase = true)) cEventos.add(x)
        }
        return cEventos
    }

    /**
     * Same league filter as getEventos, applied to the ranking players.
     */
    private fun getJugadores(): List<TenisJugador> {
        val cEventos: MutableList<TenisJugador> = ArrayList()
        val liga = if (isWTA) "WTA" else "ATP"
        var x: TenisJugador
        val size = jugadores.size
        for (i in 0 until size) {
            x = jugadores[i]
            if (liga.equals(x.liga, ignoreCase = true)) cEventos.add(x)
        }
        return cEventos
    }

    /**
     * Same league filter, applied to the champions.
     */
    private fun getCampeones(): List<TenisCampeon> {
        val cCapmpeones: MutableList<TenisCampeon> = ArrayList()
        val liga = if (isWTA) "WTA" else "ATP"
        var x: TenisCampeon
        val size = campeones.size
        for (i in 0 until size) {
            x = campeones[i]
            if (liga.equals(x.liga, ignoreCase = true)) cCapmpeones.add(x)
        }
        return cCapmpeones
    }

    override fun onSaveInstanceState(outstate: Bundle) {
        outstate.putString("titulo_toolbar", toolbarTitle)
        outstate.putInt(KEY_SELECTED, tabSelected)
        outstate.putBoolean(KEY_SUBSELECTED, isWTA)
        super.onSaveInstanceState(outstate)
    }

    companion object {
        /**
         * Positions in BUTTON_IDS and options; 0..2 are tabs and 3..4 are leagues, a split that
         * setSelected and cListener rely on.
         */
        private const val OPT_CAMPEONES = 0
        private const val OPT_CALENDARIO = 1
        private const val OPT_RANKING = 2
        private const val OPT_ATP = 3
        private const val OPT_WTA = 4

        private const val KEY_SELECTED = "tabSelected"
        private const val KEY_SUBSELECTED = "subTabSelected"
        /**
         * The order must match the OPT_ constants, because the array index is the option number.
         */
        private val BUTTON_IDS = intArrayOf(
            R.id.CifrasTenis_btn_Campeones, R.id.CifrasTenis_btn_Calendario, R.id.CifrasTenis_btn_Ranking,
            R.id.CifrasTenis_btn_LigaL, R.id.CifrasTenis_btn_LigaR
        )
    }
}
