/*
 * Stores ad settings and an ad-placement catalog in SQLite and rebuilds them into AdConfig objects
 * with resolved Placement arrays. Ad settings live in the adConfig table, keyed by the Posicion
 * name. Default keywords and placements live in default_keywords and catalogo_nexus. The usual
 * flow is: saveAdConfigs and saveNexusCatalog fill the tables, then a getConfig overload loads a
 * stored config and turns its nexus index strings into Placement objects through getArrPlacements,
 * getPlacement and buildPlacement. List fields are kept as comma-joined text and split again on
 * read.
 */
package com.tallevel.grdroid.ads

import android.annotation.SuppressLint
import android.content.ContentValues
import android.database.Cursor
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.utilerias.Utilities

/**
 * When multiplaza is true, the keyword and placement tables are filtered by id_plaza on read and
 * tagged with it on write. adConfig rows are never scoped by plaza.
 */
class AdConfigDAO(private val db: SQLiteDatabase, private val multiplaza: Boolean) {

    /**
     * Matches posicion ignoring case and returns the first hit when names repeat. A null or empty
     * name gives null without scanning.
     */
    private fun findConfig(data: List<AdConfig>, name: String?): AdConfig? =
        if (!Utilities.isNullorEmpty(name)) data.firstOrNull { name.equals(it.posicion, true) }
        else null

    @SuppressLint("Range")
    private fun buildAdConfig(data: Cursor): AdConfig {
        val adConfig = AdConfig().apply {
            posicion = data.getString(data.getColumnIndex("Posicion"))
            url = data.getString(data.getColumnIndex("URL"))
            tiempo = data.getInt(data.getColumnIndex("Tiempo"))
            caducidad = data.getInt(data.getColumnIndex("Caducidad"))
            setCerrable(data.getInt(data.getColumnIndex("Cerrable")))
            setSiempreVisible(data.getInt(data.getColumnIndex("Visible")))
            animacion = data.getInt(data.getColumnIndex("Animacion"))
            timestamp = data.getLong(data.getColumnIndex("CierreTimestamp"))
            position = data.getInt(data.getColumnIndex("Indice"))

            // A null column leaves arrContainerHeight null. Otherwise "120,90" is split into two
            // pieces, and each piece goes through Utilities.coarseInt with 0 as the second
            // argument.
            arrContainerHeight = data.getString(data.getColumnIndex("ArrContainerHeight"))?.split(SEPARATOR)
                ?.map { Utilities.coarseInt(it, 0) }?.toIntArray()
            // Splits on the same separator, so "3,7" becomes ["3", "7"]. An empty stored string
            // comes back as a single empty entry, not an empty array.
            arrNexusIndex = data.getString(data.getColumnIndex("ArrNexusIndex")).split(SEPARATOR)
                .toTypedArray()
            adType = data.getInt(data.getColumnIndex("adType"))
            adBrowseOut = data.getInt(data.getColumnIndex("adBrowseOut"))
            // Any nonzero stored integer reads as true.
            adShowAlways = data.getInt(data.getColumnIndex("adShowAlways")) != 0
            pSegmentation = data.getInt(data.getColumnIndex("ps"))
        }
        return adConfig
    }

    /**
     * Adds one row with IdConfig 0 rather than replacing rows. SQLiteDatabase.insert returns -1 on
     * failure, so only a positive row id counts as success. A null config or a thrown exception
     * yields false.
     */
    private fun saveAdConfig(adConfig: AdConfig?): Boolean =
        adConfig?.let {
            try {
                val cv = getAdConfigValues(adConfig, 0)
                db.insert("adConfig", null, cv) > 0
            } catch (ex: Exception) {
                Log.e(TAG, "saveAdConfig(): " + ex.message)
                false
            }
        } ?: false

    /**
     * Builds the row written by both save paths, with index stored as IdConfig. CierreTimestamp is
     * not part of this row; only saveTimestamp writes it.
     */
    private fun getAdConfigValues(ad: AdConfig, index: Int): ContentValues {
        return ContentValues().apply {
            put("IdConfig", index)
            put("Posicion", ad.posicion)
            put("URL", ad.url)
            put("Tiempo", ad.tiempo)
            put("Caducidad", ad.caducidad)
            put("Cerrable", ad.isCerrable)
            put("Visible", ad.isSiempreVisible)
            put("Animacion", ad.animacion)
            put("Indice", ad.position)

            // The column is omitted when heights are null. [120, 90] is stored as "120,90".
            ad.arrContainerHeight?.let {
                put("ArrContainerHeight", StringBuilder().apply {
                    it.forEachIndexed { index, i ->
                        if (index != 0) append(SEPARATOR)
                        append(i)
                    }
                }.toString())
            }

            // This column is always written; a null array produces an empty string.
            put("ArrNexusIndex", StringBuilder().apply {
                ad.arrNexusIndex?.forEachIndexed { index, s ->
                    if (index != 0) append(SEPARATOR)
                    append(s)
                }
            }.toString())
            put("adType", ad.adType)
            put("adBrowseOut", ad.adBrowseOut)
            put("ps", ad.pSegmentation)
        }
    }

