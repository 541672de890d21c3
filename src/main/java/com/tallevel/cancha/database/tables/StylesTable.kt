/*
 * Declares the Styles table schema, with constants for its column names, onCreate to build it and
 * delete to drop it.
 */
package com.tallevel.cancha.database.tables

import android.database.sqlite.SQLiteDatabase

object StylesTable {
    const val TABLE_NAME = "Styles"
    const val COL_STYLE = "style"
    const val COL_STYLE_ID = "styleId"
    const val COL_PROPERTY = "property"
    const val COL_GROUP = "grupo"
    const val COL_COLOR = "color"
    const val COL_BGCOLOR = "bgcolor"
    const val COL_SIZE = "size"
    const val COL_MARGIN = "margin"
    const val COL_RADIUS = "radius"
    const val COL_LAYOUT = "layout"
    const val COL_BOLD = "bold"
    const val COL_SCALE = "scale"
    const val COL_ALWAYS = "always"

    @JvmStatic
    fun onCreate(db: SQLiteDatabase) {
        // style, styleId, property and grupo are required, while the other nine columns are
        // nullable INTEGER, so colors and sizes are stored as numbers. No key exists, so nothing
        // stops duplicate rows.
        val query = "CREATE TABLE $TABLE_NAME (" +
                "$COL_STYLE TEXT NOT NULL, " +
                "$COL_STYLE_ID INTEGER NOT NULL, " +
                "$COL_PROPERTY TEXT NOT NULL, " +
                "$COL_GROUP INTEGER NOT NULL, " +
                "$COL_COLOR INTEGER, " +
                "$COL_BGCOLOR INTEGER, " +
                "$COL_SIZE INTEGER, " +
                "$COL_MARGIN INTEGER, " +
                "$COL_RADIUS INTEGER, " +
                "$COL_LAYOUT INTEGER, " +
                "$COL_BOLD INTEGER, " +
                "$COL_SCALE INTEGER, " +
                "$COL_ALWAYS INTEGER" +
                ");"

        db.execSQL(query)
    }

    @JvmStatic
    fun delete(db: SQLiteDatabase) {
        // IF EXISTS keeps this from failing when the table was never created.
        val query = "DROP TABLE IF EXISTS $TABLE_NAME"
        db.execSQL(query)
    }
}
