/*
 * Fills a RecyclerView with a TV sports schedule read from the local database. Event rows are
 * mixed with hour or day separator rows and one ad row. Every rebuild goes through refreshDays,
 * which clears data, filters the tv source list by the current option, sets each event's alarm
 * state, inserts separators and then the ad, and finally publishes the new size through count.
 * Alarms are broadcast PendingIntents to Notifications keyed by idEvento and mirrored in the
 * database. A Timer updates alarm states every minute, and the legacy web ad learns its height
 * later through refreshView.
 */
package com.tallevel.cancha.adapters

import android.app.Activity
import android.app.AlarmManager
import android.app.AlertDialog
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.tallevel.cancha.MainActivity
import com.tallevel.cancha.R
import com.tallevel.cancha.clients.CustomWebViewClient
import com.tallevel.cancha.database.DatabaseManager
import com.tallevel.cancha.objects.TV
import com.tallevel.cancha.recievers.Notifications
import com.tallevel.cancha.utils.Utils
import com.tallevel.grdroid.ads.ADListener
import com.tallevel.grdroid.ads.AdConfig
import com.tallevel.grdroid.ads.Advertisement
import com.tallevel.grdroid.ads.AdvertisementNexus
import com.tallevel.grdroid.ads.BaseAdvertisement
import com.tallevel.grdroid.interfaces.Reloadable
import com.tallevel.grdroid.utilerias.Screen
import com.tallevel.grdroid.utilerias.Utilities

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import java.util.Calendar
import java.util.Timer
import java.util.TimerTask

/**
 * option and selection are the last filter applied and are reused by refresh. recyclerWidth is the
 * list width in pixels, used to size ad rows.
 */
class TVAdapter(context: Context, private var option: Int, private var selection: String?, recyclerWidth: Int) : RecyclerView.Adapter<TVAdapter.ViewHolder>(), ADListener, Reloadable {
    /**
     * Position in data of the row whose alarm dialog is open. The dialog buttons read the event
     * back through it.
     */
    private var dialogIndex = 0
    private val context: Context

    /**
     * Rows actually displayed: events taken from tv plus synthetic separator and advertisement TV
     * items. Rebuilt from scratch by each refreshDays.
     */
    val data = mutableListOf<TV>()
    private val inflater: LayoutInflater
    /**
     * Row count reported to RecyclerView. It is 0 from the moment data is cleared until a build
     * completes.
     */
    var count = 0
    private val adConfig: AdConfig?
    private val useAdLegacy: Boolean

    /**
     * Largest measured height of any attached row so far. In the code shown it is only ever
     * raised.
     */
    private var maxH = 0
    /**
     * Source list, either all sections or search results. data is filtered from it, and
     * buildCanales fills each entry's canales.
     */
    private var tv: List<TV>

    /**
     * True groups separators by day and labels them with the formatted date. False, set only for
     * TIPO_HOY, groups them by hour.
     */
    private var showAsDate = false
    /**
     * City id from the idciudad config. It chooses which channel column getCanales shows; 0 means
     * all columns.
     */
    private var ciudad = 0
    private val relojOn: Drawable?
    private val relojOff: Drawable?
    private val alarmListener: View.OnClickListener
    private val parentWidth: Int = recyclerWidth
    private var timer: Timer? = null

    init {
        this.context = context
        // The context must be an Activity; any other Context type throws ClassCastException here.
        inflater = (context as Activity).layoutInflater
        val dataManager: DatabaseManager = Utils.getDataManager(context)
        // The legacy web ad path is used only when the config value is exactly "1".
        useAdLegacy = "1" == dataManager.getConfig("ad_use_legacy")
        tv = dataManager.getSeccionesTv()
        adConfig = dataManager.getAdConfig("guiatv", Utils.getIdGrupo(context))
        buildCanales()
        ciudad = getCiudad()
        relojOn = ContextCompat.getDrawable(context, R.drawable.relojito_on)
        relojOff = ContextCompat.getDrawable(context, R.drawable.relojito_off)
        // The clicked view's tag holds the row position, set in onBindViewHolder.
        alarmListener = View.OnClickListener { v -> showAlarmDialog(v.tag as Int) }
        // The build coroutine is dispatched to Main rather than run inline, so data is still empty
        // when startTimer runs next. That call therefore only stops a timer, and the build
        // restarts it when finished.
        refreshDays(option, selection)
        startTimer()
    }