    /**
     * In multiplaza mode this only logs an error, then still resolves placements with a null
     * plaza.
     */
    fun getConfig(positionName: String): AdConfig {
        if (multiplaza) Log.e(TAG, "use getConfig(String positionName, String idPlaza) method instead")
        return getConfig(positionName, null)
    }

    /**
     * Looks up adConfig by Posicion alone and uses the first matching row. If no row matches or a
     * SQLException occurs, a fresh default AdConfig is returned, so the result is never null. The
     * idPlaza value only affects how placements are resolved.
     */
    fun getConfig(positionName: String, idPlaza: String?): AdConfig {
        var cursor: Cursor? = null
        var config = AdConfig()
        try {
            cursor = db.query(
                "adConfig", null,
                "Posicion = ?",
                arrayOf(positionName),
                null, null, null
            )
            if (cursor!!.moveToFirst()) {
                config = buildAdConfig(cursor!!)
                config.arrPlacements = getArrPlacements(config.arrNexusIndex, idPlaza)
            }
        } catch (ex: SQLException) {
            Log.e(TAG, "Ex getting config ${ex.message}")
        } finally {
            cursor?.close()
        }
        return config
    }

    /**
     * Counts every row in adConfig; a SQLException is logged and treated as a count of zero.
     */
    fun hasAdConfigs(): Boolean {
        var count = 0
        try {
            val cursor = db.rawQuery("SELECT COUNT(*) FROM adConfig", null)
            count = if (cursor.moveToFirst()) cursor.getInt(0) else 0
            cursor.close()
        } catch (ex: SQLException) {
            Log.e(TAG, "Ex counting nexus catalog ${ex.message}")
        }
        return count > 0
    }

    /**
     * Counts catalogo_nexus rows across all plazas, even when multiplaza is set.
     */
    fun hasPlacements(): Boolean {
        var count = 0
        try {
            val cursor = db.rawQuery("SELECT COUNT(*) FROM catalogo_nexus", null)
            count = if (cursor.moveToFirst()) cursor.getInt(0) else 0
            cursor.close()
        } catch (ex: SQLException) {
            Log.e(TAG, "Ex counting nexus catalog ${ex.message}")
        }
        return count > 0
    }

    /**
     * Replaces the whole adConfig table inside one transaction. An empty list returns false before
     * anything is deleted. IdConfig follows list order, so three configs get 0, 1 and 2. A failed
     * insert returning -1 does not stop the loop. Only a SQLException skips
     * setTransactionSuccessful, which makes endTransaction roll back the delete.
     */
    fun saveAdConfigs(configs: List<AdConfig>): Boolean {
        if (Utilities.isNullorEmptyList(configs)) return false
        try {
            db.apply {
                beginTransaction()
                delete("adConfig", null, null)
                configs.forEachIndexed { index, adConfig ->
                    insert("adConfig", null, getAdConfigValues(adConfig, index))
                }
                setTransactionSuccessful()
            }
        } catch (ex: SQLException) {
            Log.e(TAG, "Error guardando AdConfig : ${ex.message}")
            return false
        } finally {
            db.endTransaction()
        }
        return true
    }

    /**
     * The id_plaza column is only set in multiplaza mode, matching how getArrPlacements filters
     * default_keywords.
     */
    private fun getNodeValues(keyword: Keyword, idPlaza: String?): ContentValues {
        return ContentValues().apply {
            if (multiplaza) put("id_plaza", idPlaza)
            put("key", keyword.key)
            put("value", keyword.value)
        }
    }

    /**
     * Delegates with a null plaza and discards the Boolean result.
     */
    fun saveNexusCatalog(lstDefaultKeywords: List<Keyword>, lstPlacements: List<Placement>) {
        if (multiplaza) Log.e(TAG, "use saveNexusCatalog(List<Placement> lstPlacements, String idGrupo)")
        saveNexusCatalog(lstDefaultKeywords, lstPlacements, null)
    }

