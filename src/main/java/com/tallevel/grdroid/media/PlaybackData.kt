/*
 * Holds one playlist with its current index, numeric state and millisecond positions, and is
 * passed between components as a Parcelable. Derived properties turn these fields into checks such
 * as whether a skip is possible or the state lies in the active range. The Parcel constructor
 * reads fields in exactly the order writeToParcel writes them: four ints, then the list.
 * verifySamePlaylist compares two lists by their audio URLs.
 */
package com.tallevel.grdroid.media

import android.os.Parcel
import android.os.Parcelable

import com.tallevel.grdroid.log.Log

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * This class is to define audio data for playback like as display data for States notified
 * [Audio.class][Audio] [PlaybackState.class][PlaybackState]
 */
class PlaybackData : Parcelable {
    var lstAudios: ArrayList<Audio>? = null
    var currentIndex = 0
    var state = 0
    var currentTime = 0
    var totalTime = 0

    constructor()

    /**
     * The read order must match writeToParcel; any mismatch shifts every later field.
     */
    constructor(src: Parcel) {
        currentIndex = src.readInt()
        state = src.readInt()
        currentTime = src.readInt()
        totalTime = src.readInt()

        lstAudios = ArrayList()
        src.readList(lstAudios!!, Audio::class.java.classLoader)
    }

    fun getCurrentAudio(): Audio? {
        // currentIndex must be within the list's bounds; null is returned only when there is no
        // list.
        lstAudios?.let { lstAudios -> return lstAudios[currentIndex] }
        return null
    }

    val playlistSize: Int
        get() = if (lstAudios != null) lstAudios?.size ?: 0 else 0

    val hasActiveState: Boolean
        get() = state >= 2 && state <= 5

    val canSkipPrev: Boolean
        get() {
            // Needs at least two items and an index past the first: size 3 at index 1 gives true.
            lstAudios?.let { lstAudios ->
                if (lstAudios.size > 1 && currentIndex > 0) {
                    return true
                }
            }
            return false
        }

    val canSkipNext: Boolean
        get() {
            lstAudios?.let { lstAudios ->
                if (lstAudios.size > 1 && currentIndex < lstAudios.size - 1) {
                    return true
                }
            }
            return false
        }

    fun isState(playbackState: Int): Boolean {
        return state == playbackState
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(currentIndex)
        dest.writeInt(state)
        dest.writeInt(currentTime)
        dest.writeInt(totalTime)

        dest.writeList(lstAudios)
    }

    companion object {

        @JvmField
        var CREATOR: Parcelable.Creator<PlaybackData> =
            object : Parcelable.Creator<PlaybackData> {
                override fun createFromParcel(source: Parcel): PlaybackData {
                    // Any exception while reading yields an empty instance instead of failing the
                    // unparcel.
                    return try {
                        PlaybackData(source)
                    } catch (e: Exception) {
                        Log.e("PlaybackData", "createFromParcel() " + e.message)
                        PlaybackData()
                    }
                }

                override fun newArray(size: Int): Array<PlaybackData?> {
                    return arrayOfNulls(size)
                }
            }
        @JvmStatic
        fun verifySamePlaylist(
            lstAudio1: ArrayList<Audio>?,
            lstAudio2: ArrayList<Audio>?
        ): Boolean {
            // Two null lists or lists of different size give false; two empty lists give true.
            if (lstAudio1 != null && lstAudio2 != null && lstAudio1.size == lstAudio2.size) {
                for (i in 0 until lstAudio1.size) {
                    if (lstAudio1[i]?.urlAudio != lstAudio2[i]?.urlAudio) {
                        return false
                    }
                }
                return true
            }
            return false
        }
    }
}
