/*
 * Collects NBA schedule XML, streamed through SAX, into Liga rounds. startElement clears the
 * shared text buffer sb and opens either a new Partido or a new Liga with an empty match list.
 * endElement either closes those objects or hands the buffered text to setValue. Season, week and
 * path live in fields that persist between elements, so their elements must close before the
 * partido or jornada that should carry them.
 */
package com.tallevel.cancha.parsers

import com.tallevel.cancha.objects.Liga
import com.tallevel.cancha.objects.Partido
import com.tallevel.cancha.objects.PartidoMX
import com.tallevel.grdroid.parsers.ContentHandlerBaseImpl
import org.xml.sax.Attributes

/**
 * Parsea el archivo schedule de la NBA y obtiene las jornadas y sus partidos.
 *
 * @param jornadas Lista de jornadas, donde se almacenará el resultado. Si no se proporciona una lista, se crea una nueva.
 * @param semanaActiva String builder donde se acumula el valor de la etiqueta "semanaactiva".
 */
class CalendarioNBAContentHandler(jornadas: MutableList<Liga>?, semanaActiva: StringBuilder?): ContentHandlerBaseImpl() {

    private var nombre: String? = null
    /**
     * When the caller passes a list, rounds are appended to that same list, so it fills in place
     * while parsing runs.
     */
    private val jornadas: MutableList<Liga> = jornadas?: ArrayList()

    private var liga: Liga? = null
    private var semana: String? = null
    private val semanaActiva : StringBuilder = semanaActiva?: StringBuilder()
    private var partidos: MutableList<Partido>? = null
    private var partido: Partido? = null
    private var path: String? = null

    override fun startElement(uri: String, localName: String, qName: String, atts: Attributes) {
        // Cleared on each start tag, so sb holds only the text read since the latest element
        // opened; sb and its filling come from ContentHandlerBaseImpl.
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
            // A closing partido with no opening one makes the !! throw, and a match outside any
            // jornada is dropped because partidos is still null.
            partido!!.path = path
            partidos?.add(partido!!)
        } else if (localName.equals(TAG_JORNADA, ignoreCase = true)) {
            // Uses the latest temporada and fecha seen: "T1" and "Semana 3" give "T1 / Semana 3";
            // a value never seen prints as "null".
            liga!!.jornada = "$nombre / $semana"
            liga!!.path = path
            liga!!.partido = partidos
            jornadas.add(liga!!)
        } else {
            setValue(localName, sb.toString())
        }
    }

    private fun setValue(tag: String, value: String){
        // findTag looks the name up in TAGS, and each TAG_ constant is its name's position there,
        // so both must keep the same order. Match values read after a partido closes still go into
        // that last partido, because the field is not reset.
        when(findTag(TAGS, tag)){
            TAG_NOMLOCAL -> partido?.l = value
            TAG_NOMVIS -> partido?.v = value
            TAG_RESLOCAL -> partido?.mL = value
            TAG_RESVIS -> partido?.mV = value
            TAG_FEC -> partido?.dia = value
            TAG_IDFC -> partido?.idFC = value
            TAG_IMGLOCAL -> partido?.imgL = value
            TAG_IMGVIS -> partido?.imgV = value
            TAG_TIEMPO -> partido?.tiempo = value
            TAG_TEMPORADA -> nombre = value
            TAG_FECHA -> semana = value
            TAG_PATH -> path = value
            // Appended, never replaced, so several semanaactiva elements concatenate onto whatever
            // the caller's builder already held.
            TAG_SEMANAACTIVA -> semanaActiva.append(value)
        }
    }

    companion object{
        private const val TAG_PARTIDO = "partido"
        private const val TAG_JORNADA = "jornada"
        private const val TAG_NOMLOCAL = 0
        private const val TAG_NOMVIS = 1
        private const val TAG_RESLOCAL = 2
        private const val TAG_RESVIS = 3
        private const val TAG_FEC = 4
        private const val TAG_IDFC = 5
        private const val TAG_IMGLOCAL = 6
        private const val TAG_IMGVIS = 7
        private const val TAG_TIEMPO = 8
        private const val TAG_TEMPORADA = 9
        private const val TAG_FECHA = 10
        private const val TAG_PATH = 11
        private const val TAG_SEMANAACTIVA = 12

        private val TAGS = arrayOf("nomLocal", "nomVis", "resLocal", "resVis", "fec", "idFC", "imgLocal",
                "imgVis", "tiempo", "temporada", "fecha", "path", "semanaactiva")
    }
}
