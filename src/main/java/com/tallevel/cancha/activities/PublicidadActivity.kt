/*
 * Shows a settings screen with two ad switches, one turning all ads off and one for ads at
 * startup, and saves each change per subscriber profile through Utilities. onCreate first runs
 * initializeAdSwitchs to put the stored values on the switches, and only then attaches one shared
 * listener, so those initial settings are not handled as user changes. Every later toggle goes
 * through settingControlAdds, which reads the profile from the Cierre credentials and either
 * stores the new state as "1" or "0" or reverts the switch with a toast. Profile "2" also has the
 * full-disable row hidden, and a link opens a web page about subscription types.
 */
package com.tallevel.cancha.activities

import android.os.Bundle
import android.view.View
import android.widget.CompoundButton
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import com.tallevel.cancha.R
import com.tallevel.cancha.utils.Utils
import com.tallevel.grdroid.cierre.Cierre
import com.tallevel.grdroid.customwebview.WebviewActivity
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.utilerias.Utilities

class PublicidadActivity : AppCompatActivity() {
    /**
     * One listener instance shared by both switches; it is kept in a field so the same object is
     * attached to each switch in onCreate.
     */
    private var onCheckedChangeListener: CompoundButton.OnCheckedChangeListener? = null

    private fun initializeAdSwitchs() {
        // Profiles "3" and "2" first get their switches cleared. No listener is attached yet, so
        // nothing is saved here, and the stored values applied at the end of this method overwrite
        // these clears.
        if (Cierre.getCredentials(applicationContext).perfilSuscriptor == ADS_LEVEL_3) {
            val swDesac = findViewById<SwitchCompat>(R.id.sw_enable_adds_desactivados)
            swDesac?.isChecked = false
            val swArranqueView = findViewById<SwitchCompat>(R.id.sw_enable_adds_arranque)
            swArranqueView?.isChecked = false
        }else if (Cierre.getCredentials(applicationContext).perfilSuscriptor == ADS_LEVEL_2)
        {

            var soloApp = findViewById<SwitchCompat>(R.id.sw_enable_adds_desactivados)
            soloApp?.isChecked = false


        }
        Log.i(TAG,"initializeAdSwitchs  ANUNCIOS_DESACTIVADOS: ${Utilities.getAdsConfTodosByProfile(applicationContext)}"+
                " ANUNCIOS_ARRANQUE: ${Utilities.getAdsConfArranqueByProfile(applicationContext)}")
        Log.i(TAG,"initializeAdSwitchs  Cierre.getCredentials(getApplicationContext()).getPerfilSuscriptor().: "+ Cierre.getCredentials(applicationContext).perfilSuscriptor)

        // A switch is shown on only when the stored value equals "1"; any other value, including
        // null, leaves it off.
        findViewById<SwitchCompat>(R.id.sw_enable_adds_desactivados)
            ?.isChecked = Utilities.getAdsConfTodosByProfile(applicationContext) == ON

        findViewById<SwitchCompat>(R.id.sw_enable_adds_arranque)?.isChecked = Utilities.getAdsConfArranqueByProfile(applicationContext) == ON

    }

