/*
 * Team-sheet row for one player, adding four nullable string fields and an isSeparator flag that
 * starts false.
 */
package com.tallevel.cancha.objects

/**
 * Información del jugador del equipo
 */
class FichaEquipoJugador : FichaEquipo() {
    var num: String? = null
    var nombre: String? = null
    var posicion: String? = null
    var id: String? = null
    var isSeparator: Boolean = false
}
