/*
 * Builds three lists and a text value from a SAX event stream of a soccer feed: matches (Partido),
 * scorers (Goleador), standings rows (Estadistica), and the active week text. startElement clears
 * the shared text buffer, starts a fresh object for each partido, goleador or in-group equipo, and
 * raises one of three section flags. endElement first lets setMainValue treat the tag as
 * structural, which closes a section or appends the finished object. Otherwise setValue routes the
 * buffered text to the setter for whichever section is open. Values such as path, semana, dia and
 * grupo are remembered across elements and copied onto each object when it closes.
 */
package com.tallevel.cancha.parsers

import com.tallevel.cancha.objects.Estadistica
import com.tallevel.cancha.objects.Goleador
import com.tallevel.cancha.objects.Partido
import com.tallevel.cancha.objects.PartidoSoccer
import com.tallevel.grdroid.parsers.ContentHandlerBaseImpl
import org.xml.sax.Attributes

class CifrasFutInterContentHandler(estadisticas: MutableList<Estadistica>?, goleadores: MutableList<Goleador>?, marcadores: MutableList<Partido>?, semActiva: StringBuilder?) : ContentHandlerBaseImpl() {

    /**
     * A null argument makes the handler use its own private list, so results are only visible to
     * callers that pass non-null lists.
     */
    private val estadisticas: MutableList<Estadistica> = estadisticas ?: ArrayList()
    private val goleadores: MutableList<Goleador> = goleadores ?: ArrayList()
    private val marcadores: MutableList<Partido> = marcadores ?: ArrayList()
    /**
     * Receives the text of every activa element by appending, so several activa elements
     * concatenate and any text already in the caller's builder is kept.
     */
    private val semActiva: StringBuilder = semActiva ?: StringBuilder()

    /**
     * These are the objects being filled; each is replaced only when its start tag is seen, so
     * fields set before the first such tag land on these initial instances.
     */
    private var marcador: Partido = PartidoSoccer()
    private var goleador: Goleador = Goleador()
    private var estadistica: Estadistica = Estadistica()

    /**
     * These values persist across elements. path prefixes image URLs, semana and dia are stamped
     * onto each match, and grupo onto each standings row, so the feed must supply them before the
     * elements that use them.
     */
    private var path: String? = null
    private var semana: String? = null
    private var dia: String? = null
    private var grupo: String? = null

    /**
     * Section flags are set by the calendario, goleadores and grupos start tags and cleared by
     * their end tags. setValue checks them in this order, so if two are set at once the calendar
     * wins.
     */
    private var isCal = false
    private var isGol = false
    private var isEst = false

    /**
     * activa, semana and dia update handler-level state, and every other calendar tag fills the
     * current match. TAG_CALENDARIO is index 1, which here matches "semana" in TAGS_CAL, while in
     * setMainValue the same index matches "calendario" in TAGS_MAIN.
     */
    private fun setCalValue(tag: String, value: String) {
        when (findTag(TAGS_CAL, tag)) {
            TAG_ACTIVA -> semActiva.append(value)
            TAG_CALENDARIO -> semana = value
            TAG_DIA -> dia = value
            TAG_L -> marcador.l = value
            TAG_ML -> marcador.mL = value
            TAG_MV -> marcador.mV = value
            TAG_V -> marcador.v = value
            TAG_C -> marcador.c = value
            TAG_IDFC -> marcador.idFC = value
            TAG_IDMM -> marcador.idMM = value
            TAG_IMGL -> marcador.imgL = value
            TAG_IMGV -> marcador.imgV = value
            TAG_TIEMPO -> marcador.tiempo = value
            TAG_A -> marcador.a = value
            TAG_ESTATUS -> marcador.estatus = value
        }
    }

    /**
     * Standings values fill the current row. num sets the group that setMainValue later stamps on
     * each row, and img is prefixed with the last path read, e.g. path "/logos/" and img "a.png"
     * give "/logos/a.png".
     */
    private fun setEstValue(tag: String, value: String) {
        when (findTag(TAGS_EST, tag)) {
            TAG_GC -> estadistica.setGc(value)
            TAG_GF -> estadistica.setGf(value)
            TAG_JE -> estadistica.setJe(value)
            TAG_JG -> estadistica.setJg(value)
            TAG_JJ -> estadistica.setJj(value)
            TAG_JP -> estadistica.setJp(value)
            TAG_NOM_ES -> estadistica.equipo = value
            TAG_PTS -> estadistica.setPts(value)
            TAG_POS -> estadistica.setPos(value)
            TAG_IMG_ES -> estadistica.thumbnailUrl = path + value
            TAG_NUM -> grupo = value
            ID_EQTORNEO -> estadistica.idEqTorneo = value
        }
    }

