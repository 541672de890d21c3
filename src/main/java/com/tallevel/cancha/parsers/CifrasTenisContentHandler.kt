/*
 * Parses a tennis XML feed into three lists supplied by the caller: tournament events, champions
 * and player rankings. startElement turns on a section flag for calendario, campeones or ranking,
 * records the league from an ATP or WTA tag, and creates a fresh object for each evento, campeon
 * or jugador. endElement stamps the current league on that object and appends it, or passes the
 * element's text to setValue. setValue picks the field table from the section flag, so field tags
 * only take effect inside one of the three sections.
 */
package com.tallevel.cancha.parsers

import com.tallevel.cancha.objects.TenisCampeon
import com.tallevel.cancha.objects.TenisEvento
import com.tallevel.cancha.objects.TenisJugador
import com.tallevel.grdroid.parsers.ContentHandlerBaseImpl
import org.xml.sax.Attributes

class CifrasTenisContentHandler(
    eventos: MutableList<TenisEvento>?,
    campeones: MutableList<TenisCampeon>?,
    jugadores: MutableList<TenisJugador>?
) : ContentHandlerBaseImpl() {
    /**
     * A null argument is replaced by a private list that is never exposed, so results are only
     * visible through lists the caller passes in.
     */
    private val eventos: MutableList<TenisEvento> = eventos ?: ArrayList()
    private val campeones: MutableList<TenisCampeon> = campeones ?: ArrayList()
    private val jugadores: MutableList<TenisJugador> = jugadores ?: ArrayList()
    private var evento: TenisEvento? = null
    private var campeon: TenisCampeon? = null
    private var jugador: TenisJugador? = null
    private var isCalendar = false
    private var isChampion = false
    private var isRanking = false
    /**
     * Stays set until the next ATP or WTA start tag, so every item after it inherits that league.
     */
    private var liga: String? = null
    /**
     * Calendar title shared by all following events until another titulo element replaces it.
     */
    private var titulo: String? = null
    private fun setValue(tag: String, value: String) {
        // Flags are checked in calendar, champion, ranking order. If nesting leaves more than one
        // on, only the first match is used, and text outside all three sections is dropped.
        if (isCalendar) {
            setCalValue(tag, value)
        } else if (isChampion) {
            setCamValue(tag, value)
        } else if (isRanking) {
            setRanValue(tag, value)
        }
    }

    private fun setCalValue(tag: String, value: String) {
        when (findTag(TAGS_CAL, tag)) {
            TAG_TITULO -> titulo = value
            TAG_FECHAS -> evento?.fechas = value
            TAG_LOC -> evento?.ubicacion = value
            TAG_NOMBRE -> evento?.nombre = value
        }
    }

    private fun setCamValue(tag: String, value: String) {
        when (findTag(TAGS_CAM, tag)) {
            TAG_C -> campeon?.campeon = value
            TAG_F -> campeon?.fecha = value
            TAG_SC -> campeon?.subCampeon = value
            TAG_T -> campeon?.titulo = value
        }
    }

    private fun setRanValue(tag: String, value: String) {
        when (findTag(TAGS_RAN, tag)) {
            TAG_JUG -> jugador?.jugador = value
            TAG_M -> jugador?.m = value
            TAG_PT -> jugador?.puntos = value
            TAG_PAIS -> jugador?.pais = value
            TAG_RK -> jugador?.ranking = value
        }
    }

    override fun endElement(uri: String, localName: String, qName: String) {
        if (localName.equals(TAG_CALENDARIO, ignoreCase = true)) {
            isCalendar = false
        } else if (localName.equals(TAG_CAMPEONES, ignoreCase = true)) {
            isChampion = false
        } else if (localName.equals(TAG_RANKING, ignoreCase = true)) {
            isRanking = false
        } else if (localName.equals(TAG_EVENTO, ignoreCase = true)) {
            // The event gets the latest titulo and league when it closes, so a titulo element must
            // come before the events it heads.
            evento!!.titulo = titulo
            evento!!.liga = liga
            eventos.add(evento!!)
        } else if (localName.equals(TAG_CAMPEON, ignoreCase = true)) {
            campeon!!.liga = liga
            campeones.add(campeon!!)
        } else if (localName.equals(TAG_JUGADOR, ignoreCase = true)) {
            jugador!!.liga = liga
            jugadores.add(jugador!!)
        } else {
            setValue(localName, sb.toString())
        }
    }

    override fun startElement(uri: String, localName: String, qName: String, atts: Attributes) {
        sb.delete(0, sb.length)
        if (localName.equals(TAG_CALENDARIO, ignoreCase = true)) {
            isCalendar = true
        } else if (localName.equals(TAG_CAMPEONES, ignoreCase = true)) {
            isChampion = true
        } else if (localName.equals(TAG_RANKING, ignoreCase = true)) {
            isRanking = true
        } else if (localName.equals(TAG_ATP, ignoreCase = true)) {
            // Stores the constant rather than the tag as written, so a lower-case wta element
            // still yields "WTA".
            liga = TAG_ATP
        } else if (localName.equals(TAG_WTA, ignoreCase = true)) {
            liga = TAG_WTA
        } else if (localName.equals(TAG_EVENTO, ignoreCase = true)) {
            evento = TenisEvento()
        } else if (localName.equals(TAG_CAMPEON, ignoreCase = true)) {
            campeon = TenisCampeon()
        } else if (localName.equals(TAG_JUGADOR, ignoreCase = true)) {
            jugador = TenisJugador()
        }
    }

    companion object {
        /**
         * Each TAG_ constant below equals the position of its name in this array. Reordering the
         * array without the constants sends values to the wrong fields.
         */
        private val TAGS_CAL: Array<String> = arrayOf(
            "titulo",
            "fechas", "loc", "nombre"
        )

        private const val TAG_TITULO = 0
        private const val TAG_FECHAS = 1
        private const val TAG_LOC = 2
        private const val TAG_NOMBRE = 3

        private const val TAG_CALENDARIO = "calendario"
        private const val TAG_ATP = "ATP"
        private const val TAG_WTA = "WTA"
        private const val TAG_EVENTO = "evento"

        private val TAGS_CAM: Array<String> = arrayOf(
            "c",
            "f", "sc", "t"
        )

        private const val TAG_C = 0
        private const val TAG_F = 1
        private const val TAG_SC = 2
        private const val TAG_T = 3

        private const val TAG_CAMPEONES = "campeones"
        private const val TAG_CAMPEON = "campeon"

        private val TAGS_RAN: Array<String> = arrayOf(
            "Jug", "M",
            "PT", "Pais", "RK"
        )

        private const val TAG_JUG = 0
        private const val TAG_M = 1
        private const val TAG_PT = 2
        private const val TAG_PAIS = 3
        private const val TAG_RK = 4

        private const val TAG_RANKING = "ranking"
        private const val TAG_JUGADOR = "jugador"
    }
}
