/*
 * Shows one player's detail list: onAttach copies the player fields from the fragment arguments
 * and reports the screen to InfoStats3, then onCreateView hands those fields to a
 * FichaJugadorDetailAdapter on the ListView.
 */
package com.tallevel.cancha.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView

import androidx.fragment.app.Fragment

import com.tallevel.cancha.R
import com.tallevel.cancha.adapters.FichaJugadorDetailAdapter
import com.tallevel.cancha.utils.ModuleManager
import com.tallevel.cancha.utils.Utils
import com.tallevel.grdroid.infostats.InfoStats3
import com.tallevel.grdroid.utilerias.Utilities

class FichaJugadorDetailFragment : Fragment() {
    private var url: String? = null
    private var jName: String? = null
    private var jPos: String? = null
    private var imgUrl: String? = null
    private var tipo: String? = null
    private var encabezado: String? = null
    private var teamName: String? = null

    override fun onAttach(activity: Context) {
        super.onAttach(activity)
        val args = arguments
        if (args != null) {
            url = args.getString("url")
            jName = args.getString("jName")
            jPos = args.getString("jPos")
            imgUrl = args.getString("imgUrl")
            tipo = args.getString("tipo")
            // Keeps the unmodified "tipo" as the header text before tipo itself may be blanked.
            encabezado = tipo
            teamName = args.getString("teamName")
            val opc = args.getInt("opcion")

            // Options 1 to 3 or an empty type clear tipo; for example, opcion 2 with tipo "A"
            // leaves tipo as "" and encabezado as "A".
            tipo = if ((opc in 1..3) || Utilities.isNullorEmpty(tipo)) {
                ""
            } else {
                tipo
            }
        }
        InfoStats3.sendInfoStat(
            requireActivity(),
            Utils.getModulo(getContext(), "Cifras")!!,
            Utils.getIdfp(getContext(), "LigaMX"), null,
            ModuleManager.isModuleFree(9), null
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        val layout = inflater.inflate(R.layout.fragment_fichajugador_list, container, false)
        val listView = layout.findViewById<ListView>(R.id.listViewJugadores)
        // url, jName, jPos, teamName and the raw "tipo" (through encabezado) must all be in the
        // arguments, or the !! throws; imgUrl is the only one allowed to be null.
        listView.setAdapter(
            FichaJugadorDetailAdapter(
                requireActivity(),
                url!!,
                jName!!,
                jPos!!,
                imgUrl,
                tipo!!,
                teamName!!,
                encabezado!!
            )
        )
        return layout
    }
}
