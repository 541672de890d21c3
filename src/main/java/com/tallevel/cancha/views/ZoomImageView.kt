package com.tallevel.cancha.views

import android.content.Context
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import androidx.appcompat.widget.AppCompatImageView

/**
 * ImageView with pinch zoom, drag while zoomed and double tap (zoom in at the tap, or back out).
 * The zoom is relative to the image's own placement (its scale type or the matrix it was given),
 * which counts as zoom 1; currentZoom stays within minZoom..maxZoom. A single tap is a click.
 */
class ZoomImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : AppCompatImageView(context, attrs, defStyle) {

    interface OnTouchImageViewListener {
        fun onMove()
    }

    var currentZoom = 1f
        private set
    var maxZoom = 3f
    var minZoom = 1f

    val isZoomed: Boolean
        get() = currentZoom != 1f

    private var touchListener: OnTouchImageViewListener? = null

    /**
     * The placement at zoom 1 and the scale type it came from; the type is null while not zoomed.
     */
    private val baseMatrix = Matrix()
    private var baseScaleType: ScaleType? = null
    private val work = Matrix()
    private val rect = RectF()
    private var lastX = 0f
    private var lastY = 0f
    private var resetLast = false

    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            zoomTo(currentZoom * detector.scaleFactor, detector.focusX, detector.focusY)
            return true
        }
    })

    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            return performClick()
        }

        override fun onDoubleTap(e: MotionEvent): Boolean {
            zoomTo(if (isZoomed) 1f else DOUBLE_TAP_ZOOM, e.x, e.y)
            return true
        }
    })

    fun setOnTouchImageViewListener(listener: OnTouchImageViewListener?) {
        touchListener = listener
    }

    override fun setImageDrawable(drawable: Drawable?) {
        // A new image starts unzoomed, in the placement it had before any zoom. This also runs
        // from the super constructor, before the fields above are set.
        restoreBase()
        super.setImageDrawable(drawable)
    }

    private fun restoreBase() {
        val type = baseScaleType
        if (type != null) {
            baseScaleType = null
            if (type == ScaleType.MATRIX) imageMatrix = baseMatrix
            scaleType = type
        }
        currentZoom = 1f
    }

    private fun zoomTo(zoom: Float, focusX: Float, focusY: Float) {
        if (drawable == null) return
        val target = Math.max(minZoom, Math.min(maxZoom, zoom))
        if (target == currentZoom) return
        if (target == 1f) {
            restoreBase()
            return
        }
        if (baseScaleType == null) {
            baseMatrix.set(imageMatrix)
            baseScaleType = scaleType
            scaleType = ScaleType.MATRIX
            imageMatrix = baseMatrix
        }
        work.set(imageMatrix)
        val factor = target / currentZoom
        work.postScale(factor, factor, focusX, focusY)
        fitTranslation(work)
        currentZoom = target
        imageMatrix = work
    }

    private fun panBy(dx: Float, dy: Float) {
        work.set(imageMatrix)
        work.postTranslate(dx, dy)
        fitTranslation(work)
        imageMatrix = work
    }

    /**
     * Keeps a larger-than-view image covering the view, and centres it on an axis where it is
     * smaller.
     */
    private fun fitTranslation(m: Matrix) {
        val d = drawable ?: return
        rect.set(0f, 0f, d.intrinsicWidth.toFloat(), d.intrinsicHeight.toFloat())
        m.mapRect(rect)
        m.postTranslate(offset(rect.left, rect.right, width.toFloat()), offset(rect.top, rect.bottom, height.toFloat()))
    }

    private fun offset(start: Float, end: Float, size: Float): Float {
        val length = end - start
        return when {
            length <= size -> (size - length) / 2 - start
            start > 0 -> -start
            end < size -> size - end
            else -> 0f
        }
    }

    private fun canPan(direction: Int, start: Float, end: Float, size: Float): Boolean {
        return if (direction > 0) end > size + 1 else start < -1
    }

    private fun contentRect(): RectF? {
        val d = drawable ?: return null
        rect.set(0f, 0f, d.intrinsicWidth.toFloat(), d.intrinsicHeight.toFloat())
        imageMatrix.mapRect(rect)
        return rect
    }

    override fun canScrollHorizontally(direction: Int): Boolean {
        if (!isZoomed) return super.canScrollHorizontally(direction)
        val r = contentRect() ?: return false
        return canPan(direction, r.left, r.right, width.toFloat())
    }

    override fun canScrollVertically(direction: Int): Boolean {
        if (!isZoomed) return super.canScrollVertically(direction)
        val r = contentRect() ?: return false
        return canPan(direction, r.top, r.bottom, height.toFloat())
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        scaleDetector.onTouchEvent(event)
        gestureDetector.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                lastX = event.x
                lastY = event.y
                resetLast = false
                // While zoomed, dragging moves the image instead of the parent pager or scroll.
                parent?.requestDisallowInterceptTouchEvent(isZoomed)
            }
            MotionEvent.ACTION_POINTER_DOWN, MotionEvent.ACTION_POINTER_UP -> resetLast = true
            MotionEvent.ACTION_MOVE -> {
                if (resetLast) {
                    resetLast = false
                } else if (isZoomed && !scaleDetector.isInProgress && event.pointerCount == 1) {
                    panBy(event.x - lastX, event.y - lastY)
                }
                lastX = event.x
                lastY = event.y
            }
        }
        touchListener?.onMove()
        return true
    }

    companion object {
        private const val DOUBLE_TAP_ZOOM = 2.5f
    }
}
