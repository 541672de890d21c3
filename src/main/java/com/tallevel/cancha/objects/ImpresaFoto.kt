/*
 * Open Thumbnail subclass for a photo; ImpresaPagina extends it and copies its thumbnail URLs and
 * page number into url, prevUrl and pie.
 */
package com.tallevel.cancha.objects

import com.tallevel.grdroid.imagenes.Thumbnail

open class ImpresaFoto : Thumbnail() {
    var idGaleria: Int = 0
    var url: String? = null
    var pie: String? = null
    var tipoWss: String? = null
    var prevUrl: String? = null
    open var urlCanonica: String? = null
}
