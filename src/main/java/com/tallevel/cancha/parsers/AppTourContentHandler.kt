/*
 * Builds one AppTour for each app element in a SAX stream and appends it to the given list, or to
 * a new list when null is passed. The package attribute is read at the app start tag. The text of
 * each child element is applied by tag name when that child closes. At the app closing tag the
 * finished object is added and a fresh one is started for the next entry.
 */
package com.tallevel.cancha.parsers

import com.tallevel.cancha.objects.AppTour
import com.tallevel.grdroid.parsers.ContentHandlerBaseImpl
import org.xml.sax.Attributes

class AppTourContentHandler(container: MutableList<AppTour>?) : ContentHandlerBaseImpl() {

    private var data: MutableList<AppTour>? = container ?: mutableListOf()
    private var app: AppTour? = AppTour()

    private fun setValue(tag: String, value: String) {
        when (findTag(TAGS, tag)) {
            TAG_NOMBRE -> app?.nombre = value
            TAG_ICON -> app?.thumbnailUrl = value
            TAG_URLPLAYSTORE -> app?.urlPlayStore = value
            TAG_URLAMAZONSTORE -> app?.urlAmazonStore = value
            TAG_URLBBSTORE -> app?.urlBBStore = value
            TAG_DESCRIPCION -> app?.descripcion = value
        }
    }

    /**
     * Both references are dropped after parsing, so the finished entries can only be reached
     * through the list the caller supplied.
     */
    override fun endDocument() {
        super.endDocument()
        data = null
        app = null
    }

    override fun endElement(uri: String, localNmae: String, qName: String) {
        if (localNmae.equals(TAG_MAIN, ignoreCase = true)) {
            // An app closing tag with no current object throws, because of the !! on app.
            data?.add(app!!)
            app = AppTour()
        } else {
            // Child tags not listed in TAGS are ignored by setValue.
            setValue(localNmae, sb.toString())
        }
    }

    override fun startElement(uri: String, localName: String, qName: String, atts: Attributes) {
        // Clearing the buffer at each start tag keeps text from earlier elements out of the next
        // value.
        sb.delete(0, sb.length)
        if (localName.equals(TAG_MAIN, ignoreCase = true)) {
            app?.appPackage = atts.getValue("package")
        }
    }

    companion object {
        private val TAGS = arrayOf(
            "nombre",
            "icon",
            "urlplaystore",
            "urlamazonstore",
            "urlbbstore",
            "descripcion"
        )
        private const val TAG_MAIN = "app"
        private const val TAG_NOMBRE = 0
        private const val TAG_ICON = 1
        private const val TAG_URLPLAYSTORE = 2
        private const val TAG_URLAMAZONSTORE = 3
        private const val TAG_URLBBSTORE = 4
        private const val TAG_DESCRIPCION = 5
    }
}
