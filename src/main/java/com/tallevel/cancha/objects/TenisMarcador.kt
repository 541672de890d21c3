/*
 * Top of a nesting where each TenisJornada in turn holds PartidoTenis entries.
 */
package com.tallevel.cancha.objects

class TenisMarcador {
    var tipo: String? = null
    var id: String? = null
    var nombre: String? = null
    var libre: String? = null
    var jornada: List<TenisJornada>? = null
}
