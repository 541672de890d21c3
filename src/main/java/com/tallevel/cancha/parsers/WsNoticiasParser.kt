/*
 * Turns a news-service JSON response into one article object and stores it in the download data
 * under KEY_ARTICLE. parseArticle reads the content type, builds the matching ArticuloBase
 * subclass and its common fields, then dispatches to a type-specific build method. The build
 * methods call shared helpers for nested arrays: related items, media lists, included snippets and
 * extras. Extras recurse back into parseArticle. Related-item URLs are assembled from a base URL
 * and group id read once from the Context when the parser is constructed.
 */
package com.tallevel.cancha.parsers

import android.content.Context
import com.tallevel.cancha.objects.Articulo
import com.tallevel.cancha.objects.ArticuloBase
import com.tallevel.cancha.objects.ArticuloOpinion
import com.tallevel.cancha.objects.ArticuloRel
import com.tallevel.cancha.objects.ArticuloVideo
import com.tallevel.cancha.objects.ArticuloWeb
import com.tallevel.cancha.objects.Extras
import com.tallevel.cancha.objects.Foto
import com.tallevel.cancha.objects.Galeria
import com.tallevel.cancha.objects.GrVideo
import com.tallevel.cancha.objects.HubInfo
import com.tallevel.cancha.objects.IncludeRS
import com.tallevel.cancha.objects.MediaElement
import com.tallevel.cancha.objects.VideoLight
import com.tallevel.cancha.utils.Utils
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.net.JsonDownloader
import org.json.JSONArray
import org.json.JSONObject

class WsNoticiasParser(ctx: Context?) : JsonDownloader.JsonParser() {

    // Instance variables
    private val relatedBaseUrl = Utils.getDataManager(ctx).getConfig("url_ws_articulos")
    /**
     * Both values here are read once per parser and used by getRelatedContent to build each
     * related article URL; a null ctx throws NullPointerException at the !! on this line.
     */
    private val idGrupo = Utils.getIdGrupo(ctx!!)

    companion object {
        const val TAG = "WsNoticiasParser"

        // Parsing keys
        private const val ID: String = "id"
        private const val IS3IDFP: String = "is3idfp"
        private const val IS3FECHAPUB: String = "is3fechapub"
        private const val TIPO_ELEMENTO: String = "tipoElemento"
        private const val SHARE_PATH: String = "sharePath"
        private const val IMAGEN_URL: String = "imagenURL"
        private const val TITULO: String = "titulo"
        private const val RESUMEN: String = "resumen"
        private const val AUTOR: String = "autor"
        private const val FECHA_HORA: String = "fechaHora"
        private const val TEXTO: String = "texto"
        private const val CIUDAD: String = "ciudad"
        private const val URL_CANONICA: String = "urlc"
        private const val AUDIO: String = "audio"
        private const val MP3_URL: String = "mp3URL"
        private const val ID_PRODUCTO: String = "idProducto"
        private const val ID_PLAZA: String = "idPlaza"
        private const val LIBRE: String = "libre"
        private const val LIBRE_REG: String = "libreReg"
        private const val CX_SITEINDEX: String = "siteIndex"
        private const val C_PRINCIPAL: String = "c_principal"
        private const val C_SECUNDARIO: String = "c_secundario"
        private const val TIPO_CONTENIDO: String = "tipoContenido"
        private const val CONTENIDO: String = "contenido"
        private const val ESTILO: String = "estilo"
        private const val DISCOVER_URL: String = "discoverURL"
        private const val TIPO_VIDEO_2: String = "tipoVideo2"
        private const val IDYOUTUBE: String = "idYoutube"
        private const val MP4_URL: String = "mp4Url"
        private const val VIDEO_URL: String = "videoURL"
        private const val INCLUDE_RS: String = "includeRS"
        private const val INDEX: String = "index"
        private const val DOMINIO: String = "dominio"
        private const val HTML: String = "html"
        private const val RELACIONADAS: String = "relacionadas"
        private const val RELACIONADAS2: String = "relacionadas2"
        private const val CATEGORIA: String = "categoria"
        private const val HORA_PUB: String = "horaPub"
        private const val PROVIDER_ID_VIDEO: String = "providerIdVideo"
        private const val PIE: String = "pie"
        private const val MODO: String = "modo"
        private const val FT_VID_FOLIO: String = "ftVidFolio"
        private const val IT: String = "it"
        private const val ES_OPINION: String = "esOpinion"
        private const val GR_VIDEO: String = "grvideo"
        private const val FEED_URL: String = "feedURL"
        private const val NOMBRE: String = "nombre"
        private const val ID_PROGRAMA: String = "idPrograma"
        private const val ID_CATEGORIA_PROGRAMA: String = "idCategoriaPrograma"
        private const val ID_CANAL: String = "idCanal"
        private const val S_COLOR: String = "color"
        private const val S_TEXTCOLOR: String = "textColor"
        private const val S_BORDERCOLOR: String = "borderColor"
        private const val SOURCE_URL: String = "sourceURL"
        private const val FECHA_PUB: String = "fechaPublicacion"
        private const val FOTOS: String = "fotos"
        private const val ELEMENTOS: String = "elementos"

        // Public key under which parse stores the built article in downloadData, so callers read
        // the result with the same constant.
        const val KEY_ARTICLE: String = "article"
    }

