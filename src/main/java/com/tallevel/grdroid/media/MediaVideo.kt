package com.tallevel.grdroid.media

/**
 * What the media player needs to know of a video (see [Video], the parcelable copy made of it).
 */
interface MediaVideo {
    val isLibre: Boolean
    val libreReg: Int
    val tipoVideo: Int
    val idVideo: Int
    val cxSiteIndex: Int
    val titulo: String?
    val resumen: String?
    val urlImagen: String?
    val urlVideo: String?
    val providerIdVideo: String?
    val urlDiscover: String?
    val is3idfp: String?
    val is3fechapub: String?
    val tipowss: String?
    val urlCompartir: String?
    val idCanal: String?
    val canal: String?
    val idPrograma: String?
    val programa: String?
    val urlCanonica: String?

    /**
     * True when the newsletter invitation must not be shown with this video.
     */
    fun disableNewsLetter(): Boolean
}
