/*
 * Two callbacks: one with no arguments, one with a nullable Drawable, its bytes and an id.
 */
package com.tallevel.cancha.interfaces

import android.graphics.drawable.Drawable

interface DownloadListener{
    fun onXMLSuccess()
    fun onImageSuccess(img: Drawable?, imgBytes: ByteArray?, id: Int)
}
