package com.tallevel.grdroid.conexion

import android.content.ContentValues
import android.util.Xml
import com.tallevel.grdroid.interfaces.DownloadListener
import com.tallevel.grdroid.net.XmlDownloader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.xml.sax.ContentHandler

/**
 * Clase para descargar un archivo de texto del servidor para luego pasarlo por el parser del sistema.
 * La informaci&oacute;n recibida puede ser texto plano, un XML o un JSON.
 */
@Deprecated("Use net package classes")
class DownloadXML(
    private val urlXml: String?,
    private var encoding: Xml.Encoding?,
    private var handler: ContentHandler?,
    private val nameValues: ContentValues?,
    private val customUserAgent: String?,
    private val contentType: String?,
    private var listener: DownloadListener?
) {
    private var success = false

    /**
     * Inicia la descarga del XML en un thread.
     */
    fun start() {
        CoroutineScope(Dispatchers.IO).launch {
            // Each setting is applied only when given. A null user agent, content type, params or
            // encoding leaves it unset on the downloader.
            val downloader = XmlDownloader().apply {
                if (customUserAgent != null) {
                    userAgent(customUserAgent)
                }
                if (contentType != null) {
                    addHeader("Content-Type", contentType)
                }
                if (nameValues != null) {
                    body(Net.buildParams(nameValues))
                }
                encoding?.let {
                    encoding(it)
                }
            }
            var xmlString: String? = null
            try {
                xmlString = downloader.sync(urlXml)["xmlResponse"] as String?
                success = xmlString != null
            } catch (e: Exception) {
                success = false
            } finally {
                // The parse runs only with both a handler and a reply string. If sync throws,
                // nothing is parsed and the callback reports failure.
                if (handler != null && xmlString != null) {
                    Xml.parse(xmlString, handler)
                }
            }

            // The handler, listener and encoding are cleared after the callback, so a second start
            // neither notifies nor parses.
            CoroutineScope(Dispatchers.Main).launch {
                listener?.onXMLReady(success)
                handler = null
                listener = null
                encoding = null
            }
        }
    }

    companion object {
        private const val TAG = "DownloadXML"
    }
}
