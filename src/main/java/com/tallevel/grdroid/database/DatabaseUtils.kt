package com.tallevel.grdroid.database

import android.content.Context

/**
 * Gestor de los utilidades de la base de datos.
 */
object DatabaseUtils {
    private var dbManager: GRDatabaseManager? = null

    /**
     * Obtiene una instancia para acceder a la base de datos, de ser necesario la crea.
     * @param ctx Contexto de la aplicacion en donde se usara la base de datos.
     * @return Gestor de la base de datos.
     */
    @JvmStatic
    fun getDataManager(ctx: Context?): GRDatabaseManager {
        // Creates the manager on the first call and reuses it afterwards. Contexts passed on later
        // calls are ignored.
        val manager = dbManager ?: GRDatabaseManager(ctx)
        dbManager = manager
        return manager
    }
}
