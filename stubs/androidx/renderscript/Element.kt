// Stand-in for androidx.renderscript (the support RenderScript library that ships with the build tools, not on any registry).
package androidx.renderscript

class Element private constructor() {

    companion object {
        @JvmStatic
        fun U8_4(rs: RenderScript): Element = Element()
    }
}
