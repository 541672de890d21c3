/*
 * Reads a standings XML feed through SAX callbacks into DivisionMLBNFL objects, each holding a
 * list of CifraMLBNFL team rows. startElement opens a new division or team and clears the text
 * buffer. endElement either closes that object and appends it to its parent list, or hands the
 * element's text to setValue, which routes it to a field by tag name. The league name, path and
 * icon are kept in fields shared across divisions and copied into each division when it closes, so
 * the feed must give them before the closing tags that read them.
 */
package com.tallevel.cancha.parsers

import com.tallevel.cancha.objects.CifraMLBNFL
import com.tallevel.cancha.objects.DivisionMLBNFL
import com.tallevel.grdroid.parsers.ContentHandlerBaseImpl
import org.xml.sax.Attributes

class CifrasNBAContentHandler(
    divisiones: MutableList<DivisionMLBNFL>?
) : ContentHandlerBaseImpl() {
    /**
     * Result list. A null argument gives a fresh list that is never exposed, so callers pass their
     * own list to read the output.
     */
    private val divisiones: MutableList<DivisionMLBNFL> = divisiones ?: ArrayList()
    private var division: DivisionMLBNFL? = null
    private var cifras: MutableList<CifraMLBNFL>? = null
    private var cifra: CifraMLBNFL? = null
    /**
     * True from a division's start tag to its end tag. It decides whether nombre and img describe
     * the division and its teams or the feed as a whole.
     */
    private var isDivision = false
    private var path: String? = null
    private var icon: String? = null
    private var liga: String? = null

    private fun setValue(tag: String, value: String) {

        when (findTag(TAGS, tag)) {
            TAG_NOMBRE -> if (isDivision) {
                division?.name = value
            } else {
                liga = value
            }

            TAG_PATH -> path = value
            TAG_IMG -> if (isDivision) {
                // The thumbnail joins the last path value seen with the image name, e.g. path
                // "fotos/" and img "12.png" give "fotos/12.png". It goes to the most recently
                // created team.
                cifra?.thumbnailUrl = path + value
            } else {
                icon = value
            }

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
            TAG_RECCON -> cifra?.con = value
            TAG_RECDIV -> cifra?.div = value
            TAG_ID_EQ_TORNEO -> cifra?.idEqTorneo = value
        }
    }

    override fun endElement(uri: String, localName: String, qName: String) {
        if (localName.equals(TAG_DIVISION, ignoreCase = true)) {
            isDivision = false
            // Needs a preceding division start tag, since division and cifras are only assigned
            // there.
            division!!.cifras = cifras
            division!!.path = path
            division!!.icon = icon
            division!!.liga = liga
            divisiones.add(division!!)
        } else if (localName.equals(TAG_EQUIPO, ignoreCase = true)) {
            // The team takes the division name as set so far, so a division's nombre must come
            // before its teams for them to get it.
            cifra!!.division = division?.name

            cifra!!.liga = liga
            cifras!!.add(cifra!!)
        } else {
            setValue(localName, sb.toString())
        }
    }

    override fun startElement(uri: String, localName: String, qName: String, atts: Attributes) {
        sb.delete(0, sb.length)
        if (localName.equals(TAG_DIVISION, ignoreCase = true)) {
            isDivision = true
            division = DivisionMLBNFL()
            cifras = ArrayList()
        } else if (localName.equals(TAG_EQUIPO, ignoreCase = true)) {
            cifra = CifraMLBNFL()
        }
    }

    companion object {
        private val TAGS: Array<String> = arrayOf(
            "img", "nombre", "path", "G", "JV", "LOC", "Nom",
            "P",
            "PCT", "RAC", "U10", "VIS", "E", "recCon", "recDiv", "IdEqTorneo"
        )

        private const val TAG_DIVISION = "division"
        private const val TAG_EQUIPO = "equipo"

        private const val TAG_IMG = 0
        private const val TAG_NOMBRE = 1
        private const val TAG_PATH = 2
        private const val TAG_G = 3
        private const val TAG_JV = 4
        private const val TAG_LOC = 5
        private const val TAG_NOM = 6
        private const val TAG_P = 7
        private const val TAG_PCT = 8
        private const val TAG_RAC = 9
        private const val TAG_U10 = 10
        private const val TAG_VIS = 11
        private const val TAG_E = 12
        private const val TAG_RECCON = 13
        private const val TAG_RECDIV = 14
        private const val TAG_ID_EQ_TORNEO = 15
    }
}
