/*
 * Video article that sets tipo to 2 and exposes itself to the media layer through the inner
 * VideoContainer held in video. The container stores nothing of its own: each getter reads the
 * outer article when called, so later edits such as fill are seen through video without rebuilding
 * it. tipowss and imagenUrlDetalle are kept in this class's private fields, and fill copies a
 * VideoLight's fields in, logging an error instead when given null.
 */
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
     * Adapts the outer article to MediaVideo; being inner, each instance is bound to the
     * ArticuloVideo that created it.
     */
    inner class VideoContainer : MediaVideo, Serializable {
        override val idVideo: Int get() {
            return this@ArticuloVideo.id
        }

        override val titulo: String? get() {
            return this@ArticuloVideo.titulo
        }

        override val resumen: String? get() {
            return this@ArticuloVideo.resumen
        }

        override val urlCanonica: String? get() {
            return this@ArticuloVideo.urlCanonica
        }

        override val urlImagen: String? get() {
            return this@ArticuloVideo.imagenUrl
        }

        override val cxSiteIndex: Int get() {
            return this@ArticuloVideo.cxSiteIndex
        }

        override val is3fechapub: String? get() {
            return this@ArticuloVideo.is3fechapub
        }

        override val is3idfp: String? get() {
            return this@ArticuloVideo.is3idfp
        }

        override val tipowss: String? get() {
            return sharePath
        }

        override val libreReg: Int get() {
            return this@ArticuloVideo.libreReg
        }

        /**
         * programa, idCanal and idPrograma all return null when grVideo is null; otherwise they
         * read grVideo's nombre and ids, with the ids turned into strings by toString.
         */
        override val programa: String? get() {
            val grVideo = this@ArticuloVideo.grVideo
            return if (grVideo != null) grVideo.nombre else null
        }

        /**
         * canal and urlCompartir always return null, and disableNewsLetter always returns false.
         */
        override val canal: String? get() {
            return null
        }

        override val idCanal: String? get() {
            val grVideo = this@ArticuloVideo.grVideo
            return if (grVideo != null) grVideo.idCanal.toString() else null
        }

        override val idPrograma: String? get() {
            val grVideo = this@ArticuloVideo.grVideo
            return if (grVideo != null) grVideo.idPrograma.toString() else null
        }

        override val tipoVideo: Int get() {
            return this@ArticuloVideo.tipoVideo
        }

        override val urlDiscover: String? get() {
            return discoverUrl
        }

        override val urlVideo: String? get() {
            return videoUrl
        }

        override val providerIdVideo: String? get() {
            return this@ArticuloVideo.providerIdVideo
        }

        override val urlCompartir: String? get() {
            return null
        }

        override val isLibre: Boolean get() {
            return this@ArticuloVideo.isLibre
        }

        override fun disableNewsLetter(): Boolean {
            return false
        }
    }

    /**
     * video has no initializer, so it must be assigned here; creating the inner container needs
     * the outer this, which init already has.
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

    override val layoutId: Int get() {
        return R.layout.fragment_detail_media
    }

    override val mediaIcon: Int get() {
        return R.drawable.ic_play_video
    }

    /**
     * Overridden so the detail image URL is held in this class's private imagenUrlDetalleValue
     * field.
     */
    override var imagenUrlDetalle: String?
        get() = imagenUrlDetalleValue
        set(imagenUrlDetalle) {
            imagenUrlDetalleValue = imagenUrlDetalle
        }

    override fun saveToFav(): Boolean {
        return true
    }

    /**
     * Copies the display, tracking and video fields from a VideoLight; videoUrl, isLibre and
     * libreReg are left unchanged. With null input nothing is copied and an error is logged.
     */
    fun fill(videoLight: VideoLight?) {
        if (videoLight != null) {
            titulo = videoLight.titulo
            resumen = videoLight.resumen
            imagenUrl = videoLight.imageUrl
            is3idfp = videoLight.is3idfp
            is3fechapub = videoLight.is3fechapub
            // Writes the private backing field, so tipowss and VideoContainer.tipowss both pick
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
