/*
 * Defines the Noticias table, one row per item with an integer primary key plus text, media, count
 * and location fields. onCreate builds all 34 columns in one statement, and delete drops the table
 * together with its rows. No upgrade method exists here, so a schema change means delete followed
 * by onCreate.
 */
package com.tallevel.cancha.database.tables

import android.database.sqlite.SQLiteDatabase

object NoticiasTable {
    const val TABLE_NAME = "Noticias"

    const val COL_ID = "id"
    const val COL_IDPRODUCTO = "idproducto"
    const val COL_TIPO = "tipo"
    const val COL_LIBRE = "libre"
    const val COL_TIPO_FORMATO = "tipoFormato"
    const val COL_TITULO = "titulo"
    const val COL_CATEGORIA = "categoria"
    const val COL_RESUMEN = "resumen"
    const val COL_FECHA_PUB = "fechaPub"
    const val COL_IMAGEN = "imagen"
    const val COL_URL = "url"
    const val COL_URL_CANONICA = "urlc"
    const val COL_CX_SITEINDEX = "siteIndex"
    const val COL_IS3IDFP = "is3idfp"
    const val COL_IS3FECHA = "is3fechapub"
    const val COL_TOT_FOTOGALERIAS = "totalFotogalerias"
    const val COL_TOT_VIDEOS = "totalVideos"
    const val COL_ID_PROGRAMA = "idPrograma"
    const val COL_ID_CAT_PROGRAMA = "idCatPrograma"
    const val COL_FEED_URL = "feedUrl"
    const val COL_IT = "it"
    const val COL_PORIGEN = "origen"
    const val COL_IDPLAZA = "idplaza"
    const val COL_TIPOELEMENTO = "tipoelemento"

    /**
     * Unlike totalFotogalerias and totalVideos, which are INTEGER columns, this count is stored as
     * TEXT, so it must be read as a string and converted before any arithmetic.
     */
    const val COL_TOT_COMENTARIOS = "totalComentarios"

    const val COL_TITULO_NOTA = "tituloNota"
    const val COL_AUTOR = "autor"
    const val COL_CIUDAD = "ciudad"
    const val COL_FECHA_HORA = "fechaHora"
    const val COL_CONTENIDO = "contenido"
    const val COL_MP3 = "mp3"
    const val COL_MP3_TIPOWSS = "mp3Tipowss"

    /**
     * Declared INTEGER in onCreate; SQLite has no boolean type, so a Boolean written through
     * ContentValues is stored as 1 or 0.
     */
    const val COL_OAS = "isOas"

    const val COL_SHARE_PATH = "sharePath"

    @JvmStatic
    fun onCreate(db: SQLiteDatabase) {
        // INTEGER PRIMARY KEY makes id an alias of SQLite's rowid. Inserting a row without an id
        // assigns the next rowid, and inserting an id that is already present fails with a
        // constraint error unless a conflict strategy such as replace is used. tipo is the only
        // other NOT NULL column, so every insert must supply it. Column order here differs from
        // the constant declarations (url is last), which matters for index-based cursor reads.
        val createTable = ("CREATE TABLE " + TABLE_NAME + " (" +
                COL_ID + " INTEGER PRIMARY KEY, " +
                COL_IDPRODUCTO + " INTEGER, " +
                COL_TIPO + " INTEGER NOT NULL, " +
                COL_LIBRE + " INTEGER, " +
                COL_TITULO + " TEXT, " +
                COL_RESUMEN + " TEXT, " +
                COL_CATEGORIA + " TEXT, " +
                COL_FECHA_PUB + " TEXT, " +
                COL_URL_CANONICA + " TEXT, " +
                COL_CX_SITEINDEX + " INTEGER, " +
                COL_TIPO_FORMATO + " TEXT, " +
                COL_IMAGEN + " TEXT, " +
                COL_IS3IDFP + " TEXT, " +
                COL_IS3FECHA + " TEXT, " +
                COL_SHARE_PATH + " TEXT, " +
                COL_TOT_COMENTARIOS + " TEXT, " +
                COL_TOT_FOTOGALERIAS + " INTEGER, " +
                COL_TOT_VIDEOS + " INTEGER, " +
                COL_ID_PROGRAMA + " INTEGER, " +
                COL_ID_CAT_PROGRAMA + " INTEGER, " +
                COL_FEED_URL + " TEXT, " +
                COL_IT + " TEXT, " +
                COL_PORIGEN + " TEXT, " +
                COL_IDPLAZA + " TEXT, " +
                COL_TIPOELEMENTO + " TEXT, " +
                COL_TITULO_NOTA + " TEXT, " +
                COL_AUTOR + " TEXT, " +
                COL_CIUDAD + " TEXT, " +
                COL_FECHA_HORA + " TEXT, " +
                COL_CONTENIDO + " TEXT, " +
                COL_MP3 + " TEXT, " +
                COL_MP3_TIPOWSS + " TEXT, " +
                COL_OAS + " INTEGER, " +
                COL_URL + " TEXT" +
                ");")

        db.execSQL(createTable)
    }


    @JvmStatic
    fun delete(db: SQLiteDatabase) {
        db.execSQL("DROP TABLE IF EXISTS $TABLE_NAME")
    }
}
