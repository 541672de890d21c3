package com.tallevel.grdroid.cxense

/**
 * Field-name overrides read by CxWidgetItem. A null or empty entry makes it use the name stored
 * through GRPreferences under the matching *_CX key instead.
 */
object CXWidgetProperties {
    /**
     * Nombre del campo que contiene el ID para el seguimiento de la aplicación.
     */
    @JvmStatic
    var idfpCx: String? = null

    /**
     * Nombre del campo que contiene la descripción de la nota.
     */
    @JvmStatic
    var descriptionCx: String? = null

    /**
     * Nombre del campo que contiene la imagen de la nota.
     */
    @JvmStatic
    var imageCx: String? = null

    /**
     * Nombre del campo que contiene la categoría de la nota.
     */
    @JvmStatic
    var categoryCx: String? = null

    /**
     * Nombre del campo que contiene la fecha de publicación de la nota.
     */
    @JvmStatic
    var fechaPubCx: String? = null

    /**
     * Nombre del campo que contiene al autor de la nota.
     */
    @JvmStatic
    var autorCx: String? = null
}
