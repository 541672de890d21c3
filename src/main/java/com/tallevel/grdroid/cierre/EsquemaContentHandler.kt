/*
 * SAX handler that writes into a caller-supplied StringBuilder the cfg attribute of the first
 * element whose id attribute matches the given id, ignoring case.
 */
package com.tallevel.grdroid.cierre

import com.tallevel.grdroid.parsers.ContentHandlerBaseImpl
import com.tallevel.grdroid.utilerias.Utilities
import org.xml.sax.Attributes

class EsquemaContentHandler(esquemaP: StringBuilder?, idP: String?) : ContentHandlerBaseImpl() {
    /**
     * Emptied at construction so leftover text from an earlier parse cannot block the isEmpty
     * check below.
     */
    private val esquema: StringBuilder = (esquemaP ?: StringBuilder()).also { it.delete(0, it.length) }
    private val id: String = if (Utilities.isNullorEmpty(idP)) "" else idP!!

    override fun startElement(uri: String, localName: String, qName: String, attributes: Attributes) {
        // Once esquema holds text, later matches are skipped; a matching element without cfg
        // appends the text "null".
        if (esquema.isEmpty() && id.equals(attributes.getValue(APPID), ignoreCase = true)) {
            esquema.append(attributes.getValue(CFG))
        }
    }

    override fun endElement(uri: String, localName: String, qName: String) {}

    companion object {
        private const val CFG = "cfg"
        private const val APPID = "id"
    }
}
