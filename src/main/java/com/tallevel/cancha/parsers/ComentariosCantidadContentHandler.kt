/*
 * Copies the page count, comment total and enabled-area flag from a comment-count reply into a
 * ComentariosCantidad, matching element names case-insensitively.
 */
package com.tallevel.cancha.parsers

import com.tallevel.cancha.objects.ComentariosCantidad
import com.tallevel.grdroid.parsers.ContentHandlerBaseImpl
import org.xml.sax.Attributes

class ComentariosCantidadContentHandler(cantidad: ComentariosCantidad?) : ContentHandlerBaseImpl() {

    /**
     * May be null, in which case the handler reads the feed without storing anything.
     */
    private var cantidad: ComentariosCantidad? = cantidad


    override fun endDocument() {
        // Cleared at the end, so the object is no longer written after parsing.
        cantidad = null
    }

    override fun endElement(uri: String, localName: String, qName: String) {
        if (cantidad != null) {
            if (localName.equals("TotalPaginas", ignoreCase = true)) {
                cantidad!!.totalPaginas = sb.toString()
            } else if (localName.equals("TotalComentarios", ignoreCase = true)) {
                val s = sb.toString()
                cantidad!!.setTotalComentarios(s)
            } else if (localName.equals("AreaHabilitada", ignoreCase = true)) {
                cantidad!!.setAreaHabilitada(sb.toString())
            }
        }
    }

    override fun startElement(uri: String, localName: String, qName: String, atts: Attributes) {
        sb.delete(0, sb.length)
    }


}
