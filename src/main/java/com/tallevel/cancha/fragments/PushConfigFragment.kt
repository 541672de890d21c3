/*
 * Shows and edits the user's push-alert settings: quiet on/off, weekday and weekend days, a daily
 * time window, an alert sound, and a list of custom alerts. onCreateView fetches the saved
 * configuration through PushNotification when a display id exists, and the callback stores it in
 * alertConfig and the day mask before calling loadUIElements. loadUIElements rebuilds the whole
 * screen on the main thread. Each user change goes back through configuraAlertas, which sends the
 * day mask, PushNotification's shared start and end hours, and the enabled flag. Time changes also
 * redraw the screen. onViewCreated picks between in-app settings and the system
 * notification-channel screens by API level.
 */
package com.tallevel.cancha.fragments

import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CompoundButton
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.SwitchCompat
import androidx.cardview.widget.CardView
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment

import com.tallevel.cancha.MainActivity
import com.tallevel.cancha.R
import com.tallevel.cancha.activities.AlertasEquiposActivity
import com.tallevel.cancha.fcm.PushNotification
import com.tallevel.cancha.objects.AlertaPersonalizada
import com.tallevel.cancha.objects.AlertasConfig
import com.tallevel.cancha.parsers.AlertaPersonalizadaContentHandler
import com.tallevel.cancha.utils.Utils
import com.tallevel.grdroid.interfaces.DownloadListener
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.utilerias.Utilities

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale

class PushConfigFragment : Fragment() {

    /**
     * True means alerts are on. The "no molestar" switch always shows the inverse, and
     * configuraAlertas sends it as "1" or "0".
     */
    private var habilitado: Boolean = false
    /**
     * Set from the inflater in onCreateView. The download callback, the spinner and the delete
     * flow read it later, so it must be set before any of them run.
     */
    private var mContext: Context? = null
    /**
     * Parses alert start and end dates in the FORMAT_DATE_WS pattern. uiDateFormat then formats
     * them for display in buildCustomAlert.
     */
    private lateinit var wsDateFormat: SimpleDateFormat
    private lateinit var uiDateFormat: SimpleDateFormat
    private var colorDisabled: Int = 0
    private var colorAccent: Int = 0
    private var alertConfig: AlertasConfig? = null

