/*
 * Reads and adjusts rows of the evento table, which lists televised events. buildTV turns a row
 * into a TV object and derives display fields from the stored text. It splits fecha into date
 * parts and a formatted date built from Utils day and month names, splits hora into hour and
 * minute, and builds a label from the two names or the title. The query methods build their lists
 * row by row and log any failure, returning whatever was collected. cleanTimes reads every row
 * through getSeccionesTv, pads single-digit hours with a leading zero, and writes all hora values
 * back in one transaction.
 */
package com.tallevel.cancha.database.dao

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import com.tallevel.cancha.objects.TV
import com.tallevel.cancha.utils.Utils
import com.tallevel.grdroid.utilerias.Utilities
import java.util.ArrayList
import java.util.Calendar

class TvDAO(private val tvdb: SQLiteDatabase) {
    /**
     * Shared by every buildTV call. Each call sets the year, month and day before reading the
     * weekday, while the time fields keep their values from construction.
     */
    private val cal: Calendar

    init {
        this.cal = Calendar.getInstance()
    }

    /**
     * Fills only division, the single column the options queries select.
     */
    private fun buildOpciones(rs: Cursor): TV {
        val t = TV()
        t.division = rs.getString(rs.getColumnIndex("division"))
        return t
    }

    private fun buildTV(rs: Cursor): TV {
        val t = TV()
        t.idEvento = rs.getInt(rs.getColumnIndex("idEvento"))
        t.deporte = rs.getString(rs.getColumnIndex("deporte"))
        t.division = rs.getString(rs.getColumnIndex("division"))
        t.torneo = rs.getString(rs.getColumnIndex("torneo"))
        t.fecha = rs.getString(rs.getColumnIndex("fecha"))
        t.nombreEL = rs.getString(rs.getColumnIndex("nombreEL"))
        t.nombreEV = rs.getString(rs.getColumnIndex("nombreEV"))
        t.titulo = rs.getString(rs.getColumnIndex("titulo"))
        t.horaCompleta = rs.getString(rs.getColumnIndex("hora"))
        t.canalGdl = rs.getString(rs.getColumnIndex("canal_GDL"))
        t.canalMex = rs.getString(rs.getColumnIndex("canal_MEX"))
        t.canalMTY = rs.getString(rs.getColumnIndex("canal_MTY"))
        t.canalUSA = rs.getString(rs.getColumnIndex("canal_USA"))
        t.comentario = rs.getString(rs.getColumnIndex("comentario"))

        val fecha = t.fecha
        // Parsed only when fecha has both a space and a dash. The text before the first space is
        // split on dashes into year, month and day, and a value with no space is left unparsed.
        if (fecha != null && fecha.contains(SPACE) && fecha.contains(DASH)) {
            val fdiv = fecha.split(SPACE.toRegex())[0]
            val fechad = fdiv.split(DASH.toRegex())
            t.mes = fechad[1]
            t.dia = fechad[2]
            // Calendar months are zero-based, so the stored month is reduced by one before setting
            // it and before looking up the month name.
            cal.set(Integer.parseInt(fechad[0]), t.mes!!.toInt() - 1, t.dia!!.toInt())
            t.fechaFormateada = (Utils.getDayofWeek(cal.get(Calendar.DAY_OF_WEEK)) + SPACE +
                    t.dia!!.toInt() + " de " +
                    Utils.getMonth(Integer.parseInt(fechad[1]) - 1))
        }

        val hora = t.horaCompleta
        // The hour text is split on colons and trimmed. For example, "7:30" gives hora "7" and
        // minuto "30".
        if (hora != null && hora.contains(COLON)) {
            val hdiv = t.horaCompleta!!.split(COLON.toRegex())
            t.hora = hdiv[0].trim()
            t.minuto = hdiv[1].trim()
        }

        // With both names present the label is "A vs. B"; otherwise it falls back to titulo, which
        // may itself be null.
        if (t.nombreEL != null && t.nombreEV != null) {
            t.label = t.nombreEL + VS + t.nombreEV
        } else {
            t.label = t.titulo
        }

        return t
    }

    /**
     * Holds only the trimmed hora column. A null hora throws here, inside updateColumn's try.
     */
    private fun getTVContent(hora: String?): ContentValues {
        val values = ContentValues(1)
        values.put("hora", hora!!.trim())
        return values
    }

