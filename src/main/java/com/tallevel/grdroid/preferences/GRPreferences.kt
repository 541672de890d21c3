/*
 * Stores app settings as key/value pairs in one private SharedPreferences file, reached through
 * static accessors callable from Java. Each setter opens an editor, puts one value and saves it.
 * Most use apply(), which saves in the background, while setProfileData uses commit(). Each getter
 * reads the same file back with a fixed fallback: an empty string for most strings, "0" for the ad
 * settings and 0 for numbers. Some keys are built by appending a plaza id or a subscriber profile
 * to a prefix. The caller-named keys of the generic methods share one namespace with the fixed
 * keys below, so the same name reaches the same stored value.
 */
package com.tallevel.grdroid.preferences

import android.content.Context

object GRPreferences {
    /**
     * Fallback for getUrlEstatus and getLoadCXAds only; the other string getters pass their own
     * literal, so changing this affects just those two.
     */
    private const val EMPTY = ""

    /**
     * Every accessor opens this same file; renaming it would orphan all values already saved under
     * the old name.
     */
    private const val NAME_PREFERENCE = "GR_PREF_AUTH"
    private const val KEY_DFLT_CHANNEL = "default_channel"
    /**
     * Prefix joined to a plaza id, so plaza "12" is stored under "idsqueme12" and each plaza keeps
     * its own scheme id.
     */
    private const val KEY_ID_ESQUEME = "idsqueme"
    private const val KEY_ID_DEVICE = "android_device_id"
    private const val KEY_ID_PLAZA = "plaza_id"
    private const val KEY_ID_GRUPO = "id_grupo"
    private const val KEY_URL_ESTATUS = "urlEstatus"
    private const val KEY_LOAD_CX_ADS = "load_cx_ads"
    /**
     * Prefix joined to a subscriber profile string, giving one ad-disable flag per profile.
     */
    private const val KEY_CONF_ANUNCIOS_DESACTIVADOS = "Config_ANUNCIOS_DESACTIVADOS_"
    /**
     * Prefix joined to a subscriber profile string, giving one startup-ad setting per profile.
     */
    private const val KEY_CONF_ANUNCIOS_ARRANQUE = "Config_ANUNCIOS_ARRANQUE_"
    private const val KEY_APP_NAME = "app_name"
    private const val KEY_APP_VERSION = "app_version"
    private const val KEY_UID1 = "uid1"
    private const val KEY_UID2 = "uid2"
    private const val KEY_URL_TRANSFORMER = "path_imgTransformer"

    /**
     * Public zero constant; it equals the 0 that getLongValue returns for a missing key.
     */
    const val DEF_TIME_INTERVAL: Long = 0


    /**
     * Saves asynchronously with apply(); passing null removes the key, and getPlazaId then returns
     * an empty string.
     */
    @JvmStatic
    fun setPlazaId(context: Context, plazaId: String?) {
        context.getSharedPreferences(NAME_PREFERENCE, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_ID_PLAZA, plazaId)
            .apply()
    }

    /**
     * An absent key and a stored empty string both come back as an empty string, so callers cannot
     * tell them apart.
     */
    @JvmStatic
    fun getPlazaId(context: Context): String? {
        return context.getSharedPreferences(NAME_PREFERENCE, Context.MODE_PRIVATE)
            .getString(KEY_ID_PLAZA, "")
    }

    @JvmStatic
    fun setAndroidDeviceId(context: Context, androidDeviceId: String?) {
        context.getSharedPreferences(NAME_PREFERENCE, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_ID_DEVICE, androidDeviceId)
            .apply()
    }

    /**
     * Writes under KEY_ID_ESQUEME plus plazaId; getEsquemaId must receive the identical plaza
     * string to read it back.
     */
    @JvmStatic
    fun setEsquemaId(context: Context, plazaId: String, squemeId: String?) {
        context.getSharedPreferences(NAME_PREFERENCE, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_ID_ESQUEME + plazaId, squemeId)
            .apply()
    }

    /**
     * The caller-chosen key shares the file with the fixed keys; if a string already sits under
     * that name, reading it with getInt fails with a ClassCastException.
     */
    @JvmStatic
    fun setIntProperty(context: Context, keyName: String?, value: Int) {
        context.getSharedPreferences(NAME_PREFERENCE, Context.MODE_PRIVATE)
            .edit()
            .putInt(keyName, value)
            .apply()
    }

