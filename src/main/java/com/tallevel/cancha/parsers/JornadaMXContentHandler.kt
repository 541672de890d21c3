/*
 * Turns a SAX stream of one round of matches ("jornada") into PartidoMX objects and appends each
 * one to a caller-supplied list. startElement creates the object for each container tag and sets
 * `section`. endElement either closes a container or sends the buffered leaf text to the setter
 * that `section` selects. Round-level values (round, name, path, bye, day) are kept in fields and
 * copied onto every match when its "partido" tag closes, along with a running position. Detail
 * entries, line-ups with their icons, and commentary are built in lists that are attached to the
 * match currently open.
 */
package com.tallevel.cancha.parsers

import com.tallevel.cancha.objects.Alineacion
import com.tallevel.cancha.objects.Icono
import com.tallevel.cancha.objects.Narracion
import com.tallevel.cancha.objects.Partido
import com.tallevel.cancha.objects.PartidoDetalle
import com.tallevel.cancha.objects.PartidoMX
import com.tallevel.grdroid.parsers.ContentHandlerBaseImpl
import org.xml.sax.Attributes

/**
 * Completed matches are appended to `partidos`; when null is passed, the init block substitutes a
 * new list.
 */
class JornadaMXContentHandler(partidos: MutableList<Partido?>?) : ContentHandlerBaseImpl() {
    private var partido: PartidoMX? = null
    private var libre: String? = null
    private var jornada: String? = null
    private var iconos: MutableList<Icono>? = null
    private var nombre: String? = null
    private var path: String? = null
    private var dia: String? = null
    private var alineacion: Alineacion? = null
    private var alineaciones: MutableList<Alineacion>? = null
    private var narraciones: MutableList<Narracion>? = null
    private var narracion: Narracion? = null
    private var detalles: MutableList<PartidoDetalle>? = null
    private var detalle: PartidoDetalle? = null
    private var partidos: MutableList<Partido?>? = null
    private var tipoAlineacion: String? = null
    /**
     * Selects which setter receives leaf text. It starts at JORNADA (-1) so tags outside any match
     * feed the round-level fields, and it is reset to -1 after each match.
     */
    private var section: Int = -1
    /**
     * Order counter stamped onto matches: the first completed match gets 0, the next 1, and so on.
     */
    private var position: Int = 0


    /**
     * Container tags finish and attach their objects here. Any other tag's text, collected in `sb`
     * since its start tag, goes through setValue.
     */
    override fun endElement(uri: String, localName: String, qName: String) {
        when (findTag(MAINTAGS, localName)) {
            PARTIDO -> {
                // Going back to -1 means tags that appear between matches are read as round-level
                // values again.
                section = -1
                if (partido != null) partido!!.dia = dia
                if (partido != null) partido!!.nombre = nombre
                if (partido != null) partido!!.path = path
                if (partido != null) partido!!.jornadaLibre = libre
                if (partido != null) partido!!.jornada = jornada
                // A match whose own "narraciones" block was never closed gets the current list
                // instead. After an earlier match's block that is the fresh empty list created
                // there; before any block it is null.
                if (partido?.narraciones == null && partido != null) partido!!.narraciones = (
                    narraciones
                )
                // The post-increment gives this match the current value, so the second match
                // closed gets 1.
                if (partido != null) partido!!.position = position++
                if (partidos != null) partidos!!.add(partido)
            }

            DETALLE -> {
                section = PARTIDO
                if (partido != null) partido!!.detallePartido = detalles
            }

            // Each "dict" entry joins the detail list opened by the enclosing "detalle".
            DICT -> if (detalles != null) detalles!!.add(detalle!!)

            ESTADISTICA -> {
                section = PARTIDO
                if (partido != null) partido!!.alineaciones = alineaciones
            }

            ALINEACION -> {
                if (alineacion != null) alineacion!!.seccion = tipoAlineacion
                if (alineaciones != null) alineaciones!!.add(alineacion!!)
            }

            // Attaches the icons collected from "string" tags inside "iconos" to the line-up that
            // is currently open.
            ICONOS -> if (alineacion != null) alineacion!!.iconos = iconos

            NARRACIONES -> {
                section = PARTIDO
                if (partido != null) partido!!.narraciones = narraciones
                // A new list replaces the one just handed to the match, so the next match's
                // commentary does not go into it.
                narraciones = ArrayList()
            }

            NARRACION -> if (narraciones != null) narraciones!!.add(narracion!!)

            else -> this.setValue(localName, sb.toString())
        }
    }

