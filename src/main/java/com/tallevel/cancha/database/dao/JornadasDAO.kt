/*
 * Moves Liga, jornada header and Partido data between domain objects and the SQLite tables Ligas,
 * Jornadas, Partidos, PartidoDetalle, Alineaciones and Mlb of one database handed in by the
 * caller. Each table has a private pair of helpers: one turns an object into ContentValues, and
 * one turns the current cursor row back into an object. The public load and save methods run the
 * query or write and call that pair for each row. A Partido is keyed by its idfc value, which the
 * child tables store in their own id column, so replacing one first deletes its rows in all four
 * Partido tables and then inserts fresh ones. Every write runs inside a transaction, and several
 * public writers call other transactional methods here, which then become nested transactions.
 * Most failures are logged under CJDAO and swallowed, so callers get empty or partial results
 * rather than exceptions.
 */
package com.tallevel.cancha.database.dao

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import com.tallevel.cancha.objects.Alineacion
import com.tallevel.cancha.objects.FControl
import com.tallevel.cancha.objects.Icono
import com.tallevel.cancha.objects.Liga
import com.tallevel.cancha.objects.Mlb
import com.tallevel.cancha.objects.Partido
import com.tallevel.cancha.objects.PartidoDetalle
import com.tallevel.cancha.objects.PartidoMX
import com.tallevel.cancha.objects.PartidoSoccer
import com.tallevel.cancha.utils.FechaComparator
import com.tallevel.grdroid.utilerias.Utilities
import java.util.ArrayList
import java.util.Arrays

/**
 * Keeps no state apart from db, which it never opens or closes; the caller owns the handle and its
 * lifetime.
 */
class JornadasDAO(private val db: SQLiteDatabase) {


    /**
     * Removes every Partidos row stored under a league id, since the id column of Partidos holds
     * the Liga id, or "MX" for a PartidoMX. A null ligaID deletes nothing, but the transaction is
     * still marked successful.
     */
    fun deletePartidosByLiga(ligaID: String?) {
        try {
            db.beginTransaction()
            if (ligaID != null)
                db.delete("Partidos", "id = ? ", arrayOf(ligaID))
            db.setTransactionSuccessful()
        } catch (e: Exception) {
            Log.e(LOG_TAG, "Exception deleting Partidos by Liga $ligaID ${e.message}")
        } finally {
            // The isOpen check skips endTransaction when the database was closed while the body
            // ran, so the finally block does not raise on top of the logged exception.
            if (db.isOpen) {
                db.endTransaction()
            }
        }
    }

    /**
     * Deletes the Ligas row whose id equals liga.id, and leaves the Partidos rows of that league
     * in place; a null liga leaves the table unchanged.
     */
    fun deleteLiga(liga: Liga?) {
        try {
            db.beginTransaction()
            if (liga != null)
                db.delete("Ligas", "id = ? ", arrayOf(liga.id))
            db.setTransactionSuccessful()
        } catch (e: Exception) {
            Log.e(LOG_TAG, "Exception deleting Liga $liga ${e.message}")
        } finally {
            if (db.isOpen) {
                db.endTransaction()
            }
        }
    }

    /**
     * Deletes the PartidoDetalle and Alineaciones rows of every "MX" Partido whose numero matches
     * idJornada. It must run before those Partidos rows are deleted, because it finds their idfc
     * values by reading Partidos. Called from removeJornada, its transaction is nested in the
     * caller's. Android commits the outer transaction only if each nested one was marked
     * successful, so a failure here rolls back the whole removal.
     */
    private fun removeJornadaRelatedContent(idJornada: String?) {
        try {
            db.beginTransaction()
            // The league id is fixed to "MX", the value getPartidoContent writes for every
            // PartidoMX, so only those rows are found here.
            val partidos: List<Partido> = getPartidosByJornada("MX", idJornada)
            val len = partidos.size
            for (i in 0 until len) {
                db.delete("PartidoDetalle", "id = ? ", arrayOf(partidos[i].idFC))
                db.delete("Alineaciones", "id = ? ", arrayOf(partidos[i].idFC))
            }

            db.setTransactionSuccessful()
        } catch (e: Exception) {
            Log.e(LOG_TAG, "Exception removing related content for id $idJornada Cause ${e.message}")
        } finally {
            if (db!!.isOpen) {
                db.endTransaction()
            }
        }
    }

    /**
     * Builds one Alineaciones row keyed by the Partido id idfc. The icons are flattened into one
     * string of their tipo values joined by "-": tipos 3 and 7 give "3-7-" in the loop and "3-7"
     * after trimming. A null alineacion yields empty ContentValues.
     */
    private fun getAlineacionContent(idfc: String?, alineacion: Alineacion?): ContentValues {
        val values = ContentValues()
        if (alineacion != null) {
            values.put("id", idfc)
            values.put("numero", alineacion.numero)
            values.put("nombre", alineacion.nombre)
            values.put("tipo", alineacion.seccion)
            var iconos = ""
            // A null iconos list or a null icon throws here; inside savePartidos that exception
            // rolls back the whole batch.
            val len: Int = alineacion.iconos!!.size
            for (i in 0 until len) {
                iconos += alineacion.iconos!![i]!!.tipo.toString() + "-"
            }
            // Drops the trailing separator, so one icon "3-" becomes "3"; with no icons the string
            // stays empty and is stored as such.
            if (iconos.length > 1) {
                iconos = iconos.substring(0, iconos.length - 1)
            }
            values.put("iconos", iconos)
        }


        return values
    }