    /**
     * Deletes and rewrites the default keywords and placements in one transaction. In multiplaza
     * mode only the given plaza's rows are replaced. The transaction is opened before the
     * empty-placements check, so that early return still passes through the finally block; without
     * setTransactionSuccessful, nothing is deleted. True needs at least one keyword insert and one
     * placement insert to succeed. For example, an empty keyword list commits the placements but
     * still returns false.
     */
    fun saveNexusCatalog(lstDefaultKeywords: List<Keyword>, lstPlacements: List<Placement>, idPlaza: String?): Boolean {
        var resultKeywords = 0
        var resultPlacements = 0
        var resultTransaction = 0
        db.beginTransaction()
        try {
            db.apply {
                if (Utilities.isNullorEmptyList(lstPlacements)) return false

                if (multiplaza) {
                    delete("default_keywords", "id_plaza = ?", arrayOf(idPlaza))
                    delete("catalogo_nexus", "id_plaza = ?", arrayOf(idPlaza))
                } else {
                    delete("default_keywords", null, null)
                    delete("catalogo_nexus", null, null)
                }

                lstDefaultKeywords.forEach {
                    resultKeywords += if (insert("default_keywords", null, getNodeValues(it, idPlaza)) > 0) 1 else 0
                }

                lstPlacements.forEach {
                    resultPlacements += if (insert("catalogo_nexus", null, getPlacementValues(it, idPlaza)) > 0) 1 else 0
                }
                setTransactionSuccessful()
                resultTransaction = 1
            }
        } catch (ex: SQLException) {
            Log.e(TAG, "Ex saving nexus catalog ${ex.message}")
            return false
        } finally {
            db.endTransaction()
        }
        return resultKeywords > 0 && resultPlacements > 0 && resultTransaction != 0
    }

    /**
     * Custom keywords are stored as two parallel comma-joined columns. Keys [a, b] with values [1,
     * 2] become "a,b" and "1,2", and buildPlacement pairs them by position. Keys or values
     * containing the separator would shift that pairing.
     */
    private fun getPlacementValues(placement: Placement, idGrupo: String?): ContentValues {
        return ContentValues().apply {
            put("idx", placement.index)
            put("placement_id", placement.id)
            put("width", placement.width)
            put("height", placement.height)
            put("inventory_code", placement.inventoryCode)

            placement.lstCustomKeywords?.let {
                val keys = StringBuilder()
                val values = StringBuilder()
                it.forEachIndexed { index, keyword ->
                    keys.append(if (index == 0) "" else SEPARATOR).append(keyword.key)
                    values.append(if (index == 0) "" else SEPARATOR).append(keyword.value)
                }
                put("kw_keys", keys.toString())
                put("kw_values", values.toString())
            }

            // The plaza is written only in multiplaza mode and only when non-null.
            if (multiplaza && idGrupo != null) put("id_plaza", idGrupo)
        }
    }

    /**
     * Copies the stored config named parentName, swaps in the given nexus indexes and saves it
     * under a new name. For example, parent "home" with prefix "_2" is saved as "home_2". The copy
     * is inserted as a new row with IdConfig 0, and resolved placements are not persisted.
     */
    fun saveAdConfig(arrNexusIndex: Array<String?>?, parentName: String, prefix: String): Boolean {
        if (arrNexusIndex == null) return false
        var adConfig = getConfig(parentName)
        if (adConfig == null) adConfig = AdConfig()
        adConfig?.apply {
            this.arrNexusIndex = arrNexusIndex
            posicion = parentName + prefix
        }
        return saveAdConfig(adConfig)
    }

    /**
     * Starts from the stored parentName config when one is given, otherwise from a fresh one.
     * Placements come from the supplied indexes. getArrPlacements returns null only for a null
     * index array.
     */
    fun getConfig(
        arrNexusIndex: Array<String?>?,
        urlAd: String?,
        idPlaza: String?,
        parentName: String?
    ): AdConfig {
        var adConfig = parentName?.let { getConfig(it, idPlaza) }
        if (adConfig == null) adConfig = AdConfig()
        adConfig.arrPlacements = getArrPlacements(arrNexusIndex, idPlaza)
        adConfig.arrNexusIndex = arrNexusIndex

        // With placements the ad is served as nexus (1), otherwise as legacy (0)
        adConfig.arrPlacements?.let { placements ->
            if (placements.isNotEmpty()) {
                Log.i(TAG, " TYPE_NEXUS ")
                adConfig.apply {
                    adType = 1
                }
            } else {
                Log.i(TAG, " Placements not found, TYPE_LEGACY ")
                adConfig.apply {
                    adType = 0
                }
            }
        } ?: run {
            Log.i(TAG, " Placements not found, TYPE_LEGACY ")
            adConfig.apply {
                adType = 0
            }
        }

        // The stored URL is kept unless a non-empty urlAd is supplied.
        if (!Utilities.isNullorEmpty(urlAd)) adConfig.url = urlAd

        return adConfig
    }

