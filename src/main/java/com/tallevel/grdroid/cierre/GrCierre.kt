package com.tallevel.grdroid.cierre

import com.tallevel.grdroid.cierre.paywall.CloseBehavior

/**
 * Implemented by every paywall-aware screen (CierreActivity, CierreFragment, MediaActivity): it
 * tells the paywall how the screen's content is closed and which content a trial applies to.
 */
interface GrCierre {
    fun getCloseBehavior(): CloseBehavior

    fun trialContentId(): String?
}
