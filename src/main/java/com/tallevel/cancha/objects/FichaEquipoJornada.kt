package com.tallevel.cancha.objects

/**
 * Información de la jornada del equipo
 */
class FichaEquipoJornada : FichaEquipo() {
    /**
     * Match data stays as raw text; marcador is not split into separate scores.
     */
    var fecha: String? = null
    var local: String? = null
    var visitante: String? = null
    var marcador: String? = null
    var num: String? = null
}
