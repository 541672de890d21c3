/*
 * A list adapter base that turns each refresh request into a full refresh and passes completion on
 * to a listener that the caller may set.
 */
package com.tallevel.cancha.adapters

import android.widget.BaseAdapter

import com.tallevel.cancha.interfaces.RefreshListener

abstract class RefreshableAdapter : BaseAdapter(), RefreshListener {

    private var listener: RefreshListener? = null

    override fun onRefresh() {
        refresh(true)
    }

    abstract fun refresh(fullRefresh: Boolean)

    override fun onRefreshComplete() {
        // Does nothing when no listener is set.
        listener?.onRefreshComplete()
    }

    fun removeRefreshListener() {
        listener = null
    }

    fun setRefreshListener(listener: RefreshListener?) {
        this.listener = listener
    }
}
