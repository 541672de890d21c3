/*
 * Holds the settings of one custom alert and carries them between Android components as a
 * Parcelable. The settings are an enabled flag, a day value, a start and end time, start and end
 * dates stored as formatted strings, a list of sections and a search criterion. Times are kept as
 * separate 24-hour hour and minute ints and rendered as "HH:mm:ss" only when read. The "date time
 * AM/PM" setters parse text into those fields. writeToParcel and the private Parcel constructor
 * must handle fields in the same order.
 */
package com.tallevel.cancha.objects

import android.os.Parcel
import android.os.Parcelable
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.utilerias.Utilities

class AlertaPersonalizada : Parcelable {
    var idAlerta = 0
    var isHabilitado = false
    var dias = 0
    private var startHour = 0
    private var startMin = 0
    private var endHour = 0
    private var endMin = 0
    var startDate: String? = null
        private set
    var endDate: String? = null
        private set
    var lstSecciones: MutableList<String?>? = null
    var criterioBusqueda: String? = null
    var lastRequestTime: Long = 0


    /**
     * Leaves every field at zero, false or null; CREATOR returns this shape when reading a Parcel
     * fails.
     */
    constructor() {}
    constructor(idAlerta: Int) {
        this.idAlerta = idAlerta
        isHabilitado = true
        // Defaults to every day (127) with a window from 08:00 to 22:00.
        dias = DAYS_ALL
        startHour = 8
        startMin = 0
        endHour = 22
        endMin = 0
        criterioBusqueda = ""
    }

    /**
     * Reads in exactly the order writeToParcel writes, so adding or reordering a field in one
     * place alone shifts every later value; lstSecciones always ends up non-null here.
     */
    private constructor(`in`: Parcel) {
        isHabilitado = `in`.readInt() == 1
        idAlerta = `in`.readInt()
        dias = `in`.readInt()
        startHour = `in`.readInt()
        startMin = `in`.readInt()
        endHour = `in`.readInt()
        endMin = `in`.readInt()
        lastRequestTime = `in`.readLong()
        startDate = `in`.readString()
        endDate = `in`.readString()
        criterioBusqueda = `in`.readString()
        lstSecciones = ArrayList()
        `in`.readStringList(lstSecciones!!)
    }

    /**
     * Creates the list on first use, so a section can be added before setSecciones or
     * unparcelling.
     */
    fun addSeccion(seccion: String) {
        if (lstSecciones == null) {
            lstSecciones = ArrayList()
        }
        lstSecciones!!.add(seccion)
    }

    /**
     * Returns the stored end date, a space, then the end time with seconds fixed at 00, e.g. "…
     * 22:00:00".
     */
    fun getEndDateTime(): String {
        return endDate + " " + String.format(STR_TIME_FORMAT, endHour, endMin, 0).format()
    }

    fun getEndTime(): String {
        return String.format(STR_TIME_FORMAT, endHour, endMin, 0)
    }

    /**
     * Joins with commas and no spaces, e.g. ["a","b"] gives "a,b"; a null or empty list gives "".
     */
    fun getSecciones(): String {
        var secciones = ""
        if (lstSecciones != null) {
            val len = lstSecciones!!.size
            for (i in 0 until len) {
                secciones += if (i == 0) lstSecciones!![i] else "," + lstSecciones!![i]
            }
        }
        return secciones
    }

    fun getStartDateTime(): String {
        return startDate + " " + String.format(STR_TIME_FORMAT, startHour, startMin, 0).format()
    }

    fun getStartTime(): String {
        return String.format(STR_TIME_FORMAT, startHour, startMin, 0)
    }

    /**
     * True only when the end is strictly later on the same day: 08:00–22:00 passes, equal times
     * fail, and 22:00–02:00 fails.
     */
    val isTimeValid: Boolean
        get() = if (endHour == startHour) {
            startMin < endMin
        } else startHour < endHour

    /**
     * Writes month before day, zero-padded as MM/dd/yyyy, even though the arguments come day
     * first.
     */
    fun setEndDate(d: Int, m: Int, y: Int) {
        endDate = String.format(STR_DATE_FORMAT, m, d, y)
    }

