/*
 * Standings row built on Thumbnail, with team, league and division labels plus record and
 * percentage columns kept as raw strings. viewType picks one of the three TYPE_ constants and
 * defaults to a data row.
 */
package com.tallevel.cancha.objects

import com.tallevel.grdroid.imagenes.Thumbnail

class CifraMLBNFL : Thumbnail() {
    var idEqTorneo: String? = null
    var name: String? = null
    var liga: String? = null
    var division: String? = null
    var loc: String? = null
    var vis: String? = null
    var div: String? = null
    var con: String? = null
    var u10: String? = null
    var rac: String? = null
    var jv: String? = null
    var pct: String? = null
    var g: String? = null
    var p: String? = null
    var e: String? = null
    /**
     * Set this to TYPE_ADVERT or TYPE_SEPARATOR for rows that carry no figures.
     */
    var viewType = TYPE_CIFRA

    companion object {
        const val TYPE_ADVERT = 1
        const val TYPE_SEPARATOR = 2
        const val TYPE_CIFRA = 3
    }
}
