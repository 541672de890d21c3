/*
 * Open base for team-sheet rows; subclasses add their own fields, while tipo is an integer that
 * setTipo parses from text.
 */
package com.tallevel.cancha.objects

import com.tallevel.grdroid.utilerias.Utilities

/**
 * Información del equipo
 */
open class FichaEquipo {
    var equipo: String? = null
    var img: String? = null
    var tipo: Int = 0
    var label: String? = null

    /**
     * Text that Utilities.isNumeric rejects falls back to 0 instead of throwing.
     */
    fun setTipo(tipo: String) {
        this.tipo = if (Utilities.isNumeric(tipo)) tipo.toInt() else 0
    }
}
