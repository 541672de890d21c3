/*
 * Holds one answer as three nullable strings, hits included.
 */
package com.tallevel.cancha.objects

import java.io.Serializable

class SondeoRespuesta : Serializable {
    var idR: String? = null
    var tituloR: String? = null
    var hits: String? = null
}
