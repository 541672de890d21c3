/*
 * Shows a dialog with three city buttons and applies the one the user taps. newInstance stores the
 * cancelable flag in the arguments, onCreate reads it, and onCreateView applies it to the dialog
 * and highlights the saved city. A tap saves the button's tag as "idciudad", re-initialises the
 * library and push registration, then restarts the app through SplashActivity or reloads app data.
 * Cancelling a non-cancelable dialog kills the app.
 */
package com.tallevel.cancha.fragments

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment

import com.tallevel.cancha.MainActivity
import com.tallevel.cancha.R
import com.tallevel.cancha.activities.SettingsActivity
import com.tallevel.cancha.fcm.PushNotification
import com.tallevel.cancha.splash.SplashActivity
import com.tallevel.cancha.utils.Utils
import com.tallevel.grdroid.GRDroid
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.utilerias.App
import com.tallevel.grdroid.utilerias.Utilities

/**
 * A simple [DialogFragment] subclass.
 *
 */
class DialogCityFragment : DialogFragment() {
    /**
     * Controls both touch-outside cancelling and whether cancelling kills the app; it stays false
     * when no arguments are set.
     */
    private var cancelable_ = false

    companion object {
        private const val TAG = "DialogCityFragment"
        private const val KEY_CANCELABLE_TOUCH_OUTSIDE =
            "cancelableTouchOutside"

        fun newInstance(cancelableTouchOutside: Boolean) = DialogCityFragment().apply {
            val args = Bundle()
            args.putBoolean(KEY_CANCELABLE_TOUCH_OUTSIDE, cancelableTouchOutside)
            arguments = args
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            cancelable_ = requireArguments().getBoolean(KEY_CANCELABLE_TOUCH_OUTSIDE)
        }
    }

    /**
     * Obtiene el id de boton de la ciudad configurada en el dispositivo.
     */
    private fun getCiudadButton(context: Context): Int {
        val dataManager = Utils.getDataManager(context)

        // Non-numeric or missing values become 0; 1, 2 and 3 map to their buttons and anything
        // else falls back to the mex button, for example "2" picks mty and "7" picks mex.
        val city = Utilities.coarseInt(dataManager.getConfig("idciudad"), 0)
        return when (city) {
            1 -> R.id.Ciudad_btn_mex
            2 -> R.id.Ciudad_btn_mty
            3 -> R.id.Ciudad_btn_gdl
            else -> R.id.Ciudad_btn_mex
        }
    }

    private val listener: View.OnClickListener = View.OnClickListener {
        var context = activity
        if (context != null) {
            val applicationContext = context.applicationContext
            val dataManager = Utils.getDataManager(applicationContext)
            // The button's tag holds the city id; it is saved before refreshCity and
            // libreriaCompleta run, so both read the new value.
            dataManager.saveConfig("idciudad", it.tag.toString(), true)

            Utils.refreshCity(applicationContext)

            val resources = resources
            GRDroid.libreriaCompleta(
                applicationContext,
                Utils.getIdGrupo(applicationContext),
                "2.4.6",
                resources.getString(R.string.app_name_gr),
                dataManager.getConfig("idciudad"),
                dataManager.getConfig("idciudad"), ""
            )
            dismiss()

            PushNotification.configuraDispositivo(
                context,
                dataManager.getConfig("pn_fcm_reg_token")
            )

            // When both MainActivity and SettingsActivity are alive, both are closed and the app
            // restarts from the splash; FLAG_ACTIVITY_NEW_TASK is needed because the start comes
            // from the application context.
            if (MainActivity.getInstance() != null && SettingsActivity.getInstance() != null) {
                MainActivity.getInstance()!!.finish()

                SettingsActivity.getInstance()!!.finish()

                val reStartApp = Intent(applicationContext, SplashActivity::class.java)
                reStartApp.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                applicationContext.startActivity(reStartApp)
            } else {
                // Update App Data.
                Log.i(TAG, "starting AppData from DialogCityFragment()")
                // Otherwise the app stays open, showing a progress bar while app data reloads for
                // the new city.
                MainActivity.showProgressBar()
                SplashActivity.startAppData(context)
            }
        } // end if context() != null
    } // end OnClickListener{}


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_dialog_city, container, false)
        val context: Context = inflater.context

        // Listener
        view.findViewById<View>(R.id.Ciudad_btn_mty).setOnClickListener(listener)
        view.findViewById<View>(R.id.Ciudad_btn_mex).setOnClickListener(listener)
        view.findViewById<View>(R.id.Ciudad_btn_gdl).setOnClickListener(listener)

        val dataManager = Utils.getDataManager(context)

        // The saved city is highlighted only when the stored id is numeric; with no valid id, no
        // button is marked.
        if (Utilities.isNumeric(dataManager.getConfig("idciudad"))) {
            val idBoton = getCiudadButton(context)
            val btn = view.findViewById<Button>(idBoton)
            btn.background = ContextCompat.getDrawable(context, R.drawable.bkg_rounded_selected)
            btn.setTextColor(-0x1)
        }

        // The dialog is null when the fragment is not shown as a dialog, so the touch-outside
        // setting is applied only when there is one.
        if (dialog != null)
            dialog!!.setCanceledOnTouchOutside(cancelable_)

        return view
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        // Back-press cancels still reach here even when touch-outside is disabled, so dismissing a
        // non-cancelable dialog that way ends the app.
        if (!cancelable_) App.KillApp()
    }

}
