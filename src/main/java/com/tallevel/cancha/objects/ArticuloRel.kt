/*
 * Related-article entry extending the partial article with note, time and audio links, always
 * savable as a favourite.
 */
package com.tallevel.cancha.objects

class ArticuloRel : ArticuloParcial() {
    var urlNota: String? = null
    var horaPub: String? = null
    var mp3Url: String? = null
    var mp3SharePath: String? = null

    override fun saveToFav(): Boolean {
        return true
    }
}