    /**
     * Updates hora by idEvento in one transaction. If any update throws, the transaction is never
     * marked successful, so every update in the batch rolls back.
     */
    private fun updateColumn(data: List<TV>) {
        try {
            tvdb.beginTransaction()
            for (t in data) {
                tvdb.update(
                        "evento",
                        getTVContent(t.horaCompleta),
                        "idEvento = ? ",
                        arrayOf<String>(t.idEvento.toString())
                )
            }
            tvdb.setTransactionSuccessful()
        } catch (e: Exception) {
            Log.e(LOG_TAG, "Exception updating tv table" + e.message)
        } finally {
            if (tvdb.isOpen) tvdb.endTransaction()
        }

    }

    /**
     * Pads only hours 1 to 9 written with one digit. For example, "7:30" becomes "07:30", while
     * "10:15", "0:45" and a non-numeric hour stay unchanged.
     */
    fun cleanTimes() {
        val data = getSeccionesTv()
        for (i in data.indices) {
            val item = data[i]
            val h = item.horaCompleta
            // The hour text is not trimmed here, so " 7:30" has length 2 and is not padded.
            val hsect = if (h != null) h.split(COLON.toRegex())[0] else null
            val hora = if (Utilities.isNumeric(hsect)) hsect!!.toInt() else 0
            if (hora >= 1 && hora < 10 && hsect?.length == 1) {
                item.horaCompleta = "0" + item.horaCompleta
            }
        }
        // Writes back every row, including the ones left unchanged.
        updateColumn(data)
    }

    fun getBusqueda(`in`: String): List<TV> {
        // The input is wrapped in % for a substring match, so any % or _ it contains also acts as
        // a LIKE wildcard.
        val find = "%" + `in` + "%"
        val data = ArrayList<TV>()
        var rs: Cursor? = null
        try {
            rs = tvdb.query(
                    "evento",
                    null,
                    "deporte Like ? OR " +
                            "idDivision Like ? OR " +
                            "nombreEL Like ? OR " +
                            "nombreEV Like ? OR " +
                            "division Like ? OR " +
                            "titulo Like ?",
                    arrayOf(find, find, find, find, find, find),
                    null, null, "fecha"
            )
            // Results are sorted by fecha and converted through the full buildTV parsing.
            while (rs!!.moveToNext()) {
                data.add(buildTV(rs))
            }
        } catch (e: Exception) {
            Log.e(LOG_TAG, "Exception on query sections " + e.message)
        } finally {
            rs?.close()
        }

        return data
    }

    fun getOpcionesDeportes(): List<TV> {
        val data = ArrayList<TV>()
        var rs: Cursor? = null
        try {
            // Distinct divisions for every idDeporte other than 1, grouped by division and sorted
            // by orden, then idDivision.
            rs = tvdb.query(
                    true,
                    "evento",
                    arrayOf<String>("division"),
                    "idDeporte != ?",
                    arrayOf("1"),
                    "division",
                    null,
                    "orden, idDivision",
                    null
            )
            while (rs!!.moveToNext()) {
                data.add(buildOpciones(rs))
            }
        } catch (e: Exception) {
            Log.e(LOG_TAG, "Exception reading Sports " + e.message)
        } finally {
            rs?.close()
        }

        return data
    }

    fun getOpcionesFutbol(): List<TV> {
        val data = ArrayList<TV>()
        var rs: Cursor? = null
        try {
            // Distinct divisions for idDeporte 1 only, sorted by orden.
            rs = tvdb.query(
                    true,
                    "evento",
                    arrayOf<String>("division"),
                    "idDeporte = ? ",
                    arrayOf("1"),
                    "division",
                    null,
                    "orden",
                    null
            )
            while (rs!!.moveToNext()) {
                data.add(buildOpciones(rs))
            }
        } catch (e: Exception) {
            Log.e(LOG_TAG, "Exception reading Futbol " + e.message)
        } finally {
            rs?.close()
        }

        return data
    }

    fun getSeccionesTv(): List<TV> {
        val data = ArrayList<TV>()
        var rs: Cursor? = null
        try {
            // Sorting is textual, so "7:30" would sort after "10:15"; the zero padding from
            // cleanTimes makes "07:30" sort first.
            rs = tvdb.query("evento",
                    null, null, null, null, null,
                    "fecha, hora")
            while (rs!!.moveToNext()) {
                data.add(buildTV(rs))
            }
        } catch (e: Exception) {
            Log.e(LOG_TAG, "Exception reading TV sections " + e.message)
        } finally {
            rs?.close()
        }

        return data
    }

    companion object {
        private const val LOG_TAG = "GR_CTVDAO"
        private const val SPACE = " "
        private const val DASH = "-"
        private const val COLON = ":"
        private const val VS = " vs. "
    }


}
