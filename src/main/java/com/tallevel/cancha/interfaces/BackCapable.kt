/*
 * Contract with one method, goBack, whose Boolean result implementers return to the caller.
 */
package com.tallevel.cancha.interfaces

interface BackCapable{
    fun goBack() : Boolean
}
