/*
 * Reads and writes rows of the Alarms table, keyed by idalarma, on a database handed in by the
 * caller. saveAlarm and deleteAlarm first call contains inside a transaction, so only new ids are
 * inserted and only existing ones deleted. Every method logs and swallows exceptions, so callers
 * get no failure signal.
 */
package com.tallevel.cancha.database.dao

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.util.Log

import com.tallevel.cancha.objects.Alarmas

/**
 * Never opens or closes db; the caller must keep it open while these methods run.
 */
class AlarmsDAO(private val db: SQLiteDatabase) {

    private fun buildAlarmas(alarms: MutableList<Alarmas>, rs: android.database.Cursor) {
        while (rs.moveToNext()) {
            val alarmas = Alarmas()
            alarmas.id = rs.getString(rs.getColumnIndex("idalarma"))
            alarmas.leyenda = rs.getString(rs.getColumnIndex("leyenda"))
            alarmas.fecha = rs.getLong(rs.getColumnIndex("fecha"))
            alarmas.status = rs.getString(rs.getColumnIndex("stateAlarma"))
            alarms.add(alarmas)
        }
    }

    /**
     * Returns false both when no row matches and when the query throws.
     */
    private fun contains(alarmID: String): Boolean {
        var found = false
        var rs: android.database.Cursor? = null

        try {
            rs = db.query("Alarms", arrayOf("idalarma"), "idalarma = ? ", arrayOf(alarmID), null, null, null)

            if (rs.count > 0) {
                found = true
            }
            rs.close()
        } catch (e: Exception) {
            Log.e(LOG_TAG, "E Exception" + e.message)
        }

        return found
    }

    /**
     * Keys match the column names buildAlarmas reads, so a saved alarm reads back with the same
     * four fields.
     */
    private fun getAlarmContent(id: String, leyenda: String, fecha: Long, status: String): ContentValues {
        val values = ContentValues(4)

        values.put("idalarma", id)
        values.put("leyenda", leyenda)
        values.put("fecha", fecha)
        values.put("stateAlarma", status)

        return values
    }

    /**
     * The transaction is marked successful only when the id existed; otherwise it ends with
     * nothing changed.
     */
    fun deleteAlarm(id: String) {
        try {
            db.beginTransaction()

            if (contains(id)) {
                db.delete("Alarms", "idalarma = ? ", arrayOf(id))
                db.setTransactionSuccessful()
            }
        } catch (e: Exception) {
            Log.e(LOG_TAG, "Exception saving table Foto " + e.message)
        } finally {
            if (db.isOpen) {
                db.endTransaction()
            }
        }
    }

    /**
     * Returns every row in SQLite's unspecified order; if reading fails midway, the rows added so
     * far are still returned.
     */
    fun getAlarmasTV(): List<Alarmas> {
        val list = ArrayList<Alarmas>()

        try {
            val cursor = db.query("Alarms", null, null, null, null, null, null)

            buildAlarmas(list, cursor)

            cursor.close()
        } catch (e: Exception) {
            Log.e(LOG_TAG, "Exception reading alarms")
        }

        return list
    }

    /**
     * A duplicate id leaves the stored row as it was: calling saveAlarm("5", ...) twice inserts
     * one row and never updates it.
     */
    fun saveAlarm(id: String, leyenda: String, fecha: Long, status: String) {
        try {
            db.beginTransaction()

            if (!contains(id)) {
                db.insert("Alarms", null, getAlarmContent(id, leyenda, fecha, status))
                db.setTransactionSuccessful()
            }
        } catch (e: Exception) {
            Log.e(LOG_TAG, "Exception saving alarm " + e.message)
        } finally {
            if (db.isOpen) {
                db.endTransaction()
            }
        }
    }

    companion object {
        private const val LOG_TAG = "CA_ADAO"
    }

}
