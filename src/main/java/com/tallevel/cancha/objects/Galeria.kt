/*
 * Gallery article on ArticuloBase with a nullable photo array, which its constructors fill from an
 * array, a GaleriaRel or a single Foto.
 */
package com.tallevel.cancha.objects

import com.tallevel.cancha.R

class Galeria : ArticuloBase {

    var fotos: Array<Foto?>? = null

    override val mediaIcon: Int get() {
        return R.drawable.ic_photo
    }

    override val layoutId: Int get() {
        return R.layout.fragment_detail_media
    }

    override fun saveToFav(): Boolean {
        return true
    }

    /**
     * Only this constructor, and the array constructor that delegates here, set tipo to 3.
     */
    internal constructor() {
        tipo = 3
    }

    constructor(fotos: Array<Foto?>) : this() {
        this.fotos = fotos
    }

    /**
     * Calls super(base) rather than this(), so tipo is not set to 3 here; a null galeriaRel leaves
     * fotos null. Inside apply, unqualified names resolve to galeriaRel, which is why the targets
     * use this@Galeria.
     */
    internal constructor(base: ArticuloBase, galeriaRel: GaleriaRel?) : super(base) {
        galeriaRel?.apply{
            this@Galeria.is3idfp = is3idfp
            this@Galeria.is3fechapub = is3fechapub
            this@Galeria.fotos = fotos
        }
    }

    /**
     * Copies base fields one by one and wraps the single photo in a one-element array.
     */
    internal constructor(base: ArticuloBase, foto: Foto) : super() {
        id = base.id
        titulo = base.titulo
        resumen = base.resumen
        categoria = base.categoria
        imagenUrl = base.imagenUrl
        is3idfp = base.is3idfp
        is3fechapub = base.is3fechapub
        tipowss = base.tipowss
        urlCanonica = base.urlCanonica
        fotos = arrayOf(foto)
    }

}
