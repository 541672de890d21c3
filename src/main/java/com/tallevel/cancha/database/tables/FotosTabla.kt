/*
 * Holds the ImpresaFoto table's column names. onCreate builds the CREATE TABLE statement one
 * column at a time, and onUpgrade drops the table and calls onCreate, discarding stored rows. The
 * object name and the SQL table name differ, so queries must use TABLE_NAME.
 */
package com.tallevel.cancha.database.tables

import android.database.sqlite.SQLiteDatabase
import kotlin.jvm.JvmStatic

object FotosTabla {
    const val TABLE_NAME: String = "ImpresaFoto"
    const val ID_GALERIA: String = "IdGaleria"
    const val ID_PRODUCTO: String = "IdProducto"
    const val ORDER: String = "Position"
    const val URL: String = "UrlImgGdePrev"
    const val PIE: String = "Pie"
    const val IT: String = "it"
    const val TIPOWSS: String = "tipowss"

    @JvmStatic
    fun onCreate(db: SQLiteDatabase) {
        // Plain CREATE TABLE without IF NOT EXISTS: running onCreate while ImpresaFoto exists
        // makes execSQL throw, so it should run only on a fresh database or after the drop in
        // onUpgrade.
        val CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " ("
        var query = CREATE_TABLE

        query += StringBuilder().append(ID_GALERIA).append(" INTEGER NOT NULL, ").toString()
        query += StringBuilder().append(ID_PRODUCTO).append(" INTEGER NOT NULL, ").toString()
        query += StringBuilder().append(ORDER).append(" INTEGER NOT NULL, ").toString()
        query += StringBuilder().append(URL).append(" TEXT, ").toString()
        query += StringBuilder().append(PIE).append(" TEXT, ").toString()
        query += StringBuilder().append(IT).append(" TEXT, ").toString()
        query += StringBuilder().append(TIPOWSS).append(" TEXT ").toString()

        query += ");"
        db.execSQL(query)
    }

    @JvmStatic
    fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL("DROP TABLE IF EXISTS $TABLE_NAME")
        onCreate(db)
    }
}
