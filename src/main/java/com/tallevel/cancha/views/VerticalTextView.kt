/*
 * Text view that measures with width and height swapped and draws its text layout onto a rotated
 * canvas, so the text runs vertically.
 */
package com.tallevel.cancha.views

import android.content.Context
import android.graphics.Canvas
import android.text.TextPaint
import android.util.AttributeSet
import android.view.Gravity
import androidx.appcompat.widget.AppCompatTextView

/**
 * View class that draws its text rotated 90° or 270°.
 */
class VerticalTextView(context: Context?, attrs: AttributeSet?) : AppCompatTextView(context!!, attrs) {
    private var topDown = false


    init {
        // Bottom-aligned vertical gravity is switched to top
        val currentGravity = gravity
        if (Gravity.isVertical(currentGravity) && currentGravity and Gravity.VERTICAL_GRAVITY_MASK == Gravity.BOTTOM) {
            gravity = currentGravity and Gravity.HORIZONTAL_GRAVITY_MASK or Gravity.TOP
        }
    }


    override fun onDraw(canvas: Canvas?) {
        val textPaint: TextPaint = paint
        textPaint.color = currentTextColor
        textPaint.drawableState = drawableState
        canvas?.save()
        if (topDown) {
            canvas?.translate(width.toFloat(), 0f)
            canvas?.rotate(90f)
        } else {
            // Moves the origin to the bottom-left corner and turns the canvas back a quarter turn,
            // so the text reads bottom to top. The topDown branch uses the top-right corner
            // instead.
            canvas?.translate(0f, height.toFloat())
            canvas?.rotate(-90f)
        }
        canvas?.translate(compoundPaddingLeft.toFloat(), extendedPaddingTop.toFloat())
        layout.draw(canvas)
        canvas?.restore()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The specs are passed in swapped and the result is swapped back, so text that would
        // measure 200 wide by 40 high reports 40 by 200.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec)
        setMeasuredDimension(measuredHeight, measuredWidth)
    }

}
