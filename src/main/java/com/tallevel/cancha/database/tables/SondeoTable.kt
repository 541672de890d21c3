/*
 * Sets up the Sondeos table with three required INTEGER columns and can drop it again; with no
 * key, the same id, respuesta and plazaid combination may be stored more than once.
 */
package com.tallevel.cancha.database.tables

import android.database.sqlite.SQLiteDatabase

object SondeoTable {
    const val TABLE_NAME = "Sondeos"
    const val COL_PREGUNTAID = "id"
    const val COL_RESPUESTA = "respuesta"
    const val COL_PLAZA = "plazaid"

    @JvmStatic
    fun onCreate(db: SQLiteDatabase) {
        val query = "CREATE TABLE $TABLE_NAME (" +
                "$COL_PREGUNTAID INTEGER NOT NULL, " +
                "$COL_RESPUESTA INTEGER NOT NULL, " +
                "$COL_PLAZA INTEGER NOT NULL " + ");"

        db.execSQL(query)
    }

    @JvmStatic
    fun delete(db: SQLiteDatabase) {
        val query = "DROP TABLE IF EXISTS $TABLE_NAME"
        db.execSQL(query)
    }
}
