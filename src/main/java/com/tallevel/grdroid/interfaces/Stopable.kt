package com.tallevel.grdroid.interfaces

interface Stopable {
    /**
     * Asks the implementer to stop its work (downloads, threads).
     */
    fun stopExecution()
}
