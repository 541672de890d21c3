/*
 * Collects standings divisions from a SAX stream, where each division element becomes a
 * DivisionMLBNFL holding its own list of CifraMLBNFL team rows. startElement clears the text
 * buffer and opens either a new division with a fresh list or a new team row. endElement closes
 * those two, and every other tag is a value routed through setValue. League-level values (path,
 * icon, liga) are remembered and copied onto each division when it closes.
 */
package com.tallevel.cancha.parsers

import com.tallevel.cancha.objects.CifraMLBNFL
import com.tallevel.cancha.objects.DivisionMLBNFL
import com.tallevel.grdroid.parsers.ContentHandlerBaseImpl
import org.xml.sax.Attributes

class CifrasMLBNFLContentHandler(divisiones: MutableList<DivisionMLBNFL>?) : ContentHandlerBaseImpl() {

    /**
     * A null argument leaves the results in a private list that callers cannot read.
     */
    private val divisiones: MutableList<DivisionMLBNFL> = divisiones ?: ArrayList()
    private var path: String? = null
    private var icon: String? = null
    private var liga: String? = null

    /**
     * This is true between a division's start and end tags; it decides whether img and nombre
     * belong to the team and division or to the league.
     */
    private var isDivision: Boolean = false

    private var division: DivisionMLBNFL? = null

    private var cifra: CifraMLBNFL? = null
    private var cifras: ArrayList<CifraMLBNFL>? = null

    private fun setValue(tag: String, value: String) {
        when (findTag(TAGS, tag)) {
            // Inside a division img is a team thumbnail prefixed with the last path read; outside
            // it is the league icon.
            TAG_IMG ->
                if (isDivision) {
                    cifra?.thumbnailUrl = path + value
                } else {
                    icon = value
                }
            // nombre inside a division names the division and outside it names the league; team
            // names come from Nom instead.
            TAG_NOMBRE ->
                if (isDivision) {
                    division?.name = value
                } else {
                    liga = value
                }
            TAG_PATH -> path = value
            TAG_DIV -> cifra?.div = value
            TAG_G -> cifra?.g = value
            TAG_JV -> cifra?.jv = value
            TAG_LOC -> cifra?.loc = value
            TAG_NOM -> cifra?.name = value
            TAG_P -> cifra?.p = value
            TAG_PCT -> cifra?.pct = value
            TAG_RAC -> cifra?.rac = value
            TAG_U10 -> cifra?.u10 = value
            TAG_VIS -> cifra?.vis = value
            TAG_E -> cifra?.e = value
            TAG_CON -> cifra?.con = value
            TAG_ID_EQ_TORNEO -> cifra?.idEqTorneo = value
        }
    }

    override fun endElement(uri: String, localName: String, qName: String) {
        // Attaches the team list and the latest icon, path and liga; division!! throws if this end
        // tag has no matching division start.
        if (localName.equals(TAG_DIVISION, ignoreCase = true)) {
            isDivision = false
            division?.cifras = cifras
            division?.icon = icon
            division?.path = path
            division?.liga = liga

            divisiones.add(division!!)
        } else if (localName.equals(TAG_EQUIPO, ignoreCase = true)) {
            // cifra!! needs an earlier equipo start, and cifras!! needs an earlier division start
            // because cifras is created only there.
            val cifra = cifra!!

            // Stamps the division name read so far, so nombre must come before the division's
            // teams.
            cifra.division = division?.name
            cifra.liga = liga

            cifras!!.add(cifra)
        } else {
            setValue(localName, sb.toString())
        }
    }

    override fun startElement(uri: String, localName: String, qName: String, atts: Attributes) {
        sb.delete(0, sb.length)

        if (localName.equals(TAG_DIVISION, ignoreCase = true)) {
            isDivision = true
            division = DivisionMLBNFL()
            // A fresh list per division means each division owns its own rows.
            cifras = ArrayList()
        } else if (localName.equals(TAG_EQUIPO, ignoreCase = true)) {
            cifra = CifraMLBNFL()
        }
    }

    companion object {

        @Suppress("PrivatePropertyName")
        private const val TAG_EQUIPO = "equipo"

        @Suppress("PrivatePropertyName")
        private const val TAG_DIVISION = "division"

        /**
         * Each TAG_ constant below is the position of its name here, so reordering or inserting
         * names requires renumbering them.
         */
        private val TAGS = arrayOf("img", "nombre", "path", "DIV", "G", "JV", "LOC", "Nom", "P", "PCT", "RAC", "U10", "VIS", "E", "CON", "IdEqTorneo")

        @Suppress("PrivatePropertyName")
        private const val TAG_IMG = 0

        @Suppress("PrivatePropertyName")
        private const val TAG_NOMBRE = 1

        @Suppress("PrivatePropertyName")
        private const val TAG_PATH = 2

        @Suppress("PrivatePropertyName")
        private const val TAG_DIV = 3

        @Suppress("PrivatePropertyName")
        private const val TAG_G = 4

        @Suppress("PrivatePropertyName")
        private const val TAG_JV = 5

        @Suppress("PrivatePropertyName")
        private const val TAG_LOC = 6

        @Suppress("PrivatePropertyName")
        private const val TAG_NOM = 7

        @Suppress("PrivatePropertyName")
        private const val TAG_P = 8

        @Suppress("PrivatePropertyName")
        private const val TAG_PCT = 9

        @Suppress("PrivatePropertyName")
        private const val TAG_RAC = 10

        @Suppress("PrivatePropertyName")
        private const val TAG_U10 = 11

        @Suppress("PrivatePropertyName")
        private const val TAG_VIS = 12

        @Suppress("PrivatePropertyName")
        private const val TAG_E = 13

        @Suppress("PrivatePropertyName")
        private const val TAG_CON = 14

        @Suppress("PrivatePropertyName")
        private const val TAG_ID_EQ_TORNEO = 15
    }


}
