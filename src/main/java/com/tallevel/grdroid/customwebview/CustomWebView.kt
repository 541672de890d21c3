/*
 * Shows a web page inside the app. The companion's openWeb overloads check connectivity, then
 * either pass the address to an external viewer or start this activity with the address, title and
 * flags as intent extras. onCreate copies those extras into fields and into the shared companion
 * url, appends the CierreApp parameters, sets up the WebView and loads the page. CustomWebClient
 * drives the spinner and title and sends marked links to the outside browser or an email chooser.
 * Toolbar controls, the options menu and the popup MenuWidget all dispatch through execute by
 * integer code, and every finish call reports result 3 and wipes the WebView.
 */
package com.tallevel.grdroid.customwebview

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.AdapterView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.tallevel.grdroid.R
import com.tallevel.grdroid.cierre.Cierre
import com.tallevel.grdroid.cierre.CierreApp
import com.tallevel.grdroid.interfaces.VerificarAccesoListener
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.utilerias.Connectivity
import com.tallevel.grdroid.utilerias.Utilities

import java.io.UnsupportedEncodingException
import java.net.URLDecoder

@Deprecated("Legacy implementation, for future implementations use WebviewActivity")
class CustomWebView : AppCompatActivity(), VerificarAccesoListener {

    private var progress : ProgressBar? = null
    private var webView : WebView? = null
    private var menuWidget : MenuWidget? = null
    /**
     * Set through setDialogoCierre by the closure flow and dismissed in onDestroy, so the dialog
     * does not outlive the activity.
     */
    private var dialogoCierre: Dialog? = null
    private var titulo: String? = null
    /**
     * Substring that, when found in a navigation or resource URL, makes CustomWebClient close this
     * screen and open the browser instead.
     */
    private var tagOpenBrowser: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        var concatParams = true
        var libre = false
        var bundle = intent.extras

        if (bundle != null) {
            url = bundle.getString(KEY_URL)
            titulo = bundle.getString(KEY_TITULO)
            libre = bundle.getBoolean(KEY_LIBRE)
            // Bundle.getString with a default also returns the default when the extra is present
            // but null, so the overloads that omit or pass a null tag still get "#browseoutapp".
            tagOpenBrowser = bundle.getString(KEY_OPENBROWSER, "#browseoutapp")
            // The overloads that do not pass this extra get true, so parameters are appended
            // unless a caller explicitly opts out.
            concatParams = bundle.getBoolean(KEY_CONCAT_PARAMS, true)
        }

        setContentView(R.layout.custom_webview)
        // The parameter string is fetched before url is checked, because the separator inside it
        // may need rewriting.
        var queryUrl = CierreApp.getWebViewParams(this, true)

        if (url == null)  url = ""
        // If the address already has a query, every '?' in the parameters becomes '&'. For example
        // "p?a=1" with "?k=v" loads "p?a=1&k=v"; without a query, "p" loads "p?k=v".
        if (url!!.contains("?")) {
            queryUrl = queryUrl.replace("?", "&")
        }

        Log.i(TAG, "url: $url")

        progress = findViewById<ProgressBar>(R.id.spinnerWebView)
        webView = findViewById<WebView>(R.id.webViewCustom)
        webView?.webChromeClient = WebChromeClient()
        webView?.webViewClient = CustomWebClient()
        // The WebView stays hidden until onPageFinished shows it, and the spinner covers the gap.
        webView?.visibility = View.INVISIBLE

        webView?.settings?.javaScriptEnabled = true
        webView?.settings?.domStorageEnabled = true
        webView?.settings?.setSupportZoom(true)
        webView?.settings?.builtInZoomControls = true
        webView?.settings?.javaScriptCanOpenWindowsAutomatically = true
        webView?.settings?.loadWithOverviewMode = true
        webView?.settings?.useWideViewPort = true
        // LOAD_NO_CACHE makes every load and reload fetch fresh content rather than reuse cached
        // pages.
        webView?.settings?.cacheMode = WebSettings.LOAD_NO_CACHE
        // The layer type is read from the unmodified url, before the CierreApp parameters are
        // appended.
        webView?.setLayerType(getLayerType(url), null)
        webView?.loadUrl(url + (if (concatParams) queryUrl else ""))

        // Each control's tag must parse as an integer matching an execute code, otherwise parseInt
        // throws NumberFormatException on the click.
        val listener = View.OnClickListener { view -> execute(Integer.parseInt(view.tag.toString())) }
        for (i in CONTROLS) {
            findViewById<View>(i).setOnClickListener(listener)
        }

