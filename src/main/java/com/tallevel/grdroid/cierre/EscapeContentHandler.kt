/*
 * SAX handler that copies the text of three elements into a ValidaAcceso, either the one passed in
 * or a new one when the argument is null.
 */
package com.tallevel.grdroid.cierre

import com.tallevel.grdroid.parsers.ContentHandlerBaseImpl
import org.xml.sax.Attributes

class EscapeContentHandler(accesoP: ValidaAcceso?) : ContentHandlerBaseImpl() {
    private val acceso: ValidaAcceso = accesoP ?: ValidaAcceso()

    override fun startElement(
        uri: String,
        localName: String,
        qName: String,
        atts: Attributes,
    ) {
        // Clears the base-class text buffer at every start tag, so endElement reads only text
        // gathered since the latest start tag.
        sb.delete(0, sb.length)
    }

    override fun endElement(uri: String, localName: String, qName: String) {
        // The index constants must follow TAGS order (estatus 0, valorEncriptado 1, appEstatus 2);
        // other elements are ignored.
        when (findTag(TAGS, localName)) {
            TAG_ESTATUS -> acceso.status = sb.toString()
            TAG_VALORENCRIPTADO -> acceso.valorEncriptado = sb.toString()
            TAG_APPESTATUS -> acceso.appEstatus = sb.toString()
            else -> {}
        }
    }

    companion object {
        private val TAGS = arrayOf("estatus", "valorEncriptado", "appEstatus")
        private const val TAG_ESTATUS = 0
        private const val TAG_VALORENCRIPTADO = 1
        private const val TAG_APPESTATUS = 2
    }
}