    /**
     * Adds nothing when the list is empty or the ad config cannot render. It must run after
     * addSeparators so that the index counts separator rows.
     */
    private fun addAdvertisementItem() {
        // Legacy ads need a URL, the others need placements
        if (!(useAdLegacy && !Utilities.isNullorEmpty(adConfig?.url) || !useAdLegacy && adConfig != null && adConfig.hasPlacements())) return
        if (!Utilities.isNullorEmptyList(data)) {
            val item = TV()
            item.isAdvertisement = true
            // The ad goes at index min(size, 2). With [separator, event, event] it lands at 2,
            // after the first event; with a single row it is appended at index 1.
            this.data.add(if (this.data.size <= 2) this.data.size else 2, item)
        }
    }

    /**
     * Inserts a separator before each row whose grouping key differs from the previous key,
     * ignoring case. Rows with a null key never start a group. For example, hours 20, 20, 21 give
     * [sep "20:00 horas", e, e, sep "21:00 horas", e].
     */
    private fun addSeparators() {
        var prevLabel = ""
        run {
            var i = 0
            while (i < data.size) {
                val label = if (!showAsDate) data[i].hora else data[i].dia
                if (label != null && !prevLabel.equals(label, ignoreCase = true)) {
                    val separator = TV()
                    separator.isSeparator = true
                    // In date mode the grouping key is dia, but the label shown is
                    // fechaFormateada.
                    separator.label = if (showAsDate) data[i].fechaFormateada else data[i].hora + ":00 horas"
                    this.data.add(i, separator)
                    prevLabel = label
                    // Skips the event just shifted to i+1 so it is not compared again; the loop's
                    // own increment then moves past it.
                    i++
                }
                i++
            }
        }
    }

    /**
     * The holder's LinearLayout is emptied on every bind and gets a new ad view. The Nexus path
     * sizes itself at once and collapses to 0 height on failure. The legacy path starts at 0
     * height and waits for refreshView through this adapter as ADListener.
     */
    private fun buildAdvertisement(parent: View) {
        val parentView = parent as LinearLayout
        parentView.removeAllViews()
        if (adConfig != null) {
            val dataManager = Utils.getDataManager(parentView.context)
            if (adConfig.hasPlacements() && !useAdLegacy) {
                adConfig.setOpenExBrowser(dataManager.getConfig("ad_open_browser"))
                val ad = AdvertisementNexus.getInstance(parentView.context, adConfig)
                ad.setAdvertisementListener(object : AdvertisementNexus.AdvertisementListener {
                    override fun onAdLoaded(adNexus: AdvertisementNexus?) {
                        Log.d(TAG, "onAdLoaded() AdvertisementNexus rendered as nexus. id:" + adNexus?.id)
                    }

                    override fun onAdFailed() {
                        Log.e(TAG, "onAdFailed() AdvertisementNexus rendered as nexus.")
                        parentView.layoutParams.height = 0
                    }
                })
                parentView.layoutParams.height = ad.getAdHeight(parentWidth)
                parentView.addView(ad)
            } else {
                parentView.removeAllViews()
                val context = parentView.context
                val density = Screen.getDensidad(context)
                // The ad URL takes density-independent units, so 1080 px at density 3 becomes 360.
                val width = (parentWidth / density).toInt()
                val height = (Screen.getHeight(context) / density).toInt()
                val url = Utils.processAdUrl(context, adConfig.url, width, height, null, null)
                val strDomains = Utils.getDataManager(context).getConfig("ignore_domains")
                val ad = Advertisement.getInstance(context, url, adConfig, this, strDomains, false, CustomWebViewClient())
                parentView.layoutParams.height = 0
                parentView.addView(ad)
            }
        }
    }

    private fun buildCanales() {
        for (item in tv) {
            item.canales = getCanales(item)
        }
    }

    /**
     * Uses the same Notifications target and extras as scheduling, so lookups with requestCode
     * idEvento find the alarm set in showAlarmDialog.
     */
    private fun buildIntent(tv: TV): Intent {
        return Intent(context, Notifications::class.java).putExtra(KEY_LEYENDA, tv.label).putExtra(KEY_ID, tv.idEvento)
    }

