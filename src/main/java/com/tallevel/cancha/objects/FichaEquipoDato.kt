package com.tallevel.cancha.objects

/**
 * Información del dato del equipo
 */
class FichaEquipoDato :FichaEquipo() {
    /**
     * Adds a value and its label to the inherited team fields.
     */
    var info: String? = null
    var labeldato: String? = null
}
