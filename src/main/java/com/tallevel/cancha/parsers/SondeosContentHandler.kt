/*
 * Collects poll questions, each with its answers, from SAX events into the caller's list, reading
 * everything from attributes because character data is discarded. A Pregunta start creates a
 * question and a new answer list. Each Respuesta end appends the current answer and re-assigns
 * that list to the question. The Pregunta end then adds the question to the list.
 */
package com.tallevel.cancha.parsers

import com.tallevel.cancha.objects.SondeoPregunta
import com.tallevel.cancha.objects.SondeoRespuesta
import com.tallevel.grdroid.parsers.ContentHandlerBaseImpl
import org.xml.sax.Attributes
import java.util.ArrayList

class SondeosContentHandler(preguntas: MutableList<SondeoPregunta>?) : ContentHandlerBaseImpl() {
    private var preguntas: MutableList<SondeoPregunta>? = preguntas

    /**
     * The initial list and question catch Respuesta elements that appear before any Pregunta.
     */
    private var respuestas: MutableList<SondeoRespuesta?>? = ArrayList()
    private var pregunta: SondeoPregunta? = SondeoPregunta()
    private var respuesta: SondeoRespuesta? = null

    /**
     * Empty override: element text is never gathered, so only attributes carry data.
     */
    override fun characters(ch: CharArray, start: Int, length: Int) {}

    override fun endDocument() {
        // Only the handler's references are cleared; a list passed in keeps the questions already
        // added to it.
        preguntas = null
        respuestas = null
        pregunta = null
        respuesta = null
    }

    override fun endElement(uri: String, localName: String, qName: String) {
        when {
            localName.equals(TAG_RESPUESTA, ignoreCase = true) -> {
                respuestas?.add(respuesta)
                pregunta?.pregunta = respuestas
            }
            // With a null list nothing is stored, since preguntas is used only through a safe
            // call.
            localName.equals(ROOTTAG, ignoreCase = true) -> preguntas?.add(pregunta!!)
        }
    }

    override fun startElement(uri: String, localName: String, qName: String, atts: Attributes) {
        when {
            localName.equals(TAG_RESPUESTA, ignoreCase = true) -> {
                respuesta = SondeoRespuesta().apply {
                    idR = atts.getValue("id")
                    tituloR = atts.getValue("titulo")
                    hits = atts.getValue("hits")
                }
            }
            localName.equals(ROOTTAG, ignoreCase = true) -> {
                respuestas = ArrayList()
                pregunta = SondeoPregunta().apply {
                    id = atts.getValue("id")
                    imagen = atts.getValue("img")
                    titulo = atts.getValue("titulo")
                    fechainicio = atts.getValue("fechainicio")
                    horainicio = atts.getValue("horainicio")
                    fechafin = atts.getValue("fechafin")
                    horafin = atts.getValue("horafin")
                    idCMS = atts.getValue("idCMS")
                }
            }
        }
    }

    companion object {
        private const val ROOTTAG = "Pregunta"
        private const val TAG_RESPUESTA = "Respuesta"
    }
}
