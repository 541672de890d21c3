package com.tallevel.grdroid.log

import android.content.Context

import kotlin.jvm.JvmStatic

/**
 * Helper class para llamadas de log.
 */
object Log {
    private const val LOG = "GRLog"
    private const val NO_MSG = "GRDroid: exception message not defined."
    /**
     * Both flags are compile-time constants, so each branch they guard is fixed at build time and
     * changing one needs a rebuild.
     */
    private const val showLOG: Boolean = true
    private const val saveLOG: Boolean = false
    /**
     * Send a DEBUG log message.
     *
     * @param tag Used to identify the source of a log message.
     * @param string Message to be printed in LOG.
     */
    @JvmStatic
    fun d(tag: String?, string: String?) {
        if (showLOG) {
            // A null message is replaced by NO_MSG instead of being passed on to android.util.Log.
            if (string == null) {
                android.util.Log.d(tag, NO_MSG)
            } else {
                android.util.Log.d(tag, string)
            }
        }
    }

    /**
     * Send a ERROR log message.
     *
     * @param tag Used to identify the source of a log message.
     * @param string Message to be printed in LOG.
     */
    @JvmStatic
    fun e(tag: String?, string: String?) {
        if (showLOG) {
            if (string == null) {
                android.util.Log.e(tag, NO_MSG)
            } else {
                android.util.Log.e(tag, string)
            }
        }
    }
    /**
     * Send a GRLOG log message. Only active when saveLOG is enabled.
     *
     * @param mContext Used to identify the source of a log message.
     * @param message Message to be saved.
     */
    @JvmStatic
    fun GRLog(mContext: Context, message: String) {
        // saveLOG is false, so this never reaches saveLog and the message is dropped.
        if (saveLOG) {
            saveLog(mContext, message)
        }
    }

    /**
     * Send a INFO log message.
     *
     * @param tag Used to identify the source of a log message.
     * @param string Message to be printed in LOG.
     */
    @JvmStatic
    fun i(tag: String?, string: String?) {
        if (showLOG) {
            if (string == null) {
                android.util.Log.i(tag, NO_MSG)
            } else {
                android.util.Log.i(tag, string)
            }
        }
    }

    /**
     * Send a ERROR log message.
     *
     * @param tag Used to identify the source of a log message.
     * @param string Message to be printed in LOG.
     */
    @JvmStatic
    fun joc(tag: String?, string: String?) {
        // Gives the same output as e(). e() checks showLOG again, so this outer check only repeats
        // it.
        if (showLOG) {
            e(tag, string)
        }
    }

    /**
     * Saving the log is disabled; only reports that state.
     *
     * @param content Message to be printed in LOG.
     */
    private fun saveLog(mContext: Context?, content: String?) {
        // Only writes the current saveLOG value at INFO under the GRLog tag. mContext and content
        // are not used.
        if (showLOG) {
            i(LOG, "saveLOG is $saveLOG")
        }
    }

    /**
     * Send a VERBOSE log message.
     *
     * @param tag Used to identify the source of a log message.
     * @param string Message to be printed in LOG.
     */
    @JvmStatic
    fun v(tag: String?, string: String?) {
        if (showLOG) {
            if (string == null) {
                android.util.Log.v(tag, NO_MSG)
            } else {
                android.util.Log.v(tag, string)
            }
        }
    }

    /**
     * Send a WARN log message.
     *
     * @param tag Used to identify the source of a log message.
     * @param string Message to be printed in LOG.
     */
    @JvmStatic
    fun w(tag: String?, string: String?) {
        if (showLOG) {
            if (string == null) {
                android.util.Log.w(tag, NO_MSG)
            } else {
                android.util.Log.w(tag, string)
            }
        }
    }


}
