package com.tallevel.cancha.clients

import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceResponse
import android.webkit.WebView
import com.tallevel.cancha.R
import com.tallevel.cancha.activities.DetailActivity
import com.tallevel.cancha.objects.ArticuloBase
import com.tallevel.cancha.parsers.WsNoticiasParser
import com.tallevel.cancha.utils.Utils
import com.tallevel.grdroid.ads.Advertisement
import com.tallevel.grdroid.ads.CustomBaseWebViewClient
import com.tallevel.grdroid.customwebview.WebviewActivity
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.net.Downloader
import com.tallevel.grdroid.net.JsonDownloader
import com.tallevel.grdroid.utilerias.Utilities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.Locale

class CustomWebViewClient : CustomBaseWebViewClient {

    constructor()

    /**
     * Passes the ad and both flags to the base class, and also stores isInternal and addData in
     * the fields this class reads.
     */
    constructor(advertisementIntance: Advertisement, isInternal: Boolean, addData: Boolean) : super(
        advertisementIntance,
        isInternal,
        addData
    ) {
        this.isInternal = isInternal
        this.addData = addData
    }

    override fun shouldOverrideUrl(web: WebView, url: String?): Boolean {
        if (url != null) {
            if (url.contains(GR_RESIZE_HTM))
                web.stopLoading()
            else if (url.lowercase(Locale.getDefault()).startsWith("grapp://"))
                disableClick = true
            else if (url.lowercase(Locale.getDefault()).startsWith("mailto:")) {
                val intent = Intent(Intent.ACTION_SENDTO).apply {
                    data = Uri.parse(url)
                }
                // Checks for a handler first, so a device without a mail app does not hit an
                // ActivityNotFoundException.
                if (intent.resolveActivity(web.context.packageManager) != null) {
                    web.context.startActivity(intent)
                }

                return false
            } else {
                val context = web.context
                if (click && !disableClick && !shouldIgnoreUrl(url)) {
                    // Resetting click before the async request means one tap sends at most one
                    // request.
                    click = false
                    // Stopping and going back keeps the WebView on the ad page instead of showing
                    // the tapped link.
                    web.stopLoading()
                    web.goBack()
                    val finalData = if (addData) Utils.addUrlParams(web.context, url) else url
                    val dm = Utils.getDataManager(context)
                    var liga = dm.getConfig("url_ws_liga_universal")
                    if (Utilities.isNullorEmpty(liga)) {
                        liga = context.getString(R.string.ligaUniversal)
                    }
                    // The request has the form liga + idGrupo + "?url=" + encoded finalData. The
                    // configured base wins, and the string resource is used when the config is
                    // null or empty.
                    val urlFinal = liga + Utils.getIdGrupo(context) + ("?url=" + Uri.encode(finalData))

                    val jd = JsonDownloader()
                    jd.parser(WsNoticiasParser(context))
                        .async(urlFinal, object : Downloader.DownloadListener {
                            override fun onDownloadReady(success: Boolean, map: Map<String, Any>?) {
                                // Only a non-null empty map opens the web view, so map = {} opens
                                // finalData. A null map, or a map with no article, goes to the
                                // else branch and is logged.
                                if (map != null && map.isEmpty()) {
                                    WebviewActivity.openWeb(
                                        finalData,
                                        web.context,
                                        false,
                                        true
                                    )
                                } else {
                                    val ab = map?.get("article") as ArticuloBase?
                                    if (ab != null)
                                        DetailActivity.open(ab, 0, context)
                                    else
                                        Log.e(TAG, "ArticuloBase is null")
                                }
                            }

                        })
                }
                return false
            }

            return true
        }

        return false
    }

    /**
     * Applies the same tap handling to resource requests. A non-null result replaces the resource,
     * and null lets it load normally.
     */
    override fun shouldIntercept(view: WebView, url: String?): WebResourceResponse? {
        var wrr: WebResourceResponse? = null
        if (click && !disableClick && url != null && !shouldIgnoreUrl(url)) {
            click = false
            val context = view.context
            // WebView calls and activity starts belong on the main thread, but intercept calls
            // arrive on a WebView background thread. The work is therefore posted to
            // Dispatchers.Main, and the method returns at once.
            CoroutineScope(Dispatchers.Main).launch {
                view.stopLoading()
                view.goBack()
                val finalData = if (addData) Utils.addUrlParams(view.context, url) else url
                val dm = Utils.getDataManager(context)
                var liga = dm.getConfig("url_ws_liga_universal")
                if (Utilities.isNullorEmpty(liga)) {
                    liga = context.getString(R.string.ligaUniversal)
                }
                val urlFinal = liga + Utils.getIdGrupo(context) + ("?url=" + Uri.encode(finalData))

                val jd = JsonDownloader()
                jd.parser(WsNoticiasParser(context))
                    .async(urlFinal, object : Downloader.DownloadListener {
                        override fun onDownloadReady(success: Boolean, map: Map<String, Any>?) {
                            if (map != null && map.isEmpty()) {
                                WebviewActivity.openWeb(finalData, view.context, false, true)
                            } else {
                                val ab = map?.get("article") as ArticuloBase?
                                if (ab != null)
                                    DetailActivity.open(ab, 0, context)
                                else
                                    Log.e(TAG, "ArticuloBase is null")
                            }
                        }

                    })
            }
            // An empty response with no MIME type, encoding or data blocks the tapped resource.
            wrr = WebResourceResponse(null, null, null)
        } else if (click && disableClick) {
            click = false
            wrr = WebResourceResponse(null, null, null)
            CoroutineScope(Dispatchers.Main).launch {
                view.stopLoading()
                view.goBack()
            }
        }
        // Null when no tap is pending, so ordinary resources load untouched.
        return wrr
    }

    companion object {
        private const val TAG: String = "Advertisement CANCHA"
        /**
         * Matched anywhere in the URL, so any address containing resize.htm is stopped.
         */
        private const val GR_RESIZE_HTM = "resize.htm"
    }

}
