/*
 * Callback contract that delivers an integer over-scroll amount to its implementer.
 */
package com.tallevel.cancha.interfaces

interface OnOverScrollChangedListener {
    fun onOverScrollChanged(overScrollAmount: Int)
}
