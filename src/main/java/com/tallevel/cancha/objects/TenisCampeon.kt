/*
 * Plain holder of five nullable strings with no logic.
 */
package com.tallevel.cancha.objects

class TenisCampeon {
    var liga: String? = null
    var titulo: String? = null
    var campeon: String? = null
    var subCampeon: String? = null
    var fecha: String? = null
}
