/*
 * Maps one video JSON object onto a Video and hands it back through the download's shared data
 * map. parse copies the top-level fields and then the nested "contenido" fields, in an order that
 * lets nested values override top-level ones. The video type decides which provider id and which
 * stream URL are kept. The same Video instance is reused, so each call overwrites the previous
 * result.
 */
package com.tallevel.cancha.parsers

import com.tallevel.grdroid.media.Video
import com.tallevel.grdroid.net.JsonDownloader
import org.json.JSONObject

class VideoFotoTiendaParser : JsonDownloader.JsonParser() {

    companion object {
        private const val ID: String = "id"
        private const val TITULO: String = "titulo"
        private const val RESUMEN: String = "resumen"
        private const val IMAGEN_URL: String = "imagenURL"
        private const val TIPO_CONTENIDO: String = "tipoContenido"
        private const val CONTENIDO: String = "contenido"
        private const val IS3IDFP: String = "is3idfp"
        private const val IS3FECHAPUB: String = "is3fechapub"
        private const val VIDEO_URL: String = "videoURL"
        private const val PROVIDER_ID_VIDEO: String = "providerIdVideo"
        private const val DISCOVER_URL: String = "discoverURL"
        private const val TIPO_VIDEO: String = "tipoVideo2"
        private const val IDYOUTUBE: String = "idYoutube"
        private const val MP4_URL: String = "mp4Url"
        private const val URL_CANONICA: String = "urlc"
        private const val SHARE_PATH: String = "sharePath"
    }

    /**
     * A single Video per parser instance; every parse call writes into this same object and puts
     * it in downloadData.
     */
    private val mVideo = Video()

    override fun parse(json: JSONObject?, downloadData: MutableMap<String, Any>?): Boolean {
        // A null json throws NullPointerException here.
        mVideo.idVideo = json!!.optInt(ID)
        mVideo.urlImagen = json.optString(IMAGEN_URL)
        mVideo.titulo = json.optString(TITULO)
        mVideo.resumen = json.optString(RESUMEN)
        mVideo.tipoVideo = json.optInt(TIPO_CONTENIDO, -1)
        val contenido = json.optJSONObject(CONTENIDO)
        mVideo.is3idfp = contenido?.optString(IS3IDFP)
        mVideo.is3fechapub = contenido?.optString(IS3FECHAPUB)
        mVideo.urlVideo = contenido?.optString(VIDEO_URL)
        mVideo.providerIdVideo = contenido?.optString(PROVIDER_ID_VIDEO)
        mVideo.urlDiscover = contenido?.optString(DISCOVER_URL)
        // The nested tipoVideo2 wins over the top-level tipoContenido. For example, tipoContenido
        // 2 with tipoVideo2 3 gives 3. If "contenido" is missing, the top-level value is kept, or
        // -1 when neither key exists.
        mVideo.tipoVideo = contenido?.optInt(TIPO_VIDEO, mVideo.tipoVideo) ?: mVideo.tipoVideo
        mVideo.tipowss = contenido?.optString(SHARE_PATH)
        mVideo.urlCanonica = contenido?.optString(URL_CANONICA)
        if (mVideo.tipoVideo == 3 && contenido != null && contenido.has(IDYOUTUBE)) {
            mVideo.providerIdVideo = contenido.optString(IDYOUTUBE)
        }
        // For every type except 1, mp4Url replaces videoURL when present; otherwise the videoURL
        // value read above is kept.
        if (mVideo.tipoVideo != 1) {
            mVideo.urlVideo = contenido?.optString(MP4_URL, mVideo.urlVideo)
        }

        downloadData?.apply {
            put("jsonResponse", mVideo)
        }

        // The Video is stored even on failure; only a positive id counts as success.
        return mVideo.idVideo > 0
    }
}
