/*
 * Runs a runtime-permission request for a FragmentActivity or Fragment listener and delivers the
 * outcome through onPermissionResult. A request call stores the code and messages. If every
 * permission is already granted, it reports at once. Otherwise it shows the request dialog when a
 * request message exists and a rationale is due, and in any other case asks the system directly.
 * The host must forward its onRequestPermissionsResult here; a denial may lead to a single
 * settings dialog before results are reported. Dialog callbacks arrive through pdListener, which
 * onResume reattaches to restored dialogs, and the listener is held weakly and cleared by
 * onDestroy.
 */
package com.tallevel.grdroid.permissions

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.permissions.PermissionDialogFragment.PermissionDialogListener
import java.lang.ref.WeakReference

class PermissionHelper(permissionHelperListener: PermissionHelperListener) {
    /**
     * Held weakly so the helper does not keep its host alive. Once the reference is cleared,
     * notifyResults drops results silently and requestPermissions falls back to ActivityCompat.
     */
    private val wrPermissionHelperListener: WeakReference<PermissionHelperListener>
    private val pdListener: PermissionDialogListener
    private var mSettingsMsg: String? = null
    private var mRequestMsg: String? = null
    /**
     * onRequestPermissionsResult handles only results whose code matches this value.
     */
    private var mRequestCode = 0
    /**
     * True once the request dialog has been shown for the current request. showSettingsDialog then
     * skips the settings dialog and reports results directly.
     */
    private var mDialogShown = false

    init {
        // A listener of the wrong type is only logged; construction still completes.
        if (permissionHelperListener !is FragmentActivity
            && permissionHelperListener !is Fragment) {
            Log.e(
                TAG,
                "Listener must be either FragmentActivity or Fragment"
            )
        }
        wrPermissionHelperListener = WeakReference(permissionHelperListener)
        pdListener = object : PermissionDialogListener {
            override fun onAccepted(
                tag: String?,
                arrPermissions: Array<String>?,
                activity: FragmentActivity?
            ) {
                // Accepting the request dialog starts the system request. Accepting the settings
                // dialog opens this app's details screen in system settings, and no result is
                // reported until that dialog is dismissed.
                if (TAG_PERMISSION_DIALOG_REQUEST == tag) {
                    requestPermissions(activity, arrPermissions)
                } else if (TAG_PERMISSION_DIALOG_SETTINGS == tag && activity != null) {
                    val intent = Intent()
                    intent.action = "android.settings.APPLICATION_DETAILS_SETTINGS"
                    val uri = Uri.fromParts("package", activity.packageName, null)
                    intent.data = uri
                    activity.startActivity(intent)
                }
            }

            override fun onCanceled(
                tag: String?,
                arrPermissions: Array<String>?,
                activity: FragmentActivity?
            ) {
                if (TAG_PERMISSION_DIALOG_REQUEST == tag) {
                    // The current grant state is re-read here, because the system request was
                    // never made.
                    showSettingsDialog(activity, arrPermissions, getPermissionResults(activity, arrPermissions))
                } else if (TAG_PERMISSION_DIALOG_SETTINGS == tag) {
                    // Results are re-read on dismissal, so changes the user made in system
                    // settings are included.
                    notifyResults(arrPermissions, getPermissionResults(activity, arrPermissions))
                }
            }
        }
    }

    /**
     * Null or an empty array counts as not granted.
     */
    private fun allPermissionsGranted(arrResults: IntArray?): Boolean {
        if (arrResults == null || arrResults.isEmpty()) return false
        var numGranted = 0
        for (res in arrResults) {
            if (res == PackageManager.PERMISSION_GRANTED) numGranted++
        }
        return numGranted == arrResults.size
    }

    private fun checkPermissions(
        activity: FragmentActivity,
        arrPermissions: Array<String>,
        requestMsg: String?,
        settingsMsg: String,
        requestCode: Int
    ) {
        // Each call overwrites the stored state, so only the most recent request is tracked at a
        // time.
        mDialogShown = false
        mRequestCode = requestCode
        mRequestMsg = requestMsg
        mSettingsMsg = settingsMsg
        val arrResults = getPermissionResults(activity, arrPermissions)
        if (allPermissionsGranted(arrResults)) {
            notifyResults(arrPermissions, arrResults)
        } else {
            showDescriptionDialog(activity, arrPermissions)
        }
    }

    private fun getPermissionResults(
        activity: FragmentActivity?,
        arrPermissions: Array<String>?
    ): IntArray {
        // Both arguments must be non-null; the !! operators throw NullPointerException otherwise.
        val arrResults = IntArray(arrPermissions!!.size)
        val len = arrPermissions.size
        for (i in 0 until len) {
            arrResults[i] = ContextCompat.checkSelfPermission(activity!!, arrPermissions[i])
        }
        return arrResults
    }

