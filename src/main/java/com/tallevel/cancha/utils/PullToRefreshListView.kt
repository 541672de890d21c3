/*
 * Watches touches itself and then passes each one on to ListView, so normal scrolling is kept. A
 * pull is measured from where the finger was first seen at the top. On release, a long enough pull
 * goes through onRefresh to the adapter. The adapter is linked back through setAdapter and clears
 * the busy flag by calling onRefreshComplete.
 */
package com.tallevel.cancha.utils

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.ListAdapter
import android.widget.ListView
import com.tallevel.cancha.adapters.RefreshableAdapter
import com.tallevel.cancha.interfaces.RefreshListener

/**
 * ListView that asks its RefreshableAdapter to refresh when the list, scrolled to the top, is
 * pulled down further than PULL_DP. One refresh runs at a time, until the adapter reports
 * onRefreshComplete.
 */
class PullToRefreshListView(context: Context, attrs: AttributeSet?) : ListView(context, attrs), RefreshListener {

    private var refreshable: RefreshableAdapter? = null
    private var refreshing = false
    /**
     * -1 means no pull is being tracked.
     */
    private var startY = -1f
    private val pullDistance = PULL_DP * context.resources.displayMetrics.density

    override fun setAdapter(adapter: ListAdapter?) {
        // The old adapter is unhooked first; an adapter that is not a RefreshableAdapter turns
        // pull-to-refresh off.
        refreshable?.removeRefreshListener()
        refreshable = adapter as? RefreshableAdapter
        refreshable?.setRefreshListener(this)
        super.setAdapter(adapter)
    }

    override fun onRefresh() {
        val adapter = refreshable ?: return
        // A pull while a refresh is running is dropped.
        if (refreshing) return
        refreshing = true
        adapter.onRefresh()
    }

    override fun onRefreshComplete() {
        refreshing = false
    }

    private fun isAtTop(): Boolean {
        // At the top when the list is empty, or when the first row is showing and its top is not
        // above the padding.
        return childCount == 0 || (firstVisiblePosition == 0 && getChildAt(0).top >= paddingTop)
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> startY = if (isAtTop()) ev.y else -1f
            // A drag that starts mid-list starts counting once it reaches the top.
            MotionEvent.ACTION_MOVE -> if (startY < 0 && isAtTop()) startY = ev.y
            MotionEvent.ACTION_UP -> {
                // With density 2, pullDistance is 160 px: down at y 200 and up at y 400 pulls 200
                // px and refreshes.
                if (startY >= 0 && isAtTop() && ev.y - startY > pullDistance) onRefresh()
                startY = -1f
            }
            MotionEvent.ACTION_CANCEL -> startY = -1f
        }
        return super.onTouchEvent(ev)
    }

    companion object {
        private const val PULL_DP = 80
    }
}
