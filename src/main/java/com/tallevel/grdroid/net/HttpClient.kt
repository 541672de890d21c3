/*
 * Keeps one shared OkHttpClient for the app, built on the first invoke() call with a header-adding
 * interceptor, the current disk cache (if any) and a 30-second read timeout. Callers invoke
 * HttpClient() before reading client. setUpCache can run before or after that call; if the client
 * already exists it rebuilds it with the cache. The interceptor reads the shared
 * networkIsAvailable flag on every request to decide whether to add headers.
 */
package com.tallevel.grdroid.net

import com.tallevel.grdroid.log.Log

import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit

import okhttp3.Cache
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import okhttp3.logging.HttpLoggingInterceptor

object HttpClient {
    private var cache: Cache? = null
    /**
     * If client is read before invoke(), an error is logged and then the lateinit access throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var httpClient: OkHttpClient

    private const val TAG = "OkHttpClient"
    /**
     * When false, requests pass through unchanged, without the extra Cache-Control and User-Agent
     * headers.
     */
    var networkIsAvailable = true

    operator fun invoke(): HttpClient {
        // The client is built only once, so later invoke() calls reuse it and cache changes must
        // go through setUpCache.
        if (!::httpClient.isInitialized) {
            val loggingInterceptor = HttpLoggingInterceptor {  }
            loggingInterceptor.level = HttpLoggingInterceptor.Level.HEADERS
            httpClient = OkHttpClient.Builder()
                .addInterceptor(HeadersCacheInterceptor())
                .cache(cache)
                .readTimeout(30, TimeUnit.SECONDS)
                .build()
        }
        Log.d(TAG, if (cache == null) "Cache no habilitado" else "Cache habilitado")
        return this
    }

    val client: OkHttpClient get() {
        if (!::httpClient.isInitialized) Log.e(TAG, "OkHttpClient was not initialized. Do not call getClient() directly, but after invoking HttpClient.")
        return httpClient
    }

    fun setUpCache(cacheLocation: File) {
        // 150 * 1024 * 1024 = 157,286,400 bytes maximum cache size.
        cache = Cache(cacheLocation, 150L*1024*1024)// 150 MB
        // OkHttpClient is immutable, so enabling the cache on an existing client means building a
        // new client from it.
        if (::httpClient.isInitialized) httpClient = httpClient.newBuilder().cache(cache).build()
    }

    val userAgent: String get() {
        return try {
            System.getProperty("http.agent")
        } catch (e: Exception) {
            "okhttp/Android"
        }
    }

    class HeadersCacheInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            return try {
                if (networkIsAvailable) {
                    val request = chain.request().newBuilder()
                        .addHeader("Cache-Control", "max-age=180")
                        .addHeader("User-Agent", userAgent)
                        .build()
                    chain.proceed(request)
                } else chain.proceed(chain.request())
            } catch (e: IOException) {
                // IOExceptions become a 504 response with an empty body, so callers get a response
                // instead of an exception.
                Response.Builder()
                    .networkResponse(null)
                    .code(504)
                    .body("".toResponseBody())
                    .protocol(Protocol.HTTP_1_1)
                    .message("Error de red")
                    .request(chain.request())
                    .build()
            }
        }
    }
}
