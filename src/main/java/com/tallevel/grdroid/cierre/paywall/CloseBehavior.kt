/*
 * Configuration object describing when content stays open: created by build with a close mode,
 * then set up by contentExperience, sectionExperience or moduleExperience, whichever ran last
 * deciding expType. isOpenByBehavior evaluates that choice against experiences from AppExpMgr,
 * consulting TrialMgr for content on trial. The companion holds the shared sTargetTrialContentId
 * and requestTrial, which CierreFragment.checkCierre uses to start a trial once.
 */
package com.tallevel.grdroid.cierre.paywall

import android.content.Context
import com.tallevel.grdroid.cierre.CierreApp
import com.tallevel.grdroid.log.Log

class CloseBehavior private constructor() {

    companion object {
        /**
         * An experience whose quantity and period both equal EXP_CLOSED is closed, both EXP_OPEN
         * always open; positive values mean a trial.
         */
        private const val EXP_CLOSED = 0
        private const val EXP_OPEN = -1
        private const val TAG = "CloseBehavior"
        // <editor-fold defaultstate="collapsed" desc="Trial">
        @JvmField
        var sTargetTrialContentId: String? = ""
        // </editor-fold>
        @JvmStatic
        fun isRegistered(ctx: Context?): Boolean {
            return CierreApp.getCredentials(ctx).userType == 3
        }

        @JvmStatic
        fun build(closeMode: Int): CloseBehavior {
            val closeBehavior = CloseBehavior()
            closeBehavior.closeMode = closeMode
            return closeBehavior
        }

        @JvmStatic
        fun requestTrial(
            ctx: Context?,
            expContentId: String?,
            trialContentId: String?,
            trialListener: TrialMgr.TrialListener?
        ) {
            // Experience type 1: content
            AppExpMgr.get()?.getExperience(1, expContentId)?.let {
                if (it.period > 0 && it.quantity > 0) {
                    Log.d(TAG, "requestTrial() Allowed by experience, requesting...")
                    TrialMgr.get()?.requestTrial(ctx, trialContentId, it, trialListener)
                } else Log.d(
                    TAG,
                    "requestTrial() Denied by experience, invalid period:${it.period} or quantity:${it.quantity}"
                )
            } ?: Log.d(TAG, "requestTrial() Denied: experience not found for: $expContentId")
        }
    }

    // <editor-fold defaultstate="collapsed" desc="Close Mode">
    var closeMode = 0
        private set

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Content experiment">
    private var expType = 0
    var expContentId: String? = null
        private set
    /**
     * When true, the content experience is open regardless of trial state.
     */
    private var shouldShowContent = false
    var trialContentId: String? = null
        private set
    var trialListener: TrialMgr.TrialListener? = null
        private set
    var contentId: String? = null
        private set

    fun contentExperience(
        shouldOpenContent: Boolean,
        contentType: String?,
        contentId: String?,
        trialListener: TrialMgr.TrialListener?
    ): CloseBehavior {
        expType = 1
        this.shouldShowContent = shouldOpenContent
        // contentType becomes the experience lookup key and contentId the trial id, not the
        // contentId field used in broadcasts.
        this.expContentId = contentType
        this.trialContentId = contentId
        this.trialListener = trialListener
        return this
    }

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Activity Notify">
    var activityTag: String? = null
        private set

    fun enableFragmentNotifications(activityTag: String?): CloseBehavior {
        this.activityTag = activityTag
        return this
    }

    /**
     * Unlike enableFragmentNotifications, also sets the contentId sent with
     * "contentStatusUpdated".
     */
    fun notifyActivity(activityTag: String?, contentId: String?): CloseBehavior {
        this.activityTag = activityTag
        this.contentId = contentId
        return this
    }

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Section experiment">
    private var openByDefault = false
    fun sectionExperience(sectionId: String?, openByDefault: Boolean): CloseBehavior {
        expType = 2
        expContentId = sectionId
        this.openByDefault = openByDefault
        return this
    }

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Module experiment">

    fun moduleExperience(moduleId: String?, openByDefault: Boolean): CloseBehavior {
        expType = 3
        expContentId = moduleId
        this.openByDefault = openByDefault
        return this
    }

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Helper functions to evaluate trial">

    private fun isOpenByExperience(exp: ExpItem): Boolean {
        return exp.quantity == EXP_OPEN && exp.period == EXP_OPEN
    }

    private fun isClosedByExperience(exp: ExpItem): Boolean {
        return exp.quantity == EXP_CLOSED && exp.period == EXP_CLOSED
    }

    private fun isTrialContent(ctx: Context, expContentId: String?, trialContentId: String?, trialListener: TrialMgr.TrialListener?): Boolean {
        // Starts at -1 so unmatched cases fail: 3/7 asks TrialMgr, -1/-1 opens, 0/0 closes, and
        // 0/-1 stays -1 and returns false.
        var trial: Int? = -1
        AppExpMgr.get()?.getExperience(1, expContentId!!)?.let { exp ->
            when {
                // User on trial
                exp.quantity > 0 && exp.period > 0 -> {
                    TrialMgr.get()?.isTrial(ctx, trialContentId!!, exp, trialListener)?.let { trial = it }
                }
                // Open "always", no experiment
                isOpenByExperience(exp) -> {
                    trial = 1
                    Log.d(TAG, "isTrialContent() True: allowed by experience -1,-1")
                }
                // Denied by experiment
                isClosedByExperience(exp) -> {
                    trial = 0
                    Log.d(TAG, "isTrialContent() False: denied by experience 0,0")
                }
            }
        } ?: Log.d(TAG, "isTrialContent() False: can't determine trial, experience not found")
        return trial == 1
    }

    fun isOpenByBehavior(ctx: Context, trialListener: TrialMgr.TrialListener?): Boolean {
        var out = false
        // expType 0, when no experience was configured, returns false.
        when (expType) {
            // Content experience
            1 -> {
                out = shouldShowContent || isTrialContent(ctx, expContentId, trialContentId, trialListener)
                Log.d(TAG, "isOpenByBehavior() ContentExperience shouldShowContent:$shouldShowContent, open:$out")
            }
            // Section experience
            2 -> {
                val exp = AppExpMgr.get()?.getExperience(2, expContentId)
                // A missing experience falls back to openByDefault; a found one opens only at
                // -1/-1, so trial values count as closed here.
                out = exp?.let { isOpenByExperience(it) } ?: openByDefault
                Log.d(TAG, "isOpenByBehavior() SectionExperience open:$out${if(exp == null) " (Default)" else " (Experience)"}")
            }
            // Module experience
            3 -> {
                val exp = AppExpMgr.get()?.getExperience(3, expContentId)
                out = exp?.let { isOpenByExperience(it) } ?: openByDefault
                Log.d(TAG, "isOpenByBehavior() ModuleExperience open:$out${if(exp == null) " (Default)" else " (Experience)"}$out")
            }
        }
        return out
    }
    // </editor-fold>
}
