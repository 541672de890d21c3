package com.tallevel.cancha.objects

import com.tallevel.grdroid.log.Log

import java.io.Serializable

/**
 * Layout data for one hub element: a position and a size ID for each column count from 1 to 5,
 * plus style and colors.
 */
class HubInfo() : Serializable {
    /**
     * ID del [Style] correspondiente al estilo seleccionado.
     */
    var styleId: Int = 104
    var style: Style? = null

    /**
     * Nombre del [Style] correspondiente al estilo seleccionado para buscarlo segun el nombre
     * sin conocer el id
     */
    var styleName: String? = null

    /**
     * Color del elemento.
     */
    var color: String? = null

    /**
     * Color del texto.
     */
    var textColor: String? = null
    /**
     * Color de fondo del borde del elemento. Una cadena vacía no cambia el valor.
     */
    var borderColor: String = COLOR_WHITE
        set(value) {
            // An empty string is ignored, so a blank value keeps the previous color, which starts
            // as white.
            if ("" != value) {
                field = value
            }
        }

    /**
     * Posición del elemento (cols = 1).
     */
    var pos: Int = -1

    /**
     * Tamaño del elemento.
     */
    var size: Int = 1

    /**
     * ID de tamaño para cols = 2.
     */
    var sizeA: Int = 1

    /**
     * ID de tamaño para cols = 3.
     */
    var sizeB: Int = 1

    /**
     * ID de tamaño para cols = 4.
     */
    var sizeC: Int = 1

    /**
     * ID de tamaño para cols = 5.
     */
    var sizeD: Int = 1

    /**
     * Posición para cols = 2.
     */
    var posA: Int = 0
    /**
     * Posición para cols = 3.
     */
    var posB: Int = 0
    /**
     * Posición para cols = 4.
     */
    var posC: Int = 0
    /**
     * Posición para cols = 5.
     */
    var posD: Int = 0

    /** Tipo de contenido */
    var contentType: Int = 0

    /** index de la sección */
    var index: Int = 0

    /**
     * Asigna estilo y tamaño según el tipo de contenido; el tipo no se guarda en [contentType].
     */
    constructor(contentType: Int) : this() {
        // Only types 6, 9, 100 and 101 change anything. Any other type keeps style 104 and size
        // IDs 1, which map to 1x1.
        when(contentType) {
            6 -> {
                // Size ID 5 maps to 0x10, which gives a row span of 1 and a column span of 0.
                setAllSizes(ID_SIZE_1xN)
                styleId = ID_STYLE_RIEL
            }
            101 -> {
                styleId = ID_STYLE_CXENSE
            }
            9 -> {
                setAllSizes(ID_SIZE_1xN)
                styleId = ID_STYLE_HEADER
            }
            100 -> {
                setAllSizes(ID_SIZE_1xN)
                styleId = ID_STYLE_AIR
            }
            else -> { }
        }
    }
    /**
     * Leaves size untouched and changes only the IDs for 2 to 5 columns.
     */
    private fun setAllSizes(id: Int) {
        sizeD = id
        sizeC = id
        sizeB = id
        sizeA = id
    }

    /**
     * Unlike setAllSizes, this also sets pos, which is the value used for cols = 1.
     */
    fun setAllPos(pos: Int) {
        posD = pos
        posC = pos
        posB = pos
        posA = pos
        this.pos = pos
    }

    fun getPosByCols(cols: Int): Int {
        return when(cols) {
            1 -> pos
            2 -> posA
            3 -> posB
            4 -> posC
            5 -> posD
            else -> {
                // Any other cols value falls back to the cols = 1 position.
                Log.w(TAG, "getPosByCols(): unknown cols: $cols, using default pos")
                pos
            }
        }
    }

    /**
     * Only 2 to 5 are mapped. cols = 1 and any other value log a warning and return size ID 1,
     * which is 1x1. size is never read here.
     */
    fun getSizeByCols(cols: Int):Int {
        return when(cols) {
            2 -> sizeA
            3 -> sizeB
            4 -> sizeC
            5 -> sizeD
            else -> {
                Log.w(TAG, "getSizeByCols(): unknown cols: $cols, using default size")
                1
            }
        }
    }

