/*
 * Stores and reads string values in a private SharedPreferences file, addressing each by an
 * integer id from 0 to 5 that getKey turns into a key name. Each accessor resolves the key first
 * and does nothing when the id is unknown, returning an empty string or false instead. The retry
 * counts are kept as strings too.
 */
package com.tallevel.grdroid.grid

import android.content.Context

import com.tallevel.grdroid.log.Log

object GRIDPreferences {
    const val GRID = 0
    const val ERROR = 1
    const val FECHA = 2
    const val REINTENTOS = 3
    const val MAXREINTENTOS = 4
    const val URL = 5
    private const val KEY_GRID = "GRID"
    private const val KEY_ERROR = "Error"
    private const val KEY_FECHA = "Fecha"
    private const val KEY_REINTENTOS = "Reintentos"
    private const val KEY_MAXRETRY = "MaxReintentos"
    private const val KEY_URL = "GridURL"
    private const val EMPTY = ""
    private const val SPREF = "GR_GRID_test"
    private const val TAG = "GRIDPreferences"

    /**
     * Obtiene la información asociada al Id.
     */
    @JvmStatic
    fun getGRID(context: Context?, idPref: Int): String {
        try {
            val key = getKey(idPref)
            // With a non-null default, getString yields an empty string for a missing key; a null
            // context, unknown id or exception also ends in the empty result below.
            if (key != null && context != null) {
                val pref = context.getSharedPreferences(SPREF, Context.MODE_PRIVATE)
                return pref.getString(key, EMPTY)!!
            }
        } catch (e: Exception) {
            Log.e(TAG, "getGRid() :: " + e.message)
        }
        return EMPTY
    }

    private fun getKey(idPref: Int): String? {
        var key: String? = null
        when (idPref) {
            GRID -> key = KEY_GRID
            ERROR -> key = KEY_ERROR
            FECHA -> key = KEY_FECHA
            URL -> key = KEY_URL
            REINTENTOS -> key = KEY_REINTENTOS
            MAXREINTENTOS -> key = KEY_MAXRETRY
        }
        return key
    }

    /**
     * Establece el valor de un key.
     */
    @JvmStatic
    fun setGRID(context: Context?, idPref: Int, value: String?): Boolean {
        val key = getKey(idPref)
        var result = false
        if (key != null && context != null) {
            val pref = context.getSharedPreferences(SPREF, Context.MODE_PRIVATE)
            // commit writes synchronously and reports success; a null value removes the key, so
            // later reads return the empty default.
            result = pref.edit().putString(key, value).commit()
        }
        return result
    }

    /**
     * Borra el valor asociado a un preference
     * @return true si se ejecuto true
     */
    fun deleteGRID(context: Context, idPref: Int): Boolean {
        val key = getKey(idPref)
        var result = false
        if (key != null) {
            val pref = context.getSharedPreferences(SPREF, Context.MODE_PRIVATE)
            // Stores an empty string rather than removing the key; getGRID returns the same empty
            // value either way.
            result = pref.edit().putString(key, EMPTY).commit()
        }
        return result
    }
}