    /**
     * Fills a standard article from the same JSON object parseArticle already used; null inputs
     * leave it untouched.
     */
    private fun buildArticulo(a: Articulo?, jArticulo: JSONObject?) {
        if (a == null || jArticulo == null) return
        val audio = jArticulo.optJSONObject(AUDIO)
        a.tipoElemento = jArticulo.optInt(TIPO_ELEMENTO)
        a.is3idfp = jArticulo.optString(IS3IDFP)
        a.is3fechapub = jArticulo.optString(IS3FECHAPUB)
        a.tipowss = jArticulo.optString(SHARE_PATH)
        a.imagenUrlDetalle = jArticulo.optString(IMAGEN_URL)
        a.tituloDetalle = jArticulo.optString(TITULO)
        a.resumen = jArticulo.optString(RESUMEN)
        a.autor = jArticulo.optString(AUTOR)
        a.ciudad = jArticulo.optString(CIUDAD)
        a.urlCanonica = jArticulo.optString(URL_CANONICA)
        a.fechaHora = jArticulo.optString(FECHA_HORA)
        a.idProducto = jArticulo.optInt(ID_PRODUCTO)
        a.idPlaza = jArticulo.optInt(ID_PLAZA)
        a.texto = jArticulo.optString(TEXTO)
        a.mp3Url = audio?.optString(MP3_URL)
        // mp3SharePath keeps its current value only when an "audio" object exists; otherwise it is
        // cleared, matching mp3Url, which is also null without audio.
        a.mp3SharePath = if (audio != null) a.mp3SharePath else null
        a.lstIncludeRS = getLstIncludeRs(jArticulo.optJSONArray(INCLUDE_RS))
        a.articulosRelacionados = getRelatedContent(jArticulo.optJSONArray(RELACIONADAS))
        a.articulosRelacionados2 = getRelatedContent(jArticulo.optJSONArray(RELACIONADAS2))
        a.prime = getPrime(jArticulo.optJSONArray(C_PRINCIPAL))
        // c_principal is an array of media and c_secundario a single object, so they go to
        // different helpers.
        a.extras = getExtras(jArticulo.optJSONObject(C_SECUNDARIO))

        // Elementos heredados de ArticuloBase
        (a as ArticuloBase?)?.run {
            titulo = jArticulo.optString(TITULO)
            imagenUrl = jArticulo.optString(IMAGEN_URL)
        }
    }

