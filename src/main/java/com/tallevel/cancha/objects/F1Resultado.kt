/*
 * Extends F1Evento with an identifier and a nullable list of F1Campeon rows.
 */
package com.tallevel.cancha.objects

class F1Resultado : F1Evento() {
    var idC: String? = null
    var etapas: List<F1Campeon>? = null
}
