/*
 * Holds the SQLite schema for PrimeTable: column name constants, onCreate to build the table, and
 * upgrade to drop and rebuild it, discarding every row whatever versions are passed.
 */
package com.tallevel.cancha.database.tables

import android.database.sqlite.SQLiteDatabase

object PrimeTable {
    const val T_NAME = "PrimeTable"
    const val C_ID = "Id"
    /**
     * Type fragments carry their own trailing comma, so each column is written as name plus
     * fragment; for example, C_ID + INTEGER gives "Id INTEGER, ".
     */
    private const val INTEGER = " INTEGER, "
    private const val TEXT = " TEXT, "
    const val C_FEED_URL = "feedUrl"
    const val C_NEWS_ID = "NewsId"
    const val C_PRODUCT_ID = "ProductId"
    const val C_MEDIA_TYPE = "MediaType"
    const val C_TIPO_VIDEO = "TipoVideo"
    const val C_IS3IDFP = "Is3idfp"
    const val C_IS3FECHAPUB = "Is3fechapub"
    const val C_VIDEO_URL = "VideoUrl"
    const val C_PROVIDER_ID_VIDEO = "ProviderIdVideo"
    const val C_CATEGORIA = "Categoria"
    const val C_IMAGEN_URL = "ImagenUrl"
    const val C_TITULO = "Titulo"
    const val C_RESUMEN = "Resumen"
    const val C_DISCOVER_URL = "DiscoverUrl"
    const val C_SHARE_PATH = "SharePath"
    const val C_PIE = "Pie"
    const val C_ID_CAT_PROGRAMA = "idCatPrograma"
    const val C_ID_PROGRAMA = "idPrograma"

    @JvmStatic
    fun onCreate(db: SQLiteDatabase) {
        // The last column, feedUrl, closes the list with " TEXT);" instead of a fragment, so a
        // column added after it must take over that closing text while feedUrl switches to TEXT.
        // Id is a plain INTEGER with no PRIMARY KEY, so its values are not kept unique.
        db.execSQL("CREATE TABLE $T_NAME ("
                + C_ID + INTEGER
                + C_NEWS_ID + INTEGER
                + C_PRODUCT_ID + INTEGER
                + C_MEDIA_TYPE + INTEGER
                + C_TIPO_VIDEO + INTEGER
                + C_IS3IDFP + TEXT
                + C_IS3FECHAPUB + TEXT
                + C_VIDEO_URL + TEXT
                + C_PROVIDER_ID_VIDEO + TEXT
                + C_CATEGORIA + TEXT
                + C_IMAGEN_URL + TEXT
                + C_TITULO + TEXT
                + C_RESUMEN + TEXT
                + C_DISCOVER_URL + TEXT
                + C_SHARE_PATH + TEXT
                + C_PIE + TEXT
                + C_ID_CAT_PROGRAMA + INTEGER
                + C_ID_PROGRAMA + INTEGER
                + C_FEED_URL + " TEXT);")
    }

    @JvmStatic
    fun upgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL("DROP TABLE IF EXISTS $T_NAME")
        onCreate(db)
    }
}