    /**
     * Nom and img share names with the standings tags, so the open section flag decides whether a
     * scorer or a row receives them.
     */
    private fun setGolValue(tag: String, value: String) {
        when (findTag(TAGS_GOL, tag)) {
            TAG_EQUIPO_GO -> goleador.equipo = value
            TAG_GOLES -> goleador.setGoles(value)
            TAG_LUGAR -> goleador.setLugar(value)
            TAG_NOM_GO -> goleador.nombre = value
            TAG_IMG_GO -> goleador.thumbnailUrl = path + value
            TAG_IDEQTORNEO -> goleador.idEqTorneo = value
        }
    }

    // Handles structural tags; returns false when the tag should be read as a value instead.
    private fun setMainValue(tag: String): Boolean {
        // Returning true stops endElement from also passing the tag to setValue; an unmatched tag,
        // or equipo outside grupos, returns false.
        when (findTag(TAGS_MAIN, tag)) {
            // path is taken from this element's own buffered text here because it is listed in
            // TAGS_MAIN rather than in any section's value set.
            TAG_PATH -> path = sb.toString()
            TAG_CALENDARIO -> isCal = false
            // The match is completed with the latest dia, semana and path seen, so those must come
            // before the match's closing tag.
            TAG_PARTIDO -> {
                marcador.dia = dia
                marcador.jornada = semana
                marcador.path = path

                // The same object stays in marcador until the next partido start replaces it, so a
                // calendar value read after this point still changes the match already added.
                marcadores.add(marcador)
            }
            TAG_GOLEADOR -> goleadores.add(goleador)
            TAG_GOLEADORES -> isGol = false
            // equipo ends a standings row only inside grupos; elsewhere the tag falls through to
            // setValue as an ordinary field.
            TAG_EQUIPO_MA ->
                if (isEst) {
                    estadistica.grupo = grupo
                    estadisticas.add(estadistica)
                } else
                    return false
            TAG_GRUPOS -> isEst = false
            else -> return false
        }

        return true
    }

    /**
     * Text that arrives while no section flag is set is discarded.
     */
    private fun setValue(tag: String, value: String) {
        if (isCal) {
            setCalValue(tag, value)
        } else if (isGol) {
            setGolValue(tag, value)
        } else if (isEst) {
            setEstValue(tag, value)
        }
    }

    /**
     * Reads the element's text from the base class's buffer sb, which startElement emptied when
     * this element opened.
     */
    override fun endElement(uri: String, localName: String, qName: String) {
        if (!setMainValue(localName)) {
            setValue(localName, sb.toString())
        }
    }

    override fun startElement(uri: String, localName: String, qName: String, atts: Attributes) {
        // Clears text left over from the previous element before this element's text accumulates.
        sb.delete(0, sb.length)
        if (localName.equals(PARTIDO_TAG, ignoreCase = true)) {
            marcador = PartidoSoccer()
        } else if (localName.equals(GOLEADOR_TAG, ignoreCase = true)) {
            goleador = Goleador()
        } else if (localName.equals(EQUIPO_TAG, ignoreCase = true) && isEst) {
            estadistica = Estadistica()
        } else if (localName.equals(CAL_TAG, ignoreCase = true)) {
            isCal = true
        } else if (localName.equals(GOLEADORES_TAG, ignoreCase = true)) {
            isGol = true
        } else if (localName.equals(GRUPOS_TAG, ignoreCase = true)) {
            isEst = true
        }
    }

