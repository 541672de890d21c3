/*
 * Turns a Picasso-loaded bitmap into a circular image cut from its centered square.
 */
package com.tallevel.grdroid.imagenes

import android.graphics.Bitmap
import android.graphics.Bitmap.Config.ARGB_8888
import android.graphics.Bitmap.createBitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Shader.TileMode.CLAMP

import com.squareup.picasso.Transformation

import kotlin.math.min

/**
 * Para crear un Bitmap a partir de una fuente específica
 * Se sobrecarga el método transform() y el String que se regresa de key()
 */
class CropCircleTransformation : Transformation {
    /**
     * Picasso uses this string to tell cached results of this transformation apart.
     */
    override fun key(): String {
        return "CropCircleTransformation()"
    }

    override fun transform(source: Bitmap): Bitmap {
        val size = min(source.width, source.height)
        val x = (source.width - size) / 2
        val y = (source.height - size) / 2
        val output: Bitmap = createBitmap(size, size, ARGB_8888)

        val canvas = Canvas(output)
        val bitmapShader = BitmapShader(source, CLAMP, CLAMP)
        // For a 400x300 source, size is 300, x is 50 and y is 0, so the shader shifts left 50
        // pixels to center the crop; a square source needs no shift.
        if (x != 0 || y != 0) {
            val matrix = Matrix()
            matrix.setTranslate(-x.toFloat(), -y.toFloat())
            bitmapShader.setLocalMatrix(matrix)
        }
        val paint = Paint()
        paint.shader = bitmapShader
        paint.isAntiAlias = true
        val r = size / 2f
        canvas.drawCircle(r, r, r, paint)
        // Because a new bitmap is returned, the source is recycled, as Picasso's Transformation
        // contract requires.
        source.recycle()
        return output
    }
}
