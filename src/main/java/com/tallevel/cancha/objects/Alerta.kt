/*
 * Serializable pair of nullable strings, texto and valor, with no behavior.
 */
package com.tallevel.cancha.objects

import java.io.Serializable

class Alerta : Serializable {
    var texto: String? = null
    var valor: String? = null
}
