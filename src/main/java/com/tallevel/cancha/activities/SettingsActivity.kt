package com.tallevel.cancha.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.tallevel.cancha.fragments.DialogCityFragment

/**
 * Settings screen: hosts the city choice (DialogCityFragment, embedded rather than shown as a
 * dialog). After a city change DialogCityFragment finishes this activity through getInstance().
 */
class SettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        instance = this
        // On re-creation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, DialogCityFragment.newInstance(true))
                .commit()
        }
    }

    override fun onDestroy() {
        if (instance === this) instance = null
        super.onDestroy()
    }

    companion object {
        private var instance: SettingsActivity? = null

        @JvmStatic
        fun getInstance(): SettingsActivity? = instance
    }
}
