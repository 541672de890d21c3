/*
 * Backs a list of tennis tournaments or, once one is picked, that tournament's matches one day at
 * a time, from XML scores parsed into a shared TenisMarcador. refresh passes the URL and a
 * TenisContentHandler bound to that data to Net.downloadXML, and onXMLReady sets the row count,
 * redraws and tells the outer listener. In tournament mode each row is a tournament; for match
 * mode, setPosJornada then startGames must run before setIsTorneo(false), so that getCount can
 * slice the matches by day. getCount stores the slice start in indexCache, which getItemViewType
 * and getView read, so it must run before them.
 */
package com.tallevel.cancha.adapters

import android.app.Activity
import android.content.Context
import android.util.Xml
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.tallevel.cancha.R
import com.tallevel.cancha.objects.PartidoTenis
import com.tallevel.cancha.objects.TenisJornada
import com.tallevel.cancha.objects.TenisMarcador
import com.tallevel.cancha.parsers.TenisContentHandler
import com.tallevel.cancha.utils.Utils
import com.tallevel.grdroid.conexion.Net
import com.tallevel.grdroid.interfaces.DownloadListener
import com.tallevel.grdroid.interfaces.Navigable
import com.tallevel.grdroid.utilerias.Utilities
import java.util.ArrayList

/**
 * click is set on every tournament row, and dw is only told when a download finishes.
 */
