/*
 * Fetches a URL with OkHttp and hands the response stream to the subclass's handleResult, which
 * parses it into a shared result map. Setters such as body, addHeader and userAgent store state on
 * the instance and must run before sync or async. sync builds a GET or POST, unwraps gzip or zip
 * bodies based on the URL, records success, and then notifyResult delivers the map to the listener
 * on the main thread. async sets the listener and tag and runs sync on the IO dispatcher.
 */
package com.tallevel.grdroid.net

import androidx.core.util.Pair
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.utilerias.Utilities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONException
import org.xml.sax.SAXException
import java.io.IOException
import java.io.InputStream
import java.util.zip.GZIPInputStream
import java.util.zip.ZipInputStream

/**
 * T is meant to be the concrete subclass, since the fluent setters return this through an
 * unchecked cast to T.
 */
abstract class Downloader<T> {
    @JvmField
    var mDownloadListener: DownloadListener? = null
    private var mConnectTimeoutMs = DEFAULT_TIMEOUT_MS
    private var mReadTimeoutMs = DEFAULT_TIMEOUT_MS
    private var mStrBody: String? = null
    private var mTag: Any? = null
    private val mLstHeaders = arrayListOf<Pair<String, String>>()
    /**
     * Written by sync on the worker thread and read later in the main-thread coroutine started by
     * notifyResult.
     */
    @JvmField
    var success = false
    private var contentType = "application/x-www-form-urlencoded"

    fun interface DownloadListener {
        fun onDownloadReady(success: Boolean, downloadData: Map<String, Any>?)
    }

    /**
     * Receives null instead of a stream for a malformed URL, a missing response or a status of 400
     * or higher. Its return value becomes success only when the status is below 400.
     */
    @Throws(IOException::class)
    abstract fun handleResult(
        inputStream: InputStream?,
        downloadData: HashMap<String, Any>?
    ): Boolean

    fun body(strBody: String?): T {
        mStrBody = strBody
        return this as T
    }

    fun connectTimeout(connectTimeoutMs: Int): T {
        mConnectTimeoutMs = connectTimeoutMs
        return this as T
    }

    /**
     * Unlike the other setters it returns Unit, so it cannot be chained.
     */
    fun contentType(contentTypeString: String) {
        contentType = contentTypeString
    }

    /**
     * Reads the whole stream into memory and decodes it as UTF-8. A null stream yields EMPTY.
     */
    @Throws(IOException::class)
    fun inputStreamToString(inputStream: InputStream?): String {
        val empty = inputStream?.let {
            inputStream.readBytes().toString(Charsets.UTF_8)
        }
        return empty ?: EMPTY
    }

    fun addHeader(key: String, value: String): T = apply {
        mLstHeaders.add(Pair(key, value))
    } as T

    fun readTimeout(readTimeoutMs: Int) = apply {
        mReadTimeoutMs = readTimeoutMs
    } as T

