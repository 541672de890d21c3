/*
 * One page of search results with totals and page count; the constructor sets tipo and starts an
 * empty results list, which addResultado appends to without checking for duplicates.
 */
package com.tallevel.cancha.objects

import java.io.Serializable

class Busqueda : Serializable {
    var totalDeResultados = 0
    var maximoDePaginas = 0
    var resultados: MutableList<BusquedaResultados?>
    var tipo = 1
    private var pagina = 0

    constructor(tipo: Int) {
        this.resultados = ArrayList()
        this.tipo = tipo
    }

    fun getPagina(): Int {
        return pagina
    }

    fun setPagina(pagina: Int) {
        this.pagina = pagina
    }

    fun addResultado(busquedaResultados: BusquedaResultados) {
        resultados.add(busquedaResultados)
    }
}
