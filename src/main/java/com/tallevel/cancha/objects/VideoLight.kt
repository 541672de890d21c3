package com.tallevel.cancha.objects

import com.tallevel.grdroid.media.MediaVideo

/**
 * Every instance reports the media type set in init; most MediaVideo getters read fields of this
 * class or of grVideo.
 */
class VideoLight : MediaElement(), MediaVideo {

    private var is3idfp: String? = null
    private var is3fechapub: String? = null
    private var libreReg: Int = 0
    /**
     * Starts at -1 rather than 0 until setTipoVideo is called.
     */
    private var tipoVideo: Int = -1
    private var titulo: String? = null
    private var providerIdVideo: String? = null
    var videoUrl: String? = null
    var discoverUrl: String? = null
    var sharePath: String? = null
    var categoria: String? = null
    private var pie: String? = null
    var grVideo: GrVideo? = null

    private var cxSiteIndex: Int = 0
    private var idVideo: Int = 0
    private var urlCanonica: String? = null

    init {
        // Fixed at construction, so no caller has to set the media type.
        this.mediaType = 2
    }

    override fun getIs3idfp(): String? =
        is3idfp

    fun setIs3idfp(is3idfp: String?) {
        this.is3idfp = is3idfp
    }

    override fun getIs3fechapub(): String? =
        is3fechapub

    fun setIs3fechapub(is3fechapub: String?) {
        this.is3fechapub = is3fechapub
    }

    override fun getLibreReg(): Int =
        libreReg

    fun setLibreReg(libreReg: Int) {
        this.libreReg = libreReg
    }

    override fun getTipoVideo(): Int =
        tipoVideo

    fun setTipoVideo(tipoVideo: Int) {
        this.tipoVideo = tipoVideo
    }

    override fun getTitulo(): String? =
        titulo

    fun setTitulo(titulo: String?) {
        this.titulo = titulo
    }

    override fun getProviderIdVideo(): String? =
        providerIdVideo

    fun setProviderIdVideo(providerIdVideo: String?) {
        this.providerIdVideo = providerIdVideo
    }

    override fun getPie(): String? =
        pie

    override fun setPie(pie: String?) {
        this.pie = pie
    }

    override fun getCxSiteIndex(): Int =
        cxSiteIndex

    fun setCxSiteIndex(cxSiteIndex: Int) {
        this.cxSiteIndex = cxSiteIndex
    }

    override fun getIdVideo(): Int =
        idVideo

    fun setIdVideo(idVideo: Int) {
        this.idVideo = idVideo
    }

    override fun getUrlCanonica(): String? =
        urlCanonica

    fun setUrlCanonica(urlCanonica: String?) {
        this.urlCanonica = urlCanonica
    }

    /**
     * Null when grVideo is unset; otherwise the program id as text.
     */
    override fun getIdPrograma(): String? =
        grVideo?.let { it.idPrograma.toString() }

    override fun getPrograma(): String? =
        grVideo?.nombre

    override fun getUrlImagen(): String? =
        imageUrl

    override fun getUrlVideo(): String? =
        videoUrl

    override fun getUrlDiscover(): String? =
        discoverUrl

    /**
     * Always null; the share path is exposed through getTipowss instead.
     */
    override fun getUrlCompartir(): String? =
        null

    /**
     * Always true, whatever libreReg holds.
     */
    override fun isLibre(): Boolean =
        true

    override fun getCanal(): String? =
        null

    override fun getIdCanal(): String? =
        grVideo?.let { it.idCanal.toString() }

    override fun getTipowss(): String? =
        sharePath

    /**
     * Resumen and pie share one field, so setting either overwrites the other.
     */
    override fun getResumen(): String? =
        pie

    fun setResumen(resumen: String?) {
        pie = resumen
    }

    /**
     * Builds a new Foto on every call, so edits to the result do not reach this video.
     */
    override fun getFoto(): Foto? =
        Foto().apply {
            imageUrl = this@VideoLight.imageUrl
            // Same value as pie, read through getResumen.
            this.pie = this@VideoLight.getResumen()
            tipowss = this@VideoLight.sharePath
            it = this@VideoLight.it
        }

    override fun disableNewsLetter(): Boolean {
        return false
    }
}
