/*
 * Picasso transformation that blurs an image cheaply by shrinking it to a tenth of its size and
 * running RenderScript's intrinsic blur on the small copy.
 */
package com.tallevel.grdroid.utilerias

import android.content.Context
import android.graphics.Bitmap
import androidx.renderscript.Allocation
import androidx.renderscript.Element
import androidx.renderscript.RenderScript
import androidx.renderscript.ScriptIntrinsicBlur
import com.squareup.picasso.Transformation

class BlurTransformation(
    private var ctx: Context?
) : Transformation {
    companion object {
        const val TAG = "BlurTransformation"
        //Cantidad de reescalado  0.0 - 1.0
        private const val BITMAP_SCALE = 0.1f
        //Cantidad de blur  0.0 - 25.0
        private const val BLUR_RADIUS = 2f
    }

    override fun transform(source: Bitmap): Bitmap {
        // Dimensions are rounded after scaling, so a 1000 x 455 source becomes 100 x 46 before
        // blurring.
        val width = Math.round(source.width * BITMAP_SCALE)
        val height = Math.round(source.height * BITMAP_SCALE)
        val inputBitmap = Bitmap.createScaledBitmap(source, width, height, false)
        // The blur writes into a separate allocation, copied into its own result bitmap.
        val outputBitmap = Bitmap.createBitmap(inputBitmap)

        val rs = RenderScript.create(ctx)

        val intrinsicBlur = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs))

        val tmpIn = Allocation.createFromBitmap(rs, inputBitmap)
        val tmpOut = Allocation.createFromBitmap(rs, outputBitmap)

        intrinsicBlur.radius = BLUR_RADIUS
        intrinsicBlur.setInput(tmpIn)
        intrinsicBlur.forEach(tmpOut)

        // forEach writes only the output allocation, so its pixels must be copied back into the
        // bitmap.
        tmpOut.copyTo(outputBitmap)
        // Picasso expects the source to be recycled when a different bitmap is returned.
        source.recycle()
        rs.destroy()

        ctx = null

        return outputBitmap
    }

    /**
     * The key is the same constant for every instance, so Picasso's cache treats every output of
     * this blur as the same transformation of an image.
     */
    override fun key(): String {
        return TAG
    }
}