    /**
     * Builds both date formats once with the es-MX locale, so month names come out in Spanish. It
     * also resolves the two colours for the add button's enabled and disabled states.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val locale = Locale(LOCALE_LANGUAGE, LOCALE_COUNTRY)
        wsDateFormat = SimpleDateFormat(FORMAT_DATE_WS, locale)
        uiDateFormat = SimpleDateFormat(FORMAT_DATE_UI, locale)
        colorDisabled = ResourcesCompat.getColor(resources, R.color.txt_disabled_light, null)
        colorAccent = ResourcesCompat.getColor(resources, R.color.primary_dark, null)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // When a display id is stored, the UI is drawn only after the asynchronous configuration
        // arrives. Without an id, it is drawn at once from the current day mask with alertConfig
        // still null. That leaves the add button disabled and no custom alerts listed.
        mContext = inflater.context
        val rootView = inflater.inflate(R.layout.fragment_push_config, container, false)
        val idDisplay = Utils.getDataManager(mContext).getConfig("pn_id_disp")
        if (!Utilities.isNullorEmpty(idDisplay)) {
            PushNotification
                .obtenerAlertasConfiguradas(mContext, idDisplay, object : DownloadListener {
                    override fun onImagesReady() {}
                    override fun onXMLReady(success: Boolean) {
                        // The callback ignores the success flag and reads PushNotification.configs
                        // with !!, so it assumes configs is set whenever this runs. A null dias
                        // becomes "", which later makes loadUIElements show the error toast.
                        alertConfig = PushNotification.configs
                        habilitado = alertConfig!!.isAlertasEnabled
                        tDias = alertConfig!!.dias ?: ""
                        loadUIElements()
                    }
                })
        } else {
            loadUIElements()
        }
        return rootView
    }

    /**
     * Launching on Dispatchers.Main posts the block instead of running it inline. Called from
     * onCreateView, it therefore runs after the root view is returned and `view` is available. If
     * the fragment has no view by then, nothing happens.
     */
    private fun loadUIElements() {
        CoroutineScope(Dispatchers.Main).launch {
            val rootView = view
            if (rootView != null) {
                // An empty day mask means the configuration could not be read. The else branch
                // then shows an error toast and hides the progress bar, leaving the main layout
                // hidden.
                if (!Utilities.isNullorEmpty(tDias)) {
                    // Only the three known mask strings turn switches on. Any other value, such as
                    // "0" after both toggles are cleared, leaves both switches as they are.
                    when (tDias) {
                        SALLWEEK -> {
                            rootView.findViewById<SwitchCompat>(R.id.toggleMontoFri).isChecked = true
                            rootView.findViewById<SwitchCompat>(R.id.toggleSattoSun).isChecked = true
                        }
                        SMONFRI -> {
                            rootView.findViewById<SwitchCompat>(R.id.toggleMontoFri).isChecked = true
                        }
                        SSATSUN -> {
                            rootView.findViewById<SwitchCompat>(R.id.toggleSattoSun).isChecked = true
                        }
                    }
                    // The switch is set before its listener is attached, so showing the loaded
                    // state does not send a configuration update on the first draw.
                    rootView.findViewById<SwitchCompat>(R.id.toggleNoMolestar).isChecked = !habilitado
                    rootView.findViewById<SwitchCompat>(R.id.toggleNoMolestar)
                        .setOnCheckedChangeListener { _, isChecked ->
                            habilitado = !isChecked
                            configuraAlertas()
                        }
                    val adapter: ArrayAdapter<String>?
                    val spinner = rootView.findViewById<Spinner>(R.id.Push_spr_sonido)
                    val sonidos = mContext!!.resources.getStringArray(R.array.lista_sonido_alarmas)
                    adapter = ArrayAdapter<String>(mContext!!, R.layout.pn_spinner_item, sonidos)
                    spinner.adapter = adapter
                    // Restores the saved sound index when it is numeric, for example "3" selects
                    // position 3. A missing or non-numeric value selects position 1.
                    rootView.findViewById<Spinner>(R.id.Push_spr_sonido).setSelection(
                        if (Utilities.isNumeric(
                                Utils.getDataManager(
                                    context
                                ).getConfig("pn_sound")
                            )
                        ) Integer.parseInt(
                            Utils.getDataManager(
                                context
                            ).getConfig("pn_sound")
                        ) else 1
                    )
                    rootView.findViewById<Spinner>(R.id.Push_spr_sonido).onItemSelectedListener =
                        object : AdapterView.OnItemSelectedListener {
                            override fun onItemSelected(
                                parent: AdapterView<*>?, view: View,
                                position: Int, id: Long
                            ) {
                                // Saves the chosen position as a string under pn_sound. Setting
                                // the adapter and selection above can also trigger this callback.
                                Utils.getDataManager(mContext).saveConfig(
                                    "pn_sound", position.toString(), true
                                )
                            }

                            override fun onNothingSelected(arg0: AdapterView<*>?) {}
                        }
                    // Fills empty shared hours with defaults. This keeps the split below from
                    // failing, and configuraAlertas then sends these values. The window defaults
                    // from "00:00:01" to "23:59:00".
                    if (Utilities.isNullorEmpty(PushNotification.horaInicial)) {
                        PushNotification.horaInicial = "00:00:01"
                    }
                    if (Utilities.isNullorEmpty(PushNotification.horaFinal)) {
                        PushNotification.horaFinal = "23:59:00"
                    }
                    // Each view's tag holds the dialog mode as an integer: 0 edits the start hour
                    // and 1 edits the end hour. The text views parse their own "HH:mm" text, while
                    // the buttons parse the text of the matching time view.
                    val listener = View.OnClickListener { v ->
                        when (v.id) {
                            R.id.Push_txt_timeini, R.id.Push_txt_timefin -> {
                                val hora = (v as TextView).text.toString()
                                val arrHora = hora.split(":".toRegex()).toTypedArray()
                                getTimeDialog(Integer.parseInt(v.getTag().toString()), Integer.parseInt(arrHora[0]), Integer.parseInt(arrHora[1]))
                                    .show()
                            }
                            R.id.btn_start_time -> {
                                val inicioView = rootView.findViewById<TextView>(R.id.Push_txt_timeini)
                                val tHora = inicioView.text.toString()
                                val tArrHora = tHora.split(":".toRegex())
                                    .toTypedArray()
                                getTimeDialog(
                                    Integer.parseInt(v.tag.toString()),
                                    Integer.parseInt(tArrHora[0]),
                                    Integer.parseInt(tArrHora[1])
                                ).show()
                            }
                            R.id.btn_end_time -> {
                                val finView =
                                    rootView.findViewById<TextView>(R.id.Push_txt_timefin)
                                val aHora = finView.text.toString()
                                val aArrHora = aHora.split(":".toRegex())
                                    .toTypedArray()
                                getTimeDialog(
                                    Integer.parseInt(v.tag.toString()),
                                    Integer.parseInt(aArrHora[0]),
                                    Integer.parseInt(aArrHora[1])
                                ).show()
                            }
                            else -> Log.e(PushConfigFragment::class.java.simpleName, "unknown id")
                        }
                    }
                    // Only the hour and minute are shown. For example, "23:59:00" splits into
                    // three parts and is displayed as "23:59".
                    val inicial = PushNotification.horaInicial!!
                    val hI = inicial.split(":".toRegex()).toTypedArray()
                    rootView.findViewById<TextView>(R.id.Push_txt_timeini).text = hI[0] + ":" + hI[1]
                    val fin = PushNotification.horaFinal!!
                    val hf = fin.split(":".toRegex()).toTypedArray()
                    rootView.findViewById<TextView>(R.id.Push_txt_timefin).text = hf[0] + ":" + hf[1]
                    rootView.findViewById<View>(R.id.Push_txt_timeini).setOnClickListener(listener)
                    rootView.findViewById<View>(R.id.btn_start_time).setOnClickListener(listener)
                    rootView.findViewById<View>(R.id.Push_txt_timefin).setOnClickListener(listener)
                    rootView.findViewById<View>(R.id.btn_end_time).setOnClickListener(listener)
                    // The day switches are already set above, so attaching these listeners now
                    // means only user changes recompute the mask.
                    rootView.findViewById<SwitchCompat>(R.id.toggleMontoFri).setOnCheckedChangeListener(
                        CompoundButton.OnCheckedChangeListener { _: CompoundButton?, _: Boolean -> updateToggleDays() })
                    rootView.findViewById<SwitchCompat>(R.id.toggleSattoSun).setOnCheckedChangeListener(
                        CompoundButton.OnCheckedChangeListener { _: CompoundButton?, _: Boolean -> updateToggleDays() })
                    rootView.findViewById<View>(R.id.Push_pbr_main).visibility = View.GONE
                    rootView.findViewById<View>(R.id.Push_lyt_main).visibility = View.VISIBLE

                    val addButton = rootView.findViewById<Button>(R.id.btn_add_alert)
                    // The add button works only when the loaded configuration has alerts enabled.
                    // Without a configuration it stays disabled and uses the disabled colour.
                    addButton.isEnabled = alertConfig?.isAlertasEnabled == true
                    addButton.setTextColor(if (alertConfig?.isAlertasEnabled == true) colorAccent else colorDisabled)

                    val lstAlertasPersonalizadas = alertConfig?.lstAlertasPersonalizadas
                    if (lstAlertasPersonalizadas != null) {
                        val custom_alerts = rootView.findViewById<LinearLayout>(R.id.container_custom_alert)
                        // Clearing the container first stops repeated redraws, such as after a
                        // time change, from listing the same alerts twice.
                        custom_alerts.removeAllViews()
                        for (personalizada in lstAlertasPersonalizadas) {
                            buildCustomAlert(rootView, personalizada)
                        }
                    }

                    addButton.setOnClickListener {
                        // calculateNewId returns -1 after showing its own error toast, so no
                        // editor opens in that case.
                        val newId = calculateNewId()
                        if (newId >= 0) {
                            val cFragment = CustomAlertFragment.getInstance(newId)
                            MainActivity.setMainFragment(cFragment, "homeTertiaryDetail")
                        }
                    }
                    // The team-alerts card appears only when a url_alerta_equipos setting is
                    // stored. Otherwise it keeps its layout visibility.
                    if (!Utilities.isNullorEmpty(Utils.getDataManager(mContext).getConfig("url_alerta_equipos"))) {
                        rootView.findViewById<TextView>(R.id.tv_alerta_marcadores).visibility = View.VISIBLE
                        val relativeEquipos = rootView.findViewById<CardView>(R.id.open_alertas_equipos)
                        relativeEquipos.visibility = View.VISIBLE
                        relativeEquipos.setOnClickListener {
                            if (mContext != null) {
                                AlertasEquiposActivity.open(mContext!!)
                            }
                        }
                    }
                } else {
                    Utilities.showCustomToast(
                        "No se logró obtener la configuración de alertas.",
                        Toast.LENGTH_LONG,
                        1,
                        requireActivity()
                    )
                    rootView.findViewById<View>(R.id.Push_pbr_main).visibility = View.GONE
                }
            }
        }
    }

