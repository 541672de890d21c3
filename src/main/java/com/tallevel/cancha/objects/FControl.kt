/*
 * Holder of nullable string settings plus an integer order that stays 0 unless assigned.
 */
package com.tallevel.cancha.objects

class FControl {
    var url: String? = null
    var status: String? = null
    var nombre: String? = null
    var id: String? = null
    var semanaActiva: String? = null
    var libre: String? = null
    var checksum: String? = null
    var order: Int = 0
}
