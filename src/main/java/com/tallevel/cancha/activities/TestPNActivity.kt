package com.tallevel.cancha.activities

import android.os.Bundle
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.tallevel.cancha.utils.Utils

/**
 * Push test screen (debug menu): shows the push registration of this device, the FCM token and
 * the device id, so that a test notification can be sent to it.
 */
class TestPNActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val dbm = Utils.getDataManager(this)
        val padding = (16 * resources.displayMetrics.density).toInt()
        val text = TextView(this).apply {
            setPadding(padding, padding, padding, padding)
            setTextIsSelectable(true)
            text = "pn_fcm_reg_token:\n${dbm.getConfig("pn_fcm_reg_token") ?: ""}\n\n" +
                    "pn_id_disp:\n${dbm.getConfig("pn_id_disp") ?: ""}"
        }
        setContentView(ScrollView(this).apply { addView(text) })
    }
}
