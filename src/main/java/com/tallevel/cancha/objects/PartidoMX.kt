/*
 * Partido subtype adding seven nullable string fields, all null until assigned.
 */
package com.tallevel.cancha.objects

class PartidoMX : Partido() {
    var titulo: String? = null
    var minutos: String? = null
    var cantidad: String? = null
    var jornadaLibre: String? = null
    var grupo: String? = null
    var pr: String? = null
    var tituloMarcador: String? = null
}
