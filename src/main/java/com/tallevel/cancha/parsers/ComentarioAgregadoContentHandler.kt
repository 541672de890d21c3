/*
 * Fills a ComentariosAgregar with the status fields of a comment-submission reply, logging each
 * element's tag and text as it closes.
 */
package com.tallevel.cancha.parsers

import com.tallevel.cancha.objects.ComentariosAgregar
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.parsers.ContentHandlerBaseImpl
import org.xml.sax.Attributes

class ComentarioAgregadoContentHandler(container: ComentariosAgregar?) : ContentHandlerBaseImpl() {
    /**
     * Uses a new instance when none is passed, and the caller then has no handle on it.
     */
    private var comentariosAgregar: ComentariosAgregar? = container
        ?: ComentariosAgregar()

    private fun setValue(tag: String, value: String) {
        Log.d("COMENTARIOS", "tag: $tag value: $value")

        when (findTag(TAGS, tag)) {
            TAG_INSERTADO -> comentariosAgregar?.estatus = value
            TAG_VETADO -> comentariosAgregar?.vetado = value
            TAG_PALABROTAS -> comentariosAgregar?.palabrotas = value
        }
    }

    override fun endDocument() {
        // Drops the reference after parsing, so callbacks arriving later change nothing.
        comentariosAgregar = null
    }

    override fun endElement(uri: String, localName: String, qName: String) {
        // Every closing tag, whatever its name, reaches setValue and is logged.
        setValue(localName, sb.toString())
    }

    override fun startElement(uri: String, localName: String, qName: String, atts: Attributes) {
        sb.delete(0, sb.length)
    }


    companion object {

        private val TAGS = arrayOf("insertado", "msjvetado", "msjpalabrotas")

        private const val TAG_INSERTADO = 0
        private const val TAG_VETADO = 1
        private const val TAG_PALABROTAS = 2
    }
}
