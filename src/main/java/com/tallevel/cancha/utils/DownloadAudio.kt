/*
 * Downloads an audio file from a network URL on an IO coroutine, saves the whole response body to
 * a local file, and reports success or failure to an optional listener on the main thread. The
 * start method prepares the target file, requests gzip encoding, decompresses the response when
 * the server says it is gzip, reads it into bytes and writes them out. The listener receives a
 * single true or false and is then cleared.
 */
package com.tallevel.cancha.utils

import android.webkit.URLUtil
import com.tallevel.grdroid.conexion.Net
import com.tallevel.grdroid.interfaces.DownloadListener
import com.tallevel.grdroid.log.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.URLConnection
import java.util.zip.GZIPInputStream

/**
 * Clase para descargar audios
 * @param audioUrl URL completa del audio.
 * @param filePath Ruta del archivo donde se guarda el audio.
 * @param dListener Implementación opcional para ser notificado cuando el audio haya sido descargado.
 */

class DownloadAudio(
    private val audioUrl: String,
    private val filePath: String,
    private var dListener: DownloadListener?
) {

    /**
     * Inicia la descarga del audio
     */
    fun start() {
        // Each call launches a new coroutine in its own scope.
        CoroutineScope(Dispatchers.IO).launch {
            var result = false
            var conn: URLConnection? = null
            var fOut: FileOutputStream? = null
            try {
                // For a non-network URL nothing is created or downloaded, and the listener
                // receives false.
                if (URLUtil.isNetworkUrl(audioUrl)) {
                    try {
                        val fileName = File(filePath)
                        fileName.parentFile.mkdirs() //create folder if not exists
                        fileName.createNewFile()
                        // The file is marked for deletion when the virtual machine exits.
                        fileName.deleteOnExit()
                        fOut = FileOutputStream(fileName)
                        //Create the connection object
                        conn =
                            Net.getConnection(
                                audioUrl,
                                null,
                                Net.buildContentValues("Accept-Encoding", "gzip")
                            )
                        conn?.connect()
                        //Read the response
                        val isStream: InputStream? =
                            if ("gzip".equals(conn?.contentEncoding, ignoreCase = true)) {
                                GZIPInputStream(conn!!.inputStream)
                            } else {
                                conn?.inputStream
                            }
                        // The whole response is held in memory before it is written.
                        val buffer = Net.getStreamAsBytes(isStream)
                        fOut.write(buffer, 0, buffer.size)
                        fOut.flush()
                        fOut.close()
                        // This is reached only after the write and close succeed. Any exception is
                        // logged and leaves the result false.
                        result = true
                    } catch (e: Exception) {
                        Log.e(
                            "DownloadAudio",
                            "Error downloading audio " + e.javaClass + " | " + e.message
                        )
                    }
                }
            } finally {
                // The stream may already be closed, so runCatching keeps a failing close from
                // skipping the disconnect.
                runCatching { fOut?.close() }
                Net.disconnect(conn)
            }
            withContext(Dispatchers.Main) {
                // The listener is called on the main thread and then set to null, so this instance
                // drops its reference.
                dListener?.onXMLReady(result)
                dListener = null
            }
        }
    }
}
