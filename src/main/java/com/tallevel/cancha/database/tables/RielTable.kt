/*
 * Describes the Rieles table with column name constants plus calls to create and drop it; there is
 * no upgrade step, and since onCreate lacks IF NOT EXISTS, a rebuild needs delete first.
 */
package com.tallevel.cancha.database.tables

import android.database.sqlite.SQLiteDatabase

object RielTable {
    const val TABLE_NAME = "Rieles"
    const val COL_ID_RIEL = "rielId"
    const val COL_ID_NEWS = "newsId"
    const val COL_ID_PRODUCT = "productId"
    const val COL_ORDER = "position"
    const val COL_STYLE_ID = "styleId"
    const val COL_STYLE_BKG_COLOR = "styleBkgColor"
    const val COL_STYLE_TXT_COLOR = "styleTxtColor"

    @JvmStatic fun onCreate(db: SQLiteDatabase) {
        // Every column is required except the two style colors, which are nullable TEXT; the
        // position column is named by COL_ORDER.
        db.execSQL("CREATE TABLE $TABLE_NAME (" +
                "$COL_ID_RIEL INTEGER NOT NULL, " +
                "$COL_ID_NEWS INTEGER NOT NULL, " +
                "$COL_ID_PRODUCT INTEGER NOT NULL, " +
                "$COL_ORDER INTEGER NOT NULL, " +
                "$COL_STYLE_ID INTEGER NOT NULL, " +
                "$COL_STYLE_BKG_COLOR TEXT, " +
                "$COL_STYLE_TXT_COLOR TEXT" +
                ");")
    }

    @JvmStatic fun delete(db: SQLiteDatabase) {
        db.execSQL("DROP TABLE IF EXISTS $TABLE_NAME")
    }
}
