package com.tallevel.grdroid.utilerias

import android.content.Context
import android.net.ConnectivityManager

object Connectivity {
    /**
     * True when the device has an active, connected network.
     */
    @JvmStatic
    @Suppress("DEPRECATION")
    fun isOnline(ctx: Context): Boolean {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        return cm?.activeNetworkInfo?.isConnected == true
    }
}
