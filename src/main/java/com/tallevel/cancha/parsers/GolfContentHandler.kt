/*
 * Parses golf leaderboard XML on start tags only. A "Liga" element copies its attributes into the
 * given Liga, and each "Jugador" element becomes a new GolfMarcador appended to the list. Text and
 * end tags are ignored. Both references are cleared at endDocument, so callers read results from
 * the objects they passed in.
 */
package com.tallevel.cancha.parsers

import com.tallevel.cancha.objects.GolfMarcador
import com.tallevel.cancha.objects.Liga
import com.tallevel.grdroid.parsers.ContentHandlerBaseImpl
import org.xml.sax.Attributes

class GolfContentHandler(
    private var liga: Liga?,
    elem: MutableList<GolfMarcador>?
) : ContentHandlerBaseImpl() {

    /**
     * A null argument gets a fresh ArrayList the caller cannot reach, so player rows are only kept
     * when a list is supplied.
     */
    private var elementos: MutableList<GolfMarcador>? = elem ?: ArrayList()

    private fun buildJugador(atts: Attributes) {
        val marcador = GolfMarcador()
        marcador.t = atts.getValue(T)
        marcador.bp4 = atts.getValue(BP4)
        marcador.r4 = atts.getValue(R4)
        marcador.bp3 = atts.getValue(BP3)
        marcador.r3 = atts.getValue(R3)
        marcador.bp2 = atts.getValue(BP2)
        marcador.r2 = atts.getValue(R2)
        marcador.bp1 = atts.getValue(BP1)
        marcador.r1 = atts.getValue(R1)
        marcador.pos = atts.getValue(POS)
        marcador.hoyo = atts.getValue(HOYO)
        marcador.nombre = atts.getValue(NOMBRE)

        elementos?.add(marcador)
    }

    private fun buildLiga(atts: Attributes) {
        // With a null Liga the league attributes are skipped. Absent attributes set the field to
        // null.
        liga?.apply {
            tipo = atts.getValue(TIPO)
            path = atts.getValue(PATH)
            jornada = atts.getValue(JORNADA)
            id = atts.getValue(ID)
            nombre = atts.getValue(NAME)
            torneo = atts.getValue(TORNEO)
            libre = atts.getValue(LIBRE)
            ronda = atts.getValue(RONDA)
        }
    }

    override fun characters(ch: CharArray, start: Int, length: Int) {}

    override fun endDocument() {
        liga = null
        elementos = null
        super.endDocument()
    }

    override fun endElement(uri: String, localName: String, qName: String) {}

    override fun startElement(uri: String, localName: String, qName: String, atts: Attributes) {
        // The result is compared with LIGA and JUGADOR, the positions of the two names in
        // TAGSMAIN; any other value matches neither branch, so other elements are ignored.
        val tag = findTag(TAGSMAIN, localName)
        when (tag) {
            LIGA -> buildLiga(atts)
            JUGADOR -> buildJugador(atts)
        }
    }

    companion object {
        private val TAGSMAIN = arrayOf("Liga", "Jugador")

        private const val LIGA = 0
        private const val JUGADOR = 1

        private const val TIPO = "tipo"
        private const val PATH = "path"
        private const val JORNADA = "Jornada"
        private const val ID = "id"
        private const val NAME = "Nombre"
        /**
         * TORNEO and T both read attribute "T": on a Liga element it fills torneo, and on a
         * Jugador element it fills t.
         */
        private const val TORNEO = "T"
        private const val T = "T"
        private const val LIBRE = "libre"
        private const val RONDA = "ronda"

        private const val BP4 = "BP4"
        private const val R4 = "R4"
        private const val BP3 = "BP3"
        private const val R3 = "R3"
        private const val BP2 = "BP2"
        private const val R2 = "R2"
        private const val BP1 = "BP1"
        private const val R1 = "R1"
        private const val HOYO = "hoyo"
        private const val POS = "pos"
        /**
         * The player name comes from "N", while the league name uses "Nombre".
         */
        private const val NOMBRE = "N"
    }
}
