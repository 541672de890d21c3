/*
 * SAX handler that turns each r element of an XML feed into a Video and appends it to the list
 * given to the constructor. startElement clears the text buffer, and endElement copies the
 * buffered text of each closing child tag into the current Video or into auxiliary fields. When an
 * r element closes, its video type and URL are resolved from those fields, the Video is added, and
 * a fresh one is started. endDocument drops both references, so the parsed videos stay reachable
 * only through the caller's container.
 */
package com.tallevel.grdroid.media

import com.tallevel.grdroid.parsers.ContentHandlerBaseImpl
import com.tallevel.grdroid.utilerias.Utilities

import org.xml.sax.Attributes

/**
 * [ContentHandlerBaseImpl] para definir el objeto [Video] cuando se
 * lee el XML para administ&aacute;rlo.
 *
 * @property data lista de videos contenida en el XML.
 * @property video objeto de video administrado actualmente en construcci&oacute;n;
 */
internal class DiscoverContentHandler(container: MutableList<Video?>?) : ContentHandlerBaseImpl() {

    /**
     * When the constructor receives a list, videos are added to that same list.
     */
    private var data: MutableList<Video?>? = null
    private var video: Video? = null

    // Campos auxiliares para determinar la url y el tipo del video
    private var pathOriginal: String? = null
    /**
     * The paths are held here instead of in the Video because which one becomes urlVideo depends
     * on the provider, and that is known only when the record closes.
     */
    private var pathMedio: String? = null
    /**
     * Raw provider codes. In endElement, the integer read from Proveedor, with default -1, serves
     * as the default when reading Proveedor2.
     */
    private var proveedor:String? = null
    private var proveedor2:String? = null

    init {
        data = if (container == null) ArrayList() else container
        video = Video()
    }

    override fun endDocument() {
        super.endDocument()
        // After this the handler holds no list or Video, so it cannot collect another document.
        data = null
        video = null
    }

    override fun endElement(uri: String, localNmae: String, qName: String) {
        if (localNmae.equals(TAG_MAIN, ignoreCase = true)) {
            video?.tipoVideo = Utilities.coarseInt(proveedor2, Utilities.coarseInt(proveedor, -1))
            // Example: tipoVideo 1 with PathOriginal "a.mp4" and PathMedio "b" gives "b";
            // tipoVideo 0 with the same paths gives "a.mp4"; a null or empty PathOriginal gives
            // PathMedio for any type.
            video?.urlVideo = if(Utilities.isNullorEmpty(pathOriginal)|| video!!.tipoVideo == 1) pathMedio else pathOriginal

            data?.add(video)
            video = Video()
            // Reinicia los campos auxiliares
            pathOriginal = null
            pathMedio = null
            proveedor2 = null
            proveedor = null
        }
        else{
            // Every other closing tag stores the buffered text; if there is no buffer, an empty
            // string is stored.
            setValue(localNmae, sb?.toString() ?: "")
        }
    }

    override fun startElement(uri: String, localName: String, qName: String, atts: Attributes) {
        // Clearing at each start tag means endElement sees only the text gathered since the latest
        // opening tag.
        if (sb != null)
            sb!!.delete(0, sb!!.length)
    }

    private fun setValue(tag: String, value: String) {
        // These tag names match case-sensitively, unlike the r check, and unknown tags are
        // ignored. IdMedio and siteIndex are read as integers with default 0. suscribeteMailTv
        // disables the newsletter only for the exact value "1".
        when (tag) {
            TAG_TITULO -> video?.titulo = value
            TAG_RESUMEN -> video?.resumen = value
            TAG_PATH_FOTO -> video?.urlImagen = value
            TAG_PATH_ORIGINAL -> pathOriginal = value
            TAG_PATH_MEDIO -> pathMedio = value
            TAG_ID_CANAL -> video?.idCanal = value
            TAG_ID_PROGRAMA -> video?.idPrograma = value
            TAG_PROGRAMA -> video?.programa = value
            TAG_TIPOWSS -> video?.tipowss = value
            TAG_IS3FECHAPUB -> video?.is3fechapub = value
            TAG_IS3IDFP -> video?.is3idfp = value
            TAG_URL_CANONICA -> video?.urlCanonica = value
            TAG_CANAL -> video?.canal = value
            TAG_ID_MEDIO -> video?.idVideo = Utilities.coarseInt(value, 0)
            TAG_CXSITE_INDEX -> video?.cxSiteIndex = Utilities.coarseInt(value, 0)
            TAG_ID_EXTERNO -> video?.providerIdVideo = value
            TAG_DISCOVER -> video?.urlDiscover = value
            TAG_SUSCRIBETE_MAIL_TV -> video?.setDisableNewsletter("1" == value)
            TAG_PROVEEDOR -> proveedor = value
            TAG_PROVEEDOR2 -> proveedor2 = value
        }
    }

    companion object {
        private const val TAG_MAIN : String = "r"

        private const val TAG_TITULO = "Titulo"
        private const val TAG_RESUMEN = "Resumen"
        private const val TAG_PATH_MEDIO = "PathMedio"
        private const val TAG_PATH_ORIGINAL = "PathOriginal"
        private const val TAG_ID_CANAL = "IdCanal"
        private const val TAG_ID_PROGRAMA = "IdPrograma"
        private const val TAG_PROGRAMA = "Programa"
        private const val TAG_TIPOWSS = "tipowss"
        private const val TAG_PATH_FOTO = "PathFoto"
        private const val TAG_IS3FECHAPUB = "is3fechapub"
        private const val TAG_IS3IDFP = "is3idfp"
        private const val TAG_URL_CANONICA = "urlc"
        private const val TAG_CANAL = "Canal"
        private const val TAG_ID_MEDIO = "IdMedio"
        private const val TAG_CXSITE_INDEX = "siteIndex"
        private const val TAG_ID_EXTERNO = "IdExterno"
        private const val TAG_DISCOVER = "Discover"
        private const val TAG_SUSCRIBETE_MAIL_TV = "suscribeteMailTv"

        // Tags del proveedor del video
        private const val TAG_PROVEEDOR = "Proveedor"
        private const val TAG_PROVEEDOR2 = "Proveedor2"
    }
}