    fun setEndDateTime(dateTime: String) {
        // Expects three space-separated tokens such as "hh:mm PM", otherwise indexing throws; 12
        // AM becomes 0, 12 PM stays 12, 3 PM becomes 15 and 3 AM stays 3.
        val fechaHora = dateTime.split(" ".toRegex()).toTypedArray()
        val fecha = fechaHora[0].split("/".toRegex()).toTypedArray()
        val hora = fechaHora[1].split(":".toRegex()).toTypedArray()
        endDate = String.format(
                STR_DATE_FORMAT,
                Utilities.coarseInt(fecha[0], 0),
                Utilities.coarseInt(fecha[1], 0),
                Utilities.coarseInt(fecha[2], 0))
        // 12-hour clock (AM/PM) to 24-hour clock
        endHour = Utilities.coarseInt(hora[0], 0) + if ("12" == hora[0]) if (fechaHora[2] != "PM") -12 else 0 else if (fechaHora[2] == "PM") 12 else 0
        // Only the minute piece is kept; any seconds piece is ignored.
        endMin = Utilities.coarseInt(hora[1], 0)
    }

    /**
     * Stores 24-hour values as given, with no range check.
     */
    fun setEndTime(h: Int, m: Int) {
        endHour = h
        endMin = m
    }

    /**
     * Reverses getSecciones; null gives an empty list, while "" gives a list holding one empty
     * string.
     */
    fun setSecciones(secciones: String?) {
        if (secciones == null) {
            lstSecciones = ArrayList()
        } else {
            val parts = secciones.split(",".toRegex()).toTypedArray()
            lstSecciones = ArrayList()
            for (i in parts.indices) {
                lstSecciones!!.add(parts[i])
            }
        }
    }

    fun setStartDate(d: Int, m: Int, y: Int) {
        startDate = String.format(STR_DATE_FORMAT, m, d, y)
    }

    /**
     * Same parsing as setEndDateTime; the date pieces keep their input order.
     */
    fun setStartDateTime(dateTime: String) {
        val fechaHora = dateTime.split(" ".toRegex()).toTypedArray()
        val fecha = fechaHora[0].split("/".toRegex()).toTypedArray()
        val hora = fechaHora[1].split(":".toRegex()).toTypedArray()
        startDate = String.format(
                STR_DATE_FORMAT,
                Utilities.coarseInt(fecha[0], 0),
                Utilities.coarseInt(fecha[1], 0),
                Utilities.coarseInt(fecha[2], 0))
        // 12-hour clock (AM/PM) to 24-hour clock
        startHour = Utilities.coarseInt(hora[0], 0) + if ("12" == hora[0]) if (fechaHora[2] != "PM") -12 else 0 else if (fechaHora[2] == "PM") 12 else 0
        startMin = Utilities.coarseInt(hora[1], 0)
    }

    fun setStartTime(h: Int, m: Int) {
        startHour = h
        startMin = m
    }

    fun show() {
        String.format(STR_TIME_FORMAT, startHour, startMin, 0)
        String.format(STR_TIME_FORMAT, endHour, endMin, 0)
    }

    /**
     * No file descriptors are written, so no content flags are set.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Writes the boolean as 1 or 0, matching the == 1 check on read.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(if (isHabilitado) 1 else 0)
        dest.writeInt(idAlerta)
        dest.writeInt(dias)
        dest.writeInt(startHour)
        dest.writeInt(startMin)
        dest.writeInt(endHour)
        dest.writeInt(endMin)
        dest.writeLong(lastRequestTime)
        dest.writeString(startDate)
        dest.writeString(endDate)
        dest.writeString(criterioBusqueda)
        dest.writeStringList(lstSecciones)
    }

    companion object {
        private const val STR_TIME_FORMAT = "%02d:%02d:%02d"
        private const val STR_DATE_FORMAT = "%02d/%02d/%04d"
        private const val DAYS_ALL = 127

        @JvmField
        val CREATOR: Parcelable.Creator<AlertaPersonalizada?> = object : Parcelable.Creator<AlertaPersonalizada?> {
            // Any exception while reading is logged and replaced by an all-default instance
            // instead of propagating.
            override fun createFromParcel(`in`: Parcel): AlertaPersonalizada? {
                return try {
                    AlertaPersonalizada(`in`)
                } catch (e: Exception) {
                    Log.e("AlertaPersonalizada", "createFromParcel() " + e.message)
                    AlertaPersonalizada()
                }
            }

            override fun newArray(size: Int): Array<AlertaPersonalizada?> {
                return arrayOfNulls(size)
            }
        }
    }
}
