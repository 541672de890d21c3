/*
 * Serializable holder for four strings, and a constructor that can fill them from a Parcel.
 */
package com.tallevel.cancha.objects

import android.os.Parcel
import java.io.Serializable

class Infostats3() : Serializable {

    var idMod: String? = null
    var idFp: String? = null
    var fechaPub: String? = null
    var urlCanonica: String? = null

    /**
     * Reads in the order idMod, idFp, fechaPub, urlCanonica, so the writer must use that same
     * order.
     */
    constructor(src: Parcel) : this() {
        idMod = src.readString()
        idFp = src.readString()
        fechaPub = src.readString()
        urlCanonica = src.readString()
    }
}