    /**
     * Runs after a switch with id idView has changed, so isChecked already holds the new state. A
     * profile other than "1", "2" or "3" matches no branch, and nothing is saved or reverted.
     */
    private fun settingControlAdds(idView: Int) {
        when (Cierre.getCredentials(applicationContext).perfilSuscriptor) {
            ADS_LEVEL_1 -> {
                Log.i(TAG,"Switch  ADS_LEVEL_1! $idView")
                when (idView) {
                    R.id.sw_enable_adds_desactivados -> {
                        Log.d(TAG,"Switch desactiva sw_enable_adds_desactivados Checked: ${findViewById<SwitchCompat>(idView)?.isChecked}")
                        // Turning all ads off also writes the startup setting, so the two stored
                        // values stay equal.
                        Utilities.setAdsConfTodosByProfile(applicationContext,
                            if (findViewById<SwitchCompat>(idView)?.isChecked == true) ON else OFF)
                        Utilities.setAdsConfArranqueByProfile(applicationContext,
                            if (findViewById<SwitchCompat>(idView)?.isChecked == true) ON else OFF)
                        // While full disable is on, the startup switch is forced on and locked. If
                        // that switch was off, this setChecked fires the shared listener for it,
                        // which saves "1" for startup again.
                        if (findViewById<SwitchCompat>(idView)?.isChecked == true) {
                            findViewById<SwitchCompat>(R.id.sw_enable_adds_arranque)?.isChecked = true
                            findViewById<View>(R.id.sw_enable_adds_arranque)?.isEnabled = false
                        } else {
                            // Turning full disable off clears and unlocks the startup switch. For
                            // example, toggling it on and then off leaves both stored values at
                            // "0".
                            findViewById<SwitchCompat>(R.id.sw_enable_adds_arranque)?.isChecked = false
                            findViewById<View>(R.id.sw_enable_adds_arranque)?.isEnabled = true
                        }
                    }
                    R.id.sw_enable_adds_arranque -> {
                        Log.d(TAG,"Switch desactiva sw_enable_adds_arranque Checked : ${findViewById<SwitchCompat>(idView)?.isChecked}")
                        Utilities.setAdsConfArranqueByProfile(applicationContext,
                            if (findViewById<SwitchCompat>(idView)?.isChecked == true) ON else OFF)
                    }
                }
            }
            ADS_LEVEL_2 -> {
                Log.i(TAG,"Switch  ADS_LEVEL_2! $idView")
                when (idView) {
                    R.id.sw_enable_adds_desactivados -> {
                        // Profile "2" may not use full disable, so the toggle is reverted and no
                        // value is stored.
                        Utilities.showCustomToast(getString(R.string.msg_solo_suscriptor_ad), Toast.LENGTH_LONG, 1, applicationContext)
                        findViewById<SwitchCompat>(idView)?.isChecked = false
                    }
                    R.id.sw_enable_adds_arranque -> {
                        Log.i(TAG,"Switch desactiva sw_enable_adds_arranque Checked : ${findViewById<SwitchCompat>(idView)?.isChecked}")
                        Utilities.setAdsConfArranqueByProfile(applicationContext,
                            if (findViewById<SwitchCompat>(idView)?.isChecked == true) ON else OFF)
                    }
                }
            }
            // Profile "3" cannot change either switch: whichever one was toggled, both are reset
            // to off and nothing is stored.
            ADS_LEVEL_3 -> {
                Log.i(TAG,"Switch ADS_LEVEL_3 NO puede desactivar ninguno")
                Utilities.showCustomToast(getString(R.string.msg_solo_suscriptor_ad), Toast.LENGTH_LONG, 1, applicationContext)
                Log.i(TAG,"Switch  ADS_LEVEL_3! $idView")
                findViewById<SwitchCompat>(R.id.sw_enable_adds_desactivados)?.isChecked = false
                findViewById<SwitchCompat>(R.id.sw_enable_adds_arranque)?.isChecked = false

            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_publicidad)
        setSupportActionBar(findViewById(R.id.toolbar))
        findViewById<ImageButton>(R.id.back).setOnClickListener { onBackPressed() }
        findViewById<TextView>(R.id.title).text = getString(R.string.title_publicidad)

        // This must run before the listeners are attached below. Otherwise setting the stored
        // states would call settingControlAdds, which could show toasts or rewrite the settings.
        initializeAdSwitchs()

        onCheckedChangeListener = CompoundButton.OnCheckedChangeListener { buttonView, isChecked ->
            when (buttonView.id) {
                R.id.sw_enable_adds_arranque -> {
                    Log.i(TAG,"* Switch sw_enable_adds_arranque!")
                    settingControlAdds(R.id.sw_enable_adds_arranque)
                }
                R.id.sw_enable_adds_desactivados -> {
                    Log.i(TAG,"* Switch sw_enable_adds_desactivados!")
                    settingControlAdds(R.id.sw_enable_adds_desactivados)
                }
            }
        }

        findViewById<SwitchCompat>(R.id.sw_enable_adds_desactivados)
            ?.setOnCheckedChangeListener(onCheckedChangeListener)
        findViewById<SwitchCompat>(R.id.sw_enable_adds_arranque)
            ?.setOnCheckedChangeListener(onCheckedChangeListener)

        val linkAdsTypes = findViewById<TextView>(R.id.linkAdsTypes)
        val configMgr = Utils.getDataManager(applicationContext)

        // When the "settings_ad_msg" config is present, the link text comes from it as HTML;
        // otherwise the layout's own text stays.
        if(!Utilities.isNullorEmpty(configMgr.getConfig("settings_ad_msg")))
            linkAdsTypes.text = Utilities.fromHtml(configMgr.getConfig("settings_ad_msg"))

        linkAdsTypes.setOnClickListener {
            // The config is read again at click time, so the URL is the value at that moment, not
            // the one at onCreate.
            val configMgr = Utils.getDataManager(applicationContext)
            WebviewActivity.openWeb(configMgr.getConfig("url_priv_act_ads"),
                this, "Tipos de subscripciones", true
            )
        }

        // For profile "2" the full-disable row is hidden, since that profile can only change the
        // startup switch.
        if(Cierre.getCredentials(applicationContext).perfilSuscriptor == ADS_LEVEL_2){
            findViewById<View>(R.id.lyt_enable_adds_desactivados)?.visibility = View.GONE
        }
    }

    companion object {
        private val TAG = PublicidadActivity::class.java.name
        /**
         * Profile codes are compared against perfilSuscriptor, while ON and OFF are the values
         * stored for each switch.
         */
        private const val ADS_LEVEL_1 = "1"
        private const val ADS_LEVEL_2 = "2"
        private const val ADS_LEVEL_3 = "3"
        private const val ON = "1"
        private const val OFF = "0"
    }
}
