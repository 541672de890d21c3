/*
 * Collects every attribute of each respuesta element, matched in any letter case, into a
 * ContentValues map keyed by attribute local name; all other elements are ignored, and a later
 * respuesta overwrites keys already stored.
 */
package com.tallevel.cancha.parsers

import android.content.ContentValues
import com.tallevel.grdroid.parsers.ContentHandlerBaseImpl
import org.xml.sax.Attributes

class FCMContentHandler(container: ContentValues?) : ContentHandlerBaseImpl() {

    /**
     * A null argument gives a fresh map that only this handler can reach.
     */
    private val container: ContentValues = container ?: ContentValues()

    override fun startElement(uri: String, localName: String, qName: String, atts: Attributes) {
        sb.delete(0, sb.length)

        if (TAG_RESPONSE.equals(localName, ignoreCase = true)) {
            for (i in 0 until atts.length) {
                container.put(atts.getLocalName(i), atts.getValue(i))
            }
        }
    }

    override fun endElement(uri: String, localName: String, qName: String) {}

    companion object {
        private const val TAG_RESPONSE = "respuesta"
    }
}
