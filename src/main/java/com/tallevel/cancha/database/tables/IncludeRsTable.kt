/*
 * Defines the IncludeRsTable schema, built in one concatenated expression. onUpgrade drops and
 * recreates the table, so stored rows are lost.
 */
package com.tallevel.cancha.database.tables

import android.database.sqlite.SQLiteDatabase
import kotlin.jvm.JvmStatic

internal object IncludeRsTable {

    const val T_NAME: String = "IncludeRsTable"
    const val C_NEWS_ID: String = "NewsId"
    const val C_PRODUCT_ID: String = "ProductId"
    const val C_INDEX: String = "ItemIndex"
    const val C_HTML: String = "Html"
    const val C_DOMINIO: String = "Dominio"

    /**
     * Shared suffix for the three integer columns. It ends in a comma and space, so it fits only
     * before another column, never on the last one.
     */
    private const val INTEGER = " INTEGER, "

    @JvmStatic
    fun onCreate(db: SQLiteDatabase) {
        val CREATE_TABLE = "CREATE TABLE $T_NAME ("
        val query = CREATE_TABLE +
                C_NEWS_ID + INTEGER +
                C_PRODUCT_ID + INTEGER +
                C_INDEX + INTEGER +
                C_HTML + " TEXT, " +
                C_DOMINIO + " TEXT" +
                ");"

        db.execSQL(query)
    }

    @JvmStatic
    fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL("DROP TABLE IF EXISTS $T_NAME")
        onCreate(db)
    }
}
