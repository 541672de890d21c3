/*
 * Collects the text of XML response elements in one of two modes chosen by the constructor. The
 * ContentValues mode stores every element under its local name, with a repeated name keeping its
 * last text. The GRIDResponse mode copies only GRID, Error and Fecha, matching findTag's result
 * against positions 0 to 2 of TAGS. sb is cleared at each start tag, so an end tag records what
 * was appended since the latest start tag.
 */
package com.tallevel.grdroid.grid

import android.content.ContentValues
import com.tallevel.grdroid.parsers.ContentHandlerBaseImpl
import org.xml.sax.Attributes

class GRIDContentHandler : ContentHandlerBaseImpl {
    private var response: GRIDResponse? = null
    private var container: ContentValues? = null

    constructor(objRes: GRIDResponse?) {
        response = objRes ?: GRIDResponse()
    }

    constructor(container: ContentValues?) {
        this.container = container ?: ContentValues()
    }

    override fun endDocument() {
        container = null
    }

    override fun endElement(uri: String, localName: String, qName: String) {
        if (container != null) {
            container!!.put(localName, sb.toString())
        } else {
            when (findTag(TAGS, localName).toByte()) {
                TAG_GRID -> if (response != null) response!!.grid = sb.toString()
                TAG_ERROR -> if (response != null) response!!.error = sb.toString()
                TAG_FECHA -> if (response != null) response!!.fecha = sb.toString()
            }
        }
    }

    override fun startElement(uri: String, localName: String, qName: String, atts: Attributes) {
        sb.delete(0, sb.length)
    }

    companion object {
        private const val TAG_GRID: Byte = 0

        private const val TAG_ERROR: Byte = 1

        private const val TAG_FECHA: Byte = 2

        // Los tags en orden...
        private val TAGS = arrayOf("GRID", "Error", "Fecha")
    }
}
