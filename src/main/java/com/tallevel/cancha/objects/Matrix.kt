package com.tallevel.cancha.objects

/**
 * This constructor keeps the fixed 3x2 default below until setMatrix replaces it, so rows and cols
 * may not match m.
 */
class Matrix(private var rows: Int, private var cols: Int) {

    private var m = arrayOf(
        intArrayOf(2, 2),
        intArrayOf(3, 5),
        intArrayOf(4, 5)
    )

    /**
     * Fills an areaRows x areaCols block with id, starting at the first 0 cell found row by row.
     * If no cell is 0, it starts at (0,0). An area past the last row or column throws
     * ArrayIndexOutOfBoundsException.
     */
    private fun addArea(areaRows: Int, areaCols: Int, id: Int) {
        /** Busca la primera celda disponible, agrega el areaRows y areaCols obtenidos  */

        var encontro = false
        var posR = 0
        var posC = 0
        for (i in 0 until rows) {
            if (encontro) break
            for (j in 0 until cols) {
                if (m[i][j] == 0) {
                    encontro = true
                    posR = i
                    posC = j
                    break
                }
            }
        }

        for (i in 0 until areaRows) {
            for (j in 0 until areaCols) {
                m[i + posR][j + posC] = id
            }
        }
    }

    /**
     * Each decimal digit of code, from left to right, is one block, numbered 1, 2, 3… For code
     * 312, digit 3 gets id 1 and digit 1 gets id 2. A negative code fails on the '-' character.
     */
    constructor(code: Int, rows: Int, cols: Int) : this(rows, cols) {
        this.rows = rows
        this.cols = cols

        // All cells start at 0, and addArea reads 0 as free, so block ids must begin at 1.
        m = Array(this.rows) { IntArray(0) }
        for (i in 0 until rows) m[i] = IntArray(this.cols)

        var id = 0
        for (c in code.toString()) {
            val info = BlockInfo.getInfoByCode(c.toString().toInt())
            val infoRows = info.rows
            val infoCols = info.cols

            // Agregar el area a la matriz
            addArea(infoRows, infoCols, ++id)
        }

        print()
    }

    /**
     * V means some block spans the full width, so the matrix splits between rows. V is checked
     * first and wins when both cases hold.
     */
    private fun findOrientation(): Int {
        // Alguna fila con el mismo indice en la primera y la ultima columna
        for (i in 0 until rows) {
            if (m[i][0] == m[i][cols - 1]) return V
        }

        // Alguna columna con el mismo indice en la primera y la ultima fila
        for (i in 0 until cols) {
            if (m[0][i] == m[rows - 1][i]) return H
        }

        // Si no es seleccionado alguno, el orientation es vertical
        return V
    }

    /**
     * Bounds are inclusive: rStart 0, rEnd 1 gives 2 rows.
     */
    private fun getSubMatrix(rStart: Int, rEnd: Int, cStart: Int, cEnd: Int): Matrix {

        val subMatrixRows = rEnd - rStart + 1
        val subMatrixCols = cEnd - cStart + 1

        val matrix = Matrix(subMatrixRows, subMatrixCols)
        var value = Array(subMatrixRows) { IntArray(0) }
        for (i in 0 until subMatrixRows) value[i] = IntArray(subMatrixCols)

        for (i in 0 until subMatrixRows) {
            for (j in 0 until subMatrixCols) {
                value[i][j] = m[i + rStart][j + cStart]
            }
        }

        matrix.setMatrix(value)
        matrix.print()
        return matrix
    }

    private fun sameValues(): Boolean {

        val temp = m[0][0]

        for (i in 0 until rows) {
            for (j in 0 until cols) {
                if (temp != m[i][j]) return false
            }
        }

        return true
    }

    private fun setMatrix(m: Array<IntArray>) {
        this.m = m
    }

    fun generateInfo(): BlockInfo {

        val info = BlockInfo(rows, cols)

        // A single block is a leaf: no orientation set and no children.
        if (sameValues()) return info

        val orientation = findOrientation()
        info.orientation = orientation

        // dim holds the start index of each strip. The first strip always starts at 0.
        val dim = ArrayList<Int>()
        dim.add(0)

        if (orientation == V) {

            // Rows i and i+1 are split only when no column holds the same id across them. For rows
            // [1,1] and [2,3], dim becomes [0,1].
            for (i in 0 until rows - 1) {             // Buscar limites entre la fila i y la fila i + 1

                var temp = false

                for (j in 0 until cols) {
                    if (m[i][j] == m[i + 1][j]) {     // Hay numeros iguales en la misma columna
                        temp = true
                    }
                }

                if (!temp) {          // No se encontraron numeros iguales en la misma columna, se encontro un limite
                    dim.add(i + 1)      // Guardar el index inicial por debajo del separador
                }
            }

            // Sin limites entre filas, se divide entre columnas
            if (dim.size == 1) info.orientation = H

            // Dentro de este for, comienza el split de las matrices (o comienza la recursividad)
            val dimSize = dim.size - 1
            if (dim.size > 1) for (i in 0 until dim.size) {
                info.addChild(
                    getSubMatrix(dim[i], if (i < dimSize) dim[i + 1] - 1 else rows - 1, 0, cols - 1)
                        .generateInfo()
                )
            }

        }
        if (info.orientation == H) {  // H

            // Encontrar los limites entre columnas
            for (i in 0 until cols - 1) { // recorrer cada columna de la matriz, comparando [ i, i + 1 ]

                var temp = false
                for (j in 0 until rows) { // Recorrer cada fila para verificar si hay numeros iguales

                    if (m[j][i] == m[j][i + 1]) { // Encontro numeros iguales
                        temp = true
                    }
                }

                // Same rule as for rows: a split happens only when no row holds the same id in
                // both columns.
                if (!temp) {                // No hay numeros iguales en la misma fila, se encontro un limite
                    dim.add(i + 1)          // Guardar el index inicial del limite
                }
            }

            // Sin limites entre columnas, el bloque queda como una sola celda
            if (dim.size == 1) return BlockInfo(rows, cols)

            // Empezar a separar y hacer la recursividad
            for (i in 0 until dim.size) {

                val index1 = dim[i]

                var index2 = cols - 1
                if (i + 1 < dim.size) {
                    index2 = dim[i + 1] - 1
                }

                val subMatrix = getSubMatrix(0, rows - 1, index1, index2)
                info.addChild(subMatrix.generateInfo())
            }
        }

        return info
    }

    fun print() {
        for (i in 0 until rows) {
            for (j in 0 until cols) {
                val cell = m[i][j]
            }
        }
    }

    companion object {

        const val TAG = "Matrix"
        // Orientation
        private const val V = 1
        private const val H = 2
    }

}
