/*
 * Builds the rows of an expandable team sheet whose groups each hold one kind of child: paired
 * data fields, schedule rows or players. The constructor either takes ready-made groups or starts
 * an ISO-8859-1 XML download, handing the adapter's own list to FichaEquipoContentHandler, and
 * onXMLReady then sets the group count and refreshes the view. The group count lives in its own
 * field rather than being read from the list, so the list's size is only picked up at construction
 * or in onXMLReady. Tapping a player row opens a player fragment using a configured URL base, the
 * row's tag and the name given to setTeamName.
 */
package com.tallevel.cancha.adapters

import android.content.Context
import android.util.Xml
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.FragmentActivity

import com.tallevel.cancha.MainActivity
import com.tallevel.cancha.R
import com.tallevel.cancha.fragments.FichaJugadorFragment
import com.tallevel.cancha.objects.FichaEquipoDato
import com.tallevel.cancha.objects.FichaEquipoG
import com.tallevel.cancha.objects.FichaEquipoJornada
import com.tallevel.cancha.objects.FichaEquipoJugador
import com.tallevel.cancha.parsers.FichaEquipoContentHandler
import com.tallevel.cancha.utils.Utils
import com.tallevel.grdroid.conexion.Net
import com.tallevel.grdroid.interfaces.DownloadListener
import com.tallevel.grdroid.utilerias.Utilities

import java.util.ArrayList

