/*
 * Reads an XML response into a string and stores it in the download data under KEY_XML_RESPONSE.
 * If an XmlContentHandler was set, it then runs a SAX parse of that string with it.
 * XmlContentHandler gives empty bodies for most ContentHandler events and collects character data
 * in sb. Subclasses handle elements and implement attachDownloadData, which receives the map
 * before parsing begins. Only SAX errors produce a false result.
 */
package com.tallevel.grdroid.net

import android.util.Xml

import java.io.IOException
import java.io.InputStream

import org.xml.sax.ContentHandler
import org.xml.sax.Locator
import org.xml.sax.SAXException

class XmlDownloader : Downloader<XmlDownloader>() {
    abstract class XmlContentHandler : ContentHandler {
        abstract fun attachDownloadData(downloadData: MutableMap<String, Any>?)

        @JvmField
        protected val sb = StringBuilder()
        override fun characters(ch: CharArray, start: Int, length: Int) {
            // Text collects across calls, and nothing here clears the builder, so subclasses
            // decide when to reset it.
            sb.appendRange(ch, start, start+length)
        }
        override fun endDocument() = Unit
        override fun endPrefixMapping(prefix: String) = Unit
        override fun ignorableWhitespace(ch: CharArray, start: Int, length: Int) = Unit
        override fun processingInstruction(target: String, data: String) = Unit
        override fun setDocumentLocator(locator: Locator) = Unit
        override fun skippedEntity(name: String) = Unit
        override fun startDocument() = Unit
        override fun startPrefixMapping(prefix: String, uri: String) = Unit
    }

    private var mContentHandler: XmlContentHandler? = null
    private var mEncoding = Xml.Encoding.UTF_8

    fun encoding(encoding: Xml.Encoding): XmlDownloader {
        mEncoding = encoding
        return this
    }

    @Throws(IOException::class)
    override fun handleResult(inputStream: InputStream?, downloadData: HashMap<String, Any>?): Boolean {
        val responseStr = inputStreamToString(inputStream);

        downloadData?.let {
            it[KEY_XML_RESPONSE] = responseStr
        }

        return try {
            mContentHandler?.let {
                // Attached first so the handler can write results into the map as parse events
                // arrive.
                it.attachDownloadData(downloadData)
                Xml.parse(responseStr, it)
            }
            // Also true when no handler is set, since storing the raw string counts as success.
            true
        } catch (e: SAXException) {
            false
        }
    }

    fun parser(contentHandler: XmlContentHandler?): XmlDownloader {
        mContentHandler = contentHandler
        return this
    }

    companion object {
        const val KEY_XML_RESPONSE = "xmlResponse"
    }
}