    /**
     * Adds one row per custom alert, but only for a non-null alert with an id above 0. Other
     * entries are skipped without notice. The row's tag holds the alert id, which
     * removeCustomAlert matches to find the view to remove.
     */
    private fun buildCustomAlert(rootView: View, ap: AlertaPersonalizada?) {
        val container = rootView.findViewById<LinearLayout>(R.id.container_custom_alert)
        val inflater = LayoutInflater.from(rootView.context)
        val child = inflater.inflate(R.layout.item_custom_alert, rootView as ViewGroup, false)
        if (ap != null && ap.idAlerta > 0) {
            child.tag = ap.idAlerta
            child.setOnClickListener {
                val aFragment = CustomAlertFragment.getInstance(ap)
                MainActivity.setMainFragment(aFragment, "homeTertiaryDetail")
            }
            // The criterion counts as missing when it is empty or is the literal text "null". The
            // container is then hidden, although the quoted text is still set.
            val hasCriteria = !Utilities.isNullorEmpty(ap.criterioBusqueda) && ap.criterioBusqueda != "null"
            val criteriaContainer: ViewGroup = child.findViewById(R.id.container_custom_alert_criteria)
            val criteria: TextView = child.findViewById(R.id.txt_custom_alert_criteria)
            criteriaContainer.visibility = if (hasCriteria) View.VISIBLE else View.GONE
            criteria.text = "\"" + ap.criterioBusqueda + "\""
            // Marquee scrolling only runs on a single-line, selected TextView, so all four
            // settings are needed for long criteria to scroll without end.
            criteria.ellipsize = TextUtils.TruncateAt.MARQUEE
            criteria.marqueeRepeatLimit = -1
            criteria.isSingleLine = true
            criteria.isSelected = true
            try {
                // Converts dates from the FORMAT_DATE_WS pattern to FORMAT_DATE_UI, where ''
                // prints a literal apostrophe before the two-digit year. If either date fails to
                // parse, the duration keeps its layout text and the row is still added.
                val desde = uiDateFormat.format(wsDateFormat.parse(ap.startDate))
                val hasta = uiDateFormat.format(wsDateFormat.parse(ap.endDate))
                val dateInterval: TextView = child.findViewById(R.id.txt_custom_alert_duration)
                dateInterval.text = "$desde   -   $hasta"
            } catch (pEx: ParseException) {
                Log.e(TAG, "buildCustomAlert(): " + pEx.message)
            }
            val deleteButton: ImageButton = child.findViewById(R.id.btn_delete_alert)
            deleteButton.tag = ap.idAlerta
            // The id comes from the button's tag and is looked up again at click time. If the
            // alert is no longer in the configuration, removeCustomAlert receives null and only
            // logs.
            deleteButton.setOnClickListener {
                removeCustomAlert(rootView, findCustomAlert(it.tag as Int))
            }
            container.addView(child)
        }
    }

