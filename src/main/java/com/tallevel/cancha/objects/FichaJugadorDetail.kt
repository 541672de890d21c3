/*
 * Detail row pairing an optional Drawable with five nullable string fields, including marcador and
 * jornada.
 */
package com.tallevel.cancha.objects

import android.graphics.drawable.Drawable

/**
 * Información del jugador
 */
class FichaJugadorDetail  {
    var image: Drawable? = null
    var l: String? = null
    var v: String? = null
    var marcador: String? = null
    var jornada: String? = null
    var dato: String? = null
}
