/*
 * A Thumbnail that adds an app's name, description, package, and Play, BB and Amazon store URLs.
 */
package com.tallevel.cancha.objects

import com.tallevel.grdroid.imagenes.Thumbnail

class AppTour : Thumbnail() {
    var nombre: String? = null
    var descripcion: String? = null
    var appPackage: String? = null
    var urlPlayStore: String? = null
    var urlBBStore: String? = null
    var urlAmazonStore: String? = null
}
