package com.tallevel.cancha.activities

import com.tallevel.cancha.utils.Utils
import com.tallevel.grdroid.cierre.Cierre
import com.tallevel.grdroid.cierre.paywall.CierreActivity

abstract class ParentActivity: CierreActivity() {

    /**
     * Borra las cordenadas de geolozalización de la memoria y de la base de datos
     */
    private fun deleteGeoLoc() {
        // Coordinates are cleared in memory first, then stored as empty strings, so both places
        // read as unset.
        Cierre.gpsLongitud = null
        Cierre.gpsLatitud = null
        Utils.getDataManager(applicationContext).saveConfig("gpslongitude", "", false)
        Utils.getDataManager(applicationContext).saveConfig("gpslatitude", "", false)
    }

    companion object {
        const val TAG = "ParentActivity"
    }
}
