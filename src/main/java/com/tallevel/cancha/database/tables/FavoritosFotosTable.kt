/*
 * Describes the FavoritosFotos table: rows with article id, product id and position integers plus
 * optional text columns. onCreate uses CREATE TABLE IF NOT EXISTS, so calling it on an existing
 * table leaves the table and its rows untouched. onUpgrade drops first, so after an upgrade the
 * table always starts empty.
 */
package com.tallevel.cancha.database.tables

import android.database.sqlite.SQLiteDatabase
import kotlin.jvm.JvmStatic

object FavoritosFotosTable {
    const val TABLE_NAME: String = "FavoritosFotos"
    const val ID_ARTICULO: String = "IdArticulo"
    const val ID_PRODUCTO: String = "IdProducto"
    const val ORDER: String = "Position"
    const val URL_IMAGE: String = "UrlImage"
    const val PIE: String = "Pie"
    const val IT: String = "it"
    const val SHARE_PATH: String = "sharePath"

    @JvmStatic
    fun onCreate(db: SQLiteDatabase) {
        val CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
        var query = CREATE_TABLE

        query += StringBuilder().append(ID_ARTICULO).append(" INTEGER NOT NULL, ").toString()
        query += StringBuilder().append(ID_PRODUCTO).append(" INTEGER NOT NULL, ").toString()
        // IdArticulo, IdProducto and Position must be non-null; every text column after them may
        // be null.
        query += StringBuilder().append(ORDER).append(" INTEGER NOT NULL, ").toString()
        query += "$URL_IMAGE TEXT, "
        query += StringBuilder().append(PIE).append(" TEXT, ").toString()
        query += "$IT TEXT, "
        query += "$SHARE_PATH TEXT "

        query += ");"
        db.execSQL(query)
    }

    fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL("DROP TABLE IF EXISTS $TABLE_NAME")
        onCreate(db)
    }
}
