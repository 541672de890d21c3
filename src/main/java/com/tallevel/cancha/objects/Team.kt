/*
 * Adds nullable id, nombre and img strings to Thumbnail.
 */
package com.tallevel.cancha.objects

import com.tallevel.grdroid.imagenes.Thumbnail

class Team : Thumbnail() {
    var id: String? = null

    var nombre: String? = null

    var img: String? = null
}
