/*
 * Holds only the column names of the MiCarpeta table and runs no SQL itself.
 */
package com.tallevel.cancha.database.tables

object MiCarpetaTable {
    const val TABLE_NAME = "MiCarpeta"

    const val COL_ID = "id"
    const val COL_IDPRODUCTO = "idproducto"
    const val COL_TYPE = "tipo"
    const val COL_TITULO = "titulo"
    const val COL_RESUMEN = "resumen"
    const val COL_AUTOR = "autor"
    const val COL_FECHA = "fecha"
    const val COL_IDPLAZA = "idplaza"
    const val COL_SHAREURL = "urlcompartir"
    const val COL_PREVURLGDE = "prevurlgde"
    const val COL_IS3FECHAPUB = "isfechapub"
    /**
     * The stored name is idfp, while NoticiasTable stores is3idfp under a constant of the same
     * name, so copying values between the two tables needs each table's own constant.
     */
    const val COL_IS3IDFP = "idfp"
    const val COL_TIPOELEMENTO = "tipoelemento"
    const val COL_CIUDAD = "ciudad"
    const val COL_CONTENIDO = "contenido"
    const val COL_MP3 = "mp3"
    const val COL_TIPOWSS = "tipowss"
    const val COL_URL = "url"
}