class FichaEquipoAdapter(
    private val ctx: Context,
    url: String,
    groups: MutableList<FichaEquipoG>
) : BaseExpandableListAdapter(), DownloadListener {

    /**
     * Group list shared with the XML handler during a download; it is nullable only because
     * setData accepts null.
     */
    private var data: MutableList<FichaEquipoG>?
    private var count = 0
    /**
     * Passed to the player fragment on each tap; stays null until setTeamName is called.
     */
    private var teamName: String? = null

    private val listener = View.OnClickListener { v ->
        val dm = Utils.getDataManager(ctx)
        // The row tag holds the player id set in getChildView, so the URL is the url_fichas value,
        // then "FichaJugador", the id and ".xml".
        val urlF = dm.getConfig("url_fichas") + "FichaJugador" + v.tag as String + ".xml"
        MainActivity.setMainFragment(
            FichaJugadorFragment.newInstance(teamName, urlF),
            "homeTertiaryDetail"
        )
    }

    /**
     * Codes compared against FichaEquipoG.type to pick the child layout and the child counting
     * rule.
     */
    companion object {
        private const val TYPE_DATO = 0
        private const val TYPE_JORNADA = 1
        private const val TYPE_JUGADOR = 2
    }

    init {
        // A null or empty groups list means nothing to show yet, so an empty list is created and
        // filled by download.
        if (Utilities.isNullorEmptyList(groups)) {
            this.data = ArrayList()
            download(url)
        } else {
            this.data = groups
            this.count = groups.size
        }
    }

    private fun download(url: String) {
        // The handler receives the current data list, and this adapter is the listener that gets
        // onXMLReady.
        Net.downloadXML(url, Xml.Encoding.ISO_8859_1, FichaEquipoContentHandler(data), this)
    }

    override fun getChild(groupPosition: Int, childPosition: Int): Any? {
        return data?.get(groupPosition)?.childs?.get(childPosition)
    }

    override fun getChildId(groupPosition: Int, childPosition: Int): Long {
        return childPosition.toLong()
    }

    override fun getChildView(
        groupPosition: Int, childPosition: Int, isLastChild: Boolean,
        convertView: View?, parent: ViewGroup
    ): View {
        var convertView = convertView

        when (data!![groupPosition].type) {
            TYPE_DATO -> {
                convertView = (ctx as FragmentActivity).layoutInflater.inflate(
                    R.layout.listelement_disciplina, parent, false
                )

                // Each data row shows two items side by side, so child index i covers items 2i and
                // 2i+1. With 5 items, row 2 reads item 4 only.
                val pos = childPosition * 2
                val datoE = data!![groupPosition].childs?.get(pos) as FichaEquipoDato
                (convertView!!.findViewById<View>(R.id.FEquipoD_txt_nombre) as TextView).text =
                    datoE.labeldato
                (convertView.findViewById<View>(R.id.FEquipoD_txt_valor) as TextView).text =
                    datoE.info

                // When pos is the last item (an odd total), the second column is left as inflated.
                if (pos + 1 != data!![groupPosition].childs!!.size) {
                    val datoO = data!![groupPosition].childs?.get(pos + 1) as FichaEquipoDato
                    (convertView.findViewById<View>(R.id.FEquipoD_txt_nombre_2) as TextView)
                        .text = datoO.labeldato
                    (convertView.findViewById<View>(R.id.FEquipoD_txt_valor_2) as TextView)
                        .text = datoO.info
                }
            }

            TYPE_JORNADA -> {
                val jornada = data!![groupPosition].childs?.get(childPosition) as FichaEquipoJornada
                convertView = (ctx as FragmentActivity).layoutInflater.inflate(
                    R.layout.listelement_fichaequipocalendario, parent, false
                )
                ((convertView!!.findViewById<View>(R.id.FEquipoC_txt_numero) as TextView))
                    .text = jornada.num
                ((convertView.findViewById<View>(R.id.FEquipoC_txt_fecha) as TextView))
                    .text = jornada.fecha
                ((convertView.findViewById<View>(R.id.FEquipoC_txt_local) as TextView))
                    .text = jornada.local
                ((convertView.findViewById<View>(R.id.FEquipoC_txt_marcador) as TextView))
                    .text = jornada.marcador
                ((convertView.findViewById<View>(R.id.FEquipoC_txt_visitante) as TextView))
                    .text = jornada.visitante
            }

            TYPE_JUGADOR -> {
                val jugador = data!![groupPosition].childs?.get(childPosition) as FichaEquipoJugador

                if (jugador.isSeparator) // En caso de venir un separador
                {
                    convertView = (ctx as FragmentActivity).layoutInflater.inflate(
                        R.layout.listelement_disciplina_jugador, parent, false
                    )
                    (convertView!!.findViewById<View>(R.id.FEquipoDJ_txt_nombre) as TextView).text =
                        jugador.nombre
                } else {
                    convertView = (ctx as FragmentActivity).layoutInflater.inflate(
                        R.layout.listelement_fichaequipojugador, parent, false
                    )
                    (convertView!!.findViewById<View>(R.id.FEquipoJ_txt_numero) as TextView).text =
                        jugador.num
                    (convertView.findViewById<View>(R.id.FEquipoJ_txt_nombre) as TextView).text =
                        jugador.nombre
                    // The player id travels on the view so the shared click listener can build the
                    // URL.
                    convertView.tag = jugador.id
                    convertView.setOnClickListener(listener)
                }
            }
        }
        // If the group type matches no branch, the view is returned as it was received.
        return convertView!!
    }

    override fun getChildrenCount(groupPosition: Int): Int {
        // Type 0 is TYPE_DATO, whose children are counted in pairs rounded up: 5 items give 5/2 +
        // 1 = 3 rows, and 4 give 2.
        val isLinearLayout = data?.get(groupPosition)?.type == 0
        return if (!isLinearLayout) {
            data?.get(groupPosition)?.childs?.size ?: 0
        } else {
            (data!![groupPosition].childs!!.size / 2) +
                    if (data!![groupPosition].childs!!.size % 2 > 0) 1 else 0
        }
    }

    /**
     * Returns the adapter's list itself, so changes made by the caller affect what is shown.
     */
    fun getData(): MutableList<FichaEquipoG>? {
        return data
    }

    override fun getGroup(groupPosition: Int): Any? {
        return data?.get(groupPosition)
    }

    /**
     * Reports the stored count, not data.size, so groups appear only once count is set in init or
     * onXMLReady.
     */
    override fun getGroupCount(): Int {
        return count
    }

    override fun getGroupId(groupPosition: Int): Long {
        return groupPosition.toLong()
    }

    override fun getGroupView(
        groupPosition: Int, isExpanded: Boolean,
        convertView: View?, parent: ViewGroup
    ): View {
        var convertView = convertView
        // A new view is inflated on every call and convertView is never reused.
        convertView = (ctx as FragmentActivity).layoutInflater.inflate(
            R.layout.listelement_simpleseparator, parent, false
        )
        (convertView!!.findViewById<View>(R.id.Simpleseparator_txt_name) as TextView)
            .text = data?.get(groupPosition)?.name
        (convertView.findViewById<View>(R.id.Simpleseparator_img_expanded) as ImageView).setImageResource(
            if (isExpanded) R.drawable.ic_arrow_down else R.drawable.ic_arrow_right
        )
        return convertView
    }

    override fun hasStableIds(): Boolean {
        return false
    }

    /**
     * Rows are not selectable through the list; player taps go through the click listener set on
     * each row.
     */
    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
        return false
    }

    override fun onImagesReady() {
    }

    override fun onXMLReady(success: Boolean) {
        // success is not checked; count takes the list size whether or not parsing worked, and it
        // is 0 for an empty list.
        count = data?.size ?: 0
        this.notifyDataSetChanged()
    }

    /**
     * Replaces the list without touching count or notifying the view, so getGroupCount keeps the
     * earlier value.
     */
    fun setData(data: MutableList<FichaEquipoG>?) {
        this.data = data
    }

    fun setTeamName(teamName: String?) {
        this.teamName = teamName
    }
}
