// Stand-in for androidx.renderscript (the support RenderScript library that ships with the build tools, not on any registry).
// Holds a copy of a bitmap's ARGB pixels.
package androidx.renderscript

import android.graphics.Bitmap

class Allocation private constructor(
    internal val width: Int,
    internal val height: Int,
    internal val pixels: IntArray
) {

    fun copyTo(b: Bitmap) {
        b.setPixels(pixels, 0, width, 0, 0, width, height)
    }

    companion object {
        @JvmStatic
        fun createFromBitmap(rs: RenderScript, b: Bitmap): Allocation {
            val pixels = IntArray(b.width * b.height)
            b.getPixels(pixels, 0, b.width, 0, 0, b.width, b.height)
            return Allocation(b.width, b.height, pixels)
        }
    }
}
