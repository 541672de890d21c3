/*
 * Holds one media item's metadata as a mutable record that implements MediaVideo and can be passed
 * between Android components as a Parcelable. An instance starts empty, is copied field by field
 * from another MediaVideo, is built from a type code plus one data string, or is rebuilt from a
 * Parcel. writeToParcel and the private Parcel constructor must list the fields in the same order
 * with matching int or string calls, because a Parcel is read back by position only. The small
 * predicates classify the item from tipoVideo, urlVideo and the channel and program ids.
 */
package com.tallevel.grdroid.media

import android.os.Parcel
import android.os.Parcelable
import com.tallevel.grdroid.log.Log
import kotlin.jvm.JvmField

class Video : MediaVideo, Parcelable {
    override var isLibre: Boolean = false

    /**
     * Backing flag for disableNewsLetter(). It is private, so it changes only through the two
     * setters, the copy constructor or a Parcel.
     */
    private var disableNewsletter: Boolean = false

    override var libreReg: Int = 0

    override var tipoVideo = 0

    override var idVideo = 0

    override var titulo: String? = null

    override var resumen: String? = null

    override var urlImagen: String? = null

    override var urlVideo: String? = null

    override var providerIdVideo: String? = null

    override var urlDiscover: String? = null

    override var is3idfp: String? = null

    override var is3fechapub: String? = null

    override var tipowss: String? = null

    override var urlCompartir: String? = null

    override var idCanal: String? = null

    override var canal: String? = null

    override var idPrograma: String? = null

    override var programa: String? = null

    /**
     * MediaVideo does not declare this field, so the copy constructor leaves it null, but it is
     * still written to and read from the Parcel.
     */
    var errorDescription: String? = null

    override var urlCanonica: String? = null

    override var cxSiteIndex = 0

    override fun describeContents() = 0

    constructor() : super()

    /**
     *
     * @param mv MediaVideo instance
     */
    constructor(mv: MediaVideo) : super() {
        isLibre = mv.isLibre
        disableNewsletter = mv.disableNewsLetter()
        libreReg = mv.libreReg
        tipoVideo = mv.tipoVideo
        idVideo = mv.idVideo
        titulo = mv.titulo
        resumen = mv.resumen
        urlImagen = mv.urlImagen
        urlVideo = mv.urlVideo
        providerIdVideo = mv.providerIdVideo
        urlDiscover = mv.urlDiscover
        is3idfp = mv.is3idfp
        is3fechapub = mv.is3fechapub
        tipowss = mv.tipowss
        urlCompartir = mv.urlCompartir
        idCanal = mv.idCanal
        canal = mv.canal
        idPrograma = mv.idPrograma
        programa = mv.programa
        urlCanonica = mv.urlCanonica
        cxSiteIndex = mv.cxSiteIndex
    }

    /**
     * Any tipoMedio other than 0, 2 or 3 stores data nowhere, so both urlVideo and providerIdVideo
     * stay null.
     */
    constructor(tipoMedio: Int, data: String?, titulo: String?, urlImagen: String?) : super() {
        tipoVideo = tipoMedio
        this.titulo = titulo
        this.urlImagen = urlImagen
        // Types 2 and 3 carry a provider id, type 0 a direct url
        when (tipoMedio) {
            2 -> providerIdVideo = data
            3 -> providerIdVideo = data
            0 -> urlVideo = data
        }
    }

    /**
     * True only when both ids are non-null and non-empty, so a channel without a program gives
     * false.
     */
    fun isTv(): Boolean {
        return !idCanal.isNullOrEmpty() && !idPrograma.isNullOrEmpty()
    }

    /**
     * This is a substring test, so "clip.mp3?token=1" also counts as audio. A null urlVideo gives
     * false.
     */
    fun isAudio(): Boolean {
        return urlVideo?.contains(".mp3") ?: false
    }

    /**
     * Matches equal type codes or any pair that sums to -5. For example, -2 and -3 sum to -5 and
     * match, while 2 and 3 sum to 5 and do not.
     */
    fun sameVideoTypeAs(v: Video): Boolean {
        return tipoVideo == v.tipoVideo || tipoVideo + v.tipoVideo == -5
    }

    fun isLibreReg(): Boolean {
        return libreReg == 1
    }

    /**
     * Type 1 always qualifies. Type -1 qualifies only when urlVideo contains "youtube", and a null
     * url fails that test.
     */
    fun isYoutubeIntent(): Boolean {
        return (tipoVideo == 1) || ((tipoVideo == -1 && urlVideo?.contains("youtube") == true))
    }

    /**
     * Only the exact string "1" gives true, so "01" or "true" give false.
     */
    fun setLibre(strLibre: String) {
        isLibre = "1" == strLibre
    }

    fun setDisableNewsLetter(disableNewsLetter: String) {
        this.disableNewsletter = "1" == disableNewsLetter
    }

    fun setDisableNewsletter(disableNewsletter: Boolean) {
        this.disableNewsletter = disableNewsletter
    }

    override fun disableNewsLetter(): Boolean = disableNewsletter

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(if (isLibre) 1 else 0)
        dest.writeInt(if (disableNewsletter) 1 else 0)
        dest.writeInt(libreReg)
        dest.writeInt(tipoVideo)
        dest.writeInt(idVideo)
        dest.writeString(titulo)
        dest.writeString(resumen)
        dest.writeString(urlImagen)
        dest.writeString(urlVideo)
        dest.writeString(providerIdVideo)
        dest.writeString(urlDiscover)
        dest.writeString(is3idfp)
        dest.writeString(is3fechapub)
        dest.writeString(tipowss)
        dest.writeString(urlCompartir)
        dest.writeString(idCanal)
        dest.writeString(canal)
        dest.writeString(idPrograma)
        dest.writeString(programa)
        dest.writeString(errorDescription)
        dest.writeString(urlCanonica)
        dest.writeInt(cxSiteIndex)
    }

    /**
     * Reads five ints, sixteen strings and a final int in exactly the order writeToParcel wrote
     * them. Adding or moving a field in one method but not the other shifts every later value.
     */
    private constructor(src: Parcel) : super() {
        isLibre = src.readInt() == 1
        disableNewsletter = src.readInt() == 1
        libreReg = src.readInt()
        tipoVideo = src.readInt()
        idVideo = src.readInt()
        titulo = src.readString()
        resumen = src.readString()
        urlImagen = src.readString()
        urlVideo = src.readString()
        providerIdVideo = src.readString()
        urlDiscover = src.readString()
        is3idfp = src.readString()
        is3fechapub = src.readString()
        tipowss = src.readString()
        urlCompartir = src.readString()
        idCanal = src.readString()
        canal = src.readString()
        idPrograma = src.readString()
        programa = src.readString()
        errorDescription = src.readString()
        urlCanonica = src.readString()
        cxSiteIndex = src.readInt()
    }

    companion object {
        /**
         * The Parcelable constant used to instantiate this class from a parcel.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<Video> = object : Parcelable.Creator<Video> {
            // If reading the Parcel throws, the error is logged and a Video with default fields is
            // returned instead of passing the exception on.
            override fun createFromParcel(source: Parcel): Video {
                return try {
                    Video(source)
                } catch (e: Exception) {
                    Log.e("Video", "createFromParcel() " + e.message)
                    Video()
                }
            }

            override fun newArray(size: Int): Array<Video?> = arrayOfNulls(size)
        }
    }
}
