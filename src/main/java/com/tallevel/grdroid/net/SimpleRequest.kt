package com.tallevel.grdroid.net

import android.content.ContentValues

import java.io.IOException

import okhttp3.Request

/**
 * This class is offered to do a single request and receive the response as an array of bytes
 */
object SimpleRequest {
    /**
     * Will make a simple GET request to the specified url, the response is represented as a pair value
     * with the data response represented as a [ByteArray] and the status code represented as an [Int].
     * **NOTE:** If the request throws an exception (e.g. [java.io.IOException]) the response
     * data will be null and the status code -1
     */
    fun get(url: String, headers: ContentValues? = null): RequestResponse {
        val http = Request.Builder().url(url)
        // Every header value must be a String. Any other type throws ClassCastException, which the
        // IOException catch does not handle.
        headers?.valueSet()?.forEach { (name, value) -> http.addHeader(name, value as String) }
        return try {
            val request = http.build()
            HttpClient().client.newCall(request).execute().let {
                // Non-2xx responses still return their real code. A missing body gives null data.
                RequestResponse(it.body?.bytes(), it.code)
            }
        } catch (e: IOException) {
            // -1 means no HTTP response was received at all.
            RequestResponse(null, -1)
        }
    }

    data class RequestResponse(val data: ByteArray?, val statusCode: Int) {
        /**
         * ByteArray contents are compared here, because the generated equals would compare array
         * references.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as RequestResponse

            if (data != null) {
                if (other.data == null) return false
                if (!data.contentEquals(other.data)) return false
            } else if (other.data != null) return false
            if (statusCode != other.statusCode) return false

            return true
        }

        override fun hashCode(): Int {
            // Hashes array contents, to stay consistent with equals.
            var result = data?.contentHashCode() ?: 0
            result = 31 * result + statusCode
            return result
        }
    }
}
