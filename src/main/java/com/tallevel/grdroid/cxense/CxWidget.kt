package com.tallevel.grdroid.cxense

/**
 * One item of a Cxense widget (a recommended article).
 */
interface CxWidget {
    var titulo: String?
    var resumen: String?
    var imagenUrl: String?
    var categoria: String?
    var fechaPub: String?
    var autor: String?
    var is3idfp: String?
    var url: String?
    var clickUrl: String?
}
