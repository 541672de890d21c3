/*
 * Mutable control record with id, name, season, file and tracking URL fields, plus a menu list of
 * further CControl entries that can nest into a tree.
 */
package com.tallevel.cancha.objects

import com.tallevel.grdroid.utilerias.Utilities

class CControl {
    var id: String? = null
    var nombre: String? = null
    var is3idfp: String? = null
    var temporada: String? = null
    var urlSeguimientos: String? = null
    var archivo: String? = null
    var menu: List<CControl>? = null

    // Non-numeric values fall back to type 1
    fun setTipo(tipo: String?) {
        this.tipo = if (Utilities.isNumeric(tipo)) tipo!!.toInt() else 1
    }

    /**
     * Stays 0 until setTipo is called, because the property setter is private and setTipo is the
     * only writer.
     */
    var tipo = 0
        private set
}
