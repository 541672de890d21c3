package com.tallevel.cancha.objects

import com.tallevel.grdroid.utilerias.Utilities

/**
 * Página de la impresa digital.
 */
class ImpresaPagina : ImpresaFoto() {
    /**
     * Indica si la página es libre.
     */
    var isLibre: Boolean = false

    private var thumbUrlGdeValue: String? = null
    /**
     * URL de la miniatura grande de la página.
     * Al asignarla, la URL se asigna también mediante [Thumbnail.setThumbnailUrl]
     * y a la variable [ImpresaFoto.url].
     */
    val thumbUrlGde: String?
        get() = thumbUrlGdeValue

    /**
     * Keeps the thumbnail URL and url equal to the large thumbnail URL.
     */
    fun setThumbUrlGde(thumbUrlGde: String) {
        thumbUrlGdeValue = thumbUrlGde
        thumbnailUrl = thumbUrlGde
        url = thumbUrlGde
    }

    private var thumbUrlValue: String? = null
    /**
     * URL de la miniatura de la página.
     * Al asignarla, la URL se asigna también a la variable [ImpresaFoto.prevUrl].
     */
    val thumbUrl: String?
        get() = thumbUrlValue

    fun setThumbUrl(thumbUrl: String?) {
        thumbUrlValue = thumbUrl
        prevUrl = thumbUrl
    }
    /**
     * Número de página.
     * Al asignar esta variable, el número se asigna también a la variable [ImpresaFoto.pie]
     * en forma de [String].
     */
    var numPag: Int = 0
        set(value) {
            // pie follows the number as text: 12 gives "12".
            field = value
            pie = value.toString()
        }
    /**
     * Cantidad de anuncios de la página.
     */
    var numAnuncios: String? = null
    /**
     * URL de la página.
     */
    var pagURL: String? = null
    /** ID de la sección. */
    var idSeccion: String? = null
    /** Cantidad de articulos */
        var cantArticulos: Int = 0
    /** TipoWss de la página. */
    var tipowss: String? = null
    /** Lista de artículos de la página. */
    var articulos: List<ImpresaArticulo?>? = null
        set(value) {
            // Copies thumbUrlGde, numPag, idSeccion and tipoWss into each article only at
            // assignment. Set those values first, because later changes are not passed on. Null
            // entries are skipped but stay in the list.
            if (value != null) {
                for (i in value) {
                    if (i != null) {
                        i.imgUrl = thumbUrlGde
                    }
                    if (i != null) {
                        i.idPagina = numPag
                    }
                    if (i != null) {
                        i.idSeccion = idSeccion
                    }
                    if (i != null) {
                        // This reads the inherited tipoWss, not this class's tipowss.
                        i.tipoWss = tipoWss
                    }
                }
            }
            field = value
        }
    /** Cantidad de notas de la página */
    var numNotas: String? = null
    var urlCompartir: String? = null
    /** Nombre del tabloide */
        var tabloide: String? = null
    /** URL del archivo PDF de la página. */
    var urlPDF: String? = null
    /** URL de la versión interactiva de la página. */
    var interactivaUrl: String? = null
    var is3Idfp: String? = null
    var is3FechaPub: String? = null

    fun setLibre(libre: String?) {
        isLibre = "1".equals(libre, ignoreCase = true)
    }

    fun setNumPag(numPagText: String?) {
        // Assigns through the numPag setter, so pie is updated as well.
        numPag = Utilities.coarseInt(numPagText, 0)
    }
}