    /**
     * Sections with no branch here ignore the value.
     */
    private fun setValue(tag: String, value: String) {
        when (section) {
            JORNADA -> this.setJornadaValue(tag, value)
            DETALLE -> this.setDetalle(tag, value)
            PARTIDO -> this.setPartidoValue(tag, value)
            ALINEACION -> this.setAlineacion(tag, value)
            NARRACIONES -> this.setNarracionValue(tag, value)
        }
    }

    /**
     * These values wait in fields until a match ends, because they are copied onto every match.
     * The A* constants are reused because their values 0–4 line up with the positions in
     * JORNADATAGS ("jornada" is 0, "dia" is 4).
     */
    private fun setJornadaValue(tag: String, value: String) {
        when (findTag(JORNADATAGS, tag)) {
            ANOMBRE -> jornada = value
            ANUMERO -> nombre = value
            ASTRING -> path = value
            ANOMBRELOCAL -> libre = value
            ANOMBREVISITANTE -> dia = value
        }
    }

    private fun setPartidoValue(tag: String, value: String) {
        when (findTag(PARTIDOTAGS, tag)) {
            PL -> if (partido != null) partido!!.l = value
            PML -> if (partido != null) partido!!.mL = value
            PMV -> if (partido != null) partido!!.mV = value
            PV -> if (partido != null) partido!!.v = value
            PC -> if (partido != null) partido!!.c = value
            PIDFC -> if (partido != null) partido!!.idFC = value
            PIDMM -> if (partido != null) partido!!.idMM = value
            PIMGL -> if (partido != null) partido!!.imgL = value
            PIMGV -> if (partido != null) partido!!.imgV = value
            PPENALES -> if (partido != null) partido!!.pr = value
            PTIEMPO -> if (partido != null) partido!!.tiempo = value
            PTITULO -> if (partido != null) partido!!.titulo = value
            // This field is written through a setter method, not a property.
            PLIBRE -> if (partido != null) partido!!.setLibre(value)
            PA -> if (partido != null) partido!!.a = value
            PMINUTOS -> if (partido != null) partido!!.minutos = value
            PESTATUS -> if (partido != null) partido!!.estatus = value
        }
    }

    private fun setDetalle(tag: String, value: String) {
        when (findTag(DETALLETAGS, tag)) {
            // Both icon tags fill the same field. The side is recorded only by the name tags
            // below, as "L" or "V".
            ICONOV, ICONOL -> if (detalle != null) detalle!!.icono = value
            NOMBREL -> {
                if (detalle != null) detalle!!.nombre = value
                if (detalle != null) detalle!!.tipo = "L"
            }

            NOMBREV -> {
                if (detalle != null) detalle!!.nombre = value
                if (detalle != null) detalle!!.tipo = "V"
            }

            MINUTO -> if (detalle != null) detalle!!.minuto = value
        }
    }

    private fun setAlineacion(tag: String, value: String) {
        when (findTag(ALINEACIONTAGS, tag)) {
            ANOMBRE -> if (alineacion != null) alineacion!!.nombre = value
            ANUMERO -> if (alineacion != null) alineacion!!.numero = value
            // Each "string" inside a line-up becomes an Icono in the current icon list. That list
            // is attached to the line-up when "iconos" closes.
            ASTRING -> if (iconos != null) iconos!!.add(
                Icono(
                    value
                )
            )
        }
    }

    private fun setNarracionValue(tag: String, value: String) {
        when (findTag(NARRACIONTAGS, tag)) {
            ANOMBRE -> if (narracion != null) narracion!!.idnarracion = value
            ANUMERO -> if (narracion != null) narracion!!.imagenID = value
            ASTRING -> if (narracion != null) narracion!!.minuto = value
            ANOMBRELOCAL -> if (narracion != null) narracion!!.texto = value
            ANOMBREVISITANTE -> if (narracion != null) narracion!!.tiempo = value
        }
    }

