package com.tallevel.cancha.objects

class Foto : MediaElement() {
    var ftVidFolio: String? = null
    var tipowss: String? = null
    private var pie: String? = null
    override fun getPie(): String? = pie

    override fun setPie(pie: String?) {
        this.pie = pie
    }
    /**
     * Every Foto reports mediaType 8 from construction onward.
     */
    init {
        mediaType = 8
    }

    /**
     * A Foto is its own photo, so this returns the instance itself and never null.
     */
    override fun getFoto(): Foto? {return this}
}
