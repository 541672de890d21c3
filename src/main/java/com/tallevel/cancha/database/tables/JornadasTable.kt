/*
 * Names the Jornadas table's columns and manages its lifetime. create issues CREATE TABLE,
 * onUpgrade drops the table and recreates it empty, and delete drops it without recreating it.
 */
package com.tallevel.cancha.database.tables

import android.database.sqlite.SQLiteDatabase
import kotlin.jvm.JvmStatic

object JornadasTable {

    const val TABLE_NAME: String = "Jornadas"
    const val COL_ID: String = "id"
    const val COL_URL: String = "url"
    const val COL_NOMBRE: String = "nombre"
    const val COL_LIBRE: String = "libre"
    const val COL_STATUS: String = "status"
    const val COL_CHECKSUM: String = "checksum"
    const val COL_ORDER: String = "orden"

    @JvmStatic
    fun create(db: SQLiteDatabase) {
        val CREATE_TABLE = "CREATE TABLE $TABLE_NAME ("
        var query = CREATE_TABLE
        // id, url, checksum and orden are NOT NULL, while nombre, libre and status may be null. No
        // column is a key, so a repeated id is stored as a separate row.
        query += "$COL_ID TEXT NOT NULL, "
        query += "$COL_URL TEXT NOT NULL, "
        query += "$COL_NOMBRE TEXT, "
        query += "$COL_LIBRE TEXT, "
        query += "$COL_STATUS TEXT, "
        query += "$COL_CHECKSUM TEXT NOT NULL, "
        query += "$COL_ORDER INTEGER NOT NULL"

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
