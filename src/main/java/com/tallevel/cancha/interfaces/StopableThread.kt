package com.tallevel.cancha.interfaces

interface StopableThread {
    /**
     * stopExecution is the single call for halting the implementer's work.
     */
    fun stopExecution()
}
