/*
 * Builds a CxWidget from a Cxense SDK WidgetItem by copying its title and urls, plus selected
 * entries of its properties map, into nullable fields. Each property key comes from the matching
 * CXWidgetProperties field when it is set and not empty; otherwise it comes from
 * GRPreferences.getPropertiesCx, looked up under one of the *_CX names. All work happens in the
 * constructor, and any field that can't be read stays null.
 */
package com.tallevel.grdroid.cxense

import android.content.Context
import com.cxense.cxensesdk.model.WidgetItem
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.preferences.GRPreferences
import com.tallevel.grdroid.utilerias.Utilities

/**
 * context is dereferenced only when a CXWidgetProperties field is null or empty. If context is
 * null at that point, the init block throws.
 */
class CxWidgetItem(context: Context?, widgetItem: WidgetItem) : CxWidget {
    override var titulo: String? = null
    override var resumen: String? = null
    override var imagenUrl: String? = null
    override var categoria: String? = null
    override var fechaPub: String? = null
    override var autor: String? = null
    override var is3idfp: String? = null
    override var url: String? = null
    override var clickUrl: String? = null

    companion object {
        const val TAG = "CxWidgetItem"
        const val TITLE = "title"
        const val IMAGE = "dominantimage"
        const val DESCRIPTION = "description"
        const val CATEGORY = "category0"
        const val DATEPUB = "publishtime"
        const val IDFP = "articleid"
        const val REF_AUTOR = "ref-author"
        const val AUTOR = "author"
        /**
         * Preference names used to look up a property key when the matching CXWidgetProperties
         * field is null or empty.
         */
        const val DESCRIPTION_CX = "descriptionCx"
        const val IMAGE_CX = "imageCx"
        const val IDFP_CX = "idFpCx"
        const val CATEGORY_CX = "categoryCx"
        const val DATEPUB_CX = "datePubCx"
        const val AUTOR_CX = "autorCx"
    }

    init {
        // Fields are filled in order. An exception part way, such as a null context or a
        // non-String value failing the cast, keeps the earlier fields but leaves every later one
        // null, including url and clickUrl.
        try {
            // ---Titulo---
            titulo = widgetItem.title

            // ---Descripcion
            resumen = widgetItem.properties[if (Utilities.isNullorEmpty(CXWidgetProperties.descriptionCx)) GRPreferences.getPropertiesCx(
                    context!!,
                    DESCRIPTION_CX
                ) else CXWidgetProperties.descriptionCx] as String?

            //---Imagen
            imagenUrl = widgetItem.properties[if (Utilities.isNullorEmpty(CXWidgetProperties.imageCx)) GRPreferences.getPropertiesCx(
                    context!!,
                    IMAGE_CX
                ) else CXWidgetProperties.imageCx] as String?

            //---id 3FP para seguimiento.
            is3idfp = widgetItem.properties[if (Utilities.isNullorEmpty(CXWidgetProperties.idfpCx)) GRPreferences.getPropertiesCx(
                    context!!,
                    IDFP_CX
                ) else CXWidgetProperties.idfpCx] as String?

            //---Categoria
            categoria = widgetItem.properties[if (Utilities.isNullorEmpty(CXWidgetProperties.categoryCx)) GRPreferences.getPropertiesCx(
                    context!!,
                    CATEGORY_CX
                ) else CXWidgetProperties.categoryCx] as String?

            //---Fecha
            fechaPub = widgetItem.properties[if (Utilities.isNullorEmpty(CXWidgetProperties.fechaPubCx)) GRPreferences.getPropertiesCx(
                    context!!,
                    DATEPUB_CX
                ) else CXWidgetProperties.fechaPubCx] as String?

            //--Autor
            try {
                // Author is read only when the map holds the literal "author" key, but the value
                // comes from the configured key. Its own try lets url and clickUrl still be set if
                // this step fails.
                if (widgetItem.properties.containsKey(AUTOR)) autor = widgetItem.properties[if (Utilities.isNullorEmpty(
                            CXWidgetProperties.autorCx
                        )
                    ) GRPreferences.getPropertiesCx(context!!, AUTOR_CX) else CXWidgetProperties.autorCx] as String?
            } catch (e: Exception) {
                Log.e(TAG, "Error getting AUTOR, widgetItem.title: " + titulo + " :: " + e.message)
            }

            //---Url pagina
            url = widgetItem.url

            //--url click
            clickUrl = widgetItem.clickUrl

            Log.d(TAG, "CxWidgetItem title: " + titulo)
        } catch (e: Exception) {
            Log.e(TAG, "Error getting properties, widgetItem.title: " + titulo + " :: " + e.message)
        }
    }
}
