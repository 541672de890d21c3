/*
 * Thumbnail subclass for a scorer entry whose goles and lugar are parsed from text.
 */
package com.tallevel.cancha.objects

import com.tallevel.grdroid.imagenes.Thumbnail
import com.tallevel.grdroid.utilerias.Utilities

class Goleador : Thumbnail() {
    var id: String? = null
    var nombre: String? = null
    var equipo: String? = null
    var goles: Int = 0
    var lugar: Int = 0
    var idEqTorneo: String? = null
    var isAdvertisement: Boolean = false

    fun setGoles(goles: String?) {
        // Null, or text that Utilities.isNumeric rejects, gives 0, so a bad value never throws
        // here.
        this.goles = if (Utilities.isNumeric(goles)) Integer.valueOf(goles) else 0
    }

    fun setLugar(lugar: String?) {
        this.lugar = if (Utilities.isNumeric(lugar)) Integer.valueOf(lugar) else 0
    }

    companion object {
            /**
             * Fixed version id for Java serialization of this class.
             */
            private const val serialVersionUID: Long = 23459823375L
    }

}
