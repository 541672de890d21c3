/*
 * Relegation table row built on Thumbnail: position, games, points and an average parsed from
 * strings, plus team name, id and an advertisement flag. Each numeric property has a private
 * setter, so values enter only through the String setters. Those setters store 0 whenever
 * Utilities.isNumeric rejects the text.
 */
package com.tallevel.cancha.objects

import com.tallevel.grdroid.imagenes.Thumbnail
import com.tallevel.grdroid.utilerias.Utilities

class Descenso : Thumbnail() {
    var pos = 0
        private set
    var nombre: String? = null
    var juegos = 0
        private set
    var puntos = 0
        private set
    var idEquipo: String? = null
    var isAdvertisement = false
    var pro = 0.0
        private set
    /**
     * For example, "3" stores 3, and text that isNumeric rejects stores 0, so a bad cell reads as
     * zero rather than failing.
     */
    fun setPos(pos: String?) {
        this.pos = if (Utilities.isNumeric(pos)) pos!!.toInt() else 0
    }

    fun setJuegos(juegos: String?) {
        this.juegos = if (Utilities.isNumeric(juegos)) juegos!!.toInt() else 0
    }

    fun setPuntos(puntos: String?) {
        this.puntos = if (Utilities.isNumeric(puntos)) puntos!!.toInt() else 0
    }

    fun setPro(pro: String?) {
        this.pro = if (Utilities.isNumeric(pro)) pro!!.toDouble() else 0.0
    }

    companion object {
        private const val serialVersionUID = 234289034752L
    }
}
