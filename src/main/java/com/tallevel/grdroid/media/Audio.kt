package com.tallevel.grdroid.media

import android.os.Parcel
import android.os.Parcelable

import com.tallevel.grdroid.log.Log

import kotlin.jvm.JvmField

/**
 * Modelo de datos que contiene la informaci&oacute;n de una nota utilizada por reproductor de audio.
 */
class Audio : MediaAudio, Parcelable {
    override var id: String? = null
    override var title: String? = null
    override var text: String? = null
    override var urlAudio: String? = null
    override var urlImage: String? = null
    /**
     * Crea un objeto de audio con todas las propiedades.
     *
     * @param id identificador del audio...
     * @param title titulo del audio.
     * @param text resumen del audio.
     * @param urlAudio url del audio.
     * @param urlImage url de la imagen del audio.
     */
    constructor(id: String?, title: String?, text: String?, urlAudio: String?, urlImage: String?) {
        this.id = id
        this.title = title
        this.text = text
        this.urlAudio = urlAudio
        this.urlImage = urlImage
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The write order must match the read order in the Parcel constructor: id, title, text,
     * urlAudio, urlImage. Changing one side without the other shifts every field.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(title)
        dest.writeString(text)
        dest.writeString(urlAudio)
        dest.writeString(urlImage)
    }

    companion object {
        /**
         * this is used to regenerate your object. All Parcelables must have a CREATOR that implements
         * these two methods.
         */
        @JvmField
        var CREATOR: Parcelable.Creator<Audio> = object : Parcelable.Creator<Audio> {
            // Any failure while reading gives an Audio with every field null instead of throwing,
            // so callers always get an object, even from a bad parcel.
            override fun createFromParcel(source: Parcel): Audio {
                var audio: Audio
                try {
                    audio = Audio(source)
                } catch (e: Exception) {
                    Log.e("Audio", "createFromParcel() " + e.message)
                    audio = Audio()
                }

                return audio
            }

            override fun newArray(size: Int): Array<Audio?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Crea un objeto de tipo audio a partir de otro objeto audio.
     *
     * @param mediaAudio Contiene el objeto media audio.
     */
    constructor(mediaAudio: MediaAudio) {
        // Copies each field from any MediaAudio, field by field.
        id = mediaAudio.id
        title = mediaAudio.title
        text = mediaAudio.text
        urlAudio = mediaAudio.urlAudio
        urlImage = mediaAudio.urlImage
    }

    /**
     * Example constructor that takes a Parcel and gives you an object populated with it's values
     */
    constructor(src: Parcel) {
        id = src.readString()
        title = src.readString()
        text = src.readString()
        urlAudio = src.readString()
        urlImage = src.readString()
    }

    /**
     * Leaves every field null. createFromParcel uses it as the fallback.
     */
    constructor()
}
