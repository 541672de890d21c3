/*
 * Downloads images and decodes them into Bitmaps through the Downloader base, one URL at a time or
 * a whole array in order. While sync walks an array it keeps the current index in mArrPosition, so
 * handleResult can tag each decoded bitmap with its position. notifyResult then forwards each
 * result to the listener on the main thread. It drops the listener once it has sent as many
 * notifications as there are URLs. async runs the same loop on an IO coroutine.
 */
package com.tallevel.grdroid.net

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import java.io.BufferedInputStream
import java.io.InputStream

class ImageDownloader: Downloader<ImageDownloader>() {
    companion object {
        const val KEY_BITMAP = "bitmap"
        const val KEY_ARR_POSITION = "arrPosition"
        private const val NONE = -1
    }

    private var mNotificationCount = 0
    private var mArrUrls: Array<String?>? = null
    private var mArrPosition = NONE 

    override fun handleResult(inputStream: InputStream?, downloadData: HashMap<String, Any>?): Boolean {
        // decodeStream yields null for data it cannot decode, which makes the result false and
        // stores nothing.
        val bitmap: Bitmap? = BitmapFactory.decodeStream(BufferedInputStream(inputStream))
        if(bitmap != null) {
            downloadData?.put(KEY_BITMAP, bitmap)
        
            if(mArrPosition >= 0) downloadData?.put(KEY_ARR_POSITION, mArrPosition)
        }
        return bitmap != null
    }

    fun async(arrUrls: Array<String?>, downloadListener: DownloadListener) {
        // Reset before the loop starts, so only this batch's notifications are counted.
        mNotificationCount = 0
        mDownloadListener = downloadListener

        CoroutineScope(Dispatchers.IO).launch {
            sync(arrUrls)
        }
    }

    fun sync(arrUrls: Array<String?>) {
        mArrUrls = arrUrls
        mArrPosition = 0
        while(mArrPosition < arrUrls.size) {
            sync(arrUrls[mArrPosition])
            mArrPosition++
        }
    }

    override fun notifyResult(downloadData: MutableMap<String, Any>) {
        if(mArrUrls != null) {
            CoroutineScope(Dispatchers.Main).launch {
                mDownloadListener?.let {
                    it.onDownloadReady(success, downloadData)

                    downloadData.clear()//Limpiar los datos una vez notificados
                    // With 3 URLs, the third notification brings the count to 3 and the listener
                    // is released.
                    if (++mNotificationCount >= mArrUrls!!.size) mDownloadListener = null
                }
            }
        } else super.notifyResult(downloadData)
    }
}
