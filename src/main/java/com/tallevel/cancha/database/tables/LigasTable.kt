/*
 * Defines the Ligas table as column-name constants and three statements that build, rebuild or
 * drop it. onUpgrade drops the table and then calls create, while delete only drops it, so create
 * must run again before the table is used.
 */
package com.tallevel.cancha.database.tables

import android.database.sqlite.SQLiteDatabase

object LigasTable {
    const val TABLE_NAME = "Ligas"
    const val COL_ID = "id"
    const val COL_JORNADA = "jornada"
    const val COL_NOMBRE = "nombre"
    const val COL_PATH = "path"
    const val COL_FEED = "urlFeed"
    const val COL_FILE = "file"
    const val COL_LIBRE = "libre"
    const val COL_TIPO = "tipo"
    const val COL_TORNEO = "torneo"
    const val COL_RONDA = "ronda"
    const val COL_IS3IDFP = "isidfp"
    const val COL_URL_SEGUIMIENTO = "urlSeguimiento"
    const val COL_TEMPORADA = "temporada"
    const val COL_PRIORIDAD = "prioridad"
    const val COL_ORDER = "orden"

    @JvmStatic
    fun create(db: SQLiteDatabase) {
        // Only id, nombre and orden reject NULL; prioridad and orden are INTEGER and the rest are
        // TEXT. No primary key is declared, so the same id can be stored twice.
        val createTable = "CREATE TABLE " + TABLE_NAME + " (" +
                COL_ID + " TEXT NOT NULL, " +
                COL_JORNADA + " TEXT, " +
                COL_NOMBRE + " TEXT NOT NULL, " +
                COL_PATH + " TEXT, " +
                COL_FEED + " TEXT, " +
                COL_FILE + " TEXT, " +
                COL_LIBRE + " TEXT, " +
                COL_TIPO + " TEXT, " +
                COL_TORNEO + " TEXT, " +
                COL_RONDA + " TEXT, " +
                COL_IS3IDFP + " TEXT, " +
                COL_URL_SEGUIMIENTO + " TEXT, " +
                COL_TEMPORADA + " TEXT, " +
                COL_PRIORIDAD + " INTEGER, " +
                COL_ORDER + " INTEGER NOT NULL" +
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
