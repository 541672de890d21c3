package com.tallevel.cancha.views

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import androidx.viewpager2.widget.ViewPager2
import com.tallevel.cancha.R
import kotlin.math.abs
import kotlin.math.sign

class NestedScrollableHost(
    context: Context, attrs: AttributeSet?
) : FrameLayout(context, attrs) {

    private var touchSlop = 0
    private var initialX = 0f
    private var initialY = 0f
    var lockParentIfHaveZoom = true
    init {
        val b = context.theme.obtainStyledAttributes(attrs,R.styleable.NestedScrollableHost,0,0)
        try {
            // Index 0 is the first NestedScrollableHost attribute. It defaults to true when unset.
            lockParentIfHaveZoom = b.getBoolean(0,true)
        }finally {
            b.recycle()
        }
        touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    }

    /**
     * Only the first child is checked for scrollability.
     */
    private val child: View? get() = if (childCount > 0) getChildAt(0) else null

    private fun canChildScroll(orientation: Int, delta: Float): Boolean {
        // The scroll direction to check is opposite to the sign of the delta.
        val direction = -delta.sign.toInt()
        // 0 and 1 match ViewPager2 horizontal and vertical. Any other value throws.
        return when (orientation) {
            0 -> child?.canScrollHorizontally(direction) ?: false
            1 -> child?.canScrollVertically(direction) ?: false
            else -> throw IllegalArgumentException()
        }
    }

    private fun getParentViewPager(): ViewPager2? {
        var current: View? = parent as? View
        while (current != null && current !is ViewPager2) {
            current = current.parent as? View
        }
        return current as? ViewPager2
    }

    private fun handleInterceptTouchEvent(event: MotionEvent) {
        // Without a ViewPager2 ancestor, events pass through untouched.
        val parentViewPager = getParentViewPager() ?: return
        val orientation = parentViewPager.orientation
        val canChildScroll = canChildScroll(orientation, -1f) || canChildScroll(orientation, 1f)
        // Early return if child can't scroll in the same direction as parent
        if (!canChildScroll) {
            if(this.lockParentIfHaveZoom) getParentViewPager()?.isUserInputEnabled = true
            return
        }
        // With lockParentIfHaveZoom, pager input is turned off whenever the child can scroll along
        // the pager axis. It is turned back on otherwise. This runs on every intercepted event,
        // not only on down.
        if(this.lockParentIfHaveZoom) getParentViewPager()?.isUserInputEnabled = false
        if (event.action == MotionEvent.ACTION_DOWN) {
            // Save initialX and initialY.
            initialX = event.x
            initialY = event.y
            // By default, assume we should disallow parent to intercept touch event.
            parent.requestDisallowInterceptTouchEvent(true)
        } else if (event.action == MotionEvent.ACTION_MOVE) {
            val dX = event.x - initialX
            val dY = event.y - initialY

            // Check if the gesture is primarily horizontal or vertical
            val isVpHorizontal = orientation == ViewPager2.ORIENTATION_HORIZONTAL
            // Example on a horizontal pager: dX=40 and dY=30 scale to 20 and 30. The gesture
            // counts as vertical, and the parent may intercept again.
            val scaleX = if (isVpHorizontal) 0.5f else 1f // Give precedence to horizontal
            val scaleY = if (isVpHorizontal) 1f else 0.5f // Give precedence to vertical

            val scaledDx = abs(dX) * scaleX
            val scaledDy = abs(dY) * scaleY

            // The slop is compared with scaled distances, so movement along the halved axis needs
            // twice the slop. With a slop of 8 on a horizontal pager, dX must pass 16.
            if (scaledDx > touchSlop || scaledDy > touchSlop) {
                if (isVpHorizontal == (scaledDy > scaledDx)) {
                    // Gesture is not primarily in the direction of the ViewPager's orientation.
                    // That is, gesture is not horizontal and ViewPager is horizontal
                    // or gesture is not vertical and ViewPager is vertical.
                    // Hand over to parent.
                    parent.requestDisallowInterceptTouchEvent(false)
                } else {
                    // Gesture is primarily in the direction of the ViewPager's orientation.
                    // We have to make a decision about whether the ViewPager or child should get the
                    // event, based on whether the child can scroll in the direction of the gesture.
                    val orientationDelta = if (isVpHorizontal) dX else dY
                    if (canChildScroll(orientation, orientationDelta)) {
                        parent.requestDisallowInterceptTouchEvent(true)
                    } else {
                        parent.requestDisallowInterceptTouchEvent(false)
                    }
                }
            }
        }
    }
    /**
     * When lockParentIfHaveZoom is true, the next intercepted event can overwrite this.
     */
    fun enableViewPager2Parent(enabled:Boolean){
        getParentViewPager()?.isUserInputEnabled = enabled
    }
    override fun onInterceptTouchEvent(e: MotionEvent): Boolean {
        handleInterceptTouchEvent(e)
        // Never intercepts by itself. It only steers the ancestors through
        // requestDisallowInterceptTouchEvent.
        return super.onInterceptTouchEvent(e)
    }
}
