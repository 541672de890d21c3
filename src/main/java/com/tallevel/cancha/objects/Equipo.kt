/*
 * Serializable team with name, id, image and a checked flag.
 */
package com.tallevel.cancha.objects

import java.io.Serializable

class Equipo : Serializable {
    var nombre: String? = null
    var id: String? = null
    var isChecked = false
    var img: String? = null
}
