package com.tallevel.grdroid.objects

/**
 * Clase IncludeRS
 * Contiene el html y el dominio de una red social
 */
class IncludeRS : Indexable {
    var html:String? = null

    var dominio:String? = null

    constructor()

    /**
     * index_ sets the index inherited from Indexable. The position stays 0.
     */
    constructor(index_: Int, html: String?, dominio: String?) {
        this.index = index_
        this.html = html
        this.dominio = dominio
    }
}
