/*
 * Groups CifraMLBNFL rows under one named division with league, path and icon, plus flags for
 * separator and advertisement entries.
 */
package com.tallevel.cancha.objects

class DivisionMLBNFL {
    var name: String? = null
    var cifras: List<CifraMLBNFL>? = null
    var path: String? = null
    var icon: String? = null
    var isSeparator = false
    var liga: String? = null
    var isAdvertisement = false
}
