package com.tallevel.cancha.views

import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat
import com.google.android.material.floatingactionbutton.FloatingActionButton

/**
 * Hides the FAB while the content scrolls down and shows it again on scroll up, unless it has been
 * disabled by hand (disableActionButton), which leaves the FAB as it is until enableActionButton.
 */
class FabManualHideBehavior : FloatingActionButton.Behavior() {

    private var enabled = true

    fun enableActionButton() {
        enabled = true
    }

    fun disableActionButton() {
        enabled = false
    }

    override fun onStartNestedScroll(
        coordinatorLayout: CoordinatorLayout,
        child: FloatingActionButton,
        directTargetChild: View,
        target: View,
        axes: Int,
        type: Int
    ): Boolean {
        return axes == ViewCompat.SCROLL_AXIS_VERTICAL ||
                super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, axes, type)
    }

    override fun onNestedScroll(
        coordinatorLayout: CoordinatorLayout,
        child: FloatingActionButton,
        target: View,
        dxConsumed: Int,
        dyConsumed: Int,
        dxUnconsumed: Int,
        dyUnconsumed: Int,
        type: Int,
        consumed: IntArray
    ) {
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type, consumed)
        if (!enabled) return
        if (dyConsumed > 0 && child.visibility == View.VISIBLE) {
            // INVISIBLE rather than GONE: CoordinatorLayout sends no nested scroll to a GONE child,
            // so it could never be shown again.
            child.hide(object : FloatingActionButton.OnVisibilityChangedListener() {
                override fun onHidden(fab: FloatingActionButton) {
                    fab.visibility = View.INVISIBLE
                }
            })
        } else if (dyConsumed < 0 && child.visibility != View.VISIBLE) {
            child.show()
        }
    }
}
