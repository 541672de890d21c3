/*
 * Serializable reduced section record. It declares no serialVersionUID, so Java derives one from
 * the class structure.
 */
package com.tallevel.cancha.objects

import java.io.Serializable

class SeccionLite : Serializable {
    var feedUrl: String? = null
    var headerIconUrl: String? = null
    var headerBkgUrl: String? = null
    var id: Int = 0
    var name: String? = null
    var description: String? = null
    var tipop: Int = 0
    var urlCanonica: String? = null
}
