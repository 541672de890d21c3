package com.tallevel.grdroid.cierre.paywall

/**
 * Holds one experience; quantity and period decide open, closed or trial.
 */
class ExpItem {
    var id: String? = null
    var name: String? = null
    var quantity = 0
    var period = 0
}
