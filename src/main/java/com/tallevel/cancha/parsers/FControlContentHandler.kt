/*
 * Builds one FControl per jornada element and appends it to the given list, numbering the objects
 * in document order. The child elements file, id, nombre, status and checksum fill the current
 * object from their text, which is read from the inherited buffer sb that each start tag empties.
 * A jornadaactiva element sets the week value stamped on every jornada that starts after it.
 */
package com.tallevel.cancha.parsers

import com.tallevel.cancha.objects.FControl
import com.tallevel.grdroid.parsers.ContentHandlerBaseImpl
import org.xml.sax.Attributes

class FControlContentHandler(fcontroles: MutableList<FControl>?) : ContentHandlerBaseImpl() {
    private var fcontroles: MutableList<FControl>? = fcontroles ?: ArrayList()

    private var objControl: FControl? = null
    /**
     * This default applies to jornadas opened before any jornadaactiva element has ended.
     */
    private var semanaActiva = "0"
    /**
     * Next order value: the first jornada gets 1, the second 2, and so on.
     */
    private var count = 1

    /**
     * Once the list is nulled, any jornada closed after this point is not added.
     */
    override fun endDocument() {
        this.fcontroles = null
        this.objControl = null
    }

    override fun startElement(uri: String, localName: String, qName: String, atts: Attributes) {
        sb.delete(0, sb.length)
        if (localName.equals(ROOTTAG, ignoreCase = true)) {
            objControl = FControl().apply {
                semanaActiva = this@FControlContentHandler.semanaActiva
            }
        }
    }

    override fun endElement(uri: String, localName: String, qName: String) {
        if (localName.equals(ROOTTAG, ignoreCase = true)) {
            objControl!!.order = count++
            fcontroles?.add(objControl!!)
        } else if (localName.equals("jornadaactiva", ignoreCase = true)) {
            semanaActiva = sb.toString()
        } else {
            setValue(localName, sb.toString())
        }
    }

    private fun setValue(tag: String, value: String) {
        // The branch numbers match the positions of the names in TAGS, so the two must be changed
        // together.
        when (findTag(TAGS, tag)) {
            0 -> objControl?.url = value
            1 -> objControl?.id = value
            2 -> objControl?.nombre = value
            3 -> objControl?.status = value
            4 -> objControl?.checksum = value
            else -> {}
        }
    }

    companion object {
        private const val ROOTTAG = "jornada"
        private val TAGS = arrayOf("file", "id", "nombre", "status", "checksum")
    }
}
