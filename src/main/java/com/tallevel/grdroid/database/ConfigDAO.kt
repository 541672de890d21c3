package com.tallevel.grdroid.database

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.utilerias.Utilities

/**
 * Administrador de configuraciones almacenadas en la BD.
 */
class ConfigDAO internal constructor(db: SQLiteDatabase?) {

    companion object {
        private const val TAG = "ConfigDAO"
    }

    private val db: SQLiteDatabase? = db

    /**
     * Obtiene el ContentValue de un valor tipo configuración.
     *
     * @param name     Valor del campo name en la tabla de config.
     * @param value    Valor de la configuracion.
     * @param group    Grupo en el que puede ir en la tabla.(>= 0)
     * @param persist  Determina si en la tabla la configuracion es persistente o no entre actualizaciones.
     * @return ContentValues Valor de los campos requeridos.
     */
    private fun getConfigCV(name: String?, value: String?, group: Int, persist: Boolean): ContentValues {
        // A negative group leaves the column out, so an update keeps each row's existing group.
        val values = ContentValues()
        values.put(ConfigTable.COL_CONFIGNAME, name)
        values.put(ConfigTable.COL_VALUE, value)
        if (group >= 0) values.put(ConfigTable.COL_GROUP, group)
        values.put(ConfigTable.COL_PERSIST, if (persist) 1 else 0)
        return values
    }

    /**
     * Obtiene los valores de las configuraciones para ser usados, ordenados por nombre y grupo.
     *
     * @param configName  String a buscar como like
     * @return Arreglo de String que contiene los valores para usar, null si no hay BD o el nombre esta vacio.
     */
    fun getConfig(configName: String?): Array<String?>? {
        var result: Array<String?>? = null

        // Returns null when there is no database or the name is empty.
        if (db != null && !Utilities.isNullorEmpty(configName)) {
            try {
                // This is a prefix match: "foo" also matches "foo.bar" and "foobar". A % or _
                // inside configName acts as a wildcard. Results are sorted by name, then by group.
                val c: Cursor = db.query(
                    ConfigTable.TABLE_NAME,
                    arrayOf(ConfigTable.COL_VALUE),
                    ConfigTable.COL_CONFIGNAME + " Like ?",
                    arrayOf("$configName%"),
                    null,
                    null,
                    ConfigTable.COL_CONFIGNAME + ", " + ConfigTable.COL_GROUP,
                )
                // With no matching rows the result is a one-element array holding "", not an empty
                // array. An exception gives the same result.
                result = if (c.count > 0) arrayOfNulls(c.count) else arrayOf("")
                var i = 0
                while (c.moveToNext()) {
                    result[i] = c.getString(0)
                    i++
                }
                c.close()
            } catch (ex: Exception) {
                Log.e(TAG, "Exception retrieving config " + ex.message)
                result = arrayOf("")
            }
        }
        return result
    }

    /**
     * Guarda la configuración en la base de Datos.
     *
     * @param configName     Nombre del parametro de la configuracion.
     * @param value          Valor del parametro de la configuracion.
     * @return Siempre false.
     */
    fun saveConfig(configName: String?, value: String?, shouldPersist: Boolean): Boolean {
        var cursor: Cursor?
        if (db != null && !Utilities.isNullorEmpty(configName)) {
            try {
                cursor = db.query(
                    ConfigTable.TABLE_NAME,
                    arrayOf(ConfigTable.COL_GROUP),
                    ConfigTable.COL_CONFIGNAME + " = ?",
                    arrayOf(configName),
                    null,
                    null,
                    null,
                )
                db.beginTransaction()
                // Every row with exactly this name is updated, and each row keeps its group.
                if (cursor.count > 0) {
                    db.update(
                        ConfigTable.TABLE_NAME,
                        getConfigCV(configName, value, -1, shouldPersist),
                        ConfigTable.COL_CONFIGNAME + " = ?",
                        arrayOf(configName),
                    )
                } else {
                    cursor.close()
                    // A new name gets MAX(group) + 1, raised into the 1000+ range. For example,
                    // max 5 gives 6 and then 1006, and max 1006 gives 1007.
                    cursor = db.rawQuery("SELECT MAX(" + ConfigTable.COL_GROUP + ") as total FROM " + ConfigTable.TABLE_NAME, null)
                    cursor.moveToNext()
                    var group = cursor.getInt(0)
                    ++group
                    if (group < 1000) group += 1000
                    db.insert(ConfigTable.TABLE_NAME, null, getConfigCV(configName, value, group, shouldPersist))
                }
                db.setTransactionSuccessful()
                cursor.close()
            } catch (ex: Exception) {
                Log.e(TAG, "Exception saving config " + ex.message)
            } finally {
                // When an exception skips setTransactionSuccessful, ending the transaction rolls
                // back the update or insert.
                db.endTransaction()
            }
        }
        return false
    }

    /**
     * Guarda todas las configuraciones de una lista, borrando antes las no persistentes.
     *
     * @param configsContainer Lista de configuraciones para guardar.
     * @return True si se guardo correctamente, false, de lo contrario.
     */
    fun saveConfigs(configsContainer: List<ContentValues>?): Boolean {
        if (db != null && configsContainer != null) {
            try {
                db.beginTransaction()
                // Non-persistent rows are deleted before the list is inserted, so only rows with
                // persist = 1 survive a reload. An exception rolls back the delete as well.
                db.delete(ConfigTable.TABLE_NAME, ConfigTable.COL_PERSIST + " = ?", arrayOf("0"))
                for (i in configsContainer.indices) {
                    db.insert(ConfigTable.TABLE_NAME, null, configsContainer[i])
                }
                db.setTransactionSuccessful()
                // The finally block still runs after this return. It commits, because the
                // transaction is already marked successful.
                return true
            } catch (ex: Exception) {
                Log.e(TAG, "Exception saving startup configs " + ex.message)
            } finally {
                db.endTransaction()
            }
        }
        return false
    }

}