    /**
     * Removes the alert from the in-memory configuration, then removes its row by matching the row
     * tag to the id. It then calls PushNotification.configuraAlertaPersonalizadaNoticias with the
     * alert and true, a new content handler and no listener.
     */
    private fun removeCustomAlert(rootView: View, ap: AlertaPersonalizada?) {
        if (ap != null) {
            alertConfig?.eliminarAlertaPersonalizada(ap)
            val container = rootView.findViewById<LinearLayout>(R.id.container_custom_alert)
            val childCount = container.childCount
            for (i in 0 until childCount) {
                val childView = container.getChildAt(i)
                if (childView is ViewGroup && ap.idAlerta == (childView.getTag() as Int)) {
                    container.removeViewAt(i)
                }
            }
            PushNotification.configuraAlertaPersonalizadaNoticias(
                context,
                ap,
                true,
                AlertaPersonalizadaContentHandler(null),
                null
            )
        } else {
            Log.e(TAG, "removeCustomAlert(): ap null")
        }
    }

    /**
     * Linear search by id. It returns null when there is no configuration or no alert has that id.
     */
    private fun findCustomAlert(id: Int): AlertaPersonalizada? {
        val lstAlertasPersonalizadas = alertConfig?.lstAlertasPersonalizadas
        if (lstAlertasPersonalizadas != null) {
            for (personalizada in lstAlertasPersonalizadas) {
                if (personalizada!!.idAlerta == id) return personalizada
            }
        }
        return null
    }

