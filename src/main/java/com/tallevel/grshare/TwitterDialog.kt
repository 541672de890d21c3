/*
 * Shows the page named by the "urlShare" intent extra in a web view inside an activity. A progress
 * dialog appears as each page starts loading and is dismissed when the page finishes. The activity
 * closes itself on a touch outside the web view, on a load error after a toast, or when the page
 * reaches the callback URL, whose data goes to Share.saveAccessToken.
 */
package com.tallevel.grshare

import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.graphics.Bitmap
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

class TwitterDialog : AppCompatActivity() {

    private var mUrl: String? = null
    private lateinit var mWebView: WebView
    private lateinit var mSpinner: ProgressDialog

    @SuppressLint("SetJavaScriptEnabled")
    private fun setUpWebView() {
        // Cookies are wiped before loading, so the page starts without any session left from
        // earlier visits.
        CookieSyncManager.createInstance(this)
        val cookieManager = CookieManager.getInstance()
        cookieManager.removeAllCookie()
        mWebView.isVerticalScrollBarEnabled = false
        mWebView.isHorizontalScrollBarEnabled = false
        mWebView.webViewClient = TwitterWebViewClient()
        mWebView.settings.apply {
            setSupportZoom(true)
            saveFormData = true
            javaScriptEnabled = true
        }

        // mUrl must already have been read from the "urlShare" extra in onCreate before this call.
        mWebView.loadUrl(mUrl!!)
    }

    // Closes the dialog when a touch lands outside the web view
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // Only the down event is checked, against the web view's on-screen rectangle in raw screen
        // coordinates; the event is still passed on after finish().
        if (ev?.action == MotionEvent.ACTION_DOWN) {
            val coords = IntArray(2)
            mWebView.getLocationOnScreen(coords)
            val absoluteLeft: Int = coords[0]
            val absoluteTop: Int = coords[1]
            val absoluteRight: Int = absoluteLeft + mWebView.width
            val absoluteBottom: Int = coords[1] + mWebView.height
            val r = Rect(absoluteLeft, absoluteTop, absoluteRight, absoluteBottom)
            if (!r.contains(ev.rawX.toInt(), ev.rawY.toInt())) {
                finish()
            }
        }

        return super.dispatchTouchEvent(ev)
    }

    @SuppressLint("NewApi")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_twitter)
        mWebView = findViewById<View>(R.id.webview) as WebView
        val extras = intent.extras
        if (extras != null) {
            mUrl = extras.getString("urlShare")
        }
        mSpinner = ProgressDialog(this)
        mSpinner.requestWindowFeature(1)
        mSpinner.setMessage("Cargando...")
        // The spinner must exist before this call, because loading the page triggers
        // onPageStarted, which shows it.
        setUpWebView()
    }

    inner class TwitterWebViewClient : WebViewClient() {
        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            // The finishing and destroyed checks keep the dialog from being dismissed or shown on
            // an activity that is going away.
            if (mSpinner.isShowing && !isFinishing && !isDestroyed) {
                mSpinner.dismiss()
            }
            // Every finished page makes the web view visible; its starting visibility comes from
            // the layout.
            mWebView.visibility = View.VISIBLE
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            if (!isFinishing && !isDestroyed) {
                mSpinner.show()
            }
        }

        override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
            super.onReceivedError(view, errorCode, description, failingUrl)
            // Any reported load error shows the message and closes the activity.
            Toast.makeText(this@TwitterDialog, "Ha ocurrido un error en el servicio.\n Por favor intente más tarde.", Toast.LENGTH_LONG).show()
            finish()
        }

        // Intercepts the OAuth callback and stores the access token
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            // Returning true stops the web view from loading the callback URL; every other URL
            // returns false and loads normally.
            if (url != null && url.contains("x-oauthflow-twitter://twitterlogin")) {
                val uri = Uri.parse(url)
                Share.saveAccessToken(this@TwitterDialog, uri)
                finish()
                return true
            }

            return false
        }
    }
}
