/*
 * Five nullable strings plus an isSeparator flag that starts false.
 */
package com.tallevel.cancha.objects

class TenisEvento {
    var isSeparator = false
    var titulo: String? = null
    var liga: String? = null
    var nombre: String? = null
    var ubicacion: String? = null
    var fechas: String? = null
}
