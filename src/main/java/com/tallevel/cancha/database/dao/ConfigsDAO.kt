/*
 * Reads and writes name/value rows of the SQLite "Configs" table, where related rows share a
 * nodegroup and are fetched ordered by nodegroup then name, so the private builders can walk a
 * cursor in order and assemble startup messages, menu options and social networks. Each reader
 * matches names by prefix, catches any exception, logs it and returns whatever was collected, so a
 * failed read looks like an empty result. getConfig reads one value and is also used by
 * getOpcionesMenu to filter its result. saveConfig updates or inserts a single row in a
 * transaction, while saveConfigs swaps every non-persistent row for a new batch.
 */
package com.tallevel.cancha.database.dao

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.os.Build
import com.tallevel.cancha.objects.MensajeInicio
import com.tallevel.cancha.objects.OptionMenuTools
import com.tallevel.cancha.objects.RedSocial
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.utilerias.Utilities

/**
 * db may be null; most readers use db!!, so a null db throws inside their try and they return an
 * empty result.
 */
class ConfigsDAO(private val db: SQLiteDatabase?) {
    /**
     * Returns messages built from rows whose name starts with "version", grouped by nodegroup.
     */
    fun getMensajes(): List<MensajeInicio> {
        val mensajes: MutableList<MensajeInicio> = ArrayList()
        try {
            val rs = db!!.query(
                "Configs",
                arrayOf(
                    "name",
                    "value",
                    "nodegroup"
                ),
                "name" + DAO.PRM_LIKE,
                arrayOf(TAG_VERSION + WC),
                null,
                null,
                "nodegroup, name"
            )
            buildMensajes(mensajes, rs)
            rs.close()
        } catch (ex: Exception) {
            Log.e(TAG, "Exception retrieving info from getMensajes() " + ex.message)
        }
        return mensajes
    }
    /**
     * Within one nodegroup the bare header name "opcionpMenudr" sorts before the longer names that
     * share its prefix, which lets buildOpciones start a new option before reading its attributes.
     */
    fun getOpcionesMenu(): MutableList<OptionMenuTools> {
        val mensajes: MutableList<OptionMenuTools> = ArrayList()
        try {
            val rs = db!!.query(
                "Configs",
                arrayOf(
                    "name",
                    "value"
                ),
                "name" + DAO.PRM_LIKE,
                arrayOf("opcionpMenudr$WC"),
                null,
                null,
                "nodegroup, name"
            )
            buildOpciones(mensajes, rs)
            rs.close()
            // When pn_mincode is missing or not numeric no filtering is done; with pn_mincode 21
            // on SDK 19 every type 7 option is removed.
            val temp = getConfig("pn_mincode")
            if (Utilities.isNumeric(temp)) {
                val mincode = temp.toInt()
                // Type 7 options are dropped without a push id or below the minimum SDK
                if (Utilities.isNullorEmpty(getConfig("pn_id_disp")) || Build.VERSION.SDK_INT < mincode) {
                    mensajes.removeAll { it.tipo == 7 }
                }
            }
        } catch (ex: Exception) {
            Log.e("GR_PCUTS", "Exception retrieving config " + ex.message)
        }
        return mensajes
    }
    /**
     * Unlike the other readers this checks for a null db and returns an empty list without
     * logging; use closes the cursor even when building throws.
     */
    fun getRedesSociales(): List<RedSocial> {
        val redes: MutableList<RedSocial> = ArrayList()
        if (db != null) {
            try {
                val rs = db.query(
                    "Configs",
                    null,
                    "name" + DAO.PRM_LIKE,
                    arrayOf("red$WC"),
                    null,
                    null,
                    "nodegroup, name"
                )
                rs.use { buildRedesSociales(it, redes) }
            } catch (ex: Exception) {
                Log.e(TAG, "Exception retrieving config " + ex.message)
            }
        }
        return redes
    }
    /**
     * Exact-name lookup; if several rows share the name, the one with the lowest nodegroup wins.
     * Returns "" when no row matches or the query fails.
     */
    fun getConfig(parameter: String): String {
        var regresa = ""
        try {
            val rs = db!!.query(
                "Configs",
                arrayOf("value"),
                "name" + DAO.EQUALS_QM, arrayOf(parameter),
                null, null, "name, nodegroup"
            )
            regresa = if (rs.moveToNext()) {
                rs.getString(0)
            } else {
                ""
            }
            rs.close()
        } catch (ex: Exception) {
            Log.e(TAG, "Exception retrieving config " + ex.message)
        }
        return regresa
    }
    /**
     * Reads values in consecutive pairs: the first becomes the map value and the second its key,
     * so values "A" then "B" give {"B" to "A"}. A trailing unpaired row is dropped and a repeated
     * key keeps the last pair.
     */
    fun getModulos(): Map<String, String> {
        val config = HashMap<String, String>()
        try {
            val rs = db!!.query(
                "Configs",
                arrayOf(
                    "name",
                    "value"
                ),
                "name" + DAO.PRM_LIKE,
                arrayOf("moduloIS$WC"),
                null,
                null,
                "nodegroup, name"
            )
            var key: String? = null
            val ind = rs.getColumnIndex("value")
            while (rs.moveToNext()) {
                if (key != null) {
                    val value = rs.getString(ind)
                    config[value] = key
                    key = null
                } else {
                    key = rs.getString(ind)
                }
            }
            rs.close()
        } catch (ex: Exception) {
            Log.e("GR_PCUTS", "Ex getting config modules " + ex.message)
        }
        return config
    }
    /**
     * Returns true only after the row was written and the transaction marked successful; a null or
     * closed db or a null or empty name returns false untouched.
     */
    fun saveConfig(name: String?, value: String, persist: Boolean): Boolean {
        if (db != null && db.isOpen && !Utilities.isNullorEmpty(name)) {
            try {
                var rs = db.query(
                    "Configs", arrayOf("nodegroup"),
                    "name" + DAO.EQUALS_QM, arrayOf(name), null, null, null
                )
                db.beginTransaction()
                // The update matches every row with this name and passes group -1, so existing
                // nodegroups stay as they are.
                if (rs.count > 0) {
                    db.update(
                        "Configs",
                        getConfigCV(name!!, value, -1, persist),
                        "name" + DAO.EQUALS_QM,
                        arrayOf(name)
                    )
                } else {
                    rs.close()
                    rs = db.rawQuery(
                        "SELECT MAX(nodegroup) as total FROM Configs", null
                    )
                    rs.moveToNext()
                    // A new row gets its own group above the current maximum, kept at 1000 or
                    // more: max 5 gives 6, raised to 1006, while max 1200 gives 1201.
                    var grupo = rs.getInt(0) + 1
                    if (grupo < 1000) grupo += 1000
                    db.insert(
                        "Configs", null,
                        getConfigCV(name!!, value, grupo, persist)
                    )
                }
                db.setTransactionSuccessful()
                rs.close()
                return true
            } catch (ex: Exception) {
                Log.e(TAG, "Exception saving config " + ex.message)
            } finally {
                // If setTransactionSuccessful was not reached, endTransaction rolls the write
                // back.
                if (db.isOpen) db.endTransaction()
            }
        }
        return false
    }
    /**
     * A negative group leaves nodegroup out of the values; persist is stored as 1 or 0, the flag
     * saveConfigs deletes by.
     */
    private fun getConfigCV(
        name: String,
        value: String,
        group: Int,
        persist: Boolean
    ): ContentValues {
        val param = ContentValues()
        param.put("name", name)
        param.put("value", value)
        if (group >= 0) param.put("nodegroup", group)
        param.put("persist", if (persist) 1 else 0)
        return param
    }
    /**
     * The delete and all inserts share one transaction, so an exception rolls back the delete too.
     * A null or empty list returns false without touching the table. insert reports a rejected row
     * by returning -1 rather than throwing, so such a row does not stop the batch.
     */
    fun saveConfigs(params: List<ContentValues>?): Boolean {
        if (db != null && params != null && !params.isEmpty()) {
            try {
                db.beginTransaction()
                db.delete("Configs", "persist" + DAO.EQUALS_QM, arrayOf("0"))
                for (param in params) {
                    db.insert("Configs", null, param)
                }
                db.setTransactionSuccessful()
                return true
            } catch (ex: Exception) {
                Log.e(TAG, "Exception saving startup configs " + ex.message)
            } finally {
                if (db.isOpen) db.endTransaction()
            }
        }
        return false
    }
    /**
     * Scans rows whose names start with "sitesid": an id row whose value equals siteIndex sets the
     * flag, and the next idcx row then supplies the result. With siteIndex "7", an id row "7"
     * followed by an idcx row "X" returns "X"; no match returns "".
     */
    fun getCXSitesId(siteIndex: String?): String {
        var idx = ""
        try {
            var flag = false
            val rs = db!!.query(
                "Configs",
                null,
                "name" + DAO.PRM_LIKE,
                arrayOf("sitesid$WC"),
                null,
                null,
                "nodegroup, name"
            )
            while (rs.moveToNext()) {
                val key = rs.getString(rs.getColumnIndex("name"))
                val value2 = rs.getString(rs.getColumnIndex("value"))
                // "idcx" also contains "id", so it has to be tested first or idcx rows would be
                // read as site ids.
                if (key.contains("idcx")) {
                    Log.i(TAG, " getCXSitesId() idcx: $value2")
                    if (flag) {
                        idx = value2
                        break
                    }
                } else if (key.contains("id")) {
                    Log.i(TAG, " getCXSitesId() plazaid: $value2")
                    if (value2 == siteIndex) {
                        flag = true
                    }
                }
            }
            rs.close()
        } catch (ex: Exception) {
            Log.e(TAG, "Exception retrieving getCXSitesId(): " + ex.message)
        }
        return idx
    }
    /**
     * Same pairing as getModulos, over names starting with "idfpIS".
     */
    fun getIdfps(): Map<String, String> {
        val config = HashMap<String, String>()
        try {
            val rs = db!!.query(
                "Configs",
                arrayOf(
                    "name",
                    "value"
                ),
                "name" + DAO.PRM_LIKE,
                arrayOf("idfpIS$WC"),
                null,
                null,
                "nodegroup, name"
            )
            var key: String? = null
            val ind = rs.getColumnIndex("value")
            while (rs.moveToNext()) {
                if (key != null) {
                    val value = rs.getString(ind)
                    config[value] = key
                    key = null
                } else {
                    key = rs.getString(ind)
                }
            }
            rs.close()
        } catch (ex: Exception) {
            Log.e("GR_PCUTS", "Ex getting config modules " + ex.message)
        }
        return config
    }
    /**
     * The first entry of MSG_TAGS contained in the name picks the field; a name matching no tag
     * gets -1 and leaves the message unchanged.
     */
    private fun setMessageValue(
        mensaje: MensajeInicio,
        param: String,
        value: String
    ): MensajeInicio {
        val tag = findTag(MSG_TAGS, param)
        when (tag) {
            TAG_MSG_NUM -> mensaje.version = value
            TAG_MSG_TIPO -> mensaje.tipo = value
            TAG_MSG_URL -> mensaje.url = value
            TAG_MSG_DIAS -> mensaje.dias = value
            TAG_MSG_UPDATE -> mensaje.mustUpdate = value
            TAG_MSG_OS -> mensaje.os = Utilities.coarseInt(value, 0)
            TAG_MSG_TEXT -> mensaje.mensaje = value
        }
        return mensaje
    }
    /**
     * Each nodegroup starts a new message, and a name ending in "text" adds it at once. Other rows
     * fill in the message of their group; a group without a text row is not added.
     */
    private fun buildMensajes(mensajes: MutableList<MensajeInicio>, rs: Cursor) {
        var mensaje = MensajeInicio()
        var grupo: String? = null
        while (rs.moveToNext()) {
            val name = rs.getString(rs.getColumnIndex("name"))
            val value = rs.getString(rs.getColumnIndex("value"))
            val nodo = rs.getString(rs.getColumnIndex("nodegroup"))
            // The first row always starts a fresh message because grupo begins null.
            if (nodo != grupo) {
                grupo = nodo
                mensaje = MensajeInicio()
            }
            if (name.endsWith("text")) {
                mensaje.mensaje = value
                // The list holds this same object, so later rows of the same group still change
                // the message already added.
                mensajes.add(mensaje)
            } else {
                mensaje = setMessageValue(mensaje, name, value)
            }
        }
    }
    /**
     * A header row flushes the pending option, keeping it only if it is enabled for this device's
     * brand (BlackBerry or not), then starts a new one. Attribute names are tested in order, so a
     * name containing both "tipo" and "url" sets only tipo.
     */
    private fun buildOpciones(opciones: MutableList<OptionMenuTools>, rs: Cursor) {
        val model = Build.BRAND
        val isBB = model.contains("BlackBerry")
        var param = OptionMenuTools()
        while (rs.moveToNext()) {
            val name = rs.getString(rs.getColumnIndex("name"))
            val value = rs.getString(rs.getColumnIndex("value"))
            //Si es una nueva opcion de menu
            if (name.equals("opcionpMenudr", ignoreCase = true)) {
                if (isBB && param.isBb || !isBB && param.isAnd) opciones.add(param)
                param = OptionMenuTools()
                param.nombre = value
            } else if (name.contains("tipo")) {
                // A non-numeric tipo is stored as -1.
                val tipo = if (Utilities.isNumeric(value)) value.toInt() else -1
                param.tipo = tipo
            } else if (name.contains("url")) {
                param.url = value
            } else if (name.contains("bb")) {
                param.setBb(value)
            } else if (name.contains("and")) {
                param.setAnd(value)
            }
        }
        // Flushes the last option, which no later header row would add.
        if (isBB && param.isBb || !isBB && param.isAnd) opciones.add(param)
    }
    /**
     * A url row completes a network and adds it, so rows after the last url row are discarded. A
     * non-numeric idicon or inapp makes toInt throw, and the caller keeps only the networks added
     * before it.
     */
    private fun buildRedesSociales(c: Cursor, redes: MutableList<RedSocial>) {
        var param = RedSocial()
        while (c.moveToNext()) {
            val name = c.getString(c.getColumnIndex("name"))
            val value = c.getString(c.getColumnIndex("value"))
            if ("red".equals(name, ignoreCase = true)) {
                param.nombre = value
            } else if (name.contains("idicon")) {
                param.idIcon = value.toInt()
            } else if (name.contains("inapp")) {
                param.inApp = value.toInt()
            } else if (name.contains("package")) {
                param.packageApp = value
            } else if (name.contains("url")) {
                param.url = value
                redes.add(param)
                param = RedSocial()
            } else if (name.contains("text")) {
                param.nombre = value
            }
        }
    }
    /**
     * Returns the index of the first tag found as a substring of param, or -1.
     */
    private fun findTag(tagList: Array<String>, param: String): Int {
        for (i in tagList.indices) {
            if (param.contains(tagList[i])) return i
        }
        return -1
    }

    /**
     * The TAG_MSG_ values must match the positions in MSG_TAGS, because findTag returns an array
     * index that setMessageValue compares with them. WC is the SQL LIKE wildcard, so "version%"
     * matches every name starting with "version".
     */
    companion object {
        private const val TAG = "ConfigsDAO"
        private const val WC = "%"
        private const val TAG_VERSION = "version"
        private const val TAG_MSG_NUM = 0
        private const val TAG_MSG_TIPO = 1
        private const val TAG_MSG_URL = 2
        private const val TAG_MSG_DIAS = 3
        private const val TAG_MSG_UPDATE = 4
        private const val TAG_MSG_OS = 5
        private const val TAG_MSG_TEXT = 6
        private val MSG_TAGS = arrayOf("num", "tipo", "url", "dias", "update", "os", "text")
    }
}
