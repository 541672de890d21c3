/*
 * Standings row built on Thumbnail with team, group and Int columns for position, games, goals and
 * points. Each column has a String setter that parses with Utilities.isNumeric and stores 0
 * otherwise. Unlike Descenso, these properties also keep public Int setters, so Kotlin code can
 * assign numbers directly. viewType marks the row as data, advertisement or separator.
 */
package com.tallevel.cancha.objects

import com.tallevel.grdroid.imagenes.Thumbnail
import com.tallevel.grdroid.utilerias.Utilities

class Estadistica : Thumbnail() {
    /**
     * Defaults to a data row; set TYPE_ADVERTISEMENT or TYPE_SEPARADOR for rows without
     * statistics.
     */
    var viewType = TYPE_ESTADISTICA
    var idEqTorneo: String? = null
    var equipo: String? = null
    var pos = 0
    var jj = 0
    var jp = 0
    var jg = 0
    var je = 0
    var pts = 0
    var gc = 0
    var gf = 0
    var grupo: String? = null
    /**
     * For example, "7" stores 7, and text rejected by isNumeric stores 0. The remaining String
     * setters below follow the same rule.
     */
    fun setPos(pos: String?) {
        this.pos = if (Utilities.isNumeric(pos)) pos!!.toInt() else 0
    }

    fun setJj(jj: String?) {
        this.jj = if (Utilities.isNumeric(jj)) jj!!.toInt() else 0
    }

    fun setJp(jp: String?) {
        this.jp = if (Utilities.isNumeric(jp)) jp!!.toInt() else 0
    }

    fun setJg(jg: String?) {
        this.jg = if (Utilities.isNumeric(jg)) jg!!.toInt() else 0
    }

    fun setJe(je: String?) {
        this.je = if (Utilities.isNumeric(je)) je!!.toInt() else 0
    }

    fun setPts(pts: String?) {
        this.pts = if (Utilities.isNumeric(pts)) pts!!.toInt() else 0
    }

    fun setGc(gc: String?) {
        this.gc = if (Utilities.isNumeric(gc)) gc!!.toInt() else 0
    }

    fun setGf(gf: String?) {
        this.gf = if (Utilities.isNumeric(gf)) gf!!.toInt() else 0
    }

    companion object {
        const val TYPE_ADVERTISEMENT = 1
        const val TYPE_ESTADISTICA = 2
        const val TYPE_SEPARADOR = 3
    }
}
