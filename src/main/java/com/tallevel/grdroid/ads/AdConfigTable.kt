/*
 * Defines the SQLite table for stored ad configurations as column-name constants, plus create and
 * upgrade hooks that take an open SQLiteDatabase.
 */
package com.tallevel.grdroid.ads

import android.database.sqlite.SQLiteDatabase

object AdConfigTable {
    const val TABLE_NAME = "adConfig"
    const val ID = "IdConfig"
    const val POSICION = "Posicion"
    const val URL = "URL"
    const val INDICE = "Indice"
    const val TIEMPO = "Tiempo"
    const val CADUCIDAD = "Caducidad"
    const val CERRABLE = "Cerrable"
    const val VISIBLE = "Visible"
    const val ANIMACION = "Animacion"
    const val AD_SHOW_ALWAYS = "adShowAlways"
    const val ARR_CONTAINER_HEIGHT = "ArrContainerHeight"
    const val ARR_NEXUS_INDEX = "ArrNexusIndex"
    const val CIERRE_TST = "CierreTimestamp"
    const val ADTYPE: String = "adType"
    const val AD_BROWSE_OUT = "adBrowseOut"
    const val P_SEGMENTATION = "ps"

    @JvmStatic
    fun onCreate(db: SQLiteDatabase) {

        // Columns are built in a fixed order. ARR_CONTAINER_HEIGHT and ARR_NEXUS_INDEX are TEXT,
        // so array values must be turned into strings before they are inserted.
        var ddl = "CREATE TABLE " + TABLE_NAME + " ("
        ddl += "$ID INTEGER NOT NULL, "
        ddl += "$POSICION TEXT NOT NULL, "
        ddl += "$URL TEXT NOT NULL, "
        ddl += "$INDICE INTEGER, "
        ddl += "$TIEMPO INTEGER, "
        ddl += "$CADUCIDAD INTEGER, "
        ddl += "$CERRABLE INTEGER, "
        ddl += "$VISIBLE INTEGER, "
        ddl += "$ANIMACION INTEGER, "
        ddl += "$ARR_CONTAINER_HEIGHT TEXT, "
        ddl += "$CIERRE_TST INTEGER, "
        ddl += "$P_SEGMENTATION INTEGER, "
        ddl += "$ARR_NEXUS_INDEX TEXT, "
        ddl += "$ADTYPE INTEGER, "
        ddl += "$AD_BROWSE_OUT INTEGER, "
        ddl += "$AD_SHOW_ALWAYS INTEGER);"
        db.execSQL(ddl)
    }

    @JvmStatic
    fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Any version change drops the table and recreates it, so all stored ad rows are lost and
        // must be written again.
        db.execSQL("DROP TABLE IF EXISTS $TABLE_NAME")
        onCreate(db)
    }
}