    /**
     * Reads the current Alineaciones row back, splitting iconos again through buildIconos; the id
     * column with the Partido id is not read.
     */
    private fun buildAlineacion(rs: Cursor): Alineacion {
        val alineacion = Alineacion()
        var pos = rs.getColumnIndex("numero")
        alineacion.numero = rs.getString(pos)
        pos = rs.getColumnIndex("nombre")
        alineacion.nombre = rs.getString(pos)
        pos = rs.getColumnIndex("tipo")
        alineacion.seccion = rs.getString(pos)
        pos = rs.getColumnIndex("iconos")
        val iconos = rs.getString(pos)
        alineacion.iconos = buildIconos(iconos)
        return alineacion
    }

    /**
     * Reverses the "-" join, so "3-7" becomes two Icono objects whose tipo is set from "3" and
     * "7". A string that Utilities.isNullorEmpty rejects gives an empty list rather than one blank
     * icon.
     */
    private fun buildIconos(ids: String): List<Icono> {
        val tipos: MutableList<Icono> = ArrayList()
        if (!Utilities.isNullorEmpty(ids)) {
            val array: Array<String?> = ids.split("-".toRegex())
                .toTypedArray()
            for (tipo in array) {
                val icon = Icono()
                icon.setTipo(tipo)
                tipos.add(icon)
            }
        }
        return tipos
    }

    /**
     * libre is not written here; it changes only through saveJornadaHeaderLibre, and buildJornada
     * turns a null libre into "0".
     */
    private fun getJornadaContent(jornada: FControl?): ContentValues {
        val values = ContentValues()
        if (jornada != null) {
            values.put("url", jornada.url)
            values.put("id", jornada.id)
            values.put("nombre", jornada.nombre)
            values.put("status", jornada.status)
            values.put("checksum", jornada.checksum)
            values.put("orden", jornada.order)
        }
        return values
    }

    /**
     * Holds only the libre column, so the update in saveJornadaHeaderLibre leaves the other header
     * columns as they are.
     */
    private fun getJornadaLibreContent(libre: String?): ContentValues {
        val values = ContentValues()
        if (libre != null) {
            values.put("libre", libre)
        }
        return values
    }

    /**
     * Fills the FControl passed in from the current Jornadas row and returns that same object; a
     * null argument comes back null without reading the cursor. The query must select all seven
     * columns read here, since getColumnIndex returns -1 for a column missing from the cursor.
     */
    private fun buildJornada(rs: Cursor, jornada: FControl?): FControl? {
        if (jornada != null) {
            var pos = rs.getColumnIndex("url")
            jornada.url = rs.getString(pos)
            pos = rs.getColumnIndex("nombre")
            jornada.nombre = rs.getString(pos)
            pos = rs.getColumnIndex("id")
            jornada.id = rs.getString(pos)
            pos = rs.getColumnIndex("status")
            jornada.status = rs.getString(pos)
            pos = rs.getColumnIndex("checksum")
            jornada.checksum = rs.getString(pos)
            pos = rs.getColumnIndex("libre")
            jornada.libre = rs.getString(pos)
            pos = rs.getColumnIndex("orden")
            jornada.order = rs.getInt(pos)

            // A header read from the table therefore always has a non-null id, which is what
            // saveJornadaHeader tests before removing an old header.
            if (jornada.id == null) {
                jornada.id = ""
            }

            if (jornada.libre == null) {
                jornada.libre = "0"
            }
        }

        return jornada
    }

    /**
     * Counts the Partidos rows of league idLiga on each date, one query per entry, and returns the
     * counts in the same order. Dates ["d1", "d2"] with two and zero stored rows give [2, 0].
     * Query exceptions are not caught.
     */
    fun getBatchCountMes(fechasMes: Array<String?>, idLiga: String?): IntArray {
        val array = IntArray(fechasMes.size)
        var rs: Cursor
        var total = 0
        val len = fechasMes.size
        for (i in 0 until len) {
            rs = db!!.query(
                "Partidos",
                arrayOf("id"),
                "fecha = ? AND id = ? ",
                arrayOf(fechasMes[i], idLiga),
                null,
                null,
                null
            )
            total = rs.count
            rs.close()
            array[i] = total
        }

        return array
    }

    /**
     * Writes every Liga field, including the urlFeed, file and isidfp columns that buildLiga reads
     * back into url, archivo and the 3idfp flag, so the two methods must change together.
     */
    private fun getLigaContent(liga: Liga?): ContentValues {
        val values = ContentValues()
        if (liga != null) {
            values.put("id", liga.id)
            values.put("jornada", liga.jornada)
            values.put("libre", liga.libre)
            values.put("nombre", liga.nombre)
            values.put("path", liga.path)
            values.put("urlFeed", liga.url)
            values.put("file", liga.archivo)
            values.put("ronda", liga.ronda)
            values.put("tipo", liga.tipo)
            values.put("torneo", liga.torneo)
            values.put("isidfp", liga.is3idfp())
            values.put("urlSeguimiento", liga.urlSeguimientos)
            values.put("temporada", liga.temporada)
            values.put("prioridad", liga.prioridad)
            values.put("orden", liga.order)
        }

        return values
    }

