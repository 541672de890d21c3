/*
 * Standalone record that does not extend Partido. It holds tenista1 and tenista2 with their
 * rankings, five numbered string pairs from s1t/s1s to s5t/s5s, and round, date and ganador text.
 */
package com.tallevel.cancha.objects

class PartidoTenis {
    /**
     * Plain Int that starts at 0; nothing here limits its values.
     */
    var dataType: Int = 0
    var ronda: String? = null
    var tiempo: String? = null
    var tenista1: String? = null
    var tenista2: String? = null
    var ranking1: String? = null
    var ranking2: String? = null
    var s1t: String? = null
    var s1s: String? = null
    var s2t: String? = null
    var s2s: String? = null
    var s3t: String? = null
    var s3s: String? = null
    var s4t: String? = null
    var s4s: String? = null
    var s5t: String? = null
    var s5s: String? = null
    var sets: String? = null
    var fecha: String? = null
    var ganador: String? = null
}
