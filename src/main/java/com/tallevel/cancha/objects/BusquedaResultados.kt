/*
 * Serializable record for one search hit: ids, titles, summary, URLs, section and tracking fields.
 * urlCanonica, tipoElementoCMS and tipoElementoBusqueda are open so subclasses can override them,
 * and isCompletedInfo starts false.
 */
package com.tallevel.cancha.objects

import java.io.Serializable

open class BusquedaResultados : Serializable {
    var luceneId: String? = null
    var fechaPublicacion: String? = null
    var idProducto = 0
    var it: String? = null
    var titulo: String? = null
    var resumen: String? = null
    var tipowss: String? = null
    open var urlCanonica: String? = null
    var is3idfp: String? = null
    var is3fechapub: String? = null
    var seccion: String? = null
    var libreReg = 0
    var tituloDetalle: String? = null
    open var tipoElementoCMS = 0

    var isLibre = false
    var includeRS: List<IncludeRS>? = null
    open var tipoElementoBusqueda = 0
    var cxSiteIndex = 0

    var isCompletedInfo = false
}