    /**
     * Same as the previous overload, but the caller fixes adType instead of inferring it from the
     * placements.
     */
    fun getConfig(
        arrNexusIndex: Array<String?>?,
        urlAd: String?,
        adType: Int,
        idPlaza: String?,
        parentName: String?
    ): AdConfig {
        var adConfig = parentName?.let { getConfig(it, idPlaza) }
        if (adConfig == null) adConfig = AdConfig()
        adConfig.arrPlacements = getArrPlacements(arrNexusIndex, idPlaza)
        adConfig.arrNexusIndex = arrNexusIndex
        adConfig.adType = adType

        if (!Utilities.isNullorEmpty(urlAd)) adConfig.url = urlAd

        return adConfig
    }

    /**
     * Defaults to adType 1 and no plaza, with no parent config.
     */
    fun getConfig(arrNexusIndex: Array<String?>?, urlAd: String?): AdConfig {
        if (multiplaza) Log.e(TAG, "use getConfig(String[] arrNexusIndex, String urlAd, String idPlaza) method instead")
        return getConfig(arrNexusIndex, urlAd, 1, null)
    }

    fun getConfig(arrNexusIndex: Array<String?>?, urlAd: String?, adType: Int, idPlaza: String?): AdConfig =
        getConfig(arrNexusIndex, urlAd, adType, idPlaza, null)

    /**
     * No parent name is passed, so the result always starts from a fresh AdConfig.
     */
    fun getConfig(
        arrNexusIndex: Array<String?>?,
        urlAd: String?,
        adType: Int,
        adBrowseOut: Int,
        idPlaza: String?
    ): AdConfig =
        getConfig(arrNexusIndex, urlAd, adType, adBrowseOut, idPlaza, null)

    /**
     * Like the adType overload, but also sets adBrowseOut. The caller's values overwrite whatever
     * the parent row held.
     */
    fun getConfig(
        arrNexusIndex: Array<String?>?,
        urlAd: String?,
        adType: Int,
        adBrowseOut: Int,
        idPlaza: String?,
        parentName: String?
    ): AdConfig {
        var adConfig = parentName?.let { getConfig(it, idPlaza) }
        if (adConfig == null) adConfig = AdConfig()
        adConfig.arrPlacements = getArrPlacements(arrNexusIndex, idPlaza)
        adConfig.arrNexusIndex = arrNexusIndex
        adConfig.adType = adType
        adConfig.adBrowseOut = adBrowseOut

        if (!Utilities.isNullorEmpty(urlAd)) adConfig.url = urlAd

        return adConfig
    }

    /**
     * Mutates and returns the given config when one is passed, and creates one only for null.
     * Paddings are copied by position only when both arrays have more than two entries. For
     * example, 4 placements and 3 paddings set the first three, while 2 placements copy nothing.
     * Null placement slots are skipped.
     */
    fun getConfig(adConfig: AdConfig?, idPlaza: String?): AdConfig {
        val config = adConfig ?: AdConfig()
        val placementArray = getArrPlacements(config.arrNexusIndex, idPlaza)
        val topPadding = config.arrTopPadding

        if (placementArray != null && placementArray.size > 2) {
            if (topPadding != null && topPadding.size > 2) {
                for (i in placementArray.indices) {
                    if (i >= topPadding.size) break
                    placementArray[i]?.topPadding = topPadding[i]
                }
            }
        }

        config.arrPlacements = placementArray
        return config
    }

