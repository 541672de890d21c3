/*
 * Fetches the share configuration XML, caches it under tempPath in a file named after
 * Share.getVersion, and SAX-parses it into the given handler on an IO coroutine. getInputStream
 * downloads only when that file is absent, unzipping when the URL contains ".gz", and then opens
 * the cached file. start parses it; on the first failure it deletes the cache and runs once more.
 * The listener is told the result on the main thread by the run that does not retry.
 */
package com.tallevel.grshare

import android.util.Log
import android.util.Xml
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.xml.sax.ContentHandler
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.util.zip.GZIPInputStream

class DownloadXML constructor(val urlXml: String?, val encoding: Xml.Encoding?, val handler: ContentHandler?, val tempPath: String?, val listener: DownloadListener?) {
    /**
     * Set only after a parse completes, and shared by both runs.
     */
    private var success = false
    /**
     * Kept on the instance, so each instance retries at most once.
     */
    private var retry = false
    private val TAG = "DownloadXML"

    // Downloads the XML once into a versioned temp file and reads it from there
    private fun getInputStream(url: String): InputStream? {
        val tempFile = File(tempPath, "share${Share.getVersion()}")
        var connection: HttpURLConnection? = null
        var `in`: InputStream? = null
        var output: FileOutputStream? = null

        // A file left partly written by a failed download is opened as well, and if it fails to
        // parse the retry in start deletes it.
        if (!tempFile.exists()) {
            try {
                connection = Util.getConnection(url, null, null, null)
                connection.connect()

                val data = ByteArray(1024)
                `in` = when {
                    url.contains(".gz") -> GZIPInputStream(connection.inputStream)
                    else -> connection.inputStream
                }

                output = FileOutputStream(tempFile)
                var count = `in`.read(data)

                // read returns -1 at end of stream, ending the copy.
                while (count >= 0) {
                    output.write(data, 0, count)
                    count = `in`.read(data)
                }

                output.flush()
                output.close()
                `in`.close()

            } catch (e: Exception) {
                Log.e(TAG, "getInputStream ${e.message}")
            } finally {
                // Streams may already be closed above; runCatching absorbs errors from closing
                // them again.
                runCatching { output?.close() }
                runCatching { `in`?.close() }
                Util.disconnect(connection)
            }
        }

        `in` = if (tempFile.exists()) {
            FileInputStream(tempFile)
        } else {
            null
        }

        return `in`
    }

    fun start() {
        CoroutineScope(Dispatchers.IO).launch {
            var retrying = false
            try {
                // A null urlXml throws here and leads to the same delete-and-retry path.
                Xml.parse(getInputStream(urlXml!!), encoding, handler)
                success = true
            } catch (e: Exception) {
                Log.e(TAG, "Ex downloading XML ${e.message}")

                if (!retry){
                    File(tempPath, "share${Share.getVersion()}").delete()
                    retry = true
                    retrying = true
                    // start launches a new coroutine and returns at once, so this run's finally
                    // sees retrying and leaves the callback to the second run.
                    start()
                }
            } finally {
                // The callback is skipped when this run has started a retry.
                if (!retrying) {
                    withContext(Dispatchers.Main) {
                        listener?.onXMLReady(success)
                    }
                }
            }
        }
    }

    interface DownloadListener {
        fun onXMLReady(success: Boolean)
    }
}