        // Without a subscription the closure web view is shown over the page, unless the caller
        // marked the content as free with KEY_LIBRE.
        if (!CierreApp.existeSubscripcion(this) && !libre) {
            CierreApp.mostrarWebViewCierre(this, true, false)
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean { return true }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        var i = 0
        val limit = OPCIONES_MENU.size
        while (i < limit) {
            // The item id is the array index, so ids 0 to 3 line up with BACK, FORWARD, RELOAD and
            // SHOW_BROWSER in execute. ICONOS_MENU is indexed the same way and must be at least as
            // long as OPCIONES_MENU.
            menu.add(i, i, 0, OPCIONES_MENU[i])
            menu.getItem(i).setIcon(ContextCompat.getDrawable(this, ICONOS_MENU[i]))
            i++
        }
        return true
    }

    override fun onDestroy() {
        dialogoCierre?.dismiss()
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultado: Int, data: Intent?) {
        // Only an even result code while Cierre.estadoApp is 2 closes this screen. A result of 4
        // finishes it, while 3, or any result in another state, only closes the alert dialog.
        if (resultado % 2 == 0 && Cierre.estadoApp == 2) {
            CierreApp.closeAlertDialog()
            finish()
        } else {
            CierreApp.closeAlertDialog()
        }
        super.onActivityResult(requestCode, resultado, data)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        execute(item.itemId)
        return true
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Back first walks the WebView history. With no history left it calls finish and still
        // passes the event to super.
        if(keyCode == KeyEvent.KEYCODE_BACK && webView?.canGoBack() == true){
            webView?.goBack()
            return true
        } else if(keyCode == KeyEvent.KEYCODE_BACK) {
            finish()
        }

        return super.onKeyDown(keyCode, event)
    }

    override fun finish() {
        // Result 3 goes to whoever started this activity. Clearing cache, form data and history
        // here covers the back key, the CLOSE control and openBrowser alike.
        setResult(3, Intent())
        webView?.clearCache(true)
        webView?.clearFormData()
        webView?.clearHistory()
        super.finish()
    }

    override fun setDialogoCierre(dialog: Dialog?) {
        dialogoCierre = dialog
    }

    private fun openList() {
        menuWidget = MenuWidget(this, OPCIONES_MENU)
        val listaOpt = menuWidget?.lista
        listaOpt?.requestFocus(0)
        // List positions map straight to execute codes, so the four entries give BACK, FORWARD,
        // RELOAD and SHOW_BROWSER.
        listaOpt?.onItemClickListener = AdapterView.OnItemClickListener { adapterView, view, position, id -> execute(position) }
        menuWidget?.show(findViewById(R.id.container))
    }

