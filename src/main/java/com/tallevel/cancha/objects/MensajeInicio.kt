/*
 * Holds a start-up message, and its version getter returns "" in place of null.
 */
package com.tallevel.cancha.objects

class MensajeInicio {

    var version: String? = null
        get() = field ?: ""
    var os: Int = 0
    var tipo: String? = null
    var mustUpdate: String? = null
    var mensaje: String? = null
    var url: String? = null
    var dias: String? = null
}
