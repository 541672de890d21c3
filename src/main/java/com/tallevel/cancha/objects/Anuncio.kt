/*
 * Ad item built on ArticuloBase: init sets tipo to 5, layoutId always returns -1, and it adds URL,
 * size and ad-type fields.
 */
package com.tallevel.cancha.objects

class Anuncio : ArticuloBase() {
    var url: String? = null
    var urlClick: String? = null
    var height = 0
    var width = 0
    var aspectoAlto = 0.0
    var addData = false
    var isPromo = false
    var adType = 0
    var arrNexusIndex: Array<String?>? = null
    override val layoutId: Int
        get() = -1

    init {
        tipo = 5
    }
}