    fun sync(urlPath: String?): Map<String, Any> {
        val downloadData = hashMapOf<String, Any>()
        success = false
        var response: Response? = null

        // This return comes before the try, so finally does not run: the listener is dropped
        // without a callback and handleResult is never called.
        if (Utilities.isNullorEmpty(urlPath)) {
            Log.e(TAG, "Url null or empty, cannot perform download")
            mDownloadListener = null
            return downloadData
        }
        mTag?.let { downloadData[KEY_TAG] = it }
        try {
            val requestBuilder = urlPath?.let {
                // The return inside this inline let exits sync itself. Because it sits inside the
                // try, finally still runs and notifies the listener, with success left false.
                if (it.toHttpUrlOrNull() == null) {
                    Log.e(
                        TAG, "$urlPath is a malformed url, returning null as response input " +
                                "stream."
                    )
                    handleResult(null, downloadData)
                    return downloadData
                }
                Request.Builder().url(it)
            }
            val auxBuilder = requestBuilder
            if (mLstHeaders.isNotEmpty())
                for (header in mLstHeaders) {
                    auxBuilder!!.addHeader(header.first as String, header.second as String)
                }

            // A non-empty body turns the request into a POST with the contentType media type;
            // otherwise it is a GET.
            if (!Utilities.isNullorEmpty(mStrBody)) {
                auxBuilder?.post(
                    mStrBody!!.toRequestBody(contentType.toMediaTypeOrNull())
                )
            } else {
                auxBuilder?.get()
            }

            val request = auxBuilder?.build()
            response = request?.let { HttpClient().client.newCall(it).execute() }

            // The gzip check needs the URL to end with ".gz", but the zip check matches anywhere
            // in the URL: "data.zip?v=2" is unzipped while "data.gz?v=2" is passed through raw.
            // For zip, nextEntry moves to the first entry, so handleResult sees only that entry.
            val inputStream = when {
                urlPath!!.endsWith(GZIP_EXTENSION) -> {
                    GZIPInputStream(response?.body?.byteStream())
                }
                urlPath.contains(ZIP_EXTENSION) -> {
                    ZipInputStream(response?.body?.byteStream()).also {
                        it.nextEntry
                    }
                }
                else -> {
                    response?.body?.byteStream()
                }
            }
            if (response != null) {
                // With a status below 400, handleResult's result becomes success. A 404, for
                // example, still calls handleResult but with null, and success stays false.
                success = if (response.code < 400) {
                    handleResult(inputStream, downloadData)
                } else {
                    handleResult(null, downloadData)
                }
            } else {
                handleResult(null, downloadData)
            }
            inputStream?.close()
        } catch (e: IOException) {
            Log.e(TAG, "IOException download(): " + e.message)
        } catch (e: JSONException) {
            Log.e(TAG, "JSONException download(): " + e.message)
        } catch (e: SAXException) {
            Log.e(TAG, "SAXException download(): " + e.message)
        } finally {
            response?.close()
            notifyResult(downloadData)
        }
        return downloadData
    }

    fun userAgent(userAgent: String): T =
        addHeader(H_USER_AGENT, userAgent)

    /**
     * Starts a new main-dispatcher coroutine, so the callback runs after sync returns. Afterwards
     * the listener is dropped and the map is cleared; this is the same map sync returned, so a
     * listener must copy any entries it wants to keep.
     */
    open fun notifyResult(downloadData: MutableMap<String, Any>) {

        CoroutineScope(Dispatchers.Main).launch {
            Log.i(TAG, "Notify: $mDownloadListener")
            mDownloadListener?.let {
                it.onDownloadReady(success, downloadData)
                mDownloadListener = null
                downloadData.clear()
            }
        }
    }

    /**
     * A null tag keeps the tag from an earlier call instead of clearing it.
     */
    fun async(urlPath: String?, downloadListener: DownloadListener?, tag: Any? = null) {
        tag?.let { mTag = it }
        mDownloadListener = downloadListener
        CoroutineScope(Dispatchers.IO).launch {
            sync(urlPath)
        }
    }

    companion object {
        private const val TAG = "Downloader"
        private const val DEFAULT_TIMEOUT_MS = 10_000
        const val H_CONTENT_TYPE = "Content-Type"
        private const val REQUEST_METHOD_GET = "GET"
        private const val REQUEST_METHOD_POST = "POST"
        private const val GZIP_EXTENSION = ".gz"
        private const val ZIP_EXTENSION = ".zip"
        private const val EMPTY = ""
        const val CONTENT_TYPE_APP_JSON = "application/json"
        const val H_CONTENT_LENGTH = "Content-Length"
        const val H_ACCEPT_ENCODING = "Accept-Encoding"
        const val H_USER_AGENT = "User-Agent"
        private const val ENCODING_GZIP = "gzip"
        const val KEY_TAG = "tag"
        const val KEY_ERROR = "error"
    }
}
