/*
 * Builds and migrates the app's SQLite database by delegating to static methods of the table
 * classes, always in a fixed order. SQLiteOpenHelper calls onCreate on the first open and
 * onUpgrade when the stored version is lower than the one given to the constructor. That version
 * comes from InfoGR.getVersionCode, so a change in it is what triggers an upgrade, and a lower
 * value makes the helper's default onDowngrade throw.
 */
package com.tallevel.cancha.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import com.tallevel.cancha.database.tables.AdConfigNoticiasTable
import com.tallevel.cancha.database.tables.AlarmsTable
import com.tallevel.cancha.database.tables.AlineacionesTable
import com.tallevel.cancha.database.tables.CategoriaSeccionTabla
import com.tallevel.cancha.database.tables.ConfigTable
import com.tallevel.cancha.database.tables.DetailGalleryTable
import com.tallevel.cancha.database.tables.FavoritosFotosTable
import com.tallevel.cancha.database.tables.FavoritosTable
import com.tallevel.cancha.database.tables.FotosTabla
import com.tallevel.cancha.database.tables.IncludeRsTable
import com.tallevel.cancha.database.tables.JornadasTable
import com.tallevel.cancha.database.tables.LigasTable
import com.tallevel.cancha.database.tables.MlbTable
import com.tallevel.cancha.database.tables.NoticiasSeccionTable
import com.tallevel.cancha.database.tables.NoticiasTable
import com.tallevel.cancha.database.tables.PartidoDetalleTable
import com.tallevel.cancha.database.tables.PartidosTable
import com.tallevel.cancha.database.tables.PrimeTable
import com.tallevel.cancha.database.tables.RielTable
import com.tallevel.cancha.database.tables.SeccionesTabla
import com.tallevel.cancha.database.tables.SondeoTable
import com.tallevel.cancha.database.tables.StylesTable
import com.tallevel.cancha.database.tables.TvTable
import com.tallevel.cancha.database.tables.VideoTable
import com.tallevel.grdroid.ads.AdConfigTable
import com.tallevel.grdroid.ads.DefaultKeywordsTable
import com.tallevel.grdroid.ads.NexusCatalogTable
import com.tallevel.grdroid.utilerias.InfoGR

/**
 * The context is unwrapped with !!, so passing null throws a NullPointerException even though the
 * parameter type allows it.
 */
class SQLiteDatabaseHelper(context: Context?) : SQLiteOpenHelper(context, DATABASE_NAME, null, InfoGR.getVersionCode(context!!)) {
    /**
     * SQLiteOpenHelper runs this once inside a transaction, so a throw from any table rolls back
     * the whole schema and onCreate runs again on the next open.
     */
    override fun onCreate(db: SQLiteDatabase) {
        ConfigTable.onCreate(db)
        AdConfigTable.onCreate(db)
        NexusCatalogTable.onCreate(db, true)
        DefaultKeywordsTable.onCreate(db, true)
        StylesTable.onCreate(db)
        SeccionesTabla.onCreate(db)
        NoticiasSeccionTable.onCreate(db)
        AdConfigNoticiasTable.onCreate(db)
        CategoriaSeccionTabla.onCreate(db)
        FotosTabla.onCreate(db)
        IncludeRsTable.onCreate(db)
        NoticiasTable.onCreate(db)
        PrimeTable.onCreate(db)
        RielTable.onCreate(db)
        VideoTable.onCreate(db)
        AlineacionesTable.create(db)
        JornadasTable.create(db)
        LigasTable.create(db)
        MlbTable.create(db)
        PartidosTable.create(db)
        PartidoDetalleTable.create(db)
        SondeoTable.onCreate(db)
        FavoritosTable.onCreate(db)
        FavoritosFotosTable.onCreate(db)
        TvTable.create(db)
        AlarmsTable.create(db)
    }

    /**
     * Also runs in one transaction, so any failing step rolls back all of them and keeps the old
     * version. Tables with their own onUpgrade get both version numbers; the delete-then-onCreate
     * pairs run whatever oldVersion is, so going from 40 to 41 or from 12 to 41 rebuilds them the
     * same way.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        AdConfigTable.onUpgrade(db, oldVersion, newVersion)
        NexusCatalogTable.onUpgrade(db, oldVersion, newVersion, true)
        DefaultKeywordsTable.onUpgrade(db, oldVersion, newVersion, true)
        SeccionesTabla.onUpgrade(db, oldVersion, newVersion)
        CategoriaSeccionTabla.onUpgrade(db, oldVersion, newVersion)
        // Keep each delete ahead of its paired onCreate.
        VideoTable.delete(db)
        VideoTable.onCreate(db)
        RielTable.delete(db)
        RielTable.onCreate(db)
        PrimeTable.upgrade(db, oldVersion, newVersion)
        NoticiasTable.delete(db)
        NoticiasTable.onCreate(db)
        IncludeRsTable.onUpgrade(db, oldVersion, newVersion)
        FotosTabla.onUpgrade(db, oldVersion, newVersion)
        AdConfigNoticiasTable.onUpgrade(db, oldVersion, newVersion)
        NoticiasSeccionTable.delete(db)
        NoticiasSeccionTable.onCreate(db)
        // Unlike the pairs above, these two tables get onCreate with no delete before it.
        FavoritosTable.onCreate(db)
        FavoritosFotosTable.onCreate(db)
        ConfigTable.onUpgrade(db, oldVersion, newVersion)
        DetailGalleryTable.onDelete(db)
        AlineacionesTable.onUpgrade(db, oldVersion, newVersion)
        JornadasTable.onUpgrade(db, oldVersion, newVersion)
        LigasTable.onUpgrade(db, oldVersion, newVersion)
        MlbTable.onUpgrade(db, oldVersion, newVersion)
        PartidosTable.onUpgrade(db, oldVersion, newVersion)
        PartidoDetalleTable.onUpgrade(db, oldVersion, newVersion)
        SondeoTable.delete(db)
        SondeoTable.onCreate(db)
        StylesTable.delete(db)
        StylesTable.onCreate(db)
        TvTable.onUpgrade(db)
        AlarmsTable.onUpgrade(db, oldVersion, newVersion)
    }

    companion object {
        /**
         * Name of the database file; changing it opens a different file, which then goes through
         * onCreate.
         */
        private const val DATABASE_NAME = "CANCHA"
    }
}