    /**
     * Same field mapping as buildArticulo, except that it does not read tipoElemento and does not
     * set the inherited titulo and imagenUrl.
     */
    private fun buildArticuloOpinion(o: ArticuloOpinion?, jOpinion: JSONObject?) {
        if (o == null || jOpinion == null) return
        val audio = jOpinion.optJSONObject(AUDIO)
        o.is3idfp = jOpinion.optString(IS3IDFP)
        o.is3fechapub = jOpinion.optString(IS3FECHAPUB)
        o.tipowss = jOpinion.optString(SHARE_PATH)
        o.imagenUrlDetalle = jOpinion.optString(IMAGEN_URL)
        o.tituloDetalle = jOpinion.optString(TITULO)
        o.resumen = jOpinion.optString(RESUMEN)
        o.autor = jOpinion.optString(AUTOR)
        o.ciudad = jOpinion.optString(CIUDAD)
        o.urlCanonica = jOpinion.optString(URL_CANONICA)
        o.fechaHora = jOpinion.optString(FECHA_HORA)
        o.idProducto = jOpinion.optInt(ID_PRODUCTO)
        o.idPlaza = jOpinion.optInt(ID_PLAZA)
        o.texto = jOpinion.optString(TEXTO)
        o.mp3Url = audio?.optString(MP3_URL)
        o.mp3SharePath = if (audio != null) o.mp3SharePath else null
        o.lstIncludeRS = getLstIncludeRs(jOpinion.optJSONArray(INCLUDE_RS))
        o.articulosRelacionados = getRelatedContent(jOpinion.optJSONArray(RELACIONADAS))
        o.articulosRelacionados2 = getRelatedContent(jOpinion.optJSONArray(RELACIONADAS2))
        o.prime = getPrime(jOpinion.optJSONArray(C_PRINCIPAL))
        o.extras = getExtras(jOpinion.optJSONObject(C_SECUNDARIO))
    }

    /**
     * A web item only gets its click URL, taken from contenido.sourceURL; its other fields come
     * from parseArticle alone.
     */
    private fun buildArticuloWeb(w: ArticuloWeb?, jWeb: JSONObject?) {
        if (w == null || jWeb == null) return
        jWeb.optJSONObject(CONTENIDO)?.run {
            w.clickUrl = optString(SOURCE_URL)
        }
    }

    private fun buildGaleria(g: Galeria?, jGaleria: JSONObject?) {
        if (g == null || jGaleria == null) return
        g.tipowss = jGaleria.optString(SHARE_PATH)
        g.imagenUrl = jGaleria.optString(IMAGEN_URL)
        g.titulo = jGaleria.optString(TITULO)
        g.resumen = jGaleria.optString(RESUMEN)
        g.categoria = jGaleria.optString(CATEGORIA)
        g.fechaPub = jGaleria.optString(FECHA_PUB)
        // The is3 fields and the photos live inside "contenido"; without it the gallery keeps only
        // its top-level fields.
        jGaleria.optJSONObject(CONTENIDO)?.run {
            g.is3idfp = optString(IS3IDFP)
            g.is3fechapub = optString(IS3FECHAPUB)
            optJSONArray(FOTOS)?.let { jFotos ->
                val fotos = arrayOfNulls<Foto>(jFotos.length())
                for (i in 0 until jFotos.length()) {
                    val fotoJson = jFotos.optJSONObject(i)
                    val foto = Foto().apply {
                        tipowss = fotoJson.optString(SHARE_PATH)
                        imageUrl = fotoJson.optString(IMAGEN_URL)
                        pie = fotoJson.optString(PIE)
                        // A photo is vertical only when modo is exactly the string "1".
                        isImgVertical = "1" == fotoJson.optString(MODO)
                        it = fotoJson.optString(IT)
                        ftVidFolio = fotoJson.optString(FT_VID_FOLIO)
                    }
                    fotos[i] = foto
                }
                g.fotos = fotos
            }
        }
    }

    private fun buildVideo(v: ArticuloVideo?, jVideo: JSONObject?) {
        if (v == null || jVideo == null) return
        v.tipowss = jVideo.optString(SHARE_PATH)
        v.imagenUrl = jVideo.optString(IMAGEN_URL)
        v.titulo = jVideo.optString(TITULO)
        v.resumen = jVideo.optString(RESUMEN)
        v.categoria = jVideo.optString(CATEGORIA)
        v.urlCanonica = jVideo.optString(URL_CANONICA)
        // The grvideo block is optional; getGrVideo returns null when it is absent.
        v.grVideo = getGrVideo(jVideo.optJSONObject(GR_VIDEO))
        jVideo.optJSONObject(ESTILO)?.run {
            // hubInfo is created in parseArticle before this method runs, so these colors land on
            // the same HubInfo the caller built.
            v.hubInfo?.color = optString(S_COLOR)
            v.hubInfo?.textColor = optString(S_TEXTCOLOR)
            v.hubInfo?.borderColor = optString(S_BORDERCOLOR)
        }
        jVideo.optJSONObject(CONTENIDO)?.run {
            v.is3idfp = optString(IS3IDFP)
            v.is3fechapub = optString(IS3FECHAPUB)
            v.discoverUrl = optString(DISCOVER_URL)
            // When "contenido" exists, this replaces the top-level sharePath set above. optString
            // gives an empty string if the nested key is absent.
            v.tipowss = optString(SHARE_PATH)
            // Defaults to 0 when tipoVideo2 is absent, which then selects the mp4Url branch below.
            v.tipoVideo = optInt(TIPO_VIDEO_2)

            if (v.tipoVideo == 3) {
                v.providerIdVideo = optString(IDYOUTUBE)
            }

            // Type 1 reads videoURL; any other value, including the default 0, reads mp4Url. There
            // is no fallback between the two keys here.
            v.videoUrl = optString(if (v.tipoVideo == 1) VIDEO_URL else MP4_URL)
        }
    }

