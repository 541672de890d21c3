/*
 * Reads and writes app settings in the default SharedPreferences through one accessor per key.
 * Each setter writes with apply(), so the value is in memory at once and reaches disk in the
 * background.
 */
package com.tallevel.cancha.utils

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager

object Prefs {
    /**
     * These strings are the stored keys; renaming one leaves values saved under the old key
     * unread.
     */
    const val FONT_SIZE: String = "keyFontSize"
    const val NIGHT_MODE: String = "keyNightMode"
    const val SEARCH_START_DATE: String = "searchStartDate"
    const val SEARCH_END_DATE: String = "searchEndDate"
    const val CHECK_USER_COMMENTS: String = "check_user_comments"
    const val USER_COMMENTS: String = "user_comments"
    const val PALABRA_BUSQUEDA: String = "palabra_busqueda"

    /**
     * Fallbacks used when a key has never been stored: night mode off and font size 16.
     */
    const val DEF_NIGHT_MODE: Boolean = false
    const val DEF_FONT_SIZE: Float = 16f

    private fun getSP(ctx: Context): SharedPreferences {
        return PreferenceManager.getDefaultSharedPreferences(ctx)
    }

    fun getFontSize(ctx: Context): Float {
        return getSP(ctx).getFloat(FONT_SIZE, DEF_FONT_SIZE)
    }

    fun getNightMode(ctx: Context): Boolean {
        return getSP(ctx).getBoolean(NIGHT_MODE, DEF_NIGHT_MODE)
    }

    fun setFontSize(ctx: Context, fontSize: Float) {
        getSP(ctx).edit().putFloat(FONT_SIZE, fontSize).apply()
    }

    fun setNightMode(ctx: Context, nightMode: Boolean) {
        getSP(ctx).edit().putBoolean(NIGHT_MODE, nightMode).apply()
    }

    /**
     * A null value removes the key, since SharedPreferences treats putString(key, null) like
     * remove.
     */
    fun setSearchStartDate(ctx: Context, searchStartDate: String?) {
        getSP(ctx).edit().putString(SEARCH_START_DATE, searchStartDate).apply()
    }

    fun setSearchEndDate(ctx: Context, searchEndDate: String?) {
        getSP(ctx).edit().putString(SEARCH_END_DATE, searchEndDate).apply()
    }

    fun getCheckUserComments(ctx: Context): Boolean {
        return getSP(ctx).getBoolean(CHECK_USER_COMMENTS, false)
    }

    fun setCheckUserComments(ctx: Context, userComments: Boolean) {
        getSP(ctx).edit().putBoolean(CHECK_USER_COMMENTS, userComments).apply()
    }

    /**
     * Returns an empty string when the key is absent, for example after setUserComments(ctx,
     * null).
     */
    fun getUserComments(ctx: Context): String? {
        return getSP(ctx).getString(USER_COMMENTS, "")
    }

    fun setUserComments(ctx: Context, userComments: String?) {
        getSP(ctx).edit().putString(USER_COMMENTS, userComments).apply()
    }

    fun getPalabraBusqueda(ctx: Context): String? {
        return getSP(ctx).getString(PALABRA_BUSQUEDA, "")
    }

    fun setPalabraBusqueda(ctx: Context, word: String?) {
        getSP(ctx).edit().putString(PALABRA_BUSQUEDA, word).apply()
    }
}
