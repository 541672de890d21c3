// Stand-in for androidx.renderscript (the support RenderScript library that ships with the build tools, not on any registry).
// Runs on the JVM: no native RenderScript context is made.
package androidx.renderscript

import android.content.Context

class RenderScript private constructor() {

    fun destroy() {
    }

    companion object {
        @JvmStatic
        fun create(ctx: Context?): RenderScript = RenderScript()
    }
}
