/*
 * Plain holder of three nullable strings plus a Long fecha that defaults to zero.
 */
package com.tallevel.cancha.objects

class Alarmas {
    var id: String? = null
    var status: String? = null
    var leyenda: String? = null
    var fecha:Long = 0
}