    private fun getCompoundSizeByCols(cols: Int): Int {
        return getCompoundSize(getSizeByCols(cols))
    }

    fun getColSpanByCols(cols: Int): Int {
        return getColSpan(getCompoundSizeByCols(cols))
    }

    fun getRowSpanByCols(cols: Int): Int {
        return getRowSpan(getCompoundSizeByCols(cols))
    }

    /**
     * The comparison is exact and case-sensitive, so "#FFFFFF" does not count as the default.
     */
    fun hasDefaultBkgColor():Boolean {
        return (COLOR_WHITE == borderColor)
    }

    companion object {
        val TAG: String = HubInfo::class.java.simpleName

        /**
         * A compound size keeps the row span in the high nibble and the column span in the low
         * nibble. For example, 0x23 is 2 rows by 3 columns.
         */
        private const val SIZE_1xN = 0x10
        private const val SIZE_1x1 = 0x11
        private const val SIZE_1x2 = 0x12
        private const val SIZE_1x3 = 0x13
        private const val SIZE_2x1 = 0x21
        private const val SIZE_2x2 = 0x22
        private const val SIZE_2x3 = 0x23
        private const val SIZE_3x2 = 0x32

        private const val COL_MASK = 0x0000000f
        private const val ROW_MASK = 0x000000f0

        /**
         * [Style] air.
         */
        const val ID_STYLE_AIR = 1

        /**
         * [Style] para encabezados del hub.
         */
        const val ID_STYLE_HEADER = 10

        /**
         * [Style] para rieles.
         */
        const val ID_STYLE_RIEL = 140

        /**
         * [Style] para Cxense.
         */
        const val ID_STYLE_CXENSE = 40

        /**
         * [Style] para Include.
         */
        const val ID_STYLE_INCLUDE = 150

        /**
         * ID para tamaño 1xn
         */
        const val ID_SIZE_1xN = 5

        /**
         * Color de borde predeterminado.
         */
        const val COLOR_WHITE = "#ffffff"


        /**
         * Obtiene el span de renglones dado el tamaño compuesto.
         * @param compoundSize Tamaño compuesto (ver SIZE_ en [HubInfo.Companion]).
         * @return El span de renglones.
         */
        fun getRowSpan(compoundSize: Int): Int {
            // Example: 0x32 and 0xf0 gives 0x30, and shifting right by 4 gives 3 rows.
            return (compoundSize and ROW_MASK).shr(4)
        }

        /**
         * Obtiene el span de columnas dado el tamaño compuesto.
         * @param compoundSize Tamaño compuesto (ver SIZE_ en [HubInfo.Companion]).
         * @return El span de columnas.
         */
        fun getColSpan(compoundSize: Int): Int {
            // Example: 0x32 and 0x0f gives 2 columns.
            return compoundSize and COL_MASK
        }

        /**
         * Obtiene el tamaño compuesto dado el identificador de tamaño.
         * @param idSize Identificador de tamaño (ver ID_SIZE_ en [HubInfo.Companion]).
         * @return El tamaño compuesto o 1x1 si el identificador de tamaño no es válido.
         */
        fun getCompoundSize(idSize: Int): Int {
            // IDs do not follow span order: 3 is 2x1 and 4 is 1x3.
            return  when(idSize) {
                1 ->  SIZE_1x1
                2 ->  SIZE_1x2
                3 ->  SIZE_2x1
                4 ->  SIZE_1x3
                5 ->  SIZE_1xN
                6 ->  SIZE_2x2
                7 ->  SIZE_2x3
                8 ->  SIZE_3x2
                else -> {
                    Log.w(TAG, "getCompoundSize(): unknown idSize: $idSize, using default size 1x1")
                    SIZE_1x1
                }
            }
        }
    }
}
