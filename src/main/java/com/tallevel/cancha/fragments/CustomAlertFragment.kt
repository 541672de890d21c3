/*
 * Lets the user build or edit a custom alert on an AlertaPersonalizada (search words, weekday
 * bits, start and end times, and a date range) and submits it through PushNotification. The
 * factory methods set an action and either an id or a full alert as arguments. restoreData then
 * fills alertaPersonalizada from saved state or from those arguments, setupListeners wires the
 * pickers, switches and buttons, and onCreateView copies the alert into the views. Every listener
 * writes straight into the shared alertaPersonalizada, so the object is always the current form
 * state. Confirming validates it and calls send, whose callback reads the parsed response.
 */
package com.tallevel.cancha.fragments

import android.app.TimePickerDialog
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import com.tallevel.cancha.R
import com.tallevel.cancha.dialogs.AlertDurationDialog
import com.tallevel.cancha.fcm.PushNotification
import com.tallevel.cancha.objects.AlertaPersonalizada
import com.tallevel.cancha.objects.ResponseCustomAlert
import com.tallevel.cancha.parsers.AlertaPersonalizadaContentHandler
import com.tallevel.grdroid.interfaces.DownloadListener
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.utilerias.Utilities

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar

class CustomAlertFragment : Fragment() {
    /**
     * Either ACTION_CREATE or ACTION_EDIT; it only picks the confirm button's label.
     */
    private var action: Int = 0

    /**
     * Created in onCreate, so they exist before onCreateView and the listeners use them;
     * uiTimeFormat shows times, the other two parse the alert's stored time and date strings.
     */
    private var uiTimeFormat: SimpleDateFormat? = null
    private var wsTimeFormat: SimpleDateFormat? = null
    private var wsDateFormat: SimpleDateFormat? = null

    private var textWatcher: TextWatcher? = null

    /**
     * The single form state that restoreData fills, every listener writes and onSaveInstanceState
     * saves; send dereferences it with !!, so it must be set first.
     */
    private var alertaPersonalizada: AlertaPersonalizada? = null
    /**
     * Created anew by each send and handed to the content handler, then read back in onXMLReady.
     */
    private var response: ResponseCustomAlert? = null
    private var durationListener: AlertDurationDialog.AlertDurationListener? = null
    private var endTimeListener: TimePickerDialog.OnTimeSetListener? = null
    private var startTimeListener: TimePickerDialog.OnTimeSetListener? = null
    private var ocListener: View.OnClickListener? = null
    private var timeClickListener: View.OnClickListener? = null
    private var occListener: CompoundButton.OnCheckedChangeListener? = null

    /**
     * Saved state wins over arguments, so edits made before a recreation survive instead of being
     * reset to the alert passed to getInstance.
     */
    private fun restoreData(savedInstanceState: Bundle?) {
        //restoring data
        if (savedInstanceState != null) {
            action = savedInstanceState.getInt(KEY_ACTION)
            alertaPersonalizada = savedInstanceState.getParcelable(KEY_CUSTOM_ALERT)
        } else {
            val args = requireArguments()
            action = args.getInt(KEY_ACTION)
            val idAlerta = args.getInt(KEY_ID_CUSTOM_ALERT)
            alertaPersonalizada = args.getParcelable(KEY_CUSTOM_ALERT)

            // Only the create path has no parcelable alert, so a fresh one is built from the id
            // and given a default one week range starting today.
            if (alertaPersonalizada == null) {
                alertaPersonalizada = AlertaPersonalizada(idAlerta)
                setDuration("1 Semana")
            }
        }
    }

    /**
     * The request is fire-and-forget; the outcome is decided only in onXMLReady, once the reply
     * has been parsed into response.
     */
    private fun send() {
        response = ResponseCustomAlert()
        PushNotification.configuraAlertaPersonalizadaNoticias(
            context,
            alertaPersonalizada!!,
            false,
            AlertaPersonalizadaContentHandler(response),
            object : DownloadListener {
                override fun onImagesReady() {
                }

                // Success needs both a valid reply and res.success(); an invalid reply or a null
                // response counts as a failure and shows the error toast.
                override fun onXMLReady(valid: Boolean) {
                    var wasCreated = false
                    if (valid) {
                        val res = response
                        if (res != null && res.success()) {
                            wasCreated = true
                        }
                    }

                    // If the fragment has been detached by the time the reply arrives, activity is
                    // null and the result is dropped silently.
                    val activity = activity
                    if (activity != null) {
                        // On success the screen is closed with onBackPressed before the toast; on
                        // failure the form stays open for another try.
                        if (wasCreated) {
                            activity.onBackPressed()
                        }
                        Utilities.showCustomToast(
                            activity.getString(
                                if (wasCreated) R.string.msg_ok_create_alert else R.string.msg_err_create_alert
                            ),
                            0,
                            1,
                            activity
                        )
                    }
                }
            }
        )
    }

