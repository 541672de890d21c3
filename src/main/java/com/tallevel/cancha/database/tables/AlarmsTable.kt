/*
 * Defines the Alarms table's column names and schema. create runs the CREATE TABLE statement, and
 * onUpgrade drops the table before calling create, so alarm rows do not survive a version change.
 */
package com.tallevel.cancha.database.tables

import android.database.sqlite.SQLiteDatabase

object AlarmsTable {

    const val TABLE_NAME: String = "Alarms"
    const val COLUMN_ID: String = "idalarma"
    const val COLUMN_LEYENDA: String = "leyenda"
    const val COLUMN_FECHA: String = "fecha"
    const val COLUMN_STATE: String = "stateAlarma"

    fun create(db: SQLiteDatabase) {
        val CREATE_TABLE = "CREATE TABLE $TABLE_NAME ("
        var query = CREATE_TABLE
        // idalarma is NOT NULL but is not a key, so the same id can be stored in several rows.
        query += "$COLUMN_ID INTEGER NOT NULL, "
        query += "$COLUMN_LEYENDA TEXT, "
        query += "$COLUMN_FECHA TEXT, "
        query += "$COLUMN_STATE TEXT "
        query += ");"

        db.execSQL(query)
    }

    fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL("DROP TABLE IF EXISTS $TABLE_NAME")
        create(db)
    }

}
