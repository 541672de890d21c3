/*
 * Builds print-edition objects from a SAX stream: grupo, seccion and pagina elements become
 * ImpresaGrupo, ImpresaSeccion and ImpresaPagina objects, and the text of their child elements is
 * written into whichever of the three was opened most recently. startElement creates the current
 * object and raises one of three mode flags. endElement either attaches a finished object to its
 * parent's list or hands the collected text to setValues, which routes it by flag to one of three
 * setters. Completed groups go into listGrupos; with the section constructor, the supplied section
 * is filled in place.
 */
package com.tallevel.cancha.parsers

import com.tallevel.cancha.objects.ImpresaGrupo
import com.tallevel.cancha.objects.ImpresaPagina
import com.tallevel.cancha.objects.ImpresaSeccion

import org.xml.sax.Attributes

class EdicionImpresaHandler : ContentHandlerBaseImpl {
    /**
     * Objects under construction. Each is created at its start tag and set back to null once
     * attached to its parent, so the next start tag of that kind gets a fresh one.
     */
    private var grupoImpresa: ImpresaGrupo? = null
    private var seccionImpresa: ImpresaSeccion? = null
    private var pagina: ImpresaPagina? = null

    /**
     * Receives each ImpresaGrupo when its grupo element closes. It stays null with the section
     * constructor, and the safe call then drops closed groups.
     */
    private var listGrupos : MutableList<ImpresaGrupo?>? = null
    /**
     * Three slots filled by the c, r and b children of appnexus (indices 0, 1 and 2), then handed
     * to the current section when appnexus closes.
     */
    private var nexusIds: Array<String?>? = null

    /**
     * Exactly one flag is true after any container start tag. They change only at grupo, seccion
     * and pagina start tags, never at end tags, so after a pagina closes the page flag stays set
     * until another container opens.
     */
    private var isGrupo: Boolean = false
    private var isPagina: Boolean = false
    private var isSeccion: Boolean = false

    /**
     * Single-section mode: the seccion start tag keeps this object because it only creates one
     * when the field is null, so fields land in the caller's object, and listGrupos stays null.
     */
    constructor(seccionImpresa: ImpresaSeccion?): super(){
        this.seccionImpresa = seccionImpresa ?: ImpresaSeccion()
    }

    /**
     * Group-list mode: completed groups are appended to the given list, or to a new one when null
     * is passed.
     */
    constructor(listGrupos: MutableList<ImpresaGrupo?>?): super(){
        this.listGrupos = listGrupos ?: ArrayList()
    }

    /**
     * Fields of the open group; 'secciones' installs the empty list that later seccion elements
     * are appended to.
     */
    private fun setGrupoValues(tag: String?, value: String?) {
        when (findTag(TAGS, tag)) {
            COVER -> grupoImpresa?.cover = value
            DESCRIPCION -> grupoImpresa?.descripcion = value
            ID -> grupoImpresa?.id = value
            IDGRUPO -> grupoImpresa?.idGrupo = value
            SECCIONES -> grupoImpresa?.secciones = ArrayList()
        }
    }

    /**
     * Each constant equals its name's position in TAGS_PAGINA, e.g. 'urlc' is index 12 =
     * URL_CANONICAPAGINA, so inserting a name in the array means renumbering the constants.
     */
    private fun setPaginaValues(tag: String?, value: String?) {
        when (findTag(TAGS_PAGINA, tag)) {
            INTERACTIVA_URL -> pagina?.interactivaUrl = value
            URL_CANONICAPAGINA -> pagina?.urlCanonica = value
            IS3FECHAPUB -> pagina?.is3FechaPub = value
            IS3IDFP -> pagina?.is3Idfp = value
            LIBRE_PAGINA -> pagina?.setLibre(value)
            NUMANUNCIOS -> pagina?.numAnuncios = value
            NUMNOTAS -> pagina?.numNotas = value
            NUMPAG -> pagina?.setNumPag(value)
            PDFURL -> pagina?.urlPDF = value
            TABLOIDE -> pagina?.tabloide = value
            THUMBURL -> pagina?.setThumbUrl(value)
            TIPOWSS_PAGINA -> pagina?.tipowss = value
            URLCOMPARTIR -> pagina?.urlCompartir = value
        }
    }