    /**
     * The start date is always today and the end date is today plus the chosen span. Calendar
     * months are zero-based, hence the +1. For example, "1 Mes" chosen on 31 January gives an end
     * on the last day of February, because Calendar.add clamps the day. A string outside this list
     * leaves the end date equal to the start.
     */
    private fun setDuration(duration: String?) {
        val calendar = Calendar.getInstance()
        alertaPersonalizada?.setStartDate(
            calendar[Calendar.DAY_OF_MONTH],
            calendar[Calendar.MONTH] + 1,
            calendar[Calendar.YEAR]
        )

        when (duration) {
            "1 Día" -> calendar.add(Calendar.DATE, 1)
            "1 Semana" -> calendar.add(Calendar.DATE, 7)
            "1 Mes" -> calendar.add(Calendar.MONTH, 1)
            "2 Meses" -> calendar.add(Calendar.MONTH, 2)
            "3 Meses" -> calendar.add(Calendar.MONTH, 3)
            "1 Año" -> calendar.add(Calendar.YEAR, 1)
        }

        alertaPersonalizada?.setEndDate(
            calendar[Calendar.DAY_OF_MONTH],
            calendar[Calendar.MONTH] + 1,
            calendar[Calendar.YEAR]
        )
    }

    private fun setupListeners() {
        // The picked time is stored first and then read back in the stored format, so the label
        // always shows what the alert holds; 14:05 is stored as "14:05:00" and shown as 02:05 with
        // its 12-hour marker.
        startTimeListener = TimePickerDialog.OnTimeSetListener { _, hourOfDay, minute ->
            try {
                alertaPersonalizada?.setStartTime(hourOfDay, minute)
                alertaPersonalizada?.getStartTime()?.let { sTime ->
                    val txtStartTime = requireActivity().findViewById<TextView>(R.id.txt_start_time)
                    txtStartTime.text = uiTimeFormat?.format(wsTimeFormat?.parse(sTime))
                }
            } catch (e: ParseException) {
                Log.e(TAG, e.message)
            }
        }

        endTimeListener = TimePickerDialog.OnTimeSetListener { _, hourOfDay, minute ->
            try {
                alertaPersonalizada?.setEndTime(hourOfDay, minute)
                alertaPersonalizada?.getEndTime()?.let { eTime ->
                    val txtEndTime = requireActivity().findViewById<TextView>(R.id.txt_end_time)
                    txtEndTime.text = uiTimeFormat?.format(wsTimeFormat?.parse(eTime))
                }
            } catch (e: ParseException) {
                Log.e(TAG, e.message)
            }
        }

        // Updates the dates first and then the label, so the text shown always matches the range
        // the alert now holds.
        durationListener = object : AlertDurationDialog.AlertDurationListener {
            override fun OnAlertDurationSelected(pos: Int, value: String?) {
                setDuration(value)
                requireView().findViewById<TextView>(R.id.txt_custom_alert_duration).text = value
            }
        }

        ocListener = View.OnClickListener { v: View ->
            when (v.id) {
                R.id.btn_custom_alert_duration, R.id.txt_custom_alert_duration -> {
                    // Tagged with its class name so onResume can find the same dialog after a
                    // recreation and attach the listener again.
                    val alertDialog = AlertDurationDialog.instance
                    alertDialog.setAlertDurationListener(durationListener)
                    alertDialog.show(
                        childFragmentManager,
                        AlertDurationDialog::class.java.name
                    )
                }
                // Checks run in order, time first, then the search text; each failure toasts and
                // returns before send, so at most one error message appears.
                R.id.btn_confirm -> {
                    alertaPersonalizada!!.show()

                    if (!alertaPersonalizada!!.isTimeValid) {
                        Utilities.showCustomToast(
                            requireActivity().getString(R.string.msg_err_time),
                            0,
                            1,
                            v.context
                        )
                        return@OnClickListener
                    } else if (Utilities.isNullorEmpty(alertaPersonalizada!!.criterioBusqueda)) {
                        Utilities.showCustomToast(
                            requireActivity().getString(R.string.msg_err_empty_word),
                            0,
                            1, v.context
                        )
                        return@OnClickListener
                    }

                    send()
                }
                // Pops every back stack entry down to and including the one named
                // "homeTertiaryDetail", not just this fragment.
                R.id.btn_cancel -> requireActivity().supportFragmentManager.popBackStack(
                    "homeTertiaryDetail",
                    FragmentManager.POP_BACK_STACK_INCLUSIVE
                )
                else -> {
                }
            }
        }

        // The picker always opens on the current clock time, not on the time already stored in the
        // alert, and uses a 12-hour view.
        timeClickListener = View.OnClickListener { v: View ->
            val calendar = Calendar.getInstance()
            when (v.id) {
                R.id.btn_start_time, R.id.txt_start_time ->
                    TimePickerDialog(
                        activity, R.style.AppTheme_Dialog, startTimeListener,
                        calendar[Calendar.HOUR_OF_DAY], calendar[Calendar.MINUTE], false
                    ).show()
                R.id.btn_end_time, R.id.txt_end_time ->
                    TimePickerDialog(
                        activity, R.style.AppTheme_Dialog, endTimeListener,
                        calendar[Calendar.HOUR_OF_DAY], calendar[Calendar.MINUTE], false
                    ).show()
                else -> Log.e(TAG, "unknown id")
            }
        }

        // day bits: 0x1f covers Monday to Friday, 0x60 Saturday and Sunday
        occListener = CompoundButton.OnCheckedChangeListener { buttonView: CompoundButton, isChecked: Boolean ->
            when (buttonView.id) {
                R.id.sw_day_mon_fri -> {
                    alertaPersonalizada?.apply {
                        // Only the switch's own bits change, so the other group stays as it was;
                        // with dias 0x7f, turning Monday to Friday off leaves 0x60.
                        dias = if (isChecked) dias or 0x1f else dias and 0x1f.inv()
                    } ?: return@OnCheckedChangeListener
                }

                R.id.sw_day_sat_sun -> {
                    alertaPersonalizada?.apply {
                        dias = if (isChecked) dias or 0x60 else dias and 0x60.inv()
                    } ?: return@OnCheckedChangeListener
                }
            }
        }

        textWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Each keystroke copies the whole field text into criterioBusqueda, which the
                // confirm check later tests for null or empty.
                alertaPersonalizada?.criterioBusqueda = if (s == "null") "" else s.toString()
            }