    /**
     * Each entry of "elementos" goes through parseArticle again, so extras may hold any article
     * type. Entries that yield null are skipped, so lstExtras can be shorter than the JSON array.
     */
    private fun getExtras(jSecundario: JSONObject?): Extras? =
        jSecundario?.let { e ->
            Extras().apply {
                index = e.optInt(INDEX)
                titulo = e.optString(TITULO)
                e.optJSONArray(ELEMENTOS)?.let { jArr ->
                    lstExtras = ArrayList<ArticuloBase>().apply {
                        for (i in 0 until jArr.length()) {
                            val item = jArr.optJSONObject(i)
                            parseArticle(item)?.run {
                                add(this)
                            }
                        }
                    }
                }
            }
        }

    private fun getGrVideo(jGrVideo: JSONObject?): GrVideo? =
        jGrVideo?.let {
            GrVideo().apply {
                idCanal = it.optInt(ID_CANAL)
                // A null fallback means an absent feedURL or nombre stays null rather than
                // becoming an empty string.
                feedUrl = it.optString(FEED_URL, null)
                idPrograma = it.optInt(ID_PROGRAMA)
                idCategoriaPrograma = it.optInt(ID_CATEGORIA_PROGRAMA)
                nombre = it.optString(NOMBRE, null)
            }
        }

    private fun getLstIncludeRs(jArrIncludeRs: JSONArray?): List<IncludeRS>? =
        jArrIncludeRs?.let { jInclude ->
            ArrayList<IncludeRS>().also { list ->
                for (i in 0 until jInclude.length()) {
                    val io = jInclude.optJSONObject(i)
                    val rs = IncludeRS().apply {
                        index = io.optInt(INDEX)
                        dominio = io.optString(DOMINIO)
                        html = io.optString(HTML)
                        // position records the entry's index in the JSON array, independent of its
                        // "index" field.
                        position = i
                    }
                    list.add(rs)
                }
            }
        }

    private fun getPrime(jArrPrime: JSONArray?): List<MediaElement>? =
        jArrPrime?.let { jPrime ->
            ArrayList<MediaElement>().also { list ->
                for (i in 0 until jPrime.length()) {
                    val io = jPrime.optJSONObject(i)
                    // The element class is chosen from tipoContenido. Only Foto and VideoLight get
                    // fields filled; any other created element is added with defaults.
                    val item = MediaElement.create(io.optInt(TIPO_CONTENIDO))
                    when (item) {
                        is Foto -> {
                            item.tipowss = io.optString(SHARE_PATH)
                            item.imageUrl = io.optString(IMAGEN_URL)
                            item.pie = io.optString(PIE)
                            item.isImgVertical = "1" == io.optString(MODO)
                            item.it = io.optString(IT)
                        }
                        is VideoLight -> {
                            item.idVideo = io.optInt(ID)
                            item.is3idfp = io.optString(IS3IDFP)
                            item.is3fechapub = io.optString(IS3FECHAPUB)
                            item.sharePath = io.optString(SHARE_PATH)
                            item.imageUrl = io.optString(IMAGEN_URL)
                            item.titulo = io.optString(TITULO)
                            item.resumen = io.optString(RESUMEN)
                            item.categoria = io.optString(CATEGORIA)
                            item.videoUrl = io.optString(VIDEO_URL)
                            item.discoverUrl = io.optString(DISCOVER_URL)
                            item.providerIdVideo = io.optString(PROVIDER_ID_VIDEO)
                            // -1 marks a missing type, which is not 1, so mp4Url is still
                            // preferred below when present.
                            item.tipoVideo = io.optInt(TIPO_VIDEO_2, -1)
                            item.it = io.optString(IT)

                            // The YouTube id overrides providerIdVideo only for type 3, and only
                            // when the key exists.
                            if (item.tipoVideo == 3 && io.has(IDYOUTUBE)) {
                                item.providerIdVideo = io.optString(IDYOUTUBE)
                            }
                            if (item.tipoVideo != 1) {
                                // For non-1 types the mp4Url value wins; videoURL remains as the
                                // fallback when mp4Url is absent.
                                item.videoUrl = io.optString(MP4_URL, item.videoUrl)
                            }
                            item.grVideo = getGrVideo(io.optJSONObject(GR_VIDEO))
                        }
                    }
                    list.add(item)
                }
            }
        }