    /**
     * Returns 0 when the key is missing, so a stored 0 looks the same as no value.
     */
    @JvmStatic
    fun getIntProperty(context: Context, keyName: String?): Int {
        return context.getSharedPreferences(NAME_PREFERENCE, Context.MODE_PRIVATE)
            .getInt(keyName, 0)
    }

    @JvmStatic
    fun setLongValue(ctx: Context, keyName: String?, value: Long) {
        ctx.getSharedPreferences(NAME_PREFERENCE, Context.MODE_PRIVATE)
            .edit()
            .putLong(keyName, value)
            .apply()
    }

    /**
     * Returns 0 for a missing key, the same value as DEF_TIME_INTERVAL.
     */
    @JvmStatic
    fun getLongValue(ctx: Context, keyName: String?): Long {
        return ctx.getSharedPreferences(NAME_PREFERENCE, Context.MODE_PRIVATE)
            .getLong(keyName, 0)
    }

    @JvmStatic
    fun setDefaultChannel(context: Context, channel: String?) {
        context.getSharedPreferences(NAME_PREFERENCE, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_DFLT_CHANNEL, channel)
            .apply()
    }

    /**
     * Uses commit(), unlike the other setters, so the write finishes on the calling thread before
     * returning; its success flag is ignored.
     */
    @JvmStatic
    fun setProfileData(context: Context, keyName: String?, value: String?) {
        context.getSharedPreferences(NAME_PREFERENCE, Context.MODE_PRIVATE)
            .edit()
            .putString(keyName, value)
            .commit()
    }

    /**
     * Writes to the same unprefixed namespace as setProfileData, so either setter overwrites a key
     * the other wrote under the same name.
     */
    @JvmStatic
    fun setPropertiesCx(context: Context, keyName: String?, value: String?) {
        context.getSharedPreferences(NAME_PREFERENCE, Context.MODE_PRIVATE)
            .edit()
            .putString(keyName, value)
            .apply()
    }
 @JvmStatic
    fun setUrlEstatus(context: Context, urlEstatus: String?) {
        context.getSharedPreferences(NAME_PREFERENCE, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_URL_ESTATUS, urlEstatus)
            .apply()
    }
 @JvmStatic
    fun getUrlEstatus(context: Context): String? {
        return context.getSharedPreferences(NAME_PREFERENCE, Context.MODE_PRIVATE)
            .getString(KEY_URL_ESTATUS, EMPTY)
    }

    @JvmStatic
    fun setLoadCXAds(context: Context, loadCXads: String?) {
        context.getSharedPreferences(NAME_PREFERENCE, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_LOAD_CX_ADS, loadCXads)
            .apply()
    }

    @JvmStatic
    fun getLoadCXAds(context: Context): String? {
        return context.getSharedPreferences(NAME_PREFERENCE, Context.MODE_PRIVATE)
            .getString(KEY_LOAD_CX_ADS, EMPTY)
    }

    /**
     * Each subscriber profile gets its own entry, for example profile "P" is stored under
     * "Config_ANUNCIOS_DESACTIVADOS_P".
     */
    @JvmStatic
    fun setConfig_ANUNCIOS_DESACTIVADOS(
        context: Context,
        prefilSuscriptor: String,
        value: String?
    ) {
        context.getSharedPreferences(NAME_PREFERENCE, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_CONF_ANUNCIOS_DESACTIVADOS + prefilSuscriptor, value)
            .apply()
    }

    /**
     * Falls back to "0" rather than an empty string when this profile has no entry.
     */
    @JvmStatic
    fun getConfig_ANUNCIOS_DESACTIVADOS(
        context: Context,
        prefilSuscriptor: String
    ): String? {
        return context.getSharedPreferences(NAME_PREFERENCE, Context.MODE_PRIVATE)
            .getString(KEY_CONF_ANUNCIOS_DESACTIVADOS + prefilSuscriptor, "0")
    }

    /**
     * Stored per subscriber profile like the disable flag, and read back by
     * getConfig_ANUNCIOS_ARRANQUE.
     */
    @JvmStatic
    fun setConfig_ANUNCIOS_ARRANQUE(
        context: Context,
        prefilSuscriptor: String,
        value: String?
    ) {
        context.getSharedPreferences(NAME_PREFERENCE, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_CONF_ANUNCIOS_ARRANQUE + prefilSuscriptor, value)
            .apply()
    }

    @JvmStatic
    fun getAppName(context: Context): String? {
        return context.getSharedPreferences(NAME_PREFERENCE, Context.MODE_PRIVATE)
            .getString(KEY_APP_NAME, "")
    }

