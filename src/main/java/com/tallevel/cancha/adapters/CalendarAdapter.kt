package com.tallevel.cancha.adapters

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.tallevel.cancha.R
import com.tallevel.cancha.objects.PartidoMX
import com.tallevel.cancha.utils.Utils
import com.tallevel.grdroid.utilerias.Screen

import java.util.Arrays
import java.util.Calendar

/**
 * Month grid for cal, Monday first, padded with the end of the previous month and the start of the
 * next to fill whole weeks. It changes the Calendar passed in.
 */
class CalendarAdapter(private val context: Context, private val cal: Calendar) : BaseAdapter() {
    private val itemHeight: Int
    private var days: IntArray? = null
    var data: MutableList<PartidoMX>? = null
        private set
    private var mesActual: Int = 0
    /**
     * Read before init moves cal to day 1, so diaMes and mesMes keep the caller's date and are
     * used to mark today.
     */
    private val diaMes: Int = cal.get(Calendar.DATE)
    private val mesMes: Int = cal.get(Calendar.MONTH)
    private val anoMes: Int = cal.get(Calendar.YEAR)
    /**
     * Obtiene la posicion del dia actual.
     * @return posicion
     */
    var fechaActualPos = 0
        private set
    private var startMonth = 0
    private var finishMonth = 0
    private var partidosCount: IntArray? = null
    private val cantidad = ArrayList<String>()
    private val partidosMes = ArrayList<PartidoMX>()
    private var fechas = IntArray(0)

    private val height: Int
        get() {
            // Cells are sized from the screen width, scaled on tablets by orientation. With
            // itemHeight = height / 7, a 1080 px wide phone gets 154 px cells.
            var height = Screen.getWidth(context)

            if (Screen.isTablet(context)) {
                height = if (context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) (height * RPANEL_W_PROPORTION).toInt() else (height * MAIN_VW_PROPORTION).toInt()
            }

            return height
        }

    /**
     * Obtiene la lista de partidos del mes seleccionado.
     * @return **partidosMes** Partidos para el rango de días del mes seleccionado.
     */
    val monthData: List<PartidoMX>
        get() = partidosMes

    init {
        cal.set(Calendar.DAY_OF_MONTH, 1)
        itemHeight = height / DAYS_INA_WEEK
        refresh()
    }

    /**
     * Crea el calendario.
     */
    fun createCalendar() {
        var day = 0

        val day_curr_month = cal.get(Calendar.DAY_OF_MONTH)
        // Moving to day 1 first means the month shifts below never overflow, e.g. from the 31st
        // into a 28-day month.
        cal.set(Calendar.DAY_OF_MONTH, 1)

        // DAY_OF_WEEK runs Sunday=1 to Saturday=7, so this gives Monday=1 up to Sunday=7, and
        // startMonth - 1 leading cells. weekCount rounds (startMonth - 1 + days in month) / 7 up;
        // adding .9 is enough because the fractions come in steps of 1/7. A 31-day month starting
        // on Sunday gives 37 / 7 + .9 = 6.19, so 6 weeks.
        startMonth = cal.get(Calendar.DAY_OF_WEEK) - 1
        if (startMonth <= 0)
            startMonth += DAYS_INA_WEEK

        //Se calculan las semanas que puede haber en este mes
        var weekCount = ((startMonth + cal.getActualMaximum(Calendar.DATE) - 1).toDouble() / DAYS_INA_WEEK.toDouble() + .9).toInt()

        //Crea lista de enteros por cada dia del mes
        days = IntArray(weekCount * DAYS_INA_WEEK)

        //Obtiene el numero de dias que tiene el mes anterior
        cal.set(Calendar.MONTH, cal.get(Calendar.MONTH) - 1)
        val daysLastMonthTot = cal.getActualMaximum(Calendar.DATE)
        cal.set(Calendar.MONTH, cal.get(Calendar.MONTH) + 1)

        //Calcula DIAS DEL MES ANTERIOR
        for (i in 0 until startMonth) {
            // The last cell written here holds daysLastMonthTot + 1, but it is where day 1 lands,
            // so it gets overwritten. Example: a Tuesday start after a 30-day month gives days[0]
            // = 30, then days[1] = 1.
            days!![i] = daysLastMonthTot - (startMonth - 2 - i)
        }

        day = if (cal.get(Calendar.DAY_OF_WEEK) <= 1) 1 else startMonth
        day -= 1

        //Si el mes inicia en domingo se coloca al final de la semana
        if (startMonth == DAYS_INA_WEEK)
            day = DAYS_INA_WEEK - 1
        // From here on, startMonth is the index of day 1 and finishMonth is the index after the
        // last day. getView treats the cells between them as the current month.
        startMonth = day

        val days_month = cal.getActualMaximum(Calendar.DATE)
        val fechas = arrayOfNulls<String>(days_month)
        var i = 1
        // i is incremented on assignment, so inside the loop i - 1 is the current day and fechas[i
        // - 2] is its slot. Each entry is "MM-dd-yyyy"; day 7 of month index 2 gives "03-07-" plus
        // the year.
        while (i <= days_month) {

            //Llena dias del mes
            if (days != null)
            //Calcula DIAS DEL MES ACTUAL
                days!![day] = i++

            //Guarda fecha por dia para obtener cantidad de partidos por dia
            fechas[i - 2] = (if (cal.get(Calendar.MONTH) + 1 < 10) "0" else "") + (cal.get(Calendar.MONTH) + 1) + "-" + (if (i - 1 < 10) "0" else "") + (i - 1) + "-" + cal.get(Calendar.YEAR)

            // Records today's cell only when the grid shows the starting month.
            if (mesMes == cal.get(Calendar.MONTH) && diaMes == days!![day])
                fechaActualPos = day
            day++
        }

        //Calcula cantidad de partidos por dia
        partidosCount = Utils.getDataManager(context).getBatch(fechas, Utils.getCalendarFilter(context)!!.id)

        //Calcula DIAS DEL MES SIGUIENTE
        finishMonth = day
        var next = 0
        var j = day
        // The remaining cells are numbered 1, 2, ... from the next month.
        while (j < days!!.size) {
            days!![j] = next + 1
            j++
            next = next + 1
        }
        // Restores the day that was moved to 1 above. mesActual is the month that getFecha
        // formats.
        cal.set(Calendar.DAY_OF_MONTH, day_curr_month)
        mesActual = cal.get(Calendar.MONTH)
    }

