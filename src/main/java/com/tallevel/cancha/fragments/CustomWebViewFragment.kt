/*
 * Hosts a WebView that loads a page built from the fragment arguments, inside the paywall base
 * class. onCreateView reads the arguments, appends query parameters, sets up the WebView and its
 * client, then wires the reload, close, back and forward buttons. The client callbacks show the
 * progress bar, reveal the WebView once a page finishes and update the back/forward buttons
 * through updateNavigation. Every method shares the webView field. onDestroyView clears and
 * destroys it, and after that the safe-call methods do nothing.
 */
package com.tallevel.cancha.fragments

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.fragment.app.FragmentManager

import com.tallevel.cancha.MainActivity
import com.tallevel.cancha.R
import com.tallevel.cancha.interfaces.BackCapable
import com.tallevel.cancha.utils.Utils
import com.tallevel.grdroid.cierre.CierreApp
import com.tallevel.grdroid.cierre.paywall.CierreFragment
import com.tallevel.grdroid.cierre.paywall.CloseBehavior
import com.tallevel.grdroid.interfaces.Reloadable

import java.io.UnsupportedEncodingException
import java.net.URLEncoder

/**
 * WebView custom.
 *
 */
class CustomWebViewFragment : CierreFragment(), Reloadable, BackCapable {

    private var webView: WebView? = null
    private var titulo: String? = null
    private var url: String? = null
    private var progress: ProgressBar? = null
    private var cerrarApp = false

    private var btnBack: ImageView? = null
    private var btnForward: ImageView? = null

    private var tipo: String? = null

    companion object {

        private const val URL_FALLBACK =
            "file:///android_asset/html/offlinepage.html"

        @Suppress("unused")
        const val KEY_HIDE_TOPBAR = "hideTopBar"
    }

    /**
     * Concatenar parametros en el url
     */
    private fun concatIS3params(context: Context, rawUrl: String?): String {
        // Uses '&' when the URL already has a query, so the app id and version are added as extra
        // parameters instead of starting a second query; a null rawUrl gets '?'.
        val separator = if (rawUrl?.contains("?") == true) "&" else "?"
        var version = Utils.getVersionName(context)
        try {
            // The version name is percent-encoded so spaces or symbols cannot break the query
            // string; if encoding fails, the raw value is used.
            version = URLEncoder.encode(version, "UTF-8")
        } catch (e: UnsupportedEncodingException) {
            // Se conserva la version sin codificar.
        }
        return rawUrl + separator +
                "grcidapp=" + Utils.getIdGrupo(context) + "&grcversionapp=" + version
    }

