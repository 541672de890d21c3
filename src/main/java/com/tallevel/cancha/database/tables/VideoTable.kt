/*
 * Defines the column names of the Videos table and the two schema operations on it. onCreate
 * builds one CREATE TABLE statement by appending each column definition in turn and runs it on the
 * given database. Every definition ends with a comma except the last. delete drops the table. Most
 * columns are nullable TEXT; only idVideo, idProducto, titulo, tipoVideo and libre are NOT NULL.
 */
package com.tallevel.cancha.database.tables

import android.database.sqlite.SQLiteDatabase

/**
 * Operations that can be performed in relation to the "videos" table.
 */
object VideoTable {

    /**
     * Both the create and the drop statements use this name, so renaming it here changes both.
     */
    const val TABLE_NAME = "Videos"

    const val COL_ID: String = "idVideo"
    const val COL_PROVIDER_VIDEO_ID: String = "ProvideridVideo"
    internal const val COL_ID_PRODUCTO: String = "idProducto"
    internal const val COL_TITULO: String = "titulo"
    internal const val COL_RESUMEN: String = "resumen"
    internal const val COL_TIPO: String = "tipoVideo"

    const val COL_LIBRE: String = "libre"
    internal const val COL_TIPOWSS: String = "tipowss"

    internal const val COL_VIDEO_URL: String = "videoUrl"
    internal const val COL_IMG_URL: String = "imgUrl"
    internal const val COL_DISCOVER_URL: String = "discoverUrl"
    internal const val COL_IT: String = "it"
    internal const val COL_URL_CANONICA: String = "urlc"

    internal const val COL_CX_SITEINDEX: String = "siteIndex"

    internal const val COL_ID_CANAL: String = "idCanal"
    internal const val COL_ID_PROGRAMA: String = "idPrograma"
    internal const val COL_ID_CAT_PROGRAMA: String = "idCatPrograma"
    internal const val COL_FEED_URL: String = "feedUrl"
    internal const val COL_NOMBRE: String = "nombre"

    @JvmStatic
    fun onCreate(db: SQLiteDatabase) {

        var query = ("CREATE TABLE " +TABLE_NAME +" (")
        query += COL_ID +" INTEGER NOT NULL, "
        query += COL_ID_PRODUCTO +" INTEGER NOT NULL, "
        query += COL_TITULO +" TEXT NOT NULL, "
        query += COL_TIPO +" INTEGER NOT NULL, "
        query += COL_RESUMEN +" TEXT, "

        // This column is NOT NULL, so every insert must supply a value for libre or SQLite rejects
        // the row.
        query += COL_LIBRE +" INTEGER NOT NULL, "
        query += COL_TIPOWSS +" TEXT, "

        query += COL_PROVIDER_VIDEO_ID +" TEXT, "
        query += COL_VIDEO_URL +" TEXT, "
        query += COL_IMG_URL +" TEXT, "
        query += COL_DISCOVER_URL +" TEXT, "
        query += COL_IT +" TEXT, "
        query += COL_URL_CANONICA +" TEXT, "

        query += COL_CX_SITEINDEX +" TEXT, "

        query += COL_ID_CANAL +" TEXT, "
        query += COL_ID_PROGRAMA +" TEXT, "
        query += COL_ID_CAT_PROGRAMA +" TEXT, "
        query += COL_FEED_URL +" TEXT, "

        // The last column closes the parenthesis. A column appended after it would leave the
        // statement malformed, so new columns go before this line, each with a trailing comma.
        query += "$COL_NOMBRE TEXT);"
        db.execSQL(query)
    }

    @JvmStatic
    fun delete(db: SQLiteDatabase) {
        // IF EXISTS makes this a no-op when the table was never created.
        db.execSQL("DROP TABLE IF EXISTS $TABLE_NAME")
    }
}
