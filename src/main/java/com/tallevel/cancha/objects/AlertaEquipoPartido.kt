/*
 * Plain, non-Serializable holder of two nullable strings, id and comentarios.
 */
package com.tallevel.cancha.objects

class AlertaEquipoPartido {
    var id: String? = null
    var comentarios: String? = null
}
