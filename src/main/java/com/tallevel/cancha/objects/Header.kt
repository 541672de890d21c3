/*
 * Serializable set of nullable display strings such as name, style, background and logo URLs.
 */
package com.tallevel.cancha.objects

import java.io.Serializable

class Header : Serializable {
    var description: String? = null
    var style: String? = null
    var bkgUrl: String? = null
    var logoUrl: String? = null
    var name: String? = null
    var urlCanonica: String? = null
}
