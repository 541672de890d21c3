/*
 * Holds one lineup row, or an ad or separator entry.
 */
package com.tallevel.cancha.objects

class Alineacion {
    var seccion: String? = null
    var numero: String? = null
    var nombre: String? = null
    /**
     * Assigning null stores an empty list instead.
     */
    var iconos: List<Icono?>? = null
        set(value) {
            field = value ?: ArrayList()
        }
    var isAdvertisement = false
    var isSeparator = false
}
