/*
 * Lists the teams of one league alert in a RecyclerView and reacts to taps on each row. The
 * AlertaEquipoLiga arrives serialized in the arguments from newInstance and is read in onCreate.
 * onCreateView builds an EquiposAdapter from it only when its team list is not empty. The adapter
 * is kept in a companion field so dataChanged can refresh the visible list from outside the
 * fragment, and onDestroyView clears that field. Selecting a team opens DialogAlertaOpciones, and
 * deleting one reconfigures and removes its push alert.
 */
package com.tallevel.cancha.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.tallevel.cancha.R
import com.tallevel.cancha.adapters.EquiposAdapter
import com.tallevel.cancha.dialogs.DialogAlertaOpciones
import com.tallevel.cancha.fcm.PushNotification
import com.tallevel.cancha.objects.AlertaEquipoLiga
import com.tallevel.cancha.objects.Equipo
import com.tallevel.grdroid.utilerias.Utilities

class EquiposFragment : Fragment() {

    private var alertaEquipoLiga: AlertaEquipoLiga? = null
    private var back: ImageButton? = null
    /**
     * This is set only when the activity is alive at onCreate; otherwise it stays null and is
     * passed as is to the layout manager, the dialog and the push calls.
     */
    private var contexto: Context? = null
    private var rv_equipos: RecyclerView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Utilities.isActivityAlive(activity)) {
            contexto = requireActivity().applicationContext
        }
        if (arguments != null) {
            // A missing or null alert leaves alertaEquipoLiga null, and onCreateView then shows no
            // title and no list.
            alertaEquipoLiga = requireArguments().getSerializable(KEY_LIGA) as AlertaEquipoLiga?
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_equipos, container, false)
        val title_liga = view.findViewById<TextView>(R.id.title_liga)
        back = view.findViewById(R.id.back)
        rv_equipos = view.findViewById(R.id.rv_equipos)
        // With no alert or an empty team list, no adapter is created and the title keeps its
        // layout value.
        if (alertaEquipoLiga != null) {
            if (!Utilities.isNullorEmptyList(alertaEquipoLiga!!.equipoList)) {
                title_liga.text = alertaEquipoLiga!!.nombre
                equiposAdapter = EquiposAdapter(requireContext(), alertaEquipoLiga!!)
                rv_equipos?.layoutManager = LinearLayoutManager(contexto)
                rv_equipos?.adapter = equiposAdapter
            }
        }
        back?.setOnClickListener(onBackListener)
        // This runs after the branch, so when no adapter was built it acts on whatever the
        // companion field holds, which is null after an earlier onDestroyView.
        equiposAdapter?.equiposAdapterListener = equiposAdapterListener
        return view
    }

    override fun onDestroyView() {
        // The field is shared, so it is cleared only while it still belongs to this fragment's
        // list or listener, leaving another instance's adapter in place.
        if (rv_equipos?.adapter === equiposAdapter || equiposAdapter?.equiposAdapterListener === equiposAdapterListener) {
            equiposAdapter = null
        }
        super.onDestroyView()
    }

    /**
     * The click is ignored when the activity is no longer alive.
     */
    private val onBackListener = View.OnClickListener {
        if (Utilities.isActivityAlive(activity)) {
            requireActivity().onBackPressed()
        }
    }
    private val equiposAdapterListener: EquiposAdapter.EquiposAdapterListener =
        object : EquiposAdapter.EquiposAdapterListener {
            override fun equipoSeleccionadoListener(
                equipo: Equipo,
                alertaEquipoLiga: AlertaEquipoLiga
            ) {
                if (Utilities.isActivityAlive(activity)) {
                    val dialogAlertaOpciones: DialogFragment =
                        DialogAlertaOpciones(contexto, equipo, alertaEquipoLiga)
                    // The dialog is shown on the activity's fragment manager without a tag.
                    dialogAlertaOpciones.show(activity!!.supportFragmentManager, null)
                }
            }

            override fun deleteAlert(equipo: Equipo) {
                // Both calls are keyed by the team id; the adapter is not touched here, so the
                // list on screen changes only after notifyDataSetChanged, for example through
                // dataChanged.
                PushNotification.configurarAlertaEquipo(contexto, equipo.id, "0")
                PushNotification.removeAlertaEquipo(equipo.id)
            }
        }

    companion object {
        private const val TAG = "EquiposFragment"
        private const val KEY_LIGA = "KEY_LIGA"
        /**
         * Because it is static, dataChanged can reach it without a fragment reference, and at most
         * one adapter is held across all instances.
         */
        private var equiposAdapter: EquiposAdapter? = null
        fun newInstance(alertaEquipoLiga: AlertaEquipoLiga?): EquiposFragment {
            val equiposFragment = EquiposFragment()
            val args = Bundle()
            args.putSerializable(KEY_LIGA, alertaEquipoLiga)
            equiposFragment.arguments = args
            return equiposFragment
        }

        /**
         * Does nothing when no adapter is held, for example before the first list is built or
         * after onDestroyView.
         */
        fun dataChanged() {
            equiposAdapter?.notifyDataSetChanged()
        }
    }
}
