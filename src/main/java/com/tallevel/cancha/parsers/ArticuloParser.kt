/*
 * Turns a downloaded JSON feed into article model objects for the app, through the
 * JsonDownloader.JsonParser contract. The first two constructors set up list mode: parse fills the
 * supplied Infostats3, Header, AdConfig list and article list from top-level keys, then builds
 * each entry of "elementos" with buildArticle. The third constructor sets up single mode: parse
 * fills the one supplied article through fillArticleBase when the JSON has an "id". buildArticle
 * dispatches on tipoContenido to type-specific builders, and these call the attach* helpers;
 * extras and riel children recurse back into buildArticle. parse sets idGrupo, parentGrVideo and
 * header before it builds any element, because related URLs, video defaults and riel or Cxense
 * canonical URLs read that shared state.
 */
package com.tallevel.cancha.parsers

import android.content.Context

import com.tallevel.cancha.objects.Anuncio
import com.tallevel.cancha.objects.Articulo
import com.tallevel.cancha.objects.ArticuloBase
import com.tallevel.cancha.objects.ArticuloCxense
import com.tallevel.cancha.objects.ArticuloHeader
import com.tallevel.cancha.objects.ArticuloOpinion
import com.tallevel.cancha.objects.ArticuloRel
import com.tallevel.cancha.objects.ArticuloRiel
import com.tallevel.cancha.objects.ArticuloVideo
import com.tallevel.cancha.objects.ArticuloWeb
import com.tallevel.cancha.objects.Extras
import com.tallevel.cancha.objects.Foto
import com.tallevel.cancha.objects.Galeria
import com.tallevel.cancha.objects.GrVideo
import com.tallevel.cancha.objects.Header
import com.tallevel.cancha.objects.HubInfo
import com.tallevel.cancha.objects.IncludeRS
import com.tallevel.cancha.objects.Infostats3
import com.tallevel.cancha.objects.MediaElement
import com.tallevel.cancha.objects.VideoLight
import com.tallevel.cancha.utils.Utils
import com.tallevel.grdroid.ads.AdConfig
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.net.JsonDownloader
import com.tallevel.grdroid.utilerias.Utilities

