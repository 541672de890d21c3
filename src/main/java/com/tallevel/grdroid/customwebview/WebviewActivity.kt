/*
 * Shows web pages inside the app, or hands them to other apps. The companion's launchers check
 * connectivity first and show a toast when offline. A URL containing an external marker goes
 * straight to ACTION_VIEW. The openWeb variants then pass the URL to launchUrl, which tries a
 * native non-browser app and falls back to Custom Tabs. Only openExpModuleWeb and
 * openExpContentWeb start this activity; they write the static expType, which getCloseBehavior
 * reads later. In the activity, onCreate builds the final URL and configures the WebView.
 * CustomWebClient intercepts browser-tag, mailto and WhatsApp links, and onActivityResult answers
 * the WebView's image file chooser.
 */
package com.tallevel.grdroid.customwebview

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.provider.Browser
import android.provider.MediaStore
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.AdapterView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat

import com.tallevel.grdroid.R
import com.tallevel.grdroid.cierre.Cierre
import com.tallevel.grdroid.cierre.CierreApp
import com.tallevel.grdroid.cierre.paywall.CierreActivity
import com.tallevel.grdroid.cierre.paywall.CloseBehavior
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.utilerias.Connectivity
import com.tallevel.grdroid.utilerias.Utilities

import java.io.UnsupportedEncodingException
import java.net.URLDecoder

class WebviewActivity : CierreActivity() {
    /**
     * Title from the extras; when it is null or empty, onPageFinished shows the page's own title
     * instead.
     */
    private var titulo: String? = null
    /**
     * Stays null until openList first runs, which is why execute null-checks it before dismissing.
     */
    private var menuWidget: MenuWidget? = null
    private var progress: ProgressBar? = null
    private var mIsLibre = false
    /**
     * Pending callback from onShowFileChooser; onActivityResult delivers the picked URIs to it and
     * then resets it to null.
     */
    private var imagesUris: ValueCallback<Array<Uri>>? = null
    private var webView: WebView? = null
    /**
     * Marker substring: a navigated or loaded URL containing it makes the activity leave for an
     * external browser. It is KEY_OPEN_EXTERNAL_ENC when the extra is absent or null.
     */
    private var tagOpenBrowser: String? = null
    /**
     * Held per instance. onCreate sets it, and openBrowser and the browser option read it later.
     */
    private var url: String? = null



    /**
     * Inner so it can read the activity's fields and call finish and startActivity on the
     * activity.
     */
    inner class CustomWebClient : WebViewClient() {

        override fun shouldOverrideUrlLoading(
            view: WebView, request: WebResourceRequest
        ): Boolean {
            // This local shadows the url field, but openBrowser reads the field. So the browser
            // opens the page the activity was started with, not the link that was clicked.
            val url: String = request.url.toString()
            var override = false

            // Abre el navegador externo cuando la url contiene el tag
            if (!Utilities.isNullorEmpty(tagOpenBrowser) && !Utilities.isNullorEmpty(url) && url.contains(tagOpenBrowser!!)) {
                openBrowser(view)
                override = true
            }

            // Any URL with "mailto" anywhere in it becomes an email chooser. The subject is
            // URL-decoded; the body is passed exactly as read from the query string.
            if (url.contains("mailto")) {
                var subject: String? = Utilities.getQueryString(url, "subject")
                val text: String? = Utilities.getQueryString(url, "body")
                if (subject != null && subject.isNotEmpty()) {
                    try {
                        subject = URLDecoder.decode(subject, "UTF-8")
                    } catch (e: UnsupportedEncodingException) {
                        Log.w(TAG, "UEE " + e.message)
                    }
                }
                val i = Intent(Intent.ACTION_SEND)
                i.putExtra(Intent.EXTRA_EMAIL, Utilities.getEmails(url).toTypedArray())
                i.putExtra(Intent.EXTRA_CC, arrayOf(""))
                i.putExtra(Intent.EXTRA_SUBJECT, subject)
                i.putExtra(Intent.EXTRA_TEXT, text)
                i.type = "message/rfc822"
                startActivity(Intent.createChooser(i, "Email:"))
                override = true
            }
            // Returning true stops the WebView from loading the URL itself. If the URL has both
            // the tag and "mailto", both actions run.
            return override
        }

        /**
         * The spinner shows at every page start and is hidden again in onPageFinished.
         */
        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
            if (progress != null) {
                progress!!.visibility = View.VISIBLE
            }
            super.onPageStarted(view, url, favicon)
        }

