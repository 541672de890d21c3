package com.tallevel.cancha.utils

import com.tallevel.grdroid.interfaces.DownloadListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object Utils {

    fun deleteFiles(lstNames: List<String>?, path: String?) {
        // Returns at once; deletion runs on an IO thread, and a null list deletes nothing.
        CoroutineScope(Dispatchers.IO).launch {
            if (lstNames != null) {
                for (s in lstNames) {
                    deleteFile(path, s)
                }
            }
        }
    }

    fun downloadImageAsync(
        urlImg: String?,
        path: String?,
        fileName: String?,
        listener: DownloadListener?
    ) {
        CoroutineScope(Dispatchers.IO).launch {
            downloadImageSync(urlImg, path, fileName)
            // Called on the IO thread once the download call returns.
            listener?.onImagesReady()
        }
    }
}
