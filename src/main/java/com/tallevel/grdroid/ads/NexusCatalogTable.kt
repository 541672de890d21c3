package com.tallevel.grdroid.ads

import android.database.sqlite.SQLiteDatabase

/**
 * The Nexus placement catalogue ("catalogo_nexus"), written by AdConfigDAO.saveNexusCatalog and
 * read by AdConfigDAO.getPlacement. kw_keys/kw_values hold a placement's own keywords, joined
 * with commas. id_plaza exists only in multiplaza databases.
 */
object NexusCatalogTable {
    const val TABLE_NAME = "catalogo_nexus"
    const val INDEX = "idx"
    const val PLACEMENT_ID = "placement_id"
    const val WIDTH = "width"
    const val HEIGHT = "height"
    const val INVENTORY_CODE = "inventory_code"
    const val KW_KEYS = "kw_keys"
    const val KW_VALUES = "kw_values"
    const val ID_PLAZA = "id_plaza"

    @JvmStatic
    fun onCreate(db: SQLiteDatabase, multiplaza: Boolean) {
        var ddl = "CREATE TABLE " + TABLE_NAME + " ("
        if (multiplaza) ddl += "$ID_PLAZA TEXT, "
        ddl += "$INDEX INTEGER, "
        ddl += "$PLACEMENT_ID TEXT, "
        ddl += "$WIDTH INTEGER, "
        ddl += "$HEIGHT INTEGER, "
        ddl += "$INVENTORY_CODE TEXT, "
        ddl += "$KW_KEYS TEXT, "
        ddl += "$KW_VALUES TEXT);"
        db.execSQL(ddl)
    }

    @JvmStatic
    fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int, multiplaza: Boolean) {
        // The catalogue is downloaded again at startup, so the table is simply rebuilt.
        db.execSQL("DROP TABLE IF EXISTS $TABLE_NAME")
        onCreate(db, multiplaza)
    }
}
