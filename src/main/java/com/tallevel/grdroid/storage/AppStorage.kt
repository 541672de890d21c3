/*
 * Manages the app's file storage root: it resolves and caches a base directory, creates
 * subdirectories under it, writes byte arrays to files, opens files for reading, purges stale
 * files in the background and checks free space. Every path-building method starts from
 * getExternalStoragePath, whose cached result ends in '/', so subdirectory and file names are
 * appended directly. The readable and writable flags are shared mutable fields that checkStorage
 * refreshes on each query. Temp-file purging runs in a coroutine on the IO dispatcher and reports
 * back on the main thread only when forced.
 */
package com.tallevel.grdroid.storage

import android.content.Context
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.StatFs
import android.view.Gravity
import android.widget.Toast
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.utilerias.Utilities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

object AppStorage {

    private const val TAG = "AppStorage"

    /**
     * 250 MiB, or 262,144,000 bytes; hasAvailableSpace counts more free bytes than this as enough
     * space even when the percentage test fails.
     */
    private const val MIN_SPACE = 250 * 1024 * 1024
    /**
     * The fraction of total blocks that must be free for the first test in hasAvailableSpace to
     * pass.
     */
    private const val REQ_SPACE_PERCENT: Double = 0.1
    private const val IO_BUFFER_SIZE = 1024

