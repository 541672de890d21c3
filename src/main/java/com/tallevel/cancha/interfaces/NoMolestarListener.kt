/*
 * Callback contract that reports a single Boolean flag through onAlertsEnabled.
 */
package com.tallevel.cancha.interfaces

interface NoMolestarListener{
    fun onAlertsEnabled(alertEnabled: Boolean)
}
