/*
 * Adapts a recommendation-widget result into the article model. Fields come either from a CxWidget
 * through the secondary constructor or from the first WidgetItem handed to the inner
 * CxenseContainer, whose getters and setters read and write this article's own fields directly.
 * setUrlArticulo then builds urlArticulo by filling the [idApp] and [idfp] placeholders of a
 * template. mediaIcon defers to the nested article when getArticulo returns one, and otherwise
 * picks an icon from is3idfp.
 */
package com.tallevel.cancha.objects

import com.cxense.cxensesdk.model.WidgetItem
import com.tallevel.cancha.R
import com.tallevel.grdroid.cxense.CxWidget
import com.tallevel.grdroid.cxense.CxWidgetContainer
import com.tallevel.grdroid.utilerias.Utilities
import java.io.Serializable

/** Objeto modelo de los artículos de CXense  */
class ArticuloCxense() : ArticuloParcial() {
    /**
     * Readable by anyone but written only inside this class, including by the inner container's
     * url setter.
     */
    var url: String? = null
        private set
    private var cannonicalUrl: String? = null
    private var clickUrl: String? = null
    private var category: String? = null
    var cxense = CxenseContainer()

    init {
        tipo = TIPO_CXENSE
    }

    /** Método constructor de la clase.  */
    constructor(cxWidget: CxWidget) : this() {
        tipo = TIPO_CXENSE
        is3idfp = cxWidget.is3idfp
        url = cxWidget.url
        titulo = cxWidget.titulo
        resumen = cxWidget.resumen
        imagenUrl = cxWidget.imagenUrl
    }

    /**
     * A null or empty template leaves urlArticulo unchanged; otherwise idApp must be non-null. If
     * is3idfp contains none of CMS_9, CMS_144, CMS_100 or CMS_203, [idfp] gets the UTF-8-encoded
     * url; otherwise it gets is3idfp as is. Example: template "x/[idApp]/[idfp]", idApp "a",
     * is3idfp "CMS_9_7" gives "x/a/CMS_9_7".
     */
    fun setUrlArticulo(urlArticuloBase: String?, idApp: String?) {
        if (urlArticuloBase != null) {
            if (urlArticuloBase != "") {
                val url: String?
                url = if (!(is3idfp != null && is3idfp!!.contains("CMS_9") || is3idfp != null && is3idfp!!.contains(
                        "CMS_144"
                    ) || is3idfp != null && is3idfp!!.contains("CMS_100") || is3idfp != null && is3idfp!!.contains(
                        "CMS_203"
                    ))
                ) {
                    urlArticuloBase.replace("[idApp]", idApp!!)
                        .replace("[idfp]", Utilities.encodeUTF8(this.url)!!)
                } else {
                    urlArticuloBase.replace("[idApp]", idApp!!)
                        .replace("[idfp]", is3idfp!!)
                }
                urlArticulo = url
            }
        }
    }

    /**
     * The nested article wins; without one, CMS_100 is tested before CMS_9. So "CMS_100_5" gives
     * the play-video icon, "CMS_900" gives the photo icon, and a null or non-matching id gives
     * NO_ICON.
     */
    override val mediaIcon: Int
        get() {
            val articulo = getArticulo()
            return if (articulo != null) {
                articulo.mediaIcon // Usa el getMediaIcon del objeto anidado
            } else if (is3idfp != null && is3idfp!!.contains("CMS_100")) {
                R.drawable.ic_play_video
            } else if (is3idfp != null && is3idfp!!.contains("CMS_9")) {
                R.drawable.ic_photo
            } else {
                NO_ICON
            }
        }

    /**
     * Inner, so every property writes straight into the enclosing article; passing this container
     * to widget code fills the article itself. It reports a limit of one widget, matching
     * setLstCxWidget's use of only the first item.
     */
    inner class CxenseContainer : CxWidgetContainer, CxWidget, Serializable {
        override fun getMaxCxWidgets(): Int = 1

        override fun getWidgetId(): String? = this@ArticuloCxense.widgetId

        override fun setWidgetId(widgetId: String?) {
            this@ArticuloCxense.widgetId = widgetId
        }

        override var is3idfp: String?
            get() = this@ArticuloCxense.is3idfp
            set(is3idfp) {
                this@ArticuloCxense.is3idfp = is3idfp
            }

        override var titulo: String?
            get() = this@ArticuloCxense.titulo
            set(titulo) {
                this@ArticuloCxense.titulo = titulo
            }

        override var resumen: String?
            get() = this@ArticuloCxense.resumen
            set(resumen) {
                this@ArticuloCxense.resumen = resumen
            }

        override var imagenUrl: String?
            get() = this@ArticuloCxense.imagenUrl
            set(imagenUrl) {
                this@ArticuloCxense.imagenUrl = imagenUrl
            }

        override var url: String?
            get() = this@ArticuloCxense.url
            set(url) {
                this@ArticuloCxense.url = url
            }

        override fun getCannonicalUrl(): String? = this@ArticuloCxense.cannonicalUrl

        override fun setCannonicalUrl(cannonicalUrl: String?) {
            this@ArticuloCxense.cannonicalUrl = cannonicalUrl
        }

        override var categoria: String?
            get() = this@ArticuloCxense.categoria
            set(categoria) {
                this@ArticuloCxense.categoria = categoria
            }

        override var autor: String?
            get() = this@ArticuloCxense.autor
            set(autor) {
                this@ArticuloCxense.autor = autor
            }

        override var fechaPub: String?
            get() = this@ArticuloCxense.fechaPub
            set(fechaPub) {
                this@ArticuloCxense.fechaPub = fechaPub
            }

        override var clickUrl: String?
            get() = this@ArticuloCxense.clickUrl
            set(clickUrl) {
                this@ArticuloCxense.clickUrl = clickUrl
            }

        /**
         * A null or empty list changes nothing. Only element 0 is read, and its description,
         * dominantimage, articleid and category0 properties are cast to String, so a non-string
         * value throws ClassCastException.
         */
        override fun setLstCxWidget(lstCxWidget: List<WidgetItem>?) {
            if (!Utilities.isNullorEmptyList(lstCxWidget)) {
                val widgetItem = lstCxWidget?.get(0)
                titulo = widgetItem?.title
                val description = widgetItem?.properties?.get("description")
                resumen = description as String?
                val dominantimage = widgetItem?.properties?.get("dominantimage")
                imagenUrl = dominantimage as String?
                val articleid = widgetItem?.properties?.get("articleid")
                this@ArticuloCxense.is3idfp = articleid as String?
                val category0 = widgetItem?.properties?.get("category0")
                // category0 goes into the private category field, not into categoria, which the
                // container's categoria property maps to the base class field.
                this@ArticuloCxense.category = category0 as String?
                url = widgetItem?.url
                clickUrl = widgetItem?.clickUrl
            }
        }
    }
}
