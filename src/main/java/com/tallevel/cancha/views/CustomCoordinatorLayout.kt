/*
 * Lets a parent react to vertical drags by calling a listener once the pointer strays more than 25
 * pixels from a remembered reference height. It can also leave alone the touches inside a
 * horizontal band, so children there receive them without interception. Call setup to define the
 * band and setCheckCierreByScrollListener to receive the scroll signal.
 */
package com.tallevel.cancha.views

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.coordinatorlayout.widget.CoordinatorLayout

import com.tallevel.grdroid.log.Log

import kotlin.math.abs

class CustomCoordinatorLayout(ctx: Context?, attrs: AttributeSet?) : CoordinatorLayout(ctx!!, attrs) {

    companion object {
        private const val TAG = "CustomCoordinatorLayout"
    }

    private var tempY: Int = 0
    private var lastY: Int = 0
    private var x1: Int = 0
    private var x2: Int = 0
    private var blockInterceptArea = false

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        Log.d(TAG, "$blockInterceptArea && ${ev.x} > $x1 && ${ev.x} < $x2");
        // Inside the band the event is not intercepted at all, so it skips the drag check below
        // and the normal CoordinatorLayout interception too.
        if(blockInterceptArea && ev.x > x1 && ev.x < x2)
            return false

        tempY = ev.y.toInt()
        Log.i(TAG, "tempY: $tempY")
        // lastY is stored only once, at the first positive y, and is never reset, so later
        // gestures are measured against that first height.
        if (tempY > 0 && lastY == 0) {
            lastY = tempY
        }
        // For example, with lastY 100 an event at y 130 differs by 30 and calls the listener; this
        // repeats on every later intercepted event still past the limit.
        if (abs(lastY - tempY) > 25) {
            checkCierreByScrollListener?.showCierreIfScroll()
        }
        return super.onInterceptTouchEvent(ev)
    }

    interface CheckCierreByScrollListener {
        fun showCierreIfScroll()
    }

    private var checkCierreByScrollListener: CheckCierreByScrollListener? = null

    fun setCheckCierreByScrollListener(listener: CheckCierreByScrollListener?) {
        checkCierreByScrollListener = listener
    }

    fun setup(x1 : Int, x2 : Int){
        this.x1 = x1
        this.x2 = x2
        // The band is active only when both edges are positive, so passing 0 for either edge turns
        // it off.
        blockInterceptArea = x1 > 0 && x2 > 0
    }
}