    /**
     * Fills feed and ligaID on each Partido from the first Partidos row with the same idfc, and
     * returns the same list, changed in place. Every element is cast to PartidoSoccer. A failed
     * cast or query is logged and ends the loop, so earlier elements keep their new values and
     * later ones are left as they were.
     */
    fun getJornadaFeeds(partidos: List<Partido>?): List<Partido>? {
        var partidos = partidos
        if (!Utilities.isNullorEmptyList(partidos)) {
            try {
                val len = partidos!!.size
                for (i in 0 until len) {
                    val partido = partidos[i] as PartidoSoccer
                    val rs: Cursor = db!!.query(
                        "Partidos",
                        arrayOf("seguimiento", "id"),
                        "idfc = ? ",
                        arrayOf(if (partido.idFC == null) "" else partido.idFC),
                        null, null, null
                    )
                    // Only the first row is read; with no stored row the Partido keeps its current
                    // feed and ligaID.
                    if (rs.moveToNext()) {
                        partido.feed = rs.getString(rs.getColumnIndex("seguimiento"))
                        partido.ligaID = rs.getString(rs.getColumnIndex("id"))
                    }
                    rs.close()
                }
            } catch (e: Exception) {
                Log.e("CJDAO", "Exception getting feed value " + e.message)
            }
        }
        return partidos
    }

    /**
     * Builds one Mlb row keyed by idFC, with e1 to e20 and the other named fields copied as they
     * are. A null mlb, or an idFC that Utilities.isNullorEmpty rejects, gives empty ContentValues.
     */
    private fun getMlb(mlb: Mlb?, idFC: String?): ContentValues {
        val values = ContentValues()
        if (mlb != null && !Utilities.isNullorEmpty(idFC)) {
            values.put("id", idFC)
            values.put("e1", mlb.e1)
            values.put("e2", mlb.e2)
            values.put("e3", mlb.e3)
            values.put("e4", mlb.e4)
            values.put("e5", mlb.e5)
            values.put("e6", mlb.e6)
            values.put("e7", mlb.e7)
            values.put("e8", mlb.e8)
            values.put("e9", mlb.e9)
            values.put("e10", mlb.e10)
            values.put("e11", mlb.e11)
            values.put("e12", mlb.e12)
            values.put("e13", mlb.e13)
            values.put("e14", mlb.e14)
            values.put("e15", mlb.e15)
            values.put("e16", mlb.e16)
            values.put("e17", mlb.e17)
            values.put("e18", mlb.e18)
            values.put("e19", mlb.e19)
            values.put("e20", mlb.e20)
            values.put("sav", mlb.sav)
            values.put("los", mlb.los)
            values.put("win", mlb.win)
            values.put("hrv", mlb.hrv)
            values.put("hrl", mlb.hrl)
            values.put("erv", mlb.erv)
            values.put("htv", mlb.htv)
            values.put("erl", mlb.erl)
            values.put("htl", mlb.htl)
            values.put("en", mlb.en)
        }

        return values
    }

    /**
     * Mirror of getLigaContent: orden is read as an int, and isidfp is read as a string passed to
     * set3idfp.
     */
    private fun buildLiga(rs: Cursor): Liga {
        val liga = Liga()
        var pos = rs.getColumnIndex("id")
        liga.id = rs.getString(pos)
        pos = rs.getColumnIndex("nombre")
        liga.nombre = rs.getString(pos)
        pos = rs.getColumnIndex("jornada")
        liga.jornada = rs.getString(pos)
        pos = rs.getColumnIndex("libre")
        liga.libre = rs.getString(pos)
        pos = rs.getColumnIndex("path")
        liga.path = rs.getString(pos)
        pos = rs.getColumnIndex("urlFeed")
        liga.url = rs.getString(pos)
        pos = rs.getColumnIndex("file")
        liga.archivo = rs.getString(pos)
        pos = rs.getColumnIndex("torneo")
        liga.torneo = rs.getString(pos)
        pos = rs.getColumnIndex("ronda")
        liga.ronda = rs.getString(pos)
        pos = rs.getColumnIndex("tipo")
        liga.tipo = rs.getString(pos)
        pos = rs.getColumnIndex("isidfp")
        liga.set3idfp(rs.getString(pos))
        pos = rs.getColumnIndex("urlSeguimiento")
        liga.urlSeguimientos = rs.getString(pos)
        pos = rs.getColumnIndex("temporada")
        liga.temporada = rs.getString(pos)
        pos = rs.getColumnIndex("prioridad")
        liga.prioridad = rs.getString(pos)
        pos = rs.getColumnIndex("orden")
        liga.order = rs.getInt(pos)
        return liga
    }

    /**
     * Returns the Jornadas row with this id, built onto a new FControl. When the id is null or
     * empty, or no row matches, the new FControl comes back untouched, so the result is never
     * null. Query errors are not caught.
     */
    fun getJornadaHeader(id: String?): FControl? {
        var jornada: FControl? = FControl()
        if (!Utilities.isNullorEmpty(id)) {
            val rs: Cursor =
                db!!.query("Jornadas", null, "id = ? ", arrayOf(id), null, null, null)
            if (rs.moveToFirst()) {
                jornada = buildJornada(rs, jornada)
            }
            rs.close()
        }
        return jornada
    }

