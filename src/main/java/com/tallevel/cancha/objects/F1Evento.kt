/*
 * Open Thumbnail subclass pairing an event name and date with an optional F1Circuito.
 */
package com.tallevel.cancha.objects

import com.tallevel.grdroid.imagenes.Thumbnail

open class F1Evento : Thumbnail() {
    var nombre: String? = null
    var fecha: String? = null
    var circuito: F1Circuito? = null
}
