/*
 * Serializable base for the article models: each subclass sets tipo and supplies a layoutId, and
 * the companion turns a numeric type code into the matching subclass through createArticle, then
 * filterArticles keeps only items that have a layout. Access rules are read from the libre and
 * libreReg codes through isLibre, isLibreReg and canRequestTrial.
 */
package com.tallevel.cancha.objects

import com.tallevel.cancha.utils.Utils
import com.tallevel.grdroid.log.Log
import java.io.Serializable
import java.text.SimpleDateFormat
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

abstract class ArticuloBase() : Serializable {
    /**
     * Exposed as a plain field to Java callers, with no getter or setter.
     */
    @JvmField
    var tipo = 0
    var id = 0
    open var titulo: String? = null
    open var fechaPub: String? = null
    open var fechaHora: String? = null
    open var imagenUrl: String? = null
    open var is3idfp: String? = null
    open var tipowss: String? = null
    var idProducto = 0
    open var resumen: String? = null
    open var categoria: String? = null
    open var urlCanonica: String? = null
    open var tipoFormato: String? = null
    open var totalVideos = 0
    open var totalFotogalerias = 0
    open var totalComentarios: String? = ""
    var index = 0
    open var widgetId: String? = null
    open var cxSiteIndex = 0
    var libreReg = 0
    var libre = 0
    var nuevo = 0
    open var is3fechapub: String? = null
    var hubInfo: HubInfo? = null
    open var extras: Extras? = null
    var it: String? = null
    open var autor: String? = null
    open var imagenUrlDetalle: String? = null
    open var tituloDetalle: String? = null
    open var grVideo: GrVideo? = null

    /**
     * Copies only the ids, tipo and the three access codes; titles, dates, images and the other
     * fields stay at their defaults.
     */
    constructor(articulo: ArticuloBase) : this() {
        libreReg = articulo.libreReg
        libre = articulo.libre
        nuevo = articulo.nuevo
        id = articulo.id
        idProducto = articulo.idProducto
        tipo = articulo.tipo
    }

    abstract val layoutId: Int
    /**
     * True for LIBREREG_CLOSED_W_TRIAL (0) and LIBREREG_OPEN (1), and also for any code outside
     * the constants; false only for LIBREREG_CLOSED_WO_TRIAL (2).
     */
    fun canRequestTrial(): Boolean = libreReg != LIBREREG_CLOSED_WO_TRIAL

    open val mediaIcon: Int
        get() = NO_ICON

    val isLibreReg: Boolean
        get() = libreReg == LIBREREG_OPEN

    open fun saveToFav(): Boolean = false

    open fun canComment(): Boolean = false

    val isLibre: Boolean
        get() = libre == LIBRE_OPEN

    companion object {
        const val TIPO_NOTA = 1
        const val TIPO_VIDEO = 2
        const val TIPO_GALERIA = 3
        const val TIPO_AUDIO = 4
        const val TIPO_ANUNCIO = 5
        const val TIPO_RIEL = 6
        const val TIPO_WEB = 7
        const val TIPO_OPINION = 8
        const val TIPO_HEADER = 9
        const val TIPO_AIR = 100
        const val TIPO_CXENSE = 101
        const val TIPO_RIEL_CXENSE = 106
        /**
         * Any subclass returning this from layoutId is removed by filterArticles.
         */
        const val NO_LAYOUT = -1
        const val LIBRE_CLOSED = 0
        const val LIBRE_OPEN = 1
        const val LIBREREG_CLOSED_W_TRIAL = 0
        const val LIBREREG_OPEN = 1
        const val LIBREREG_CLOSED_WO_TRIAL = 2
        const val NO_ICON = 0
        private const val DATE_FORMAT = "yyyy-MM-dd HH:mm:ss"
        private val SDF = SimpleDateFormat(DATE_FORMAT, Utils.LOCALE_MX)
        private const val ONE_DAY_MS = (24 * 3600 * 1000).toDouble()

        @JvmStatic
        fun createArticle(type: Int): ArticuloBase {
            return when (type) {
                TIPO_NOTA -> Articulo()
                TIPO_VIDEO -> ArticuloVideo()
                TIPO_WEB -> ArticuloWeb()
                TIPO_OPINION -> ArticuloOpinion()
                TIPO_GALERIA -> Galeria()
                TIPO_RIEL, TIPO_RIEL_CXENSE -> ArticuloRiel()
                TIPO_ANUNCIO -> Anuncio()
                TIPO_AUDIO -> Audio()
                TIPO_HEADER -> ArticuloHeader()
                TIPO_AIR -> ArticuloAir()
                TIPO_CXENSE -> ArticuloCxense()
                else -> {
                    Log.e(
                        ArticuloBase::class.java.simpleName,
                        "createArticle() unknown type: $type"
                    )
                    Articulo()
                }
            }
        }

        @JvmStatic
        fun filterArticles(lstArticles: List<ArticuloBase?>?): List<ArticuloBase> {
            val lstFilteredArticles: MutableList<ArticuloBase> = ArrayList()
            if (lstArticles != null) {
                var add: Boolean
                for (art in lstArticles) {
                    add = art != null && art.layoutId != NO_LAYOUT
                    if (add) {
                        // The non-null assertion cannot throw here because add is true only when
                        // art is non-null.
                        lstFilteredArticles.add(art!!)
                    }
                }
            }
            return lstFilteredArticles
        }
    }
}
