/*
 * Shows one player's per-match detail for a chosen statistic. Row 0 is a header with the player's
 * photo, name, position, team logo and the stat's label. Each later row shows one parsed match
 * with matchday, home side, score, away side and the stat's value. The constructor starts an XML
 * download from url whose handler fills container; until the callback runs the list holds only the
 * header, and afterward the count is recomputed and the list redrawn.
 */
package com.tallevel.cancha.adapters

import android.app.Activity
import android.content.Context
import android.util.Xml
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.tallevel.cancha.R
import com.tallevel.cancha.objects.FichaJugadorDetail
import com.tallevel.cancha.parsers.FichaJugadorDetailContentHandler
import com.tallevel.cancha.utils.Utils
import com.tallevel.grdroid.conexion.Net
import com.tallevel.grdroid.interfaces.DownloadListener
import com.tallevel.grdroid.utilerias.Utilities

class FichaJugadorDetailAdapter(
    private val ctx: Context, private val url: String, private val jName: String,
    private val jPos: String, private val imgUrl: String?, private val tipo: String, private val teamName: String, private val encabezado: String,
) :
    BaseAdapter() {
    /**
     * Filled by FichaJugadorDetailContentHandler during the download; row p reads entry p - 1.
     */
    private val container: MutableList<FichaJugadorDetail?>
    private var count: Int
    /**
     * The feed is decoded as ISO-8859-1.
     */
    private fun refresh() {
        Net.downloadXML(
            url,
            Xml.Encoding.ISO_8859_1,
            FichaJugadorDetailContentHandler(container),
            object : DownloadListener {
                override fun onXMLReady(isReady: Boolean) {
                    // An empty result still yields 2 rows, so a "not available" message appears
                    // under the header; three parsed matches give 4 rows.
                    count = if (container.isEmpty()) {
                        2
                    } else {
                        1 + container.size
                    }
                    notifyDataSetChanged()
                }

                override fun onImagesReady() {}
            })
    }

    override fun getCount(): Int {
        return count
    }

    override fun getItem(index: Int): Any? {
        // Rows carry no item objects; getView reads container directly.
        return null
    }

    override fun getItemId(index: Int): Long {
        return index.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        var view: View? = convertView
        // A recycled view without the match field is a header or a message view, so it gets a
        // fresh layout, as does any header position.
        if (view?.findViewById<View?>(R.id.textJornada) == null || position == 0) {
            val id: Int = if (position == 0) R.layout.listelement_fichajugadordetail_principal else R.layout.listelement_fichajugadordetail
            val vi = ctx as Activity
            view = vi.layoutInflater.inflate(id, parent, false)
        }
        if (position == 0) {
            if (imgUrl != null) {
                val imgJugador = view!!.findViewById<ImageView>(R.id.FichaJugador_img_jugador)
                Utilities.loadImage(imgJugador, imgUrl, "0", 0, 0, false)
            }
            val fjcButtonTipo = view!!.findViewById<Button>(R.id.buttonTipo)
            fjcButtonTipo.text = encabezado
            val fjcButtonTipo2 = view.findViewById<TextView>(R.id.columnTipo)
            fjcButtonTipo2.text = tipo
            val nombre = view.findViewById<TextView>(R.id.FichaJugador_txt_nombre)
            nombre.text = jName
            val posicion = view.findViewById<TextView>(R.id.FichaJugador_txt_posicion)
            posicion.text = jPos
            val imgLogo = view.findViewById<ImageView>(R.id.FichaJugador_logo)
            imgLogo.setImageDrawable(Utils.getIcon(teamName))
        } else if (position == 1 && container.isEmpty()) {
            // Replaces the inflated row with a plain text view; if recycled into another position
            // it lacks textJornada and is reinflated by the check above.
            view = Utils.getTextView(ctx, "Información no disponible.", -1)
        } else {
            val jornada = view!!.findViewById<TextView>(R.id.textJornada)
            jornada.text = container[position - 1]?.jornada
            val local = view.findViewById<TextView>(R.id.textLocal)
            local.text = container[position - 1]?.l
            val score = view.findViewById<TextView>(R.id.textScore)
            score.text = container[position - 1]?.marcador
            val visitante = view.findViewById<TextView>(R.id.textVisitante)
            visitante.text = container[position - 1]?.v
            val tipo = view.findViewById<TextView>(R.id.textTipo)
            tipo.text = container[position - 1]?.dato
        }
        return view
    }

    init {
        // The list must exist before refresh hands it to the parser; the initial count of 1 shows
        // only the header until the download reports back.
        container = ArrayList()
        count = container.size + 1
        refresh()
    }
}
