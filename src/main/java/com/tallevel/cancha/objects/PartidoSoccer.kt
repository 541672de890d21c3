/*
 * Partido subtype adding string fields and an optional Mlb reference. The inherited isMlb flag is
 * assigned separately from mlb.
 */
package com.tallevel.cancha.objects

class PartidoSoccer : Partido() {
    var titulo: String? = null
    var pr: String? = null
    var grupo: String? = null
    var lc: String? = null
    var vc: String? = null
    var q1: String? = null
    var q2: String? = null
    var q3: String? = null
    var q4: String? = null
    var tiempoExtra: String? = null
    var hora: String? = null
    var mlb: Mlb? = null
    var feed: String? = null
}
