/*
 * Shows a list dialog of six fixed duration labels under a custom-styled title, and reports the
 * tapped choice. The caller sets a listener through setAlertDurationListener before the dialog is
 * shown. A tap passes the item's index and its label from DURATION. The listener is cleared on
 * dismiss, so a reused fragment reports nothing until a listener is set again.
 */
package com.tallevel.cancha.dialogs

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Typeface
import android.os.Bundle
import android.util.TypedValue
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.DialogFragment

import com.tallevel.cancha.R
import com.tallevel.cancha.utils.Utils

class AlertDurationDialog : DialogFragment() {
    private var mListener: AlertDurationListener? = null

    interface AlertDurationListener {
        fun OnAlertDurationSelected(pos: Int, value: String?)
    }

    fun setAlertDurationListener(mListener: AlertDurationListener?) {
        this.mListener = mListener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        /*******Applying style to dialog fragment**/
        setStyle(STYLE_NORMAL, R.style.AppTheme_Dialog)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = AlertDialog.Builder(requireActivity())
        // Ten density-independent pixels are converted to pixels and used as padding on all four
        // sides of the title.
        val pad = Utils.dpToPx(10.0, context)
        val title = TextView(context)
        title.layoutParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        )
        title.setText(R.string.title_dialog_duration)
        title.setTextColor(
            ResourcesCompat.getColor(requireContext().resources, R.color.colorAccent, null)
        )
        title.setBackgroundColor(
            ResourcesCompat.getColor(requireContext().resources, R.color.colorAccentLight, null)
        )
        title.setPadding(pad, pad, pad, pad)
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        title.setTypeface(title.typeface, Typeface.BOLD)
        dialog.setCustomTitle(title)
        // which is the position in DURATION, so tapping the third item calls back with 2 and "1
        // Mes". With no listener set, the tap only closes the dialog.
        dialog.setItems(
            DURATION
        ) { _, which ->
            if (mListener != null) mListener!!.OnAlertDurationSelected(which, DURATION[which])
        }
        return dialog.create()
    }

    override fun onDismiss(dialog: DialogInterface) {
        // Dropping the reference here keeps the dialog from calling back after it closes.
        mListener = null
        super.onDismiss(dialog)
    }

    companion object {
        const val TAG: String = "AlertDurationDialog"
        /**
         * The array order fixes both the displayed order and the index given to the listener.
         */
        val DURATION = arrayOf(D_1_DAY, D_1_WEEK, D_1_MONTH, D_2_MONTHS, D_3_MONTHS, D_1_YEAR)

        @JvmStatic
        val instance: AlertDurationDialog
            get() {
                // Each read of instance builds a new fragment with an empty argument bundle.
                val fragment = AlertDurationDialog()
                val args = Bundle()
                fragment.setArguments(args)
                return fragment
            }

        const val D_1_DAY = "1 Día"
        const val D_1_WEEK = "1 Semana"
        const val D_1_MONTH = "1 Mes"
        const val D_2_MONTHS = "2 Meses"
        const val D_3_MONTHS = "3 Meses"
        const val D_1_YEAR = "1 Año"
    }
}