    private fun execute(posicion: Int) {
        // Codes with no branch do nothing. OPEN_LIST and CLOSE can only come from control tags,
        // because the menu and list produce codes 0 to 3.
        when(posicion){
            BACK -> {
                webView?.let {
                    if (it.canGoBack()) it.goBack()
                }
                menuWidget?.dismiss()
            }
            FORWARD -> {
                webView?.let {
                    if (it.canGoForward()) it.goForward()
                }
                menuWidget?.dismiss()
            }
            RELOAD -> {
                webView?.reload()
                menuWidget?.dismiss()
            }
            OPEN_LIST -> openList()
            SHOW_BROWSER -> {
                if (webView?.canGoBack() == true) {
                    // With history, the current page is opened externally, except when it is the
                    // offline fallback asset or null. Then the starting url is used, since the
                    // asset cannot be opened by an outside viewer.
                    var pageUrl = webView?.url
                    if (pageUrl == null || pageUrl.equals(URL_FALLBACK, ignoreCase = true)) {
                        pageUrl = url
                    }
                    if (!Utilities.isNullorEmpty(pageUrl)) {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(pageUrl)))
                    }
                } else {
                    if (!Utilities.isNullorEmpty(url)) {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    }
                }

                menuWidget?.dismiss()
            }
            CLOSE -> finish()
        }
    }

    private fun getLayerType(url: String?): Int {
        // The "layertype" query value picks the layer type. "sw" gives software and "hw" gives
        // hardware, while "none", a missing value or anything else gives none.
        return when (Utilities.getQueryString(url, QS_LAYER_TYPE)) {
            LAYER_TYPE_SOFTWARE -> View.LAYER_TYPE_SOFTWARE
            LAYER_TYPE_HARDWARE -> View.LAYER_TYPE_HARDWARE
            LAYER_TYPE_NONE -> View.LAYER_TYPE_NONE
            else -> View.LAYER_TYPE_NONE
        }
    }

    inner class CustomWebClient : WebViewClient() {

        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val url = request.url.toString()
            var result = false

            // Returning true stops the WebView from loading the URL itself. Both branches are
            // checked, so a URL with the tag that also contains "mailto" triggers both actions.
            if (!Utilities.isNullorEmpty(tagOpenBrowser)
                && !Utilities.isNullorEmpty(url)
                && url.contains(tagOpenBrowser!!)
            ) {
                openBrowser(view)
                result = true
            }

            // The match is a plain substring test, so any URL containing "mailto" is handled here,
            // with subject and body read from its query string.
            if(url.contains("mailto")) {
                var asunto = Utilities.getQueryString(url, "subject")
                var cuerpo = Utilities.getQueryString(url, "body")

                // A decode failure is only logged, and the subject is then sent as read from the
                // query.
                try {
                    asunto = URLDecoder.decode(asunto, "UTF-8")
                } catch (e: UnsupportedEncodingException) {
                    Log.w(TAG, "UEE " + e.message)
                }

                val sendIntent = Intent(Intent.ACTION_SEND)
                val cc = arrayOf("")
                val para = arrayOf("")
                sendIntent.putExtra(Intent.EXTRA_EMAIL, para)
                sendIntent.putExtra(Intent.EXTRA_CC, cc)
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, asunto)
                sendIntent.putExtra(Intent.EXTRA_TEXT, cuerpo)
                sendIntent.type = "message/rfc822"
                startActivity(Intent.createChooser(sendIntent, "Email:"))
                result = true
            }

            return result
        }

        @SuppressLint("DefaultLocale")
        override fun onLoadResource(view: WebView, url: String) {
            // Every resource the page loads is checked too, not only navigations. The resource URL
            // is lowercased before matching, while the tag is compared as given.
            if (!Utilities.isNullorEmpty(tagOpenBrowser) && url.lowercase(Utilities.LOCALE_MX).contains(tagOpenBrowser!!)) {
                openBrowser(view)
            }
            super.onLoadResource(view, url)
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            progress?.visibility = View.VISIBLE
            super.onPageStarted(view, url, favicon)
        }

        override fun onPageFinished(view: WebView, url: String) {
            Log.i(TAG, "onPageFinished() $url")
            progress?.visibility = View.INVISIBLE
            // This reveals the WebView hidden in onCreate. A title passed in the extras wins over
            // the page's own title.
            webView?.visibility = View.VISIBLE
            val tvTitulo = findViewById<TextView>(R.id.tituloWebView)
            tvTitulo.text = if(Utilities.isNullorEmpty(titulo)) view.title else titulo
            super.onPageFinished(view, url)
        }

        @Deprecated("Deprecated in Java")
        override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
            Log.e(TAG, "onReceivedError() errorCode: $errorCode description:$description")
            super.onReceivedError(view, errorCode, description, failingUrl)
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            Log.e(TAG, "onReceivedError() $error error: ${error.description} Loading urlFallback: $URL_FALLBACK")
            super.onReceivedError(view, request, error)
        }

        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
            var message = ""

            when (error.primaryError) {
                SslError.SSL_EXPIRED -> message = "The certificate has expired."
                SslError.SSL_UNTRUSTED -> message = "The certificate authority is not trusted."
                SslError.SSL_IDMISMATCH -> message = "The certificate Hostname mismatch."
                SslError.SSL_NOTYETVALID -> message = "The certificate is not yet valid."
            }
            // The message is only logged. Calling cancel aborts the load, so pages with any
            // certificate error are never shown.
            message += "\"SSL Certificate Error\""

            handler.cancel()
            Log.e(TAG, "onReceivedSslError() $message")
        }

        private fun openBrowser(view: WebView) {
            // Loading stops before finish so the page stops loading, and the browser then opens
            // the shared starting url rather than the link that matched the tag. The application
            // id extra lets the browser tie the page to this app.
            view.stopLoading()
            val applicationId = applicationContext.packageName
            finish()
            startActivity(
                Intent(Intent.ACTION_VIEW)
                        .setData(Uri.parse(url))
                        .putExtra("com.android.browser.application_id", applicationId)
            )
        }
    }

    companion object {

        const val TAG = "CustomWebView"

        const val KEY_TITULO = "web_title"
        const val KEY_URL = "web_url"
        const val KEY_OPENBROWSER = "open_in_browser"
        const val KEY_CONCAT_PARAMS = "web_concat_params"
        const val KEY_LIBRE = "web_libre"

        /**
         * Bundled offline page, treated by SHOW_BROWSER as an address that must not be opened
         * externally.
         */
        private val URL_FALLBACK = "file:///android_asset/html/offlinepage_webview.html"

        private val BACK = 0
        private val FORWARD = 1
        private val RELOAD = 2
        private val SHOW_BROWSER = 3
        private val OPEN_LIST = 4
        /**
         * CLOSE is 10, outside the 0 to 3 range used by menu positions, so it can only be reached
         * through a control tag.
         */
        private val CLOSE = 10
        private val QS_LAYER_TYPE = "layertype"
        private val LAYER_TYPE_SOFTWARE = "sw"
        private val LAYER_TYPE_HARDWARE = "hw"
        private val LAYER_TYPE_NONE = "none"

        private val ICONOS_MENU = intArrayOf(
            R.drawable.navigation_back,
            R.drawable.navigation_forward,
            R.drawable.navigation_refresh,
            R.drawable.web_site
        )

        /**
         * Only these three views get the click listener, and their tags decide which execute
         * branch runs.
         */
        private val CONTROLS = intArrayOf(R.id.refreshWebView, R.id.listaOpciones, R.id.backWebView)
        private val OPCIONES_MENU = arrayOf("Atrás", "Adelante", "Actualizar", "Explorador")

        /**
         * Companion storage, so it is shared by all instances and replaced by the latest onCreate.
         * CustomWebClient.openBrowser and SHOW_BROWSER read this value.
         */
        private var url: String? = null

        /**
         * Offline, only a toast is shown. Online, a URL containing the plain or encoded
         * gropenbrowser marker goes straight to an outside viewer, and anything else opens this
         * screen.
         */
        fun openWeb(urlWeb: String, ctx: Context, concatParams: Boolean, libre: Boolean) {
            if (Connectivity.isOnline(ctx)) {
                if (urlWeb.contains(KEY_OPEN_EXTERNAL) || urlWeb.contains(KEY_OPEN_EXTERNAL_ENC)) {
                    openExternal(ctx, urlWeb)
                } else {
                    ctx.startActivity(
                        Intent(ctx, CustomWebView::class.java)
                                .putExtra(KEY_URL, urlWeb)
                                .putExtra(KEY_CONCAT_PARAMS, concatParams)
                                .putExtra(KEY_LIBRE, libre)
                    )
                }
            } else {
                Utilities.showCustomToast(ctx.getString(R.string.no_connection), Toast.LENGTH_SHORT, 1, ctx)
            }
        }

        /**
         * No KEY_CONCAT_PARAMS extra is sent, so parameters are always appended, and a null title
         * falls back to the page title.
         */
        fun openWeb(urlWeb: String, ctx: Context, title: String?, libre: Boolean) {
            if (Connectivity.isOnline(ctx)) {
                if (urlWeb.contains(KEY_OPEN_EXTERNAL) || urlWeb.contains(KEY_OPEN_EXTERNAL_ENC)) {
                    openExternal(ctx, urlWeb)
                } else {
                    ctx.startActivity(
                        Intent(ctx, CustomWebView::class.java)
                                .putExtra(KEY_URL, urlWeb)
                                .putExtra(KEY_LIBRE, libre)
                                .putExtra(KEY_TITULO, title)
                    )
                }
            } else {
                Utilities.showCustomToast(ctx.getString(R.string.no_connection), Toast.LENGTH_SHORT, 1, ctx)
            }
        }

        /**
         * Adds the open-in-browser tag; passing null still ends up as the default tag because of
         * the getString default in onCreate.
         */
        fun openWeb(urlWeb: String, ctx: Context, title: String?, libre: Boolean
                    , tagOpenBrowser: String?) {
            if (Connectivity.isOnline(ctx)) {
                if (urlWeb.contains(KEY_OPEN_EXTERNAL) || urlWeb.contains(KEY_OPEN_EXTERNAL_ENC)) {
                    openExternal(ctx, urlWeb)
                } else {
                    ctx.startActivity(
                        Intent(ctx, CustomWebView::class.java)
                                .putExtra(KEY_URL, urlWeb)
                                .putExtra(KEY_LIBRE, libre)
                                .putExtra(KEY_TITULO, title)
                                .putExtra(KEY_OPENBROWSER, tagOpenBrowser)
                    )
                }
            } else {
                Utilities.showCustomToast(ctx.getString(R.string.no_connection), Toast.LENGTH_SHORT, 1, ctx)
            }
        }

        private fun openExternal(context: Context, url: String) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            context.startActivity(intent)
        }

        /**
         * Both the literal and the percent-encoded form are checked, since the marker may arrive
         * inside an encoded URL.
         */
        const val KEY_OPEN_EXTERNAL = "gropenbrowser=1"
        const val KEY_OPEN_EXTERNAL_ENC = "gropenbrowser%3D1"
    }
}
