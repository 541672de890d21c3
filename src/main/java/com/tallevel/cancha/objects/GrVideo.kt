/*
 * Serializable program reference whose ids and feed URL come through the primary constructor.
 */
package com.tallevel.cancha.objects

import java.io.Serializable

class GrVideo(var idPrograma: Int, var idCategoriaPrograma: Int, var feedUrl: String?) : Serializable {
    var nombre: String? = null
    var idCanal: Int = 0

    /**
     * Builds an instance with both ids 0 and feedUrl null.
     */
    @SuppressWarnings("unused")
    constructor() : this(0, 0, null)
}
