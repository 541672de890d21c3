package com.tallevel.cancha

/**
 * Receives app-wide transitions derived from ActivityLiveCycleListener's started-activity count,
 * not events for each activity.
 */
interface AppStateListener {
    /**
     * Called when application go into background
     */
    fun onAppBackground()
    /**
     * Called when application go into foreground
     */
    fun onAppForeGround()
}
