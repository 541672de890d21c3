/*
 * Extends BusquedaResultados with a CMS element id, an external id, text, author, image URL and
 * two video type codes, all mutable.
 */
package com.tallevel.cancha.objects

class BusquedaResultadosImpreso : BusquedaResultados() {
    var idElementoCMS = 0
    var idExterno: String? = null
    var texto: String? = null
    var autor: String? = null
    var urlImagen: String? = null
    var tipoVideo = 0
    var tipoVideoOriginal = 0
}
