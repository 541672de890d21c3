/*
 * Turns a SAX stream of page and article elements into ImpresaPagina objects appended to the list
 * given to the constructor. The four control tags drive a small state machine: a start tag creates
 * a fresh page, article list, article or extras map, and the matching end tag attaches it to its
 * parent. For the links to form, notaspagina, notas, nota and extras must nest in that order.
 * Every other end tag sends its text to setValue, which stores it on the current page or article.
 */
package com.tallevel.cancha.parsers

import com.tallevel.cancha.objects.ImpresaArticulo
import com.tallevel.cancha.objects.ImpresaPagina
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.parsers.ContentHandlerBaseImpl
import com.tallevel.grdroid.utilerias.Utilities
import org.xml.sax.Attributes

class PaginasEIContentHandler(paginas: MutableList<ImpresaPagina?>?) : ContentHandlerBaseImpl() {
    /**
     * A null argument is replaced by a new list, so the parsed pages are then reachable only
     * inside this handler.
     */
    private val paginas: MutableList<ImpresaPagina?> = paginas ?: mutableListOf()

    private var pagina: ImpresaPagina? = null

    private var articulos: MutableList<ImpresaArticulo?>? = null
    private var articulo: ImpresaArticulo? = null

    /**
     * True only between the start and end of an extras element; setValue checks it before storing
     * a tag it does not recognise.
     */
    private var extrasEnabled = false
    private var extras: MutableMap<String, String> = mutableMapOf()

    private fun setControl(control: Int) {
        when (control) {
            TAG_CTRL_PAGINA -> pagina = ImpresaPagina()
            TAG_CTRL_NOTAS -> articulos = mutableListOf()
            TAG_CTRL_NOTA -> articulo = ImpresaArticulo()
            TAG_CTRL_EXTRAS -> {
                extras = mutableMapOf()
                extrasEnabled = true
            }
        }
    }

    private fun setControlEnd(control: Int) {
        when (control) {
            TAG_CTRL_PAGINA -> paginas.add(pagina)
            TAG_CTRL_NOTAS -> pagina?.articulos = articulos
            TAG_CTRL_NOTA -> {
                articulos?.add(articulo)
            }
            TAG_CTRL_EXTRAS -> {
                articulo?.extraData = extras
                extrasEnabled = false
            }
        }
    }

    private fun setValue(name: String, data: String?) {
        // A tag found in TAGS_MAIN always goes to its field, even inside extras, so an extras
        // child named id or titulo overwrites the article's own value instead of entering the map.
        when (findTag(TAGS_MAIN, name)) {
            TAG_NUM -> pagina?.setNumPag(data)
            TAG_ID -> articulo?.idArticulo = data
            TAG_TITULO -> articulo?.titulo = data
            TAG_BALAZO -> articulo?.balazo = data
            TAG_AUTOR -> articulo?.autor = data
            TAG_FECHA -> articulo?.fechaHora = data
            TAG_TEXTO -> articulo?.contenido = Utilities.removeHTML(data)
            TAG_IS3IDFP -> articulo?.is3idfp = data
            TAG_IS3FECHA -> articulo?.is3fecha = data
            // mp3Url is recognised but its value is discarded.
            TAG_MP3 -> {}
            TAG_TIPOWSS -> articulo?.tipoWss = data
            TAG_LIBRE -> articulo?.setLibre(data)
            TAG_URL_CANONICA -> {
                Log.i("PaginasEIContentHandler", "ImpresaJOC old: $data")
                articulo?.urlCanonica = data
            }
            // Unknown tags inside <extras> are kept as extra data
            else -> if (extrasEnabled) {
                extras[name] = data ?: ""
            }
        }
    }

    override fun endElement(uri: String, localName: String, qName: String) {
        val control = findTag(TAGS_CONTROL, localName)
        // A control tag only closes its object; any other tag hands over the text collected since
        // its own start tag.
        if (control >= 0) setControlEnd(control) else setValue(localName, sb.toString())
    }

    override fun startElement(uri: String, localName: String, qName: String, atts: Attributes) {
        // sb is emptied at every start tag, so the text passed at the end tag holds nothing from
        // before this element.
        sb.delete(0, sb.length)
        val control = findTag(TAGS_CONTROL, localName)
        if (control >= 0) setControl(control)
    }

    companion object {
        private val TAGS_CONTROL = arrayOf("notaspagina", "notas", "nota", "extras")
        private val TAGS_MAIN = arrayOf("numPag", "id", "titulo", "balazo", "autor", "fechahora", "texto", "is3idfp", "is3fechapub", "mp3Url", "tipowss", "libre", "urlc")

        /**
         * Each constant equals the position of its tag in TAGS_MAIN (0 for numPag, 12 for urlc),
         * and the TAG_CTRL values below match TAGS_CONTROL the same way, so reordering an array
         * shifts the meaning of every later index.
         */
        private const val TAG_NUM = 0
        private const val TAG_ID = 1
        private const val TAG_TITULO = 2
        private const val TAG_BALAZO = 3
        private const val TAG_AUTOR = 4
        private const val TAG_FECHA = 5
        private const val TAG_TEXTO = 6
        private const val TAG_IS3IDFP = 7
        private const val TAG_IS3FECHA = 8
        private const val TAG_MP3 = 9
        private const val TAG_TIPOWSS = 10
        private const val TAG_LIBRE = 11
        private const val TAG_URL_CANONICA = 12

        private const val TAG_CTRL_PAGINA = 0
        private const val TAG_CTRL_NOTAS = 1
        private const val TAG_CTRL_NOTA = 2
        private const val TAG_CTRL_EXTRAS = 3
    }
}
