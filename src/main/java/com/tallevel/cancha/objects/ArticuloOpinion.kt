/*
 * Opinion article model: construction sets tipo to 8, the inherited tipowss property is stored in
 * sharePath, and the detail screen uses the opinion layout. It also carries body text, two
 * related-article arrays, audio links, includes, media items and ad configs, and it always allows
 * saving as a favourite.
 */
package com.tallevel.cancha.objects

import com.tallevel.cancha.R
import com.tallevel.grdroid.ads.AdConfig

class ArticuloOpinion : ArticuloBase() {
    var texto: String? = null
    var idPlaza = 0
    var tituloRiel: String? = null
    var ciudad: String? = null
    var feedUrl: String? = null
    var articulosRelacionados: Array<ArticuloRel>? = null
    var articulosRelacionados2: Array<ArticuloRel>? = null
    var origen: String? = null
    var sharePath: String? = null
    var tipoElemento = 0
    var mp3Url: String? = null
    var mp3SharePath: String? = null
    var lstIncludeRS: List<IncludeRS>? = null
    var prime: List<MediaElement>? = null
    var lstAnuncios: List<AdConfig>? = null

    init {
        tipo = 8
    }

    override var tipowss: String?
        get() = sharePath
        set(tipowss) {
            sharePath = tipowss
        }

    override fun saveToFav(): Boolean {
        return true
    }

    override val layoutId: Int get() {
        return R.layout.fragment_detail_opinion
    }
}
