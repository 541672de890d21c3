/*
 * Plain holder of six nullable strings, m included, with no logic.
 */
package com.tallevel.cancha.objects

class TenisJugador {
    var jugador: String? = null
    var ranking: String? = null
    var pais: String? = null
    var liga: String? = null
    var puntos: String? = null
    var m: String? = null
}
