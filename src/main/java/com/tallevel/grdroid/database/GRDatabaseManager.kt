package com.tallevel.grdroid.database

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper
import com.tallevel.grdroid.log.Log

/**
 * Define el gestor de la interacción con la BD.
 */
class GRDatabaseManager(context: Context?) {
    // Database fields
    private var db: SQLiteDatabase? = null
    private val confsDAO: ConfigDAO


    /**
     * Each manager opens its own helper. The database version comes from the app versionCode.
     */
    init {
        val helper: SQLiteOpenHelper = GRDroidSQLiteHelper(context, null)
        try {
            // When opening fails, db stays null. ConfigDAO then returns null from getConfig and
            // ignores every save.
            db = helper.writableDatabase
        } catch (ex: SQLiteException) {
            Log.e(TAG, "Error de concurrencia... Se tratara de reusar una BD la ya instanciada... " + ex.message)
            try {
                db?.close()
            } catch (ex1: SQLiteException) {
                Log.e(TAG, "Error al utilizar la instancia de BD actual... " + ex1.message)
                db?.close()
            } catch (ex1: StackOverflowError) {
                Log.e(TAG, "StackOverflowError Error al utilizar la instancia de BD actual... " + ex1.message)
                db?.close()
            }
        }
        // Built even when db is null, so callers never get an exception from this constructor.
        confsDAO = ConfigDAO(db)
    }

    /**
     * Obtiene los valores de las configuraciones para ser usados de la base de datos, ordenados por nombre y grupo.
     *
     * @param configName  String a buscar en la configuracion.
     * @return Configuracion obtenida.
     */
    fun getConfig(configName: String?): Array<String?>? =
        confsDAO.getConfig(configName)

    /**
     * Guarda un valor de una configuración.
     *
     * @param configName     Nombre del parametro de la configuracion.
     * @param value          Valor del parametro de la configuracion.
     */
    fun saveConfig(configName: String?, value: String?, shouldPersist: Boolean) {
        // The DAO result is dropped; it is always false anyway.
        confsDAO.saveConfig(configName, value, shouldPersist)
    }

    /**
     * Guarda una colección de configuraciones en la base de datos.
     *
     * @param configsContainer Lista de configuraciones para guardar.
     */
    fun saveConfigs(configsContainer: MutableList<ContentValues>?) {
        // Whether the batch was committed is not reported to the caller.
        confsDAO.saveConfigs(configsContainer)
    }

    companion object {
        private const val TAG = "GRDatabaseManager"
    }
}
