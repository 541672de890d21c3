/*
 * Supplies the Drawable for one HTML image source, the editorial separator, drawn centred inside a
 * bitmap as wide as the configured width. Any other source gets null.
 */
package com.tallevel.cancha.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.text.Html

import com.tallevel.cancha.R
import com.tallevel.grdroid.utilerias.Screen

class ImageGetter (private val context: Context, width: Int)// tamaño por defecto
    : Html.ImageGetter {
    /**
     * A width below 1, such as 0, falls back to the screen width.
     */
    private val width: Int = if (width < 1) Screen.getWidth(context) else width

    private fun expandBitmapHorizontally(bmp: Bitmap): Bitmap {
        val bmpWithBorder = Bitmap.createBitmap(width, bmp.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmpWithBorder)
        // With a width of 1080 and a 400-pixel image, the image is drawn 340 pixels from the left.
        // An image wider than width gets a negative offset and is cropped on both sides.
        canvas.drawBitmap(bmp, (width - bmp.width) / 2f, 0f, null)
        return bmpWithBorder
    }

    override fun getDrawable(s: String?): Drawable? {

        var d: BitmapDrawable? = null
        if (s != null && s.contains("separadorEditorial")) {
            val res = context.resources

            var bmp = BitmapFactory.decodeResource(context.resources, R.drawable.separador_opinion)
            bmp = expandBitmapHorizontally(bmp)
            d = BitmapDrawable(res, bmp)
            d.setBounds(0, 0, d.intrinsicWidth, d.intrinsicHeight)
        }

        return d
    }


}
