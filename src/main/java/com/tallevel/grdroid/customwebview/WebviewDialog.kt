/*
 * Hosts a WebView in a dialog fragment that loads a given address with extra parameters appended,
 * and can size itself from query values in that address. newInstance stores the address in the
 * arguments. onViewCreated builds mUrl, configures the WebView and loads it, and onStart, which
 * runs after that, reads widthModal and heightModal from mUrl. The back key steps through the
 * WebView history before it closes the dialog. WebviewDialogClient switches the progress bar and
 * sends marked addresses to an outside app.
 */
package com.tallevel.grdroid.customwebview

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.net.UrlQuerySanitizer
import android.os.Bundle
import android.provider.Browser
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.Window
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar

import androidx.fragment.app.DialogFragment

import com.tallevel.grdroid.R
import com.tallevel.grdroid.cierre.CierreApp
import com.tallevel.grdroid.utilerias.Utilities

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

class WebviewDialog : DialogFragment(), DialogInterface.OnKeyListener {

    companion object {
        @JvmField
        val TAG: String = WebviewDialog::class.java.simpleName

        private const val KEY_URL = "url"
        private const val PARAM_DIALOG_WIDTH = "widthModal"
        private const val PARAM_DIALOG_HEIGHT = "heightModal"

        @JvmStatic
        fun newInstance(url: String?): WebviewDialog {
            val dialog = WebviewDialog()
            val args = Bundle().apply {
                putString(KEY_URL, url)
            }
            dialog.arguments = args
            return dialog
        }
    }

    private var mWebview: WebView? = null
    private var mProgress: ProgressBar? = null
    private var mUrl: String? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The no-title feature must be requested before the dialog's content is added, so this
        // comes ahead of inflation.
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        val view = inflater.inflate(R.layout.webview_dialog, container, false)
        mWebview = view.findViewById(R.id.webview)
        mProgress = view.findViewById(R.id.progress)
        return view
    }

    override fun onKey(dialogInterface: DialogInterface, keyCode: Int, keyEvent: KeyEvent): Boolean {
        // While there is history, back is consumed on both press and release so the dialog is not
        // cancelled, and it navigates only on release so one press goes back one page; with no
        // history, returning false lets the cancelable dialog close.
        if (KeyEvent.KEYCODE_BACK == keyCode && mWebview != null && mWebview!!.canGoBack()) {
            if (keyEvent.action == KeyEvent.ACTION_UP) {
                mWebview!!.goBack()
            }
            return true
        }
        return false
    }

    override fun onStart() {
        super.onStart()

        val decor = dialog?.window?.decorView
        val sanitizer = UrlQuerySanitizer(mUrl)

        // Both parameters must be present and pass Utilities.isNumeric; otherwise the window keeps
        // the size from its layout.
        if (sanitizer.hasParameter(PARAM_DIALOG_WIDTH) && sanitizer.hasParameter(PARAM_DIALOG_HEIGHT)) {
            val w = sanitizer.getValue(PARAM_DIALOG_WIDTH)
            val h = sanitizer.getValue(PARAM_DIALOG_HEIGHT)

            if (Utilities.isNumeric(w) && Utilities.isNumeric(h)) {
                val width = w.toInt()
                val height = h.toInt()

                decor?.apply {
                    // Sizing waits for the decor view's first global layout, and then the listener
                    // removes itself so it runs only once.
                    viewTreeObserver?.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                        override fun onGlobalLayout() {
                            // Values are treated as dp: widthModal=300 at density 2.0 gives a
                            // window 600 px wide.
                            val scale = activity?.resources?.displayMetrics?.density ?: 0f
                            dialog?.window?.setLayout((width * scale).toInt(), (height * scale).toInt())
                            
                            // A colour of 0 is fully transparent, so the transparent window
                            // background shows through.
                            mWebview?.setBackgroundColor(0)
                            mWebview?.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
                            this@apply.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        }
                    })
                }
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog?.setCancelable(true)
        dialog?.setOnKeyListener(this)

        // Get url passed in as argument
        val newUrl = requireArguments().getString(KEY_URL, "")
        // If the argument is missing, the empty default leaves mUrl as just the appended
        // parameters.
        mUrl = "$newUrl${CierreApp.getWebViewParams(requireActivity(), true)}"

        val settings = mWebview?.settings
        mWebview?.webChromeClient = WebChromeClient()
        mWebview?.webViewClient = WebviewDialogClient()

        // webview settings
        settings?.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            setSupportZoom(true)
            builtInZoomControls = true

            javaScriptCanOpenWindowsAutomatically = true
            loadWithOverviewMode = true
            useWideViewPort = true
            // LOAD_NO_CACHE sends every load to the network, and the user agent is replaced
            // outright rather than extended.
            cacheMode = WebSettings.LOAD_NO_CACHE
            userAgentString = "AndroidWebView"
        }

        mWebview?.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        mWebview?.loadUrl(mUrl!!)
    }

    /**
     * Web view client
     */
    inner class WebviewDialogClient : WebViewClient() {
        /**
         * A marker that, found anywhere in a requested resource address in any letter case, sends
         * that address out of the dialog.
         */
        val OPEN_BROWSER = "#browseoutapp"

        override fun onLoadResource(view: WebView, url: String) {
            val lowerCaseUrl = url.lowercase(Utilities.LOCALE_MX)

            if (lowerCaseUrl.contains(OPEN_BROWSER)) {
                // Loading stops and the dialog closes before the intent starts; the intent carries
                // the original address, not the lowercased one, and EXTRA_APPLICATION_ID tags it
                // with this app's package so a browser can reuse one window for it.
                view.stopLoading()
                val packageName: String?
                val context = activity?.applicationContext
                packageName = context?.packageName

                dismiss()

                startActivity(Intent(Intent.ACTION_VIEW)
                    .setData(Uri.parse(url))
                    .putExtra(Browser.EXTRA_APPLICATION_ID, packageName))
            }
            super.onLoadResource(view, url)
        }

        override fun onPageFinished(view: WebView, url: String) {
            // Each finished page hides the progress bar and makes the WebView visible, and each
            // page start shows the progress bar again.
            mProgress?.visibility = View.INVISIBLE
            mWebview?.visibility = View.VISIBLE
            super.onPageFinished(view, url)
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            mProgress?.visibility = View.VISIBLE
            super.onPageStarted(view, url, favicon)
        }
    }
}