    private fun notifyResults(arrPermissions: Array<String>?, arrResults: IntArray) {
        val permissionHelperListener = wrPermissionHelperListener.get()
        permissionHelperListener?.onPermissionResult(
            mRequestCode,
            allPermissionsGranted(arrResults),
            arrPermissions,
            arrResults
        )
    }

    private fun requestPermissions(activity: Activity?, arrPermissions: Array<String>?) {
        val wr = wrPermissionHelperListener.get()
        if (wr != null && wr is Fragment) {
            // Requesting through the Fragment routes the result to the fragment's own
            // onRequestPermissionsResult instead of the activity's.
            wr.requestPermissions(arrPermissions!!, mRequestCode)
        } else {
            ActivityCompat.requestPermissions(activity!!, arrPermissions!!, mRequestCode)
        }
    }

    private fun showDescriptionDialog(activity: FragmentActivity, arrPermissions: Array<String>) {
        // Counts the permissions for which the system advises showing a rationale. Example: with
        // two permissions and one rationale due, the count is 1, so the dialog appears if a
        // request message is set.
        var numDeniedBefore = 0
        for (permission in arrPermissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                numDeniedBefore++
            }
        }
        if (mRequestMsg != null && numDeniedBefore > 0) {
            PermissionDialogFragment.showRequest(activity, mRequestMsg!!, arrPermissions, pdListener)
            mDialogShown = true
            // Clearing the message limits the request dialog to one showing per request call.
            mRequestMsg = null
        } else {
            requestPermissions(activity, arrPermissions)
        }
    }

    private fun showSettingsDialog(
        activity: FragmentActivity?,
        arrPermissions: Array<String>?,
        arrResults: IntArray
    ) {
        // The settings dialog is offered only when a settings message remains, something is still
        // denied, and no request dialog appeared in this flow. Clearing mSettingsMsg afterwards
        // limits it to one showing.
        if (mSettingsMsg != null && !allPermissionsGranted(arrResults) && !mDialogShown) {
            PermissionDialogFragment.showSettings(activity!!, mSettingsMsg!!, arrPermissions!!, pdListener)
            mSettingsMsg = null
        } else {
            notifyResults(arrPermissions, arrResults)
        }
    }

    fun onDestroy() {
        wrPermissionHelperListener.clear()
    }

    /**
     * Returns true only when requestCode matches the stored code. An empty grantResults counts as
     * not granted, so it can lead to the settings dialog.
     */
    fun onRequestPermissionsResult(
        activity: FragmentActivity?,
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ): Boolean {
        var handled = false
        if (requestCode == mRequestCode) {
            handled = true
            showSettingsDialog(activity, permissions, grantResults)
        }
        return handled
    }

    /**
     * Should be called after re-creation so that restored dialogs, found by their mode tags,
     * report back to this helper again.
     */
    fun onResume(a: FragmentActivity) {
        val fm = a.supportFragmentManager
        var df: Fragment? = fm.findFragmentByTag(TAG_PERMISSION_DIALOG_REQUEST)
        if (df != null && df is PermissionDialogFragment) {
            df.setPermissionDialogListener(pdListener)
        }
        df = fm.findFragmentByTag(TAG_PERMISSION_DIALOG_SETTINGS)
        if (df != null && df is PermissionDialogFragment) {
            df.setPermissionDialogListener(pdListener)
        }
    }

    fun request(
        activity: FragmentActivity,
        arrPermissions: Array<String>,
        requestCode: Int,
        requestMsg: String?,
        settingsMsg: String
    ) {
        checkPermissions(activity, arrPermissions, requestMsg, settingsMsg, requestCode)
    }

    fun request(
        activity: FragmentActivity,
        permission: String,
        requestCode: Int,
        requestMsg: String?,
        settingsMsg: String
    ) {
        // Wraps the single permission so it follows the same path as the array form.
        val arrPermissions = arrayOf(permission)
        checkPermissions(activity, arrPermissions, requestMsg, settingsMsg, requestCode)
    }

    interface PermissionHelperListener {
        fun onPermissionResult(
            requestCode: Int,
            allPermissionsGranted: Boolean,
            arrPermissions: Array<String>?,
            arrResults: IntArray
        )
    }

    companion object {
        const val TAG_PERMISSION_DIALOG_REQUEST = "pdRequest"
        const val TAG_PERMISSION_DIALOG_SETTINGS = "pdSettings"
        private const val TAG = "PermissionHelper"
    }
}