class TenisTorneosAdapter(
    private val ctx: Context,
    private val dw: DownloadListener?,
    private var isTorneo: Boolean,
    private val click: View.OnClickListener,
    private val url: String,
) : RefreshableAdapter(), DownloadListener, Navigable {

    companion object {
        private const val TYPE_HEADER = 0
        private const val TYPE_JUEGOS = 1
    }
    /**
     * Text colours: yellow marks the winner of a match or set, white everything else.
     */
    private val yellow: Int
    private val white: Int
    private val data: TenisMarcador
    private var posDia = 0
    private var posJornada = 0
    private var count = 0
    /**
     * Index in partidos where the selected day's rows begin, added to every list position in match
     * mode.
     */
    private var indexCache = 0
    private var partidos : List<PartidoTenis?>? = null
    /**
     * Start index in partidos of each day's run, kept parallel to dias, which holds each run's
     * date.
     */
    private var seccion: MutableList<Int>? = null
    private var dias: MutableList<String>? = null

    init {
        yellow = ContextCompat.getColor(ctx, R.color.YELLOW)
        white = ContextCompat.getColor(ctx, R.color.WHITE)
        data = TenisMarcador()
        // The first download starts at construction, and rows appear once onXMLReady runs.
        refresh(false)
    }

    override fun getCount(): Int {
        return if (isTorneo) {
            count
        }
        else {
            // Matches of the selected day start at seccion[posDia]
            indexCache = seccion!![posDia]
            (if (getMaxPosition() == posDia) partidos!!.size else seccion!![posDia + 1]) - seccion!![posDia]
        }
    }

    override fun onImagesReady() { }

    override fun onXMLReady(success: Boolean) {
        // An empty or missing list still yields one row so getView can show its failure message;
        // success is not checked and true is passed on.
        count = if (data.jornada.isNullOrEmpty()) 1 else data.jornada!!.size
        notifyDataSetChanged()
        dw?.onXMLReady(true)
        onRefreshComplete()
    }

    override fun getItem(index: Int): Any? {
        return if (isTorneo) {
            data.jornada?.get(index)
        }
        else {
            data.jornada?.get(posJornada)?.partidos?.get(index)
        }
    }

    override fun getItemId(index: Int): Long {
        return index.toLong()
    }

    override fun hasStableIds(): Boolean {
        return false
    }

    override fun getViewTypeCount(): Int {
        return 5
    }

    override fun getItemViewType(position: Int): Int {
        if (isTorneo) {
            // Tournament rows use type 2 and the single failure row type 4; types 0, 1 and 3
            // belong to match mode.
            return if (!data.jornada.isNullOrEmpty()) 2 else 4
        }
        else {
            // Offset by indexCache because position counts from the start of the current day.
            val temporal = data.jornada!![posJornada]?.partidos!![indexCache + position]!!
            when (temporal.dataType) {
                0 -> {
                    return 0
                }

                1 -> {
                    // The set count picks the type so recycled views keep a matching layout: fewer
                    // than 4 sets gives 3, otherwise 1.
                    if (temporal.sets!!.toInt() < 4) {
                        return 3
                    }
                    return 1
                }

                else -> {
                    return temporal.dataType
                }
            }
        }
    }

    override fun getView(index: Int, view: View?, parent: ViewGroup): View {
        var v = view
        if (data.jornada.isNullOrEmpty()) {
            return Utils.getTextView(ctx, "No se pudo descargar la información de Tenis.", -1)
        }

        if (isTorneo) {
            val temporal = data.jornada!![index]
            if (v == null) {
                v = (ctx as Activity).layoutInflater.inflate(R.layout.listelement_tenistorneo, parent, false)
            }

            val titulo = v!!.findViewById<TextView>(R.id.MarcadorTenis_txt_torneo)
            titulo.text = temporal?.nombre
            val subtitulo = v.findViewById<TextView>(R.id.MarcadorTenis_txt_pais)
            subtitulo.text = temporal?.pais
            // The tag carries the tournament position so the shared click listener can tell which
            // row was tapped.
            v.tag = index
            v.setOnClickListener(click)
        }
        else {
            val temporal = data.jornada!![posJornada]!!.partidos!![index + indexCache]!!
            when (temporal.dataType) {
                0 -> {
                    if (v == null) {
                        v = (ctx as Activity).layoutInflater.inflate(R.layout.listelement_tenis_separator, parent, false)
                    }
                    val titulo = v!!.findViewById<TextView>(R.id.MarcadoresTenis_txt_separadorTitle)
                    titulo.text = temporal.ronda
                }

                else -> {
                    if (v == null) {
                        // A view is only recycled within its view type, so this three- or five-set
                        // choice matches what getItemViewType reported.
                        v = (ctx as Activity).layoutInflater.inflate(if (temporal.sets!!.toInt() < 4) R.layout.listelement_tenis3 else R.layout.listelement_tenis5, parent, false)
                    }
                    val tiempo = v!!.findViewById<TextView>(R.id.MTenis_txt_tiempo)
                    tiempo.text = temporal.tiempo
                    val txtIzq = v.findViewById<TextView>(R.id.MTenis_txt_jugador1)
                    txtIzq.text = temporal.ranking1 + " " + temporal.tenista1
                    val txtDer = v.findViewById<TextView>(R.id.MTenis_txt_jugador2)
                    txtDer.text = temporal.ranking2 + " " + temporal.tenista2
                    // A ganador of "1" or "2" highlights that player; any other value leaves both
                    // names white.
                    txtIzq.setTextColor(if ("1".equals(temporal.ganador, true)) yellow else white)
                    txtDer.setTextColor(if ("2".equals(temporal.ganador, true)) yellow else white)

                    drawScore(v, R.id.MTenis_txt_SA1, R.id.MTenis_txt_SB1, R.id.MTenis_txt_TA1, R.id.MTenis_txt_TB1, temporal.s1s!!, temporal.s1t!!)
                    drawScore(v, R.id.MTenis_txt_SA2, R.id.MTenis_txt_SB2, R.id.MTenis_txt_TA2, R.id.MTenis_txt_TB2, temporal.s2s!!, temporal.s2t!!)
                    drawScore(v, R.id.MTenis_txt_SA3, R.id.MTenis_txt_SB3, R.id.MTenis_txt_TA3, R.id.MTenis_txt_TB3, temporal.s3s!!, temporal.s3t!!)

                    // Sets 4 and 5 are filled only when sets is numeric and above 3, the same case
                    // that inflated the five-set layout.
                    if (Utilities.isNumeric(temporal.sets) && temporal.sets!!.toInt() > 3) {
                        drawScore(v, R.id.MTenis_txt_SA4, R.id.MTenis_txt_SB4, R.id.MTenis_txt_TA4, R.id.MTenis_txt_TB4, temporal.s4s!!, temporal.s4t!!)
                        drawScore(v, R.id.MTenis_txt_SA5, R.id.MTenis_txt_SB5, R.id.MTenis_txt_TA5, R.id.MTenis_txt_TB5, temporal.s5s!!, temporal.s5t!!)
                    }
                }
            }
        }
        return v!!
    }

    /**
     * Splits a set score and its tie-break with Utils.getScore, taking the first two parts as the
     * two players' values, and highlights the side with more games.
     */
    private fun drawScore(v: View, idS1: Int, idS2: Int, idT1: Int, idT2: Int, score: String, tie: String) {
        val s1 = v.findViewById<TextView>(idS1)
        val s2 = v.findViewById<TextView>(idS2)
        val temp = Utils.getScore(score)
        s1.text = temp[0]
        s2.text = temp[1]
        val a = temp[0].toIntOrNull()
        val b = temp[1].toIntOrNull()
        // Numeric comparison when both parts parse, so 10 beats 9; otherwise string order, where
        // "10" sorts before "9". Equal values leave both white.
        val diff = if (a != null && b != null) a.compareTo(b) else temp[0].compareTo(temp[1])
        s1.setTextColor(if (diff > 0) yellow else white)
        s2.setTextColor(if (diff < 0) yellow else white)

        // Tie-break values are shown uncoloured; this local shadows the tie parameter.
        val tie = Utils.getScore(tie)
        val t1 = v.findViewById<TextView>(idT1)
        t1.text = tie[0]
        val t2 = v.findViewById<TextView>(idT2)
        t2.text = tie[1]
    }

    fun getTorneo(pos: Int): String? {
        return data.jornada?.get(pos)?.nombre
    }

    /**
     * Groups the selected tournament's matches into runs of consecutive dates compared ignoring
     * case: dates A, A, B, B, B give dias [A, B] and seccion [0, 2], and a date that returns later
     * starts a new run. It opens on the last day.
     */
    fun startGames() {
        val jornada = data.jornada?.get(posJornada)!!
        partidos = jornada.partidos
        dias = ArrayList()
        seccion = ArrayList()
        var j = 0
        for (p in partidos!!) {
            if (dias.isNullOrEmpty() || !p!!.fecha.equals(dias!![dias!!.size - 1], true) ) {
                dias?.add(p!!.fecha!!)
                seccion?.add(j)
            }
            j++
        }
        posDia = dias?.size!! - 1
    }

    fun getDia(): String {
        return dias!![posDia]
    }

    fun setIsTorneo(isTorneo: Boolean) {
        this.isTorneo = isTorneo
    }

    override fun executeNavigation(type: Int) {
        // Type 0 steps back a day and 1 forward, stopping at the first and last day; any other
        // type only redraws.
        if (type == 0 && posDia > 0) posDia-- else if (type == 1 && posDia < getMaxPosition()) posDia++
        notifyDataSetChanged()
    }

    override fun getActualPosition(): Int {
        return posDia
    }

    override fun getMaxPosition(): Int {
        return dias!!.size - 1
    }

    override fun refresh(fullRefresh: Boolean) {
        // fullRefresh is ignored: each call parses into the same TenisMarcador and reports back
        // through onXMLReady.
        Net.downloadXML(url, Xml.Encoding.UTF_8, TenisContentHandler(data), this)
    }

    fun setPosJornada(j: Int) {
        posJornada = j
    }

    fun setPosDia(j: Int) {
        posDia = j
    }
}
