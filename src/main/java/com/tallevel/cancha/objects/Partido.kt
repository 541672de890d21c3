/*
 * Abstract base for match records, extended by PartidoMX and PartidoSoccer. It holds nullable
 * string fields, nested lists of lineups, entries and details, and cached drawables beside their
 * image strings. viewType picks one of the four TYPE_ codes and starts at TYPE_SCORE, and
 * idFCasLong derives a number from the string id.
 */
package com.tallevel.cancha.objects

import android.graphics.drawable.Drawable
import com.tallevel.grdroid.utilerias.Utilities

abstract class Partido {
    var idFC: String? = null
    var tiempo: String? = null
    var l: String? = null
    var v: String? = null
    var alineaciones: List<Alineacion>? = null
    var mL: String? = null
    var mV: String? = null
    var narraciones: List<Narracion>? = null
    var detallePartido: List<PartidoDetalle>? = null
    var estatus: String? = null
    var dia: String? = null
    var jornada: String? = null
    var ligaID: String? = null
    var idMM: String? = null
    var imageL: Drawable? = null
    var imageV: Drawable? = null
    var imgL: String? = null
    var imgV: String? = null
    var path: String? = null
    var position: Int = 0
    var group: Int = 0
    var viewType = TYPE_SCORE
    /**
     * For idFC "123" this gives 123L; when Utilities.isNumeric rejects idFC the result is 0L and
     * no parse is attempted.
     */
    val idFCasLong: Long
        get() = if (Utilities.isNumeric(idFC)) idFC!!.toLong() else 0L

    companion object {
        const val TYPE_ADVERTISEMENT: Int = 1
        const val TYPE_SEPARATOR: Int = 2
        const val TYPE_HEADER: Int = 3
        const val TYPE_SCORE: Int = 4
    }



    var nombre: String? = null
    var a: String? = null
    /**
     * Declared open so a subclass may override it.
     */
    open var c: String? = null

    var isMlb: Boolean = false
    /**
     * Only setLibre writes this flag.
     */
    var isLibre: Boolean = false
        private set

    /**
     * True only for "1"; null or any other text clears the flag.
     */
    fun setLibre(libre: String?) {
        isLibre = "1".equals(libre, ignoreCase = true)
    }
}
