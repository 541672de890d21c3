/*
 * Holds status, ban and profanity flags for adding a comment, kept as raw strings.
 */
package com.tallevel.cancha.objects

class ComentariosAgregar {
    var estatus: String? = null
    var vetado: String? = null
    var palabrotas: String? = null
}
