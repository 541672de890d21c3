/*
 * Fills a ResponseCustomAlert from the tipo and mensaje attributes of each respuesta start tag,
 * creating its own response when given null. Nothing happens at closing tags, so element text does
 * not affect the result.
 */
package com.tallevel.cancha.parsers

import com.tallevel.cancha.objects.ResponseCustomAlert
import com.tallevel.grdroid.log.Log
import org.xml.sax.Attributes

class AlertaPersonalizadaContentHandler(response: ResponseCustomAlert?) : ContentHandlerBaseImpl() {

    private val response: ResponseCustomAlert = response ?: ResponseCustomAlert()

    /**
     * Matches on local name without regard to case and returns the first match. A missing
     * attribute yields "", so tipo and mensaje are set to empty text rather than null.
     */
    private fun findAttrib(name: String, atts: Attributes): String {
        for (i in 0 until atts.length)
            if (atts.getLocalName(i).equals(name, ignoreCase = true))
                return atts.getValue(i)
        return ""
    }

    override fun endElement(uri: String, localName: String, qName: String) {
    }

    override fun startElement(uri: String, localName: String, qName: String, attributes: Attributes) {
        sb.delete(0, sb.length)
        // The compare is case-sensitive, so a tag written as "Respuesta" is ignored.
        if (TAG_RESPUESTA == localName) {
            val tipo = findAttrib(ATTR_TIPO, attributes)
            val mensaje = findAttrib(ATTR_MENSAJE, attributes)
            response.tipo = tipo
            response.mensaje = mensaje
            Log.d(TAG, "respuesta | tipo: $tipo msj: $mensaje")
        }
    }

    companion object {
        private const val TAG = "AlertPersContentHandler"
        private const val TAG_RESPUESTA = "respuesta"
        private const val ATTR_TIPO = "tipo"
        private const val ATTR_MENSAJE = "mensaje"
    }
}
