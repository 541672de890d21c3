/*
 * Copies each element's text into a ContentValues keyed by the element's local name.
 */
package com.tallevel.grdroid.parsers

import android.content.ContentValues
import com.tallevel.grdroid.utilerias.Utilities
import org.xml.sax.Attributes

class BasicContentHandler(aContainer: ContentValues?) : ContentHandlerBaseImpl() {
    private val container: ContentValues = aContainer ?: ContentValues()

    override fun startElement(uri: String, localName: String, qName: String, atts: Attributes) {
        sb.delete(0, sb.length)
    }

    override fun endElement(uri: String, localName: String, qName: String) {
        val info = sb.toString()

        // Empty text is skipped, and a repeated tag overwrites the earlier value because put
        // replaces by key.
        if (!Utilities.isNullorEmpty(info))
            container.put(localName, info)
    }
}
