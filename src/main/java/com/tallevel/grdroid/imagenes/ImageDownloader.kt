/*
 * Loads thumbnail bytes for an array of Thumbnail objects on a background coroutine. Each URL is
 * first looked up in local storage under its MD5 name, and only misses are fetched over HTTP.
 * Newly downloaded images collect in toSave and are written to disk after the loop, so later runs
 * read them from storage. Progress reaches the main thread through whichever callback the
 * constructor received: a BaseAdapter, a RecyclerView adapter or a DownloadListener. After a run,
 * the context, thumbnails and callbacks are dropped.
 */
package com.tallevel.grdroid.imagenes

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.BaseAdapter

import androidx.recyclerview.widget.RecyclerView

import com.tallevel.grdroid.interfaces.DownloadListener
import com.tallevel.grdroid.interfaces.Stopable
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.net.HttpClient
import com.tallevel.grdroid.storage.AppStorage
import com.tallevel.grdroid.utilerias.Utilities

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import okhttp3.Request

/**
 * Descarga un array de imágenes de thumbnails
 */
class ImageDownloader : Stopable {
    /**
     * buffer and baos are reused for every image by getImgBytes, which works because start handles
     * one image at a time.
     */
    private val buffer = ByteArray(1024)
    private val baos = ByteArrayOutputStream()
    private var listener: DownloadListener? = null
    internal var toSave: MutableList<Thumbnail> = ArrayList()
    internal var rootPath = ""
    private var ctx: Context? = null
    private var thumbnails: Array<Thumbnail>? = null
    private var adapter: BaseAdapter? = null
    private var recyclerAdapter: RecyclerView.Adapter<*>? = null
    private var done = false
    @Volatile private var stop = false
    private var last: Long = 0
    /**
     * Number of images between progress notifications. It stays 0, meaning no intermediate
     * updates, unless the RecyclerView constructor sets 4 or setNotifyInterval changes it.
     */
    private var interval = 0
    private var useRecycler = false

    constructor(context: Context?, arr: Array<Thumbnail>?, adp: BaseAdapter?) {
        ctx = context
        thumbnails = arr
        adapter = adp
    }

    constructor(context: Context?, arr: Array<Thumbnail>?, recycler: RecyclerView.Adapter<*>?) {
        ctx = context
        thumbnails = arr
        recyclerAdapter = recycler
        interval = 4
        useRecycler = true
    }

    constructor(context: Context?, thumb: Thumbnail?, adp: BaseAdapter?) {
        ctx = context
        thumbnails = if (thumb != null) arrayOf(thumb) else null
        adapter = adp
    }

    constructor(context: Context?, arr: Array<Thumbnail>?, listener: DownloadListener?) {
        ctx = context
        thumbnails = arr
        this.listener = listener
    }

    constructor(context: Context?, thumb: Thumbnail?, listener: DownloadListener?) {
        ctx = context
        thumbnails = if (thumb != null) arrayOf(thumb) else null
        this.listener = listener
    }

    /**
     * Obtiene y regresa en forma de arreglo de bytes[] la imagen
     */
    private fun getImgBytes(is_: InputStream?): ByteArray? {
        var rta: ByteArray? = null
        if (is_ != null) {
            try {
                var len = 0
                try {
                    // The first pass writes zero bytes. Reads of up to 1024 bytes then continue
                    // until read returns -1 or 0, and an empty stream leaves the result null.
                    do {
                        baos.write(buffer, 0, len)
                        len = is_.read(buffer)
                    } while (len > 0)
                    if (baos.size() > 0) rta = baos.toByteArray()
                } catch (ex: Exception) {
                    Log.w(TAG, "Ex getting bytes  | " + ex.message)
                }
            } finally {
                try {
                    // reset empties the shared stream for the next image; closing a
                    // ByteArrayOutputStream has no effect, so it stays usable.
                    baos.reset()
                    baos.close()
                    is_.close()
                } catch (io: IOException) {
                    Log.w(TAG, "getImgBytes:: Ex closing buffer " + io.message)
                }
            }
        }
        return rta
    }

    /**
     * Lanza notifyDataSetChanged cada vez: done || si se cumple interval
     */
    private fun notifyDownload() {
        //Releer el último interval de milisegundos para una notificación mas eficiente
        if (!stop) if (System.currentTimeMillis() - last > ONE_SECOND * 3 || done) {
            // Reached at most once every three seconds, or whenever done is set; nothing is posted
            // once stop is true.
            last = System.currentTimeMillis()
            Handler(Looper.getMainLooper()).post {
                // Callbacks are tried in order: BaseAdapter, then the RecyclerView adapter when
                // useRecycler, otherwise the listener. After the final notification all three are
                // cleared.
                if (adapter != null) adapter!!.notifyDataSetChanged() else if (useRecycler) {
                    recyclerAdapter?.notifyDataSetChanged()
                } else listener?.onImagesReady()
                if (done) {
                    adapter = null
                    listener = null
                    recyclerAdapter = null
                }
            }
        }
    }