    /**
     * The appnexus children c, r and b fill slots of nexusIds rather than the section itself;
     * those writes are skipped unless an appnexus start tag has created the array.
     */
    private fun setSeccionValues(tag: String?, value: String?) {
        when (findTag(TAGS_SECCION, tag)) {
            ASPECTO -> seccionImpresa?.setAspect(value)
            CHECKSUM -> seccionImpresa?.checksum = value
            CORTAR -> seccionImpresa?.setCortar(value)
            DIRECTORIO -> seccionImpresa?.directorio = value
            DISPLAY -> seccionImpresa?.display = value
            ESANTERIOR -> seccionImpresa?.setEsAnterior(value)
            FECHAPUBL -> seccionImpresa?.fechaPublicacion = value
            ID_SECCION -> seccionImpresa?.id = value
            LIBRE -> seccionImpresa?.setLibre(value)
            MOSTRARTEXTOLIBRE -> seccionImpresa?.setMostrarTextoLibre(value)
            NOMBRE -> seccionImpresa?.nombre = value
            NOMBREOAS -> seccionImpresa?.nombreOas = value
            NOMBREORIGINAL -> seccionImpresa?.nombreOriginal = value
            PAGINAS ->  seccionImpresa?.paginas = ArrayList()
            PAGINASUNIDAS -> seccionImpresa?.setPaginasUnidas(value)
            PERIODICIDAD -> seccionImpresa?.setPeriodicidad(value)
            PREVISTA -> seccionImpresa?.prevista = value
            TIPOWSS -> seccionImpresa?.tipoWSS = value
            URL_CANONICA -> seccionImpresa?.urlCanonica = value
            CX_SITEINDEX -> seccionImpresa?.siteIndex = value
            T_S_C -> nexusIds?.set(0, value)
            T_S_R -> nexusIds?.set(1, value)
            T_S_B -> nexusIds?.set(2, value)
        }
    }

    /**
     * Names such as id, libre, tipowss and urlc appear in more than one array, so the mode flag,
     * not the name, decides which object gets the value. Before any container opens, no flag is
     * set and the value is discarded.
     */
    private fun setValues(tag: String?, value: String?) {

        if(isGrupo){
            setGrupoValues(tag, value)
        }
        else if(isSeccion){
            setSeccionValues(tag, value)
        }
        else if(isPagina){
            setPaginaValues(tag, value)
        }
    }

    /**
     * Container end tags attach the finished object to its parent; any other end tag passes the
     * text collected in sb since its start tag to setValues.
     */
    override fun endElement(uri: String, localName: String, qName: String) {
        if (TAG_GRUPO == localName) {
            listGrupos?.add(grupoImpresa)
            grupoImpresa = null
        } else if (TAG_SECCION == localName && grupoImpresa != null) {
            val secciones = grupoImpresa?.secciones
            secciones?.add(seccionImpresa!!)
            seccionImpresa = null
        } else if (TAG_PAGINA == localName && seccionImpresa != null) {
            val paginas = seccionImpresa?.paginas
            paginas?.add(pagina!!)
            pagina = null
        } else if(localName.equals(NEXUS, ignoreCase = true)){
            seccionImpresa?.nexusIds = nexusIds
        }
        else {
            val s = sb.toString()
            setValues(localName, s)
        }
    }

