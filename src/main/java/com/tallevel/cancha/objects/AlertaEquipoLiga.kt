/*
 * Serializable holder of nullable strings and optional Equipo and Alerta lists. Serializing it
 * also writes out the list elements.
 */
package com.tallevel.cancha.objects

import java.io.Serializable

class AlertaEquipoLiga : Serializable {
    var tipo: String? = null
    var titulo: String? = null
    var encabezado: String? = null
    var nombre: String? = null
    var path: String? = null
    var equipoList: List<Equipo>? = null
    var alertaList: List<Alerta>? = null
}