    /**
     * The new id is one more than the largest existing id. For example, ids 2 and 5 give 6, and an
     * empty list gives 1. With no loaded list, it shows an error toast and returns -1.
     */
    private fun calculateNewId(): Int {
        var nextId = 0
        val lstAlertasPersonalizadas = alertConfig?.lstAlertasPersonalizadas
        if (lstAlertasPersonalizadas == null) {
            Utilities.showCustomToast(
                getString(R.string.msg_err_create_alert),
                Toast.LENGTH_SHORT,
                1,
                requireActivity()
            )
            return -1
        }
        for (personalizada in lstAlertasPersonalizadas) {
            nextId = Math.max(personalizada!!.idAlerta, nextId)
        }
        return ++nextId
    }

    private fun getTimeDialog(
        modo: Int,
        hour: Int,
        call: Int
    ): TimePickerDialog {
        // The dialog opens at the given hour and minute in 24-hour mode. On confirm it stores a
        // zero-padded "HH:mm:00" string, so 7:05 becomes "07:05:00". It then sends the
        // configuration and redraws the screen so the new time is shown. A mode other than 0 or 1
        // changes no hour but still sends and redraws.
        return TimePickerDialog(
            activity,
            TimePickerDialog.OnTimeSetListener { _, hourOfDay, minute ->
                val hora = to2DigitString(hourOfDay) + ":" + to2DigitString(minute) + ":00"
                when (modo) {
                    0 -> PushNotification.horaInicial = hora
                    1 -> PushNotification.horaFinal = hora
                }
                configuraAlertas()
                loadUIElements()
            },
            hour,
            call,
            true
        )
    }

