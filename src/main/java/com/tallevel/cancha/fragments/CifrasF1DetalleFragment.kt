/*
 * Shows the detail of one F1 result as six tabs: three qualifying stages, grid, race and circuit.
 * Each of the five stage tabs fills one ListView with the result's stage entries whose stage name
 * matches that tab, and the circuit tab swaps the list for a scroll view of circuit data.
 * `newInstance` sets the fields directly, `onCreateView` hands them to a view model and reads them
 * back, and the selected tab is stored in the view model on every change. Buttons for stages with
 * no entries are hidden before the first tab is drawn.
 */
package com.tallevel.cancha.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import com.tallevel.cancha.R
import com.tallevel.cancha.adapters.CifrasF1CarreraAdapter
import com.tallevel.cancha.objects.F1Campeon
import com.tallevel.cancha.objects.F1Circuito
import com.tallevel.cancha.objects.F1Resultado
import com.tallevel.cancha.viewmodels.CifrasF1DetalleFragmentViewModel
import com.tallevel.grdroid.utilerias.Utilities

class CifrasF1DetalleFragment : Fragment (){
    //region Constants
    companion object
    {
        //region Constants
        private const val ETP_PRIMERA = "primera"
        private const val ETP_SEGUNDA = "segunda"
        private const val ETP_TERCERA = "tercera"
        private const val ETP_PARRILLA = "parrilla"
        private const val ETP_CARRERA = "carrera"

        // Each value is both an index into `BUTTON_IDS`/`options` and the number read from that
        // button's tag, so the order here must match the order in `BUTTON_IDS` and the `when`
        // cases in `changeView`.
        private const val OPT_1A = 0
        private const val OPT_2A = 1
        private const val OPT_3A = 2
        private const val OPT_PARRILLA = 3
        private const val OPT_CARRERA = 4
        private const val OPT_CIRCUITO = 5

        private val BUTTON_IDS = intArrayOf(
            R.id.CifrasF1D_btn_calif1,
            R.id.CifrasF1D_btn_calif2,
            R.id.CifrasF1D_btn_calif3,
            R.id.CifrasF1D_btn_parrilla,
            R.id.CifrasF1D_btn_carrera,
            R.id.CifrasF1D_btn_circuito
        )
        //endregion
        fun newInstance(resultado: F1Resultado?, title: String?): CifrasF1DetalleFragment {
            // Values go straight into fields rather than an arguments Bundle; `initViewModel`
            // passes them to the view model factory.
            val nFragment = CifrasF1DetalleFragment()
            nFragment.toolbarTitle = title
            nFragment.resultado = resultado
            return nFragment
        }
    }
    //endregion

    //region Members
    private var viewModel: CifrasF1DetalleFragmentViewModel? = null

    private var resultado: F1Resultado? = null

    /**
     * Must be non-null by the time `onCreateView` runs, where it is unwrapped with `!!`.
     */
    private var toolbarTitle: String? = ""

    private lateinit var options: Array<Button?>

    /**
     * Holds an `OPT_` value; it comes from the view model and may be moved to the first visible
     * button by `getButtons`.
     */
    private var tabSelected: Int = 0

    private var adapter: BaseAdapter? = null

    /**
     * The four colours are resolved in `onCreateView` before `setSelected` first uses them.
     */
    private var cTxtUnselected = 0

    private var cTxtSelected = 0

    private var cUnselected = 0

    private var cSelected = 0

    /**
     * Must be built by `setcListener` before `getButtons`, which attaches it to every button.
     */
    private var cListener: View.OnClickListener? = null
    //endregion

    //region Overrides

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val nView = inflater.inflate(R.layout.fragment_cifras_f1detalle, container, false)
        // `restoreData` unwraps `viewModel` with `!!`, so the view model must be created first.
        initViewModel()
        restoreData()
        setcListener()
        QuickActionFragment.replaceQuickActionFragment(
            parentFragmentManager,
            1,
            toolbarTitle!!
        )
        cTxtUnselected = ContextCompat.getColor(inflater.context, R.color.Statistic_txt_botonesOff)
        cTxtSelected = ContextCompat.getColor(inflater.context, R.color.Statistic_txt_botonesOn)

