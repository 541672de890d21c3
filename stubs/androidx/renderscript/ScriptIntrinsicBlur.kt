// Stand-in for androidx.renderscript (the support RenderScript library that ships with the build tools, not on any registry).
// The blur is a plain box blur (one horizontal and one vertical pass, edges clamped) of the
// rounded radius, on each ARGB channel.
package androidx.renderscript

class ScriptIntrinsicBlur private constructor() {
    var radius: Float = 5f
    private var inputAllocation: Allocation? = null

    fun setInput(ain: Allocation) {
        inputAllocation = ain
    }

    fun forEach(aout: Allocation) {
        val ain = inputAllocation ?: return
        val r = Math.round(radius)
        val tmp = IntArray(ain.pixels.size)
        blurPass(ain.pixels, tmp, ain.width, ain.height, r, true)
        blurPass(tmp, aout.pixels, ain.width, ain.height, r, false)
    }

    private fun blurPass(src: IntArray, dst: IntArray, w: Int, h: Int, r: Int, horizontal: Boolean) {
        val lines = if (horizontal) h else w
        val len = if (horizontal) w else h
        val n = 2 * r + 1
        for (line in 0 until lines) {
            for (k in 0 until len) {
                var a = 0
                var red = 0
                var g = 0
                var b = 0
                for (d in -r..r) {
                    val p = (k + d).coerceIn(0, len - 1)
                    val c = if (horizontal) src[line * w + p] else src[p * w + line]
                    a += c ushr 24
                    red += (c shr 16) and 0xFF
                    g += (c shr 8) and 0xFF
                    b += c and 0xFF
                }
                val out = ((a / n) shl 24) or ((red / n) shl 16) or ((g / n) shl 8) or (b / n)
                if (horizontal) dst[line * w + k] = out else dst[k * w + line] = out
            }
        }
    }

    companion object {
        @JvmStatic
        fun create(rs: RenderScript, e: Element): ScriptIntrinsicBlur = ScriptIntrinsicBlur()
    }
}