    /**
     * Updates only the libre column of one header inside its own transaction. With no catch block,
     * an exception rolls the update back and reaches the caller.
     */
    fun saveJornadaHeaderLibre(jornadaID: String, libre: String?) {
        db!!.beginTransaction()
        try {
            db.update("Jornadas", getJornadaLibreContent(libre), "id = ? ", arrayOf(jornadaID))
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Replaces a header. When a row with the same id exists, removeJornada deletes it together
     * with the "MX" Partidos stored under that number and their PartidoDetalle and Alineaciones
     * rows, and then the new header is inserted. removeJornada runs as a nested transaction, so if
     * it fails, the insert is rolled back as well when this transaction ends.
     */
    fun saveJornadaHeader(jornada: FControl?) {
        db!!.beginTransaction()
        try {
            val old = getJornadaHeader(jornada?.id)
            if (old?.id != null) {
                removeJornada(jornada?.id)
            }
            db.insert("Jornadas", null, getJornadaContent(jornada))
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Removes the first entry equal to id, ignoring case, and returns true. Returns false when
     * nothing matches or either argument is null. Returning right after removeAt keeps the index
     * loop from running past the shortened list.
     */
    private fun removeID(container: MutableList<String?>?, id: String?): Boolean {
        if (container != null && id != null) {
            val len = container.size
            for (i in 0 until len) {
                if (container[i].equals(id, ignoreCase = true)) {
                    container.removeAt(i)
                    return true
                }
            }
            return false
        }
        return false
    }

    /**
     * Lists the ids of all headers ordered by orden. Exceptions are not caught, so a failed query
     * reaches the caller.
     */
    val jornadaIDs: List<String>
        get() {
            val jornadas: MutableList<String> = ArrayList()
            val rs: Cursor = db!!.query(
                "Jornadas",
                arrayOf("id"),
                null,
                null,
                null,
                null,
                "orden"
            )
            var pos: Int
            var id: String
            while (rs.moveToNext()) {
                pos = rs.getColumnIndex("id")
                id = rs.getString(pos)
                jornadas.add(id)
            }
            rs.close()
            return jornadas
        }

    /**
     * Builds every header in orden order, each on its own new FControl; on failure, the headers
     * built so far are returned.
     */
    val jornadaHeaders: List<FControl?>
        get() {
            val headers: MutableList<FControl?> = ArrayList()
            try {
                val rs = db!!.query("Jornadas", null, null, null, null, null, "orden")
                while (rs.moveToNext()) {
                    headers.add(buildJornada(rs, FControl()))
                }
                rs.close()
            } catch (e: Exception) {
                Log.e(LOG_TAG, "Exception getting all jornada headers. Cause: " + e.message)
            }
            return headers
        }

    /**
     * Orders by prioridad first and orden second, the same league order getPartidosByDate sorts
     * by. On failure, the Ligas read so far are returned.
     */
    fun getLigas(): MutableList<Liga> {
        val ligas: MutableList<Liga> = ArrayList()
        try {
            val rs = db!!.query(
                "Ligas", null, null,
                null, null, null, "prioridad, orden"
            )
            while (rs.moveToNext()) {
                ligas.add(buildLiga(rs))
            }
            rs.close()
        } catch (e: Exception) {
            Log.e(LOG_TAG, "Exception loading Ligas " + e.message)
        }
        return ligas
    }

    /**
     * Compares the id with LIKE, so a ligaID holding % or _ acts as a pattern, and the first hit
     * in prioridad, orden order is returned; SQLite LIKE also ignores ASCII case. When nothing
     * matches, a new Liga is returned instead of null.
     */
    fun getLiga(ligaID: String): Liga {
        var liga = Liga()
        try {
            val rs = db!!.query(
                "Ligas", null, "id Like ?",
                arrayOf(ligaID), null, null, "prioridad, orden"
            )
            if (rs.moveToFirst()) liga = buildLiga(rs)
            rs.close()
        } catch (e: Exception) {
            Log.e(LOG_TAG, "Exception loading Liga $ligaID ${e.message}")
        }
        return liga
    }

    /**
     * Mirror of getMlb; the id column is not read back.
     */
    private fun buildMLB(rs: Cursor): Mlb {
        val mlb = Mlb()
        var pos = rs.getColumnIndex("e1")
        mlb.e1 = rs.getString(pos)
        pos = rs.getColumnIndex("e2")
        mlb.e2 = rs.getString(pos)
        pos = rs.getColumnIndex("e3")
        mlb.e3 = rs.getString(pos)
        pos = rs.getColumnIndex("e4")
        mlb.e4 = rs.getString(pos)
        pos = rs.getColumnIndex("e5")
        mlb.e5 = rs.getString(pos)
        pos = rs.getColumnIndex("e6")
        mlb.e6 = rs.getString(pos)
        pos = rs.getColumnIndex("e7")
        mlb.e7 = rs.getString(pos)
        pos = rs.getColumnIndex("e8")
        mlb.e8 = rs.getString(pos)
        pos = rs.getColumnIndex("e9")
        mlb.e9 = rs.getString(pos)
        pos = rs.getColumnIndex("e10")
        mlb.e10 = rs.getString(pos)
        pos = rs.getColumnIndex("e11")
        mlb.e11 = rs.getString(pos)
        pos = rs.getColumnIndex("e12")
        mlb.e12 = rs.getString(pos)
        pos = rs.getColumnIndex("e13")
        mlb.e13 = rs.getString(pos)
        pos = rs.getColumnIndex("e14")
        mlb.e14 = rs.getString(pos)
        pos = rs.getColumnIndex("e15")
        mlb.e15 = rs.getString(pos)
        pos = rs.getColumnIndex("e16")
        mlb.e16 = rs.getString(pos)
        pos = rs.getColumnIndex("e17")
        mlb.e17 = rs.getString(pos)
        pos = rs.getColumnIndex("e18")
        mlb.e18 = rs.getString(pos)
        pos = rs.getColumnIndex("e19")
        mlb.e19 = rs.getString(pos)
        pos = rs.getColumnIndex("e20")
        mlb.e20 = rs.getString(pos)
        pos = rs.getColumnIndex("sav")
        mlb.sav = rs.getString(pos)
        pos = rs.getColumnIndex("los")
        mlb.los = rs.getString(pos)
        pos = rs.getColumnIndex("win")
        mlb.win = rs.getString(pos)
        pos = rs.getColumnIndex("hrv")
        mlb.hrv = rs.getString(pos)
        pos = rs.getColumnIndex("hrl")
        mlb.hrl = rs.getString(pos)
        pos = rs.getColumnIndex("erv")
        mlb.erv = rs.getString(pos)
        pos = rs.getColumnIndex("htv")
        mlb.htv = rs.getString(pos)
        pos = rs.getColumnIndex("erl")
        mlb.erl = rs.getString(pos)
        pos = rs.getColumnIndex("htl")
        mlb.htl = rs.getString(pos)
        pos = rs.getColumnIndex("en")
        mlb.en = rs.getString(pos)
        return mlb
    }

    /**
     * Builds a PartidoMX or a PartidoSoccer from the current Partidos row. PartidoMX reads minutos
     * but none of grupo, localc, visitantec, q1 to q4, te, hora or seguimiento, matching what
     * getPartidoContent writes for each subtype.
     */
    private fun buildPartido(rs: Cursor): Partido {
        val partido: Partido
        var pos: Int
        // The stored league id decides which Partido subtype is built
        val id = rs.getString(rs.getColumnIndex("id"))
        // getPartidoContent stores every PartidoMX with id "MX", so a saved PartidoMX always comes
        // back as PartidoMX; any other league id that contains "MX" is built as PartidoMX too.
        if (id != null && id.contains("MX")) {
            partido = PartidoMX()
            partido.ligaID = rs.getString(rs.getColumnIndex("id"))
            partido.idFC = rs.getString(rs.getColumnIndex("idfc"))
            partido.idMM = rs.getString(rs.getColumnIndex("idmm"))
            partido.l = rs.getString(rs.getColumnIndex("local"))
            partido.v = rs.getString(rs.getColumnIndex("visitante"))
            partido.mL = rs.getString(rs.getColumnIndex("marlocal"))
            partido.mV = rs.getString(rs.getColumnIndex("marvisitante"))
            partido.dia = rs.getString(rs.getColumnIndex("fecha"))
            partido.imgL = rs.getString(rs.getColumnIndex("imgl"))
            partido.imgV = rs.getString(rs.getColumnIndex("imgv"))
            partido.nombre = rs.getString(rs.getColumnIndex("nombre"))
            partido.tiempo = rs.getString(rs.getColumnIndex("tiempo"))
            partido.c = rs.getString(rs.getColumnIndex("cronicaid"))
            partido.jornada = rs.getString(rs.getColumnIndex("numero"))
            partido.pr = rs.getString(rs.getColumnIndex("penales"))
            partido.minutos = rs.getString(rs.getColumnIndex("minutos"))
            partido.titulo = rs.getString(rs.getColumnIndex("titulo"))
            partido.setLibre(rs.getString(rs.getColumnIndex("libre")))
            partido.a = rs.getString(rs.getColumnIndex("a"))
            partido.estatus = rs.getString(rs.getColumnIndex("estatus"))
            partido.position = rs.getInt(rs.getColumnIndex("posicion"))
        } else {
            partido = PartidoSoccer()
            partido.ligaID = rs.getString(rs.getColumnIndex("id"))
            partido.idFC = rs.getString(rs.getColumnIndex("idfc"))
            partido.idMM = rs.getString(rs.getColumnIndex("idmm"))
            partido.l = rs.getString(rs.getColumnIndex("local"))
            partido.v = rs.getString(rs.getColumnIndex("visitante"))
            partido.mL = rs.getString(rs.getColumnIndex("marlocal"))
            partido.mV = rs.getString(rs.getColumnIndex("marvisitante"))
            partido.dia = rs.getString(rs.getColumnIndex("fecha"))
            partido.imgL = rs.getString(rs.getColumnIndex("imgl"))
            partido.imgV = rs.getString(rs.getColumnIndex("imgv"))
            partido.nombre = rs.getString(rs.getColumnIndex("nombre"))
            partido.tiempo = rs.getString(rs.getColumnIndex("tiempo"))
            partido.c = rs.getString(rs.getColumnIndex("cronicaid"))
            partido.jornada = rs.getString(rs.getColumnIndex("numero"))
            partido.grupo = rs.getString(rs.getColumnIndex("grupo"))
            partido.pr = rs.getString(rs.getColumnIndex("penales"))
            partido.titulo = rs.getString(rs.getColumnIndex("titulo"))
            partido.lc = rs.getString(rs.getColumnIndex("localc"))
            partido.vc = rs.getString(rs.getColumnIndex("visitantec"))
            partido.q1 = rs.getString(rs.getColumnIndex("q1"))
            partido.q2 = rs.getString(rs.getColumnIndex("q2"))
            partido.q3 = rs.getString(rs.getColumnIndex("q3"))
            partido.q4 = rs.getString(rs.getColumnIndex("q4"))
            partido.tiempoExtra = rs.getString(rs.getColumnIndex("te"))
            partido.setLibre(rs.getString(rs.getColumnIndex("libre")))
            partido.hora = rs.getString(rs.getColumnIndex("hora"))
            partido.feed = rs.getString(rs.getColumnIndex("seguimiento"))
            partido.a = rs.getString(rs.getColumnIndex("a"))
            partido.estatus = rs.getString(rs.getColumnIndex("estatus"))
            partido.position = rs.getInt(rs.getColumnIndex("posicion"))
        }
        // getColumnIndex returns -1 when the cursor lacks the column. That holds for every query
        // here except the Ligas join in getPartidosByDate, which is why path alone is read behind
        // this check.
        pos = rs.getColumnIndex("path")
        if (pos >= 0) {
            partido.path = rs.getString(pos)
        }
        return partido
    }

    /**
     * Fills the columns shared by every Partido, then the ones for its subtype. A PartidoMX gets
     * id "MX" instead of its ligaID, which is what removeJornada and removeJornadaRelatedContent
     * filter on; any other subtype gets no id column at all. libre is stored as "1" or "0".
     */
    private fun getPartidoContent(partido: Partido?): ContentValues {
        val values = ContentValues()
        if (partido != null) {
            values.put("nombre", partido.nombre)
            values.put("fecha", partido.dia)
            values.put("idfc", partido.idFC)
            values.put("idmm", partido.idMM)
            values.put("local", partido.l)
            values.put("visitante", partido.v)
            values.put("marlocal", partido.mL)
            values.put("marvisitante", partido.mV)
            values.put("imgl", partido.imgL)
            values.put("imgv", partido.imgV)
            values.put("tiempo", partido.tiempo)
            values.put("posicion", partido.position)
            values.put("a", partido.a)
            values.put("estatus", partido.estatus)
            if (partido is PartidoMX) {
                values.put("id", "MX")
                values.put("cronicaid", partido.c)
                values.put("penales", partido.pr)
                values.put("minutos", partido.minutos)
                values.put("titulo", partido.titulo)
                values.put("libre", if (partido.isLibre) "1" else "0")
                values.put("numero", partido.jornada)
            } else if (partido is PartidoSoccer) {
                values.put("id", partido.ligaID)
                values.put("grupo", partido.grupo)
                values.put("cronicaid", partido.c)
                values.put("penales", partido.pr)
                values.put("titulo", partido.titulo)
                values.put("libre", if (partido.isLibre) "1" else "0")
                values.put("numero", partido.jornada)
                values.put("localc", partido.lc)
                values.put("visitantec", partido.vc)
                values.put("q1", partido.q1)
                values.put("q2", partido.q2)
                values.put("q3", partido.q3)
                values.put("q4", partido.q4)
                values.put("te", partido.tiempoExtra)
                values.put("seguimiento", partido.feed)
                values.put("hora", partido.hora)
            }
        }

        return values
    }

    /**
     * Reads one PartidoDetalle row; the id column with the Partido id is not read back.
     */
    private fun buildPartidoDetalle(rs: Cursor): PartidoDetalle {
        val detalle = PartidoDetalle()
        var pos: Int
        pos = rs.getColumnIndex("minuto")
        detalle.minuto = rs.getString(pos)
        pos = rs.getColumnIndex("icono")
        detalle.icono = rs.getString(pos)
        pos = rs.getColumnIndex("nombre")
        detalle.nombre = rs.getString(pos)
        pos = rs.getColumnIndex("tipo")
        detalle.tipo = rs.getString(pos)
        return detalle
    }

    /**
     * Builds one PartidoDetalle row per entry, keyed by the Partido id idfc rather than by
     * anything in the detalle itself.
     */
    private fun getDetalleContent(
        idfc: String?,
        detalle: PartidoDetalle?
    ): ContentValues {
        val values = ContentValues()
        if (detalle != null) {
            values.put("id", idfc)
            values.put("minuto", detalle.minuto)
            values.put("icono", detalle.icono)
            values.put("nombre", detalle.nombre)
            values.put("tipo", detalle.tipo)
        }

        return values
    }

    /**
     * Loads the Partidos of league ligaID whose numero matches id, sorted by fecha and then
     * posicion, and attaches each one's PartidoDetalle rows with one extra query per row. Because
     * numero is compared with LIKE, an id holding % or _ matches several jornadas. An id that
     * Utilities.isNullorEmpty rejects gives an empty list, and a failure gives whatever was loaded
     * so far.
     */
    fun getPartidosByJornada(ligaID: String?, id: String?): List<Partido> {
        val partidos: MutableList<Partido> = ArrayList()
        try {
            if (!Utilities.isNullorEmpty(id)) {
                val rs = db!!.query(
                    "Partidos", null, "id = ? AND numero Like ?",
                    arrayOf(ligaID, id), null, null, "fecha, posicion"
                )
                while (rs.moveToNext()) {
                    val partido = buildPartido(rs)
                    val id2 = partido.idFC
                    partido.detallePartido = getPartidoDetalle(id2)
                    partidos.add(partido)
                }
                rs.close()
            }
        } catch (e: Exception) {
            Log.e(LOG_TAG, "Exception loading partidos by Jornada $id")
        }
        return partidos
    }

    /**
     * Returns the PartidoDetalle rows of one Partido id in cursor order, or an empty list when
     * Utilities.isNullorEmpty rejects idfc or the query fails.
     */
    private fun getPartidoDetalle(idfc: String?): List<PartidoDetalle> {
        val detalle: MutableList<PartidoDetalle> = ArrayList()
        try {
            if (!Utilities.isNullorEmpty(idfc)) {
                val rs = db!!.query(
                    "PartidoDetalle", null, "id = ? ", arrayOf(
                        idfc
                    ), null, null, null
                )
                while (rs.moveToNext()) {
                    val aux = buildPartidoDetalle(rs)
                    detalle.add(aux)
                }
                rs.close()
            }
        } catch (e: Exception) {
            Log.e(LOG_TAG, "Exception loading detalle $idfc ${e.message}")
        }
        return detalle
    }

    /**
     * Loads the Partidos on one date whose league id matches ligaID with LIKE, so a pattern can
     * cover several leagues. The LEFT JOIN adds Ligas.path, which buildPartido picks up, and
     * supplies the prioridad and orden sort keys; rows with no matching Ligas row still appear.
     * Each Partido gets its PartidoDetalle list and its isMlb flag, which costs two extra queries
     * per row.
     */
    fun getPartidosByDate(date: String?, ligaID: String): List<Partido> {
        val partidos: MutableList<Partido> = ArrayList()
        try {
            if (!Utilities.isNullorEmpty(date)) {
                val rs = db!!.query(
                    "Partidos LEFT JOIN Ligas ON Partidos.id = Ligas.id", arrayOf(
                        "Partidos.*,Ligas.path"
                    ),
                    "Partidos.fecha = ? AND Partidos.id Like ?", arrayOf(
                        date, ligaID
                    ), null, null,
                    "Ligas.prioridad, Ligas.orden, Partidos.numero, Partidos.posicion"
                )

                while (rs.moveToNext()) {
                    val partido = buildPartido(rs)
                    val id2 = partido.idFC
                    partido.detallePartido = getPartidoDetalle(id2)
                    partido.isMlb = isMlb(id2)
                    partidos.add(partido)
                }
                rs.close()
            }
        } catch (e: Exception) {
            Log.e(LOG_TAG, "Exception loading partidos by date $date Cause : ${e.message}")
        }
        return partidos
    }

    /**
     * Returns the first Partido with this idfc, with isMlb set. When the id is empty, no row
     * exists or the query fails, it returns a fresh PartidoMX instead. It does not attach
     * PartidoDetalle rows. savePartidos treats a non-null l on the result as proof that the row is
     * already stored.
     */
    fun getPartidoByID(idfc: String?): Partido {
        var aux: Partido = PartidoMX()
        try {
            if (!Utilities.isNullorEmpty(idfc)) {
                val rs = db!!.query(
                    "Partidos", null, "idfc = ? ", arrayOf(idfc), null,
                    null, null
                )
                if (rs.moveToFirst()) {
                    aux = buildPartido(rs)
                    aux.isMlb = isMlb(idfc)
                }
                rs.close()
            }
        } catch (e: Exception) {
            Log.e(LOG_TAG, "Exception loading partido by ID $idfc")
        }
        return aux
    }

    /**
     * Returns the distinct dates that have Partidos of league id, compared with LIKE. GROUP BY
     * removes duplicates and ORDER BY sorts them as text, but the array is then re-sorted with
     * FechaComparator, and that order is the one returned. The list from Arrays.asList has a fixed
     * size, so callers cannot add or remove entries.
     */
    fun getPartidoFechas(id: String): List<String> {
        val fechas: MutableList<String> = ArrayList()
        val rs = db!!.query(
            "Partidos", arrayOf("fecha"), "id Like ?", arrayOf(
                id
            ), "fecha", null, "fecha"
        )
        while (rs.moveToNext()) {
            val aux: String = rs.getString(0)
            fechas.add(aux)
        }
        val f = fechas.toTypedArray()
        Arrays.sort(f, FechaComparator())
        val sorted: List<String> = Arrays.asList(*f)
        rs.close()
        return sorted
    }

    /**
     * Reports true when at least one Mlb row carries this id; a failed query is logged as a
     * warning and reads as false.
     */
    private fun isMlb(idFC: String?): Boolean {
        var isMlb = false
        try {
            val rs = db!!.query("Mlb", arrayOf("id"), "id = ? ", arrayOf(idFC), null, null, null)
            if (rs.count > 0) {
                isMlb = true
            }
            rs.close()
        } catch (e: Exception) {
            Log.w(LOG_TAG, "Exception looking for MLB data $idFC - ${e.message}")
        }
        return isMlb
    }

    /**
     * Deletes the header with this id. Only if a header row was actually deleted does it also
     * remove the "MX" Partidos stored under that number, with their PartidoDetalle and
     * Alineaciones rows. For a null or empty id nothing is deleted, and the transaction ends
     * without being marked successful.
     */
    fun removeJornada(jornadaNum: String?) {
        try {
            db!!.beginTransaction()
            if (!Utilities.isNullorEmpty(jornadaNum)) {
                val result =
                    db.delete("Jornadas", "id = ? ", arrayOf(jornadaNum))
                if (result > 0) {
                    // This has to come before the Partidos delete, because
                    // removeJornadaRelatedContent looks up the idfc values in Partidos.
                    removeJornadaRelatedContent(jornadaNum)
                    db.delete(
                        "Partidos",
                        "id = ? AND numero = ? ",
                        arrayOf("MX", jornadaNum)
                    )
                }
                db.setTransactionSuccessful()
            }
        } catch (e: Exception) {
            Log.e(LOG_TAG, "Exception removing jornada " + e.message)
        } finally {
            if (db!!.isOpen) {
                db.endTransaction()
            }
        }
    }

    /**
     * Deletes one Partido from Partidos, where idfc is its own column, and from the three child
     * tables, where the same value sits in id. Called from savePartidos, it runs as a nested
     * transaction, so a failure here rolls back the whole batch.
     */
    private fun removePartido(idfc: String?) {
        try {
            db!!.beginTransaction()
            val args = arrayOf(idfc)
            db.delete("Partidos", "idfc = ? ", args)
            db.delete("PartidoDetalle", "id = ? ", args)
            db.delete("Alineaciones", "id = ? ", args)
            db.delete("Mlb", "id = ? ", args)
            db.setTransactionSuccessful()
        } catch (e: Exception) {
            Log.e(LOG_TAG, "Exception removing partido by id $idfc Cause= ${e.message}")
        } finally {
            if (db!!.isOpen) {
                db.endTransaction()
            }
        }
    }

    /**
     * Stores a batch of Partidos in one transaction. Each one with a non-empty idFC replaces any
     * stored copy and is inserted with its PartidoDetalle and Alineaciones rows, plus one Mlb row
     * when it is a PartidoSoccer with mlb set. Rows with an empty idFC are skipped. A null element
     * or any thrown exception is logged, and nothing from the batch is committed.
     */
    fun savePartidos(partidos: List<Partido?>?) {
        if (!Utilities.isNullorEmptyList(partidos)) {
            var partido: Partido?
            try {
                db!!.beginTransaction()
                if (!Utilities.isNullorEmptyList(partidos)) {
                    partido = partidos!!.get(0)
                    val len = partidos.size

                    for (i in 0 until len) {
                        val p = partidos[i]
                        if (!Utilities.isNullorEmpty(p!!.idFC)) {
                            // The lookup runs inside the open transaction, so when the same idFC
                            // appears twice in one batch, the second pass finds the first insert
                            // and replaces it.
                            val auxPartido = getPartidoByID(p.idFC)
                            if (auxPartido.l != null) {
                                removePartido(p.idFC)
                            }

                            // getPartidoContent decides the id column: "MX" for a PartidoMX, and
                            // the ligaID for a PartidoSoccer.
                            db.insert("Partidos", null, getPartidoContent(p))
                            if (!Utilities.isNullorEmptyList(p.detallePartido)) {
                                val dL = p.detallePartido!!.size

                                for (j in 0 until dL) {
                                    // Child rows take the Partido's idFC as their id, which is how
                                    // removePartido and the loaders find them again.
                                    db.insert(
                                        "PartidoDetalle", null, getDetalleContent(
                                            p.idFC, p.detallePartido!!.get(j)
                                        )
                                    )
                                }
                            }

                            if (!Utilities.isNullorEmptyList(p.alineaciones)) {
                                val aL = p.alineaciones!!.size

                                for (j in 0 until aL) {
                                    db.insert(
                                        "Alineaciones", null, getAlineacionContent(
                                            p.idFC, p.alineaciones!!.get(j)
                                        )
                                    )
                                }
                            }

                            if (p is PartidoSoccer && p.mlb != null) {
                                db.insert("Mlb", null, getMlb(p.mlb, p.idFC))
                            }
                        }
                    }
                }
                db.setTransactionSuccessful()
            } catch (sqle: Exception) {
                Log.e(LOG_TAG, "Exception saving partidos Cause; ${sqle.message}")
            } finally {
                if (db!!.isOpen) {
                    db.endTransaction()
                }
            }
        }
    }

    /**
     * Replaces each Liga by deleting its id and inserting its current values, all in one
     * transaction; when the list holds duplicate ids, the last one wins. A null element throws
     * inside the loop, so the batch is logged and rolled back.
     */
    fun saveLigas(ligas: List<Liga?>) {
        try {
            db!!.beginTransaction()
            val len = ligas.size

            for (i in 0 until len) {
                db.delete("Ligas", "id = ? ", arrayOf(ligas[i]!!.id))
                db.insert("Ligas", null, getLigaContent(ligas[i]))
            }

            db.setTransactionSuccessful()
        } catch (e: Exception) {
            Log.e(LOG_TAG, "Exception saving Ligas ${e.message}")
        } finally {
            if (db!!.isOpen) {
                db.endTransaction()
            }
        }
    }

    /**
     * LOG_TAG tags the log lines of this class; getJornadaFeeds writes the same text as a literal.
     */
    companion object {
        private const val LOG_TAG = "CJDAO"
    }
}