        cUnselected = ContextCompat.getColor(inflater.context, R.color.Statistic_fondo_BtnsOff)
        cSelected = ContextCompat.getColor(inflater.context, R.color.Statistic_fondo_BtnsOn)

        // `getButtons` may change `tabSelected`, so `setSelected` and `changeView` must run after
        // it.
        getButtons(nView)
        setSelected(tabSelected)
        changeView(nView, tabSelected)
        return nView
    }

    override fun onStart() {
        super.onStart()
        val activity: FragmentActivity? = activity
        // With no result, every stage button has been hidden and the fragment removes itself by
        // popping the back stack.
        if (resultado == null && activity != null) {
            activity.supportFragmentManager.popBackStack()
        }
    }
    //endregion

    //region Private Helpers
    private fun initViewModel() {
        viewModel = ViewModelProvider(
            this,
            CifrasF1DetalleFragmentViewModel.Factory(resultado, toolbarTitle)
        )[CifrasF1DetalleFragmentViewModel::class.java]

    }

    private fun restoreData() {
        viewModel!!.apply {
            // Inside `apply` the view model is the innermost receiver, so the right-hand names
            // read its properties and the qualified names write the fragment's fields.
            this@CifrasF1DetalleFragment.resultado = resultado
            this@CifrasF1DetalleFragment.toolbarTitle = toolbarTitle
            tabSelected = selectedTab
        }
    }

    /**
     * Returns a new list of stage entries whose `etapa` matches case-insensitively, e.g. an entry
     * with "Carrera" matches `ETP_CARRERA`; null stage, no result or an empty stage list give an
     * empty list.
     */
    private fun getEtapa(etapa: String?): List<F1Campeon> {
        val lstEtapas: MutableList<F1Campeon> = ArrayList()
        if (etapa == null || resultado == null || Utilities.isNullorEmptyList(resultado!!.etapas)) {
            return lstEtapas
        }
        for (i in resultado!!.etapas!!.indices) {
            val item = resultado!!.etapas!![i]
            if (etapa.equals(item.etapa, ignoreCase = true)) {
                lstEtapas.add(item)
            }
        }
        return lstEtapas
    }

    private fun getButtons(v: View) {
        options = arrayOfNulls(BUTTON_IDS.size)
        val n = options.size
        for (i in 0 until n) {
            options[i] = v.findViewById(BUTTON_IDS[i])
            when (BUTTON_IDS[i]) {
                R.id.CifrasF1D_btn_calif1 -> if (getEtapa(ETP_PRIMERA).isEmpty()) {
                    options[i]?.visibility = View.GONE
                }
                R.id.CifrasF1D_btn_calif2 -> if (getEtapa(ETP_SEGUNDA).isEmpty()) {
                    options[i]?.visibility = View.GONE
                }
                R.id.CifrasF1D_btn_calif3 -> if (getEtapa(ETP_TERCERA).isEmpty()) {
                    options[i]?.visibility = View.GONE
                }
                R.id.CifrasF1D_btn_parrilla -> if (getEtapa(ETP_PARRILLA).isEmpty()) {
                    options[i]?.visibility = View.GONE
                }
                R.id.CifrasF1D_btn_carrera -> if (getEtapa(ETP_CARRERA).isEmpty()) {
                    options[i]?.visibility = View.GONE
                }
            }
            options[i]?.setOnClickListener(cListener)
        }
        // If the saved tab's button is hidden or the index is out of range, the loop picks the tag
        // of the first visible button. For example, with no "primera" entries and tab 0 saved, the
        // first button is gone, and if the second is visible its tag 1 becomes the tab. After the
        // first match, `encontrado` stops further changes.
        var encontrado = options.getOrNull(tabSelected)?.visibility == View.VISIBLE
        for (btn in options) {
            if (btn != null && btn.getVisibility() == View.VISIBLE && !encontrado) {
                tabSelected = btn.tag.toString().toInt()
                encontrado = true
            }
        }
    }

    private fun setcListener() {
        cListener = View.OnClickListener { v ->
            val nAction = v.tag.toString().toInt()
            setSelected(nAction)
            // `view` is the fragment's root view, which can be null; `changeView` then does
            // nothing.
            changeView(view, nAction)
        }
    }

    /**
     * Highlights only the button at index `type` and resets all others, hidden ones included.
     */
    private fun setSelected(type: Int) {
        val n = options.size
        for (i in 0 until n) {
            options[i]?.setBackgroundColor(if (i == type) cSelected else cUnselected)
            options[i]?.setTextColor(if (i == type) cTxtSelected else cTxtUnselected)
        }
    }

    private fun changeView(v: View?, type: Int) {
        if (v == null) return
        tabSelected = type
        // Saved in the view model so `restoreData` brings this tab back when the view is created
        // again.
        viewModel?.selectedTab = type
        when (type) {
            OPT_1A -> adapter = CifrasF1CarreraAdapter(requireActivity(), getEtapa(ETP_PRIMERA))
            OPT_2A -> adapter = CifrasF1CarreraAdapter(requireActivity(), getEtapa(ETP_SEGUNDA))
            OPT_3A -> adapter = CifrasF1CarreraAdapter(requireActivity(), getEtapa(ETP_TERCERA))
            OPT_PARRILLA -> adapter = CifrasF1CarreraAdapter(
                requireActivity(),
                getEtapa(ETP_PARRILLA)
            )
            OPT_CARRERA -> adapter = CifrasF1CarreraAdapter(requireActivity(), getEtapa(ETP_CARRERA))
            // A null adapter makes the code below hide the list and controls and show the circuit
            // scroll view.
            OPT_CIRCUITO -> {
                adapter = null
                showCircuit(v)
            }
        }
        val view: ListView = v.findViewById(R.id.CifrasF1D_lst_main)
        view.adapter = adapter
        // A `type` matching no case leaves the previous adapter, so the visibility follows
        // whatever was shown before.
        val mostrarListView = adapter != null
        view.visibility = if (mostrarListView) View.VISIBLE else View.GONE
        v.findViewById<View?>(R.id.CifrasF1D_lyt_controls).visibility =
            if (mostrarListView) View.VISIBLE else View.GONE
        v.findViewById<View?>(R.id.CifrasF1D_scv_circuito).visibility =
            if (mostrarListView) View.GONE else View.VISIBLE
    }

    private fun showCircuit(v: View) {
        // Without circuit data the text and image views keep what the layout already holds.
        if (resultado != null && resultado!!.circuito != null) {
            val nCir: F1Circuito = resultado!!.circuito!!
            val txtCiudad = v.findViewById<TextView>(R.id.CifrasF1D_txt_ciudad)
            val txtFecha = v.findViewById<TextView>(R.id.CifrasF1D_txt_fecha)
            val txtVueltas = v.findViewById<TextView>(R.id.CifrasF1D_txt_vueltas)
            val txtDistCircuito = v.findViewById<TextView>(R.id.CifrasF1D_txt_distcircuito)
            val txtDistCarrera = v.findViewById<TextView>(R.id.CifrasF1D_txt_distcarrera)
            val txtRecord = v.findViewById<TextView>(R.id.CifrasF1D_txt_record)
            txtCiudad.text = nCir.ciudad
            txtFecha.text = nCir.fecha
            txtVueltas.text = nCir.vuel
            txtDistCircuito.text = nCir.dist
            txtDistCarrera.text = nCir.distcar
            txtRecord.text = nCir.record
            // The image is loaded only when a URL is present; the other arguments pass through to
            // `Utilities.loadImage` unchanged.
            if (nCir.thumbnailUrl != null) Utilities.loadImage(
                v.findViewById<ImageView>(R.id.CifrasF1D_img_circuito),
                nCir.thumbnailUrl, "0", 0, 0, false
            )
        }
    }
    //endregion
}
