/*
 * Wraps an article that may be filled in later: until setArticulo receives one, layoutId gives the
 * deferred detail layout, and afterwards it delegates to the wrapped article's layout.
 */
package com.tallevel.cancha.objects

import com.tallevel.cancha.R

open class ArticuloParcial : ArticuloBase() {

    private var articulo: ArticuloBase? = null
    var save = false
    var urlArticulo: String? = null

    fun getArticulo(): ArticuloBase? {
        return articulo
    }

    // Web pages take over the title, summary and image of this partial article
    fun setArticulo(articulo: ArticuloBase?) {
        // Only tipo 7, the value ArticuloWeb sets, is overwritten, and the passed object itself is
        // changed.
        if(articulo != null && articulo.tipo == 7) {
            articulo.tituloDetalle  = titulo
            articulo.titulo = titulo
            articulo.resumen = resumen
            articulo.imagenUrlDetalle = imagenUrl
            articulo.imagenUrl = imagenUrl
        }
        this.articulo = articulo
    }

    override val layoutId: Int get() {
        return if (articulo != null) articulo!!.layoutId else R.layout.fragment_detail_deferred
    }
}
