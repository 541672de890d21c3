/*
 * Shares a message and link through Twitter's web tweet-intent page in a WebView. onCreate builds
 * a loading dialog, URL-encodes the intent extras and loads the intent URL. The page client shows
 * the dialog while intent pages start and hides it when pages finish. A console message from the
 * home page counts as a posted tweet and closes the screen, as do outside touches, the back key
 * and load errors.
 */
package com.tallevel.grshare

import android.annotation.SuppressLint
import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.UnsupportedEncodingException
import java.net.URLEncoder

class GRTwitter : AppCompatActivity() {
    /**
     * Filled by getDataFromBundle and inserted straight into the query string by setupWebView, so
     * onCreate must call them in that order.
     */
    private var description: String? = null
    private var url: String? = null
    private lateinit var webView: WebView
    private var flag = false
    private var loadingDialog: Dialog? = null
    private val LOG_TAG = "GR_CTWFA"

    /**
     * A missing message makes encode throw, and the generic catch then sets both fields to empty.
     * Both the description and url are URL-encoded before insertion.
     */
    private fun getDataFromBundle() {
        try {
            description = intent.extras?.getString(KEY_MESSAGE)
            url = intent.extras?.getString(KEY_SHAREURL)
            // Spaces become "+" and reserved characters %XX, e.g. "hola mundo" becomes
            // "hola+mundo", keeping the query string intact.
            description = URLEncoder.encode(description, "UTF-8")
            url = url?.let { URLEncoder.encode(it, "UTF-8") }
        } catch (e: UnsupportedEncodingException) {
            Log.e(LOG_TAG, "UEE creating twitter.")
            description = ""
            url = ""
        }catch (e: Exception) {
            description = ""
            url = ""
        }
    }

    private fun setDialog() {
        loadingDialog = Dialog(this)
        // Not cancelable, so it stays up until onPageFinished or onReceivedError dismisses it.
        loadingDialog!!.setCancelable(false)
        loadingDialog!!.setContentView(R.layout.dialog_loading)
        val window = loadingDialog!!.window
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        webView = findViewById(R.id.webview)
        webView.settings.setSupportZoom(true)
        webView.settings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
        webView.getSettings().setJavaScriptEnabled(true)
        // Attached before loadUrl so the first page's start and finish callbacks reach
        // TwitterWebViewClient.
        webView.webViewClient = TwitterWebViewClient()
        webView.loadUrl("https://twitter.com/intent/tweet?url=$url&text=$description&lang=es")
        webView.webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                consoleMessage?.let {
                    // Reaching the home page means the tweet was posted
                    if (it.sourceId().toString().contains("twitter.com/home")) {
                        Toast.makeText(this@GRTwitter, R.string.postExitoso, Toast.LENGTH_LONG).show()
                        CoroutineScope(Dispatchers.Main).launch {
                            Share.finish()
                        }
                        finish()
                    }
                    // Returning false keeps the default console handling for every message.
                    return false
                }
                return false
            }
        }
    }

    /**
     * A press starting outside the WebView closes the screen; e.g. a WebView at (40, 100) sized
     * 1000x1500 spans x 40..1040 and y 100..1600, so a press at y 1700 finishes. The event is
     * still passed on.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        if (ev?.action == MotionEvent.ACTION_DOWN) {
            val location = IntArray(2)
            webView.getLocationOnScreen(location)
            val x = location[0]
            val y = location[1]
            val rect = Rect(x, y, (x + webView.width), (y + webView.height))
            if (!rect.contains(ev.rawX.toInt(), ev.rawY.toInt())) {
                finish()
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_twitter)
        setDialog()
        getDataFromBundle()
        setupWebView()
    }

    inner class TwitterWebViewClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            // Returning false lets the WebView load every link itself, keeping navigation inside
            // this screen.
            return false
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            flag = true
            if (loadingDialog != null && loadingDialog!!.isShowing) {
                loadingDialog!!.dismiss()
            }

            webView.visibility = View.VISIBLE
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            // Only session and tweet intent pages show the dialog; other pages load without it.
            if (url?.contains("twitter.com/intent/session") == true || url?.contains("twitter.com/intent/tweet") == true) {
                loadingDialog?.show()
            }
        }

        override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
        ) {
            // Any failed resource request, not only the main page, dismisses the dialog, shows the
            // message and closes the screen.
            loadingDialog?.dismiss()
            Toast.makeText(this@GRTwitter, "Ha ocurrido un error en el servicio.\n Por favor intente más tarde.", Toast.LENGTH_LONG).show()
            finish()
            super.onReceivedError(view, request, error)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        webView.destroy()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Back closes the activity instead of stepping back through WebView history.
        return if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish()
            true
        } else {
            super.onKeyDown(keyCode, event)
        }
    }

    companion object {
        const val KEY_MESSAGE = "descripcion"
        const val KEY_SHAREURL = "ligalibre"
    }
}