            override fun afterTextChanged(s: Editable) {}
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        uiTimeFormat = SimpleDateFormat(UI_TIME_FORMAT, Utilities.LOCALE_MX)
        wsTimeFormat = SimpleDateFormat(WS_TIME_FORMAT, Utilities.LOCALE_MX)
        wsDateFormat = SimpleDateFormat(WS_DATE_FORMAT, Utilities.LOCALE_MX)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // restoreData must run before the views are filled, since every block below reads
        // alertaPersonalizada with !!.
        val root = inflater.inflate(R.layout.fragment_custom_alert, container, false)
        restoreData(savedInstanceState)
        setupListeners()

        run {
            //search
            val txtSearch = root.findViewById<EditText>(R.id.et_search_criteria)
            // This text is set before onResume adds the watcher, so filling the field does not
            // write back into the alert.
            txtSearch.setText(alertaPersonalizada!!.criterioBusqueda)
        }
        run {
            //days
            val switchMonFri = root.findViewById<SwitchCompat>(R.id.sw_day_mon_fri)
            // A switch is on only when all of its bits are set; Monday to Friday needs all five.
            // The checked state is set before the listener is attached, so setting it does not
            // alter dias.
            switchMonFri.isChecked = ((alertaPersonalizada!!.dias and 0x1f) == 0x1f)
            switchMonFri.setOnCheckedChangeListener(occListener)

            val switchSatSun = root.findViewById<SwitchCompat>(R.id.sw_day_sat_sun)
            switchSatSun.isChecked = ((alertaPersonalizada!!.dias and 0x60) == 0x60)
            switchSatSun.setOnCheckedChangeListener(occListener)
        }
        // Both times share one try, so a parse failure on the start time leaves the end time label
        // empty and both pairs of views without click listeners.
        try {
            //start time
            val txtStartTime = root.findViewById<TextView>(R.id.txt_start_time)
            val btnStartTime = root.findViewById<ImageButton>(R.id.btn_start_time)
            txtStartTime.text =
                uiTimeFormat!!.format(wsTimeFormat!!.parse(alertaPersonalizada!!.getStartTime()))
            txtStartTime.setOnClickListener(timeClickListener)
            btnStartTime.setOnClickListener(timeClickListener)
            //end time
            val txtEndTime = root.findViewById<TextView>(R.id.txt_end_time)
            val btnEndTime = root.findViewById<ImageButton>(R.id.btn_end_time)
            txtEndTime.text =
                uiTimeFormat!!.format(wsTimeFormat!!.parse(alertaPersonalizada!!.getEndTime()))
            txtEndTime.setOnClickListener(timeClickListener)
            btnEndTime.setOnClickListener(timeClickListener)
        } catch (e: ParseException) {
            Log.e(TAG, "onCreateView(): " + e.message)
        }
        // Falls back to "1 Semana" when either date fails to parse.
        var strDuration = "1 Semana"
        try {
            //duration
            val wsStartDate = wsDateFormat!!.parse(alertaPersonalizada!!.startDate)
            val wsEndDate = wsDateFormat!!.parse(alertaPersonalizada!!.endDate)

            // Whole days between the stored dates, truncated by integer division. For example, a
            // range from 01/01 to 01/08 gives 7 and shows "1 Semana", and 60 days gives "2 Meses".
            // Each month counts as 31 days, so anything above 93 days shows "1 Año".
            val duration = ((wsEndDate!!.time - wsStartDate!!.time) / MILLIS_DAY)
            strDuration = when {
                duration <= 1 -> "1 Día"
                duration <= 7 -> "1 Semana"
                duration <= 31 -> "1 Mes"
                duration <= 31 * 2 -> "2 Meses"
                duration <= 31 * 3 -> "3 Meses"
                else -> "1 Año"
            }
        } catch (e: ParseException) {
            Log.e(TAG, e.message)
        }