    /**
     * Loads the default keywords once, either all of them or one plaza's. A failed query is logged
     * and leaves the list empty. The result has one slot per input index, in the same order. For
     * example, ["3", null, "9"] gives three slots with the middle one null; a slot is also null
     * when no catalog row matches. Each index costs its own query.
     */
    private fun getArrPlacements(arrNexusIndex: Array<String?>?, idPlaza: String?): Array<Placement?>? {
        val lstDefaultKeywords = arrayListOf<Keyword>()
        var cursor: Cursor? = null

        arrNexusIndex ?: return null
        try {
            cursor = db.query(
                "default_keywords", null,
                if (multiplaza) "id_plaza = ?" else null,
                if (multiplaza) arrayOf(idPlaza) else null,
                null, null, null
            )
            while (cursor!!.moveToNext()) {
                lstDefaultKeywords.add(buildKeyword(cursor!!))
            }
        } catch (ex: Exception) {
            Log.e(TAG, "getPlacements(): ${ex.message}")
        } finally {
            cursor?.close()
        }
        return arrayOfNulls<Placement>(arrNexusIndex.size).also {
            arrNexusIndex.forEachIndexed { i, index ->
                it[i] = getPlacement(index, lstDefaultKeywords, idPlaza)
            }
        }
    }

    @SuppressLint("Range")
    private fun buildPlacement(cursor: Cursor, lstDefaultKeywords: List<Keyword>): Placement =
        Placement().apply {
            index = cursor.getInt(cursor.getColumnIndex("idx"))
            id = cursor.getString(cursor.getColumnIndex("placement_id"))
            width = cursor.getInt(cursor.getColumnIndex("width"))
            height = cursor.getInt(cursor.getColumnIndex("height"))
            inventoryCode = cursor.getString(cursor.getColumnIndex("inventory_code"))

            val lstCustomKeywords = lstDefaultKeywords.map { kw ->
                Keyword().apply {
                    key = kw.key
                    value = kw.value
                }
            }.toMutableList()
            val customKeys = cursor.getString(cursor.getColumnIndex("kw_keys"))
            val customValues = cursor.getString(cursor.getColumnIndex("kw_values"))

            // Custom values replace the default value of keywords with the same key
            if (customKeys != null) {
                val keysArray = customKeys.split(SEPARATOR)
                val valuesArray = customValues.split(SEPARATOR)
                lstCustomKeywords.forEach { keyword ->
                    keysArray.forEachIndexed { index, key ->
                        if (keyword.key.equals(key, true)) keyword.value = valuesArray[index]
                    }
                }
            }
            this.lstCustomKeywords = lstCustomKeywords.toMutableList()
        }

    /**
     * Reads the key and value of the cursor's current row.
     */
    private fun buildKeyword(cursor: Cursor): Keyword =
        Keyword().apply {
            key = cursor.getString(cursor.getColumnIndex("key"))
            value = cursor.getString(cursor.getColumnIndex("value"))
        }

    /**
     * A null index returns null without a query. Only the first matching catalog row is used. A
     * SQLiteException is logged and also yields null.
     */
    private fun getPlacement(index: String?, lstDefaultKeywords: List<Keyword>, idPlaza: String?): Placement? {
        var cursor: Cursor? = null
        var placement: Placement? = null

        index?.let {
            try {
                cursor = db.query(
                    "catalogo_nexus", null,
                    "idx = ?" + if (multiplaza) " AND id_plaza = ?" else "",
                    if (multiplaza) arrayOf(it, idPlaza) else arrayOf(it),
                    null, null, null
                )
                if (cursor!!.moveToNext()) placement = buildPlacement(cursor!!, lstDefaultKeywords)
            } catch (ex: SQLiteException) {
                Log.e(TAG, "getAdConfigByIndex(): ${ex.message}")
            } finally {
                cursor?.close()
            }
        }
        return placement
    }

    /**
     * Sets the close timestamp on every adConfig row with that Posicion. The update is committed
     * even when no row matches, but the method then returns false.
     */
    fun saveTimestamp(adName: String, timestamp: Long): Boolean {
        var result = false
        try {
            db.apply {
                beginTransaction()
                val cv = ContentValues().apply {
                    put("CierreTimestamp", timestamp)
                }
                val rowsUpdated = update(
                    "adConfig",
                    cv,
                    "Posicion = ?",
                    arrayOf(adName)
                )
                setTransactionSuccessful()
                if (rowsUpdated > 0) result = true
            }
        } catch (ex: SQLException) {
            Log.e(TAG, "Ex saving timestamp ${ex.message}")
        } finally {
            db.endTransaction()
        }
        return result
    }

    companion object {
        private const val TAG = "AdConfigDAO"
        /**
         * Shared by every comma-joined column, for both writing and splitting.
         */
        private const val SEPARATOR = ","
    }
}
