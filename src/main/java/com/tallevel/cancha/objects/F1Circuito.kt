/*
 * Extends Thumbnail with six nullable string fields describing a circuit, none of them parsed or
 * validated.
 */
package com.tallevel.cancha.objects

import com.tallevel.grdroid.imagenes.Thumbnail

class F1Circuito : Thumbnail() {
    var ciudad: String? = null
    var record: String? = null
    var dist: String? = null
    var vuel: String? = null
    var fecha: String? = null
    var distcar: String? = null
}
