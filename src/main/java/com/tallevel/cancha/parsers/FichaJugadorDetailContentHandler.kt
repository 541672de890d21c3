/*
 * Turns each "Partido" element, matched case-insensitively, into a FichaJugadorDetail filled from
 * its attributes and appends it to the caller's list when the tag closes; text content is ignored.
 * Both references are dropped at endDocument, so results are read through the list the caller
 * passed in.
 */
package com.tallevel.cancha.parsers

import com.tallevel.cancha.objects.FichaJugadorDetail
import com.tallevel.grdroid.parsers.ContentHandlerBaseImpl
import org.xml.sax.Attributes

class FichaJugadorDetailContentHandler(
    private var detailJugador: MutableList<FichaJugadorDetail?>?
) : ContentHandlerBaseImpl() {

    private var objDJugador: FichaJugadorDetail? = null

    override fun characters(ch: CharArray, start: Int, length: Int) {}

    override fun endDocument() {
        detailJugador = null
        objDJugador = null
    }

    override fun endElement(uri: String, localName: String, qName: String) {
        if (localName.equals(ROOTTAG2, ignoreCase = true)) {
            // A null list collects nothing. An absent attribute leaves its field null, because SAX
            // getValue returns null for it.
            detailJugador?.add(objDJugador)
        }
    }

    override fun startElement(uri: String, localName: String, qName: String, atts: Attributes) {
        if (localName.equals(ROOTTAG2, ignoreCase = true)) {
            objDJugador = FichaJugadorDetail()
            objDJugador?.apply {
                dato = atts.getValue("Dato")
                marcador = atts.getValue("Marcador")
                v = atts.getValue("V")
                l = atts.getValue("L")
                jornada = atts.getValue("Jornada")
            }
        }
    }

    companion object {
        private const val ROOTTAG2 = "Partido"
    }
}