    /**
     * Clearing these references makes the next document start with no leftover objects. Matches
     * already appended stay in the caller's list.
     */
    override fun endDocument() {
        alineaciones = null
        iconos = null
        narraciones = null
        partidos = null
        detalles = null
        narracion = null
        detalle = null
        partido = null
        super.endDocument()
    }


    override fun startElement(
        uri: String,
        localName: String,
        qName: String,
        atts: Attributes
    ) {
        // Emptying the buffer here means that, at the end tag, `sb` holds only text collected
        // since this start tag.
        sb.delete(0, sb.length)
        when (findTag(MAINTAGS, localName)) {
            PARTIDO -> {
                section = PARTIDO
                partido = PartidoMX()
            }

            DETALLE -> {
                section = DETALLE
                detalles = ArrayList()
            }

            DICT -> detalle = PartidoDetalle()
            ESTADISTICA -> alineaciones = ArrayList()
            // Remains set until the next "local"/"visitante" tag, and is copied onto each line-up
            // as it closes.
            LOCAL -> tipoAlineacion = "L"
            VISITANTE -> tipoAlineacion = "V"
            ALINEACION -> {
                section = ALINEACION
                alineacion = Alineacion()
            }

            ICONOS -> iconos = ArrayList()
            NARRACIONES -> {
                section = NARRACIONES
                narraciones = ArrayList()
            }

            NARRACION -> narracion = Narracion()
        }
    }

    init {
        // Keeps the caller's list so appended matches are visible to the caller.
        this.partidos = if (partidos != null) partidos else ArrayList()
    }

    companion object {
        /**
         * The integer constants below are positions in these arrays. For example, "dict" is at
         * index 2, which is DICT.
         */
        private val MAINTAGS = arrayOf(
            "partido", "detalle",
            "dict", "estadisticas", "local", "visitante", "alineacion",
            "iconos", "narraciones", "narracion"
        )

        private val PARTIDOTAGS = arrayOf(
            "L", "ML", "MV", "V", "c",
            "idFC", "idMM", "imgL", "imgV", "penales", "tiempo",
            "titulo", "libre", "a", "minutos", "estatus"
        )

        private val JORNADATAGS =
            arrayOf("jornada", "nombre", "path", "libre", "dia")

        private val DETALLETAGS =
            arrayOf("iconoV", "nombreV", "iconoL", "nombreL", "minuto")

        private val ALINEACIONTAGS =
            arrayOf("nombre", "numero", "string", "nombreLocal", "nombreVisitante")

        private val NARRACIONTAGS =
            arrayOf("idnarracion", "imagen", "minuto", "texto", "tiempo")

        /**
         * -1 is never a tag position. It only marks the round-level section.
         */
        private const val JORNADA = -1
        private const val PARTIDO = 0
        private const val DETALLE = 1
        private const val DICT = 2
        private const val ESTADISTICA = 3
        private const val LOCAL = 4
        private const val VISITANTE = 5
        private const val ALINEACION = 6
        private const val ICONOS = 7
        private const val NARRACIONES = 8
        private const val NARRACION = 9

        private const val JJORNADA = 0
        private const val JNOMBRE = 1
        private const val JPATH = 2
        private const val JLIBRE = 3
        private const val JDIA = 4

        private const val PL = 0
        private const val PML = 1
        private const val PMV = 2
        private const val PV = 3
        private const val PC = 4
        private const val PIDFC = 5
        private const val PIDMM = 6
        private const val PIMGL = 7
        private const val PIMGV = 8
        private const val PPENALES = 9
        private const val PTIEMPO = 10
        private const val PTITULO = 11
        private const val PLIBRE = 12
        private const val PA = 13
        private const val PMINUTOS = 14
        private const val PESTATUS = 15

        private const val ICONOV = 0
        private const val NOMBREV = 1
        private const val ICONOL = 2
        private const val NOMBREL = 3
        private const val MINUTO = 4

        private const val ANOMBRE = 0
        private const val ANUMERO = 1
        private const val ASTRING = 2
        private const val ANOMBRELOCAL = 3
        private const val ANOMBREVISITANTE = 4

        private const val NIDNARRACION = 0
        private const val NIMAGEN = 1
        private const val NMINUTO = 2
        private const val NTEXTO = 3
        private const val NTIEMPO = 4
    }
}
