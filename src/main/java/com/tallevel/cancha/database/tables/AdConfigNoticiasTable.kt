/*
 * Holds column names for the adConfigNoticias SQLite table and creates it. onCreate appends one
 * column definition at a time into a single CREATE TABLE statement, and onUpgrade drops the table
 * before calling onCreate, so upgrading discards every stored row.
 */
package com.tallevel.cancha.database.tables

import android.database.sqlite.SQLiteDatabase
import kotlin.jvm.JvmStatic

internal object AdConfigNoticiasTable {
    const val TABLE_NAME = "adConfigNoticias"

    const val ID = "IdConfig"

    const val ID_SECCION = "IdSeccion"

    const val AD_TYPE = "adType"

    const val POSICION = "Posicion"

    const val ARR_TOP = "ArrTopPadding"
    const val ARR_NEXUS_INDEX = "ArrNexusIndex"

    @JvmStatic
    fun onCreate(db: SQLiteDatabase) {
        val CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " ("

        var query = CREATE_TABLE

        query += StringBuilder().append(ID_SECCION).append(" INTEGER, ")
                .toString()
        query += StringBuilder().append(AD_TYPE).append(" INTEGER, ")
                .toString()
        // Posicion is the only NOT NULL column here, so an insert that leaves it out is rejected
        // by SQLite.
        query += StringBuilder().append(POSICION).append(" TEXT NOT NULL, ")
                .toString()
        query += StringBuilder().append(ARR_TOP).append(" INTEGER, ")
                .toString()
        query += StringBuilder().append(ARR_NEXUS_INDEX).append(" TEXT")
                .toString()
        query += ");"

        db.execSQL(query)
    }

    @JvmStatic
    fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL("DROP TABLE IF EXISTS $TABLE_NAME")
        onCreate(db)
    }
}