    private fun notifyRecycler(pos: Int) {
        Handler(Looper.getMainLooper()).post {
            if (!stop) {
                if (recyclerAdapter != null) {
                    // Refreshes the block of items before pos: with interval 4 and pos 8, items 4
                    // to 7 are notified; for pos below interval only pos itself is notified.
                    if (pos >= interval) recyclerAdapter!!.notifyItemRangeChanged(
                        pos - interval,
                        interval
                    ) else recyclerAdapter!!.notifyItemChanged(pos)
                }
            }
        }
    }

    /**
     * Guarda el array de imágenes descargadas en el storage local
     */
    internal fun saveToDisk(thumb: List<Thumbnail>, rootPath: String) {
        // Each file is named by the MD5 of its URL, the same name start looks up in the cache.
        for (tmb in thumb) {
            val url = tmb.thumbnailUrl
            val bts = tmb.thumbnailBytes
            AppStorage.writeFileToDisk(bts, rootPath, Utilities.md5(url!!))
        }
    }

    /**
     * Durante la descarga, cuantos seteos han pasado para notificacr al adaptador
     */
    fun setNotifyInterval(itvo: Int) {
        this.interval = itvo
    }

    /**
     * Inicia la descarga de imagenes
     */
    fun start() {
        Log.d(TAG, "Se usa ImageDownloader bien...")
        val thumbs = thumbnails
        if (thumbs != null) {
            CoroutineScope(Dispatchers.IO).launch {
                // ctx must be non-null here, and rootPath is resolved once for the whole batch.
                toSave.clear()
                rootPath = AppStorage.getExternalStoragePath(ctx!!)
                var i = 0
                while (i < thumbs.size && !stop) {
                    val tb = thumbs[i]
                    if (!Utilities.isNullorEmpty(tb.thumbnailUrl)) {
                        val url = tb.thumbnailUrl
                        val file: InputStream? = AppStorage.getFile(rootPath + Utilities.md5(url!!))
                        tb.thumbnailBytes = getImgBytes(file)
                        var `is`: InputStream? = null
                        // A null result means there is no cached copy, so the image is fetched;
                        // cached hits leave isDim unchanged.
                        if (tb.thumbnailBytes == null) {
                            val req = Request.Builder().url(tb.thumbnailUrl!!).build()
                            val rsp = try {
                                HttpClient().client.newCall(req).execute()
                            } catch (io: IOException) {
                                Log.w(TAG, "IOE executing request " + io.message)
                                null
                            }
                            if (rsp != null && rsp.body != null) {
                                try {
                                    `is` = rsp.body?.byteStream()
                                    // A non-2xx response yields null bytes, which marks the
                                    // thumbnail dim just as a failed call does.
                                    tb.thumbnailBytes = if (rsp.isSuccessful) getImgBytes(`is`) else null
                                } catch (io: IOException) {
                                    Log.w(TAG, "IOE getting inputstream " + io.message)
                                } finally {
                                    rsp.close()
                                }
                                if (tb.thumbnailBytes != null) {
                                    tb.isDim = false
                                    toSave.add(tb)
                                } else tb.isDim = true
                            } else tb.isDim = true
                        }
                        // Fires when i is 0, interval, 2*interval and so on. The recycler path
                        // notifies item ranges, while the others refresh through notifyDownload.
                        if (interval > 0 && i % interval == 0) {
                            if (useRecycler) notifyRecycler(i) else notifyDownload()
                        }
                    } else tb.isDim = true
                    i++
                }
                // Saving runs in its own coroutine, so the final notification below does not wait
                // for the disk writes.
                if (toSave.isNotEmpty()) CoroutineScope(Dispatchers.IO).launch {
                    saveToDisk(toSave, rootPath)
                }
                // done lets this last notifyDownload bypass the throttle and clear the callbacks;
                // after a stop it posts nothing.
                done = true
                notifyDownload()
                //Liberar memoria
                thumbnails = null
                ctx = null
            }
        }
    }

    override fun stopExecution() {
        // The download loop and both notifiers read this volatile flag. It is never reset, so a
        // stopped instance stays stopped.
        stop = true
    }

    companion object {
        private const val TAG = "ImageDownloader"
        private const val ONE_SECOND = 1000
        private const val CON_TIMEOUT = ONE_SECOND * 5
        private const val READ_TIMEOUT = ONE_SECOND * 5
        private const val WILDCARD_IMAGE = "image"
    }
}
