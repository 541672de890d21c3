/*
 * Serializable holder for an ad type and three nullable string slots.
 */
package com.tallevel.cancha.objects

import java.io.Serializable

class ImpresaAnuncio : Serializable {
    var tipoAnuncio: String? = null
    var arrNexusIndex: Array<String?> = arrayOfNulls(3)
}
