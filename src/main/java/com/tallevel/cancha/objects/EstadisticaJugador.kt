/*
 * Pairs a statistic label with its value, both non-null mutable strings.
 */
package com.tallevel.cancha.objects

class EstadisticaJugador(
    var nombre: String,
    var value: String
)
