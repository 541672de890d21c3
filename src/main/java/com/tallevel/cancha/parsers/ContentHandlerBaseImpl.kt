/*
 * Gives every SAX ContentHandler callback a no-op body so subclasses override only what they need.
 * It gathers all character data into the shared buffer sb, and findTag turns an element name into
 * an index for a when switch.
 */
package com.tallevel.cancha.parsers

import kotlin.jvm.JvmField
import org.xml.sax.ContentHandler
import org.xml.sax.Locator

abstract class ContentHandlerBaseImpl: ContentHandler {

    @JvmField
    protected var sb = StringBuilder()

    override fun characters(ch: CharArray, start: Int, length: Int) {
        sb.append(ch, start, length)
    }

    override fun endDocument() {
    }

    override fun endPrefixMapping(prefix: String) {
    }

    // Regresa tagGroup.size si no encuentra el tag
    fun findTag(tagGroup: Array<String>, tag: String?): Int {
        // The first case-insensitive match wins: findTag(arrayOf("a", "B"), "b") returns 1, while
        // a null tag matches no entry and yields the array size.
        var i = 0
        for (s in tagGroup) {
            if (tag.equals(s, ignoreCase = true)) break
            i++
        }
        return i
    }

    override fun ignorableWhitespace(ch: CharArray, start: Int, length: Int) {
    }

    override fun processingInstruction(target: String, data: String) {
    }

    override fun setDocumentLocator(locator: Locator) {
    }

    override fun skippedEntity(name: String) {
    }

    override fun startDocument() {
    }

    override fun startPrefixMapping(prefix: String, uri: String) {
    }
}
