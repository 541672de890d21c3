/*
 * Web link article with tipo 7, the value ArticuloParcial.setArticulo checks; it is shown in the
 * media layout with an open-URL icon.
 */
package com.tallevel.cancha.objects

import com.tallevel.cancha.R

class ArticuloWeb : ArticuloBase() {
    var clickUrl: String? = null

    init {
        tipo = 7
    }

    override fun saveToFav(): Boolean {
        return true
    }

    override val layoutId: Int get() {
        return R.layout.fragment_detail_media
    }

    override val mediaIcon: Int get() {
        return R.drawable.ic_open_url
    }
}
