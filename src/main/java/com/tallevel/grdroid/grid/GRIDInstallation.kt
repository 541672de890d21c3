/*
 * Supplies one installation identifier per process. id first reads a 32-character hex UUID from a
 * file under the external install directory, writing that file on first use, and caches the result
 * in sID. If the file route fails or yields nothing, it falls back to the UniqueID profile
 * preference, generating and storing a random value there when that preference is absent. id is
 * synchronized, so concurrent callers share one cached value.
 */
package com.tallevel.grdroid.grid

import android.content.Context

import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.preferences.GRPreferences
import com.tallevel.grdroid.utilerias.InfoGR

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.util.UUID

object GRIDInstallation {
    private const val TAG = "GRIDInstallation"
    private val INSTALLATION = InfoGR.modelToLongString
    /**
     * Once this holds a non-empty value, later calls skip all file and preference access.
     */
    private var sID: String? = null

    /**
     * Obtiene el uuid para el sistema.
     * Si no existe para el sistema se crea uno aleatorio
     */
    @JvmStatic
    @Synchronized
    fun id(context: Context?): String? {
        try {
            if (sID == null && context != null) {
                val installation =
                    File(GRIDExternalStorage.getExternalInstallPath(context) + INSTALLATION)
                if (!installation.exists()) {
                    GRIDExternalStorage.createInstallDirectory(context)
                    writeInstallationFile(installation)
                }
                sID = readInstallationFile(installation)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Ex creating GRID" + e.message)
        }
        // Reached when the file could not be read or written; a fallback value is kept only in
        // preferences, never in the file.
        if ((sID == null || sID!!.isEmpty()) && context != null) {
            sID = GRPreferences.getProfileData(context, "UniqueID")
            if (sID == null || sID!!.isEmpty()) {
                sID = getRandomUUID()
                GRPreferences.setProfileData(context, "UniqueID", sID)
            }
        }
        return sID
    }

    /**
     * Lee el contendio de un archivo y lo devuelve como string
     */
    @Throws(IOException::class)
    private fun readInstallationFile(installation: File): String {
        val f = RandomAccessFile(installation, "r")
        try {
            // Reads the whole file at once; its length is narrowed to Int, and the bytes are
            // decoded with the platform default charset.
            val bytes = ByteArray(f.length().toInt())
            f.readFully(bytes)
            return String(bytes)
        } finally {
            f.close()
        }
    }

    /**
     * Escribe un archivo con el un UUID
     */
    @Throws(IOException::class)
    private fun writeInstallationFile(installation: File) {
        val out = FileOutputStream(installation)
        val id = UUID.randomUUID().toString().replace("-", "")
        val bytes = id.toByteArray()
        try {
            out.write(bytes)
        } catch (e: IOException) {
            installation.delete()
            throw e
        } finally {
            out.close()
        }
    }

    fun getRandomUUID(): String {
        val uuid = UUID.randomUUID().toString()
        return uuid.replace("-", "")
    }
}
