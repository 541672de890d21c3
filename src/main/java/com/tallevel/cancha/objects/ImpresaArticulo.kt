/*
 * Article data built on Thumbnail: text, author, ids, URLs and extra key-value data. When a list
 * of these is assigned to ImpresaPagina.articulos, that page overwrites imgUrl, idPagina,
 * idSeccion and tipoWss with its own values.
 */
package com.tallevel.cancha.objects

import com.tallevel.grdroid.imagenes.Thumbnail

class ImpresaArticulo() : Thumbnail() {
    var balazo: String? = null
    var titulo: String? = null
    var contenido: String? = null
    var autor: String? = null
    var idArticulo: String? = null
    var idSeccion: String? = null
    var idPagina: Int = 0
    var imgUrl: String? = null
    var fechaHora: String? = null
    var tipoWss: String? = null
    var position: Int = 0

    var isLibre: Boolean = false

    var is3idfp: String? = null
    var is3fecha: String? = null
    var urlCanonica: String? = null
    var extraData: Map<String, String>? = null

    /**
     * Only "1" sets isLibre true; null or any other text sets it false.
     */
    fun setLibre(libre: String?) {
        isLibre = "1".equals(libre, ignoreCase = true)
    }
}
