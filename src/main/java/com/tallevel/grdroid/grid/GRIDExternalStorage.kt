/*
 * Builds the external install path by appending a string resource to the app's external storage
 * root, and creates that directory on demand.
 */
package com.tallevel.grdroid.grid

import android.content.Context

import com.tallevel.grdroid.R
import com.tallevel.grdroid.storage.AppStorage

import java.io.File
import java.io.IOException

/**
 *
 * Se exponen funciones del app storage nada mas
 *
 */
object GRIDExternalStorage {
    @JvmStatic
    @Throws(IOException::class)
    fun createInstallDirectory(ctx: Context): File {
        val tmpPath = getExternalInstallPath(ctx)
        val dir = File(tmpPath)
        if (!dir.exists()) {
            // A false from mkdirs becomes an IOException, so a caller never gets back a directory
            // that does not exist.
            if (!dir.mkdirs()) throw IOException("Failed to onCreate INSTALL '$tmpPath' for an unknown reason.")
        }
        return dir
    }

    @JvmStatic
    fun getExternalInstallPath(ctx: Context): String {
        return AppStorage.getExternalStoragePath(ctx) + ctx.getString(R.string.install_directory_gruuid)
    }

    @JvmStatic
    fun getExternalStoragePath(ctx: Context): String {
        return AppStorage.getExternalStoragePath(ctx)
    }
}
