/*
 * Groups a nullable list of PartidoTenis under name, date and country strings.
 */
package com.tallevel.cancha.objects

class TenisJornada {
    var nombre: String? = null
    var fecha: String? = null
    var activa: String? = null
    var pais: String? = null
    var partidos: List<PartidoTenis>? = null
}
