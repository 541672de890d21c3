/*
 * Holds a minute string and an integer type that setTipo parses from text, falling back to 0
 * whenever Utilities.isNumeric rejects the input.
 */
package com.tallevel.cancha.objects

import com.tallevel.grdroid.utilerias.Utilities

class Icono {
    var minuto: String? = null
    var tipo: Int = 0

    constructor(tipo: String?) {
        setTipo(tipo)
    }
    constructor()

    fun setTipo(tipo: String?) {
        this.tipo = if(Utilities.isNumeric(tipo))
            Integer.valueOf(tipo)
        else
            0
    }
}
