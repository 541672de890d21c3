/*
 * Builds Comentario objects from a SAX stream and appends them to the caller's list. startElement
 * opens a new Comentario at each Comentario element, and each closing child tag hands the buffered
 * text to setValue, which stores it in the field named by that tag. The closing Comentario tag
 * then appends the object. The list is filled in place, and endDocument drops the handler's
 * references, so one instance serves a single parse.
 */
package com.tallevel.cancha.parsers

import com.tallevel.cancha.objects.Comentario
import com.tallevel.grdroid.parsers.ContentHandlerBaseImpl
import com.tallevel.grdroid.utilerias.Utilities
import org.xml.sax.Attributes

class ComentariosContentHandler(
    private var comentarios: MutableList<Comentario>?
) : ContentHandlerBaseImpl() {

    /**
     * The comment being filled; it stays null until the first Comentario start tag, so setValue
     * ignores any child text seen before that.
     */
    private var comentario: Comentario? = null

    private fun setValue(tag: String, value: String) {
        // Text that Utilities.isNullorEmpty rejects is skipped, leaving the field's earlier value
        // in place.
        if (comentario == null || Utilities.isNullorEmpty(value)) return
        // The position of tag in TAGSCOMENTARIOS picks the field; any result outside 0..6 matches
        // no branch, and the text is dropped.
        when (findTag(TAGSCOMENTARIOS, tag)) {
            TAG_CONSECUTIVO -> comentario!!.consecutivo = value
            TAG_NOMBRE -> comentario!!.nombre = value
            TAG_LOCALIDAD -> comentario!!.localidad = value
            TAG_FECHA -> comentario!!.fecha = value
            TAG_HORA -> comentario!!.hora = value
            TAG_TEXTOCOMENT -> comentario!!.comentario = value
            TAG_TIPOWSS -> comentario!!.tipoWSS = value
        }
    }

    override fun endDocument() {
        comentario = null
        comentarios = null
    }

    override fun endElement(uri: String, localName: String, qName: String) {
        // A closing Comentario never reaches setValue, and when no list was given the parsed
        // comment is discarded.
        if (localName.equals(ROOTTAG, ignoreCase = true) && comentarios != null && comentario != null) {
            comentarios!!.add(comentario!!)
        } else {
            setValue(localName, sb.toString())
        }
    }

    override fun startElement(uri: String, localName: String, qName: String, atts: Attributes) {
        // Clearing here limits sb to the text read since the latest start tag, so one element's
        // value does not carry into the next.
        sb.delete(0, sb.length)
        if (localName.equals(ROOTTAG, ignoreCase = true)) {
            comentario = Comentario()
        }
    }

    companion object {
        private const val ROOTTAG = "Comentario"
        private const val TAG_CONSECUTIVO = 0
        private const val TAG_NOMBRE = 1
        private const val TAG_LOCALIDAD = 2
        private const val TAG_FECHA = 3
        private const val TAG_HORA = 4
        private const val TAG_TEXTOCOMENT = 5
        private const val TAG_TIPOWSS = 6
        /**
         * The order must follow the TAG_ constants, which are indexes into this array.
         */
        private val TAGSCOMENTARIOS = arrayOf(
            "Consecutivo", "Nombre", "Localidad", "Fecha",
            "hora", "TextoComent", "tipowss")
    }
}
