/*
 * Builds Liga and Partido lists from a SAX stream of leagues, date groups and matches, appending
 * to the caller's lists or to new ones when they are null. Most data comes from attributes read in
 * startElement. A Liga start replaces the current league, a Fecha start sets the group and day
 * shared by the matches that follow and restarts their position count, and a Partido start creates
 * a fresh match. endElement then finishes the match with the league's id, jornada and name, fills
 * idFC when it arrived empty, and adds the match; a league is added when its element closes.
 */
package com.tallevel.cancha.parsers

import com.tallevel.cancha.objects.Liga
import com.tallevel.cancha.objects.Mlb
import com.tallevel.cancha.objects.Partido
import com.tallevel.cancha.objects.PartidoSoccer
import com.tallevel.grdroid.parsers.ContentHandlerBaseImpl
import com.tallevel.grdroid.utilerias.Utilities
import org.xml.sax.Attributes
import java.util.ArrayList

class PartidosContentHandler(ligasList: MutableList<Liga>?, partidosList: MutableList<Partido>?) : ContentHandlerBaseImpl() {

    private val ligas: MutableList<Liga> = ligasList ?: ArrayList()
    private val partidos: MutableList<Partido> = partidosList ?: ArrayList()

    /**
     * liga and partido start as empty objects, so elements arriving outside a Liga or Partido
     * write into these defaults rather than failing.
     */
    private var liga: Liga = Liga()
    private var fecha: String? = null
    private var partido: PartidoSoccer = PartidoSoccer()
    private var grupo: String? = null
    /**
     * Position of the next match within the current Fecha; reset to 0 at each Fecha start.
     */
    private var counter = 0

    // Builds the id from the parts of the day and the char codes of the teams' first and last letters
    private fun generateIdFC(item: Partido) {
        val builderIDFC = StringBuilder()
        val strings = if (!Utilities.isNullorEmpty(item.dia)) item.dia!!.split("-".toRegex()).toTypedArray() else arrayOf()
        // Day parts are put in the order third, first, second, so aa-bb-cc gives ccaabb; a day
        // with fewer than three parts adds nothing, and parts beyond the third are ignored.
        if (strings.size >= 3) {
            builderIDFC.append(strings[2])
            builderIDFC.append(strings[0])
            builderIDFC.append(strings[1])
        }
        // Appends the numeric char codes of the first letter of l, the first of v, the last of l
        // and the last of v. With l Ab and v Cd this gives 65, 67, 98 and 100, so with day
        // aa-bb-cc the id is ccaabb656798100. If either team is empty, all four codes are skipped;
        // with no usable day as well, the id is an empty string.
        if (!Utilities.isNullorEmpty(item.l) && !Utilities.isNullorEmpty(item.v)) {
            builderIDFC.append(item.l!![0].code)
            builderIDFC.append(item.v!![0].code)
            builderIDFC.append(item.l!![item.l!!.length - 1].code)
            builderIDFC.append(item.v!![item.v!!.length - 1].code)
        }
        item.idFC = builderIDFC.toString()
    }

