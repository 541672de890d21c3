package com.tallevel.grdroid.imagenes

import android.content.Context
import android.graphics.Bitmap

import com.tallevel.grdroid.preferences.GRPreferences
import com.tallevel.grdroid.utilerias.Utilities

object ImageUtilities {

	/**
	 * Loaded once from preferences and cached for the life of the process. An empty value is
	 * cached too, so later calls skip the lookup.
	 */
	private var urlTransformer: String? = null
	private const val PARAM_IMG = "?img="

	private fun pixelTodpi(ctx: Context, dp: Float): Int {
		// Rounds to the nearest pixel. For example, 11 at density 1.5 gives 16.5 + 0.5 = 17.
		return (dp * ctx.resources.displayMetrics.density + 0.5f).toInt()
	}

	private fun sizeConcat(imgURL: String, alto: Int, ancho: Int): String {
		var newImgURL = imgURL
		// A value of 0 means no limit on that side. For example, alto 100 and ancho 0 add only
		// "&maxheight=100".
		if (alto != 0) newImgURL = "$newImgURL&maxheight=$alto"
		if (ancho != 0) newImgURL = "$newImgURL&maxwidth=$ancho"
		return newImgURL
	}

	/**
	 * Genera la URL del transformer para la imagen indicada. Si no hay una URL de
	 * transformer configurada regresa la imagen original. Los valores de alto y ancho
	 * solo se agregan si son distintos de 0.
	 *
	 * @param imgURL Imagen a transformar
	 * @param alto Alto deseado
	 * @param ancho Ancho deseado
	 */
	fun generateImageTransformerURL(
		context: Context?,
		imgURL: String?,
		alto: Int,
		ancho: Int
	): String? {
		if (urlTransformer == null) {
			// The context is only read here, on the first call, and must be non-null then.
			urlTransformer = GRPreferences.getTransformerUrl(context!!)
		}
		if (!Utilities.isNullorEmpty(urlTransformer)) {
			// For example, "T?img=I&maxheight=100". imgURL is appended as it is.
			return sizeConcat(urlTransformer + PARAM_IMG + imgURL, alto, ancho)
		}
		return imgURL
	}

	/**
	 *
	 * @param img: Objeto bitmap
	 * @param maxWidth: Tamaño limite del ancho
	 * @param maxHeight: Tamaño limite del alto
	 * @param toDpi: ture si se requiere convertir px to dpi, false en caso contrario
	 * @param ctx: Conexto de la aplicación
	 * @return: Bitmap resizeado
	 */
	fun resizeImage(
		img: Bitmap,
		maxWidth: Int,
		maxHeight: Int,
		toDpi: Boolean,
		ctx: Context
	): Bitmap {
		var maxWidth = maxWidth
		var maxHeight = maxHeight
		if (toDpi) {
			maxWidth = pixelTodpi(ctx, maxWidth.toFloat())
			maxHeight = pixelTodpi(ctx, maxHeight.toFloat())
		}
		var width = img.width.toDouble()
		var height = img.height.toDouble()
		if (width != maxWidth.toDouble()) {
			height = height * maxWidth / width
			width = maxWidth.toDouble()
		}
		if (height > maxHeight.toDouble()) {
			width = width * maxHeight / height
			height = maxHeight.toDouble()
		}
		// toInt truncates, and scaling uses no filtering.
		return Bitmap.createScaledBitmap(img, width.toInt(), height.toInt(), false)
	}
}
