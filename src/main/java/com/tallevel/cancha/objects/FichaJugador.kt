/*
 * Player sheet holding nullable string fields, a Drawable kept beside the img string, and an
 * optional array of EstadisticaJugador records.
 */
package com.tallevel.cancha.objects

import android.graphics.drawable.Drawable

class FichaJugador {
    var fecha: String? = null
    var tray: String? = null
    var peso: String? = null
    var idequipo: String? = null
    var pos: String? = null
    var id: String? = null
    var pj: String? = null
    var t: String? = null
    var g: String? = null
    var a: String? = null
    var r: String? = null
    var e: String? = null
    var gr: String? = null
    var m: String? = null
    var ag: String? = null
    var p: String? = null
    var pc: String? = null
    var est: String? = null
    /**
     * Kept apart from img; nothing in this class loads it, so it stays null until assigned.
     */
    var image: Drawable? = null
    var nom: String? = null
    var img: String? = null
    /**
     * Nullable array, so callers must handle null as well as empty.
     */
    var estadistica: Array<EstadisticaJugador>? = null
}
