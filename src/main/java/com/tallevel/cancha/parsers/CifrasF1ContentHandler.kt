package com.tallevel.cancha.parsers

import com.tallevel.cancha.objects.F1Campeon
import com.tallevel.cancha.objects.F1Circuito
import com.tallevel.cancha.objects.F1Evento
import com.tallevel.cancha.objects.F1Resultado
import com.tallevel.grdroid.parsers.ContentHandlerBaseImpl
import org.xml.sax.Attributes

/**
 * <p>
 * SAX handler para objetos Fórmula 1 en formato XML
 * </p>
 */
class CifrasF1ContentHandler
/**
 * Crea una instancia de este parser.
 *
 * @param eventos      Lista de eventos del calendario
 * @param campeones    Lista de campeones (piloto o escudería)
 * @param resultados   Lista de resultados de carreras
 * @param titulo       Título del campeonato/modalidad (piloto o escudería)
 */
    (
    eventos: MutableList<F1Evento>?,
    campeones: MutableList<F1Campeon>?,
    resultados: MutableList<F1Resultado>?,
    titulo: StringBuilder?
) : ContentHandlerBaseImpl() {
    // Null arguments get internal collections, so their results are kept only inside the handler.
    private val eventos: MutableList<F1Evento> = eventos ?: ArrayList()
    private val campeones: MutableList<F1Campeon> = campeones ?: ArrayList()
    private val resultados: MutableList<F1Resultado> = resultados ?: ArrayList()
    private val titulo: StringBuilder = titulo ?: StringBuilder()
    // These are the stage entries of the result being parsed. The list is replaced each time a
    // resultado element starts.
    private var etapas: MutableList<F1Campeon>? = null
    private var evento: F1Evento? = null
    private var circuito: F1Circuito? = null
    private var resultado: F1Resultado? = null
    private var campeon: F1Campeon? = null
    private var isCalendar = false
    private var isCircuit = false
    private var isChampion = false
    private var isResult = false
    private var isParrilla = false
    private var etapa: String? = null
    private var campeonato: String? = null

    /**
     * Maneja las etiquetas de cierre de cada elemento.
     */
    override fun endElement(uri: String, localName: String, qName: String) {
        // Any tag not matched here is treated as a field of the current object and passed to
        // setValue.
        when (findTag(TAGSMAIN, localName)) {
            TAG_CAL -> isCalendar = false
            TAG_CAM -> isChampion = false
            TAG_RES -> isResult = false
            // This attaches the circuit started most recently. The event must have been created
            // when fechacal started, or this throws.
            TAG_FECHACAL -> {
                evento!!.circuito = circuito
                eventos.add(evento!!)
            }
            TAG_CIRCUITO -> isCircuit = false
            // This attaches the circuit and the stage list gathered since this resultado opened.
            TAG_RESULTADO -> {
                resultado!!.circuito = circuito
                resultado!!.etapas = etapas
                resultados.add(resultado!!)
            }
            // Outside a grid stage, an entry is a championship standing tagged with stage and
            // championship. Inside one, it belongs to the current result's stage list.
            TAG_PILOTO, TAG_ESCUDERIA -> if (!isParrilla) {
                campeon!!.etapa = etapa
                campeon!!.campeonato = campeonato
                campeones.add(campeon!!)
            } else {
                campeon!!.etapa = etapa
                if (etapas != null) etapas!!.add(campeon!!)
            }
            TAG_PARRILLA -> isParrilla = false
            TAG_DATO -> {
                campeon!!.etapa = etapa
                if (etapas != null) etapas!!.add(campeon!!)
            }
            // Several titulo elements are joined with no separator.
            TAG_TITULO -> titulo.append(sb.toString())
            else -> setValue(localName, sb.toString())
        }
    }

    /**
     * Maneja las etiquetas de inicio de cada elemento.
     */
    override fun startElement(uri: String, localName: String, qName: String, atts: Attributes) {
        // This empties sb so the text read for this element does not include text from the element
        // before it.
        sb.delete(0, sb.length)
        when (findTag(TAGSMAIN, localName)) {
            TAG_CAL -> isCalendar = true
            TAG_FECHACAL -> evento = F1Evento()
            TAG_CAM -> isChampion = true
            TAG_RES -> isResult = true
            TAG_PILOTO, TAG_ESCUDERIA -> campeon = F1Campeon()
            TAG_CIRCUITO -> {
                isCircuit = true
                circuito = F1Circuito()
            }
            TAG_RESULTADO -> {
                etapas = ArrayList()
                resultado = F1Resultado()
            }
            // The stage name is the element name, e.g. "primera" or "carrera".
            TAG_PARRILLA, TAG_PRIMERA, TAG_SEGUNDA, TAG_TERCERA, TAG_CARRERA -> {
                isParrilla = true
                etapa = localName
            }
            TAG_DATO -> campeon = F1Campeon()
            // The championship kind is the element name, "contruc" or "pilotos". It applies to
            // every later standing until the next such element.
            TAG_CONTRUC, TAG_PILOTOS -> campeonato = localName
        }
    }

    /**
     * Decide cual setter ejecutar.
     *
     * @param tag    Etiqueta del valor a establecer
     * @param value  Valor a establecer
     */
    private fun setValue(tag: String, value: String) {
        // Circuit is checked first because circuit elements sit inside calendar or result sections
        // while those flags are still set. When no flag is set, the value is dropped.
        if (isCircuit) setCirValue(tag, value)
        else if (isCalendar) setCalValue(tag, value)
        else if (isChampion) setCamValue(tag, value)
        else if (isResult) setResValue(tag, value)
    }

    /**
     * Permite asignar el valor a la etiqueta correspondiente del objeto <Circuito>.
     *
     * @param tag    Etiqueta del valor a establecer
     * @param value  Valor a establecer
     */
    private fun setCirValue(tag: String, value: String) {
        when (findTag(TAGSCIR, tag)) {
            TAG_FECHA -> circuito?.fecha = value
            TAG_IMG -> circuito?.thumbnailUrl = value
            TAG_CIUDAD -> circuito?.ciudad = value
            TAG_DIST -> circuito?.dist = value
            TAG_DISTCAR -> circuito?.distcar = value
            TAG_RECORD -> circuito?.record = value
            TAG_VUEL -> circuito?.vuel = value
        }
    }

    /**
     * Permite asignar el valor a la etiqueta correspondiente del objeto <Evento>.
     *
     * @param tag    Etiqueta del valor a establecer
     * @param value  Valor a establecer
     */
    private fun setCalValue(tag: String, value: String) {
        when (findTag(TAGSCAL, tag)) {
            TAG_FECHA -> evento?.fecha = value
            TAG_IMG -> evento?.thumbnailUrl = value
            TAG_NOM -> evento?.nombre = value
        }
    }

    /**
     * Permite asignar el valor a la etiqueta correspondiente del objeto <Campeon>.
     *
     * @param tag    Etiqueta del valor a establecer
     * @param value  Valor a establecer
     */
    private fun setCamValue(tag: String, value: String) {
        when (findTag(TAGSCAM, tag)) {
            TAG_PT -> campeon?.puntos = value
            TAG_EQU -> campeon?.equipo = value
            TAG_V -> campeon?.victorias = value
            TAG_PIL -> campeon?.piloto = value
            TAG_POS -> campeon?.posicion = value
        }
    }

    /**
     * Permite asignar el valor a la etiqueta correspondiente del objeto <Resultado>.
     *
     * @param tag    Etiqueta del valor a establecer
     * @param value  Valor a establecer
     */
    private fun setResValue(tag: String, value: String) {
        // Team, driver, position and time go to the current stage entry, and the rest go to the
        // result itself.
        when (findTag(TAGSRES, tag)) {
            TAG_FECHA -> resultado?.fecha = value
            TAG_EQU -> campeon?.equipo = value
            TAG_NOM -> resultado?.nombre = value
            TAG_PIL -> campeon?.piloto = value
            TAG_POS -> campeon?.posicion = value
            TAG_FLAG -> resultado?.thumbnailUrl = value
            TAG_TIEMPO -> campeon?.tiempo = value
            TAG_IDC -> resultado?.idC = value
        }
    }

    companion object {
        // Etiquetas necesarias para parsear las cifras de la F1
        private val TAGSMAIN = arrayOf(
            "CAL",
            "CAM",
            "RES",
            "fechacal",
            "circuito",
            "contruc",
            "pilotos",
            "escuderia",
            "piloto",
            "resultado",
            "primera",
            "segunda",
            "tercera",
            "carrera",
            "parrilla",
            "dato",
            "titulo"
        )
        private val TAGSCAL = arrayOf("fecha", "img", "nom")
        private val TAGSCIR = arrayOf("fecha", "img", "ciudad", "dist", "distcar", "record", "vuel")
        private val TAGSCAM = arrayOf("pt", "equ", "v", "pil", "pos")
        private val TAGSRES = arrayOf("fecha", "equ", "nom", "pil", "pos", "flag", "tiempo", "idc")
        // Códigos para identificar etiquetas
        private const val TAG_CAL = 0
        private const val TAG_CAM = 1
        private const val TAG_RES = 2
        private const val TAG_FECHACAL = 3
        private const val TAG_CIRCUITO = 4
        private const val TAG_CONTRUC = 5
        private const val TAG_PILOTOS = 6
        private const val TAG_ESCUDERIA = 7
        private const val TAG_PILOTO = 8
        private const val TAG_RESULTADO = 9
        private const val TAG_PRIMERA = 10
        private const val TAG_SEGUNDA = 11
        private const val TAG_TERCERA = 12
        private const val TAG_CARRERA = 13
        private const val TAG_PARRILLA = 14
        private const val TAG_DATO = 15
        private const val TAG_TITULO = 16
        private const val TAG_FECHA = 0
        private const val TAG_IMG = 1
        private const val TAG_NOM = 2
        private const val TAG_CIUDAD = 2
        private const val TAG_DIST = 3
        private const val TAG_DISTCAR = 4
        private const val TAG_RECORD = 5
        private const val TAG_VUEL = 6
        private const val TAG_PT = 0
        private const val TAG_EQU = 1
        private const val TAG_V = 2
        private const val TAG_PIL = 3
        private const val TAG_POS = 4
        private const val TAG_FLAG = 5
        private const val TAG_TIEMPO = 6
        private const val TAG_IDC = 7
    }
}
