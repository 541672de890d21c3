/*
 * Stores entries as name/value text pairs with integer nodegroup and persist columns. onCreate
 * builds the Configs table, and onUpgrade drops and rebuilds it, losing every entry.
 */
package com.tallevel.cancha.database.tables

import android.database.sqlite.SQLiteDatabase
import kotlin.jvm.JvmStatic

internal object ConfigTable {

    const val TABLE_NAME: String = "Configs"
    const val COL_CONFIGNAME: String = "name"
    const val COL_VALUE: String = "value"
    const val COL_GROUP: String = "nodegroup"
    const val COL_PERSIST: String = "persist"


    @JvmStatic
    fun onCreate(db: SQLiteDatabase) {
        val CREATE_TABLE = "CREATE TABLE $TABLE_NAME ("
        var query = CREATE_TABLE
        // All four columns are NOT NULL and none is a key, so two rows may share the same name.
        query += "$COL_CONFIGNAME TEXT NOT NULL, "
        query += "$COL_VALUE TEXT NOT NULL, "
        query += "$COL_GROUP INTEGER NOT NULL, "
        query += "$COL_PERSIST INTEGER NOT NULL "
        query += ");"

        db.execSQL(query)
    }

    @JvmStatic
    fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL("DROP TABLE IF EXISTS $TABLE_NAME")
        onCreate(db)
    }
}