    private fun getMLB(atts: Attributes): Mlb? {
        // Returns null unless the e1 attribute exists; once it does, every other field is copied
        // even when its own attribute is absent and comes back null.
        return if (atts.getValue(TAGS_MLB[0]) != null) {
            val mlb = Mlb()
            mlb.e1 = atts.getValue(TAGS_MLB[0])
            mlb.e2 = atts.getValue(TAGS_MLB[1])
            mlb.e3 = atts.getValue(TAGS_MLB[2])
            mlb.e4 = atts.getValue(TAGS_MLB[3])
            mlb.e5 = atts.getValue(TAGS_MLB[4])
            mlb.e6 = atts.getValue(TAGS_MLB[5])
            mlb.e7 = atts.getValue(TAGS_MLB[6])
            mlb.e8 = atts.getValue(TAGS_MLB[7])
            mlb.e9 = atts.getValue(TAGS_MLB[8])
            mlb.e10 = atts.getValue(TAGS_MLB[9])
            mlb.e11 = atts.getValue(TAGS_MLB[10])
            mlb.e12 = atts.getValue(TAGS_MLB[11])
            mlb.e13 = atts.getValue(TAGS_MLB[12])
            mlb.e14 = atts.getValue(TAGS_MLB[13])
            mlb.e15 = atts.getValue(TAGS_MLB[14])
            mlb.e16 = atts.getValue(TAGS_MLB[15])
            mlb.e17 = atts.getValue(TAGS_MLB[16])
            mlb.e18 = atts.getValue(TAGS_MLB[17])
            mlb.e19 = atts.getValue(TAGS_MLB[18])
            mlb.e20 = atts.getValue(TAGS_MLB[19])
            mlb.sav = atts.getValue(TAGS_MLB[20])
            mlb.los = atts.getValue(TAGS_MLB[21])
            mlb.win = atts.getValue(TAGS_MLB[22])
            mlb.hrv = atts.getValue(TAGS_MLB[23])
            mlb.hrl = atts.getValue(TAGS_MLB[24])
            mlb.erv = atts.getValue(TAGS_MLB[25])
            mlb.htv = atts.getValue(TAGS_MLB[26])
            mlb.erl = atts.getValue(TAGS_MLB[27])
            mlb.htl = atts.getValue(TAGS_MLB[28])
            mlb.en = atts.getValue(TAGS_MLB[29])
            mlb
        } else null
    }

    override fun endElement(uri: String, localName: String, qName: String) {
        when {
            // The league is added only at its end tag, after all of its matches have already been
            // stored.
            localName.equals(TAG_LIGA, ignoreCase = true) -> ligas.add(liga)
            localName.equals(TAG_PARTIDO, ignoreCase = true) -> {
                partido.ligaID = liga.id
                // Post-increment: the first match after a Fecha start gets position 0, the next
                // one 1.
                partido.position = counter++
                partido.jornada = liga.jornada
                partido.nombre = liga.nombre
                // An idFC supplied as an attribute is kept; only a null or empty one is generated.
                if (Utilities.isNullorEmpty(partido.idFC)) generateIdFC(partido)
                partidos.add(partido)
            }
            // The text goes to whichever match was created last, which may already have been added
            // to partidos.
            localName.equals(TAG_MARCADORES, ignoreCase = true) -> partido.feed = sb.toString()
        }
    }

