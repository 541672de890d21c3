/*
 * Holds one league or tournament entry with its matches, round and sport type. Only the
 * no-argument constructor sets prioridad to "100". copy() builds a new Liga by field assignment.
 * setTipoDeporte turns text into one of the TYPE_ constants, with 0 as the fallback.
 */
package com.tallevel.cancha.objects

import com.tallevel.grdroid.utilerias.Utilities

class Liga {

    var id: String? = null
    var nombre: String? = null
    var order: Int = 0
    var tipo: String? = null
    var path: String? = null
    var jornada: String? = null
    var torneo: String? = null
    var libre: String? = null
    var ronda: String? = null
    var archivo: String? = null
    var url: String? = null
    var partido: MutableList<Partido>? = null
    var temporada: String? = null
    var urlSeguimientos: String? = null
    var prioridad: String? = null

    // Solo el constructor sin argumentos asigna la prioridad por defecto
    constructor() {
        prioridad = "100"
    }

    /**
     * Getter for the private field below, since the field cannot be reached as a property from
     * outside.
     */
    fun is3idfp(): String? {
        return is3idfp
    }

    fun set3idfp(is3idfp: String?) {
        this.is3idfp = is3idfp
    }

    private var is3idfp: String? = null

    var tipoDeporte: Int = 0

    fun setTipoDeporte(tipoDeporte: String?) {
        // "3" gives 3, which is TYPE_NFL; null or text that is not numeric gives 0, the same value
        // as TYPE_SOCCER.
        this.tipoDeporte = if (Utilities.isNumeric(tipoDeporte)) Integer.valueOf(tipoDeporte) else 0
    }

    /**
     * This constructor leaves prioridad null.
     */
    constructor(nombre: String?, id: String?, tipo: String?, libre: String?) {
        this.nombre = nombre
        this.id = id
        this.tipo = tipo
        this.libre = libre
    }

    /**
     * Shallow copy: partido is the same list object, so changes to its matches show in both
     * copies. The "100" that Liga() sets is replaced with the source's prioridad, even when that
     * is null.
     */
    fun copy(): Liga {
        val liga = Liga()
        liga.order = order
        liga.tipo = tipo
        liga.path = path
        liga.jornada = jornada
        liga.id = id
        liga.nombre = nombre
        liga.torneo = torneo
        liga.libre = libre
        liga.ronda = ronda
        liga.archivo = archivo
        liga.url = url
        liga.partido = partido
        liga.is3idfp = is3idfp

        liga.tipoDeporte = tipoDeporte
        liga.urlSeguimientos = urlSeguimientos
        liga.temporada = temporada
        liga.prioridad = prioridad

        return liga
    }

    companion object {

        /**
         * Values stored in tipoDeporte.
         */
        const val TYPE_SOCCER: Int = 0
        const val TYPE_GOLF: Int = 1
        const val TYPE_TENIS: Int = 2
        const val TYPE_NFL: Int = 3
    }
}
