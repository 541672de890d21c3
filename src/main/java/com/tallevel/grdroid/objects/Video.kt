package com.tallevel.grdroid.objects

import com.tallevel.grdroid.imagenes.Thumbnail
import com.tallevel.grdroid.media.MediaVideo
import com.tallevel.grdroid.utilerias.Utilities

/**
 * Clase Video
 *
 *
 * Funcionalidad: Extiende de Thumbnail con los datos del video.
 */
class Video : Thumbnail(), MediaVideo {
    override var titulo: String? = null

    /**
     * Getter para obtener el idVideo
     *
     * @return idVideo Int
     */
    override var idVideo: Int = 0
    override var idPrograma: String? = null
    override var providerIdVideo: String? = null

    /**
     * Getter para obtener la fecha de publicación
     *
     * @return fechaPublicación String
     */
    var fecha: String? = null
    override var urlVideo: String? = null
    var urlImg: String? = null
    /**
     * This is a read-only view of urlImg, so writes go through urlImg.
     */
    override val urlImagen: String?
        get() = urlImg
    override var canal: String? = null
    var horaPub: String? = null
    var nombreMarca: String? = null
    var urlMarca: String? = null
    var isAm = false
    override var programa: String? = null
    override var urlCanonica: String? = null
    override var libreReg: Int = 0
    override var resumen: String? = null
    override var idCanal: String? = null
    /**
     * Obtiene el indicador de si este video aparecerá como tipo nuevo
     *
     * @return indicador nuevo
     */
    /**
     * Establece el indicador de si este video aparecerá como tipo nuevo
     *
     * @param nuevo Indicador de estado nuevo
     */
    var isNuevo = false
    override var tipowss: String? = null
    override var is3idfp: String? = null
    override var is3fechapub: String? = null
    override var urlDiscover: String? = null
    private var suscribeteMailTv = false
    var isPublicidad = false
    override var urlCompartir: String? = null
    override var isLibre = false
    override var cxSiteIndex: Int = 0
    /**
     * The value stays -1 until a type is assigned.
     */
    override var tipoVideo = TYPE_UNDEFINED
    var urlVideoPrev: String? = null
    var errorDescription: String? = null

    /**
     * Returns true when the newsletter is disabled for this video.
     */
    override fun disableNewsLetter(): Boolean {
        return suscribeteMailTv
    }

    /**
     * Boolean overload. The String overload below accepts only "1" as true.
     */
    fun setDisableNewsletter(suscribeteMailTv: Boolean) {
        this.suscribeteMailTv = suscribeteMailTv
    }

    /**
     * Setter para asignar IdVideo.
     */
    fun setIdVideo(idVideo: String?) {
        // The text id goes through Utilities.coarseInt with 0, the same value idVideo starts at.
        this.idVideo = Utilities.coarseInt(idVideo, 0)
    }

    /**
     * Setter para establecer el valor de AM o PM.
     *
     * @param am Indicador de si la hora de publicación es AM (`true`) o PM (`false`)
     */
    fun setAm(am: String) {
        // Only exactly "1" marks AM. Any other text, including "01" or "true", means PM.
        isAm = "1" == am
    }

    /**
     * Setter para establecer el valor de DisableNewsletter.
     *
     * @param suscribeteMailTv Indicador de si se deshabilita el newsletter para este video
     */
    fun setDisableNewsletter(suscribeteMailTv: String) {
        // Only exactly "1" disables the newsletter. Every other value enables it.
        this.suscribeteMailTv = "1" == suscribeteMailTv
    }

    /**
     * Setter para definir si este video es libre.
     *
     * @param libre Indicador de si este video es libre
     */
    fun setLibre(libre: String) {
        // Only "1" makes the video free; anything else leaves it restricted.
        this.isLibre = "1" == libre
    }

    /**
     * Setter para definir si el video deberá aparecer en estado nuevo.
     * @param nuevo Indicador de estado nuevo
     */
    fun setNuevo(nuevo: String) {
        this.isNuevo = "1" == nuevo
    }

    /**
     * Setter para asignar el valor de la propiedad publicidad.
     * @param publicidad
     */
    fun setPublicidad(publicidad: String?) {
        // A null value is accepted and gives false. Only "1" gives true; ignoring case changes
        // nothing for a digit.
        this.isPublicidad = "1".equals(publicidad, ignoreCase = true)
    }
    companion object {
        /**
         * Tipo de video por defecto.
         */
        const val TYPE_UNDEFINED: Int = -1
    }
}
