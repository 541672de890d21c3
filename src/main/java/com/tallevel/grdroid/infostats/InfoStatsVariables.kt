/*
 * Keeps two analytics ids and two base URLs in memory, backed by the private preferences file
 * GR_PREF_INFOSTATS. Each setter updates the cached field and writes it synchronously with
 * commit(), returning whether the write succeeded. Each getter loads its value from preferences on
 * first use, with "" as the default, and caches it after that. InfoStats3 reads the InfoStats3
 * base URL from here.
 */
package com.tallevel.grdroid.infostats

import android.content.Context

object InfoStatsVariables {
    private const val PREFERENCE = "GR_PREF_INFOSTATS"
    private const val KEY_GRCIDCOM = "grc_id_com"
    private const val KEY_GRCIDELEM = "grc_id_elem"
    private const val KEY_URLSTATS = "url_infostats"
    private const val KEY_URLSTATS3 = "url_infostats3"
    /**
     * Null means not loaded yet. Once a getter loads a value, it stays cached, and later
     * preference changes made outside these setters are not seen.
     */
    private var idcom: String? = null
    private var idelem: String? = null
    private var urlStats: String? = null
    private var urlStats3: String? = null

    /**
     * commit() blocks the calling thread until the write finishes. The in-memory value is updated
     * even when commit() returns false. Passing null removes the key, so the next read loads ""
     * again.
     */
    @JvmStatic
    fun setGrcIdCom(context: Context, grcIdCom: String?): Boolean {
        InfoStatsVariables.idcom = grcIdCom
        val prefs = context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE)
        return prefs.edit().putString(KEY_GRCIDCOM, InfoStatsVariables.idcom).commit()
    }

    @JvmStatic
    fun setGrcIdElem(context: Context, grcIdElem: String?): Boolean {
        InfoStatsVariables.idelem = grcIdElem
        val prefs = context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE)
        return prefs.edit().putString(KEY_GRCIDELEM, InfoStatsVariables.idelem).commit()
    }

    @JvmStatic
    fun setUrlInfoStats(context: Context, urlInfoStats: String?): Boolean {
        InfoStatsVariables.urlStats = urlInfoStats
        val prefs = context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE)
        return prefs.edit().putString(KEY_URLSTATS, InfoStatsVariables.urlStats).commit()
    }

    @JvmStatic
    fun setUrlInfoStats3(context: Context, urlInfoStats3: String?): Boolean {
        InfoStatsVariables.urlStats3 = urlInfoStats3
        val prefs = context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE)
        return prefs.edit().putString(KEY_URLSTATS3, InfoStatsVariables.urlStats3).commit()
    }

    /**
     * For example, the first call with no stored key caches "", and later calls return that cached
     * value without touching preferences.
     */
    fun getGrcIdCom(context: Context): String {
        if (idcom == null) {
            val prefs = context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE)
            idcom = prefs.getString(KEY_GRCIDCOM, "")
        }
        // The !! relies on getString returning the "" default when the key is missing.
        return idcom!!
    }

    fun getGrcIdElem(context: Context): String {
        if (idelem == null) {
            val prefs = context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE)
            idelem = prefs.getString(KEY_GRCIDELEM, "")
        }
        return idelem!!
    }

    fun getUrlInfoStats(context: Context): String {
        if (urlStats == null) {
            val prefs = context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE)
            urlStats = prefs.getString(KEY_URLSTATS, "")
        }
        return urlStats!!
    }

    fun getUrlInfoStats3(context: Context): String {
        if (urlStats3 == null) {
            val prefs = context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE)
            urlStats3 = prefs.getString(KEY_URLSTATS3, "")
        }
        return urlStats3!!
    }
}
