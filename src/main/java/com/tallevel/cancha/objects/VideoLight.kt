/*
 * Exposes a video record through the MediaVideo interface, with mediaType set to 2 at
 * construction. Most interface getters return one of its own fields, and idPrograma, programa and
 * idCanal are read from the optional grVideo. resumen has no storage of its own and reads and
 * writes pie. foto copies the image URL, summary, share path and it into a new Foto object.
 */
package com.tallevel.cancha.objects

import com.tallevel.grdroid.media.MediaVideo

class VideoLight : MediaElement(), MediaVideo {

    override var is3idfp: String? = null
    override var is3fechapub: String? = null
    override var libreReg: Int = 0
    /**
     * Starts at -1 rather than 0 until tipoVideo is set.
     */
    override var tipoVideo: Int = -1
    override var titulo: String? = null
    override var providerIdVideo: String? = null
    var videoUrl: String? = null
    var discoverUrl: String? = null
    var sharePath: String? = null
    var categoria: String? = null
    override var pie: String? = null
    var grVideo: GrVideo? = null

    override var cxSiteIndex: Int = 0
    override var idVideo: Int = 0
    override var urlCanonica: String? = null

    init {
        this.mediaType = 2
    }

    /**
     * Null when grVideo is null; otherwise the number is turned into text, so an idPrograma of 15
     * becomes "15". idCanal below works the same way.
     */
    override val idPrograma: String? get() =
        grVideo?.let { it.idPrograma.toString() }

    override val programa: String? get() =
        grVideo?.nombre

    override val urlImagen: String? get() =
        imageUrl

    override val urlVideo: String? get() =
        videoUrl

    override val urlDiscover: String? get() =
        discoverUrl

    /**
     * Always null; the share path is exposed through tipowss instead.
     */
    override val urlCompartir: String? get() =
        null

    /**
     * Returns true whatever libreReg holds, because that field is not consulted.
     */
    override val isLibre: Boolean get() =
        true

    override val canal: String? get() =
        null

    override val idCanal: String? get() =
        grVideo?.let { it.idCanal.toString() }

    override val tipowss: String? get() =
        sharePath

    /**
     * Setting resumen overwrites pie, and the next read of foto sees the new value.
     */
    override var resumen: String?
        get() = pie
        set(resumen) {
            pie = resumen
        }

    /**
     * A new Foto is built on every read, so changes made to the returned object never reach this
     * VideoLight.
     */
    override val foto: Foto? get() =
        Foto().apply {
            imageUrl = this@VideoLight.imageUrl
            // Same value as pie, read through resumen.
            this.pie = this@VideoLight.resumen
            tipowss = this@VideoLight.sharePath
            it = this@VideoLight.it
        }

    override fun disableNewsLetter(): Boolean {
        return false
    }
}
