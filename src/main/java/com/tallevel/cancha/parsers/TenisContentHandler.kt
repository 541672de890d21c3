package com.tallevel.cancha.parsers

import com.tallevel.cancha.objects.PartidoTenis
import com.tallevel.cancha.objects.TenisJornada
import com.tallevel.cancha.objects.TenisMarcador
import com.tallevel.grdroid.utilerias.Utilities
import org.xml.sax.Attributes

/**
 * Fills the tennis scoreboard: <Liga> (tipo, id, nombre, libre) holds one <Jornada> per tournament
 * (nombre, fecha, activa, pais), and each Jornada holds its <Partido> elements (fecha, ronda,
 * tiempo, tenista1, tenista2, ranking1, ranking2, ganador, sets, s1s/s1t .. s5s/s5t, where each
 * score is "games1 games2" and each tie-break "points1 points2"). A separator row (dataType 0)
 * is added before each match whose day or round differs from the previous match's.
 */
class TenisContentHandler(private val data: TenisMarcador) : ContentHandlerBaseImpl() {

    private val jornadas = ArrayList<TenisJornada>()
    private var partidos: MutableList<PartidoTenis>? = null
    private var last: PartidoTenis? = null

    override fun startElement(uri: String, localName: String, qName: String, atts: Attributes) {
        when (findTag(TAGS, localName)) {
            LIGA -> {
                data.tipo = atts.getValue("tipo")
                data.id = atts.getValue("id")
                data.nombre = atts.getValue("nombre")
                data.libre = atts.getValue("libre")
            }
            JORNADA -> {
                val jornada = TenisJornada()
                jornada.nombre = atts.getValue("nombre")
                jornada.fecha = atts.getValue("fecha")
                jornada.activa = atts.getValue("activa")
                jornada.pais = atts.getValue("pais")
                val lst = ArrayList<PartidoTenis>()
                jornada.partidos = lst
                partidos = lst
                last = null
                jornadas.add(jornada)
            }
            PARTIDO -> {
                val p = PartidoTenis()
                p.dataType = 1
                p.fecha = atts.getValue("fecha") ?: ""
                p.ronda = atts.getValue("ronda")
                p.tiempo = atts.getValue("tiempo")
                p.tenista1 = atts.getValue("tenista1")
                p.tenista2 = atts.getValue("tenista2")
                p.ranking1 = atts.getValue("ranking1") ?: ""
                p.ranking2 = atts.getValue("ranking2") ?: ""
                p.ganador = atts.getValue("ganador")
                val sets = atts.getValue("sets")
                p.sets = if (Utilities.isNumeric(sets)) sets else "3"
                p.s1s = atts.getValue("s1s") ?: ""
                p.s1t = atts.getValue("s1t") ?: ""
                p.s2s = atts.getValue("s2s") ?: ""
                p.s2t = atts.getValue("s2t") ?: ""
                p.s3s = atts.getValue("s3s") ?: ""
                p.s3t = atts.getValue("s3t") ?: ""
                p.s4s = atts.getValue("s4s") ?: ""
                p.s4t = atts.getValue("s4t") ?: ""
                p.s5s = atts.getValue("s5s") ?: ""
                p.s5t = atts.getValue("s5t") ?: ""
                val prev = last
                if (prev == null || prev.fecha != p.fecha || prev.ronda != p.ronda) {
                    val separator = PartidoTenis()
                    separator.fecha = p.fecha
                    separator.ronda = p.ronda
                    partidos?.add(separator)
                }
                partidos?.add(p)
                last = p
            }
        }
    }

    override fun endElement(uri: String, localName: String, qName: String) {
    }

    override fun endDocument() {
        // The list is handed over whole, so a refresh replaces the earlier tournaments.
        data.jornada = ArrayList(jornadas)
    }

    companion object {
        private const val LIGA = 0
        private const val JORNADA = 1
        private const val PARTIDO = 2
        private val TAGS = arrayOf("Liga", "Jornada", "Partido")
    }
}
