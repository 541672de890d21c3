/*
 * Plain container for a titled entry with start and end date and time strings and a list of
 * answers that may contain null elements.
 */
package com.tallevel.cancha.objects

import java.io.Serializable

class SondeoPregunta : Serializable {
    var id: String? = null
    var idCMS: String? = null
    var titulo: String? = null
    var imagen: String? = null
    var fechainicio: String? = null
    var horainicio: String? = null
    var fechafin: String? = null
    var horafin: String? = null
    var pregunta: List<SondeoRespuesta?>? = null
}
