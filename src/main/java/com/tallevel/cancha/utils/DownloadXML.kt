/*
 * Downloads an XML document on an IO coroutine and streams it through a SAX ContentHandler,
 * unzipping it first when the URL contains ".gz". Each failure type is caught and logged, and
 * I/O-type failures also bump a shared counter in Utils and set a flag. Afterwards, on the main
 * thread, the outcome updates MainActivity's offline state, the listener is notified, and the
 * listener, handler and form values are dropped.
 */
package com.tallevel.cancha.utils

import android.content.ContentValues
import android.util.Xml
import com.tallevel.cancha.MainActivity
import com.tallevel.cancha.interfaces.DownloadListener
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.utilerias.Utilities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.xml.sax.ContentHandler
import org.xml.sax.SAXException
import java.io.EOFException
import java.io.IOException
import java.net.MalformedURLException
import java.net.SocketTimeoutException
import java.net.URLConnection
import java.util.zip.GZIPInputStream

class DownloadXML(
    private val encoding: Xml.Encoding?,
    private var handler: ContentHandler?,
    private var nameValues: ContentValues?,
    private val customUserAgent: String?,
    private val contentType: String?,
    private var listener: DownloadListener?,
    private val url: String?
) {

    /**
     * Set only by the AssertionError, EOF, timeout and IOException catches, so URL or parse errors
     * never count toward going offline.
     */
    private var hadIoError = false

    suspend fun download() {
        var result = false
        var connection: URLConnection? = null
        try {
            if (!Utilities.isNullorEmpty(url)) {
                connection = Net.getConnection(url, nameValues, customUserAgent, contentType)
                // Decompression is decided by the URL text alone, not by response headers.
                val stream = if (url!!.contains(".gz")) GZIPInputStream(connection.getInputStream())
                else connection.getInputStream()
                // use closes the stream even when parsing throws.
                stream.use { Xml.parse(it, encoding, handler) }
                result = true
            }
        } catch (ae: AssertionError) {
            Utils.iOECount++
            hadIoError = true
            Log.e(TAG, " AE downloading xml " + ae.message)
        } catch (mre: MalformedURLException) {
            Log.e(TAG, " MURLE downloading xml " + mre.message)
        } catch (eofe: EOFException) {
            Utils.iOECount++
            hadIoError = true
            Log.e(TAG, "EOFE downloading xml" + eofe.message)
        } catch (eofe: SocketTimeoutException) {
            Utils.iOECount++
            hadIoError = true
            Log.e(TAG, "STE downloading xml" + eofe.message)
        } catch (IOE: IOException) {
            Utils.iOECount++
            hadIoError = true
            Log.e(TAG, " IOE downloading xml " + IOE.message)
        } catch (e: SAXException) {
            Log.e(TAG, " SAXE downloading xml " + e.message)
        } catch (e: IllegalStateException) {
            Log.e(TAG, " ISE downloading xml " + e.message)
        } finally {
            // Runs on every path, including an empty URL, where connection is still null.
            Net.disconnect(connection)
            val finalResult = result
            // Update the offline state and notify the listener on the main thread
            withContext(Dispatchers.Main) {
                if (listener != null) {
                    // A success while offline resets the failure counter and goes back online.
                    if (finalResult && MainActivity.isOffline()) {
                        Utils.iOECount = 0
                        MainActivity.setOffline(false)
                    } else if (!finalResult) {
                        // Goes offline only when this run had an I/O failure and the counter
                        // exceeds 2, for example a third consecutive timeout.
                        if (!MainActivity.isOffline() && hadIoError && Utils.iOECount > 2) MainActivity.setOffline(
                            true
                        )
                    }
                    // Called on failure as well as success.
                    listener?.onXMLSuccess()
                    // With listener null, any later run of download skips this whole block.
                    listener = null
                    handler = null
                    nameValues = null
                }
            }
        }
    }

    fun start() {
        // Launches in a new scope with no job kept, so nothing can cancel it.
        CoroutineScope(Dispatchers.IO).launch {
            download()
        }
    }

    companion object {
        private const val TAG = "GR_CDXML"
    }
}