    override fun getCount(): Int {
        return if (days != null) days!!.size else 0
    }

    /**
     * Obtienen la fecha de un dia especifico
     * @param position [Int] Poscicion de la fecha solicitada
     * @return [String] con la fecha
     */
    fun getFecha(position: Int): String {
        // "MM-dd-yyyy" with the 0-based mesActual plus 1; mesActual 2 and day 5 give "03-05-" plus
        // the year.
        return ((if (mesActual + 1 < 10) "0" else "").toString() + (mesActual + 1) + "-" +
                (if (days!![position] >= 10) "" else "0") + days!![position] + "-" +
                cal.get(Calendar.YEAR))
    }

    override fun getItem(position: Int): Any? {
        return null
    }

    override fun getItemId(position: Int): Long {
        return if (days != null) days!![position].toLong() else 0
    }

    /**
     * Obtiene la cantidad de partidos programados para la fecha mandada como parámetro.
     * @param fecha Fecha que buscará en listado de fechas que tienen partidos
     */
    fun getQuantity(fecha: Int): String? {
        // seleccion sorts fechas ascending, so the scan stops at the first larger day. cantidad[i]
        // holds the count for fechas[i].
        for (i in fechas.indices) {
            if (fecha >= fechas[i]) {
                if (fecha == fechas[i]) {
                    return cantidad[i]
                }
                continue
            }
            break
        }
        return null
    }

    @SuppressLint("InflateParams")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        var convertView = convertView
        if (convertView == null) {
            val vi = (context as Activity).layoutInflater
            convertView = vi.inflate(R.layout.listelement_diacalendario, parent, false)
        }

        // Tag 0 means no matches. In-month days with matches get their count below.
        convertView!!.tag = 0

        val tv = convertView.findViewById<View>(R.id.Calendar_txt_day) as TextView?
        tv!!.text = if (days != null) days!![position].toString() else null

        //Se oculta el contador de partidos del dia
        if (convertView.findViewById<View>(R.id.Calendar_txt_badge) != null)
            convertView.findViewById<View>(R.id.Calendar_txt_badge).visibility = View.INVISIBLE