    /**
     * Builds related items in JSON order. Each item's URL is derived rather than read from the
     * JSON.
     */
    private fun getRelatedContent(jArrRel: JSONArray?): Array<ArticuloRel>? =
        jArrRel?.let { jRel ->
            arrayOfNulls<ArticuloRel>(jRel.length()).also { rels ->
                for (i in 0 until jRel.length()) {
                    val io = jRel.optJSONObject(i)
                    val rel = ArticuloRel().apply {
                        id = io.optInt(ID)
                        is3idfp = io.optString(IS3IDFP)
                        is3fechapub = io.optString(IS3FECHAPUB)
                        tipowss = io.optString(SHARE_PATH)
                        imagenUrl = io.optString(IMAGEN_URL)
                        titulo = io.optString(TITULO)
                        resumen = io.optString(RESUMEN)
                        categoria = io.optString(CATEGORIA)
                        horaPub = io.optString(HORA_PUB)
                        // Concatenates base URL, sharePath, a slash and the group id. For example,
                        // base "B", sharePath "x" and idGrupo 5 give "Bx/5".
                        urlArticulo = "$relatedBaseUrl$tipowss/$idGrupo"
                    }
                    rels[i] = rel
                }
            }
        } as Array<ArticuloRel>?

    private fun parseArticle(jResponse: JSONObject?): ArticuloBase? {
        // Returns null only when jResponse is null; otherwise the result is whatever
        // ArticuloBase.createArticle produced for the type.
        var article: ArticuloBase? = null
        jResponse?.let {
            var type: Int = it.optInt(TIPO_CONTENIDO)
            // Un artículo marcado como opinión se trata como tipo opinión (8)
            if (type == 1 && it.optBoolean(ES_OPINION)) {
                type = 8
            }

            article = ArticuloBase.createArticle(type).apply {
                // HubInfo is keyed on the created article's tipo, which for an opinion piece is
                // already the remapped 8.
                hubInfo = HubInfo(this.tipo)
                id = it.optInt(ID)

                libre = it.optInt(LIBRE, 0)
                // The default for libreReg is evaluated after libre is assigned on the previous
                // line, so isLibre reflects this response's libre value.
                libreReg = it.optInt(LIBRE_REG, if (isLibre) 1 else 0)

                cxSiteIndex = it.optInt(CX_SITEINDEX)
            }

            article?.let {
                // Dispatch uses the created object's tipo, not the raw JSON type. Types outside 1,
                // 2, 3, 7 and 8 are logged and still returned with only the common fields set.
                when (it.tipo) {
                    1 -> buildArticulo(it as Articulo, jResponse)
                    2 -> buildVideo(it as ArticuloVideo, jResponse)
                    3 -> buildGaleria(it as Galeria, jResponse)
                    7 -> buildArticuloWeb(it as ArticuloWeb?, jResponse)
                    8 -> buildArticuloOpinion(it as ArticuloOpinion?, jResponse)
                    else -> Log.e(TAG, "fillArticle: article type not supported ${it.tipo}")
                }
            }
        }

        return article
    }

    /**
     * Success means an article object was created, not that any type-specific fields were found.
     * The article is stored only when downloadData is non-null.
     */
    override fun parse(jResponse: JSONObject?, downloadData: MutableMap<String, Any>?): Boolean {
        val article = parseArticle(jResponse)

        article?.apply {
            downloadData?.set(KEY_ARTICLE, this)
        }

        return null != article
    }
}
