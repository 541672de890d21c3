/*
 * Plain holder of eight nullable string fields; numeric-looking values such as puntos and
 * victorias stay as unparsed text.
 */
package com.tallevel.cancha.objects

class F1Campeon {
    var campeonato: String? = null
    var etapa: String? = null
    var piloto: String? = null
    var equipo: String? = null
    var tiempo: String? = null
    var posicion: String? = null
    var victorias: String? = null
    var puntos: String? = null
}