    /**
     * Actualiza el enable / disable de los botones de navegación.
     */
    private fun updateNavigation() {
        webView?.let {
            // Unavailable directions are only dimmed to 0.3125 alpha, not disabled, so the buttons
            // stay clickable; goBackward still acts when there is no history.
            btnBack?.alpha = if (it.canGoBack()) 1.0f else 0.3125f
            btnForward?.alpha = if (it.canGoForward()) 1.0f else 0.3125f
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view =
            inflater.inflate(R.layout.custom_webview_cancha, container, false)

        arguments?.let {
            url = it.getString("url")
            titulo = it.getString("titulo")
            cerrarApp = it.getBoolean("cerrarApp")
            tipo = it.getString("tipo")
        }

        var parametros =
            Utils.getParametrosWebView(requireActivity(), true)
        // When the page URL already has a query, every '?' in the extra parameters becomes '&';
        // for example url "a?x=1" with parametros "?p=2" gives "a?x=1&p=2".
        if (url?.contains("?") == true) parametros =
            parametros.replace("?", "&")

        webView = view.findViewById(R.id.CustomWebView_web_main)
        // Hidden until onPageFinished, so the user sees the progress bar instead of a blank or
        // half-drawn page.
        webView?.visibility = View.INVISIBLE
        progress = view.findViewById(R.id.CustomWebView_pbr_main)

        val txtTitle =
            view.findViewById<TextView>(R.id.CustomWebView_txt_titulo)
        txtTitle.text = titulo

        // Boton "atras"
        btnBack = view.findViewById(R.id.CustomWebView_img_back)
        // Boton "adelante"
        btnForward = view.findViewById(R.id.CustomWebView_img_forward)

        val settings = webView?.settings
        // Each load is fetched from the network instead of the HTTP cache.
        settings?.cacheMode = WebSettings.LOAD_NO_CACHE
        settings?.javaScriptEnabled = true
        settings?.setSupportZoom(true)
        settings?.builtInZoomControls = true

        webView?.webViewClient = object : WebViewClient() {

            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                return if (request.url.toString().contains("cronicaclick://")) true
                else super.shouldOverrideUrlLoading(view, request)
            }

            override fun onPageStarted(
                view: WebView?,
                url: String?,
                favicon: Bitmap?
            ) {
                progress?.visibility = View.VISIBLE
                super.onPageStarted(view, url, favicon)
                updateNavigation()
            }

            override fun onPageFinished(view: WebView?, url: String?) {

                // Ocultamos la barra de progreso.
                progress?.visibility = View.INVISIBLE

                // Activamos la visibilidad del webview.
                webView?.visibility = View.VISIBLE

                super.onPageFinished(view, url)
                updateNavigation()
            }

            @SuppressLint("NewApi")
            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {

                // Only a main-frame failure with error code -2 swaps in the bundled offline page;
                // failures of sub-resources leave the current page alone.
                error?.let {
                    // Manejar error pagina no cargada
                    if (it.errorCode == -2 && request?.isForMainFrame == true) view?.loadUrl(URL_FALLBACK)
                }

                super.onReceivedError(view, request, error)
                updateNavigation()
            }
        }

        webView?.apply {
            // The URL plus the adjusted parametros, for example "a?x=1&p=2", then gets
            // "&grcidapp=...&grcversionapp=..." appended by concatIS3params.
            loadUrl(concatIS3params(context, this@CustomWebViewFragment.url + parametros))
        }

        val reload = view.findViewById<View>(R.id.CustomWebView_img_reload)
        reload.setOnClickListener {
            reload()
        }

        val close = view.findViewById<View>(R.id.CustomWebView_img_close)
        close.setOnClickListener {
            activity?.let { act ->
                val fm: FragmentManager = act.supportFragmentManager
                var processed = false
                // If the top back-stack entry is named with "DETAIL", it is popped synchronously,
                // so the next check sees the container's state after the pop.
                if (fm.backStackEntryCount > 0) {
                    val name = fm.getBackStackEntryAt(fm.backStackEntryCount - 1).name
                    if (name != null && name.contains("DETAIL")) {
                        fm.popBackStackImmediate()
                        processed = true
                    }
                }

                // Falls back to MainActivity when nothing was popped, or when the pop left
                // Main_frg_RDO empty: "web" pages go through onBackPressed, everything else resets
                // the detail panel.
                if (!processed || fm.findFragmentById(R.id.Main_frg_RDO) == null) {
                    MainActivity.getInstance()?.let {
                        if (tipo == "web") it.onBackPressed()
                        else it.resetDetailPanel()
                    }
                }
            }
        }

        btnBack?.setOnClickListener { goBackward() }

        btnForward?.setOnClickListener { goForward() }

        createWebviewCierre(view, true)

        return view
    }

    override fun getCloseBehavior(): CloseBehavior {
        return CloseBehavior.build(2)
    }

    override fun onDestroyView() {
        // The cache, form data and history are cleared before destroy, and the fields are set to
        // null so late callbacks and clicks hit the safe calls and do nothing.
        finish()
        webView?.destroy()
        webView = null
        progress = null
        btnBack = null
        btnForward = null
        super.onDestroyView()
    }

    override fun reload() {
        webView?.reload()
    }

    /**
     * Back button navigation
     */
    private fun goBackward() {
        webView?.let {
            if (it.canGoBack()) it.goBack()
            else {
                // With no WebView history left, URLs containing "ficha" pop the activity back
                // stack and all others reset the detail panel; each branch throws if MainActivity
                // has no instance.
                if (url?.contains("ficha") == true) {
                    requireNotNull(MainActivity.getInstance()).supportFragmentManager.popBackStackImmediate()
                } else MainActivity.getInstance()!!.resetDetailPanel()
            }
        }
    }

    /**
     * Advance button navigation
     */
    private fun goForward() {
        webView?.let { if (it.canGoForward()) it.goForward() }
    }

    /**
     * Clears all data stored by the WebView.
     */
    private fun finish() {
        webView?.let {
            it.clearCache(true)
            it.clearFormData()
            it.clearHistory()
        }
    }

    /**
     * Back-key hook: returns true only when the press was used to go back in the WebView history,
     * so the caller handles it otherwise.
     */
    override fun goBack(): Boolean {
        return if (webView?.canGoBack() == true) {
            webView?.goBack()
            true
        } else false
    }

    override fun onResume() {
        // The paywall status is checked on every resume, before the base class resumes.
        checkCierre(CierreApp.getStatusNav(context))
        super.onResume()
    }

    override fun trialContentId(): String? {
        return null
    }
}
