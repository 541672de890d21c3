package com.tallevel.grdroid.interfaces

interface DownloadListener {
    /**
     * Called when a download (XML, JSON or data) has finished; success tells whether it was read.
     */
    fun onXMLReady(success: Boolean)

    /**
     * Called when the images of a download are ready.
     */
    fun onImagesReady()
}
