/*
 * Shows a full-screen translucent dialog that hosts a WebView for a given URL, with a progress bar
 * and a close icon. onCreate builds a listener, passes it to WebViewCierre.getInstance and adds
 * the returned view to the layout container. The listener hides the progress bar on load and sends
 * dismissal to closeWebView. Closing through the icon, the back key or the listener may also
 * finish the host activity, depending on the navigation status and the constructor flag.
 */
package com.tallevel.grdroid.cierre

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.webkit.WebView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import com.tallevel.grdroid.R
import com.tallevel.grdroid.log.Log

class WebviewCierreDialog(private val mActivity: Activity, private val mUrl: String, private val mCloseApp: Boolean, private val mCloseActivityOnDismiss: Boolean) : Dialog(mActivity, android.R.style.Theme_Translucent_NoTitleBar) {
    private var mCrossImage: ImageView? = null
    private var mProgressBar: ProgressBar? = null
    private var mWebView: WebView? = null
    private var wvcListener: WebViewCierre.WebviewCierreListener? = null

    /**
     * Finishes mActivity only when mCloseActivityOnDismiss is set and CierreApp.getStatusNav does
     * not report STATUS_APP_PRE_CLOSE; the dialog is dismissed in every case.
     */
    private fun closeWebView() {
        if (CierreApp.getStatusNav(context) != ValidaAcceso.STATUS_APP_PRE_CLOSE && mCloseActivityOnDismiss)
            mActivity.finish()
        dismiss()
    }

    /**
     * Shows the progress bar and hides the web view before starting the load; before onCreate
     * runs, mWebView is null and the load is skipped.
     */
    fun loadUrl(url: String) {
        mProgressBar?.visibility = View.VISIBLE
        mWebView?.visibility = View.INVISIBLE
        Log.e(TAG, "* loadUrl()  : $url")
        mWebView?.loadUrl(url)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_webview_cierre)

        // Created before getInstance because it is passed into that call; it reads mProgressBar
        // when it is called, not when it is created.
        wvcListener = object : WebViewCierre.WebviewCierreListener {

            override fun onLoaded() {
                mProgressBar?.visibility = View.GONE
            }

            override fun onDismissed() {
                closeWebView()
            }
        }

        mProgressBar = findViewById(R.id.progressBarCierre)
        mProgressBar?.visibility = View.VISIBLE

        mCrossImage = findViewById(R.id.closeWebView)
        mCrossImage?.setImageResource(R.drawable.close)

        mCrossImage?.setOnClickListener { closeWebView() }

        Log.i(TAG, "onCreate() loading url:$mUrl")


        mWebView = WebViewCierre.getInstance(mActivity, mUrl, wvcListener, null)
        mWebView?.visibility = View.INVISIBLE
        val container: LinearLayout = findViewById<View>(R.id.container_webview) as LinearLayout
        container.addView(mWebView)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // 4 is KEYCODE_BACK, which closes the dialog and still passes the event on to super; 84 is
        // KEYCODE_SEARCH, which is consumed by returning true.
        if (keyCode == 4) {
            closeWebView()
        } else if (keyCode == 84) {
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    companion object {

        private const val TAG = "WebviewCierreDialog"
    }
}
