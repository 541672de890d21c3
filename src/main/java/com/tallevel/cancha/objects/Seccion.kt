/*
 * Mutable section record holding display urls, category and feed data, flags and an attached
 * article list. It adds a derived uid and two plain getters.
 */
package com.tallevel.cancha.objects

class Seccion {
    var isLibre: Boolean = false
    var isPn: Boolean = false
    var id: Int = 0
    var nombre: String? = null
    var nombreEi: String? = null
    var bkgUrl: String? = null
    var headerUrl: String? = null
    var logoUrl: String? = null
    var description: String? = null
    var visible: Boolean = false
    var idCateg: String? = null
    var categ: String? = null
    var idOpinion: Int = 0
    var tipoP: Int = 0
    var posicion: Int = 0
    var tipoPortada: Int = 0
    var txtColor: String? = null
    var urlCanonica: String? = null
    var feedUrl: String? = null
    var articulos: List<ArticuloBase>? = null
    var grcIdSubc: Int = 0
    var buscador: Int = 0

    var iS3IdFp: String? = null
    var iS3IdMod: String? = null
    var iS3FechaPub: String? = null
    var media: Int = 0
    var idGrupo: Int = 0
    var checkSum: String? = null
    var timestamp: Long = 0

    /**
     * Sum of tipoPortada and id, so different pairs can match: id 5 with tipoPortada 2 and id 7
     * with tipoPortada 0 both give 7.
     */
    val uid: Int
        get() = tipoPortada + id

    /**
     * Returns the same value as the isLibre property.
     */
    fun getlibre(): Boolean {
        return isLibre
    }

    /**
     * Reads the visible field.
     */
    fun isVisible(): Boolean {
        return visible
    }
}
