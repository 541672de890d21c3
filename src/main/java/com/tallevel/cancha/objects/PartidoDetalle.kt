/*
 * Mutable detail entry of four nullable strings, with companion codes "L" and "V" of the same
 * String type as tipo.
 */
package com.tallevel.cancha.objects

class PartidoDetalle {
    var minuto: String? = null
    var icono: String? = null
    var nombre: String? = null
    var tipo: String? = null

    companion object {
        const val TYPE_LOCAL: String = "L"
        const val TYPE_VISITOR: String = "V"
    }
}
