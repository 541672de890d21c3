/*
 * Callback contract that passes a single integer response type to the implementer.
 */
package com.tallevel.cancha.interfaces

interface DialogResponseListener {
    fun response(type: Int)
}
