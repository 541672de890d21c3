/*
 * Defines the PartidoDetalle table of five text columns, with create, an onUpgrade that drops and
 * rebuilds it, and delete, which only drops it.
 */
package com.tallevel.cancha.database.tables

import android.database.sqlite.SQLiteDatabase

object PartidoDetalleTable {
    const val TABLE_NAME = "PartidoDetalle"
    const val COL_ID = "id"
    const val COL_ICONO = "icono"
    const val COL_NOMBRE = "nombre"
    const val COL_MINUTO = "minuto"
    const val COL_TIPO = "tipo"

    @JvmStatic
    fun create(db: SQLiteDatabase) {
        // Every column is TEXT NOT NULL, so an insert missing any value fails, and minuto sorts as
        // text, putting "10" before "9".
        val createTable = "CREATE TABLE " + TABLE_NAME + " (" +
                COL_ID + " TEXT NOT NULL, " +
                COL_ICONO + " TEXT NOT NULL, " +
                COL_NOMBRE + " TEXT NOT NULL, " +
                COL_MINUTO + " TEXT NOT NULL, " +
                COL_TIPO + " TEXT NOT NULL" +
                ");"

        db.execSQL(createTable)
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
