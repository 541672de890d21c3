/*
 * Reads football statistics from SAX attributes alone. Each Equipo or Jugador element becomes an
 * Estadistica, Goleador or Descenso, chosen by whichever of TablaGral, Goleadores or Descenso was
 * the last section tag seen, and is appended to the matching list. The Estadisticas element
 * supplies the path prefix joined to every img attribute. No element text is read and endElement
 * does nothing, so parentType and path are the only state carried between elements.
 */
package com.tallevel.cancha.parsers

import com.tallevel.cancha.objects.Descenso
import com.tallevel.cancha.objects.Estadistica
import com.tallevel.cancha.objects.Goleador
import com.tallevel.grdroid.parsers.ContentHandlerBaseImpl

import org.xml.sax.Attributes

class EstadisticasContentHandler(
    tEstadisticas: MutableList<Estadistica>?,
    gEstadisticas: MutableList<Goleador>?,
    dEstadisticas: MutableList<Descenso>?
) : ContentHandlerBaseImpl() {

    /**
     * Set from the path attribute of Estadisticas and needed before the first row, since Kotlin's
     * nullable plus turns a missing path or img into the text null inside thumbnailUrl.
     */
    private var path: String? = null
    /**
     * Rows reach the caller only through lists it passed in; a list created here for a null
     * argument is dropped in endDocument.
     */
    private var tEstadisticas: MutableList<Estadistica>? = tEstadisticas ?: ArrayList()
    private var gEstadisticas: MutableList<Goleador>? = gEstadisticas ?: ArrayList()
    private var dEstadisticas: MutableList<Descenso>? = dEstadisticas ?: ArrayList()
    /**
     * Selects the builder in saveData; the TYPE_ values (10 to 12 and -1) are kept apart from the
     * tag indices 0 to 5.
     */
    private var parentType: Int = TYPE_OTHER


    private fun buildDescenso(atts: Attributes) {
        val descenso = Descenso()

        descenso.idEquipo = atts.getValue(ATTIDEQUIPOTORNEO)
        descenso.nombre = atts.getValue(ATTNOM)
        descenso.setPos(atts.getValue(ATTPOS))
        descenso.setPuntos(atts.getValue(ATTPUNTOS))
        descenso.setJuegos(atts.getValue(ATTJUEGOS))
        descenso.setPro(atts.getValue(ATTPRO))
        // Joined by plain concatenation, e.g. path 'x/' and img 'y.png' give 'x/y.png', so path
        // must carry its own trailing separator.
        descenso.thumbnailUrl = path + atts.getValue(ATTIMG)

        dEstadisticas?.add(descenso)
    }

    private fun buildEstadistica(atts: Attributes) {
        val estadistica = Estadistica()

        estadistica.idEqTorneo = atts.getValue(ATTIDEQUIPOTORNEO)
        estadistica.equipo = atts.getValue(ATTNOM)
        estadistica.setPos(atts.getValue(ATTPOS))
        estadistica.setJj(atts.getValue(ATTJJ))
        estadistica.setJg(atts.getValue(ATTJG))
        estadistica.setJe(atts.getValue(ATTJE))
        estadistica.setJp(atts.getValue(ATTJP))
        estadistica.setGf(atts.getValue(ATTGF))
        estadistica.setGc(atts.getValue(ATTGC))
        estadistica.setPts(atts.getValue(ATTPTS))
        estadistica.thumbnailUrl = path + atts.getValue(ATTIMG)

        tEstadisticas?.add(estadistica)
    }

    private fun buildGoleador(atts: Attributes) {
        val goleador = Goleador()

        goleador.id = atts.getValue(ATTID)
        goleador.nombre = atts.getValue(ATTNOM)
        goleador.setLugar(atts.getValue(ATTLUGAR))
        goleador.equipo = atts.getValue(ATTEQU)
        goleador.setGoles(atts.getValue(ATTGOLES))
        goleador.idEqTorneo = atts.getValue(ATTIDEQUIPOTORNEO)
        goleador.thumbnailUrl = path + atts.getValue(ATTIMG)

        gEstadisticas?.add(goleador)
    }

    /**
     * A row is built according to the last section type, not its own tag name: a Jugador under
     * TablaGral becomes an Estadistica, and under TYPE_OTHER the row is dropped.
     */
    private fun saveData(atts: Attributes) {
        when (parentType) {
            TYPE_TGRAL -> buildEstadistica(atts)
            TYPE_GOLEADORES -> buildGoleador(atts)
            TYPE_DESCENSO -> buildDescenso(atts)
        }
    }

    /**
     * Only this handler's references are cleared; the lists keep their rows for the caller.
     */
    override fun endDocument() {
        tEstadisticas = null
        gEstadisticas = null
        dEstadisticas = null
        super.endDocument()
    }

    /**
     * Nothing resets at end tags, so parentType persists until another section tag or an
     * unrecognized tag arrives.
     */
    override fun endElement(uri: String, localName: String, qName: String) {

    }

    override fun startElement(
        uri: String,
        localName: String,
        qName: String,
        atts: Attributes
    ) {
        // Any tag outside TAGSMAIN resets parentType to TYPE_OTHER, so rows after an unknown
        // sibling are ignored until the next section tag; Estadisticas changes only path.
        when (findTag(TAGSMAIN, localName)) {
            TAGEQUIPO, TAGJUGADOR -> saveData(atts)
            TAGTGRAL -> parentType = TYPE_TGRAL
            TAGGOLEADORES -> parentType = TYPE_GOLEADORES
            TAGDESCENSO -> parentType = TYPE_DESCENSO
            TAGESTADISTICA -> path = atts.getValue(ATTPATH)
            else -> parentType = TYPE_OTHER
        }
    }

    companion object {
        private const val TAGEQUIPO = 0
        private const val TAGJUGADOR = 1
        private const val TAGTGRAL = 2
        private const val TAGGOLEADORES = 3
        private const val TAGDESCENSO = 4
        private const val TAGESTADISTICA = 5
        private const val TYPE_TGRAL = 10
        private const val TYPE_GOLEADORES = 11
        private const val TYPE_DESCENSO = 12
        private const val TYPE_OTHER = -1
        /**
         * Positions equal the TAG constants above. 'Equipo' here is an element name, while ATTEQU
         * reads an attribute of the same spelling on goleador rows.
         */
        private val TAGSMAIN: Array<String> = arrayOf(
            "Equipo",
            "Jugador",
            "TablaGral",
            "Goleadores",
            "Descenso",
            "Estadisticas"
        )

        private const val ATTIDEQUIPOTORNEO = "IdEqTorneo"
        private const val ATTNOM = "Nom"
        private const val ATTPOS = "Pos"
        private const val ATTJJ = "JJ"
        private const val ATTJG = "JG"
        private const val ATTJE = "JE"
        private const val ATTJP = "JP"
        private const val ATTGF = "GF"
        private const val ATTGC = "GC"
        private const val ATTPTS = "PTS"
        private const val ATTIMG = "img"
        private const val ATTID = "id"
        private const val ATTLUGAR = "Lugar"
        private const val ATTEQU = "Equipo"
        private const val ATTGOLES = "Goles"
        private const val ATTPUNTOS = "puntos"
        private const val ATTJUEGOS = "juegos"
        private const val ATTPRO = "PRO"
        private const val ATTPATH = "path"
    }


}
