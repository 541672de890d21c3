/*
 * Builds an ad view: a RelativeLayout that holds a WebView loading the given URL, plus an optional
 * close button at its top right. getInstance creates the view, gives it an increasing internal id,
 * builds the close button and then calls load(). load() creates the WebView on the main
 * dispatcher, adds the views and reports success to the ADListener. The HTML size stored by
 * changeDimensions drives setDimens, which fits the requested box to that aspect ratio and passes
 * the result to rescale to size the WebView and set its initial zoom. Taps found by the touch
 * listener go to the CustomBaseWebViewClient, or to WebviewActivity for "layertype=none" URLs.
 */
package com.tallevel.grdroid.ads

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.ViewParent
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageButton
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import com.tallevel.grdroid.R
import com.tallevel.grdroid.customwebview.WebviewActivity
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.utilerias.Screen
import com.tallevel.grdroid.utilerias.Utilities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.abs

/**
 * Clase Advertisement, contiene el webview que muestra el anuncio tal y como viene en el response, además de ejecutar los
 * onClick y de manejar el evento de close, para "removerlo" del container padre. Esta clase implementa la interfaz
 * [BaseAdvertisement], la cual permite acceder a algunas de las propiedades de esta clase.
 */
class Advertisement private constructor(
    ctx: Context,
    url: String,
    adConfig: AdConfig?,
    private val listener: ADListener,
    ignoreDomains: String?,
    private val addData: Boolean,
    webViewClient: CustomBaseWebViewClient?
) : RelativeLayout(ctx), BaseAdvertisement {
    /**
     * Sequential id taken from the companion counter and returned by getId() in place of the View
     * id.
     */
    private var internalId = 0
    private val adCfg: AdConfig
    private val domains: Array<String>?
    private val homeUrl: String
    private var ready = false
    /**
     * htmlW and htmlH hold the native size of the ad content. Both stay 0 until changeDimensions
     * is called, and setDimens and rescale divide by them.
     */
    private var htmlW = DFLT_WIDTH
    private var htmlH = DFLT_HEIGHT
    /**
     * Set by setCloseListener. While it is null, load never adds the close button, and a close
     * click only hides the button.
     */
    private var parentCloseListener: OnClickListener? = null
    /**
     * Vertical space kept above the WebView so the close button does not cover the content; 0 when
     * the ad cannot be closed.
     */
    private var buttonOverlap = 0
    private val isInternal: Boolean
    /**
     * Reused when one is passed to getInstance, otherwise created in buildWebViewClient.
     */
    private var mWebClient: CustomBaseWebViewClient?
    private fun buildAdvertisement(context: Context) {
        val dens = Screen.getDensidad(context)
        val margin = (MARGIN * dens).toInt()
        val padding = (PADDING * dens).toInt()
        // Example: with density 2 and PADDING 6, the overlap is 24 + 12 = 36 px.
        buttonOverlap = if (adCfg.isCerrable) (12 * dens).toInt() + padding else 0
        layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        gravity = Gravity.CENTER_HORIZONTAL
        setBackgroundColor(Color.TRANSPARENT)
        val rP = LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
        rP.addRule(ALIGN_PARENT_TOP)
        // Lines up the button's right edge with the WebView, which is found among the siblings by
        // ID_WEBVIEW.
        rP.addRule(ALIGN_RIGHT, ID_WEBVIEW)
        rP.setMargins(margin, 0, 0, 0)
        closeButton = AppCompatImageButton(context).apply {
            id = ID_CLOSE
            background = ContextCompat.getDrawable(context, R.drawable.ic_close_dialog)
            setImageDrawable(
                VectorDrawableCompat.create(
                    context.resources,
                    R.drawable.ic_cross_white,
                    null
                )
            )
            // Stays hidden until load shows it one second after adding it.
            visibility = GONE
            layoutParams = rP
            setOnClickListener(closeListener)
            setPadding(padding, padding, padding, padding)
            //compat
            ViewCompat.setElevation(this, 2f)
        }
    }

    @SuppressLint("SetJavaScriptEnabled", "ClickableViewAccessibility")
    private fun buildWebView(ctx: Context): WebView {
        Log.d(TAG, "buildWebView(): $homeUrl")
        val widget = WebView(ctx)
        widget.id = ID_WEBVIEW
        widget.setBackgroundColor(Color.TRANSPARENT)
        widget.isVerticalScrollBarEnabled = false
        widget.isHorizontalScrollBarEnabled = false
        widget.settings.javaScriptEnabled = true
        widget.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        // Together with LOAD_NO_CACHE, this makes each load fetch the ad again.
        widget.clearCache(true)
        val wP = LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        wP.addRule(ALIGN_PARENT_BOTTOM)
        wP.addRule(CENTER_HORIZONTAL)
        // The top margin leaves room for the close button. The negative bottom margin of one dp
        // pulls the WebView down by that amount.
        wP.setMargins(
            0, buttonOverlap,
            0, (-(1 * Screen.getDensidad(ctx))).toInt()
        )
        widget.layoutParams = wP
        // Must come before the next line, which asserts that mWebClient is non-null.
        buildWebViewClient()
        widget.webViewClient = mWebClient!!
        widget.setOnTouchListener(object : OnTouchListener {
            private var x = 0f
            private var y = 0f
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        x = event.rawX
                        y = event.rawY
                    }
                    MotionEvent.ACTION_UP -> {
                        // A move of under 15 px on both axes between down and up counts as a tap.
                        // Larger moves are treated as scrolls and ignored.
                        if (abs(x - event.rawX) < 15 && abs(y - event.rawY) < 15) { //'clic'
                            // For these URLs the page opens in WebviewActivity, and the event is
                            // consumed so the WebView does not also handle the tap.
                            if (homeUrl.contains("layertype=none")) {
                                WebviewActivity.openWeb(
                                    homeUrl,
                                    context,
                                    homeUrl,
                                    true
                                )
                                (v as WebView).stopLoading()
                                return true
                            }
                            // Other taps are reported to the client. The false return below still
                            // lets the WebView process the touch.
                            mWebClient?.OnClick(true)
                        }
                    }
                }
                return false
            }
        })
        return widget
    }

    private fun buildWebViewClient() {
        // A client passed to getInstance is updated in place with this ad's parameters instead of
        // being replaced.
        if (mWebClient != null) {
            mWebClient!!.updateBaseParams(view, isInternal, addData)
        } else mWebClient =
            CustomBaseWebViewClient(view, isInternal, addData)
        mWebClient?.StartParams(domains, addData)
    }

    private fun load() {
        try {
            // Views are created and added on the main thread.
            CoroutineScope(Dispatchers.Main).launch {
                context?.let { context ->
                    val webview = buildWebView(context)
                    webview.loadUrl(homeUrl)
                    addView(webview)
                    // The close button is added only when a close listener is set and the config
                    // allows closing.
                    if (parentCloseListener != null && adCfg.isCerrable) {
                        addView(closeButton)
                        CoroutineScope(Dispatchers.Main).apply {
                            launch {
                                delay(1000)
                                closeButton?.visibility = VISIBLE
                            }
                        }
                    }
                    listener?.let {
                        // ready becomes true once the views are added, even though loadUrl may
                        // still be loading the page.
                        ready = true
                        it.onADSuccess(view as Advertisement)
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Advertisement load() ${e.message}")
        }
    }

    /**
     * Only the first WebView child is resized; the loop stops there.
     */
    private fun rescale(width: Int, height: Int, reload: Boolean) {
        for (i in 0 until childCount) {
            val w = getChildAt(i)
            if (w is WebView) {
                val w1: WebView = w
                val widgetWebView = w1
                widgetWebView.layoutParams.width = width
                widgetWebView.layoutParams.height = height
                // Scales by the tighter axis: by height when the target box is relatively wider
                // than the HTML, otherwise by width. Example: HTML 300x250 into 600x400 gives
                // 400/600 = 0.667, which is below 250/300 = 0.833, so scale = 100/(250/400) - 1 =
                // 159, used as a percentage by setInitialScale.
                val scale =
                    if (height / width.toDouble() < htmlH / htmlW.toDouble()) (100 / (htmlH / height.toDouble()) - 1).toInt() else (100 / (htmlW / width.toDouble()) - 1).toInt()
                widgetWebView.setInitialScale(scale)
                if (reload) {
                    listener?.refreshView(this)
                }
                break
            }
        }
    }

    /**
     * Only stores the values and does not resize. It must be called with nonzero sizes before
     * setDimens.
     */
    fun changeDimensions(hw: Int, hh: Int) {
        htmlW = hw
        htmlH = hh
    }

    fun getButtonOverlap(): Int {
        return if (adCfg.isCerrable) buttonOverlap else 0
    }

    override fun getHtmlWidth(): Int = htmlW

    override fun getHtmlHeight(): Int = htmlH

    override fun getId(): Int = internalId

    override fun getView(): View = this

    override fun getViewParent(): ViewParent? = parent

    override fun isReady(): Boolean = ready

    internal var closeButton: AppCompatImageButton? = null
    /**
     * Tags the clicked view with the ad's position so the parent can tell which ad to remove.
     */
    private val closeListener = OnClickListener {
        if (parentCloseListener != null) {
            it.tag = adCfg.posicion
            parentCloseListener!!.onClick(it)
        } else {
            it.visibility = GONE
        }
    }

    fun refreshView() {
        listener?.let { it.refreshView(view as Advertisement) }
    }

    fun setCloseListener(closeListener: OnClickListener?) {
        parentCloseListener = closeListener
    }

    /**
     * Fits the requested box to the HTML aspect ratio. It keeps the width and derives the height,
     * unless the given height is positive and smaller than that height; then it keeps the height
     * and derives the width. Example with HTML 300x250: a 600x400 request derives height 500,
     * which is above 400, so the result is 480x400. A 600x0 request gives 600x500.
     */
    public override fun setDimens(newWidth: Int, newHeight: Int) {
        var width = newWidth
        var height = newHeight
        val dens = Screen.getDensidad(context)
        val htmlA = width * (htmlH / htmlW.toDouble())
        val compareHtmlA = Math.round(htmlA).toInt()
        val w: Int
        val h: Int
        if (height in 1 until compareHtmlA) {
            w = Math.round(height * (htmlW / htmlH.toDouble())).toInt()
            h = height
        } else {
            w = width
            h = compareHtmlA
        }
        width = w
        height = h
        val lP = layoutParams
        // Resizing and rescaling happen only when the current layout size differs from the fitted
        // size.
        if (lP.width != width || lP.height != height) {
            lP.width = width
            // The container height adds the button overlap minus one dp, which matches the
            // WebView's top and bottom margins.
            if (parentCloseListener != null && adCfg.isCerrable) lP.height =
                height + buttonOverlap - (1 * dens).toInt() else lP.height = height
            rescale(width, height, false)
        }
    }

    interface AdWebViewListener {
        fun OnClick(click: Boolean)
        fun StartParams(domains: Array<String>?, addData: Boolean)
    }

    companion object {
        @JvmStatic
        fun getInstance(
            ctx: Context,
            url: String,
            adConfig: AdConfig?,
            listener: ADListener,
            ignoreDomains: String?,
            addData: Boolean,
            webViewClient: CustomBaseWebViewClient? = null
        ): Advertisement {
            val a = Advertisement(
                ctx,
                url,
                adConfig,
                listener,
                ignoreDomains,
                addData,
                webViewClient
            )
            // counter lives in the companion, so all instances share it.
            a.internalId =
                counter++ //asignar un valor al id interno
            a.buildAdvertisement(ctx)
            // Runs after buildAdvertisement so that the close button already exists.
            a.load()
            return a
        }

        private var counter = 0
        private const val ID_WEBVIEW = 987564324
        private const val ID_CLOSE = 123987456
        private const val TAG = "Advertisement"
        private const val DFLT_WIDTH = 0
        private const val DFLT_HEIGHT = 0
        private const val PADDING = 6
        private const val MARGIN = 4
    }

    init {
        adCfg = adConfig ?: AdConfig()
        // Splits a comma-separated list into entries; null or empty input gives null.
        domains = if (!Utilities.isNullorEmpty(ignoreDomains)) ignoreDomains!!.split(",")
            .toTypedArray() else null
        homeUrl = url
        // A URL containing "target=self" marks the ad as internal, and this flag is passed to the
        // web client.
        isInternal = url.contains("target=self")
        mWebClient = webViewClient
    }
}
