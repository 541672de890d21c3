/*
 * Callback contract for zoom, tap, scroll and in-zoom events coming from a CustomPDFReader.
 */
package com.tallevel.cancha.interfaces

import com.tallevel.cancha.views.CustomPDFReader

interface PdfGestureListener {
    companion object {
        /**
         * Codes come in pairs of adjacent values, but onTap and onScroll take a plain Int, so
         * nothing limits callers to these constants.
         */
        const val TAP_SINGLE = 48
        const val TAP_DOUBLE = 49
        const val ZOOM_IN = 16
        const val ZOOM_OUT = 17
        const val SCROLL_UP = 32
        const val SCROLL_DOWN = 33
    }

    fun onZoom(reader: CustomPDFReader, zoomOut: Boolean, limitReached: Boolean)
    fun onTap(reader: CustomPDFReader, tapType: Int)
    fun onScroll(reader: CustomPDFReader, scrollType: Int)
    fun inZoom(inZoom: Boolean)
}
