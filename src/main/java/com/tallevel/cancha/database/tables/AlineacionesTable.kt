/*
 * Keeps the Alineaciones table's column names and schema. create issues the CREATE TABLE, and
 * onUpgrade drops the table and recreates it with no rows kept. delete only drops it, so no table
 * exists until create runs again.
 */
package com.tallevel.cancha.database.tables

import android.database.sqlite.SQLiteDatabase
import kotlin.jvm.JvmStatic

internal object AlineacionesTable {

    const val TABLE_NAME: String = "Alineaciones"
    const val COL_ID: String = "id"
    const val COL_NOMBRE: String = "nombre"
    const val COL_NUMERO: String = "numero"
    const val COL_ICONOS: String = "iconos"
    const val COL_TIPO: String = "tipo"

    @JvmStatic
    fun create(db: SQLiteDatabase) {
        val CREATE_TABLE = "CREATE TABLE $TABLE_NAME ("
        var query = CREATE_TABLE
        // id, nombre, numero and tipo are NOT NULL while iconos may be null; with no key
        // constraint, duplicate ids are accepted.
        query += "$COL_ID TEXT NOT NULL, "
        query += "$COL_NOMBRE TEXT NOT NULL, "
        query += "$COL_NUMERO TEXT NOT NULL, "
        query += "$COL_ICONOS TEXT, "
        query += "$COL_TIPO TEXT NOT NULL"
        query += ");"

        db.execSQL(query)
    }

    @JvmStatic
    fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL("DROP TABLE IF EXISTS $TABLE_NAME")
        create(db)
    }

    fun delete(db: SQLiteDatabase) {
        db.execSQL("DROP TABLE IF EXISTS $TABLE_NAME")
    }
}
