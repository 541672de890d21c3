/*
 * Defines the Favoritos table, one wide row per saved item, with columns for article, audio and
 * video fields side by side. onCreate uses CREATE TABLE IF NOT EXISTS, so repeating it does not
 * fail or clear rows. delete drops the table. There is no upgrade method here, so after a drop
 * onCreate must be called before the table can be used again.
 */
package com.tallevel.cancha.database.tables

import android.database.sqlite.SQLiteDatabase
import kotlin.jvm.JvmStatic

internal object FavoritosTable {

    const val TABLE_NAME: String = "Favoritos"
    const val COL_ID: String = "id"
    const val COL_ID_PRODUCTO: String = "idProducto"
    const val COL_TIPO: String = "tipo"
    const val COL_IMAGEN_URL: String = "imagenUrl"
    const val COL_IS_LIBRE: String = "isLibre"
    const val COL_TITULO: String = "titulo"
    const val COL_RESUMEN: String = "resumen"
    const val COL_CATEGORIA: String = "categoria"
    const val COL_FECHA_PUB: String = "fecha"
    const val COL_IS3IDFP: String = "is3idfp"
    const val COL_IS3FECHA: String = "is3fechapub"
    const val COL_SHARE_PATH: String = "sharePath"
    const val COL_TOTAL_FOTOGALERIAS: String = "totalFotogalerias"
    const val COL_TOTAL_VIDEOS: String = "totalVideos"
    const val COL_ID_PLAZA: String = "idPlaza"

    const val COL_TIPO_ELEMENTO: String = "tipoElemento"
    const val COL_AUTOR: String = "autor"
    const val COL_CIUDAD: String = "ciudad"
    const val COL_FECHA_HORA: String = "fechaHora"
    const val COL_TEXTO: String = "texto"
    const val COL_MP3_URL: String = "mp3Url"
    const val COL_MP3_SHARE_PATH: String = "mp3SharePath"

    const val COL_VIDEO_URL: String = "videoUrl"
    const val COL_DISCOVER_URL: String = "discoverUrl"
    const val COL_PROVIDER_ID_VIDEO: String = "providerIdVideo"
    const val COL_TIPO_VIDEO: String = "tipoVideo"
    const val COL_ID_PROGRAMA: String = "idPrograma"
    const val COL_ID_CATEGORIA_PROGRAMA: String = "idCategoriaPrograma"
    const val COL_FEED_URL: String = "feedUrl"
    const val COL_SOURCE_URL: String = "sourceURL"

    @JvmStatic
    fun onCreate(db: SQLiteDatabase) {
        val CREATE_TABLE = "CREATE TABLE IF NOT EXISTS $TABLE_NAME ("
        var query = CREATE_TABLE
        // id is an INTEGER PRIMARY KEY, SQLite's rowid alias: an insert that omits it gets a value
        // assigned automatically, and inserting an existing id fails unless a conflict strategy
        // such as replace is used.
        query += "$COL_ID INTEGER PRIMARY KEY, "
        // No column besides id has a constraint, so a row may fill only the fields its kind of
        // item needs and leave the rest null.
        query += "$COL_ID_PRODUCTO INTEGER, "
        query += "$COL_TIPO INTEGER, "
        query += "$COL_IMAGEN_URL TEXT, "
        query += "$COL_IS_LIBRE INTEGER, "
        query += "$COL_TITULO TEXT, "
        query += "$COL_RESUMEN TEXT, "
        query += "$COL_CATEGORIA TEXT, "
        query += "$COL_FECHA_PUB TEXT, "
        // With TEXT affinity, a number inserted into is3idfp or is3fechapub is stored as text and
        // read back as a string.
        query += "$COL_IS3IDFP TEXT, "
        query += "$COL_IS3FECHA TEXT, "
        query += "$COL_SHARE_PATH TEXT, "
        query += "$COL_TOTAL_FOTOGALERIAS INTEGER, "
        query += "$COL_TOTAL_VIDEOS INTEGER, "
        query += "$COL_ID_PLAZA INTEGER, "

        query += "$COL_TIPO_ELEMENTO INTEGER, "
        query += "$COL_AUTOR TEXT, "
        query += "$COL_CIUDAD TEXT, "
        query += "$COL_FECHA_HORA TEXT, "
        query += "$COL_TEXTO TEXT, "

        query += "$COL_MP3_URL TEXT, "
        query += "$COL_MP3_SHARE_PATH TEXT, "

        query += "$COL_VIDEO_URL TEXT, "
        query += "$COL_DISCOVER_URL TEXT, "
        query += "$COL_PROVIDER_ID_VIDEO TEXT, "
        query += "$COL_TIPO_VIDEO INTEGER, "
        // idPrograma and idCategoriaPrograma are TEXT, so numeric ids written here are stored and
        // compared as strings; for example, "10" sorts before "9".
        query += "$COL_ID_PROGRAMA TEXT, "
        query += "$COL_ID_CATEGORIA_PROGRAMA TEXT, "
        query += "$COL_FEED_URL TEXT, "
        // Last column, so it has no trailing comma before the closing parenthesis; adding a column
        // after it needs a comma here.
        query += "$COL_SOURCE_URL TEXT "

        query += ");"

        db.execSQL(query)
    }

    fun delete(db: SQLiteDatabase) {
        db.execSQL("DROP TABLE IF EXISTS $TABLE_NAME")
    }
}
