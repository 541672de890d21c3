/*
 * Shows a dialog without a title, holding apply and cancel buttons. Each button calls the matching
 * method on the registered listener, if any, and then dismisses the dialog. The listener lives
 * only in a field set through setMiCarpetaDialogListener, so a recreated dialog has none and its
 * buttons just dismiss.
 */
package com.tallevel.cancha.dialogs

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import androidx.fragment.app.DialogFragment
import com.tallevel.cancha.R

/**
 * Dialogo de la sección "Mi carpeta" con las opciones de aplicar y cancelar.
 */

class MiCarpetaDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return super.onCreateDialog(savedInstanceState).apply {
            // The title feature is requested on the newly built dialog before any content is set.
            window?.requestFeature(Window.FEATURE_NO_TITLE)
        }
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // With a null container this returns the layout root unattached; a non-null container
        // would receive the layout as a child.
        val view: View = inflater.inflate(R.layout.dialog_micarpeta, container)

        val btnApply: Button = view.findViewById(R.id.btn_apply)
        btnApply.setOnClickListener {
            listener?.onApply()
            dismiss()
        }

        val btnCancel: Button = view.findViewById(R.id.btn_cancel)
        btnCancel.setOnClickListener {
            listener?.onCancel()
            dismiss()
        }
        return view
    }

    private var listener: MiCarpetaDialogListener? = null

    fun setMiCarpetaDialogListener(listener: MiCarpetaDialogListener?) {
        this.listener = listener
    }

    /**
     * Both callbacks run before dismiss, while the dialog is still showing.
     */
    interface MiCarpetaDialogListener {
        fun onApply()
        fun onCancel()
    }
}
