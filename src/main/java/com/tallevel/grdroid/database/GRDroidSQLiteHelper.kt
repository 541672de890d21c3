package com.tallevel.grdroid.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.tallevel.grdroid.utilerias.InfoGR

/**
 * Gestor de la conexión y versión de la BD.
 */
internal class GRDroidSQLiteHelper(context: Context?, factory: SQLiteDatabase.CursorFactory?) :
    SQLiteOpenHelper(context, DATABASE_NAME, factory, InfoGR.getVersionCode(context!!)) {

    /**
     * The primary constructor calls context!!, so a null context throws here.
     */
    constructor(context: Context?) : this(context, null)


    override fun onCreate(database: SQLiteDatabase) {
        ConfigTable.onCreate(database)
    }

    /**
     * Método para actualizar las tablas en la BD con cada actualizacion de
     * versionCode de la aplicaión.
     */
    override fun onUpgrade(database: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Because the version is the app versionCode, a higher code runs this on update and leaves
        // Configs empty.
        ConfigTable.onUpgrade(database, oldVersion, newVersion)
    }

    /**
     * Synchronized so that threads sharing this helper do not open the database at the same time.
     */
    @Synchronized
    override fun getReadableDatabase(): SQLiteDatabase {
        return super.getReadableDatabase()
    }

    @Synchronized
    override fun getWritableDatabase(): SQLiteDatabase {
        return super.getWritableDatabase()
    }

    companion object {
        private const val DATABASE_NAME = "GRDroid.db"
    }
}
