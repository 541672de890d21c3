/*
 * Names the DetailGallery table and offers only onDelete, which drops it if it exists.
 */
package com.tallevel.cancha.database.tables

import android.database.sqlite.SQLiteDatabase
import kotlin.jvm.JvmStatic

internal object DetailGalleryTable {
    const val TABLE_NAME: String = "DetailGallery"

    @JvmStatic
    fun onDelete(db: SQLiteDatabase) {
        db.execSQL("DROP TABLE IF EXISTS $TABLE_NAME")
    }
}