    override fun startElement(
        uri: String,
        localName: String,
        qName: String,
        atts: Attributes
    ) {
        // Clearing here means that at the matching end tag sb holds only text read after this
        // start tag.
        sb.delete(0, sb.length)

        if (TAG_GRUPO == localName) {
            // Keeps an existing object, such as a section supplied to the constructor, instead of
            // replacing it.
            grupoImpresa = grupoImpresa ?: ImpresaGrupo()
            isGrupo = true
            isSeccion = false
            isPagina = false

        } else if (TAG_SECCION == localName) {
            seccionImpresa = seccionImpresa ?: ImpresaSeccion()
            isSeccion = true
            isGrupo = false
            isPagina = false
        } else if (TAG_PAGINA == localName) {
            pagina = pagina ?: ImpresaPagina()
            isSeccion = false
            isGrupo = false
            isPagina = true
        } else if(localName.equals(NEXUS, ignoreCase = true)){
            // A new array for each appnexus element, so sections never share one.
            nexusIds = arrayOfNulls(3)
        }
        else {
            // The buffer was just cleared, so opening tags such as "secciones" or "paginas" create their empty lists here
            val s = sb.toString()
            setValues(localName, s)
        }
    }

    companion object {
        private val TAG = EdicionImpresaHandler::class.java.simpleName
        private val TAGS = arrayOf(
            "cover",
            "descripcion",
            "id",
            "idGrupo",
            "secciones"
        )
        /**
         * Positions must match the constants ASPECTO through T_S_B below, e.g. 'urlc' is index 18
         * = URL_CANONICA and 'b' is 22 = T_S_B.
         */
        private val TAGS_SECCION = arrayOf(
            "aspecto",
            "checksum",
            "cortar",
            "directorio",
            "display",
            "esAnterior",
            "fechaPubl",
            "id",
            "libre",
            "mostrarTextoLibre",
            "nombre",
            "nombreoas",
            "nombreOriginal",
            "paginas",
            "paginasunidas",
            "periodicidad",
            "prevista",
            "tipowss",
            "urlc",
            "siteIndex",
            "c",
            "r",
            "b"
        )

        private val TAGS_PAGINA = arrayOf(
            "interactivaUrl",
            "is3fechapub",
            "is3idfp",
            "libre",
            "numAnuncios",
            "numNotas",
            "numPag",
            "pdfUrl",
            "tabloide",
            "thumbUrl",
            "tipowss",
            "urlCompartir",
            "urlc"
        )

        private const val COVER = 0
        private const val DESCRIPCION = 1
        private const val ID = 2
        private const val IDGRUPO = 3
        private const val SECCIONES = 4
        private const val ASPECTO = 0
        private const val CHECKSUM = 1
        private const val CORTAR = 2
        private const val DIRECTORIO = 3
        private const val DISPLAY = 4
        private const val ESANTERIOR = 5
        private const val FECHAPUBL = 6
        private const val ID_SECCION = 7
        private const val LIBRE = 8
        private const val MOSTRARTEXTOLIBRE = 9
        private const val NOMBRE = 10
        private const val NOMBREOAS = 11
        private const val NOMBREORIGINAL = 12
        private const val PAGINAS = 13
        private const val PAGINASUNIDAS = 14
        private const val PERIODICIDAD = 15
        private const val PREVISTA = 16
        private const val TIPOWSS = 17
        private const val URL_CANONICA = 18
        private const val CX_SITEINDEX = 19
        private const val T_S_C = 20
        private const val T_S_R = 21
        private const val T_S_B = 22
        private const val INTERACTIVA_URL = 0
        private const val IS3FECHAPUB = 1
        private const val IS3IDFP = 2
        private const val LIBRE_PAGINA = 3
        private const val NUMANUNCIOS = 4
        private const val NUMNOTAS = 5
        private const val NUMPAG = 6
        private const val PDFURL = 7
        private const val TABLOIDE = 8
        private const val THUMBURL = 9
        private const val TIPOWSS_PAGINA = 10
        private const val URLCOMPARTIR = 11
        private const val URL_CANONICAPAGINA = 12
        private const val TAG_GRUPO = "grupo"
        private const val TAG_SECCION = "seccion"
        private const val TAG_PAGINA = "pagina"
        private const val NEXUS = "appnexus"
    }
}
