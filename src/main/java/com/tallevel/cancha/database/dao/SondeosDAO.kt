/*
 * Stores one response per sondeo id and group in the Sondeos table, where the group is the value
 * Utils.getIdGrupo returns for the given context and is written to the plazaid column.
 * updateSondeos syncs the table to a list of ids. It reads the group's current rows through
 * getSondeos, deletes the ones no longer listed, and inserts the missing ones with response -2,
 * all in one transaction. saveSondeo then overwrites the response of a row that already exists.
 * Database errors are logged and swallowed, so callers get an empty map, zero or no change instead
 * of an exception.
 */
package com.tallevel.cancha.database.dao

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.tallevel.cancha.utils.Utils
import com.tallevel.grdroid.log.Log

class SondeosDAO(private val db: SQLiteDatabase) {
    
    /**
     * Builds the full row for both insert and update, so an update also rewrites id and plazaid
     * with the same values its WHERE clause matched.
     */
    private fun buildSondeo(
            sondeoID: String,
            response: Int, ciudadID: String): ContentValues {
        val values = ContentValues()
        values.put("id", sondeoID)
        values.put("respuesta", response)
        values.put("plazaid", ciudadID)
        return values
    }

    /**
     * True when a row exists with this id in this group; a failed query is logged and reported as
     * false.
     */
    private fun contains(
            sondeoID: String,
            ciudadID: String): Boolean {
        return try {
            val rs: Cursor = db.query(
                    "Sondeos",
                    arrayOf("id"),
                    "id = ? AND " +
                    "plazaid = ? ",
                    arrayOf(sondeoID, ciudadID),
                    null,
                    null,
                    null)
            val count = rs.count
            rs.close()
            count > 0
        } catch (e: Exception) {
            Log.e(LOG_TAG, "Exception counting sondeo $sondeoID")
            false
        }

    }

    /**
     * Maps sondeo id to stored response for the current group only. A null context throws inside
     * the try and yields an empty map. If ids repeat within the group, the row read last wins.
     */
    fun getSondeos(context: Context?): Map<String, Int> {
        val map = HashMap<String, Int>()
        try {
            val rs = db.query(
                    "Sondeos",
                    arrayOf(
                            "id",
                            "respuesta"),
                    "plazaid = ? ",
                    arrayOf(Utils.getIdGrupo(context!!)),
                    null,
                    null,
                    null)

            // An empty result makes moveToFirst false, so the loop is skipped and the map stays
            // empty.
            if (rs.moveToFirst()) {
                val idSondeo = rs.getColumnIndex("id")
                val idRespuesta = rs.getColumnIndex("respuesta")
                rs.moveToFirst()
                while (!rs.isAfterLast) {
                    val id = rs.getString(idSondeo)
                    map[id] = rs.getInt(idRespuesta)
                    rs.moveToNext()
                }
            }
            rs.close()
        } catch (e: Exception) {
            Log.e(LOG_TAG, "Exception getting registered sondeos " + e.message)
        }

        return map
    }

    fun saveSondeo(
            context: Context?,
            sondeoID: String,
            response: Int) {
        try {
            db.beginTransaction()
            val idGrupo = Utils.getIdGrupo(context!!)
            // Only changes an existing row: if nothing matches, update affects zero rows, no row
            // is inserted and the transaction still commits.
            db.update(
                    "Sondeos",
                    buildSondeo(
                        sondeoID,
                        response,
                        idGrupo),
                    "id = ? AND " +
                    "plazaid = ? ",
                    arrayOf(sondeoID, idGrupo))

            db.setTransactionSuccessful()

        } catch (e: Exception) {
            Log.e(LOG_TAG, "Exception saving sondeo $sondeoID")
        } finally {
            // The transaction is ended only while the database is still open.
            if (db.isOpen) db.endTransaction()
        }

    }

    /**
     * Update registries. Delete obsolete and add new.
     * Return the quantity of new sondeos.
     */
    fun updateSondeos(context: Context?, ids: List<String>): Int {
        // Stays 0 whenever anything inside the try throws.
        var newQty = 0
        // This non-null assertion sits outside the try, so a null context throws to the caller
        // instead of being logged.
        val ciudadID = Utils.getIdGrupo(context!!)
        try {
            // Ids stored for this group but absent from the new list, collected before the
            // transaction starts.
            val deleted = ArrayList<String>()
            val sondeos = getSondeos(context)
            val registered = sondeos.keys.toTypedArray()
            for (i in registered.indices) {
                if (!ids.contains(registered[i])) {
                    deleted.add(registered[i])
                }
            }

            // Deletes and inserts commit together; any exception rolls them all back.
            db.beginTransaction()
            for (i in deleted.indices) {
                // The delete matches id and plazaid, so only the current group's row is removed.
                db.delete("Sondeos",
                        "id = ? AND " +
                        "plazaid = ? ",
                        arrayOf<String>(deleted[i], ciudadID))
            }

            for (i in ids.indices) {
                // contains runs on the same connection inside the open transaction, so it sees
                // rows inserted earlier in this loop and a repeated id is inserted once.
                if (!contains(ids[i], ciudadID)) {
                    // -2 is the initial response of a new sondeo
                    db.insert(
                            "Sondeos",
                            null,
                            buildSondeo(
                                ids[i],
                                -2,
                                ciudadID))
                }
            }

            db.setTransactionSuccessful()
            // Kept rows are registered minus deleted. For example, with 5 registered, 2 deleted
            // and 4 ids, 4 - (5 - 2) = 1 new sondeo.
            newQty = ids.size - (registered.size - deleted.size)
        } catch (e: Exception) {
            Log.e(LOG_TAG, "Exception deleting old sondeos " + e.message)
        } finally {
            if (db.isOpen) db.endTransaction()
        }

        return newQty
    }

    companion object {
        private const val LOG_TAG = "GR_CSODAO"
    }
}