        /**
         * Only logs the error and defers to the default handling.
         */
        override fun onReceivedError(
            view: WebView, request: WebResourceRequest, error: WebResourceError
        ) {
            Log.e(
                TAG, "onReceivedError() " + error + " error: " + error.description
                        + " Loading urlFallback: " + URL_FALLBACK
            )
            super.onReceivedError(view, request, error)
        }

        /**
         * onReceivedSslError - Notify the host application that an SSL
         * error occurred while loading a resource.
         */
        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
            // Only four primary error codes get a text; any other code logs an empty message.
            val message = when (error.primaryError) {
                SslError.SSL_NOTYETVALID -> "The certificate is not yet valid."
                SslError.SSL_EXPIRED -> "The certificate has expired."
                SslError.SSL_IDMISMATCH -> "The certificate Hostname mismatch."
                SslError.SSL_UNTRUSTED -> "The certificate authority is not trusted."
                else -> ""
            }
            Log.e(TAG, "onReceivedSslError() SSL Certificate Error $message")
            // Cancelling blocks the resource, so any SSL error stops it from loading.
            handler.cancel()
        }

        /**
         * The WebView stays invisible from onCreate until the first page finishes, so the spinner
         * is all the user sees until then.
         */
        override fun onPageFinished(view: WebView, url: String?) {
            progress?.visibility = View.INVISIBLE
            webView?.visibility = View.VISIBLE
            val titulofinal = findViewById<TextView>(R.id.tituloWebView)
            titulofinal.text = if (Utilities.isNullorEmpty(titulo)) view.title else titulo
            super.onPageFinished(view, url)
        }

        /**
         * Runs for every resource, subresources included. Only the URL is lowercased before the
         * tag check, so a tag with uppercase letters can match in shouldOverrideUrlLoading but
         * never here.
         */
        override fun onLoadResource(view: WebView, url: String?) {
            if (!Utilities.isNullorEmpty(tagOpenBrowser) && url?.lowercase(Utilities.LOCALE_MX)
                    ?.contains(tagOpenBrowser!!) == true
            ) {
                openBrowser(view)
            } else if (url != null && (url.startsWith("https://api.whatsapp.com/send") || url.startsWith(
                    "whatsapp://"
                ))
            ) {
                // Stopping first keeps the WhatsApp link from loading in the page. Only its "text"
                // query value is shared, as plain text through ACTION_SEND with no target package
                // set.
                view.stopLoading()
                val text = Utilities.getQueryString(url, "text")
                val waIntent = Intent()
                waIntent.setAction(Intent.ACTION_SEND)
                waIntent.putExtra(Intent.EXTRA_TEXT, text)
                waIntent.setType("text/plain")
                startActivity(waIntent)
            }
            super.onLoadResource(view, url)
        }

        /**
         * Stops loading and finishes through the overridden finish, which clears the WebView and
         * sets result 3. It then opens the url field in a viewer. EXTRA_APPLICATION_ID lets the
         * browser reuse one window for this app's links. Calling startActivity after finish works
         * because finish only schedules the activity's end.
         */
        private fun openBrowser(view: WebView) {
            view.stopLoading()
            val packageName = applicationContext.packageName
            finish()
            startActivity(
                Intent(Intent.ACTION_VIEW).setData(Uri.parse(url)).putExtra(
                    Browser.EXTRA_APPLICATION_ID, packageName
                )
            )
        }
    }

    /**
     * expType is static, so it reflects the most recent launcher call, not necessarily the one
     * that started this instance. Value 1 builds a content behavior, 3 builds a module behavior,
     * and anything else gives build(2) when mIsLibre is set, else build(1).
     */
    override fun getCloseBehavior(): CloseBehavior {

        return when (expType) {
            1 -> CloseBehavior.build(1).contentExperience(
                mShouldOpen,
                ARTICULO_WEB.toString(),
                mExpContentId.toString(),
                null
            ).notifyActivity(TAG, mExpContentId.toString())

            3 -> CloseBehavior.build(1)
                .moduleExperience(mExpContentId, mExpOpenByDef || mIsLibre)

            else ->
                CloseBehavior.build(if (mIsLibre) 2 else 1)
        }

    }

     override fun onCreate(savedInstanceState: Bundle?) {
         super.onCreate(savedInstanceState)
        // requestWindowFeature has to run before setContentView, which comes below.
        requestWindowFeature(Window.FEATURE_NO_TITLE)


        val i = this.intent
        val extras = i.extras

        // Stays true when there are no extras, so the params are appended by default.
        var concatParams = true
        if (extras != null) {
            url = extras.getString(KEY_URL)
            titulo = extras.getString(KEY_TITULO)
            mIsLibre = extras.getBoolean(KEY_LIBRE)
            tagOpenBrowser = extras.getString(KEY_OPENBROWSER, KEY_OPEN_EXTERNAL_ENC)
            concatParams = extras.getBoolean(KEY_CONCAT_PARAMS, true)
        }
        Log.d(TAG, "KEY_CONCAT_PARAMS() Concat params: $concatParams | url: $url")

        setContentView(R.layout.custom_webview)
        var webViewParams = CierreApp.getWebViewParams(this, true)
        // Forced to non-null, so the string checks below and the later Uri.parse calls always get
        // text.
        if (url == null) url = ""
        if (url!!.contains("?")) {
            webViewParams = webViewParams.replace("?", "&")
        } else if (concatParams) {
            url += webViewParams
            webViewParams = ""
        }

        Log.i(TAG, "url: $url")
        progress = this.findViewById(R.id.spinnerWebView)

        webView = findViewById(R.id.webViewCustom)

        // The chooser only opens an image picker. The callback is kept for onActivityResult, and
        // returning true tells the WebView the request is being handled.
        webView?.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                webView: WebView, filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams
            ): Boolean {
                imagesUris = filePathCallback
                val i = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                    addCategory(Intent.CATEGORY_OPENABLE)
                    putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                    setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*")
                }
                // The request code is what routes the reply to the gallery branch of
                // onActivityResult.
                startActivityForResult(i, GALLERY_KITKAT_INTENT_CALLED)
                return true
            }
        }
        webView?.webViewClient = CustomWebClient()
        webView?.visibility = View.INVISIBLE

        val settings = webView?.settings
        settings?.javaScriptEnabled = true
        settings?.domStorageEnabled = true
        settings?.setSupportZoom(true)
        settings?.builtInZoomControls = true
        settings?.displayZoomControls = false
        settings?.javaScriptCanOpenWindowsAutomatically = true
        settings?.loadWithOverviewMode = true
        settings?.useWideViewPort = true
        settings?.cacheMode = WebSettings.LOAD_NO_CACHE
        settings?.textZoom = 100

        // The layer type comes from the layertype query value of the URL as built above.
        webView?.setLayerType(getLayerType(url), null)
        // Adds the "&"-form params kept back in the "?" case; in the other case webViewParams is
        // already empty.
        webView?.loadUrl(url + if (concatParams) webViewParams else "")

        // Each view in CONTROLS must carry a tag of digits; toInt throws on anything else. The
        // number is an option id for execute.
        val clickListener = View.OnClickListener { v -> execute(v.tag.toString().toInt()) }

        for (i1 in CONTROLS) {
            findViewById<View>(i1).setOnClickListener(clickListener)
        }


    }

    /**
     * Item ids equal array indices, so 0 to 3 match BACK, FORWARD, RELOAD and SHOW_BROWSER.
     * ICONOS_MENU must stay parallel to OPCIONES_MENU and be at least as long.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        var i = 0
        val tam = OPCIONES_MENU.size
        while (i < tam) {
            menu.add(i, i, 0, OPCIONES_MENU[i])
            menu.getItem(i).icon = ContextCompat.getDrawable(this, ICONOS_MENU[i])
            i += 1
        }
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        return true
    }

    /**
     * Back steps through WebView history first and finishes only when there is none left.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView != null && webView!!.canGoBack()) {
                webView!!.goBack()
            } else {
                finish()
                return super.onKeyDown(keyCode, event)
            }
            return true
        }

        return super.onKeyDown(keyCode, event)

    }

    /**
     * The item id is the option index set in onCreateOptionsMenu.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        execute(item.itemId)
        return true
    }

    /**
     * Option ids come from menu item ids, list positions in openList and view tags. CLOSE and
     * OPEN_LIST are reachable only through tags, since the menu and list ids run 0 to 3. Unknown
     * ids do nothing.
     */
    private fun execute(opcion: Int) {
        when (opcion) {
            CLOSE -> this@WebviewActivity.finish()
            BACK -> {
                if (webView != null && webView!!.canGoBack()) {
                    webView!!.goBack()
                }
                if (menuWidget != null) {
                    menuWidget!!.dismiss()
                }
            }

            FORWARD -> {
                if (webView != null && webView!!.canGoForward()) {
                    webView!!.goForward()
                }
                if (menuWidget != null) {
                    menuWidget!!.dismiss()
                }
            }

            RELOAD -> {
                if (webView != null) {
                    webView!!.reload()
                }
                if (menuWidget != null) {
                    menuWidget!!.dismiss()
                }
            }

            // With history, opens the current page unless it is missing or the offline asset page,
            // in which case the starting url is used. Without history, it opens the starting url.
            SHOW_BROWSER -> {
                if (webView != null && webView!!.canGoBack()) {
                    var urlBrowser: String? = webView!!.url
                    if (urlBrowser == null || URL_FALLBACK.equals(urlBrowser, ignoreCase = true)) {
                        urlBrowser = url
                    }
                    if (!Utilities.isNullorEmpty(urlBrowser)) {
                        startActivity(
                            Intent(
                                Intent.ACTION_VIEW, Uri.parse(urlBrowser)
                            )
                        )
                    }
                } else if (!Utilities.isNullorEmpty(url)) {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                }
                if (menuWidget != null) {
                    menuWidget!!.dismiss()
                }
            }

            OPEN_LIST -> {
                openList()
            }
        }
    }



    private fun getLayerType(url: String?): Int {
        return when (Utilities.getQueryString(url, QS_LAYER_TYPE)) {
            LAYER_TYPE_NONE -> WebView.LAYER_TYPE_NONE
            LAYER_TYPE_SOFTWARE -> WebView.LAYER_TYPE_SOFTWARE
            LAYER_TYPE_HARDWARE -> WebView.LAYER_TYPE_HARDWARE
            else -> WebView.LAYER_TYPE_NONE
        }
    }

    /**
     * Builds a new MenuWidget on every call. List positions go to execute, so position 3 means
     * SHOW_BROWSER.
     */
    private fun openList() {
        menuWidget = MenuWidget(this, OPCIONES_MENU)
        val list = menuWidget!!.lista
        list?.requestFocus(0)
        list?.onItemClickListener =
            AdapterView.OnItemClickListener { _, _, position, _ ->
                execute(position)
            }
        if (menuWidget != null) {
            menuWidget!!.show(findViewById<View>(R.id.container))
        }
    }

    /**
     * Every exit goes through here, including CLOSE, Back and openBrowser. It sets result 3 and
     * wipes the cache (disk files too), form data and history.
     */
    override fun finish() {
        val returnIntent = Intent()
        setResult(3, returnIntent)
        webView?.clearCache(true)
        webView?.clearFormData()
        webView?.clearHistory()
        super.finish()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // This check runs before requestCode is looked at, so any even resultCode while
        // Cierre.estadoApp is 2 closes the dialog and finishes, whichever request returned.
        if (resultCode % 2 == 0 && Cierre.estadoApp == 2) {
            CierreApp.closeAlertDialog()
            finish()
        } else if (requestCode == GALLERY_KITKAT_INTENT_CALLED) {
            // Starts empty, so the callback still gets an answer, an empty array, when nothing was
            // picked.
            var results: MutableList<Uri> = mutableListOf()
            if (null != data && imagesUris != null) { // checking multiple selection or single or
                // none
                if (null != data.clipData) { // multiple images are selected
                    val count = data.clipData!!.itemCount
                    results = ArrayList()
                    for (i in 0 until count) {
                        val uri = data.clipData!!.getItemAt(i).uri
                        results.add(uri)
                    }
                } else if (null != data.data) {
                    if (resultCode == RESULT_OK) {
                        results.add(data.data!!)
                    }
                }
                // Clearing after delivery means a later result cannot reach a callback that was
                // already answered.
                imagesUris?.onReceiveValue(results.toTypedArray())
                imagesUris = null
            } else {
                imagesUris?.onReceiveValue(results.toTypedArray())
                imagesUris = null
            }
        } else {
            // Results for other requests only close the alert dialog.
            CierreApp.closeAlertDialog()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    companion object {
        const val TAG = "WebviewActivity"
        const val KEY_URL = "web_url" // String
        const val KEY_TITULO = "web_title" // String
        const val KEY_LIBRE = "web_libre" //Boolean
        const val KEY_OPENBROWSER = "open_in_browser" // String
        const val KEY_OPEN_EXTERNAL_ENC = "#browseoutapp" // valor donde se recibe
        const val KEY_OPEN_EXTERNAL = "gropenbrowser" // valor donde se recibe
        const val KEY_CONCAT_PARAMS = "web_concat_params" // Boolean
        /**
         * Option ids shared by menu items, list positions and view tags; the first four match
         * OPCIONES_MENU indices.
         */
        private const val BACK = 0
        private const val FORWARD = 1
        private const val RELOAD = 2
        private const val SHOW_BROWSER = 3
        private const val OPEN_LIST = 4
        private const val CLOSE = 10
        /**
         * Static and shared by all instances: the launchers write it and getCloseBehavior reads
         * it.
         */
        private var expType = 0
        private const val ARTICULO_WEB = 7
        private const val GALLERY_KITKAT_INTENT_CALLED = 3
        /**
         * SHOW_BROWSER never opens this asset page externally; it substitutes the starting url.
         */
        private const val URL_FALLBACK = "file:///android_asset/html/offlinepage_webview.html"
        private const val QS_LAYER_TYPE = "layertype"
        private const val LAYER_TYPE_NONE = "none"
        private const val LAYER_TYPE_SOFTWARE = "sw"
        private const val LAYER_TYPE_HARDWARE = "hw"

        private val ICONOS_MENU = intArrayOf(
            R.drawable.navigation_back,
            R.drawable.navigation_forward,
            R.drawable.navigation_refresh,
            R.drawable.web_site
        )

        private val OPCIONES_MENU = arrayOf("Atrás", "Adelante", "Actualizar", "Explorador")
        /**
         * Views wired to execute in onCreate; each needs a tag of digits.
         */
        private val CONTROLS = intArrayOf(
            R.id.refreshWebView, R.id.listaOpciones, R.id.backWebView
        )

        /**
         * Sets expType to 0, then launches outside this activity through openExternal or
         * launchUrl, never through this activity.
         */
        @JvmStatic
        fun openWeb(urlWeb: String, ctx: Context, concatParams: Boolean, libre: Boolean) {
            expType = 0
            if (Connectivity.isOnline(ctx)) {
                // Either marker sends the raw URL to ACTION_VIEW before any params are appended.
                if (urlWeb.contains(KEY_OPEN_EXTERNAL) || urlWeb.contains(KEY_OPEN_EXTERNAL_ENC)) {
                    openExternal(ctx, urlWeb)
                } else {
                    Log.d(TAG, "openWeb() concatParams: $concatParams | urlWeb:$urlWeb")
                    var urlWeb: String = urlWeb
                    if (concatParams) {
                        urlWeb = getUrlWithParams(ctx, urlWeb)
                    }
                    Log.d(TAG, "openWeb() urlWeb:$urlWeb")
                    launchUrl(ctx, urlWeb)
                }

            } else {
                Utilities.showCustomToast(ctx.getString(R.string.no_connection), 0, 1, ctx)
            }
        }

        /**
         * Same routing as the overload above, but the URL is always passed on without params.
         */
        @JvmStatic
        fun openWeb(urlWeb: String, ctx: Context, title: String?, libre: Boolean) {
            expType = 0
            if (Connectivity.isOnline(ctx)) {
                if (urlWeb.contains(KEY_OPEN_EXTERNAL) || urlWeb.contains(KEY_OPEN_EXTERNAL_ENC)) {
                    openExternal(ctx, urlWeb)
                } else {
                    launchUrl(ctx, urlWeb)
                }
            } else {
                Utilities.showCustomToast(ctx.getString(R.string.no_connection), 0, 1, ctx)
            }
        }

        /**
         * Sets expType to 3 before starting the activity, so the new instance's getCloseBehavior
         * builds a module behavior.
         */
        @JvmStatic
        fun openExpModuleWeb(
            urlWeb: String, ctx: Context, title: String?, expModuleId: String?, expOpenByDef: Boolean
        ) {
            expType = 3
            if (Connectivity.isOnline(ctx)) {
                if (urlWeb.contains(KEY_OPEN_EXTERNAL) || urlWeb.contains(KEY_OPEN_EXTERNAL_ENC)) {
                    openExternal(ctx, urlWeb)
                } else {
                    val intent =  Intent(ctx, WebviewActivity::class.java).putExtra(KEY_URL, urlWeb).putExtra(KEY_TITULO, title)
                    intent.putExtra("expContentId", expModuleId)
                    intent.putExtra("expOpenByDef", expOpenByDef)
                    intent.putExtra("expKey", expType)
                    ctx.startActivity(intent)
                }
            } else {
                Utilities.showCustomToast(ctx.getString(R.string.no_connection), 0, 1, ctx)
            }
        }

        @JvmStatic
        fun openExpContentWeb(
            urlWeb: String, ctx: Context, title: String?, libre: Boolean, tagOpenBrowser: String?,
            expContentId: String?
        ) {
            // Set before the activity starts, so getCloseBehavior picks the content behavior. The
            // libre flag travels as "expShouldOpen".
            expType = 1
            if (Connectivity.isOnline(ctx)) {

                if (urlWeb.contains(KEY_OPEN_EXTERNAL) || urlWeb.contains(KEY_OPEN_EXTERNAL_ENC)) {
                    openExternal(ctx, urlWeb)
                } else {
                    ctx.startActivity(
                        Intent(ctx, WebviewActivity::class.java).putExtra(KEY_URL, urlWeb)
                            .putExtra("expShouldOpen", libre)
                            .putExtra(KEY_TITULO, title)
                            .putExtra(KEY_OPENBROWSER, tagOpenBrowser)
                            .putExtra("expContentId", expContentId)
                            .putExtra("expKey", expType)
                    )
                }
            } else {
                Utilities.showCustomToast(ctx.getString(R.string.no_connection), 0, 1, ctx)
            }
        }

        /**
         * Opens the URL with whatever app handles ACTION_VIEW for it.
         */
        private fun openExternal(context: Context, url: String) {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }

        /**
         * Using a set collapses duplicates when a package has several matching activities.
         */
        fun extractPackageNames(resolveInfos: List<ResolveInfo>): Set<String> {
            val packageNames = HashSet<String>()
            for (info in resolveInfos) {
                val packageName = info.activityInfo.packageName
                packageNames.add(packageName)
            }
            return packageNames
        }

        /**
         * Finds browsable handlers of the URI that are not browsers, by removing the packages that
         * answer a generic http intent. If none are left it returns false and launchUrl falls back
         * to Custom Tabs.
         */
        private fun launchNativeBeforeApi30(context: Context, uri: Uri): Boolean {
            Log.d(TAG, "launchNativeBeforeApi30()")
            val browserIntent = Intent().setAction(Intent.ACTION_VIEW).addCategory(Intent.CATEGORY_BROWSABLE)
                .setData(Uri.fromParts("http", "", null))
            val pm = context.packageManager

            val browserResolveInfos =
                pm.queryIntentActivities(browserIntent, 0)
            // now add all apps another intent can resolve
            val intent = Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE)
            val appResolveInfos = pm.queryIntentActivities(intent, 0)
            // create a list of packageNames that appImplicitResolveInfos that
            // are not in the browserResolveInfos
            val packageNames = extractPackageNames(browserResolveInfos)
            val packageNamesAll = extractPackageNames(appResolveInfos)
            // removeAll packageNames from browsersPN
            val packageNamesToTest = packageNamesAll.toMutableSet()
            // For example, handlers {browser, app} minus browsers {browser} leaves {app}, so the
            // intent starts. Browsers can still appear in the system's resolver.
            packageNamesToTest.removeAll(packageNames)
            if (packageNamesToTest.isEmpty()) {
                return false
            } else {
                // Since we know that something out there is able to resolve this that
                // is neither a Browser App, allow Android to resolver it
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                Log.d(TAG, "launchNativeBeforeApi30() startActivity!")
                context.startActivity(intent)
                return true
            }
        }

        fun getUrlWithParams(context: Context, url: String): String {
            val webViewParams = CierreApp.getWebViewParams(context, true)
            var urlWeb = url
            if (urlWeb.contains("?")) {
                urlWeb += webViewParams.replace("?", "&")
            } else {
                urlWeb += webViewParams
            }
            Log.d(TAG, "getUrlWithParams() urlWeb:$urlWeb")
            return urlWeb
        }

        /**
         * Relies on FLAG_ACTIVITY_REQUIRE_NON_BROWSER: the start succeeds only if a non-browser
         * app handles the URI.
         */
        fun launchNativeApi30(context: Context, uri: Uri): Boolean {
            Log.d(TAG, "launchNativeApi30()")
            var launched = false
            val intent = Intent(Intent.ACTION_VIEW, uri)
            intent.addCategory(Intent.CATEGORY_BROWSABLE)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.addFlags(Intent.FLAG_ACTIVITY_REQUIRE_NON_BROWSER)

            try {
                val act: PackageManager.NameNotFoundException? = null
                if (act == null) {
                    Log.d(TAG, "launchNativeApi30() startActivity!")
                    context.startActivity(intent)
                    launched = true
                } else {
                    throw act
                }
            } catch (e: ActivityNotFoundException) {
                // Thrown when only browsers can handle the URI; launched stays false, so launchUrl
                // falls back to Custom Tabs.
                Log.e(TAG, "launchNativeApi30() ActivityNotFoundException: ${e.message}")
            } catch (e: PackageManager.NameNotFoundException) {
                Log.e(TAG, "launchNativeApi30() NameNotFoundException: ${e.message}")
            } catch (e: Exception) {
                Log.e(TAG, "launchNativeApi30() Exception: ${e.message}")
            }
            return launched
        }


        /**
         * Picks the native-app check by API level: the flag-based one from API 30 (R) on, the
         * package-comparison one before that. Custom Tabs opens only when no native app was
         * launched.
         */
        fun launchUrl(context: Context, url: String) {
            try {
                val uriBuilder = Uri.parse(url)
                var launched: Boolean
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    launched = launchNativeApi30(context, uriBuilder)
                } else {
                    launched = launchNativeBeforeApi30(context, uriBuilder)
                }
                Log.d(TAG, "launchUrl() CustomTabs launched:$launched | url: $url")
                if (!launched) {
                    val customTabsIntent = CustomTabsIntent.Builder().build()
                    // NEW_TASK allows a non-Activity context; NO_HISTORY keeps the tab off the
                    // back stack once the user leaves it.
                    customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_TASK)
                    customTabsIntent.launchUrl(context, uriBuilder)
                    Log.d(TAG, "launchUrl() with CustomTabs")
                }
            } catch (exp: Exception) {
                // Failures are only logged, so nothing opens and the caller gets no error.
                Log.e(TAG, "launchUrl() with CustomTabs exception $exp")
            }
        }
    }
}