    /**
     * Both callers check isAlarmRegistered first. The method then cancels the existing broadcast
     * and deletes the stored alarm row.
     */
    private fun cancelAlarm(tv: TV) {
        val flags: Int
        // From Android 12 a PendingIntent must declare mutability; FLAG_MUTABLE matches what
        // scheduling uses.
        flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_NO_CREATE
        } else {
            PendingIntent.FLAG_NO_CREATE
        }
        val pendingIntent = PendingIntent.getBroadcast(context, tv.idEvento, buildIntent(tv), flags)
        pendingIntent.cancel()
        Utils.getDataManager(context).deleteAlarma(tv.idEvento)
    }

    /**
     * Returns null when any date field is missing or not numeric, which includes separator and ad
     * rows. Callers skip those rows. For example, mes "3", dia "14", hora "20", minuto "30" gives
     * 14 March at 20:15.
     */
    private fun getCalendarAlarm(tv: TV): Calendar? {
        var c: Calendar? = null
        try {
            val calendar = Calendar.getInstance()
            calendar.setTimeInMillis(System.currentTimeMillis())
            // Calendar months are zero-based, so month "3" becomes index 2. The year is the
            // event's own (fecha starts yyyy-), so a January event seen in December is next year.
            calendar.set(Calendar.YEAR, tv.fecha!!.substringBefore('-').toInt())
            calendar.set(Calendar.MONTH, tv.mes!!.toInt() - 1)
            calendar.set(Calendar.DAY_OF_MONTH, tv.dia!!.toInt())
            calendar.set(Calendar.HOUR_OF_DAY, tv.hora!!.toInt())
            calendar.set(Calendar.MINUTE, tv.minuto!!.toInt())
            calendar.set(Calendar.SECOND, 0)
            // Alarm goes off 15 minutes before the event
            calendar.timeInMillis = calendar.timeInMillis - 15 * 60 * 1000
            c = calendar
        } catch (e: NumberFormatException) {
            Log.e(TAG, "getCalendarAlarm() NumberFormatException " + e.message)
        } catch (e: NullPointerException) {
            Log.e(TAG, "getCalendarAlarm() NullPointerException " + e.message)
        }
        return c
    }

    /**
     * ciudad 1, 2 or 3 picks one city column; any other value joins all three with newlines. A USA
     * channel is added only if it has at least 6 characters, and comentario only if it is
     * non-empty. Filters keep rows whose result is non-empty.
     */
    private fun getCanales(tv: TV): String {
        val sb = StringBuilder()
        when (ciudad) {
            1 -> sb.append(tv.canalMex!!)
            2 -> sb.append(tv.canalMTY!!)
            3 -> sb.append(tv.canalGdl!!)
            else -> sb.append(tv.canalMex + "\n" + tv.canalMTY + "\n" + tv.canalGdl)
        }
        sb.append(if (tv.canalUSA != null && tv.canalUSA!!.length >= 6) "\n" + tv.canalUSA else "")
        sb.append(if (!Utilities.isNullorEmpty(tv.comentario)) "\n" + tv.comentario else "")
        return sb.toString()
    }

    private fun getCiudad(): Int {
        val dataManager = Utils.getDataManager(context)
        val c = dataManager.getConfig("idciudad")
        // A missing or non-numeric config yields 0, which shows every city.
        return if (Utilities.isNumeric(c)) c!!.toInt() else 0
    }

    /**
     * A getter used only for its side effect: reading it appends every event that has channels to
     * data.
     */
    private val eventsByDay: Unit
        get() {
            for (tv in tv) {
                if (!Utilities.isNullorEmpty(tv.canales)) data.add(tv)
            }
        }

    /**
     * A null or empty division adds nothing. The match ignores case.
     */
    private fun getEventsByDivision(division: String?) {
        if (!Utilities.isNullorEmpty(division)) {
            for (tv in tv) {
                if (tv.division.equals(division, ignoreCase = true)) {
                    if (!Utilities.isNullorEmpty(tv.canales)) data.add(tv)
                }
            }
        }
    }

    /**
     * Compares only the day of the month with today's, not the month or year. Rows whose dia is
     * not numeric are excluded through toIntOrNull.
     */
    private val eventsToday: Unit
        get() {
            val calendar = Calendar.getInstance()
            val dia = calendar[Calendar.DAY_OF_MONTH]
            for (mTv in tv) {
                if (dia == mTv.dia?.toIntOrNull()) if (!Utilities.isNullorEmpty(mTv.canales)) data.add(mTv)
            }
        }

    /**
     * With FLAG_NO_CREATE, getBroadcast returns null when no matching PendingIntent exists, so a
     * non-null result means an alarm is pending.
     */
    private fun isAlarmRegistered(tv: TV): Boolean {
        val intent = buildIntent(tv)
        val flags: Int
        flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_NO_CREATE
        } else {
            PendingIntent.FLAG_NO_CREATE
        }
        val pendingIntent = PendingIntent.getBroadcast(context, tv.idEvento, intent, flags)
        return pendingIntent != null
    }

    /**
     * The first tick comes after 5 s, then one every 60 s. TimerTask runs on the timer's own
     * thread, so the UI work is posted to Main. No timer is started for an empty list.
     */
    private fun scheduleTimerTask() {
        if (!Utilities.isNullorEmptyList(data)) {
            synchronized(MainActivity.getInstance()!!) {
                timer = Timer()
                timer!!.scheduleAtFixedRate(object : TimerTask() {
                    override fun run() {
                        CoroutineScope(Dispatchers.Main).launch {
                            setAlarmStatus()
                            notifyDataSetChanged()
                        }
                    }
                }, 5000, 60000)
            }
        } else {
            synchronized(MainActivity.getInstance()!!) { stopTimer() }
        }
    }

    /**
     * A row whose alarm time has passed becomes ALARM_DISABLED and any leftover broadcast is
     * cancelled. Otherwise the row is ACTIVE or INACTIVE depending on registration. Because the
     * alarm time is 15 minutes early, the clock icon disappears 15 minutes before the start. Rows
     * without a valid time keep their previous state.
     */
    fun setAlarmStatus() {
        val cActual = Calendar.getInstance()
        for (i in data.indices) {
            val tv = data[i]
            val cAlarm = getCalendarAlarm(tv)
            if (cAlarm != null) {
                if (!Utilities.isNullorEmpty(tv.dia)) {
                    if (cAlarm.before(cActual)) {
                        tv.tipoAlarma = ALARM_DISABLED
                        if (isAlarmRegistered(tv)) cancelAlarm(tv)
                    } else {
                        tv.tipoAlarma = if (isAlarmRegistered(tv)) ALARM_ACTIVE else ALARM_INACTIVE
                    }
                }
            }
        }
    }

    /**
     * If an alarm exists, the dialog offers to cancel it; otherwise it offers to set one. In both
     * cases the neutral button acts and the positive button only dismisses.
     */
    private fun showAlarmDialog(index: Int) {
        dialogIndex = index
        if (isAlarmRegistered(data[dialogIndex])) {
            AlertDialog.Builder(context).setTitle(context.resources.getString(R.string.app_name_gr)).setMessage("¿Deseas cancelar esta alarma?").setIcon(relojOn).setCancelable(false).setPositiveButton("NO") { dialog, id -> dialog.dismiss() }.setNeutralButton("SI") { dialog, id ->
                val tv = data[dialogIndex]
                cancelAlarm(tv)
                dialog.dismiss()
                tv.tipoAlarma = ALARM_INACTIVE
                notifyDataSetChanged()
            }.show()
        } else {
            AlertDialog.Builder(context).setTitle(context.resources.getString(R.string.app_name_gr)).setMessage("¿Deseas encender esta alarma?").setIcon(relojOn).setCancelable(false).setPositiveButton("Cancelar") { dialog, id -> dialog.dismiss() }.setNeutralButton("Aceptar") { dialog, id ->
                val tv = data[dialogIndex]
                val cAlarm = getCalendarAlarm(tv)
                if (cAlarm != null) {
                    val intent = Intent(context, Notifications::class.java)
                    intent.putExtra(KEY_LEYENDA, tv.label)
                    intent.putExtra(KEY_ID, tv.idEvento)
                    val timeAlarm = cAlarm.timeInMillis
                    val flags: Int
                    flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                    } else {
                        PendingIntent.FLAG_UPDATE_CURRENT
                    }
                    // Same request code as buildIntent's lookups. FLAG_UPDATE_CURRENT replaces the
                    // extras of an existing match.
                    val pendingIntent = PendingIntent.getBroadcast(MainActivity.getInstance()!!.applicationContext, tv.idEvento, intent, flags)
                    val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager?
                    alarmManager?.setExact(AlarmManager.RTC_WAKEUP, timeAlarm, pendingIntent)
                    tv.tipoAlarma = ALARM_ACTIVE
                    val dataManager: DatabaseManager = Utils.getDataManager(context)
                    dataManager.saveNewAlarm(tv.idEvento, if (tv.label != null) tv.label!! else "", timeAlarm, "2")
                    notifyDataSetChanged()
                }
                dialog.dismiss()
            }.show()
        }
    }

    /**
     * Stopping first keeps at most one timer owned by this adapter.
     */
    private fun startTimer() {
        stopTimer()
        scheduleTimerTask()
    }

    /**
     * Queries the database on every read; nothing is cached.
     */
    val deportes: List<TV>
        get() {
            val dataManager: DatabaseManager = Utils.getDataManager(context)
            return dataManager.getOpcionesDeportes()
        }

    /**
     * Obtiene el indice del evento que debe colocar en el punto de acceso rapido
     */
    val eventNow: Int
        get() {
            if (!Utilities.isNullorEmptyList(data)) {
                val c = Calendar.getInstance()
                c.setTimeInMillis(System.currentTimeMillis())
                val horaActual = c[Calendar.HOUR_OF_DAY]
                for (i in data.indices) {
                    if (data[i].isSeparator) {
                        val hora = data[i + 1].hora!!
                        if (Utilities.isNumeric(hora) && hora.toInt() >= horaActual) return i + 1
                    }
                }
            }
            return 1
        }

    /**
     * An ad row borrows the row before it. Separators and out-of-range positions yield a single
     * space.
     */
    fun getFecha(idf: Int): String {
        if (idf >= 0 && idf < data.size) {
            val tv = if (data[idf].isAdvertisement) data[idf - 1] else data[idf]
            if (tv.isSeparator) return " " else {
                val builder = StringBuilder()
                if (showAsDate) builder.append(tv.fechaFormateada!!) else builder.append(tv.horaCompleta).append(" horas")
                return builder.toString()
            }
        }
        return " "
    }

    fun getFutbol(): List<TV> {
        return Utils.getDataManager(context).getOpcionesFutbol()
    }

    override fun getItemCount(): Int {
        // This returns count rather than data.size. count is set on Main only after the build
        // finishes, so the list reports 0 rows while data is being rebuilt.
        return count
    }

    /**
     * Reads data directly, so it relies on data and count matching once a build has been
     * published.
     */
    override fun getItemViewType(position: Int): Int {
        val tv = data[position]
        if (tv.isAdvertisement) return VIEW_AD
        if (tv.isSeparator) return VIEW_SEPARATOR
        return VIEW_EVENT
    }

    override fun onADSuccess(ad: BaseAdvertisement) {}
    /**
     * Shows the search results in all-days mode. A null query is passed as an empty one, and
     * option becomes TIPO_DIA for later refreshes.
     */
    fun querySearch(input: String?) {
        tv = Utils.getDataManager(context).getBusqueda(input ?: "")
        buildCanales()
        refreshDays(TIPO_DIA, null)
    }

    /**
     * Reloads all sections and rebuilds with the stored option and selection.
     */
    fun refresh() {
        tv = Utils.getDataManager(context).getSeccionesTv()
        buildCanales()
        refreshDays(option, selection)
    }

    /**
     * Stores tipo and division so that refresh and reload repeat the same filter.
     */
    fun refreshDays(tipo: Int, division: String?) {
        option = tipo
        selection = division
        count = 0
        data.clear()
        showAsDate = true
        // The cleared list is published before the build starts.
        notifyDataSetChanged()
        // Runs on the main thread. Alarm states are set while data holds only events, separators
        // come next, and the ad is inserted last so its index counts separators.
        CoroutineScope(Dispatchers.Main).launch {
            data.clear()
            showAsDate = true
            if (option == TIPO_HOY) {
                showAsDate = false
                eventsToday
            } else if (option == TIPO_DIA) {
                eventsByDay
            } else if (option == TIPO_FUTBOL || option == TIPO_DEPORTES) {
                getEventsByDivision(selection)
            }
            setAlarmStatus()
            addSeparators()
            addAdvertisementItem()
            // Already on Main. Publishing count here is the only place a non-zero row count
            // becomes visible.
            withContext(Dispatchers.Main) {
                count = data.size
                notifyDataSetChanged()
                startTimer()
            }
        }
    }

    /**
     * Keeps the ad's HTML aspect ratio at full list width. For example, 320x50 at a parentWidth of
     * 1080 gives a height of 168.
     */
    override fun refreshView(ad: BaseAdvertisement) {
        val heightAd = (parentWidth * (ad.htmlHeight.toDouble() / ad.htmlWidth)).toInt()
        val p = ad.getView().parent as ViewGroup?
        if (p != null) {
            p.layoutParams.height = heightAd
            (ad as Advertisement).layoutParams.height = heightAd
            p.requestLayout()
            ad.setDimens(parentWidth, heightAd)
        }
    }

    /**
     * Rereads the city first, so the channels rebuilt by refresh use the new column.
     */
    override fun reload() {
        ciudad = getCiudad()
        refresh()
    }

    fun stopTimer() {
        if (timer != null) {
            timer!!.cancel()
            timer = null
        }
    }

    /**
     * The position is stored in the alarm icon's tag for alarmListener. The channel text is
     * recomputed with the current ciudad on every bind.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val tv = data[position]
        when (getItemViewType(position)) {
            VIEW_AD -> buildAdvertisement(holder.parent)
            VIEW_SEPARATOR -> holder.separatorName?.text = tv.label
            VIEW_EVENT -> {
                if (tv.tipoAlarma == ALARM_DISABLED) {
                    holder.alarm?.visibility = View.INVISIBLE
                } else {
                    holder.alarm?.visibility = View.VISIBLE
                    holder.alarm?.setImageDrawable(if (tv.tipoAlarma == ALARM_ACTIVE) relojOn else relojOff)
                }
                holder.alarm?.tag = position
                holder.alarm?.setOnClickListener(alarmListener)
                holder.deporteDivision?.text = tv.deporte + " / " + tv.division
                holder.torneo?.text = tv.torneo
                holder.titulo?.text = tv.titulo
                // The teams line is shown only when the label looks like a matchup and differs
                // from the title.
                if (tv.label!!.contains(" vs. ") && tv.label != tv.titulo) {
                    holder.equipos?.text = tv.label
                    holder.equipos?.visibility = View.VISIBLE
                } else {
                    holder.equipos?.visibility = View.GONE
                }
                holder.fecha?.text = tv.fechaFormateada
                holder.hora?.text = "Hora: " + tv.horaCompleta
                holder.canales?.text = getCanales(tv) + "\n"
            }
        }
    }

    /**
     * Ad rows get a bare LinearLayout with no child views, so every lookup in ViewHolder returns
     * null for them.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return when (viewType) {
            VIEW_SEPARATOR -> ViewHolder(inflater.inflate(R.layout.listelement_separatortv, parent, false))
            VIEW_AD -> ViewHolder(LinearLayout(parent.context).apply {
                layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            })
            VIEW_EVENT -> ViewHolder(inflater.inflate(R.layout.listelement_tv, parent, false))
            else -> ViewHolder(inflater.inflate(R.layout.listelement_tv, parent, false))
        }
    }

    override fun onViewAttachedToWindow(holder: ViewHolder) {
        super.onViewAttachedToWindow(holder)
        if (maxH < holder.parent.measuredHeight) maxH = holder.parent.measuredHeight
    }

    /**
     * One holder class serves all three layouts. Views absent from a layout stay null, which is
     * why every use goes through ?.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val alarm: ImageView?
        val deporteDivision: TextView?
        val torneo: TextView?
        val titulo: TextView?
        val equipos: TextView?
        val fecha: TextView?
        val hora: TextView?
        val canales: TextView?
        val separatorName: TextView?
        val parent: ViewGroup = itemView as ViewGroup

        init {
            alarm = itemView.findViewById(R.id.TV_img_alarm)
            deporteDivision = itemView.findViewById(R.id.TV_txt_deporteDivision)
            torneo = itemView.findViewById(R.id.TV_txt_torneo)
            titulo = itemView.findViewById(R.id.TV_txt_titulo)
            equipos = itemView.findViewById(R.id.TV_txt_equipos)
            fecha = itemView.findViewById(R.id.TV_txt_fecha)
            hora = itemView.findViewById(R.id.TV_txt_hora)
            canales = itemView.findViewById(R.id.TV_txt_canales)
            separatorName = itemView.findViewById(R.id.Simpleseparatortv_txt_name)
        }
    }

    /**
     * ALARM_ values are stored in tipoAlarma, VIEW_ values are row types, and TIPO_ values are the
     * filters held in option.
     */
    companion object {
        private const val TAG = "TVAdapter"
        private const val KEY_ID = "idNotification"
        private const val KEY_LEYENDA = "Leyenda"
        private const val VIEW_EVENT = 0
        private const val VIEW_SEPARATOR = 1
        private const val VIEW_AD = 2
        private const val ALARM_DISABLED = 1
        private const val ALARM_ACTIVE = 2
        private const val ALARM_INACTIVE = 3
        private const val MIN_REFRESH = 5000
        private const val TIPO_HOY = 0
        private const val TIPO_DIA = 1
        private const val TIPO_FUTBOL = 2
        private const val TIPO_DEPORTES = 3
    }
}
