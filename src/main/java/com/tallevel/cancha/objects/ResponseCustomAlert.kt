/*
 * Message-and-type reply; success() is true only when tipo equals "1".
 */
package com.tallevel.cancha.objects

class ResponseCustomAlert {
    var mensaje: String? = null
    var tipo: String? = null

    fun success(): Boolean {
        return "1" == tipo
    }
}
