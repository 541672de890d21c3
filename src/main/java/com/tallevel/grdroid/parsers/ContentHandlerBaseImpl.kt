/*
 * Every SAX callback is left empty except characters, which appends all text to sb. Subclasses
 * clear sb when an element starts and read it when an element ends. findTag returns a
 * case-insensitive index.
 */
package com.tallevel.grdroid.parsers

import kotlin.jvm.JvmField
import org.xml.sax.ContentHandler
import org.xml.sax.Locator

abstract class ContentHandlerBaseImpl : ContentHandler {
    @JvmField
    protected val sb = StringBuilder()

    override fun setDocumentLocator(locator: Locator) {}

    override fun startPrefixMapping(prefix: String, uri: String) {}

    override fun endPrefixMapping(prefix: String) {}

    override fun skippedEntity(name: String) {}

    override fun processingInstruction(target: String, data: String) {}

    override fun ignorableWhitespace(ch: CharArray, start: Int, length: Int) {}

    override fun startDocument() {}

    override fun endDocument() {}

    override fun characters(ch: CharArray, start: Int, length: Int) {
        sb?.append(ch, start, length)
    }

    fun findTag(tagGroup: Array<String>, tag: String?): Int {
        var x = 0
        while (x < tagGroup.size) {
            if (tag?.equals(tagGroup[x], true) == true)
                return x
            x++
        }
        // Returned both for a null tag and for a tag with no match.
        return -1
    }
}
