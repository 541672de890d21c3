/*
 * Plain holder of one golf leaderboard row, with every score kept as nullable text.
 */
package com.tallevel.cancha.objects

class GolfMarcador {
    var pos: String? = null
    var nombre: String? = null
    var hoyo: String? = null
    var t: String? = null
    var r1: String? = null
    var r2: String? = null
    var r3: String? = null
    var r4: String? = null
    var bp1: String? = null
    var bp2: String? = null
    var bp3: String? = null
    var bp4: String? = null
    /**
     * Defaults to false; nothing in this class sets it.
     */
    var isAdvertisement: Boolean = false
}
