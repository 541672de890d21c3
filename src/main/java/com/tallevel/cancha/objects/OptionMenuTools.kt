/*
 * Mutable menu-option record: an integer tipo, a name and url, and two flags that only the string
 * setters below can change.
 */
package com.tallevel.cancha.objects

/**
 * The default tipo of 0 equals OPT_MARCADORES.
 */
class OptionMenuTools {
    var tipo = 0
    var nombre: String? = null
    var url: String? = null
    var isAnd = false
        private set
    var isBb = false
        private set

    /**
     * Only the text "1" makes the flag true; null, "0" or any other string gives false, because
     * equals on the literal accepts a null argument.
     */
    fun setAnd(isAnd: String?) {
        this.isAnd = "1".equals(isAnd, ignoreCase = true)
    }

    /**
     * Same rule as setAnd, applied to isBb.
     */
    fun setBb(isBb: String?) {
        this.isBb = "1".equals(isBb, ignoreCase = true)
    }

    companion object {
        const val OPT_MARCADORES = 0
        const val OPT_CIFRAS = 1
        const val OPT_CALENDAR = 2
        const val OPT_VIRTUAL = 3
        const val OPT_SCORE = 4
        const val OPT_TV = 5
        const val OPT_SONDEO = 6
        const val OPT_PUSH = 7
        const val OPT_BUSCAR = 8
        const val OPT_CAMBIAR_VISTA = 9
        const val OPT_MI_CARPETA = 10
        const val OPT_ESCUCHAR_NOTAS = 11
        /**
         * The codes jump from 11 to 28, so values 12 through 27 match no constant here.
         */
        const val OPT_APP_TOUR = 28
        const val OPT_CONTACTANOS = 29
        const val OPT_CONFIGURACION = 30
    }
}
