/*
 * Copies every attribute of each "respuesta" element (case-insensitive) into a ContentValues keyed
 * by local name; a repeated attribute name overwrites the earlier value.
 */
package com.tallevel.cancha.parsers

import android.content.ContentValues
import com.tallevel.grdroid.parsers.ContentHandlerBaseImpl
import org.xml.sax.Attributes

class GCMContentHandler(container: ContentValues?) : ContentHandlerBaseImpl() {

    /**
     * A null argument gets a private ContentValues the caller cannot reach, so the results are
     * only visible through a passed-in container.
     */
    private val container: ContentValues = container ?: ContentValues()

    override fun endElement(uri: String, localName: String, qName: String) {}

    override fun startElement(uri: String, localName: String, qName: String, atts: Attributes) {
        sb.delete(0, sb.length)

        if (TAG_RESPONSE.equals(localName, ignoreCase = true)) {
            for (i in 0 until atts.length) {
                container.put(atts.getLocalName(i), atts.getValue(i))
            }
        }
    }

    companion object {
        private const val TAG_RESPONSE: String = "respuesta"
    }
}
