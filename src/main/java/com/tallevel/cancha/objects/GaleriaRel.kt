/*
 * Serializable carrier of a photo array plus is3idfp and is3fechapub, which Galeria copies into
 * itself.
 */
package com.tallevel.cancha.objects

import java.io.Serializable

class GaleriaRel : Serializable {
    var fotos: Array<Foto?>? = null
    var is3idfp: String? = null
    var is3fechapub: String? = null

    constructor(fotos: Array<Foto?>) {
        this.fotos = fotos
    }

    constructor()

}
