/*
 * Mutable link entry: name, url, icon id, inApp code and package name.
 */
package com.tallevel.cancha.objects

class RedSocial {
    var nombre: String? = null
    var url: String? = null
    var idIcon: Int = 0
    var inApp: Int = 0
    var packageApp: String? = null
}
