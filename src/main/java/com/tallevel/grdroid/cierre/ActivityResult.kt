/*
 * Finishes at once, returning its own launching intent with a result code read from its extras.
 */
package com.tallevel.grdroid.cierre

import android.os.Bundle
import android.view.Window
import androidx.appcompat.app.AppCompatActivity

class ActivityResult : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        val data = intent.extras
        // The code is 0 when there are no extras, and Bundle.getInt also gives 0 when the key is
        // absent.
        setResult(data?.getInt("resultCode") ?: 0, intent)
        finish()
    }
}
