/*
 * Callback pair, onRefresh and onRefreshComplete, neither taking arguments nor returning a value.
 */
package com.tallevel.cancha.interfaces

interface RefreshListener {
    fun onRefresh()
    fun onRefreshComplete()
}
