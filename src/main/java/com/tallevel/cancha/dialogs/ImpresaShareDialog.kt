/*
 * Asks the user to choose between two pages, with each page number shown on its own button, and
 * reports the choice through ImpresaShareDialogListener before closing. getInstance stores both
 * page numbers in the arguments, and onCreateView reads them with restoreData and labels the
 * buttons. The click handler is attached in onResume and removed in onPause, so clicks are handled
 * only while the dialog is resumed. Cancel closes without any callback.
 */
package com.tallevel.cancha.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.DialogFragment
import com.tallevel.cancha.R

class ImpresaShareDialog : DialogFragment() {

    private var acb_left: AppCompatButton? = null
    private var acb_right: AppCompatButton? = null
    private var acb_cancel: AppCompatButton? = null

    private var pageLeft = 0
    private var pageRight = 0

    private var onImpresaShareDialogListener: ImpresaShareDialogListener? = null

    /**
     * One handler serves all three buttons, chosen by view id. With no listener set, a page button
     * still dismisses the dialog.
     */
    private val onClickListener = View.OnClickListener { v ->
        when (v.id) {
            R.id.left_photo -> {
                onImpresaShareDialogListener?.onLeftPageSelected()
                dismiss()
            }
            R.id.right_photo -> {
                onImpresaShareDialogListener?.onRightPageSelected()
                dismiss()
            }
            R.id.cancel_share -> dismiss()
        }
    }

    interface ImpresaShareDialogListener {
        fun onLeftPageSelected()
        fun onRightPageSelected()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.dialog_impresa_share, container)

        restoreData()

        acb_left = rootView.findViewById(R.id.left_photo)
        acb_right = rootView.findViewById(R.id.right_photo)
        acb_cancel = rootView.findViewById(R.id.cancel_share)

        acb_left?.text = "Página $pageLeft"
        acb_right?.text = "Página $pageRight"

        return rootView
    }

    override fun onPause() {
        super.onPause()
        // These !! rely on onCreateView having found all three buttons before the first pause or
        // resume.
        acb_left!!.setOnClickListener(null)
        acb_right!!.setOnClickListener(null)
        acb_cancel!!.setOnClickListener(null)
    }

    override fun onResume() {
        super.onResume()
        acb_left!!.setOnClickListener(onClickListener)
        acb_right!!.setOnClickListener(onClickListener)
        acb_cancel!!.setOnClickListener(onClickListener)
    }

    fun restoreData() {
        // Arguments must have been set, as getInstance does, or this throws. A missing key reads
        // as page 0.
        val args = arguments!!

        pageLeft = args.getInt(KEY_LEFT_PAGE)
        pageRight = args.getInt(KEY_RIGHT_PAGE)
    }

    /**
     * Stored only in this field, so it must be set on each instance, including one the system
     * recreates.
     */
    fun setImpresaShareDialogListener(listener: ImpresaShareDialogListener?) {
        onImpresaShareDialogListener = listener
    }

    companion object {

        private const val KEY_LEFT_PAGE = "ISD.key_left"
        private const val KEY_RIGHT_PAGE = "ISD.key_right"

        @JvmStatic
        fun getInstance(leftPage: Int, rightPage: Int) : ImpresaShareDialog{
            val dialog = ImpresaShareDialog()
            val bundle = Bundle()
            bundle.putInt(KEY_LEFT_PAGE, leftPage)
            bundle.putInt(KEY_RIGHT_PAGE, rightPage)
            dialog.arguments = bundle
            return dialog
        }
    }
}
