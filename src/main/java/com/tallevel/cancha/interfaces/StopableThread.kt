/*
 * Extends Stopable and redeclares stopExecution without adding any new member.
 */
package com.tallevel.cancha.interfaces

import com.tallevel.grdroid.interfaces.Stopable

interface StopableThread : Stopable {
    override fun stopExecution()
}
