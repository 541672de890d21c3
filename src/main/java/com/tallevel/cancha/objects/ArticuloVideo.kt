package com.tallevel.cancha.objects

import com.tallevel.cancha.R
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.media.MediaVideo
import java.io.Serializable

class ArticuloVideo : ArticuloBase() {
    var tipoVideo = 0
    var providerIdVideo: String? = null
    var videoUrl: String? = null
    var discoverUrl: String? = null
    private var sharePath: String? = null
    private var imagenUrlDetalleValue: String? = null
    var video: VideoContainer

    /**
     * Exposes this article as a MediaVideo by reading its fields on every call, so later changes
     * to the article show through. As an inner class it holds the enclosing ArticuloVideo, which
     * is serialized along with it.
     */
    inner class VideoContainer : MediaVideo, Serializable {
        override fun getIdVideo(): Int {
            return this@ArticuloVideo.id
        }

        override fun getTitulo(): String? {
            return this@ArticuloVideo.titulo
        }

        override fun getResumen(): String? {
            return this@ArticuloVideo.resumen
        }

        override fun getUrlCanonica(): String? {
            return this@ArticuloVideo.urlCanonica
        }

        override fun getUrlImagen(): String? {
            return this@ArticuloVideo.imagenUrl
        }

        override fun getCxSiteIndex(): Int {
            return this@ArticuloVideo.cxSiteIndex
        }

        override fun getIs3fechapub(): String? {
            return this@ArticuloVideo.is3fechapub
        }

        override fun getIs3idfp(): String? {
            return this@ArticuloVideo.is3idfp
        }

        /**
         * Reads the private sharePath, which is the same value the tipowss property returns.
         */
        override fun getTipowss(): String? {
            return sharePath
        }

        override fun getLibreReg(): Int {
            return this@ArticuloVideo.libreReg
        }

        override fun getPrograma(): String? {
            val grVideo = this@ArticuloVideo.grVideo
            // Returns null when no grVideo is set; the same applies to the channel and program ids
            // below.
            return if (grVideo != null) grVideo.nombre else null
        }

        override fun getCanal(): String? {
            return null
        }

        override fun getIdCanal(): String? {
            val grVideo = this@ArticuloVideo.grVideo
            return if (grVideo != null) grVideo.idCanal.toString() else null
        }

        override fun getIdPrograma(): String? {
            val grVideo = this@ArticuloVideo.grVideo
            return if (grVideo != null) grVideo.idPrograma.toString() else null
        }

        override fun getTipoVideo(): Int {
            return this@ArticuloVideo.tipoVideo
        }

        override fun getUrlDiscover(): String? {
            return discoverUrl
        }

        override fun getUrlVideo(): String? {
            return videoUrl
        }

        override fun getProviderIdVideo(): String? {
            return this@ArticuloVideo.providerIdVideo
        }

        override fun getUrlCompartir(): String? {
            return null
        }

        override fun isLibre(): Boolean {
            return this@ArticuloVideo.isLibre
        }

        override fun disableNewsLetter(): Boolean {
            return false
        }
    }

    /**
     * video has no initializer, so it must be assigned here before construction finishes.
     */
    init {
        video = VideoContainer()
        tipo = 2
    }

    override var tipowss: String?
        get() = sharePath
        set(tipowss) {
            this.sharePath = tipowss
        }

    override fun getLayoutId(): Int {
        return R.layout.fragment_detail_media
    }

    override fun getMediaIcon(): Int {
        return R.drawable.ic_play_video
    }

    override var imagenUrlDetalle: String?
        get() = imagenUrlDetalleValue
        set(imagenUrlDetalle) {
            imagenUrl = imagenUrlDetalle
        }

    override fun saveToFav(): Boolean {
        return true
    }

    /**
     * Copies the shared fields from VideoLight. id, videoUrl, libreReg and isLibre are not touched
     * and keep their current values. A null argument only logs an error and changes nothing.
     */
    fun fill(videoLight: VideoLight?) {
        if (videoLight != null) {
            titulo = videoLight.titulo
            resumen = videoLight.resumen
            imagenUrl = videoLight.imageUrl
            is3idfp = videoLight.is3idfp
            is3fechapub = videoLight.is3fechapub
            // Writes the private backing field, so tipowss and VideoContainer.getTipowss both pick
            // up the new value.
            sharePath = videoLight.sharePath
            urlCanonica = videoLight.urlCanonica
            tipoVideo = videoLight.tipoVideo
            discoverUrl = videoLight.discoverUrl
            providerIdVideo = videoLight.providerIdVideo
            grVideo = videoLight.grVideo
            cxSiteIndex = videoLight.cxSiteIndex
        } else Log.e("ArticuloVideo", "Unable to fill, provided video is null")
    }
}
