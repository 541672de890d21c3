/*
 * Defines the SQLite schema for the Partidos table: constants name every column so other code can
 * refer to them, create issues the CREATE TABLE, and onUpgrade and delete drop it. Every column is
 * TEXT except posicion, which is INTEGER, and eight columns are NOT NULL. The table has no primary
 * key or unique constraint, so rows with the same id can coexist.
 */
package com.tallevel.cancha.database.tables

import android.database.sqlite.SQLiteDatabase

object PartidosTable {
    const val TABLE_NAME = "Partidos"
    const val COL_ID = "id"
    const val COL_FECHA = "fecha"
    const val COL_NUMERO = "numero"
    const val COL_NOMBRE = "nombre"
    const val COL_LIBRE = "libre"
    const val COL_LOCAL = "local"
    const val COL_VISITANTE = "visitante"
    const val COL_IDFC = "idfc"
    const val COL_IDMM = "idmm"
    const val COL_ML = "marlocal"
    const val COL_MV = "marvisitante"
    const val COL_C = "cronicaid"

    const val COL_IMGL = "imgl"
    const val COL_IMGV = "imgv"
    const val COL_MINUTOS = "minutos"
    const val COL_TIEMPO = "tiempo"
    const val COL_TITULO = "titulo"
    const val COL_A = "a"
    const val COL_ESTATUS = "estatus"
    const val COL_GRUPO = "grupo"
    const val COL_LC = "localc"
    const val COL_VC = "visitantec"
    const val COL_HORA = "hora"
    const val COL_Q1 = "q1"
    const val COL_Q2 = "q2"
    const val COL_Q3 = "q3"
    const val COL_Q4 = "q4"
    const val COL_TE = "te"
    const val COL_SEGUIMIENTO = "seguimiento"
    const val COL_POSITION = "posicion"
    const val COL_PENALES = "penales"

    @JvmStatic
    fun create(db: SQLiteDatabase) {
        // The column order here, not the order of the constants, decides positional column
        // indexes; penales, for example, sits right after imgv. Without IF NOT EXISTS this
        // statement throws if the table is already there.
        db.execSQL("CREATE TABLE $TABLE_NAME (" +
                "$COL_ID TEXT NOT NULL, " +
                "$COL_NUMERO TEXT NOT NULL, " +
                "$COL_NOMBRE TEXT NOT NULL, " +
                "$COL_LIBRE TEXT NOT NULL, " +
                "$COL_FECHA TEXT NOT NULL, " +
                "$COL_IDFC TEXT NOT NULL, " +
                "$COL_IDMM TEXT, " +
                "$COL_LOCAL TEXT NOT NULL, " +
                "$COL_VISITANTE TEXT NOT NULL, " +
                "$COL_ML TEXT, " +
                "$COL_MV TEXT, " +
                "$COL_C TEXT, " +
                "$COL_IMGL TEXT, " +
                "$COL_IMGV TEXT, " +
                "$COL_PENALES TEXT, " +
                "$COL_MINUTOS TEXT, " +
                "$COL_TIEMPO TEXT, " +
                "$COL_TITULO TEXT, " +
                "$COL_A TEXT, " +
                "$COL_ESTATUS TEXT, " +
                "$COL_GRUPO TEXT, " +
                "$COL_LC TEXT, " +
                "$COL_VC TEXT, " +
                "$COL_HORA TEXT, " +
                "$COL_Q1 TEXT, " +
                "$COL_Q2 TEXT, " +
                "$COL_Q3 TEXT, " +
                "$COL_Q4 TEXT, " +
                "$COL_TE TEXT, " +
                "$COL_SEGUIMIENTO TEXT, " +
                "$COL_POSITION INTEGER " +
                ");")
    }

    @JvmStatic
    fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Drops before recreating so create does not hit an existing table; oldVersion and
        // newVersion are ignored, so any upgrade discards every stored row.
        db.execSQL("DROP TABLE IF EXISTS $TABLE_NAME")
        create(db)
    }

    fun delete(db: SQLiteDatabase) {
        // IF EXISTS makes this a no-op when the table is absent.
        db.execSQL("DROP TABLE IF EXISTS $TABLE_NAME")
    }
}