    override fun startElement(uri: String, localName: String, qName: String, atts: Attributes) {
        // sb is emptied at every start tag, so archivoMarcadores yields only its own text.
        sb.delete(0, sb.length)
        when {
            localName.equals(TAG_LIGA, ignoreCase = true) -> {
                liga = Liga()
                liga.tipo = atts.getValue(TAGS_LIGA[0])
                liga.path = atts.getValue(TAGS_LIGA[1])
                liga.jornada = atts.getValue(TAGS_LIGA[2])
                liga.id = atts.getValue(TAGS_LIGA[3])
                liga.nombre = atts.getValue(TAGS_LIGA[4])
                liga.torneo = atts.getValue(TAGS_LIGA[5])
                liga.libre = atts.getValue(TAGS_LIGA[6])
                liga.ronda = atts.getValue(TAGS_LIGA[7])
            }
            localName.equals(TAG_FECHA, ignoreCase = true) -> {
                // grupo and fecha persist until the next Fecha, so every following match copies
                // them.
                counter = 0
                grupo = atts.getValue(TAGS_FECHA[0])
                fecha = atts.getValue(TAGS_FECHA[1])
            }
            localName.equals(TAG_PARTIDO, ignoreCase = true) -> {
                partido = PartidoSoccer()
                partido.grupo = grupo
                partido.dia = fecha
                partido.titulo = atts.getValue(TAGS_PARTIDO[0])
                partido.pr = atts.getValue(TAGS_PARTIDO[1])
                partido.c = atts.getValue(TAGS_PARTIDO[2])
                partido.tiempo = atts.getValue(TAGS_PARTIDO[3])
                // A missing or non-numeric tipo falls through to the else branch.
                val tipo = liga.tipo
                // League type 3 maps the team attributes the other way round
                if (tipo != null && Utilities.isNumeric(tipo) && tipo.toInt() == 3) {
                    // In this branch every pair is read crosswise: imgL from imgV, mL from MV, l
                    // from V and vc from LC. The else branch reads each field from its like-named
                    // attribute.
                    partido.imgL = atts.getValue(TAGS_PARTIDO[4])
                    partido.imgV = atts.getValue(TAGS_PARTIDO[5])
                    partido.mL = atts.getValue(TAGS_PARTIDO[6])
                    partido.mV = atts.getValue(TAGS_PARTIDO[7])
                    partido.l = atts.getValue(TAGS_PARTIDO[8])
                    partido.v = atts.getValue(TAGS_PARTIDO[9])
                    partido.vc = atts.getValue(TAGS_PARTIDO[12])
                    partido.lc = atts.getValue(TAGS_PARTIDO[13])
                } else {
                    partido.imgV = atts.getValue(TAGS_PARTIDO[4])
                    partido.imgL = atts.getValue(TAGS_PARTIDO[5])
                    partido.mV = atts.getValue(TAGS_PARTIDO[6])
                    partido.mL = atts.getValue(TAGS_PARTIDO[7])
                    partido.v = atts.getValue(TAGS_PARTIDO[8])
                    partido.l = atts.getValue(TAGS_PARTIDO[9])
                    partido.vc = atts.getValue(TAGS_PARTIDO[13])
                    partido.lc = atts.getValue(TAGS_PARTIDO[12])
                }
                partido.idMM = atts.getValue(TAGS_PARTIDO[10])
                partido.idFC = atts.getValue(TAGS_PARTIDO[11])
                partido.q1 = atts.getValue(TAGS_PARTIDO[14])
                partido.q2 = atts.getValue(TAGS_PARTIDO[15])
                partido.q3 = atts.getValue(TAGS_PARTIDO[16])
                partido.q4 = atts.getValue(TAGS_PARTIDO[17])
                partido.tiempoExtra = atts.getValue(TAGS_PARTIDO[18])
                partido.setLibre(atts.getValue(TAGS_PARTIDO[19]))
                partido.hora = atts.getValue(TAGS_PARTIDO[20])
                partido.a = atts.getValue(TAGS_PARTIDO[21])
                partido.estatus = atts.getValue(TAGS_PARTIDO[22])
                partido.mlb = getMLB(atts)
            }
        }
    }

    companion object {
        private const val TAG_LIGA = "Liga"
        private val TAGS_LIGA = arrayOf("tipo", "path", "Jornada", "id", "Nombre", "T", "libre", "ronda")
        private const val TAG_FECHA = "Fecha"
        private val TAGS_FECHA = arrayOf("grupo", "dia")
        private const val TAG_MARCADORES = "archivoMarcadores"

        private const val TAG_PARTIDO = "Partido"
        /**
         * startElement reads these by position, with LC at 12 and VC at 13, so reordering entries
         * here changes which team each value reaches.
         */
        private val TAGS_PARTIDO = arrayOf("titulo", "pr", "c", "tiempo", "imgV", "imgL", "MV", "ML", "V", "L", "idMM", "idFC", "LC", "VC", "q1", "q2", "q3", "q4", "te", "libre", "Hora", "a", "estatus")


        /**
         * Attribute lookup by name is case-sensitive, so hrV and ErV must match the feed exactly.
         * Element names, by contrast, are compared ignoring case.
         */
        private val TAGS_MLB = arrayOf(
                "e1", "e2", "e3", "e4", "e5", "e6", "e7", "e8", "e9", "e10", "e11", "e12", "e13", "e14", "e15", "e16", "e17", "e18", "e19", "e20",
                "sav", "los", "win", "hrV", "hrL", "ErV", "HtV", "ErL", "HtL", "En"
        )
    }
}
