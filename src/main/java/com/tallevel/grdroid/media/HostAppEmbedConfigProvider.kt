package com.tallevel.grdroid.media

import android.util.Log

import com.google.android.youtube.player.YouTubeEmbedConfigProvider

/**
 * Proveedor de la configuraci&oacute;n embebida para videos de YouTube.
 *
 * @param EmbedConfigForVideo configuraci&oacute;n embebida que se regresa para cada video.
 */
class HostAppEmbedConfigProvider() : YouTubeEmbedConfigProvider {

    /**
     * This stays empty unless the secondary constructor sets it, so the no-arg constructor returns
     * "" for every video.
     */
    private var EmbedConfigForVideo: String = ""

    /**
     * Every videoId gets the same config. The id is only logged.
     */
    override fun getEmbedConfigForVideo(videoId: String): String? {
        Log.i("PFPYoutube", "getEmbedConfigForVideo(\"" + videoId + "\")")
        Log.i("PFPYoutube", "EmbedConfigForVideo:: " + EmbedConfigForVideo)
        return EmbedConfigForVideo
    }

    constructor(EmbedConfigForVideo: String) : this() {
        Log.i("PFPYoutube", "HostAppEmbedConfigProvider(" + EmbedConfigForVideo + ")")
        this.EmbedConfigForVideo = EmbedConfigForVideo
    }

    companion object {
        private const val TAG = "PFPYoutube"
    }
}
