/*
 * Downloads an image on an IO coroutine, compresses the bitmap as a quality-100 JPEG into the
 * caller's stream, then calls the listener on the main thread and clears both references. A repeat
 * start downloads again but writes and notifies nothing.
 */
package com.tallevel.grdroid.conexion

import android.graphics.Bitmap
import com.tallevel.grdroid.interfaces.DownloadListener
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.net.ImageDownloader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.ByteArrayOutputStream

/**
 * Clase usada para descargar un archivo png, jpg o gif.
 */
@Deprecated("Use net package classes. This class can have reduced performance.")
class DownloadImage(
    private var container: ByteArrayOutputStream?,
    private val url: String?,
    private var listener: DownloadListener?
) {
    fun start() {
        CoroutineScope(Dispatchers.IO).launch {
            Log.d(TAG, "DownloadImage url: $url")

            val name = if (listener != null) listener!!.javaClass.toString() else "Unknown"

            val downloader = ImageDownloader().sync(url)
            // A missing bitmap leaves the stream untouched, yet onImagesReady still fires, so the
            // callback alone does not tell failure from success.
            val bmp = downloader["bitmap"] as Bitmap?
            container?.let { bmp?.compress(Bitmap.CompressFormat.JPEG, 100, it) }

            // The main dispatcher lets the listener touch views, and both references are cleared
            // only after the callback returns.
            CoroutineScope(Dispatchers.Main).launch {
                listener?.onImagesReady()
                listener = null
                container = null
            }
        }
    }

    companion object {
        private const val TAG = "DownloadImage"
    }
}
