package com.tallevel.grdroid.ads

import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import com.tallevel.grdroid.customwebview.WebviewActivity

/**
 * WebViewClient of an [Advertisement]. Page loads go to the two hooks [shouldOverrideUrl] and
 * [shouldIntercept], which subclasses replace. The ad reports the user's taps through [OnClick],
 * so a navigation that follows a tap is an ad click: by default it is opened outside the ad's
 * WebView (with the app's params appended when addData), unless the ad is internal
 * ("target=self") or the url belongs to one of the ignored domains.
 */
open class CustomBaseWebViewClient() : WebViewClient(), Advertisement.AdWebViewListener {
    protected var advertisement: View? = null
    protected var isInternal = false
    protected var addData = false

    /** Set by a tap on the ad, cleared once the tap's navigation is handled. */
    protected var click = false
    protected var disableClick = false
    private var domains: Array<String>? = null

    constructor(advertisement: View, isInternal: Boolean, addData: Boolean) : this() {
        updateBaseParams(advertisement, isInternal, addData)
    }

    /**
     * Binds the client to the ad that uses it (a client can be built before its ad).
     */
    fun updateBaseParams(advertisement: View, isInternal: Boolean, addData: Boolean) {
        this.advertisement = advertisement
        this.isInternal = isInternal
        this.addData = addData
    }

    override fun OnClick(click: Boolean) {
        this.click = click
    }

    override fun StartParams(domains: Array<String>?, addData: Boolean) {
        this.domains = domains
        this.addData = addData
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
        shouldOverrideUrl(view, request.url.toString())

    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
        shouldIntercept(view, request.url.toString())

    /**
     * Returns true when the url must not be loaded in the ad's WebView.
     */
    open fun shouldOverrideUrl(web: WebView, url: String?): Boolean {
        if (url != null && click && !disableClick && !isInternal && !shouldIgnoreUrl(url)) {
            click = false
            WebviewActivity.openWeb(url, web.context, addData, true)
            return true
        }
        return false
    }

    /**
     * A response to use instead of loading url, or null to load it.
     */
    open fun shouldIntercept(view: WebView, url: String?): WebResourceResponse? = null

    /**
     * True when the url contains one of the ignored domains; such urls load in the ad's WebView
     * and are not taken as clicks.
     */
    fun shouldIgnoreUrl(url: String): Boolean =
        domains?.any { it.isNotBlank() && url.contains(it.trim()) } ?: false
}
