/*
 * Shows one week of games at a time in a RecyclerView, using an XML calendar that is downloaded
 * when the adapter is built. refresh(true) empties the content list and the active-week buffer,
 * then passes both to CalendarioNBAContentHandler, which fills them while Net.downloadXML runs.
 * onXMLReady picks the starting week, and refreshView copies that week's games into partidos and
 * count. executeNavigation moves actualPos between weeks and redraws. onBindViewHolder reads only
 * partidos, so the rows always show the week chosen last.
 */
package com.tallevel.cancha.adapters

import android.content.Context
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
import com.tallevel.cancha.parsers.CalendarioNBAContentHandler
import com.tallevel.cancha.utils.Utils
import com.tallevel.grdroid.conexion.Net
import com.tallevel.grdroid.interfaces.DownloadListener
import com.tallevel.grdroid.interfaces.Navigable
import com.tallevel.grdroid.utilerias.Utilities

class CifrasNBACalendarAdapter(private val inflater: LayoutInflater, private val rListener: RefreshListener?) :
    RecyclerView.Adapter<CifrasNBACalendarAdapter.ViewHolder>(), Navigable, DownloadListener {
    private val content: MutableList<Liga> = mutableListOf()
    /**
     * Holds the games of the selected week. refreshView rebuilds it, and binding reads only this
     * list.
     */
    private var partidos: List<Partido> = mutableListOf()
    private var actualPos: Int = 0
    /**
     * Row count reported to RecyclerView. refreshView keeps it equal to partidos.size, and a full
     * refresh sets it to zero so no old rows are bound during the download.
     */
    private var count: Int = 0
    /**
     * The parser fills this with the active week as text, and onXMLReady turns a numeric value
     * into a zero-based index.
     */
    private val semanaActiva = StringBuilder()

    init {
        // Starts the download as soon as the adapter exists.
        this.refresh(true)
    }

    override fun getActualPosition(): Int {
        return this.actualPos
    }

    override fun getItemCount(): Int {
        return this.count
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getItemViewType(position: Int): Int {
        // Positions past the current games give TYPE_NONE, which gets an empty LinearLayout row.
        val type = if (this.partidos.size > position) TYPE_SCORE else TYPE_NONE
        return type
    }

    fun getJornada(): String {
        // Returns an empty string until content is loaded or while actualPos is out of range.
        return if (this.actualPos < this.content.size) this.content[this.actualPos].jornada!! else ""
    }

    override fun getMaxPosition(): Int {
        // Gives -1 while nothing is loaded.
        return this.content.size - 1
    }

    override fun onImagesReady() {}

    override fun onXMLReady(success: Boolean) {
        if (this.content.isNotEmpty()) {
            // For example, an active week of "5" gives index 4.
            this.actualPos = if (Utilities.isNumeric(this.semanaActiva.toString())) {
                this.semanaActiva.toString().toInt() - 1
            } else 0
            // Clamps the index to the loaded weeks. With "5" and only 3 weeks, the index becomes
            // 2, and "0" gives -1, which becomes 0.
            this.actualPos = if (this.actualPos >= this.content.size) this.content.size - 1 else if (this.actualPos < 0) 0 else this.actualPos
        }

        // Runs whatever the value of success. With empty content, actualPos is unchanged and
        // refreshView shows no rows.
        this.rListener?.onRefreshComplete()
        this.refreshView()
    }

    fun refresh(fullRefresh: Boolean) {
        if (fullRefresh) {
            this.content.clear()
            this.semanaActiva.delete(0, this.semanaActiva.length)
            this.count = 0
            this.notifyDataSetChanged()
            // The handler writes into these same content and semanaActiva objects, so neither may
            // be replaced by a new instance.
            Net.downloadXML(
                Utils.getDataManager(this.inflater.context).getConfig("url_cifrasNBACal"),
                Xml.Encoding.UTF_8, CalendarioNBAContentHandler(this.content, this.semanaActiva), this
            )
        }
    }

    private fun refreshView() {
        // The bounds check keeps an empty or shorter content list from throwing.
        partidos = if (this.content.size > actualPos)
            this.content[actualPos].partido!!
        else
            mutableListOf()

        this.count = partidos.size
        this.notifyDataSetChanged()
    }

    override fun executeNavigation(type: Int) {
        // 0 moves one week back, 1 moves one week forward
        when (type) {
            // Stays on the first week instead of going negative.
            0 -> this.actualPos += if (this.actualPos > 0) -1 else 0
            // Stops at getMaxPosition, the last loaded week.
            1 -> this.actualPos += if (this.actualPos < this.maxPosition) +1 else 0
        }

        this.refreshView()
    }

    override fun onBindViewHolder(vh: ViewHolder, position: Int) {
        if (getItemViewType(position) == TYPE_SCORE) {
            val item: Partido = partidos[position]

            // Stores idFC as the row's tag so it can be read back from the view.
            vh.parent?.tag = item.idFC
            vh.txtFecha?.text = item.dia
            vh.txtTeamL?.text = item.v
            vh.txtTeamR?.text = item.l
            // Joins mV and mL with a dash. For example, 101 and 99 give "101-99".
            vh.txtScore?.text = "${item.mV}-${item.mL}"
        }
    }

    /**
     * Creates a new {@link androidx.recyclerview.widget.RecyclerView.ViewHolder} of the given view type (defined by {@link getItemViewType(int)},
     *   and inflates the corresponding Layout XML based on that value.
     * @param parent the view group the inflated layout is attached to.
     * @param viewType int defining the type of view ({@link #TYPE_NONE} or {@link #TYPE_SCORE}).
     * @return the new {@link androidx.recyclerview.widget.RecyclerView.ViewHolder} with the appropriate view given the value of viewType.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CifrasNBACalendarAdapter.ViewHolder {
        val vh: ViewHolder

        if (viewType == TYPE_SCORE) {
            val view: View = this.inflater.inflate(R.layout.listelement_cifrasnba_calendario, parent, false)
            vh = ViewHolder(view)
        } else {
            val context: Context = this.inflater.context
            // A bare LinearLayout is the empty row for TYPE_NONE.
            vh = ViewHolder(LinearLayout(context))
        }

        return vh
    }

    /**
     * Holds the views of a single game row; for an empty row the text views are null.
     */
    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val txtFecha: TextView?
        val txtTeamL: TextView?
        val txtTeamR: TextView?
        val txtScore: TextView?
        var parent: ViewGroup? = null

        init {
            // Null when the row view is not a ViewGroup.
            this.parent = try {
                v as ViewGroup
            } catch (e: ClassCastException) {
                null
            }

            // For the empty LinearLayout row these lookups return null, which is why the fields
            // are nullable.
            this.txtFecha = v.findViewById(R.id.CifrasNFL_txt_calFecha)
            this.txtTeamL = v.findViewById(R.id.CifrasNFL_txt_calTeamL)
            this.txtTeamR = v.findViewById(R.id.CifrasNFL_txt_calTeamR)
            this.txtScore = v.findViewById(R.id.CifrasNFL_txt_calScore)
        }
    }

    companion object {
        private const val TYPE_NONE: Int = 0 // 0=No content
        private const val TYPE_SCORE: Int = 1 // 1=Regular element
    }
}
