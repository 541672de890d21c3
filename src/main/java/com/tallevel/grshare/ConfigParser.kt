/*
 * A SAX handler that fills a map from content-type tag to a list of share entries. A TAGS_CONTENT
 * element starts a new list under its canonical spelling. A TAGS_SHARE element adds a
 * ContentValues to that list, with KEY_NAME set to the element name. Text from later elements goes
 * into the current entry, keyed by element name. Because the current list and entry persist across
 * callbacks, results depend on element order.
 */
package com.tallevel.grshare

import android.content.ContentValues
import org.xml.sax.Attributes
import org.xml.sax.ContentHandler
import org.xml.sax.Locator

/**
 * A passed map is filled in place; with null a new HashMap is used.
 */
open class ConfigParser constructor(container: MutableMap<String, MutableList<ContentValues>>?) : ContentHandler {
    private var types: MutableMap<String, MutableList<ContentValues>>
    private var typeContainer: MutableList<ContentValues>? = null
    private var container: ContentValues? = null
    private val sb = StringBuilder()

    init {
        this.types = container ?: HashMap()
    }

    override fun setDocumentLocator(locator: Locator?) {}

    override fun startDocument() {}

    override fun endDocument() {}

    override fun startPrefixMapping(prefix: String?, uri: String?) {}

    override fun endPrefixMapping(prefix: String?) {}

    override fun startElement(uri: String?, localName: String?, qName: String?, atts: Attributes?) {
        // Clearing at each start tag means text gathers only since the most recent start tag.
        sb.delete(0, sb.length)
        val pos = findTag(TAGS_CONTENT, localName)
        if (pos >= 0) {
            typeContainer = ArrayList<ContentValues>()
            // A repeated content tag replaces the earlier list under that key.
            types[TAGS_CONTENT[pos]] = typeContainer!!
        } else if (findTag(TAGS_SHARE, localName) >= 0) {
            container = ContentValues().apply {
                put(KEY_NAME, localName)
            }
            // A share tag before any content tag builds an entry that is added to no list.
            typeContainer?.add(container!!)
        }
    }

    override fun endElement(uri: String?, localName: String?, qName: String?) {
        // The buffer is not cleared here: for <facebook><url>x</url></facebook> with a newline,
        // the entry gets url=x and then facebook="x" plus the newline.
        if (sb.isNotEmpty()) {
            container?.put(localName, sb.toString())
        }
    }

    override fun characters(ch: CharArray?, start: Int, length: Int) {
        sb.append(ch, start, length)
    }

    override fun ignorableWhitespace(ch: CharArray?, start: Int, length: Int) {}

    override fun processingInstruction(target: String?, data: String?) {}

    override fun skippedEntity(name: String?) {}

    /**
     * Matching ignores case; a null or unknown tag gives -1.
     */
    fun findTag(tagGroup: Array<String>, tag: String?): Int {
        return tagGroup.indexOfFirst { type -> tag.equals(type, ignoreCase = true) }
    }

    companion object {
        const val KEY_NAME = "socialName"

        val TAGS_SHARE = arrayOf(
            "facebook",
            "twitter",
            "email",
            "whatsapp",
            "hangouts",
            "generic"
        )

        val TAGS_CONTENT = arrayOf(
            "articulo",
            "opinion",
            "foto",
            "video",
            "tv",
            "audio",
            "impresa",
            "busqueda",
            "web",
            "app",
            "denunciacom"
        )
    }
}
