/*
 * A NestedScrollView that ignores its own touch events and lets callers read or change its layout
 * height directly.
 */
package com.tallevel.cancha.views

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.core.widget.NestedScrollView

class CustomScrollViewArco : NestedScrollView {

    constructor(context: Context?) : super(context!!)
    constructor(context: Context?, attrs: AttributeSet?) : super(context!!, attrs)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context!!, attrs, defStyleAttr
    )

    /**
     * Returning false means the view never consumes the touch stream in its own touch handler, so
     * a finger drag here does not scroll it.
     */
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        return false
    }

    fun getSVHeight() : Int{
        // Returns 0 when there are no layout params yet; a negative value means MATCH_PARENT or
        // WRAP_CONTENT rather than a size in pixels.
        return layoutParams?.height ?: 0
    }

    fun setSVHeight(height : Int){
        // Without layout params, that is before the view is attached to a parent, the new height
        // is dropped.
        layoutParams?.let {
            it.height = height
            requestLayout()
        }
    }
}
