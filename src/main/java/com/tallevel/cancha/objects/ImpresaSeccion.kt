/*
 * Holds one printed-edition section as a Thumbnail subclass, with its pages, publication data and
 * display settings. Several flags arrive as strings and are turned into booleans by the string
 * setters, which set a flag only when the text is "1". The aspect setter turns text into a float
 * the same way. Most other fields are public nullable values that start as null.
 */
package com.tallevel.cancha.objects

import com.tallevel.grdroid.imagenes.Thumbnail
import com.tallevel.grdroid.utilerias.Utilities

class ImpresaSeccion() : Thumbnail() {

    var id: String? = null
    var nombre: String? = null
    var nombreOas: String? = null
    var paginas: MutableList<ImpresaPagina>? = null
    var fechaPublicacion: String? = null
    /**
     * Public code cannot write these flags directly; it goes through the string setters below, so
     * raw text never lands in them.
     */
    var isLibre: Boolean = false
        private set
    var isPaginasUnidas: Boolean = false
        private set
    var isEsAnterior: Boolean = false
        private set
    var periocidad: String? = null
        private set
    var isMostrarTextoLibre: Boolean = false
        private set
    var isCortar: Boolean = false
        private set
    var display: String? = null
    /**
     * Stays 0f when no aspect was given or the text was rejected, so callers can treat 0 as no
     * aspect.
     */
    var aspect: Float = 0f
        private set
    var tipoWSS: String? = null
    var nombreOriginal: String? = null
    var anuncio: ImpresaAnuncio? = null
    var directorio: String? = null
    var checksum: String? = null
    var siteIndex: String? = null
    var urlCanonica: String? = null
    var nexusIds: Array<String?>? = null
    var prevista: String? = null

    fun setAspect(aspect: String?) {
        // "1.5" gives 1.5f; text that Utilities.isNumeric rejects gives 0f.
        this.aspect = if (Utilities.isNumeric(aspect)) aspect!!.toFloat() else 0f
    }

    fun setCortar(cortar: String?) {
        // Ignoring case changes nothing for "1"; null, "0" and "true" all give false.
        this.isCortar = TRUE.equals(cortar, ignoreCase = true)
    }

    fun setEsAnterior(esAnterior: String?) {
        this.isEsAnterior = TRUE.equals(esAnterior, ignoreCase = true)
    }

    fun setLibre(libre: String?) {
        this.isLibre = TRUE.equals(libre, ignoreCase = true)
    }

    fun setMostrarTextoLibre(mostrarTextoLibre: String?) {
        this.isMostrarTextoLibre = TRUE.equals(mostrarTextoLibre, ignoreCase = true)
    }

    fun setPaginasUnidas(paginasUnidas: String?) {
        this.isPaginasUnidas = TRUE.equals(paginasUnidas, ignoreCase = true)
    }

    fun setPeriodicidad(periodicidad: String?) {
        this.periocidad = periodicidad
    }

    companion object {
        /**
         * The marker that every string flag setter compares against.
         */
        private const val TRUE = "1"
    }
}