    /**
     * Cached base path with a trailing '/'. getExternalStoragePath fills it once and nothing
     * resets it, so later changes in mount state do not move it.
     */
    private var externalDir: String? = null
    /**
     * Creates the app storage directory if it doesn't exist yet.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun createDirectory(ctx: Context?): File {
        // An existing directory short-circuits the check, so mkdirs runs only when the directory
        // is missing. deletePhotoTempFiles catches the thrown IOException and then reports
        // failure.
        val path = getExternalStoragePath(ctx)
        val dirOnCreate = File(path)

        if (! (dirOnCreate.exists() || dirOnCreate.mkdirs())) {
            val msg = "Failed to onCreate directory '$path' for an unknown reason."
            Log.e(TAG, "createDirectory: $msg")
            throw IOException(msg)
        }
        return dirOnCreate
    }

    /**
     * Obtiene el directorio de almacenamiento, o regresa el directorio interno  (/data/data/...)
     */
    @JvmStatic
    fun getExternalStoragePath(ctx: Context?): String {
        // Resolves only while nothing is cached and a context is given; with a null context and an
        // empty cache the result is an empty string. The external files directory is used when
        // media is mounted, and internal files storage otherwise.
        if (Utilities.isNullorEmpty(externalDir) && ctx != null) {
            if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()) {
                externalDir = "${ctx.getExternalFilesDir(null)}/"
            } else {
                //En caso de no haber media montada usa el directorio interno
                externalDir = "${ctx.filesDir}/"
            }
        }
        return externalDir ?: ""
    }

    private var externalStorageWritable = false
    private var externalStorageReadable = false

    /**
     * Re-reads the mount state on every call so the flags match the current state; a read-only
     * mount gives readable but not writable.
     */
    private fun checkStorage() {
        val state = Environment.getExternalStorageState()
        when {
            Environment.MEDIA_MOUNTED == state -> {
                externalStorageWritable = true
                externalStorageReadable = true
            }
            Environment.MEDIA_MOUNTED_READ_ONLY == state -> {
                externalStorageReadable = true
                externalStorageWritable = false
            }
            else -> {
                externalStorageReadable = false
                externalStorageWritable = false
            }
        }
    }
    fun isExternalStorageWritable(): Boolean {
        checkStorage()
        return externalStorageWritable
    }
    fun isExternalStorageReadable(): Boolean {
        checkStorage()
        return externalStorageReadable
    }

    /**
     * Checks the readable and writable status of the app storage.
     * @return if is both readable and writable should be well, else false
     */
    fun isExternalStorageReadableAndWritable(): Boolean {
        checkStorage()
        return externalStorageReadable && externalStorageWritable
    }

    @JvmStatic
    @Throws(IOException::class)
    fun createDirectory(ctx: Context?, mNewDir: String) : File {
        // mNewDir is concatenated right after the base path's trailing '/', so "photos" gives
        // "<base>/photos".
        val path = "${getExternalStoragePath(ctx)}$mNewDir"
        val dirOnCreate = File(path)

        if (dirOnCreate.exists()) {
            return dirOnCreate
        } else if (!dirOnCreate.mkdirs()) {
            val msg = "Failed to onCreate new directory '$path' for an unknown reason."
            throw IOException(msg)
        }
        return dirOnCreate
    }

    /**
     * Deletes the files inside the given directory, creating it if it doesn't exist.
     */
    @JvmStatic
    fun deleteFilesinDirectory(ctx: Context?, mDirectory: String): Boolean {
        // Deletes only direct children, and ignores each delete result; File.delete removes a
        // subdirectory only if it is empty. A true result therefore means the directory existed or
        // was created, not that it is now empty.
        val path = "${getExternalStoragePath(ctx)}$mDirectory"
        var ret = false
        try {
            val dir = File(path)
            if (dir.exists()) {
                val files = dir.listFiles()
                if (dir.isDirectory && files != null) {
                    for (file in files) {
                        file.delete()
                    }
                }
            } else {
                createDirectory(ctx, mDirectory)
            }
            ret = true
        } catch (e: IOException) {
            Log.e(TAG, "deleteFilesinDirectory: Failed to onCreate directory  $path for an unknown reason.")
        }
        return ret
    }

    private const val dirTemplate = "template"

    /**
     * Null or empty data returns false without touching the disk. fileName is appended to path
     * with no separator, so path must end in '/'. If mkdirs fails, the error surfaces as a
     * FileNotFoundException when the stream opens, which is logged and returned as false. use
     * closes the stream even when write throws.
     */
    @JvmStatic
    fun writeFileToDisk(rawData: ByteArray?, path: String, fileName: String): Boolean {
        if(rawData == null || rawData.isEmpty()) {
            return false
        }
        var ret = false
        try {
            val dir = File(path)
            if(!dir.exists()) {
                dir.mkdirs()
            }
            val fos = FileOutputStream("$path$fileName")
            fos.use {
                fos.write(rawData)
                fos.flush()
            }
            ret = true
        } catch(e: FileNotFoundException) {
            Log.w(TAG, "writeFileToDisk() FileNotFoundException: ${e.message}")
        } catch(e: IOException) {
            Log.w(TAG, "writeFileToDisk() IOException: ${e.message}")
        }
        return ret
    }

    /**
     * Obtains a file from the given path.
     * @param pathWithFileName
     * @return an [InputStream] if the file is present otherwise null;
     */
    @JvmStatic
    fun getFile(pathWithFileName : String): InputStream? {
        // The caller owns the returned stream and must close it; a missing file or any exception
        // while opening yields null.
        try {
            val file = File(pathWithFileName)
            if(file.exists()) {
                return FileInputStream(file)
            }
        } catch (e : Exception) {
            Log.w(TAG, "getFile() Exception: ${e.message}")
        }
        return null
    }

    private const val FILE_DELETEKB = 1024

    /**
     * Scans only regular files directly in the base directory. A file is deleted when forced, when
     * it is older than timeElapsedForDel milliseconds, or when it is under FILE_DELETEKB bytes.
     * With the default 259,200,000 ms, a file modified 73 hours ago is deleted, and one modified
     * 71 hours ago stays unless it is under 1,024 bytes. A missing directory is recreated instead.
     */
    private fun deletePhotoTempFiles(ctx: Context?, timeElapsedForDel: Long, forced: Boolean): Boolean {
        val dir = getExternalStoragePath(ctx)
        var ret = false
        try {
            val dirOnCreate = File(dir)
            if (dirOnCreate.exists() && dirOnCreate.isDirectory) {
                val files = dirOnCreate.listFiles()
                if (files != null) {
                    val timeOld = System.currentTimeMillis()
                    for (file in files) {
                        if (file.isFile && (forced || timeOld - file.lastModified() > timeElapsedForDel || (file.length() < FILE_DELETEKB))) {
                            file.delete()
                        }
                    }
                }
            } else {
                createDirectory(ctx)
            }
            ret = true
        } catch (e: IOException) {
            val msg = "deletePhotoTempFiles: Failed to onCreate directory  $dir for an unknown reason."
            Log.e(TAG, msg)
        }
        return ret
    }

    /**
     * Deletes the existing files based on their last modification date if they meets
     * the criteria.
     * @param deleteAll if true delete all the files in the directory
     * otherwise delete using the time elapsed given after it has passed or if the file is
     * less than 1 Kb.
     * @param expiration This is only taken in count when deleteAll = false
     */
    @JvmStatic
    fun deleteTempFiles(ctx: Context?, deleteAll:Boolean, expiration: Long) =
        DeleteTempFiles(ctx, deleteAll, expiration).start()

    /**
     * Same as the overload above, but uses whatever expiration is currently stored: the default,
     * unless an earlier three-argument call replaced it.
     */
    @JvmStatic
    fun deleteTempFiles(ctx: Context?, deleteAll: Boolean) =
        DeleteTempFiles(ctx, deleteAll).start()

    /**
     * Holds the context only until its deletion job ends; nothing happens until start is called.
     */
    class DeleteTempFiles {
        private var context: Context?
        private val forced: Boolean

        constructor(context: Context?, forced: Boolean) {
            this.context = context
            this.forced = forced
        }

        constructor(context: Context?, deleteAll:Boolean, expiration: Long):
            this(context, deleteAll) {
                // EXPIRATION lives in the companion object, so this assignment changes the
                // threshold for every later instance, including those built with the two-argument
                // constructor.
                EXPIRATION = expiration
        }

        fun start() {
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    if(!forced) {
                        // Non-forced purges wait 30 seconds before scanning; forced purges run at
                        // once.
                        delay(30000)
                    }
                    val ret = deletePhotoTempFiles(context, EXPIRATION, forced)
                    // Only forced purges show a toast, which is posted to the main looper because
                    // UI work must run on the main thread.
                    if(forced) {
                        // Captured before the reference is cleared below
                        val context = context
                        val mainHandler = Handler(Looper.getMainLooper())
                        mainHandler.post {
                            val mess = if(ret)"Se eliminaron archivos temporales." else "Por favor intente de nuevo."
                            Utilities.showCustomToast(mess, Toast.LENGTH_LONG, Gravity.CENTER_HORIZONTAL, context!!)
                        }
                    }
                } catch (e: InterruptedException) {
                    Log.e(TAG, "IE trying to delete temp files.")
                }
                // Releases the context so the instance no longer keeps it reachable; the posted
                // toast uses the local copy taken above.
                context = null
            }
        }

        companion object {
            /**
             * 259,200,000 ms is 72 hours, the default age past which non-forced purges delete a
             * file.
             */
            private var EXPIRATION = 259200000L
        }
    }

    /**
     * Checks the available space for a given context.
     */
    @JvmStatic
    fun hasAvailableSpace(ctx: Context?): Boolean {
        // Space counts as enough when free blocks exceed 10% of all blocks, or when free bytes
        // exceed MIN_SPACE. For example, 1,000,000 blocks of 4,096 bytes with 50,000 free fails
        // both tests (50,000 < 100,000 and 204,800,000 < 262,144,000), so the result is false.
        // StatFs rejects an unusable path with IllegalArgumentException, which also yields false.
        var available = false
        try {
            val path = getExternalStoragePath(ctx)
            val stat = StatFs(path)
            if( stat.blockCountLong * REQ_SPACE_PERCENT < stat.availableBlocksLong ||
                MIN_SPACE < (stat.availableBlocksLong * stat.blockSizeLong)) {
                available = true
            }
        } catch(iae: IllegalArgumentException) {
            Log.e(TAG, "hasAvailableSpace() IAE looking for available space ${iae.message}")
        }
        return available
    }
}
