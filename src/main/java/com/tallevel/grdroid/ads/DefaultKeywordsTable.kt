package com.tallevel.grdroid.ads

import android.database.sqlite.SQLiteDatabase

/**
 * The keywords every Nexus placement gets ("default_keywords"), written by
 * AdConfigDAO.saveNexusCatalog. id_plaza exists only in multiplaza databases.
 */
object DefaultKeywordsTable {
    const val TABLE_NAME = "default_keywords"
    const val KEY = "key"
    const val VALUE = "value"
    const val ID_PLAZA = "id_plaza"

    @JvmStatic
    fun onCreate(db: SQLiteDatabase, multiplaza: Boolean) {
        var ddl = "CREATE TABLE " + TABLE_NAME + " ("
        if (multiplaza) ddl += "$ID_PLAZA TEXT, "
        ddl += "$KEY TEXT, "
        ddl += "$VALUE TEXT);"
        db.execSQL(ddl)
    }

    @JvmStatic
    fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int, multiplaza: Boolean) {
        // The keywords come with the catalogue, which is downloaded again at startup.
        db.execSQL("DROP TABLE IF EXISTS $TABLE_NAME")
        onCreate(db, multiplaza)
    }
}
