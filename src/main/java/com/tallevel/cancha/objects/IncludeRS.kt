/*
 * Pairs an HTML fragment with a domain on an Indexable, and the second constructor also sets the
 * inherited index.
 */
package com.tallevel.cancha.objects

import com.tallevel.grdroid.objects.Indexable

class IncludeRS() : Indexable() {

    var html: String? = null
    var dominio: String? = null

    constructor(index_: Int, html: String?, dominio: String?) : this() {
        this.index = index_
        this.html = html
        this.dominio = dominio
    }
}
