/*
 * Loads a protected PDF as a Radaee `Document` and hands it to a listener on the main thread.
 * `execute` runs `doInBackground` on the IO dispatcher and then passes its result to
 * `onPostExecute`. The document is first sought in a disk cache file named by the MD5 of the URL.
 * If that file is missing, empty or fails to open, the PDF is downloaded instead, gunzipped when
 * the server says so, and cached when space allows. Both paths open the bytes in memory with a key
 * taken from the string resources.
 */
package com.tallevel.cancha.impresa

import android.content.Context
import android.util.Log

import com.tallevel.cancha.R
import com.tallevel.cancha.interfaces.DownloadPdfFileRadaeeListener
import com.tallevel.grdroid.conexion.Net
import com.tallevel.grdroid.storage.AppStorage
import com.tallevel.grdroid.utilerias.Utilities
import com.radaee.pdf.Document

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import java.io.EOFException
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.URLConnection
import java.util.zip.GZIPInputStream

class DownloadPdfRadaee(private val contexto: Context, private val url: String, private val listener: DownloadPdfFileRadaeeListener) {
    private var pdfB: ByteArray? = null
    private val pdfPath: String = AppStorage.getExternalStoragePath(contexto)
    private var pathDiskPDF: String? = null

    /**
     * Maps the status codes returned by `OpenMem`; 0 means the document opened and is not logged.
     */
    private fun logResult(result: Int) {
        when (result) {
            -10 -> Log.e(TAG, "access denied or invalid file path pdf, estatus: $result")
            -3 -> Log.e(TAG, "damaged or invalid format pdf, estatus: $result")
            -2 -> Log.e(TAG, "unknown encryption pdf, estatus: $result")
            -1 -> Log.e(TAG, "contraseña del pdf es incorrecta o no existe")
            0 -> {}
            else -> Log.e(TAG, "unknown error pdf, estatus: $result vista: ")
        }
    }

    private fun saveOnDisk(bytesPDF: ByteArray) {
        // Writes under the same directory and MD5-based name that `doInBackground` reads back,
        // which is what makes the cache lookup hit.
        AppStorage.writeFileToDisk(bytesPDF, pdfPath, Utilities.md5(url))
    }

    /**
     * Returns an opened document or null; failures are logged rather than thrown.
     */
    fun doInBackground(vararg voids: Void?): Document? {
        var conn: URLConnection? = null
        var doc: Document? = null
        try {
            if (Utilities.isNullorEmpty(url))
                return null
            pdfB = if (pdfPath != null) {
                Net.getStreamAsBytes(AppStorage.getFile(pdfPath + Utilities.md5(url)))
            } else {
                null
            }
            if (pdfB != null && pdfB!!.isNotEmpty()) {
                pathDiskPDF = pdfPath + Utilities.md5(url)
                doc = Document()
                // A cached file that opens with a nonzero status is discarded here, and the code
                // falls through to a fresh download.
                val cacheResult = doc.OpenMem(pdfB, contexto.getString(R.string.pdf_key))
                logResult(cacheResult)
                if (cacheResult == 0) {
                    com.tallevel.grdroid.log.Log.i(TAG, "reading from disk")
                    return doc
                }
                doc = null
            }
            if (doc == null) {
                conn = Net.getPdfFileStream(url)
                if (conn == null)
                    return null
                val `is` = conn.getInputStream()
                // The stream is wrapped only when the Content-Encoding header equals "gzip",
                // ignoring case.
                pdfB = Net.getStreamAsBytes(if ("gzip".equals(conn.contentEncoding, true)) GZIPInputStream(`is`) else `is`)
                // Without free space the downloaded bytes are opened but not cached.
                if (pdfB != null && pdfB!!.isNotEmpty()) {
                    if (AppStorage.hasAvailableSpace(contexto)) {
                        com.tallevel.grdroid.log.Log.i(TAG, "saveOnDisk()")
                        saveOnDisk(pdfB!!)
                    }
                    doc = Document()
                    val result = doc.OpenMem(pdfB, contexto.getString(R.string.pdf_key))
                    logResult(result)
                    // A downloaded PDF that fails to open still remains on disk, so the next call
                    // tries the cache first again.
                    return if (result == 0) doc else null
                } else
                    return null
            }
        } catch (ae: AssertionError) {
            com.tallevel.grdroid.log.Log.w(TAG, " AE downloading pdf ${ae.message}")
        } catch (e: EOFException) {
            com.tallevel.grdroid.log.Log.w(TAG, " EOFE downloading pdf ${e.message}")
        } catch (e: SocketTimeoutException) {
            com.tallevel.grdroid.log.Log.w(TAG, " STE downloading pdf ${e.message}")
        } catch (e: IOException) {
            com.tallevel.grdroid.log.Log.w(TAG, " IOE downloading pdf ${e.message}")
        } catch (e: IllegalStateException) {
            com.tallevel.grdroid.log.Log.w(TAG, " ISE downloading pdf ${e.message}")
        } finally {
            // Runs on every exit, including the early returns, and receives null when no
            // connection was made.
            Net.disconnect(conn)
        }
        return doc
    }

    fun execute() {
        // Each call starts a new coroutine scope; the listener is always called on the main
        // thread, even when the result is null.
        CoroutineScope(Dispatchers.IO).launch {
            val result = doInBackground()
            withContext(Dispatchers.Main) {
                onPostExecute(result)
            }
        }
    }

    fun onPostExecute(m_doc: Document?) {
        // Receives null for an empty URL, no connection, empty data, or a caught
        // failure.
        listener.onPdfReady(m_doc)
    }

    companion object {
        private const val TAG = "DownloadPdfRadaee"
    }
}
