/*
 * Serializable category that carries its full and lite section lists, naming, ordering and feed
 * data. It exposes a compound id that merges type and id into one Int.
 */
package com.tallevel.cancha.objects

import java.io.Serializable
import java.util.ArrayList

class CategoriaSeccion : Serializable {
    var lstSecciones: MutableList<Seccion>? = null
    private var lstSeccionesLite: MutableList<SeccionLite>? = null
    var nombre: String = ""
    var id = 0
    var uid = 0
    var orden = 0
    var type = 0
    var tipoPortada = 0
    var feedUrl: String? = null

    // Compound id packs the type and the id into a single number
    val idComp: Int
        get() = type * COMPOUND_FACTOR + id

    /**
     * Reverses idComp, so 2005 gives type 2 and id 5. The round trip only holds while id stays
     * below COMPOUND_FACTOR: type 1 with id 1500 packs to 2500, which unpacks as type 2 and id
     * 500.
     */
    fun setIdComp(idCompound: Int) {
        type = idCompound / COMPOUND_FACTOR
        id = idCompound % COMPOUND_FACTOR
    }

    /**
     * Never returns null; an unset list yields a new empty list.
     */
    fun getLstSeccionesLite(): List<SeccionLite> {
        return lstSeccionesLite ?: ArrayList()
    }

    fun setLstSeccionesLite(lstSeccionesLite: MutableList<SeccionLite>?) {
        this.lstSeccionesLite = lstSeccionesLite
    }

    companion object {
        const val CATEG_TR = 1
        const val CATEG_PLAY = 2
        const val COMPOUND_FACTOR = 1000
    }
}
