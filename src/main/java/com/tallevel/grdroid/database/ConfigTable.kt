package com.tallevel.grdroid.database

import android.database.sqlite.SQLiteDatabase

/**
 * Define la tabla para el almacenamiento de la configuración.
 */
object ConfigTable {

    const val TABLE_NAME: String = "Configs"
    const val COL_CONFIGNAME: String = "name"
    const val COL_VALUE: String = "value"
    const val COL_GROUP: String = "nodegroup"
    const val COL_PERSIST: String = "persist"

    /**
     * Crea la table Configs
     */
    @JvmStatic
    fun onCreate(database: SQLiteDatabase) {
        // There is no key or unique constraint, so one name can have several rows. Value is NOT
        // NULL, so saving a null value cannot insert a row.
        val CREATE_STATMENT = ("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
                + COL_CONFIGNAME + " TEXT NOT NULL, "
                + COL_VALUE + " TEXT NOT NULL, "
                + COL_GROUP + " INTEGER NOT NULL, "
                + COL_PERSIST + " INTEGER NOT NULL "
                + ");")
        database.execSQL(CREATE_STATMENT)
    }


    /**
     * Actualiza la tabla de Configs
     */
    @JvmStatic
    fun onUpgrade(database: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Rows not marked persistent are discarded on upgrade.
        onCreate(database)
        database.execSQL("DELETE FROM $TABLE_NAME WHERE $COL_PERSIST = 0")
    }
}
