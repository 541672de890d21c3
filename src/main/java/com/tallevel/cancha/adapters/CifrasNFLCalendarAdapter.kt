/*
 * Feeds a RecyclerView with NFL calendar games, one week at a time. refresh downloads XML through
 * Net.downloadXML with a CalendarioNFLContentHandler that is handed the content list and the
 * semanaActiva buffer. onXMLReady then picks the starting week from that buffer, clamps it to the
 * loaded weeks and calls refreshView. refreshView copies the current week's partido list into
 * partidos and count, which the item count, view types and binding all read. executeNavigation
 * moves actualPos one week back or forward, and jornada gives the label of the week shown.
 */
package com.tallevel.cancha.adapters

import android.util.Xml
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.tallevel.cancha.R
import com.tallevel.cancha.interfaces.RefreshListener
import com.tallevel.cancha.objects.Liga
import com.tallevel.cancha.objects.Partido
import com.tallevel.cancha.parsers.CalendarioNFLContentHandler
import com.tallevel.cancha.utils.Utils
import com.tallevel.grdroid.conexion.Net
import com.tallevel.grdroid.interfaces.DownloadListener
import com.tallevel.grdroid.interfaces.Navigable
import com.tallevel.grdroid.utilerias.Utilities

class CifrasNFLCalendarAdapter(
    private val inflater: LayoutInflater, private val rListener: RefreshListener?
) : RecyclerView.Adapter<CifrasNFLCalendarAdapter.ViewHolder>(), Navigable, DownloadListener {
    /**
     * Weeks as Liga objects, given to the parser to fill and cleared on each full refresh.
     */
    private val content = ArrayList<Liga>()
    private var partidos: List<Partido> = ArrayList()
    /**
     * Index into content of the week shown; onXMLReady and executeNavigation keep it between 0 and
     * getMaxPosition while content is not empty.
     */
    private var actualPos = 0
    /**
     * Item count reported to the RecyclerView; it is zeroed before each download so the list shows
     * empty while loading.
     */
    private var count = 0
    /**
     * Holds the active week number as text, given to the parser and emptied by refresh.
     */
    private val semanaActiva = StringBuilder()

    init {
        refresh(true)
    }

    private fun refreshView() {
        // An index past the end, as with empty content, yields an empty week instead of an
        // exception.
        partidos = if (content.size > actualPos) content[actualPos].partido!! else ArrayList()
        count = partidos.size
        notifyDataSetChanged()
    }

    // 0 moves to the previous week, 1 to the next one
    override fun executeNavigation(type: Int) {
        // Steps stop at the ends: at week 0 a back step adds 0, and with 3 weeks (max 2) a forward
        // step from 2 adds 0.
        actualPos += when (type) {
            0 ->
                if (actualPos > 0) -1
                else 0

            1 ->
                if (actualPos < maxPosition) 1
                else 0

            else -> 0
        }
        refreshView()
    }

    override fun getActualPosition(): Int = actualPos

    override fun getItemCount(): Int {
        return count
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getItemViewType(position: Int): Int {
        return if (position < partidos.size) TYPE_CIFRA else TYPE_NONE
    }

    /**
     * Is -1 when nothing is loaded, so a forward step then never moves.
     */
    override fun getMaxPosition(): Int = content.size - 1

    override fun onImagesReady() {}

    override fun onXMLReady(success: Boolean) {
        if (content.isNotEmpty()) {
            // The active week is 1-based
            var s = 0
            if (Utilities.isNumeric(semanaActiva.toString())) {
                s = semanaActiva.toString().toInt() - 1
            }
            // Clamps to the loaded range: active week "5" with 3 weeks gives s = 4, then actualPos
            // = 2; a non-numeric value leaves s = 0.
            actualPos = if (s >= content.size) content.size - 1 else if (s < 0) 0 else s
            rListener?.onRefreshComplete()
        }
        // Runs even when nothing loaded, so partidos becomes empty and count 0.
        refreshView()
    }

    fun refresh(fullRefresh: Boolean) {
        // A false argument does nothing.
        if (fullRefresh) {
            content.clear()
            semanaActiva.delete(0, semanaActiva.length)
            count = 0
            notifyDataSetChanged()
            val url = Utils.getDataManager(inflater.context).getConfig("url_cifrasNFLCal")
            Net.downloadXML(
                url, Xml.Encoding.UTF_8,
                CalendarioNFLContentHandler(
                    content, semanaActiva
                ), this
            )
        }
    }

    override fun onBindViewHolder(vh: ViewHolder, position: Int) {
        if (getItemViewType(position) == TYPE_CIFRA) {
            val partido = partidos[position]
            val txtFecha = vh.txtFecha
            val txtTeamL = vh.txtTeamL
            val txtTeamR = vh.txtTeamR
            val txtScore = vh.txtScore
            vh.parent?.tag = partido.idFC
            txtFecha?.text = partido.dia
            txtTeamL?.text = partido.v
            txtTeamR?.text = partido.l
            // A time containing a colon is shown as is; otherwise mV and mL are joined with a
            // dash, e.g. 21-14.
            if (partido.tiempo!!.contains(":")) {
                txtScore?.text = partido.tiempo
            } else {
                txtScore?.text = partido.mV + "-" + partido.mL
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        var vh: ViewHolder
        if (viewType == TYPE_CIFRA) {
            val view = inflater
                .inflate(R.layout.listelement_cifrasnfl_calendario, parent, false)
            vh = ViewHolder(view)
        } else {
            // Non-game rows get an empty LinearLayout, whose lookups in ViewHolder find nothing,
            // which is why its fields are nullable.
            val view = LinearLayout(inflater.context)
            vh = ViewHolder(view)
        }
        return vh
    }

    /**
     * Empty string when no week is loaded.
     */
    val jornada: String
        get() = if (actualPos < content.size) content[actualPos].jornada!! else ""

    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val txtFecha: TextView?
        val txtTeamL: TextView?
        val txtTeamR: TextView?
        val txtScore: TextView?
        var parent: ViewGroup? = null

        init {
            txtFecha = v.findViewById<View>(R.id.CifrasNFL_txt_calFecha) as TextView?
            txtTeamL = v.findViewById<View>(R.id.CifrasNFL_txt_calTeamL) as TextView?
            txtTeamR = v.findViewById<View>(R.id.CifrasNFL_txt_calTeamR) as TextView?
            txtScore = v.findViewById<View>(R.id.CifrasNFL_txt_calScore) as TextView?
            if (v is ViewGroup) {
                parent = v
            }
        }
    }

    companion object {
        private const val TYPE_NONE = 0
        private const val TYPE_CIFRA = 1
    }
}
