/*
 * Builds a CierreDialog for the URL, stores it in CierreApp.dialogCierre, halves the background
 * dim, then shows it.
 */
package com.tallevel.grdroid.cierre

import android.app.Activity

fun showWebViewUrlEstatus(activity: Activity, url: String?) {
    // A null url throws here, before any dialog is stored.
    CierreApp.dialogCierre = CierreDialog(activity, url!!, false)
    val window = CierreApp.dialogCierre!!.window
    val wlp = window!!.attributes
    wlp.dimAmount = 0.5f
    CierreApp.dialogCierre!!.window!!.attributes = wlp
    CierreApp.dialogCierre!!.show()
}
