/*
 * Builds Video objects from search results, adding one to the list each time an r element closes,
 * and appends totalregistros text to a caller's StringBuilder. Most fields are set on the current
 * video as their elements close. Provider and path values wait in fields until r closes, where
 * they decide tipoVideo and urlVideo. endDocument drops the list and video references, so a later
 * parse with the same instance adds no videos.
 */
package com.tallevel.grdroid.parsers

import com.tallevel.grdroid.media.Video
import com.tallevel.grdroid.utilerias.Utilities
import org.xml.sax.Attributes

class BusquedaTVContentHandler
    (
        aData: MutableList<Video?>?,
        aTotal: StringBuilder?
) : ContentHandlerBaseImpl() {

    private var data: MutableList<Video?>? = aData ?: ArrayList()
    // Each totalregistros element appends to this builder, so text already in the caller's builder
    // stays in front of it.
    private val total = aTotal ?: StringBuilder()
    // These four values are held here because they are only combined once r closes, and they are
    // reset after each item.
    private var proveedor2: String? = null
    private var proveedor: String? = null
    private var pathOriginal: String? = null
    private var pathMedio: String? = null
    private var video: Video? = null

    companion object {
        private const val TAG_TOTAL = "totalregistros"
        private const val T_MAIN = "r"
        private const val TAG_PLAYER_MEDIO = "PlayerMedio"
        private const val TAG_PLAYER_MEDIO_CORTO = "PlayerMedioCorto"
        private const val TAG_TITULO = "Titulo"
        private const val TAG_RESUMEN = "Resumen"
        private const val TAG_TIPOWSS = "tipowss"
        private const val TAG_ID_CANAL = "IdCanal"
        private const val TAG_ID_MEDIO = "IdMedio"
        private const val TAG_URL_MARCA = "urlmarca"
        private const val TAG_PROGRAMA = "Programa"
        private const val TAG_ID_EXTERNO = "IdExterno"
        private const val URL_CANONICA = "urlc"
        private const val TAG_CANAL = "Canal"
        private const val TAG_FECHA = "Fecha"
        private const val TAG_LIBRE = "Libre"
        private const val TAG_DISCOVER = "Discover"
        private const val TAG_PATH_ORIGINAL = "PathOriginal"
        private const val TAG_IS3FECHAPUB = "is3fechapub"
        private const val TAG_NOMBRE_MARCA = "nombremarca"
        private const val TAG_PATH_FOTO = "PathFoto"
        private const val TAG_PROVEEDOR = "Proveedor"
        private const val TAG_ID_PROGRAMA = "IdPrograma"
        private const val TAG_PATH_MEDIO = "PathMedio"
        private const val TAG_IS3IDFP = "is3idfp"
        private const val TAG_PROVEEDOR2 = "Proveedor2"
    }

    init {
        // Each video starts free until a Libre element passes its text to setLibre.
        video = Video().apply { isLibre = true }
    }

    override fun startElement(uri: String, localName: String, qName: String, atts: Attributes) {
        sb.delete(0, sb.length)
    }

    override fun endElement(uri: String, localNmae: String, qName: String) {
        // The r check ignores case, but setValue matches tags exactly.
        if (localNmae.equals(T_MAIN, true))
        {
            // For example, tipoVideo 2 with PathOriginal set plays PathOriginal, while tipoVideo 1
            // or an empty PathOriginal uses PathMedio.
            video?.apply {
                // The number from Proveedor2 is tried first, and Proveedor's number, or -1, is
                // passed to Utilities.coarseInt as the fallback.
                tipoVideo = Utilities.coarseInt(proveedor2, Utilities.coarseInt(proveedor, -1))
                // Video type 1 always plays from the medium path
                urlVideo = if (!Utilities.isNullorEmpty(pathOriginal) && tipoVideo != 1) pathOriginal else pathMedio
            }
            data?.add(video)

            // Without these resets, an item missing Proveedor or a path would reuse the previous
            // item's value.
            video = Video().apply { isLibre = true }
            pathOriginal = null
            pathMedio = null
            proveedor2 = null
            proveedor = null
        } else {
            val value = sb.toString()
            setValue(localNmae, value)
        }
    }

    override fun endDocument() {
        super.endDocument()
        data = null
        video = null
    }

    private fun setValue(tag: String, value: String) {
        when (tag) {
            // PlayerMedio and PlayerMedioCorto both set urlCompartir, so whichever closes last
            // wins.
            TAG_PLAYER_MEDIO -> video?.urlCompartir = value
            TAG_PLAYER_MEDIO_CORTO -> video?.urlCompartir = value
            TAG_TITULO -> video?.titulo = value
            TAG_RESUMEN -> video?.resumen = value
            TAG_TIPOWSS -> video?.tipowss = value
            TAG_TOTAL -> total.append(value)
            TAG_ID_CANAL -> video?.idCanal = value
            TAG_ID_MEDIO -> video?.idVideo = Utilities.coarseInt(value, 0)
            // urlmarca and Fecha are matched here but stored nowhere.
            TAG_URL_MARCA -> return
            // Programa and nombremarca both fill programa, so the later one wins.
            TAG_PROGRAMA, TAG_NOMBRE_MARCA -> video?.programa = value
            TAG_ID_EXTERNO -> video?.providerIdVideo = value
            URL_CANONICA -> video?.urlCanonica = value
            TAG_CANAL -> video?.canal = value
            TAG_FECHA -> return
            TAG_LIBRE -> video?.setLibre(value)
            TAG_DISCOVER -> video?.urlDiscover = value
            TAG_PATH_ORIGINAL -> pathOriginal = value
            TAG_IS3FECHAPUB -> video?.is3fechapub = value
            TAG_PATH_FOTO -> video?.urlImagen = value
            TAG_PROVEEDOR -> proveedor = value
            TAG_ID_PROGRAMA -> video?.idPrograma = value
            TAG_PATH_MEDIO -> pathMedio = value
            TAG_IS3IDFP -> video?.is3idfp = value
            TAG_PROVEEDOR2 -> proveedor2 = value
        }
    }
}
