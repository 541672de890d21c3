/*
 * Shows Formula 1 figures in three tabs (results, calendar, championships), and splits the
 * championship tab into driver and constructor sub-tabs. When no adapter exists yet, it downloads
 * a configured XML feed through Net.downloadXML. The content handler fills the shared lists
 * eventos, campeones and resultados and the titulo builder. onXMLReady then hides the progress
 * view and calls changeView for the current tab. changeView builds a new header row and a new
 * adapter over those lists on every tab change, and setSelected recolors one button row. Button
 * indices equal the OPT constants, so clicks, saved state and coloring all use the same numbers.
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
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible

import com.tallevel.cancha.R
import com.tallevel.cancha.adapters.CifrasF1CalendarioAdapter
import com.tallevel.cancha.adapters.CifrasF1CampeonesAdapter
import com.tallevel.cancha.adapters.CifrasF1ResultadosAdapter
import com.tallevel.cancha.objects.F1Campeon
import com.tallevel.cancha.objects.F1Evento
import com.tallevel.cancha.objects.F1Resultado
import com.tallevel.cancha.parsers.CifrasF1ContentHandler
import com.tallevel.cancha.utils.Utils
import com.tallevel.grdroid.cierre.CierreApp
import com.tallevel.grdroid.cierre.paywall.CierreFragment
import com.tallevel.grdroid.cierre.paywall.CloseBehavior
import com.tallevel.grdroid.conexion.Net
import com.tallevel.grdroid.imagenes.ImageDownloader
import com.tallevel.grdroid.interfaces.DownloadListener
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.utilerias.Utilities

class CifrasF1Fragment : CierreFragment(), DownloadListener {
    private var toolbarTitle: String? = ""
    private val titulo = StringBuilder()
    private val eventos = mutableListOf<F1Evento>()
    private val campeones = mutableListOf<F1Campeon>()
    private val resultados = mutableListOf<F1Resultado>()
    /**
     * True when the championship tab lists constructors. It is changed by setSelected or restored
     * from state under KEY_SUBSELECTED.
     */
    private var isConstructor = false
    private var tabSelected = 0
    /**
     * Stays null until changeView first runs. onCreateView takes a non-null value as the signal to
     * skip the download and rebuild the list from the lists already filled.
     */
    private var adapter: BaseAdapter? = null
    private var cTxtUnselected = 0
    private var cTxtSelected = 0
    private var cUnselected = 0
    private var cSelected = 0
    /**
     * Indexed by the OPT constants: slots 0 to 2 are the main tabs, and 3 and 4 are the driver and
     * constructor sub-tabs. A slot is null when the layout has no view with that id.
     */
    private lateinit var options: Array<Button?>

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val v = inflater.inflate(R.layout.fragment_cifras_f1, container, false)
        if (arguments != null) {
            // With arguments present but no titulo_toolbar key this becomes null, and the !! on
            // the next line throws. With no arguments at all, the empty default is passed.
            toolbarTitle = requireArguments().getString("titulo_toolbar")
        }
        QuickActionFragment.replaceQuickActionFragment(parentFragmentManager, 1, toolbarTitle!!)
        if (savedInstanceState != null) {
            tabSelected = savedInstanceState.getInt(KEY_SELECTED)
            isConstructor = savedInstanceState.getBoolean(KEY_SUBSELECTED)
        }
        inflater.context.also { ctx ->
            cTxtUnselected = ContextCompat.getColor(ctx, R.color.Statistic_txt_botonesOff)
            cTxtSelected = ContextCompat.getColor(ctx, R.color.Statistic_txt_botonesOn)
            cUnselected = ContextCompat.getColor(ctx, R.color.Statistic_fondo_BtnsOff)
            cSelected = ContextCompat.getColor(ctx, R.color.Statistic_fondo_BtnsOn)
        }
        getButtons(v)
        // Colors only the sub-tab pair here; the main-tab row is colored in onXMLReady.
        setSelected(if (isConstructor) OPT_CONSTRUCTORES else OPT_PILOTOS)
        if (adapter == null) {
            val xml = Utils.getDataManager(inflater.context).getConfig("url_cifrasF1")
            // The handler appends into the same lists the adapters later read, and this fragment
            // receives onXMLReady when parsing ends.
            Net.downloadXML(
                xml,
                Xml.Encoding.UTF_8,
                CifrasF1ContentHandler(eventos, campeones, resultados, titulo),
                this
            )
        } else {
            // The data is already parsed, so the progress view is hidden and the saved tab is
            // rebuilt right away.
            v.findViewById<View>(R.id.CifrasF1_pro_main).isVisible = false
            v.findViewById<View?>(R.id.CifrasF1_lst_main).isVisible = true
            changeView(v, tabSelected)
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
        outState.putInt(KEY_SELECTED, tabSelected)
        outState.putBoolean(KEY_SUBSELECTED, isConstructor)
        super.onSaveInstanceState(outState)
    }

    /**
     * Each call first clears the controls container and hides the sub-tabs, so only the chosen
     * tab's header is shown. It then installs a fresh adapter on the list. A type outside 0 to 2
     * leaves the previous adapter in place with an empty header.
     */
    private fun changeView(v: View?, type: Int) {
        v?.also {
            tabSelected = type
            val container = it.findViewById<ViewGroup>(R.id.CifrasF1_lyt_controls)
            container.removeAllViews()
            it.findViewById<View>(R.id.CifrasF1_lyt_subtabs).isGone = true
            when(type) {
                OPT_RESULTADOS -> {
                    val header = requireActivity().layoutInflater.inflate(R.layout.listelement_separatortv, container, false)
                    val tv = header.findViewById<TextView>(R.id.Simpleseparatortv_txt_name)
                    // titulo is filled by the content handler during parsing.
                    tv.text = titulo.toString()
                    container.addView(header)
                    adapter = CifrasF1ResultadosAdapter(requireActivity(), resultados)
                    // Receives the same items as the new adapter, plus the adapter itself; the
                    // championship branch creates no such downloader.
                    ImageDownloader(
                        context,
                        resultados.toTypedArray(),
                        adapter
                    )
                }
                OPT_CALENDARIO -> {
                    val header = requireActivity().layoutInflater.inflate(R.layout.header_cifrasf1_calendario, container, false)
                    container.addView(header)
                    adapter = CifrasF1CalendarioAdapter(requireActivity(), eventos)

                    ImageDownloader(
                        context,
                        eventos.toTypedArray(),
                        adapter
                    )
                }
                OPT_CAMPEONATOS -> {
                    val header = requireActivity().layoutInflater.inflate(if (isConstructor) R.layout.header_cifrasf1_constructores else R.layout.header_cifrasf1_pilotos, container, false)
                    container.addView(header)
                    it.findViewById<View>(R.id.CifrasF1_lyt_subtabs).isGone = false
                    // getCampeones returns a new filtered list, so campeones itself is never
                    // trimmed.
                    adapter = CifrasF1CampeonesAdapter(requireActivity(), getCampeones(),
                        isConstructor)
                }
            }
            val listView = it.findViewById<ListView>(R.id.CifrasF1_lst_main)
            listView.setAdapter(adapter)
        }
    }

    /**
     * Splits campeones by whether piloto is null or empty: empty ones are constructor entries, the
     * rest are driver entries. With three entries whose piloto values are a name, null and a name,
     * the constructor view gets the one with null and the driver view the other two.
     */
    private fun getCampeones():List<F1Campeon> {
        val tmpCampeones = mutableListOf<F1Campeon>()
        for(i in campeones.indices){
            if(isConstructor) {
                if(Utilities.isNullorEmpty(campeones[i].piloto)){
                    tmpCampeones.add(campeones[i])
                }
            } else {
                if(!Utilities.isNullorEmpty(campeones[i].piloto)) {
                    tmpCampeones.add(campeones[i])
                }
            }
        }
        return tmpCampeones
    }

    private fun getButtons(v: View){
        options = arrayOfNulls(BUTTON_IDS.size)
        for (i in BUTTON_IDS.indices){
            options[i] = v.findViewById(BUTTON_IDS[i])
            options[i]?.setOnClickListener(cListener)
        }
    }

    // Sub-tab buttons (pilotos/constructores) keep the current main tab
    private val cListener = View.OnClickListener {
        // toByte throws NumberFormatException when the tag is not a number in byte range.
        val type = it.tag.toString().toByte().toInt()
        setSelected(type)
        changeView(view, if(type>=OPT_PILOTOS) tabSelected else type)
    }

    private fun setSelected(type: Int){
        // Only sub-tab types change isConstructor: 4 sets it true and 3 sets it false. A main-tab
        // type leaves it as it was.
        if(type>= OPT_PILOTOS) isConstructor = type == OPT_CONSTRUCTORES || ((type != OPT_PILOTOS) && isConstructor)
        // Recolors just one row: a sub-tab type walks indices 3 up to options.size, and a main-tab
        // type walks 0 to 2. For type 1, buttons 0 and 2 get the unselected colors and button 1
        // the selected ones, while the sub-tabs keep theirs.
        val firstIdx = if(type >= OPT_PILOTOS) OPT_PILOTOS else OPT_RESULTADOS
        val lastIdx = if(type >= OPT_PILOTOS) options.size else OPT_PILOTOS
        var button: Button?
        for(i in firstIdx until lastIdx){
            button = options[i]
            button?.setBackgroundColor(if (i == type) cSelected else cUnselected)
            button = options[i]
            button?.setTextColor(if (i == type) cTxtSelected else cTxtUnselected)
        }
    }

    /**
     * view is null once the fragment's view is gone, and then nothing is shown. Otherwise the
     * progress view is hidden and the current tab is built from whatever the lists now hold,
     * whatever success is.
     */
    override fun onXMLReady(success: Boolean) {
        if (resultados.isNotEmpty()) {
            Log.d("xxxxx", "Variables ${resultados.size} ${resultados[0]} ${resultados[0].etapas?.size}")
        }
        view?.also {
            it.findViewById<View>(R.id.CifrasF1_pro_main).isVisible = false
            it.findViewById<View?>(R.id.CifrasF1_lst_main).isVisible = true
            setSelected(tabSelected)
            changeView(it, tabSelected)
        }
    }

    override fun onImagesReady() {
    }
    companion object {
        /**
         * These values are also indices into BUTTON_IDS and options, and setSelected treats
         * anything from OPT_PILOTOS up as a sub-tab.
         */
        private const val OPT_RESULTADOS = 0
        private const val OPT_CALENDARIO = 1
        private const val OPT_CAMPEONATOS = 2
        private const val OPT_PILOTOS = 3
        private const val OPT_CONSTRUCTORES = 4
        private const val KEY_SELECTED = "tabSelected"
        private const val KEY_SUBSELECTED = "subTabSelected"
        private val BUTTON_IDS = intArrayOf(
            R.id.CifrasF1_btn_Resultados, R.id.CifrasF1_btn_Calendario,
            R.id.CifrasF1_btn_Campeonatos, R.id.CifrasF1_btn_LigaL,R.id.CifrasF1_btn_LigaR )
    }

    override fun trialContentId(): String? {
        return null
    }
}
