/*
 * Collects NFL schedule XML, streamed through SAX, into Liga rounds with the same flow as the NBA
 * handler but with different element names. startElement clears sb and opens a Partido or a Liga
 * with an empty match list. endElement closes those objects or passes the buffered text to
 * setValue. The liga, semana and path values persist between elements, so they must close before
 * the partido or jornada that should use them.
 */
package com.tallevel.cancha.parsers

import com.tallevel.cancha.objects.Liga
import com.tallevel.cancha.objects.Partido
import com.tallevel.cancha.objects.PartidoMX
import com.tallevel.grdroid.parsers.ContentHandlerBaseImpl
import org.xml.sax.Attributes

/**
 * Parsea el archivo schedule de la NFL y obtiene las jornadas y sus partidos.
 *
 * @param jornadas Lista de jornadas, donde se almacenará el resultado. Si no se proporciona una lista, se crea una nueva.
 * @param semanaActiva String builder donde se acumula el valor de la etiqueta "semanaactiva".
 */
class CalendarioNFLContentHandler(jornadas: MutableList<Liga>?, semanaActiva: StringBuilder?): ContentHandlerBaseImpl() {

    /**
     * A caller-supplied list is filled in place, so parsed rounds are visible to the caller as
     * they are added.
     */
    private val jornadas: MutableList<Liga> = jornadas?: ArrayList()
    private val semanaActiva : StringBuilder = semanaActiva?: StringBuilder()

    private var nombre: String? = null
    private var liga: Liga? = null
    private var semana: String? = null
    private var partidos: MutableList<Partido>? = null
    private var partido: Partido? = null
    private var path: String? = null

    override fun startElement(uri: String, localName: String, qName: String, atts: Attributes) {
        // Leaves in sb only the text read since this element opened; the buffer itself comes from
        // ContentHandlerBaseImpl.
        sb.delete(0, sb.length)
        when {
            localName.equals(TAG_PARTIDO, ignoreCase = true) -> partido = PartidoMX()
            localName.equals(TAG_JORNADA, ignoreCase = true) -> {
                liga = Liga()
                partidos = mutableListOf()
            }
        }
    }

    override fun endElement(uri: String, localName: String, qName: String) {
        if (localName.equals(TAG_PARTIDO, ignoreCase = true)) {
            // A closing partido with no opening one makes the !! throw, and outside a jornada
            // partidos is null, so the match is dropped.
            partido!!.path = path
            partidos?.add(partido!!)
        } else if (localName.equals(TAG_JORNADA, ignoreCase = true)) {
            // The label joins the latest liga and semana values: "L1" and "S4" give "L1 / S4"; a
            // value never seen prints as "null".
            liga!!.jornada = "$nombre / $semana"
            liga!!.path = path
            liga!!.partido = partidos
            jornadas.add(liga!!)
        } else {
            setValue(localName, sb.toString())
        }
    }

    private fun setValue(tag: String, value: String){
        // TAG_ constants are positions in TAGS, so reordering either breaks the mapping. Values
        // read after a partido closes still write into that last partido.
        when(findTag(TAGS, tag)){
            TAG_L -> partido?.l = value
            TAG_ML -> partido?.mL = value
            TAG_MV -> partido?.mV = value
            TAG_V -> partido?.v = value
            // Here fecha is the match day stored in dia, while the week comes from semana; the NBA
            // handler uses fecha for the week instead.
            TAG_FECHA -> partido?.dia = value
            TAG_IDFC -> partido?.idFC = value
            TAG_IMGL -> partido?.imgL = value
            TAG_IMGV -> partido?.imgV = value
            TAG_TIEMPO -> partido?.tiempo = value
            TAG_LIGA -> nombre = value
            TAG_SEMANA -> semana = value
            TAG_PATH -> path = value
            // Repeated semanaactiva elements concatenate, since the text is appended onto the
            // existing builder contents.
            TAG_SEMACTIVA -> semanaActiva.append(value)
        }
    }

    companion object{
        private const val TAG_PARTIDO = "partido"
        private const val TAG_JORNADA = "jornada"
        private const val TAG_L = 0
        private const val TAG_ML = 1
        private const val TAG_MV = 2
        private const val TAG_V = 3
        private const val TAG_FECHA = 4
        private const val TAG_IDFC = 5
        private const val TAG_IMGL = 6
        private const val TAG_IMGV = 7
        private const val TAG_TIEMPO = 8
        private const val TAG_LIGA = 9
        private const val TAG_SEMANA = 10
        private const val TAG_PATH = 11
        private const val TAG_SEMACTIVA = 12

        private val TAGS = arrayOf("L", "ML", "MV", "V", "fecha",
                "idFC", "imgL", "imgV", "tiempo", "liga", "semana", "path", "semanaactiva")
    }
}
