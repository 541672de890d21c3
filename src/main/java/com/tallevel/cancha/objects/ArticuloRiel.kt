/*
 * Rail of child articles with canonical URL and logo; tipo is 6 and layoutId is -1, so there is no
 * layout resource.
 */
package com.tallevel.cancha.objects

class ArticuloRiel : ArticuloBase() {
    init {
        tipo = 6
    }

    var childs: List<ArticuloBase>? = null
    var cannonicalUrl: String? = null
    var logoUrl: String? = null
    var isInyected = false

    override val layoutId: Int get() {
        return -1
    }
}
