/*
 * Routes the three android.util.Xml.parse overloads to the JDK's SAX parser under Robolectric.
 * Each public overload wraps its input in an InputSource and hands it, with the caller's handler,
 * to the private parse. That method builds a fresh parser on every call, so nothing is shared
 * between parses, and events stream straight into the given ContentHandler.
 */
package com.tallevel.cancha

import android.util.Xml
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.xml.sax.ContentHandler
import org.xml.sax.InputSource
import java.io.InputStream
import java.io.Reader
import java.io.StringReader
import javax.xml.parsers.SAXParserFactory

/**
 * The host's part of android.util.Xml.parse: Robolectric has no native Expat parser, so the JDK's SAX parser
 * (namespace-aware, like Android's) reads the document into the app's handler.
 */
@Implements(Xml::class)
class ShadowXml {
    companion object {
        private fun parse(source: InputSource, handler: ContentHandler) {
            val factory = SAXParserFactory.newInstance()
            factory.isNamespaceAware = true
            val reader = factory.newSAXParser().xmlReader
            reader.contentHandler = handler
            reader.parse(source)
        }

        @JvmStatic
        @Implementation
        fun parse(xml: String, contentHandler: ContentHandler) = parse(InputSource(StringReader(xml)), contentHandler)

        @JvmStatic
        @Implementation
        fun parse(input: Reader, contentHandler: ContentHandler) = parse(InputSource(input), contentHandler)

        /**
         * Xml.Encoding constants use underscores, so UTF_8 becomes UTF-8, the charset name SAX
         * expects.
         */
        @JvmStatic
        @Implementation
        fun parse(input: InputStream, encoding: Xml.Encoding, contentHandler: ContentHandler) =
            parse(InputSource(input).apply { this.encoding = encoding.name.replace('_', '-') }, contentHandler)
    }
}
