/*
 * Model of a full note: the init block tags every instance as TIPO_NOTA, it renders with the
 * detail-fragment layout, and unlike the base class it allows saving to favourites and commenting.
 */
package com.tallevel.cancha.objects

import com.tallevel.cancha.R
import com.tallevel.grdroid.ads.AdConfig
import com.tallevel.grdroid.objects.Video

class Articulo
/** Método constructor de la clase.  */
    : ArticuloBase() {
    var texto: String? = null
    var lstIncludeRS: List<IncludeRS>? = null
    var ciudad: String? = null
    var contenidoEspecial: ArticuloBase? = null
    var tipoElemento = 0
    var tituloRiel: String? = null
    var idPlaza = 0
    var articulosRelacionados: Array<ArticuloRel>? = null
    var articulosRelacionados2: Array<ArticuloRel>? = null
    private var sharePath: String? = null
    // Reads and writes go to the private sharePath rather than the base class's own backing field,
    // so the value set here never lands in the inherited storage.
    override var tipowss: String?
        get() = sharePath
        set(value) {
            sharePath = value
        }
    var video: Video? = null
    var prime: List<MediaElement>? = null
    var lstAnuncios: List<AdConfig>? = null
    var mp3Url: String? = null
    var mp3SharePath: String? = null

    init {
        tipo = TIPO_NOTA
    }

    override val layoutId: Int
        get() = R.layout.fragment_detail

    override fun saveToFav(): Boolean = true

    override fun canComment(): Boolean = true
}
