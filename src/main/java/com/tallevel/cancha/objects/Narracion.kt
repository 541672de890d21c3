/*
 * Mutable holder of five nullable strings, all null until assigned.
 */
package com.tallevel.cancha.objects

class Narracion {
    var minuto: String? = null
    var texto: String? = null
    var imagenID: String? = null
    var tiempo: String? = null
    var idnarracion: String? = null
}
