package com.tallevel.grdroid.media

/**
 * What the audio player needs to know of a note (see [Audio], the parcelable copy made of it).
 */
interface MediaAudio {
    val id: String?
    val title: String?
    val text: String?
    val urlAudio: String?
    val urlImage: String?
}
