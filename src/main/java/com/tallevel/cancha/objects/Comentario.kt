/*
 * Serializable user comment with text, location, sequence number, date, time, a service type and
 * the author name, all nullable strings.
 */
package com.tallevel.cancha.objects

import java.io.Serializable

class Comentario : Serializable {
    var comentario: String? = null
    var localidad: String? = null
    var consecutivo: String? = null
    var fecha: String? = null
    var hora: String? = null
    var tipoWSS: String? = null
    var nombre: String? = null

    companion object {
        /**
         * A fixed serial version keeps serialized instances readable as long as the fields stay
         * compatible.
         */
        private const val serialVersionUID = 9238475L
    }
}
