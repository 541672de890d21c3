/*
 * Logs a debug line when the ad SDK reports that its initialisation has finished.
 */
package com.tallevel.grdroid.ads

import com.appnexus.opensdk.InitListener
import com.tallevel.grdroid.log.Log

class AdInitListener : InitListener {

    override fun onInitFinished() {
        Log.d("AdvertisementNexus", "XandrAdvertisement AdvertisementNexus Init Finished")
    }
}