    /**
     * Adds MONFRI when the weekday switch is on and SATSUN when the weekend switch is on, so the
     * shared mask is "31", "96", "127", or "0" when both are off. It then sends the new mask.
     */
    private fun updateToggleDays() {
        val rootView = view
        if (rootView != null) {
            var dValue = (if (rootView.findViewById<SwitchCompat>(R.id.toggleMontoFri).isChecked)
                MONFRI else 0) + if (rootView.findViewById<SwitchCompat>(R.id.toggleSattoSun).isChecked)
                SATSUN else 0
            tDias = dValue.toString()
            configuraAlertas()
        }
    }

    /**
     * Does nothing without a stored display id. Otherwise it makes two calls: one sends the mask,
     * both hours and the flag, and the other sends the flag alone.
     */
    private fun configuraAlertas() {
        val idDisplay = Utils.getDataManager(context).getConfig("pn_id_disp")
        if (!Utilities.isNullorEmpty(idDisplay)) {
            PushNotification.configuraPeriodoAlertas(
                activity, idDisplay, tDias, PushNotification.horaInicial, PushNotification.horaFinal,
                if (habilitado) "1" else "0"
            )
            PushNotification.configurarAlertaNoticias(mContext, idDisplay, if (!habilitado) "0" else "1")
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
    }

    /**
     * From API 26 (Android O), the app's own settings card is hidden. Each button instead opens
     * the system settings for one notification channel, "breaking_news" or "custom_partido". On
     * older versions, the in-app card stays visible and the system-settings explanation is hidden.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val notificationSettingsContainer = view.findViewById<CardView>(R.id.notification_settings_container)
        val systemNotificationSettingsContainer = view.findViewById<CardView>(R.id.notification_system_settings_container)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationSettingsContainer.visibility = View.GONE
            systemNotificationSettingsContainer.visibility = View.VISIBLE

            val breakingNewsSettings = systemNotificationSettingsContainer.findViewById<Button>(
                R.id.btn_settings_notifications_channel_breakingnews
            )

            breakingNewsSettings.setOnClickListener {
                val intent = Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS).apply {
                    putExtra(Settings.EXTRA_APP_PACKAGE, requireContext().packageName)
                    putExtra(Settings.EXTRA_CHANNEL_ID, "breaking_news")
                }

                startActivity(intent)
            }

            val matchesSettings = systemNotificationSettingsContainer.findViewById<Button>(
                R.id.btn_settings_notifications_channel_matches
            )

            matchesSettings.setOnClickListener {
                val intent = Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS).apply {
                    putExtra(Settings.EXTRA_APP_PACKAGE, requireContext().packageName)
                    putExtra(Settings.EXTRA_CHANNEL_ID, "custom_partido")
                }

                startActivity(intent)
            }
        } else {
            systemNotificationSettingsContainer.visibility = View.GONE
            notificationSettingsContainer.visibility = View.VISIBLE

            val systemSettingsExplanation = view.findViewById<TextView>(
                R.id.tv_explanation_system_notifications
            )

            systemSettingsExplanation.visibility = View.GONE
        }
    }

    companion object {
        private const val TAG = "PushConfigFragment"
        /**
         * String forms of the day masks. They are compared with the configured dias value, while
         * MONFRI and SATSUN are the numeric forms added up in updateToggleDays.
         */
        const val SMONFRI = "31"
        const val SSATSUN = "96"
        const val SALLWEEK = "127"
        const val FORMAT_DATE_WS = "MM/dd/yyyy"
        const val FORMAT_DATE_UI = "dd MMM ''yy"
        const val KEY_ARR_IDS = "keyArrIds"
        const val KEY_ARR_NAMES = "keyArrNames"
        const val LOCALE_LANGUAGE = "es"
        const val LOCALE_COUNTRY = "MX"
        private const val MONFRI = 31
        private const val SATSUN = 96

        // Day mask shared by all instances: MONFRI + SATSUN = SALLWEEK
        private var tDias = SALLWEEK

        /**
         * Pads single digits to two, so 7 gives "07" and 12 gives "12". Negative values are not
         * padded.
         */
        fun to2DigitString(num: Int): String {
            return if (num < 10) "0$num" else Integer.toString(num)
        }
    }
}