    companion object {

        /**
         * Each TAG_ constant below is the position of its name in the array it is used with, so
         * adding or reordering names here requires renumbering those constants.
         */
        private val TAGS_CAL = arrayOf("activa", "semana", "dia", "L", "ML", "MV", "V", "c", "idFC", "idMM", "imgL", "imgV", "tiempo", "a", "estatus")

        @Suppress("PrivatePropertyName")
        private const val TAG_ACTIVA = 0

        @Suppress("PrivatePropertyName")
        private const val TAG_CALENDARIO = 1

        @Suppress("PrivatePropertyName")
        private const val TAG_DIA = 2

        @Suppress("PrivatePropertyName")
        private const val TAG_L = 3

        @Suppress("PrivatePropertyName")
        private const val TAG_ML = 4

        @Suppress("PrivatePropertyName")
        private const val TAG_MV = 5

        @Suppress("PrivatePropertyName")
        private const val TAG_V = 6

        @Suppress("PrivatePropertyName")
        private const val TAG_C = 7

        @Suppress("PrivatePropertyName")
        private const val TAG_IDFC = 8

        @Suppress("PrivatePropertyName")
        private const val TAG_IDMM = 9

        @Suppress("PrivatePropertyName")
        private const val TAG_IMGL = 10

        @Suppress("PrivatePropertyName")
        private const val TAG_IMGV = 11

        @Suppress("PrivatePropertyName")
        private const val TAG_TIEMPO = 12

        @Suppress("PrivatePropertyName")
        private const val TAG_A = 13

        @Suppress("PrivatePropertyName")
        private const val TAG_ESTATUS = 14


        /**
         * These are start-tag names compared case-insensitively in startElement, separate from the
         * index constants.
         */
        @Suppress("PrivatePropertyName")
        private const val CAL_TAG = "calendario"

        private val TAGS_GOL = arrayOf("Equipo", "Goles", "Lugar", "Nom", "img", "IdEqTorneo")

        @Suppress("PrivatePropertyName")
        private const val TAG_EQUIPO_GO = 0

        @Suppress("PrivatePropertyName")
        private const val TAG_GOLES = 1

        @Suppress("PrivatePropertyName")
        private const val TAG_LUGAR = 2

        @Suppress("PrivatePropertyName")
        private const val TAG_NOM_GO = 3

        @Suppress("PrivatePropertyName")
        private const val TAG_IMG_GO = 4

        @Suppress("PrivatePropertyName")
        private const val TAG_IDEQTORNEO = 5

        /**
         * Shares the names Nom and img with TAGS_GOL.
         */
        private val TAGS_EST = arrayOf("GC", "GF", "JE", "JG", "JJ", "JP", "Nom", "PTS", "Pos", "img", "num", "idEqTorneo")

        @Suppress("PrivatePropertyName")
        private const val TAG_GC = 0

        @Suppress("PrivatePropertyName")
        private const val TAG_GF = 1

        @Suppress("PrivatePropertyName")
        private const val TAG_JE = 2

        @Suppress("PrivatePropertyName")
        private const val TAG_JG = 3

        @Suppress("PrivatePropertyName")
        private const val TAG_JJ = 4

        @Suppress("PrivatePropertyName")
        private const val TAG_JP = 5

        @Suppress("PrivatePropertyName")
        private const val TAG_NOM_ES = 6

        @Suppress("PrivatePropertyName")
        private const val TAG_PTS = 7

        @Suppress("PrivatePropertyName")
        private const val TAG_POS = 8

        @Suppress("PrivatePropertyName")
        private const val TAG_IMG_ES = 9

        @Suppress("PrivatePropertyName")
        private const val TAG_NUM = 10

        @Suppress("PrivatePropertyName")
        private const val ID_EQTORNEO = 11

        /**
         * Indices 0 to 6 map to TAG_PATH, TAG_CALENDARIO, TAG_PARTIDO, TAG_GOLEADOR,
         * TAG_GOLEADORES, TAG_EQUIPO_MA and TAG_GRUPOS. Index 1 reuses TAG_CALENDARIO from the
         * calendar set.
         */
        private val TAGS_MAIN = arrayOf("path", "calendario", "partido", "goleador", "goleadores", "equipo", "grupos")

        @Suppress("PrivatePropertyName")
        private const val TAG_PATH = 0

        @Suppress("PrivatePropertyName")
        private const val GOLEADOR_TAG = "goleador"

        @Suppress("PrivatePropertyName")
        private const val PARTIDO_TAG = "partido"

        @Suppress("PrivatePropertyName")
        private const val GOLEADORES_TAG = "goleadores"

        @Suppress("PrivatePropertyName")
        private const val EQUIPO_TAG = "equipo"

        @Suppress("PrivatePropertyName")
        private const val GRUPOS_TAG = "grupos"

        @Suppress("PrivatePropertyName")
        private const val TAG_GOLEADOR = 3

        @Suppress("PrivatePropertyName")
        private const val TAG_GOLEADORES = 4

        @Suppress("PrivatePropertyName")
        private const val TAG_EQUIPO_MA = 5

        @Suppress("PrivatePropertyName")
        private const val TAG_GRUPOS = 6

        @Suppress("PrivatePropertyName")
        private const val TAG_PARTIDO = 2
    }
}
