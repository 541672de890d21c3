/*
 * Lets the user pick a text size from 10 to 25 dp in half-dp steps and previews it on a sample
 * text. onCreateView loads the saved size from Prefs, draws it through updateFontSize and places
 * it on a seek bar. Each seek-bar move sends a new size back into updateFontSize, which stores it
 * in currentFontSize. Apply writes currentFontSize to Prefs and passes it to the listener, while
 * cancel only closes. The listener is dropped on dismiss.
 */
package com.tallevel.cancha.dialogs

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.fragment.app.DialogFragment
import com.tallevel.cancha.R
import com.tallevel.cancha.utils.Prefs
import com.tallevel.grdroid.utilerias.Utilities

class FontSizeDialog : DialogFragment() {

    /**
     * Optional preview text, set only by restoreData from the arguments.
     */
    private var sampleText: String? = null
    /**
     * Size last shown in the preview, in dp. This is the value Apply saves and reports.
     */
    private var currentFontSize = 0f
    private var listener: OnFontChangeListener? = null

    fun interface OnFontChangeListener {
        fun OnFontChange(sizeInDp: Float)
    }

    /**
     * The listener lives only in this field, so it is lost on dismiss and is null in an instance
     * the system recreates. Callers must set it on each instance they show.
     */
    fun setOnFontChangeListener(mListener: OnFontChangeListener?) {
        listener = mListener
    }

    /**
     * b is the arguments bundle passed by onCreateView, so the text is read only when arguments
     * exist. A missing key leaves sampleText null.
     */
    private fun restoreData(b: Bundle?) {
        if (b != null && arguments != null) {
            sampleText = requireArguments().getString(KEY_SAMPLE_TEXT)
        }
    }

    /**
     * Update the example text size
     * @param rootView
     * @param fontSize result from seekbar progress
     */
    private fun updateFontSize(rootView: View?, fontSize: Float) {
        currentFontSize = fontSize
        val fontSizeTextView = rootView?.findViewById<TextView>(R.id.txt_font_size)
        fontSizeTextView?.text = "$currentFontSize dp"
        val exampleText = rootView?.findViewById<TextView>(R.id.txt_example)
        exampleText?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, currentFontSize)

        // Update max lines for text. The min "currentFontSize" is "MIN_SIZE" and the max "currentFontSize" is "MAX_SIZE"
        // so the max lines resultant for example text is 6 and minimum lines is 2
        exampleText?.setMaxLines((-4.0 * currentFontSize / (MAX_SIZE - MIN_SIZE) + 8.67).toInt())
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        if (dialog.window != null) {
            // The title bar is turned off here, before DialogFragment attaches the content view,
            // because requestFeature fails once content has been set.
            dialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        }
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.dialog_font_size, container)
        restoreData(arguments)
        val exampleText = view.findViewById<TextView>(R.id.txt_example)
        // Only night mode overrides the colors. Otherwise the layout's own background and text
        // color stay.
        if (Prefs.getNightMode(requireActivity())) {
            val backgroundColor = resources.getColor(R.color.bkg_frag_dark)
            val textColor = resources.getColor(R.color.txt_secondary_light)
            view.setBackgroundColor(backgroundColor)
            exampleText.setTextColor(textColor)
        }
        currentFontSize = Prefs.getFontSize(requireContext())
        // Draws the saved size before the seek bar is set up, so the label and preview are right
        // from the start.
        updateFontSize(view, currentFontSize)
        val sb = view.findViewById<AppCompatSeekBar>(R.id.seekbar_font_size)
        sb.setMax(STEPS)
        // Converts size to progress: 14.5 dp gives (14.5 - 10) / 0.5 = 9, and a size off the
        // half-dp grid is truncated down. This runs before the listener is attached, so it does
        // not call updateFontSize.
        sb.setProgress(((currentFontSize - MIN_SIZE) / STEP_SIZE).toInt())
        sb.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {

            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // The fragment's view is null until onCreateView returns and after the view is
                // destroyed, so changes outside that window are ignored.
                if (this@FontSizeDialog.view != null) {
                    // Converts progress to size: progress 9 gives 10 + 9 * 0.5 = 14.5 dp, and the
                    // ends 0 and 30 map to 10 and 25 dp.
                    updateFontSize(this@FontSizeDialog.view, (MIN_SIZE + progress * STEP_SIZE).toFloat())
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
        // The layout's own example text stays unless Utilities.isNullorEmpty reports false for
        // sampleText.
        if (!Utilities.isNullorEmpty(sampleText)) {
            exampleText.text = sampleText
        }
        view.findViewById<Button>(R.id.btn_cancel).setOnClickListener { dismiss() }
        view.findViewById<Button>(R.id.btn_apply).setOnClickListener {
            // Saved first, so Prefs already holds the new size when the listener runs.
            Prefs.setFontSize(requireContext(), currentFontSize)
            if (listener != null) {
                listener!!.OnFontChange(currentFontSize)
            }
            dismiss()
        }
        return view
    }

    override fun onDismiss(dialog: DialogInterface) {
        // Cleared so the dialog keeps no reference to the caller after closing.
        listener = null
        super.onDismiss(dialog)
    }

    companion object {

        /**
         * JvmField exposes TAG as a plain static field for Java callers.
         */
        @JvmField
        val TAG = FontSizeDialog::class.java.simpleName
        private const val MIN_SIZE = 10
        private const val MAX_SIZE = 25
        /**
         * 30 steps of STEP_SIZE 0.5 span exactly MAX_SIZE - MIN_SIZE = 15 dp.
         */
        private const val STEPS = 30
        private const val STEP_SIZE = 0.5
        private const val KEY_SAMPLE_TEXT = "sampleText"
        /**
         * Passes the sample text through the arguments bundle, which the fragment keeps across
         * recreation. A null text leaves the layout's default in place.
         */
        fun getInstance(sampleText: String?): FontSizeDialog {
            val dialog = FontSizeDialog()
            val bundle = Bundle()
            bundle.putString(KEY_SAMPLE_TEXT, sampleText)
            dialog.arguments = bundle
            return dialog
        }
    }
}
