package com.tallevel.grdroid.objects

/**
 * Clase AsociaRedSocial
 * Objecto redes sociales
 */
class AsociaRedSocial {
    /**
     * Descripcion de la red social
     */
    var descripcion: String? = null
    /**
     * Descripcion en español de la red social
     */
    var descripcionSp: String? = null
    /**
     * Id del estatus de la red social
     */
    var idEstatus: String? = null

}