        val txtDuration = root.findViewById<TextView>(R.id.txt_custom_alert_duration)
        val btnDuration = root.findViewById<ImageButton>(R.id.btn_custom_alert_duration)
        txtDuration.text = strDuration
        txtDuration.setOnClickListener(ocListener)
        btnDuration.setOnClickListener(ocListener)

        root.findViewById<View>(R.id.btn_cancel)
                .setOnClickListener(ocListener)
        val btnConfirm = root.findViewById<Button>(R.id.btn_confirm)
        // Any action other than ACTION_CREATE gets the edit label.
        btnConfirm.text = if (action == ACTION_CREATE) POSITIVE_BTN_CREATE else POSITIVE_BTN_EDIT
        btnConfirm.setOnClickListener(ocListener)
        return root
    }

    /**
     * Only these four listeners are released here; the duration and time-set listeners keep their
     * references until the fragment itself is collected.
     */
    override fun onDestroy() {
        ocListener = null
        timeClickListener = null
        occListener = null
        textWatcher = null
        super.onDestroy()
    }

    /**
     * Paired with onResume so the watcher is attached at most once while the fragment is visible.
     */
    override fun onPause() {
        val txtSearch = requireView().findViewById<EditText>(R.id.et_search_criteria)
        txtSearch.removeTextChangedListener(textWatcher)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()

        val txtSearch = requireView().findViewById<EditText>(R.id.et_search_criteria)
        txtSearch.addTextChangedListener(textWatcher)

        // A duration dialog restored after a recreation has lost its listener, which was held only
        // in memory, so it is given the new one here.
        val frgAlertaPersonalizada: Fragment? =
            childFragmentManager.findFragmentByTag(AlertDurationDialog::class.java.name)
        if (frgAlertaPersonalizada != null) {
            val alertDialog = frgAlertaPersonalizada as AlertDurationDialog?
            alertDialog?.setAlertDurationListener(durationListener)
        }
    }

    /**
     * These two keys are what restoreData reads first on recreation; the id argument is not saved.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt(KEY_ACTION, action)
        outState.putParcelable(KEY_CUSTOM_ALERT, alertaPersonalizada)
        super.onSaveInstanceState(outState)
    }

    companion object {
        const val TAG = "CustomAlertFragment"

        private const val UI_TIME_FORMAT = "hh:mm aa"
        private const val WS_TIME_FORMAT = "HH:mm:ss"
        private const val WS_DATE_FORMAT = "MM/dd/yyyy"

        const val POSITIVE_BTN_CREATE = "Crear"
        const val POSITIVE_BTN_EDIT = "Guardar"

        const val ACTION_CREATE = 1
        const val ACTION_EDIT = 2

        const val KEY_ACTION = "action"
        const val KEY_ID_CUSTOM_ALERT = "idCustomAlert"
        const val KEY_CUSTOM_ALERT = "customALert"

        /**
         * Milliseconds in one day, used to turn the date difference into whole days.
         */
        const val MILLIS_DAY = 86400000L

        @JvmStatic
		fun getInstance(idAlerta: Int): CustomAlertFragment {
            return CustomAlertFragment().also {
                val bundle = Bundle()
                bundle.putInt(KEY_ACTION, ACTION_CREATE)
                bundle.putInt(KEY_ID_CUSTOM_ALERT, idAlerta)
                it.arguments = bundle
            }
        }

        @JvmStatic
		fun getInstance(ap: AlertaPersonalizada): CustomAlertFragment {
            return CustomAlertFragment().also {
                val bundle = Bundle()
                bundle.putInt(KEY_ACTION, ACTION_EDIT)
                bundle.putParcelable(KEY_CUSTOM_ALERT, ap)
                it.arguments = bundle
            }
        }
    }
}
