/*
 * Holds a comment count and whether the comment area is enabled, both parsed from strings by their
 * setters. totalPaginas stays unparsed.
 */
package com.tallevel.cancha.objects

import com.tallevel.grdroid.utilerias.Utilities

class ComentariosCantidad {
    /**
     * -1 marks an unknown count, both before parsing and after text that Utilities.isNumeric
     * rejects.
     */
    private var totalComentarios = -1
    private var isAreaHabilitada = false
    var totalPaginas: String? = null
    fun getTotalComentarios(): Int {
        return totalComentarios
    }

    fun setTotalComentarios(totalComentarios: String) {
        this.totalComentarios = if (Utilities.isNumeric(totalComentarios)) totalComentarios.toInt() else -1
    }

    fun isAreaHabilitada(): Boolean {
        return isAreaHabilitada
    }

    fun setAreaHabilitada(areaHabilitada: String?) {
        // Only the text "1" enables the area; null or any other value disables it.
        isAreaHabilitada = "1".equals(areaHabilitada, ignoreCase = true)
    }
}