    @JvmStatic
    fun setAppName(context: Context, appName: String?) {
        context.getSharedPreferences(NAME_PREFERENCE, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_APP_NAME, appName)
            .apply()
    }

    /**
     * Falls back to "0" when no value was saved for this profile.
     */
    @JvmStatic
    fun getConfig_ANUNCIOS_ARRANQUE(
        context: Context,
        prefilSuscriptor: String
    ): String? {
        return context.getSharedPreferences(NAME_PREFERENCE, Context.MODE_PRIVATE)
            .getString(KEY_CONF_ANUNCIOS_ARRANQUE + prefilSuscriptor, "0")
    }

    @JvmStatic
    fun getAppVersion(context: Context): String? {
        return context.getSharedPreferences(NAME_PREFERENCE, Context.MODE_PRIVATE)
            .getString(KEY_APP_VERSION, "")
    }

    @JvmStatic
    fun setAppVersion(context: Context, appVersion: String?) {
        context.getSharedPreferences(NAME_PREFERENCE, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_APP_VERSION, appVersion)
            .apply()
    }

    @JvmStatic
    fun getDefaultChannel(context: Context): String? {
        return context.getSharedPreferences(NAME_PREFERENCE, Context.MODE_PRIVATE)
            .getString(KEY_DFLT_CHANNEL, "")
    }

    /**
     * Rebuilds the same prefixed key as setEsquemaId; an unknown plaza gives an empty string.
     */
    @JvmStatic
    fun getEsquemaId(context: Context, plazaid: String): String? {
        return context.getSharedPreferences(NAME_PREFERENCE, Context.MODE_PRIVATE)
            .getString(KEY_ID_ESQUEME + plazaid, "")
    }

    /**
     * Reads the same unprefixed keys as getPropertiesCx, so both return the same value for the
     * same name.
     */
    @JvmStatic
    fun getProfileData(context: Context, keyName: String?): String? {
        return context.getSharedPreferences(NAME_PREFERENCE, Context.MODE_PRIVATE)
            .getString(keyName, "")
    }

    /**
     * Same lookup as getProfileData, with an empty string for a missing key.
     */
    @JvmStatic
    fun getPropertiesCx(context: Context, keyName: String?): String? {
        return context.getSharedPreferences(NAME_PREFERENCE, Context.MODE_PRIVATE)
            .getString(keyName, "")
    }

    /**
     * Returns the value saved by setAndroidDeviceId, or an empty string if none was stored.
     */
    @JvmStatic
    fun getAndroidDeviceId(context: Context): String? {
        return context.getSharedPreferences(NAME_PREFERENCE, Context.MODE_PRIVATE)
            .getString(KEY_ID_DEVICE, "")
    }

    @JvmStatic
    fun setUid1(context: Context, uid1: String?) {
        context.getSharedPreferences(NAME_PREFERENCE, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_UID1, uid1)
            .apply()
    }

    @JvmStatic
    fun getUid1(context: Context): String? {
        return context.getSharedPreferences(NAME_PREFERENCE, Context.MODE_PRIVATE)
            .getString(KEY_UID1, "")
    }

    @JvmStatic
    fun setUid2(context: Context, uid2: String?) {
        context.getSharedPreferences(NAME_PREFERENCE, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_UID2, uid2)
            .apply()
    }

    @JvmStatic
    fun getUid2(context: Context): String? {

        return context.getSharedPreferences(NAME_PREFERENCE, Context.MODE_PRIVATE)
            .getString(KEY_UID2, "")
    }

    @JvmStatic
    fun setIdGrupo(context: Context, idGrupo: String?) {
        context.getSharedPreferences(NAME_PREFERENCE, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_ID_GRUPO, idGrupo)
            .apply()
    }

    @JvmStatic
    fun getIdGrupo(context: Context): String? {
        return context.getSharedPreferences(NAME_PREFERENCE, Context.MODE_PRIVATE)
            .getString(KEY_ID_GRUPO, "")
    }
    @JvmStatic
    fun setTransformerUrl(context: Context, urlTransformer: String?) {
        context.getSharedPreferences(NAME_PREFERENCE, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_URL_TRANSFORMER, urlTransformer)
            .apply()
    }

    @JvmStatic
    fun getTransformerUrl(context: Context): String? {
        return context.getSharedPreferences(NAME_PREFERENCE, Context.MODE_PRIVATE)
            .getString(KEY_URL_TRANSFORMER, "")
    }

}
