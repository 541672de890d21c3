package com.tallevel.grdroid.cierre.paywall

import android.content.Context
import androidx.annotation.IntDef
import com.tallevel.grdroid.cierre.CierreApp
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.utilerias.Utilities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class TrialMgr private constructor() {
    @IntDef(
        ACTION_REQUEST,
        ACTION_CHECK
    )
    @Retention(AnnotationRetention.SOURCE)
    annotation class TrialAction
    @IntDef(
        TRIAL_STATUS_UNDEFINED,
        TRIAL_STATUS_NONE,
        TRIAL_STATUS_OK
    )
    @Retention(AnnotationRetention.SOURCE)
    annotation class TrialStatus
    interface TrialListener {
        fun onTrialResponseReady(contentId: String?, @TrialAction trialAction: Int, @TrialStatus trialResponse: Int)
    }

    companion object {
        const val TAG: String = "TrialMgr"
        private const val SP_TRIAL = "sp_trial"
        private var sTrialMgr: TrialMgr? = null
        private const val EXP_ID = "expId"
        private const val TIMESTAMP_SUFFIX = "_timestamp"
        private const val SEPARATOR = ","
        /**
         * One day is 86,400,000 ms. The Long literal keeps the multiplication in Long.
         */
        private const val DAY_MS = (24 * 60 * 60 * 1000L)
        const val TRIAL_STATUS_NONE: Int = 0
        const val TRIAL_STATUS_OK: Int = 1
        const val TRIAL_STATUS_UNDEFINED: Int = -1
        const val ACTION_REQUEST: Int = 1
        const val ACTION_CHECK: Int = 2
        val sMapTrialCache = HashMap<String, Array<String>>()

        fun get() : TrialMgr {
            if (sTrialMgr == null) {
                sTrialMgr = TrialMgr()
            }
            return sTrialMgr as TrialMgr
        }

        // Returns trial/no trial/undefined TRIAL_STATUS.
        fun checkCoincidence(contentId: String?, arrTrialContentIds: Array<String>?): Int {
            // A null array means the list is not known yet, which gives TRIAL_STATUS_UNDEFINED
            // rather than TRIAL_STATUS_NONE.
            return if (arrTrialContentIds != null) { if (arrTrialContentIds.any { it == contentId }) TRIAL_STATUS_OK else TRIAL_STATUS_NONE} else { TRIAL_STATUS_UNDEFINED }
        }

        // Returns whether trialId is within strArrTrialContentIds
        private fun isIn(trialId: String?, strArrTrialContentIds: String?): Boolean {
            return  strArrTrialContentIds!!.split(SEPARATOR).toTypedArray().any { it == trialId }
        }
    }

    // MARK: - Data Persistence
    // Returns trial content ids
    private fun getTrialDataPref(ctx: Context, contentExp: ExpItem): String? {
        val noSuscriptor = CierreApp.getCredentials(ctx).noSubscriptor
        // The key shape is "expId" + subscriber + "_" + experience id. The timestamp key appends
        // "_timestamp" to it.
        val keyName = EXP_ID + noSuscriptor + "_" + contentExp.id
        val prefs = ctx.getSharedPreferences(SP_TRIAL, Context.MODE_PRIVATE)

        return prefs.getString(keyName,"")
    }

    // Returns trial timestamp
    private fun getTrialTimestampPref(ctx: Context, contentExp: ExpItem): Long {
        val noSuscriptor = CierreApp.getCredentials(ctx).noSubscriptor
        val keyName = EXP_ID + noSuscriptor + "_" + contentExp.id + TIMESTAMP_SUFFIX
        val prefs = ctx.getSharedPreferences(SP_TRIAL, Context.MODE_PRIVATE)

        return prefs.getLong(keyName, 0)
    }

    // Requests trial data in two scenarios:
    //  1) When existing trial data is out of date, purges it.
    //  2) When an ACTION_REQUEST is performed and there are trials left, adds contentId.
    // Returns comma-separated trial ids
    private fun requestTrialData(ctx: Context, contentExp: ExpItem, trialId: String?): String? {
        var trialDataSet: String? = null
        var trialTimestamp: Long = getTrialTimestampPref(ctx, contentExp)
        var trialData = getTrialDataPref(ctx, contentExp)
        Log.d(TAG, "requestTrialData() expId: ${contentExp.id}, timestamp: $trialTimestamp, data: $trialData")
        // Seeks trial timeout
        if (System.currentTimeMillis() - trialTimestamp > contentExp.period * DAY_MS) {
            Log.v(TAG, "requestTrialData() expId:${contentExp.id} clearing trial values")
            setTrialDataPref(ctx, contentExp, "")
            setTrialTimestampPref(ctx, contentExp, 0)
            trialData = ""
        } else {
            // Remaining days use integer division, so a partial elapsed day is not counted.
            Log.v(TAG, "requestTrialData() expId:${contentExp.id} trial data still valid, ${(contentExp.period - ((System.currentTimeMillis() - trialTimestamp) / DAY_MS))} remaining days")
        }
        // If params allow a trial contentId get stored, does it by retrieving trial data and appending contentId to it
        // in case the sku (expId) is still valid and quantity hasn't been exceeded.
        if (trialId != null && contentExp.quantity > 0) {
            // Seeks quantity limit exceeded control
            if (!Utilities.isNullorEmpty(trialData)) {
                // The stored list counts as full when its entry count reaches quantity. "a,b" with
                // quantity 2 gives 2 entries, so the existing list is returned and trialId is not
                // added.
                if (trialData!!.split(SEPARATOR).toTypedArray().size >= contentExp.quantity)  {
                    Log.w(TAG, "requestTrialData() [$trialId] trial limit reached (${contentExp.quantity})")
                    // Trial count in trialData (if any) equals contentExp.quantity, aborts requestTtrial
                    return trialData
                }
            }
            // In case trial contentId gets added, sets timestamp if when trial data is empty
            if ("" == trialData) {
                Log.v(TAG, "requestTrialData() trial data empty, setting timestamp")
                setTrialTimestampPref(ctx, contentExp, System.currentTimeMillis())
            }
            // Appends trialId
            if (!isIn(trialId, trialData)) {
                Log.i(TAG, "requestTrialData() [$trialId] adding trial")
                // No separator is added before the first id: "" becomes "123", and "123" becomes
                // "123,456".
                trialDataSet = "$trialData${if (trialData!!.isEmpty()) "" else SEPARATOR}$trialId"
                setTrialDataPref(ctx, contentExp, trialDataSet)
            } else {
                Log.i(TAG, "requestTrialData() [$trialId] already trial")
            }
        }

        // Returns the extended list when an id was added, otherwise the stored list, which is ""
        // right after a purge.
        return trialDataSet ?: trialData
    }

    // Stores trial data pertinent to the subscriber and expId
    private fun setTrialDataPref(ctx: Context, contentExp: ExpItem, trialData: String?) {
        // Updates storage
        val prefs = ctx.getSharedPreferences(SP_TRIAL, Context.MODE_PRIVATE)
        val noSuscriptor = CierreApp.getCredentials(ctx).noSubscriptor
        val keyName = EXP_ID + noSuscriptor + "_" + contentExp.id
        // commit() writes synchronously, so the read-back on the next line sees the new value.
        prefs.edit().putString(keyName, trialData).commit()
        Log.v(TAG,"SET $keyName:" + prefs.getString(keyName, ""))
    }

    // Stores trial timestamp pertinent to the subscriber and expId
    private fun setTrialTimestampPref(ctx: Context, contentExp: ExpItem, trialTimestamp: Long) {
        val prefs = ctx.getSharedPreferences(SP_TRIAL, Context.MODE_PRIVATE)
        val noSubscriptor = CierreApp.getCredentials(ctx).noSubscriptor
        val keyName = EXP_ID + noSubscriptor + "_" + contentExp.id + TIMESTAMP_SUFFIX
        prefs.edit().putLong(keyName, trialTimestamp).commit()
        Log.v(TAG, "SET ${keyName}:${prefs.getLong(keyName, 0)}")
    }

    private fun isValidId(id: String?) : Boolean {
        // "0" is rejected along with null and empty ids.
        return !Utilities.isNullorEmpty(id) && "0" != id
    }

    // MARK: - Data Control
    // Updates the trial cache and performs listener notification
    private fun requestLstTrialContent(ctx: Context, trialId: String?, contentExp: ExpItem, @TrialAction trialAction: Int, trialListener: TrialListener?) {
        CoroutineScope(Dispatchers.IO).launch {
            // Requests trial data:
            //  - While seeking for trial status (ACTION_CHECK), it performs period && quantity control.
            //  - While requesting, it also increments trialContentIds using contentId and performs quantity control.
            // One read-modify-write of the stored list at a time: on a cold cache requestTrial starts a check and a
            // request together, and the check's purge must not overwrite the id (or timestamp) the request stores.
            val arrTrialData = synchronized(TrialMgr) {
                var trialData: String? = requestTrialData(ctx, contentExp, if (ACTION_REQUEST == trialAction) trialId else null)
                // Updates cache
                val noSuscriptor = CierreApp.getCredentials(ctx)!!.noSubscriptor
                // The key includes the subscriber number, so another subscriber's cache and
                // preferences are never reused.
                val keyName = EXP_ID + noSuscriptor + "_" + contentExp.id
                // An empty list splits into one empty element. The cache then holds a non-null array,
                // so later isTrial calls return TRIAL_STATUS_NONE instead of TRIAL_STATUS_UNDEFINED.
                val arrTrialData = trialData!!.split(SEPARATOR).toTypedArray()
                sMapTrialCache[keyName] = arrTrialData
                Log.d(TAG, "requestLstTrialContent() cache updated $keyName: $trialData")
                arrTrialData
            }
            // Performs callback
            if (trialListener != null) {
                // The listener runs on an IO dispatcher thread, not on the main thread.
                trialListener.onTrialResponseReady(trialId, trialAction, checkCoincidence(trialId, arrTrialData))
            } else {
                Log.w(TAG, "requestLstTrialContent() listener not set")
            }
        }
    }

    // MARK: - Operations
    // Returns trial (coincidence found)/no trial (no coincidence) trialStatus determined by whether contentId is included in the cached trial data,
    // or TRIAL_STATUS_UNDEFINED when it can't be determined yet (an ACTION_CHECK fetch is started when uncached).
    fun isTrial(ctx: Context, trialId: String, contentExp: ExpItem, trialListener: TrialListener?): Int {
        var isTrial: Int = TRIAL_STATUS_UNDEFINED
        if (isValidId(trialId)) {
            val noSubscriptor = CierreApp.getCredentials(ctx).noSubscriptor
            val keyName = EXP_ID + noSubscriptor + "_" + contentExp.id
            // Returns trial status
            if (sMapTrialCache.contains(keyName)) {
                isTrial = checkCoincidence(trialId, sMapTrialCache[keyName])
                Log.d(TAG, "isTrial() [$trialId] keyName: $keyName, trialResponse: $isTrial")
            // Starts trial status request
            } else {
                Log.v(TAG, "isTrial() [$trialId] missing cache, fetching trial data")
                requestLstTrialContent(ctx, trialId, contentExp, ACTION_CHECK,trialListener)
            }
        } else {
            Log.w(TAG, "isTrial() can't be determined because trialId is invalid")
        }
        return isTrial
    }

    // Requests trial data. For in case it isn't trial, checks period and quantity control and adds contentId if there are trials left
    fun requestTrial(ctx: Context?, trialId: String?, contentExp: ExpItem?, trialListener: TrialListener?) {
        // Each check overwrites the previous message, so the last failing check wins. A null
        // contentExp is reported even when ctx is also null.
        var error: String? = null
        error = if (ctx == null) "Context null" else error
        error = if (!isValidId(trialId)) "ContentId invalid: $trialId" else error
        error = if (contentExp == null) "Experience null" else error
        if (error == null) {
            // Checks the cached status first; when not on trial, requests the trial.
            if (isTrial(ctx!!, trialId!!, contentExp!!, trialListener) != TRIAL_STATUS_OK) {
                requestLstTrialContent(ctx, trialId, contentExp, ACTION_REQUEST, trialListener)
            } else {
                Log.v(TAG, "requestTrial() [$trialId] already trial")
            }
        } else {
            Log.e(TAG, "requestTrial() [$trialId] can't request trial, error: $error")
        }
    }
}
