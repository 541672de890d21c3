package com.tallevel.grdroid.interfaces

interface SwitchViewListener {
    /**
     * show tells whether the listener's views (e.g. the toolbar and the ad) are to be shown or hidden.
     */
    fun switchView(show: Boolean)
}
