/*
 * Mutable record of one purchase's fields, all nullable strings, with no parsing or validation.
 */
package com.tallevel.grdroid.billing

class Purchase {
    var purchaseToken: String? = null
    var orderId: String? = null
    var packageName: String? = null
    var signature: String? = null
    var producId: String? = null
    var purchaseState: String? = null
    var purchaseTime: String? = null
    var payload: String? = null
}
