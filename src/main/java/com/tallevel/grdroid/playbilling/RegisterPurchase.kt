/*
 * Collects an XML reply into a string map during SAX parsing. Each start tag clears the inherited
 * buffer sb. Each end tag stores that text, untrimmed, under the element's local name, unless the
 * text is blank. A repeated name overwrites the earlier value.
 */
package com.tallevel.grdroid.playbilling

import com.tallevel.grdroid.parsers.ContentHandlerBaseImpl
import org.xml.sax.Attributes

class RegisterPurchase(response: MutableMap<String, String>?) : ContentHandlerBaseImpl() {
    private val response: MutableMap<String, String>

    init {
        this.response = response ?: mutableMapOf()
    }

    override fun endElement(uri: String, localName: String, qName: String) {
        if (sb.toString().trim().length > 0) {
            response[localName] = sb.toString()
        }
    }

    override fun startElement(uri: String, localName: String, qName: String, atts: Attributes) {
        sb.delete(0, sb.length)
    }
}
