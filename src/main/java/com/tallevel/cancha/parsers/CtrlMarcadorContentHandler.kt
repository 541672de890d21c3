/*
 * Fills a list of Liga objects from a SAX stream of liga elements, using a private list when null
 * is passed. startElement only clears the text buffer. A Liga exists from construction, and every
 * closing child tag writes its text into it through setValue. Each closing liga appends the
 * current object and starts a fresh Liga for the next element.
 */
package com.tallevel.cancha.parsers

import com.tallevel.cancha.objects.Liga
import com.tallevel.grdroid.parsers.ContentHandlerBaseImpl
import org.xml.sax.Attributes

class CtrlMarcadorContentHandler(
    ligasList: MutableList<Liga>?
) : ContentHandlerBaseImpl() {

    private var ligas: MutableList<Liga>? = ligasList ?: ArrayList()
    /**
     * Created up front because no start tag opens it; the same object stays current until the next
     * liga end tag.
     */
    private var liga: Liga? = Liga()

    private fun setValue(tag: String, value: String) {
        when (findTag(TAGS, tag)) {
            TAG_ARCHIVO -> liga?.archivo = value
            TAG_ID -> liga?.id = value
            TAG_NOMBRE -> liga?.nombre = value
            TAG_TIPO -> liga?.setTipoDeporte(value)
            TAG_IDFP -> liga?.set3idfp(value)
            TAG_SEGUIMIENTOS -> liga?.urlSeguimientos = value
            TAG_TEMPORADA -> liga?.temporada = value
            TAG_PRIORIDAD -> liga?.prioridad = value
        }
    }

    override fun endDocument() {
        super.endDocument()
        liga = null
        ligas = null
    }

    override fun endElement(uri: String, localName: String, qName: String) {
        if (localName.equals(TAG_LIGA, true)) {
            ligas?.add(liga!!)
            // Replacing the object here keeps later fields from changing the Liga already in the
            // list.
            liga = Liga()
        } else {
            setValue(localName, sb.toString())
        }
    }

    override fun startElement(uri: String, localName: String, qName: String, atts: Attributes) {
        sb.delete(0, sb.length)
    }

    companion object {
        private const val TAG_LIGA = "liga"
        private const val TAG_ARCHIVO = 0
        private const val TAG_ID = 1
        private const val TAG_NOMBRE = 2
        private const val TAG_TIPO = 3
        private const val TAG_IDFP = 4
        private const val TAG_SEGUIMIENTOS = 5
        private const val TAG_TEMPORADA = 6
        private const val TAG_PRIORIDAD = 7

        /**
         * The order matches TAG_ARCHIVO through TAG_PRIORIDAD, which index into this array.
         */
        private val TAGS = arrayOf("archivo", "id", "nombre", "tipoDeporte", "is3idfp",
            "url_seguimientos", "temporada", "prioridad")
    }
}
