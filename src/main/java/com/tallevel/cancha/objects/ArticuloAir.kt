/*
 * Model of an AIR item: init sets both tipo and its HubInfo to TIPO_AIR, and NO_LAYOUT makes
 * filterArticles drop it from displayed lists.
 */
package com.tallevel.cancha.objects

/**
 * Objeto modelo del AIR.
 */
class ArticuloAir() : ArticuloBase() {
    var height = 0

    var color = 0
    var contentAspect = 0.0
    var totalAspect = 0.0

    init {
        tipo = TIPO_AIR
        hubInfo = HubInfo(TIPO_AIR)
    }

    constructor(height: Int, color: Int) : this() {
        this.height = height
        this.color = color
    }

    override val layoutId: Int
        get() = NO_LAYOUT
}
