/*
 * Shows a one-button permission dialog in one of two modes, chosen by a tag string: request mode,
 * whose button reads "Ok", and settings mode. The companion's showRequest and showSettings create
 * the fragment, attach the listener and store the tag, message and permissions in its arguments,
 * and onCreateDialog reads them back to build the view. Pressing the button reports onAccepted,
 * and only in request mode does it also mark the dialog handled and dismiss it, so onDismiss then
 * skips onCanceled. Any other dismissal reports onCanceled. The listener lives in a plain field
 * rather than in the arguments, so a re-created dialog has none until setPermissionDialogListener
 * is called again.
 */
package com.tallevel.grdroid.permissions

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.tallevel.grdroid.R
import com.tallevel.grdroid.permissions.PermissionHelper.Companion.TAG_PERMISSION_DIALOG_REQUEST
import com.tallevel.grdroid.permissions.PermissionHelper.Companion.TAG_PERMISSION_DIALOG_SETTINGS

class PermissionDialogFragment : DialogFragment() {
    interface PermissionDialogListener {
        fun onAccepted(tag: String?, arrPermissions: Array<String>?, activity: FragmentActivity?)
        fun onCanceled(tag: String?, arrPermissions: Array<String>?, activity: FragmentActivity?)
    }

    private var dialogTag: String? = null
    private var permissionDialogListener: PermissionDialogListener? = null
    private var arrPermissions: Array<String>? = null
    private var message: String? = null
    /**
     * Set only by the request-mode button, so that the dismissal it triggers is not also reported
     * as a cancel.
     */
    private var handled = false

    private val ocListener = View.OnClickListener {
        if (permissionDialogListener != null) {
            permissionDialogListener!!.onAccepted(dialogTag, arrPermissions, activity)
        }
        // In settings mode the dialog stays open after onAccepted, and its later dismissal still
        // reports onCanceled because handled stays false.
        if (TAG_PERMISSION_DIALOG_REQUEST == dialogTag) {
            handled = true
            dismiss()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The arguments survive fragment re-creation while the fields do not, so every value is
        // read from them here.
        val bundle = arguments
        if (bundle != null) {
            dialogTag = bundle.getString(KEY_TAG)
            message = bundle.getString(KEY_MSG)
            arrPermissions = bundle.getStringArray(KEY_ARR_PERMISSIONS)
        }
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_fragment_permission, null)
        val txtMessage = view.findViewById<TextView>(R.id.txt_message)
        txtMessage.text = message
        val btnAction = view.findViewById<Button>(R.id.btn_action)
        // The dialog tag alone selects the label; any tag other than the request tag gets the
        // settings label.
        btnAction.text = if (TAG_PERMISSION_DIALOG_REQUEST == dialogTag) BTN_OK else BTN_SETTINGS
        btnAction.setOnClickListener(ocListener)
        val builder = AlertDialog.Builder(
            requireContext(),
            R.style.Theme_AppCompat_Light_Dialog
        )
        builder.setTitle("Example News")
            .setIcon(R.mipmap.ic_launcher)
            .setView(view)
        return builder.create()
    }

    /**
     * Runs for every dismissal, including back press and outside touch, so it acts as the cancel
     * path for both modes.
     */
    override fun onDismiss(dialog: DialogInterface) {
        if (!handled && permissionDialogListener != null) {
            permissionDialogListener!!.onCanceled(dialogTag, arrPermissions, activity)
        }
        super.onDismiss(dialog)
    }

    /**
     * Must be called again after re-creation, or button presses and dismissals are reported to no
     * one.
     */
    fun setPermissionDialogListener(permissionDialogListener: PermissionDialogListener?) {
        this.permissionDialogListener = permissionDialogListener
    }

    companion object {
        private const val TAG = "PermissionDialogFragment"
        private const val KEY_ARR_PERMISSIONS = "arrPermissions"
        private const val KEY_TAG = "tag"
        private const val KEY_MSG = "msg"
        private const val BTN_OK = "Ok"
        private const val BTN_SETTINGS = "Ir a Configuraciones"

        @JvmStatic
        fun showRequest(
            activity: FragmentActivity,
            descriptionMsg: String,
            arrPermissions: Array<String>,
            permissionDialogListener: PermissionDialogListener
        ) {
            showDialog(
                activity,
                TAG_PERMISSION_DIALOG_REQUEST,
                descriptionMsg,
                arrPermissions,
                permissionDialogListener
            )
        }

        @JvmStatic
        fun showSettings(
            activity: FragmentActivity,
            settingsMsg: String,
            arrPermissions: Array<String>,
            permissionDialogListener: PermissionDialogListener
        ) {
            showDialog(
                activity,
                TAG_PERMISSION_DIALOG_SETTINGS,
                settingsMsg,
                arrPermissions,
                permissionDialogListener
            )
        }

        private fun showDialog(
            activity: FragmentActivity,
            tag: String,
            message: String,
            arrPermissions: Array<String>,
            permissionDialogListener: PermissionDialogListener?
        ) {
            val pd = PermissionDialogFragment()
            pd.setPermissionDialogListener(permissionDialogListener)
            val args = Bundle()
            args.putString(KEY_TAG, tag)
            args.putString(KEY_MSG, message)
            args.putStringArray(KEY_ARR_PERMISSIONS, arrPermissions)
            pd.arguments = args
            // The mode tag doubles as the fragment tag, which lets PermissionHelper.onResume find
            // a restored dialog and reattach its listener.
            pd.show(activity.supportFragmentManager, tag)
        }
    }
}