        // Padding cells are marked clickable and month days are not; the today check below relies
        // on this to skip padding. partidosCount is indexed by day minus 1, hence position -
        // startMonth.
        if (position < startMonth || position >= finishMonth) {
            //Dias fuera del rango del mes acutual
            tv.setTextColor(ContextCompat.getColor(context, R.color.Calendar_day_txt_nomonth))
            convertView.isClickable = true
            convertView.isFocusable = true
        } else {
            //Dias del mes actual
            tv.setTextColor(ContextCompat.getColor(context, R.color.Calendar_day_txt_normal))
            convertView.isClickable = false
            convertView.isFocusable = false

            //Se hayan partidos en este dia del mes
            if (position >= startMonth && partidosMes != null && partidosCount!![position - startMonth] > 0) {
                //Se muestra numero de partidos en este dia
                if (convertView.findViewById<View>(R.id.Calendar_txt_badge) != null)
                    convertView.findViewById<View>(R.id.Calendar_txt_badge).visibility = View.VISIBLE

                if (convertView.findViewById<View>(R.id.Calendar_txt_badge) != null)
                    (convertView.findViewById<View>(R.id.Calendar_txt_badge) as TextView).text = partidosCount!![position - startMonth].toString()

                //Se guarda la cantidad de partidos
                convertView.tag = partidosCount!![position - startMonth]
            }
        }//Fin dias del mes actual

        if (anoMes == cal.get(Calendar.YEAR) && mesMes == cal.get(Calendar.MONTH) && diaMes == days!![position] && !convertView.isClickable)
            tv.setTextColor(ContextCompat.getColor(context, R.color.Calendar_day_txt_today))

        convertView.layoutParams.height = itemHeight
        return convertView
    }

    /**
     * Actualiza el calendario
     */
    fun refresh() {
        // Replaces the list, so a reference taken from data before refresh no longer follows the
        // adapter.
        data = ArrayList()
        notifyDataSetChanged()
        createCalendar()
    }

    /**
     * Selecciona las fechas donde hay partidos programados
     */
    fun seleccion() {
        // Calendar.MONTH is 0-based. dia starts with the month, so adding 1 makes the two
        // comparable.
        val mes = cal.get(Calendar.MONTH) + 1
        cantidad.clear()
        partidosMes.clear()

        //Lista de partidos del mes actual
        var i = 0
        val l = data!!.size

        while (i < l) {
            val re = "-".toRegex()
            val dateMonth = re.split(data!![i].dia!!.toString(), 0).toTypedArray()
            val month = Integer.parseInt(dateMonth[0])
            if (mes == month)
                partidosMes.add(data!![i])
            i++
        }

        val totalPartidos = partidosMes.size

        //Crea la lista de partidos que tiene cada día
        var diferencia = 0
        // Counts matches per day, assuming partidosMes is grouped by day; diferencia counts the
        // extra matches in a run. Days 3, 3, 5 give cantidad ["2", "1"]. The last item is compared
        // with 0, so its run always closes.
        for (itera in 0 until totalPartidos) {

            //Se obtiene el dia actual
            val re = "-".toRegex()
            var date = re.split(partidosMes[itera].dia!!, 0).toTypedArray()

            val fechaActual = Integer.parseInt(date[1])
            var fecha1 = 0

            //Se obtiene el dia siguiente
            if (itera < totalPartidos - 1) {
                date = re.split(partidosMes[itera + 1].dia!!, 0).toTypedArray()
                fecha1 = Integer.parseInt(date[1])
            }

            //Se comparan los dias
            if (fechaActual != fecha1) {
                //Se tiene el total de partidos para este dia
                if (diferencia == 0)
                //Solo es un partido
                    cantidad.add("1") else {
                    //Se suman todos los partidos obtenidos
                    diferencia++
                    cantidad.add(diferencia.toString())
                    diferencia = 0
                }
            } else
            //Si hay mas de un partido para el mismo dia
                diferencia++
        }

        //Crea la lista donde se tienen los dias que tienen partidos
        fechas = IntArray(cantidad.size)
        // One entry per distinct day, in the same order as cantidad; days 3, 3, 5 give [3, 5].
        var ant = ""
        val lista = partidosMes.size
        var itera = 0
        for (i1 in 0 until lista) {
            val re = "-".toRegex()
            val f = re.split(partidosMes[i1].dia!!, 0).toTypedArray()
            val fe = f[1]

            //Se agregan los dias que tienen partidos a la lista del calendario
            if (!fe.equals(ant, true))
                fechas[itera++] = Integer.parseInt(fe)
            ant = fe
        }
        val orden = fechas.indices.sortedBy { fechas[it] }
        val cantidadOrdenada = orden.map { cantidad[it] }
        cantidad.clear()
        cantidad.addAll(cantidadOrdenada)
        Arrays.sort(fechas)
    }

    companion object {
        private const val RPANEL_W_PROPORTION = .28125f
        private const val MAIN_VW_PROPORTION = .7f
        private const val DAYS_INA_WEEK = 7
    }
}
