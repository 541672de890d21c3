/*
 * Callback that receives a nullable PDF Document through onPdfReady, so implementers must handle
 * null.
 */
package com.tallevel.cancha.interfaces

import com.radaee.pdf.Document

interface DownloadPdfFileRadaeeListener {
    fun onPdfReady(pdf: Document?)
}
