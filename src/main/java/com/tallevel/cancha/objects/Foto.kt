/*
 * Photo MediaElement whose foto property returns the instance itself.
 */
package com.tallevel.cancha.objects

class Foto : MediaElement() {
    var ftVidFolio: String? = null
    var tipowss: String? = null
    override var pie: String? = null
    init {
        // Runs at construction, so every Foto reports mediaType 8.
        mediaType = 8
    }

    override val foto: Foto? get() {return this}
}
