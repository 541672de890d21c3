/*
 * Downloads one player's XML record and shows it in a list. newInstance stores the team name and
 * URL on the instance, and onCreateView passes them into a ViewModel through its factory and reads
 * them back, so a recreated fragment gets them from the ViewModel. It then starts the download
 * unless a player is already held. The parser fills container, and onXMLReady shows the first
 * parsed player or an error message.
 */
package com.tallevel.cancha.fragments

import android.os.Bundle
import android.util.Xml
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

import com.tallevel.cancha.R
import com.tallevel.cancha.adapters.FichaJugadorAdapter
import com.tallevel.cancha.objects.FichaJugador
import com.tallevel.cancha.parsers.FichaJugadorContentHandler
import com.tallevel.cancha.viewmodels.FichaJugadorFragmentViewModel
import com.tallevel.grdroid.conexion.Net
import com.tallevel.grdroid.interfaces.DownloadListener

class FichaJugadorFragment : Fragment(), DownloadListener {
    /**
     * Filled by FichaJugadorContentHandler during refresh; inside onCreateView, the ViewGroup
     * parameter of the same name hides this field.
     */
    private val container: ArrayList<FichaJugador?> = ArrayList()
    private var teamName: String? = null
    private var url: String? = null
    private var jugador: FichaJugador? = null
    private var viewModel: FichaJugadorFragmentViewModel? = null

    private fun drawLayout(v: View?) {
        if (v != null && jugador != null) {
            val adapter = FichaJugadorAdapter(requireActivity(), jugador!!)
            adapter.setTeamName(teamName)
            adapter.setJugador(jugador!!)
            (v.findViewById<View?>(R.id.listViewJugadores) as ListView).setAdapter(adapter)
        }
    }

    private fun initViewModel() {
        // The factory is only used when no ViewModel exists yet for this fragment, so after
        // recreation the stored values replace the fields, which are null again.
        viewModel = ViewModelProvider(
            this,
            FichaJugadorFragmentViewModel.Factory(teamName, url)
        )[FichaJugadorFragmentViewModel::class.java]
    }

    private fun refresh() {
        Net.downloadXML(
            url, Xml.Encoding.ISO_8859_1, FichaJugadorContentHandler(this.container),
            this
        )
    }

    private fun restoreData() {
        teamName = viewModel!!.teamName
        url = viewModel!!.url
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        val layout = inflater.inflate(R.layout.fragment_fichajugador_list, container, false)
        initViewModel()
        restoreData()
        if (jugador == null) {
            refresh()
        } else {
            drawLayout(layout)
        }
        return layout
    }

    override fun onImagesReady() {
    }

    override fun onXMLReady(success: Boolean) {
        // The view may already be gone when the download finishes; drawLayout and the error branch
        // both skip a null view.
        val v = this.getView()
        // The result is judged by whether the parser produced any entry, not by the success flag.
        if (!this.container.isEmpty()) {
            jugador = this.container[0]
            drawLayout(v)
        } else if (v != null) {
            val msg = v.findViewById<View?>(R.id.FichaJugador_txt_error) as TextView
            msg.visibility = View.VISIBLE
            msg.setText(R.string.no_se_obtuvo_informacion)
        }
    }

    companion object {
        fun newInstance(
            teamName: String?, url: String?
        ): FichaJugadorFragment {
            val f = FichaJugadorFragment()
            f.teamName = teamName
            f.url = url
            return f
        }
    }
}