import java.util.ArrayList

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ArticuloParser : JsonDownloader.JsonParser {
    /**
     * Used only to look up idGrupo through Utils.getIdGrupo at the start of each parse call.
     */
    private var context: Context
    /**
     * Target of single mode, filled in place by fillArticleBase; only the third constructor sets
     * it.
     */
    private var articulo: ArticuloBase? = null
    /**
     * Caller-supplied containers that parse writes into in list mode; in single mode they stay
     * null and parse's safe calls skip them.
     */
    private var infostats3: Infostats3? = null
    private var lstArticulos: MutableList<ArticuloBase>? = null
    private var header: Header? = null
    private var adConfigs: MutableList<AdConfig>? = null
    /**
     * Refreshed at every parse call and appended to each related article's URL by attachRelated.
     */
    private var idGrupo: String? = null
    /**
     * Built from the top-level "grvideo" object; buildArticleVideo takes missing per-element
     * grvideo values from it. It is not reset between parse calls on the same instance, so a later
     * feed without "grvideo" keeps the earlier values.
     */
    private var parentGrVideo: GrVideo? = null
    /**
     * Starts from the constructor argument and is overwritten by parse with the top-level program
     * id when "grvideo" is present.
     */
    private var idPortada = 0

    constructor(
        context: Context,
        infostats3: Infostats3?,
        lstArticulos: MutableList<ArticuloBase>?,
        header: Header?,
        adConfigs: MutableList<AdConfig>?
    ) {
        this.context = context
        // Null arguments are replaced with empty instances, so parse can add to and set them
        // without null checks.
        this.infostats3 = if (infostats3 != null) infostats3 else Infostats3()
        this.lstArticulos =
            (if (lstArticulos != null) lstArticulos else ArrayList<ArticuloBase>()) as MutableList<ArticuloBase>
        this.header = if (header != null) header else Header()
        this.adConfigs =
            if (adConfigs != null) adConfigs else ArrayList<AdConfig>()
    }

    constructor(
        context: Context,
        infostats3: Infostats3?,
        lstArticulos: MutableList<ArticuloBase>?,
        header: Header?,
        adConfigs: MutableList<AdConfig>?,
        idPortada: Int
    ) : this(context, infostats3, lstArticulos, header, adConfigs) {
        // The delegating constructor has already applied the null fallbacks before idPortada is
        // stored.
        this.idPortada = idPortada
    }

    /**
     * Single mode: the list fields stay null, so parse builds any "elementos" entries but stores
     * none of them, and it skips infostats, headers and ads.
     */
    constructor(context: Context, articulo: ArticuloBase?) {
        this.context = context
        this.articulo = articulo
    }

    /**
     * Reads the element's "c_anuncios" array; each entry gives one AdConfig taken from the first
     * object in its own "elementos". A missing or empty "elementos", or an entry that is not an
     * object, throws JSONException to the caller and drops the remaining helpers that caller would
     * run.
     */
    private fun attachAnuncios(art: ArticuloBase?, jObject: JSONObject) {
        val anuncios = jObject.optJSONArray(C_ANUNCIOS)
        if (anuncios != null) {
            val lstAnuncios: MutableList<AdConfig?> =
                ArrayList()
            for (i in 0 until anuncios.length()) {
                val jAnuncio = anuncios.getJSONObject(i)
                val elementos = jAnuncio.getJSONArray(ELEMENTOS)
                val anuncioElemento = elementos.getJSONObject(0)
                val anuncio = AdConfig()
                // An entry without "index" gets -1.
                anuncio.index = jAnuncio.optInt(INDEX, -1)
                anuncio.url = anuncioElemento.optString(URL)
                anuncio.tiempo = anuncioElemento.optInt(TIEMPO)
                anuncio.animacion = anuncioElemento.optInt(ANIMACION)
                anuncio.isCerrable = anuncioElemento.optBoolean(CERRABLE)
                anuncio.caducidad = anuncioElemento.optInt(TIEMPO_CERRADO)
                anuncio.adType = anuncioElemento.optInt(AD_TYPE, 0)
                val jAppnexus = anuncioElemento.optJSONObject(APPNEXUS)
                if (jAppnexus != null) {
                    // The three ad-unit ids are stored in compact, regular, big order (keys "c",
                    // "r", "b"); a missing key becomes the empty string.
                    val index = arrayOf(jAppnexus.optString(COMPACT), jAppnexus.optString(REGULAR), jAppnexus.optString(BIG))
                    anuncio.arrNexusIndex = index
                }

                lstAnuncios.add(anuncio)
            }
            // The article's ad list is replaced only when at least one entry was parsed, so an
            // empty array leaves the earlier value.
            if (!lstAnuncios.isEmpty()) {
                // The target must be an ArticuloOpinion or an Articulo; any other type fails the
                // cast.
                if (art is ArticuloOpinion) {
                    art.lstAnuncios = lstAnuncios as MutableList<AdConfig>?
                } else {
                    (art as Articulo).lstAnuncios = (lstAnuncios as MutableList<AdConfig>?)
                }
            }
        }
    }

    /**
     * Sets the mp3 fields only when an "audio" object exists; otherwise the article keeps its
     * current values.
     */
    private fun attachAudio(art: Articulo, jObject: JSONObject) {
        val audio = jObject.optJSONObject(AUDIO)
        if (audio != null) {
            art.mp3Url = audio.optString(MP3_URL)
            art.mp3SharePath = (audio.optString(SHARE_PATH))
        }
    }

    /**
     * Builds the "c_secundario" block: its "elementos" go through buildArticle, so each extra can
     * be any content type, and entries without tipoContenido (null results) are skipped. A missing
     * "elementos" array throws JSONException, and then no extras are attached.
     */
    private fun attachExtras(art: ArticuloBase, jObject: JSONObject) {
        val jExtras = jObject.optJSONObject(C_SECUNDARIO)
        if (jExtras != null) {
            val extras = Extras()
            extras.index = jExtras.optInt(INDEX)
            extras.titulo = jExtras.optString(TITULO)
            val jElementos = jExtras.getJSONArray(ELEMENTOS)
            val lstExtras: MutableList<ArticuloBase?> = ArrayList()
            for (i in 0 until jElementos.length()) {
                val jElemento = jElementos.optJSONObject(i)
                if (jElemento != null) {
                    val elemento: ArticuloBase? = buildArticle(jElemento)
                    if (elemento != null) lstExtras.add(elemento)
                }
            }
            // The Extras object is attached even when none of its elements could be built.
            extras.lstExtras = (lstExtras as MutableList<ArticuloBase>?)
            art.extras = extras
        }
    }

    /**
     * Collects embed entries from "includeRS"; an entry is kept only when it has an index of 0 or
     * more and an "html" string. For example, {"index":2,"html":...} is kept with a null domain,
     * while an entry with no "index" gets -1 and is dropped.
     */
    private fun attachIncludeRs(art: ArticuloBase?, jObject: JSONObject?) {
        if (art == null || jObject == null) return

        val lstIncludeRS: MutableList<IncludeRS> = ArrayList()
        // Without the array the method returns before any assignment, so the article keeps its
        // previous list.
        val jIncludes = jObject.optJSONArray(INCLUDE_RS) ?: return

        for (i in 0 until jIncludes.length()) {
            val include = jIncludes.optJSONObject(i)
            if (include != null) {
                val idx = include.optInt(INDEX, -1)
                val html = include.optString(HTML, null)
                val dominio = include.optString(DOMINIO, null)

                if (idx >= 0 && html != null) {
                    lstIncludeRS.add(IncludeRS(idx, html, dominio))
                }
            }
        }

        // Only a non-empty list replaces the article's list; same Articulo/ArticuloOpinion cast
        // rule as attachAnuncios.
        if (!lstIncludeRS.isEmpty()) {
            if (art is ArticuloOpinion) {
                art.lstIncludeRS = lstIncludeRS
            } else {
                (art as Articulo).lstIncludeRS = lstIncludeRS
            }
        }
    }

    /**
     * Builds the "c_principal" media list through buildMediaElement. Entries whose tipoContenido
     * is neither 2 nor 8 come back null and are still added here, whereas fillArticleBase leaves
     * them out. The list is assigned even when empty, as long as the array exists.
     */
    private fun attachPrime(art: ArticuloBase?, jObject: JSONObject) {
        val jPrimes = jObject.optJSONArray(C_PRINCIPAL) ?: return
        val lstPrime: MutableList<MediaElement?> = ArrayList()
        for (i in 0 until jPrimes.length()) {
            val jElemento = jPrimes.optJSONObject(i)
            if (jElemento != null) lstPrime.add(buildMediaElement(jElemento))
        }
        if (art is ArticuloOpinion) {
            art.prime = lstPrime as MutableList<MediaElement>?
        } else {
            (art as Articulo).prime = (lstPrime as MutableList<MediaElement>?)
        }
    }

    /**
     * Builds related-article summaries from the "relacionadas" array; an entry is kept only when
     * Utilities.isNullorEmpty rejects its sharePath.
     */
    private fun attachRelated(art: ArticuloBase, jObject: JSONObject) {
        val jRelacionadas = jObject.optJSONArray(RELACIONADAS) ?: return
        val lstRel: MutableList<ArticuloRel> = ArrayList()
        for (i in 0 until jRelacionadas.length()) {
            val jRelacionada = jRelacionadas.optJSONObject(i)
            if (jRelacionada != null) {
                val rel = ArticuloRel()
                rel.id = (jRelacionada.optInt(ID))
                rel.is3idfp = (jRelacionada.optString(IS3IDFP))
                rel.is3fechapub = (jRelacionada.optString(IS3FECHAPUB))
                rel.tipowss = (jRelacionada.optString(SHARE_PATH))
                rel.horaPub = (jRelacionada.optString(HORA_PUB))
                rel.urlNota = (jRelacionada.optString(URL_NOTA))
                rel.titulo = (jRelacionada.optString(TITULO))
                rel.resumen = (jRelacionada.optString(RESUMEN))
                rel.categoria = (jRelacionada.optString(CATEGORIA))
                rel.imagenUrl = (jRelacionada.optString(IMAGEN_URL))
                rel.totalComentarios = (jRelacionada.optString(TOTAL_COMENTARIOS, null))
                rel.it = (jRelacionada.optString(IT))
                if(! Utilities.isNullorEmpty(rel.tipowss)){
                    lstRel.add(rel)
                }
                // Audio is read from the enclosing article's object, not the related entry, so
                // every kept entry gets the same mp3 values. The entry was already added to the
                // list, but it is the same object, so these later writes still show.
                var jAudio = jObject.optJSONObject(AUDIO)
                if (jAudio != null) {
                    rel.mp3Url = (jAudio.optString(MP3_URL))
                    rel.mp3SharePath = (jAudio.optString(SHARE_PATH))
                }
                // Example: sharePath "deportes/nota" with idGrupo "7" gives "deportes/nota/7".
                rel.urlArticulo = (rel.tipowss + "/$idGrupo")
            }
        }
        // An empty result leaves the article's related array untouched.
        if (!lstRel.isEmpty()) {
            if (art is ArticuloOpinion) {
                art.articulosRelacionados = lstRel.toTypedArray<ArticuloRel>()
            } else {
                (art as Articulo?)?.articulosRelacionados = lstRel.toTypedArray<ArticuloRel>()
            }
        }
    }

    /**
     * Same per-entry rules as attachRelated, applied to the "elementos" of the "relacionadas2"
     * object. It differs in three ways: no urlArticulo is built, the container's "titulo" becomes
     * the article's riel title, and JSONException is caught and logged here instead of reaching
     * the caller.
     */
    private fun attachRelated2(art: ArticuloBase, jObject: JSONObject) {
        try {
            val jRelacionadas2 = jObject.optJSONObject(RELACIONADAS2) ?: return
            val jElmentos = jRelacionadas2.optJSONArray(ELEMENTOS)
            if (jElmentos != null) {
                val lstRel: MutableList<ArticuloRel> = ArrayList()
                for (i in 0 until jElmentos.length()) {
                    val jElemento = jElmentos.optJSONObject(i)
                    if (jElemento != null) {
                        val rel = ArticuloRel()
                        rel.id = (jElemento.optInt(ID))
                        rel.is3idfp = (jElemento.optString(IS3IDFP))
                        rel.is3fechapub = (jElemento.optString(IS3FECHAPUB))
                        rel.tipowss = (jElemento.optString(SHARE_PATH))
                        rel.horaPub = (jElemento.optString(HORA_PUB))
                        rel.urlNota = (jElemento.optString(URL_NOTA))
                        rel.titulo = (jElemento.optString(TITULO))
                        rel.resumen = (jElemento.optString(RESUMEN))
                        rel.categoria = (jElemento.optString(CATEGORIA))
                        rel.imagenUrl = (jElemento.optString(IMAGEN_URL))
                        rel.totalComentarios = (jElemento.optString(TOTAL_COMENTARIOS, null))
                        rel.it = (jElemento.optString(IT))

                        if(! Utilities.isNullorEmpty(rel.tipowss)){
                            lstRel.add(rel)
                        }

                        var jAudio = jObject.optJSONObject(AUDIO)
                        if (jAudio != null) {
                            rel.mp3Url = (jAudio.optString(MP3_URL))
                            rel.mp3SharePath = (jAudio.optString(SHARE_PATH))
                        }
                    }
                }
                // The riel title is set only together with a non-empty related list.
                if (!lstRel.isEmpty() == true) {
                    if (art is ArticuloOpinion) {
                        art.articulosRelacionados2 = lstRel.toTypedArray<ArticuloRel>()
                        art.tituloRiel = jRelacionadas2.optString(TITULO)
                    } else {
                        (art as Articulo?)?.articulosRelacionados2 = lstRel.toTypedArray<ArticuloRel>()
                        (art as Articulo?)?.tituloRiel = jRelacionadas2.optString(TITULO)
                    }
                }
            }
        } catch (ex: JSONException) {
            Log.e(TAG, "attachRelated2() JSONException " + ex.message)
        }
    }

    /**
     * Fills a plain article from its "contenido" object, then runs the attach helpers in a fixed
     * order. A JSONException from one helper, for example attachExtras with no "elementos", is
     * logged and skips every helper after it (for attachExtras, that means attachAnuncios).
     * Unknown content types also come through here via the dispatch fallback.
     */
    private fun buildArticle(a: Articulo, jContent: JSONObject) {
        try {
            // When the content has no tracking ids, the values the article already holds are kept
            // as the defaults.
            a.is3idfp = (jContent.optString(IS3IDFP, a.is3idfp))
            a.is3fechapub = (jContent.optString(IS3FECHAPUB, a.is3fechapub))

            a.tituloDetalle = (jContent.optString(TITULO, null as String?))
            a.autor = (jContent.optString(AUTOR, null as String?))
            a.ciudad = (jContent.optString(CIUDAD, null as String?))
            a.fechaHora = (jContent.optString(FECHA_HORA, null as String?))
            a.imagenUrlDetalle = (jContent.optString (IMAGEN_URL, null))
            a.tipowss = (jContent.optString(SHARE_PATH, null as String?))
            a.idProducto = (jContent.optInt(ID_PRODUCTO))
            a.tipoElemento = (jContent.optInt(TIPO_ELEMENTO))
            a.idPlaza = (jContent.optInt(ID_PLAZA))
            a.texto = jContent.optString(TEXTO, null)

            // Order matters only for failures: the helpers that can throw (attachExtras,
            // attachAnuncios) run last, so the earlier parts are already attached when one of them
            // fails.
            attachIncludeRs(a, jContent)
            attachAudio(a, jContent)
            attachRelated(a, jContent)
            attachRelated2(a, jContent)
            attachPrime(a, jContent)
            attachExtras(a, jContent)
            attachAnuncios(a, jContent)
        } catch (ex: JSONException) {
            Log.e(TAG, "buildArticle(): $ex")
        }
    }

    /**
     * Reads ad fields from the element itself, not from its "contenido". The object is marked as a
     * promo whenever the key "adType" is absent, and addData is true only for the value 1.
     * aspectoAlto defaults to 1.0.
     */
    private fun buildArticleAd(a: Anuncio, jObject: JSONObject) {
        a.url = jObject.optString(URL)
        a.aspectoAlto = (jObject.optDouble(ASPECTO_ALTO, 1.0))
        a.isPromo = !jObject.has(AD_TYPE)
        a.addData = (jObject.optInt(ADD_DATA) == 1)
        a.adType = (jObject.optInt(AD_TYPE, 0))
        val jAppnexus = jObject.optJSONObject(APPNEXUS)
        if (jAppnexus != null) {
            val index = arrayOf(jAppnexus.optString(COMPACT), jAppnexus.optString(REGULAR), jAppnexus.optString(BIG))
            a.arrNexusIndex = index
        }

    }

    /**
     * Builds the photo array from "contenido.fotos"; a missing "fotos" throws JSONException out of
     * buildArticle. The array is sized to the JSON length, and non-object entries leave null
     * slots, so photo positions match their JSON indexes.
     */
    private fun buildArticleGallery(a: Galeria, jObject: JSONObject) {
        var jContent = jObject.optJSONObject(CONTENIDO)
        if (jContent != null) {
            a.is3idfp = (jContent.optString(IS3IDFP))
            a.is3fechapub = (jContent.optString(IS3FECHAPUB))
            val jFotos = jContent.getJSONArray(FOTOS)
            val fotos = arrayOfNulls<Foto>(jFotos.length())
            for (i in 0 until jFotos.length()) {
                if (jFotos.optJSONObject(i) != null) {
                    val jFoto = jFotos.getJSONObject(i)
                    fotos[i] = buildFoto(jFoto)
                }
            }
            a.fotos = fotos
        }
    }

    /**
     * feedUrl comes from the element's "portadaOpinion"; every other field, including audio, comes
     * from "contenido". Missing strings become null and missing ints 0.
     */
    private fun buildArticleOpinion(a: ArticuloOpinion, jObject: JSONObject) {
        a.feedUrl = (jObject.optString(PORTADA_OPINION, null as String?))
        var jContent = jObject.optJSONObject(CONTENIDO)
        if (jContent != null) {
            a.is3idfp = (jContent.optString(IS3IDFP, null as String?))
            a.is3fechapub = (jContent.optString(IS3FECHAPUB, null as String?))
            a.tituloDetalle = (jContent.optString(TITULO, null as String?))
            a.autor = (jContent.optString(AUTOR, null as String?))
            a.ciudad = (jContent.optString(CIUDAD, null as String?))
            a.fechaHora = (jContent.optString(FECHA_HORA, null as String?))
            a.imagenUrlDetalle = (jContent.optString(IMAGEN_URL, null as String?))
            a.tipowss = (jContent.optString(SHARE_PATH, null as String?))
            a.idProducto = (jContent.optInt(ID_PRODUCTO, 0))
            a.tipoElemento = (jContent.optInt(TIPO_ELEMENTO, 0))
            a.idPlaza = (jContent.optInt(ID_PLAZA, 0))
            a.texto = jContent.optString(TEXTO, null)
            a.origen = (jContent.optString(PORIGEN, null as String?))
            var jAudio = jContent.optJSONObject(AUDIO)
            if (jAudio != null) {
                a.mp3Url = jAudio.optString(MP3_URL)
                a.mp3SharePath = (jAudio.optString(SHARE_PATH))
            }

            // attachIncludeRs cannot throw, so it sits outside the try. Inside the try, a failure
            // in attachAnuncios or attachExtras skips the related lists and the prime list.
            attachIncludeRs(a, jContent)
            try {
                attachAnuncios(a, jContent)
                attachExtras(a, jContent)
                attachRelated(a, jContent)
                attachRelated2(a, jContent)
                attachPrime(a, jContent)
            } catch (ex: JSONException) {
                Log.e(TAG, "buildArticleOpinion() " + ex.message)
            }
        }
    }

    /**
     * Builds a strip of child articles from "contenido.elementos" by recursing into buildArticle;
     * null results are skipped. A non-object item throws JSONException and abandons the rest of
     * the feed in parse.
     */
    private fun buildArticleRiel(a: ArticuloRiel, jObject: JSONObject) {
        val jGrVideo = jObject.optJSONObject(GR_VIDEO)
        if (jGrVideo != null) {
            a.grVideo = (buildGrVideo(jGrVideo))
        }
        var jContent = jObject.getJSONObject(CONTENIDO)
        var jFeed = jContent.optJSONArray(ELEMENTOS)
        if (jFeed != null) {
            val childs: MutableList<ArticuloBase?> = ArrayList()
            for (i in 0 until jFeed.length()) {
                val jFeedItem = jFeed.getJSONObject(i)
                val article: ArticuloBase? = buildArticle(jFeedItem)
                if (article != null) childs.add(article)
            }
            a.childs = (childs as MutableList<ArticuloBase>?)
        }
        // The canonical URL comes from the shared header that parse filled from top-level
        // "headers". In single mode that header is null, so the URL is null.
        a.widgetId = jContent.optString(WIDGET_ID, null)
        val cannonicalUrl = header?.urlCanonica
        a.cannonicalUrl = (cannonicalUrl)
    }

    /**
     * Reads video data from "contenido". The source-selection rules match buildVideoLight:
     * tipoVideo defaults to -1, so a video with no type also prefers "mp4Url". A missing "mp4Url"
     * keeps "videoURL".
     */
    private fun buildArticleVideo(a: ArticuloVideo, jObject: JSONObject) {
        val jContent = jObject.optJSONObject(CONTENIDO)
        if (jContent != null) {
            a.is3idfp = (jContent.optString(IS3IDFP))
            a.is3fechapub = (jContent.optString(IS3FECHAPUB))
            a.videoUrl = (jContent.optString(VIDEO_URL))
            a.providerIdVideo = (jContent.optString(PROVIDER_ID_VIDEO))
            a.discoverUrl = (jContent.optString(DISCOVER_URL))
            a.tipoVideo = (jContent.optInt(TIPO_VIDEO_2, -1))
            a.tipowss = (jContent.optString(SHARE_PATH))

            // Type 3 takes its provider id from idYoutube when present
            if (a.tipoVideo == 3 && jContent.has(IDYOUTUBE)) {
                a.providerIdVideo = (jContent.optString(IDYOUTUBE))
            }
            // Every type but 1 prefers the mp4 URL
            if (a.tipoVideo != 1) {
                a.videoUrl = (jContent.optString(MP4_URL, a.videoUrl))
            }

            // Only elements that have "contenido" reach this point, so a "grvideo" without content
            // is ignored.
            val jGrVideo = jObject.optJSONObject(GR_VIDEO)
            // Missing values fall back to the parent grvideo
            if (jGrVideo != null) {
                val grVideo = GrVideo()
                // Example: element grvideo {"idCanal":5} with a parent idPrograma of 12 gives
                // idCanal 5 and idPrograma 12. With no parent, the missing ints become 0 and the
                // missing strings null.
                grVideo.idCanal = (jGrVideo.optInt(ID_CANAL, if (parentGrVideo != null) parentGrVideo!!.idCanal else 0))
                grVideo.idPrograma = (jGrVideo.optInt(ID_PROGRAMA, if (parentGrVideo != null) parentGrVideo!!.idPrograma else 0))
                grVideo.idCategoriaPrograma = (jGrVideo.optInt(ID_CATEGORIA_PROGRAMA, if (parentGrVideo != null) parentGrVideo!!.idCategoriaPrograma else 0))
                grVideo.feedUrl = (jGrVideo.optString(FEED_URL, if (parentGrVideo != null) parentGrVideo!!.feedUrl else null))
                grVideo.nombre = (jGrVideo.optString(NOMBRE, if (parentGrVideo != null) parentGrVideo!!.nombre else null))
                a.grVideo = (grVideo)
            }
        }
    }

    /**
     * Receives the "contenido" object, so the tracking ids and the click URL ("sourceURL") are
     * read from the content level.
     */
    private fun buildArticleWeb(a: ArticuloWeb, jObject: JSONObject) {
        a.is3idfp = (jObject.optString(IS3IDFP))
        a.is3fechapub = (jObject.optString(IS3FECHAPUB))
        a.clickUrl = (jObject.optString(SOURCE_URL))
    }

    /**
     * Also used for type-8 media elements in prime lists. Only the string "1" under "modo" marks
     * the image as vertical; any other value or a missing key gives false.
     */
    private fun buildFoto(jFoto: JSONObject): Foto {
        val foto = Foto()
        foto.imageUrl = (jFoto.optString(IMAGEN_URL))
        foto.pie = (jFoto.optString(PIE))
        foto.tipowss = (jFoto.optString(SHARE_PATH))
        foto.isImgVertical = ("1" == jFoto.optString(MODO))
        foto.it = (jFoto.optString(IT))
        foto.ftVidFolio = (jFoto.optString(FT_VID_FOLIO))
        return foto
    }

    /**
     * Unlike buildArticleVideo, it has no parent fallback: missing ints become 0 and missing
     * strings null.
     */
    private fun buildGrVideo(jGrVideo: JSONObject): GrVideo {
        val grVideo = GrVideo()
        grVideo.idCanal = (jGrVideo.optInt(ID_CANAL))
        grVideo.feedUrl = (jGrVideo.optString(FEED_URL, null))
        grVideo.idPrograma = (jGrVideo.optInt(ID_PROGRAMA))
        grVideo.idCategoriaPrograma = (jGrVideo.optInt(ID_CATEGORIA_PROGRAMA))
        grVideo.nombre = (jGrVideo.optString(NOMBRE, null as String?))
        return grVideo
    }

    /**
     * The header's id is the program id of its "grvideo"; without that object the id keeps its
     * default. The image and canonical URLs come from the element's "headers" object.
     */
    private fun buildHeader(header: ArticuloHeader, jObject: JSONObject) {
        val jGrVideo = jObject.optJSONObject(GR_VIDEO)
        if (jGrVideo != null) {
            header.grVideo = (buildGrVideo(jGrVideo))
            header.id = (header.grVideo!!.idPrograma)
        }
        val jHeader = jObject.optJSONObject(HEADERS)
        if (jHeader != null) {
            header.headerUrl = (jHeader.optString(HEADER_URL))
            header.logoUrl = (jHeader.optString(LOGO_URL))
            header.urlCanonica = (jHeader.optString(URL_CANONICA))
        }
    }

    /**
     * Starts from the HubInfo defaults for the type and overrides only the layout keys that are
     * present. Style colors are read only when "layout" is also present; color and textColor
     * become null when absent, while borderColor keeps its default. On JSONException the partly
     * filled object is still returned, without the type-based styleId rule below.
     */
    private fun buildHubInfo(jObject: JSONObject, tipoArt: Int): HubInfo? {
        var hubInfo: HubInfo? = null
        try {
            hubInfo = HubInfo(tipoArt)
            if (jObject.has(LAYOUT)) {
                val jLayout = jObject.getJSONObject(LAYOUT)
                hubInfo.pos = (jLayout.optInt(POS, hubInfo.pos))
                hubInfo.posA = (jLayout.optInt(A, hubInfo.posA))
                hubInfo.posB = (jLayout.optInt(B, hubInfo.posB))
                hubInfo.posC = (jLayout.optInt(C, hubInfo.posC))
                hubInfo.posD = (jLayout.optInt(D, hubInfo.posD))
                hubInfo.sizeA = (jLayout.optInt(SIZE_A, hubInfo.sizeA))
                hubInfo.sizeB = (jLayout.optInt(SIZE_B, hubInfo.sizeB))
                hubInfo.sizeC = (jLayout.optInt(SIZE_C, hubInfo.sizeC))
                hubInfo.sizeD = (jLayout.optInt(SIZE_D, hubInfo.sizeD))
                hubInfo.styleId = (jLayout.optInt(ID, hubInfo.styleId))

                if (jObject.has(ESTILO)) {
                    val jEstilo = jObject.getJSONObject(ESTILO)
                    hubInfo.color = (jEstilo.optString(S_COLOR, null as String?))
                    hubInfo.textColor = (jEstilo.optString(S_TEXTCOLOR, null as String?))
                    hubInfo.borderColor = jEstilo.optString(S_BORDERCOLOR, hubInfo.borderColor)
                }
            }
            // Default style ids: ads always 150, riels 140 unless the layout set one
            when (tipoArt) {
                5 ->
                    hubInfo.styleId = 150
                6 -> {
                    if (hubInfo.styleId == 0) {
                        hubInfo.styleId = 140
                    }
                }
                else -> {}
            }
        } catch (ex: JSONException) {
            Log.e(TAG, "buildHubInfo(): $ex")
        }
        return hubInfo
    }

    /**
     * Maps tipoContenido 2 to a VideoLight and 8 to a Foto; any other value, including a missing
     * one (0), yields null.
     */
    private fun buildMediaElement(jMediaElement: JSONObject): MediaElement? {
        val elemento: MediaElement?
        var tipoFormato = jMediaElement.optInt(TIPO_CONTENIDO)
        when (tipoFormato) {
            2 ->                // video
                elemento = buildVideoLight(jMediaElement)
            8 ->                // foto
                elemento = buildFoto(jMediaElement)
            else ->
                elemento = null
        }
        return elemento
    }

    /**
     * Builds a lightweight video from the element itself. It follows the same type-3 "idYoutube"
     * and non-type-1 "mp4Url" rules as buildArticleVideo, but its grvideo has no parent fallback.
     */
    private fun buildVideoLight(jObject: JSONObject): VideoLight {
        val vl = VideoLight()
        vl.is3idfp = (jObject.optString(IS3IDFP))
        vl.is3fechapub = (jObject.optString(IS3FECHAPUB))
        vl.idVideo = (jObject.optInt(ID))
        vl.imageUrl = (jObject.optString(IMAGEN_URL))
        vl.titulo = (jObject.optString(TITULO))
        vl.categoria = (jObject.optString(CATEGORIA))
        vl.resumen = (jObject.optString(RESUMEN))
        vl.videoUrl = (jObject.optString(VIDEO_URL))
        vl.providerIdVideo = (jObject.optString(PROVIDER_ID_VIDEO))
        vl.discoverUrl = (jObject.optString(DISCOVER_URL))
        vl.tipoVideo = (jObject.optInt(TIPO_VIDEO_2, -1))
        vl.sharePath = (jObject.optString(SHARE_PATH))
        vl.urlCanonica = (jObject.optString(URL_CANONICA))
        vl.cxSiteIndex = (jObject.optInt(CX_SITEINDEX, 0))
        vl.it = (jObject.optString(IT))
        if (vl.tipoVideo == 3 && jObject.has(IDYOUTUBE)) {
            vl.providerIdVideo = (jObject.optString(IDYOUTUBE))
        }
        if (vl.tipoVideo != 1) {
            vl.videoUrl = (jObject.optString(MP4_URL, vl.videoUrl))
        }
        val jGrVideo = jObject.optJSONObject(GR_VIDEO)
        if (jGrVideo != null) vl.grVideo = (buildGrVideo(jGrVideo))
        return vl
    }

    /**
     * Single-mode filler. It requires a non-null article; a null one throws NullPointerException,
     * which parse does not catch. Types 1 and 8 read their detail fields from the top level
     * instead of "contenido", while galleries and videos read from "contenido" with getJSONObject,
     * so a missing block makes parse return false.
     */
    private fun fillArticleBase(a: ArticuloBase?, jObject: JSONObject) {
        a!!.hubInfo = (buildHubInfo(jObject, a.tipo))
        a.id = (jObject.optInt(ID))
        a.imagenUrl = (jObject.optString(IMAGEN_URL, null as String?))
        a.titulo = jObject.optString(TITULO, null as String?)
        a.categoria = (jObject.optString(CATEGORIA, null as String?))
        a.resumen = jObject.optString(RESUMEN, null as String?)
        a.fechaPub = (jObject.optString(FECHA_PUB, null as String?))

        a.urlCanonica = (jObject.optString(URL_CANONICA, null as String?))
        a.cxSiteIndex = (jObject.optInt(CX_SITEINDEX, 0))
        a.tipoFormato = (jObject.optString(TIPO_FORMATO, null as String?))
        a.totalComentarios = (jObject.optString(TOTAL_COMENTARIOS, null as String?))
        a.totalFotogalerias = (jObject.optInt(TOTAL_FOTOGALERIAS, 0))
        a.totalVideos = (jObject.optInt(TOTAL_VIDEOS, 0))
        a.is3idfp = (jObject.optString(IS3IDFP, null as String?))
        a.is3fechapub = (jObject.optString(IS3FECHAPUB, null as String?))
        a.tipowss = (jObject.optString(SHARE_PATH, null as String?))
        // Branches on the type the article was created with; the JSON's tipoContenido is not
        // consulted here.
        when (a.tipo) {
            1 -> {
                val aa = a as Articulo
                aa.tituloDetalle = (jObject.optString(TITULO))
                aa.autor = (jObject.optString(AUTOR))
                aa.ciudad = (jObject.optString(CIUDAD))
                aa.fechaHora = (jObject.optString(FECHA_HORA))
                aa.idProducto = (jObject.optInt(ID_PRODUCTO))
                aa.tipoElemento = (jObject.optInt(TIPO_ELEMENTO))
                aa.idPlaza = (jObject.optInt(ID_PLAZA))
                aa.texto = jObject.optString(TEXTO)
                if (jObject.has(AUDIO)) {
                    val audio = jObject.getJSONObject(AUDIO)
                    aa.mp3Url = audio.optString(MP3_URL)
                    aa.mp3SharePath = (audio.optString(SHARE_PATH))
                }
                // Unlike attachPrime, entries that are not objects throw JSONException, and
                // unsupported media types are dropped.
                if (jObject.has(C_PRINCIPAL)) {
                    val primeEls: MutableList<MediaElement?> = ArrayList()
                    val jPrime = jObject.getJSONArray(C_PRINCIPAL)
                    for (i in 0 until jPrime.length()) {
                        val mediaElem = jPrime.getJSONObject(i)
                        val elem: MediaElement? = buildMediaElement(mediaElem)
                        if (elem != null) primeEls.add(elem)
                    }
                    aa.prime = (primeEls as MutableList<MediaElement>?)
                }
                // Type 1 gets both related lists and embeds; type 8 below gets no second related
                // list.
                attachRelated(aa, jObject)
                attachRelated2(aa, jObject)
                attachIncludeRs(aa, jObject)
            }
            3 -> {
                val gal = a as Galeria
                val jContent = jObject.getJSONObject(CONTENIDO)
                gal.is3idfp = (jContent.optString(IS3IDFP))
                gal.is3fechapub = (jContent.optString(IS3FECHAPUB))
                gal.urlCanonica = (jContent.optString(URL_CANONICA))
                // Every "fotos" entry must be an object here; one that is not throws, whereas
                // buildArticleGallery leaves a null slot.
                val jFotos = jContent.getJSONArray(FOTOS)
                val phos = arrayOfNulls<Foto>(jFotos.length())
                for (i in 0 until jFotos.length()) {
                    val jFoto = jFotos.getJSONObject(i)
                    phos[i] = buildFoto(jFoto)
                }
                gal.fotos = phos
            }
            2 -> {
                val video = a as ArticuloVideo
                val vContent = jObject.getJSONObject(CONTENIDO)
                video.videoUrl = (vContent.optString(VIDEO_URL))
                video.providerIdVideo = (vContent.optString(PROVIDER_ID_VIDEO))
                video.discoverUrl = (vContent.optString(DISCOVER_URL))
                video.tipoVideo = (vContent.optInt(TIPO_VIDEO_2, -1))
                video.urlCanonica = (vContent.optString(URL_CANONICA))

                // Same provider-id and mp4 preference rules as buildArticleVideo.
                if (video.tipoVideo == 3 && vContent.has(IDYOUTUBE)) {
                    video.providerIdVideo = (vContent.optString(IDYOUTUBE))
                }
                if (video.tipoVideo != 1) {
                    video.videoUrl = (vContent.optString(MP4_URL, video.videoUrl))
                }
            }
            8 -> {
                val ao = a as ArticuloOpinion
                ao.tituloDetalle = (jObject.optString(TITULO))
                ao.autor = (jObject.optString(AUTOR))
                ao.ciudad = (jObject.optString(CIUDAD))
                ao.fechaHora = (jObject.optString(FECHA_HORA))
                ao.idProducto = (jObject.optInt(ID_PRODUCTO))
                ao.tipoElemento = (jObject.optInt(TIPO_ELEMENTO))
                ao.idPlaza = (jObject.optInt(ID_PLAZA))
                ao.texto = jObject.optString(TEXTO)
                ao.urlCanonica = (jObject.optString(URL_CANONICA))
                if (jObject.has(AUDIO)) {
                    val audio = jObject.getJSONObject(AUDIO)
                    ao.mp3Url = audio.optString(MP3_URL)
                    ao.mp3SharePath = (audio.optString(SHARE_PATH))
                }
                if (jObject.has(C_PRINCIPAL)) {
                    val prime: MutableList<MediaElement?> = ArrayList()
                    val jPrime = jObject.getJSONArray(C_PRINCIPAL)
                    for (i in 0 until jPrime.length()) {
                        val jElemento = jPrime.getJSONObject(i)
                        val elem: MediaElement? = buildMediaElement(jElemento)
                        if (elem != null) prime.add(elem)
                    }
                    ao.prime = (prime as MutableList<MediaElement>)
                }
                attachRelated(ao, jObject)
                attachIncludeRs(ao, jObject)
            }
            else -> Log.e(TAG, "fillArticle: article type not supported " + a.tipo)
        }
    }

    /**
     * Returns false only when a JSONException escapes; a null JSON returns true with nothing
     * changed. Sections run in order: infostats, ads, parent grvideo, headers, elements, then the
     * single article. Everything written before an exception stays written, including articles
     * already added to the caller's list.
     */
    override fun parse(json: JSONObject?, downloadData: MutableMap<String, Any>?): Boolean {
        idGrupo = Utils.getIdGrupo(context)
        var success: Boolean
        try {
            success = true
            // In single mode infostats3 is null, so the safe calls drop these values.
            if (json != null && json.has(INFOSTATS)) {
                val jInfostats = json.getJSONObject(INFOSTATS)
                infostats3?.idMod =(jInfostats.optString(IS3IDMOD))
                infostats3?.idFp = (jInfostats.optString(IS3IDFP))
                infostats3?.fechaPub = (jInfostats.optString(IS3FECHAPUB))
            }
            if (json != null && json.has(ANUNCIOS)) {
                val jAnuncios = json.optJSONArray(ANUNCIOS)
                // Each entry must be an object, or getJSONObject throws and ends the parse. Ads
                // are appended to the caller's list, which is never cleared.
                if (jAnuncios != null) for (i in 0 until jAnuncios.length()) {
                    val jAnuncio = jAnuncios.getJSONObject(i)
                    val confAd = AdConfig()
                    // Index 0, 1 and 2 hold the compact, regular and big values, both for the unit
                    // ids and for the top paddings; paddings default to 0.
                    val nexusIndex = arrayOfNulls<String>(3)
                    val paddings = IntArray(3)
                    confAd.posicion = (jAnuncio.optString(TIPO_ANUNCIO))
                    confAd.adType = (jAnuncio.optInt(AD_TYPE, 0))
                    val jAppnexus = jAnuncio.optJSONObject(APPNEXUS)
                    if (jAppnexus != null) {
                        nexusIndex[0] = jAppnexus.optString(COMPACT)
                        nexusIndex[1] = jAppnexus.optString(REGULAR)
                        nexusIndex[2] = jAppnexus.optString(BIG)
                        paddings[0] = jAppnexus.optInt(TOP_COMPACT, 0)
                        paddings[1] = jAppnexus.optInt(TOP_REGULAR, 0)
                        paddings[2] = jAppnexus.optInt(TOP_BIG, 0)
                        // Both arrays are attached only when "appnexus" exists; otherwise the
                        // config keeps its defaults.
                        confAd.arrNexusIndex = nexusIndex
                        confAd.arrTopPadding = paddings
                    }
                    adConfigs?.add(confAd)
                }
            }
            // Read before "elementos" because buildArticleVideo takes missing grvideo values from
            // it.
            if (json != null && json.has(GR_VIDEO)) {
                parentGrVideo = GrVideo()
                val jGrVideo = json.getJSONObject(GR_VIDEO)
                parentGrVideo!!.idCategoriaPrograma = (jGrVideo.optInt(ID_CATEGORIA_PROGRAMA))
                parentGrVideo!!.idPrograma = (jGrVideo.optInt(ID_PROGRAMA))
                parentGrVideo!!.nombre = (jGrVideo.optString(NOMBRE))
                parentGrVideo!!.idCanal = (jGrVideo.optInt(ID_CANAL))
                parentGrVideo!!.feedUrl = (jGrVideo.optString(FEED_URL))
                // The program id replaces any idPortada given to the constructor.
                idPortada = parentGrVideo!!.idPrograma
            }
            // Read before "elementos" because buildArticleRiel and Cxense elements copy
            // header.urlCanonica.
            if (json != null && json.has(HEADERS)) {
                val jHead = json.getJSONObject(HEADERS)
                header?.name = (jHead.optString(NOMBRE))
                header?.description = (jHead.optString(DESCRIPCION))
                header?.bkgUrl = (jHead.optString(HEADER_URL))
                header?.logoUrl = (jHead.optString(LOGO_URL))
                header?.urlCanonica = (jHead.optString(URL_CANONICA))
                header?.style = (jHead.optString(ESTILO))
            }

            // An element without tipoContenido, or of a type createArticle does not support, is
            // skipped. A JSONException thrown while building one element ends the loop, and parse
            // returns false.
            if (json != null && json.has(ELEMENTOS)) {
                val jArticulos = json.getJSONArray(ELEMENTOS)
                val len = jArticulos.length()
                for (i in 0 until len) {
                    val jArt = jArticulos.getJSONObject(i)
                    val article: ArticuloBase? = buildArticle(jArt)
                    if (article != null) lstArticulos?.add(article)
                }
            }
            // Single mode: fillArticleBase runs only when the top-level JSON has "id". In list
            // mode articulo is null, so a feed with "id" there would fail its null assertion.
            if (json != null && json.has(ID)) fillArticleBase(articulo, json)
        } catch (ex: JSONException) {
            Log.e(TAG, "parse() " + ex.message)
            success = false
        }
        return success
    }

    /**
     * Central dispatcher: it resolves the effective type, creates the instance through
     * ArticuloBase.createArticle, fills the fields common to all types, then hands off to the type
     * builder. JSONExceptions from getInt or from the builders are not caught here and propagate
     * to the caller.
     */
    private fun buildArticle(jObject: JSONObject?): ArticuloBase? {
        var article: ArticuloBase? = null
        if (jObject != null && jObject.has(TIPO_CONTENIDO)) {
            var tipoArticulo: Int
            // A non-numeric tipoContenido throws JSONException.
            tipoArticulo = jObject.getInt(TIPO_CONTENIDO)
            // Opinion pieces are built as type 8
            if (jObject.has(ES_OPINION) && jObject.getInt(ES_OPINION) == 1) {
                tipoArticulo = 8
            }
            // A web element with a widgetId is built as a Cxense element (type 101)
            if (tipoArticulo == 7 && jObject.optJSONObject(CONTENIDO)?.has(WIDGET_ID) == true) {
                Log.w(TAG, "[Cxense] replacing contenttype $tipoArticulo")
                tipoArticulo = 101
            }
            // When createArticle returns null for an unsupported type, the method returns null
            // without logging.
            article = ArticuloBase.createArticle(tipoArticulo)
            if (article != null) {
                article.hubInfo = (buildHubInfo(jObject, article.tipo))
                article.id = (jObject.optInt(ID))

                article.libre = (jObject.optInt(LIBRE))
                // Example: with no "libreReg" key, an article whose isLibre is true gets 1 and all
                // others get 0.
                article.libreReg = (jObject.optInt(LIBRE_REG, if (article.isLibre) 1 else 0))
                article.imagenUrl = (jObject.optString(IMAGEN_URL, null as String?))
                article.titulo  = (jObject.optString(TITULO, null as String?))

                article.categoria = (jObject.optString(CATEGORIA, null as String?))
                article.resumen = jObject.optString(RESUMEN, null as String?)
                article.fechaPub = (jObject.optString(FECHA_PUB, null as String?))
                article.urlCanonica = (jObject.optString(URL_CANONICA, null as String?))
                article.cxSiteIndex = (jObject.optInt(CX_SITEINDEX, 0))
                article.it = (jObject.optString(IT, null as String?))
                article.tipoFormato = (jObject.optString(TIPO_FORMATO, null as String?))
                article.totalComentarios = (jObject.optString(TOTAL_COMENTARIOS, null as String?))
                article.totalVideos = (jObject.optInt(TOTAL_VIDEOS))
                article.totalFotogalerias = (jObject.optInt(TOTAL_FOTOGALERIAS))
                // Without "contenido", only the common fields above are set, even for galleries,
                // ads and riels. Some builders take the whole element and others only the content
                // object.
                if (jObject.has(CONTENIDO)) {
                    val jContent = jObject.getJSONObject(CONTENIDO)
                    when (article.tipo) {
                        1 -> {
                            buildArticle(article as Articulo, jContent)
                            article.widgetId = jContent.optString(WIDGET_ID, null)
                        }
                        101 -> {
                            val cx = article as ArticuloCxense
                            cx.widgetId = jContent.optString(WIDGET_ID, null)
                            cx.urlCanonica = header?.urlCanonica
                            // Cxense elements get style 40, replacing whatever buildHubInfo chose.
                            if (cx.hubInfo != null) cx.hubInfo?.styleId = 40
                        }
                        // These types take nothing from the content
                        4, 106 -> {}
                        3 -> buildArticleGallery(article as Galeria, jObject)
                        2 -> buildArticleVideo(article as ArticuloVideo, jObject)
                        8 -> {
                            buildArticleOpinion(article as ArticuloOpinion, jObject)
                            article.widgetId = jContent.optString(WIDGET_ID, null)
                        }
                        7 -> buildArticleWeb(article as ArticuloWeb, jContent)
                        6 -> buildArticleRiel(article as ArticuloRiel, jObject)
                        5 -> buildArticleAd(article as Anuncio, jObject)
                        9 -> buildHeader(article as ArticuloHeader, jObject)
                        else -> buildArticle(article as Articulo, jContent)
                    }
                }
            }
            return article
        }
        // Reached only for a null object or one without "tipoContenido".
        Log.e(TAG, "buildArticle() Elemento sin tipoContenido definido! ")
        return null
    }

    /**
     * JSON key names read by the parser; TITULO and TITULO_RIEL name the same key.
     */
    companion object {
        private val TAG = ArticuloParser::class.java.simpleName
        private const val INFOSTATS = "infostats"
        private const val ANUNCIOS = "anuncios"
        private const val INDEX = "index"
        private const val ELEMENTOS = "elementos"
        private const val IT = "it"
        private const val ID = "id"
        private const val HTML = "html"
        private const val DOMINIO = "dominio"
        private const val INCLUDE_RS = "includeRS"
        private const val RELACIONADAS2 = "relacionadas2"
        private const val FECHA_PUB = "fechaPublicacion"
        private const val AUTOR = "autor"
        private const val CIUDAD = "ciudad"
        private const val FECHA_HORA = "fechaHora"
        private const val ID_PRODUCTO = "idProducto"
        private const val TIPO_ELEMENTO = "tipoElemento"
        private const val PORIGEN = "origen"
        private const val ID_PLAZA = "idPlaza"
        private const val TEXTO = "texto"
        private const val FOTOS = "fotos"
        private const val MODO = "modo"
        private const val FT_VID_FOLIO = "ftVidFolio"
        private const val VIDEO_URL = "videoURL"
        private const val GR_VIDEO = "grvideo"
        private const val TIPO_VIDEO_2 = "tipoVideo2"
        private const val NOMBRE = "nombre"
        private const val HEADER_URL = "headerUrl"
        private const val LOGO_URL = "logoUrl"
        private const val URL_CANONICA = "urlc"
        private const val ESTILO = "estilo"
        private const val CX_SITEINDEX = "siteIndex"
        private const val TIPO_FORMATO = "tipoFormato"
        private const val TOTAL_COMENTARIOS = "totalComentarios"
        private const val TOTAL_FOTOGALERIAS = "totalFotogalerias"
        private const val TOTAL_VIDEOS = "totalVideos"
        private const val CONTENIDO = "contenido"
        private const val URL_NOTA = "urlNota"
        private const val RESUMEN = "resumen"
        private const val HORA_PUB = "horaPub"
        private const val RELACIONADAS = "relacionadas"
        private const val IS3IDMOD = "is3idmod"
        private const val IS3IDFP = "is3idfp"
        private const val IS3FECHAPUB = "is3fechapub"
        private const val ADD_DATA = "addData"
        private const val URL = "url"
        private const val TIEMPO = "tiempo"
        private const val ANIMACION = "animacion"
        private const val CERRABLE = "cerrable"
        private const val TIEMPO_CERRADO = "tiempocerrado"
        private const val APPNEXUS = "appnexus"
        /**
         * These three keys fill positions 0, 1 and 2 of the ad-unit id arrays.
         */
        private const val COMPACT = "c"
        private const val REGULAR = "r"
        private const val BIG = "b"
        private const val ASPECTO_ALTO = "aspectoAlto"
        private const val PROVIDER_ID_VIDEO = "providerIdVideo"
        private const val IDYOUTUBE = "idYoutube"
        private const val MP4_URL = "mp4Url"
        private const val AUDIO = "audio"
        private const val MP3_URL = "mp3URL"
        private const val AD_TYPE = "adType"
        private const val SHARE_PATH = "sharePath"
        private const val TITULO = "titulo"
        private const val TITULO_RIEL = "titulo"
        private const val DESCRIPCION = "descripcion"
        private const val HEADERS = "headers"
        private const val CATEGORIA = "categoria"
        private const val ID_CANAL = "idCanal"
        private const val FEED_URL = "feedURL"
        private const val IMAGEN_URL = "imagenURL"
        private const val ID_PROGRAMA = "idPrograma"
        private const val ID_CATEGORIA_PROGRAMA = "idCategoriaPrograma"
        private const val PIE = "pie"
        private const val LAYOUT = "layout"
        private const val POS = "pos"
        private const val SIZE_A = "sizeA"
        private const val SIZE_B = "sizeB"
        private const val SIZE_C = "sizeC"
        private const val SIZE_D = "sizeD"
        /**
         * Layout position keys read by buildHubInfo, paired with the size keys above.
         */
        private const val A = "A"
        private const val B = "B"
        private const val C = "C"
        private const val D = "D"
        private const val S_COLOR = "color"
        private const val S_TEXTCOLOR = "textColor"
        private const val PORTADA_OPINION = "portadaOpinion"
        private const val TIPO_CONTENIDO = "tipoContenido"
        private const val ES_OPINION = "esOpinion"
        private const val TIPO_ANUNCIO = "tipoanuncio"
        private const val S_BORDERCOLOR = "borderColor"
        private const val DISCOVER_URL = "discoverURL"
        private const val SOURCE_URL = "sourceURL"
        private const val LIBRE = "libre"
        private const val LIBRE_REG = "libreReg"
        private const val WIDGET_ID = "widgetId"
        private const val C_PRINCIPAL = "c_principal"
        private const val C_SECUNDARIO = "c_secundario"
        private const val C_ANUNCIOS = "c_anuncios"
        /**
         * Top padding keys, in the same compact, regular, big order as the unit ids.
         */
        private const val TOP_COMPACT = "topc"
        private const val TOP_REGULAR = "topr"
        private const val TOP_BIG = "topb"
    }
}
