/*
 * Serializable base for a photo or video item, which keeps the URL, type and orientation. create()
 * picks the concrete subclass from a type number.
 */
package com.tallevel.cancha.objects

import java.io.Serializable
import kotlin.jvm.JvmStatic

abstract class MediaElement : Serializable {

    abstract var pie: String?
    var imageUrl: String? = null
    var mediaType: Int = 0
    var isImgVertical: Boolean = false
    var it: String? = null

    abstract val foto: Foto?

    companion object {

        const val TIPO_VIDEO = 2
        const val TIPO_FOTO = 8

        @JvmStatic
        fun create(mediaType: Int): MediaElement {
            // Only TIPO_FOTO (8) gives a Foto; 2 and every other value give a VideoLight.
            return if (mediaType == TIPO_FOTO) {
                Foto()
            } else {
                VideoLight()
            }
        }
    }
}
