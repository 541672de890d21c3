/*
 * Serializable holder that pairs an optional thumbnail URL with its raw image bytes and a dim
 * flag.
 */
package com.tallevel.grdroid.imagenes

import java.io.Serializable

/**
 * Esta clase sera obsoleta.
 */
@Deprecated("Avoid storage images as ByteArray")
open class Thumbnail : Serializable {
	open var thumbnailUrl: String? = null
	var thumbnailBytes: ByteArray? = null
	var isDim = false

}
