package com.tallevel.grdroid.ads

/**
 * Callbacks of an [Advertisement]: onADSuccess once its HTML ad is loaded and ready to be placed
 * in a container, refreshView when its size changed and the container must be resized.
 */
interface ADListener {
    fun onADSuccess(advert: BaseAdvertisement)
    fun refreshView(advert: BaseAdvertisement)
}
