/*
 * Names and creates the CategoriaSeccion table; onUpgrade drops it and calls onCreate, discarding
 * every stored row.
 */
package com.tallevel.cancha.database.tables

import android.database.sqlite.SQLiteDatabase
import kotlin.jvm.JvmStatic

internal object CategoriaSeccionTabla {

    const val T_NAME: String = "CategoriaSeccion"
    const val C_ID_COMPOUND: String = "idCompound"
    const val C_NAME: String = "name"
    const val C_FEED_URL: String = "feedUrl"
    const val C_ORDEN: String = "Orden"

    @JvmStatic
    fun onCreate(db: SQLiteDatabase) {
        val CREATE_TABLE = "CREATE TABLE $T_NAME ("
        var query = CREATE_TABLE
        // As an INTEGER PRIMARY KEY, idCompound is SQLite's rowid alias, so each value must be
        // unique and inserting an existing idCompound fails with a constraint error unless a
        // conflict strategy such as replace is used.
        query += "$C_ID_COMPOUND INTEGER PRIMARY KEY NOT NULL, "
        query += "$C_NAME TEXT, "
        query += "$C_FEED_URL TEXT, "
        query += "$C_ORDEN INTEGER"
        query += ");"

        db.execSQL(query)
    }

    @JvmStatic
    fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL("DROP TABLE IF EXISTS $T_NAME")
        onCreate(db)
    }
}
