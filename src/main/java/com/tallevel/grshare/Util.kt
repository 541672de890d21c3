/*
 * Shared helpers for opening HTTP connections, copying files, reading streams into byte arrays,
 * case-insensitive tag lookup for the XML parsers, screen height and density, and simple string,
 * number and list checks. The getConnection overloads all funnel into the five-argument form, with
 * a default timeout of 6000 ms. That form uses buildParams to build a form-encoded POST body, or
 * sends a GET when there are no parameters. Density is cached in the object's shared state after
 * the first read.
 */
package com.tallevel.grshare

import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Point
import android.os.Build
import android.util.Log
import android.util.Xml
import android.view.Display
import android.view.WindowManager

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import java.net.URLEncoder

import org.xml.sax.ContentHandler

object Util {

    val TAG = "Share-Util"
    val CONTENT_TYPE = "Content-type"
    val USER_AGENT = "User-Agent"
    val ENCODING_BASE64 = "base64"

    /**
     * Cached display density; 0.0 means it has not been read yet.
     */
    private var density = 0.0
    private val TIMEOUT_CONNECTIONS = 6000
    private val REQUEST_METHOD_POST = "POST"
    private val REQUEST_METHOD_GET = "GET"

    /**
     * Pairs are joined with "&" in ContentValues iteration order, which is not insertion order. A
     * null value becomes empty, and a blank key gets no "=" and its value is sent as it is. Other
     * values are URL-encoded (UTF-8). For example, {a=1 & 2, b=null} gives "a=1+%26+2&b=" or
     * "b=&a=1+%26+2".
     */
    private fun buildParams(params: ContentValues): String {
        val postData = StringBuilder()
        var first = true
        var key: String?
        var value: Any?
        var str: String
        val `is` = params.valueSet().iterator()
        while (`is`.hasNext()) {
            val e = `is`.next()
            key = e.key
            value = e.value
            if (first) {
                first = false
            } else {
                postData.append("&")
            }
            postData.append(key)
            str = value?.toString() ?: ""
            if (!isNullorEmpty(key)) {
                postData.append("=")
                str = URLEncoder.encode(str, "UTF-8")
            }
            postData.append(str)
        }

        return postData.toString()
    }

    /**
     * Whitespace-only strings count as empty, so " " gives true.
     */
    fun isNullorEmpty(str: String?): Boolean {
        return str == null || str.trim().isEmpty()
    }

    private fun getDisplay(ctx: Context): Display {
        val wm = ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        return wm.defaultDisplay
    }

    @Suppress("DEPRECATION")
    fun getHeight(ctx: Context): Int {
        val wm: WindowManager = ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            wm.currentWindowMetrics.bounds.height()
        else {
            val size = Point()
            wm.defaultDisplay.getSize(size)
            size.y
        }
    }

    /**
     * Arguments are read as name, value pairs, so ("a","1","b") puts only a=1 and drops the
     * unmatched last name. A repeated name keeps its last value.
     */
    fun buildContentValues(vararg nameValuePair: String?): ContentValues {
        val values = ContentValues()

        var i = 0
        var j = 1
        while (j < nameValuePair.size) {
            values.put(nameValuePair[i], nameValuePair[j])
            i += 2
            j += 2
        }

        return values
    }

    /**
     * Returns false when the source does not exist or on any exception. This includes a target
     * without "/", where lastIndexOf gives -1 and substring throws. Missing parent directories of
     * the target are created first.
     */
    fun copyFile(from: String?, to: String): Boolean {
        var result = true
        try {
            var path = to.substring(0, to.lastIndexOf("/"))
            val dir = File(path)
            dir.mkdirs()
            path = to.substring(to.lastIndexOf("/") + 1)
            val dest = File(dir, path)
            val src = File(from)
            if (src.exists()) {
                // Both streams are closed by use, even when the copy stops with an exception.
                FileInputStream(from).use { `in` ->
                    FileOutputStream(dest).use { out ->
                        val buf = ByteArray(1444)
                        var len: Int
                        do {
                            len = `in`.read(buf)
                            if (len == -1) {
                                break
                            }
                            out.write(buf, 0, len)
                        } while (true)
                    }
                }
            } else {
                result = false
            }
        } catch (e: Exception) {
            result = false
        }

        return result
    }

    @Throws(IOException::class)
    fun getConnection(url: String?): HttpURLConnection {
        // No parameters are passed, so this always issues a GET with the default timeout.
        return getConnection(url, null, null, null)
    }

    @Throws(IOException::class)
    fun getConnection(url: String?, params: ContentValues?, userAgent: String?, contentType: String?): HttpURLConnection {
        return getConnection(url, params, userAgent, contentType, Util.TIMEOUT_CONNECTIONS)
    }

    @Throws(IOException::class)
    fun getConnection(url: String?, params: ContentValues?, userAgent: String?, contentType: String?, time_out: Int): HttpURLConnection {
        val urlConn = URL(url).openConnection() as HttpURLConnection
        // The same time_out value limits both connecting and reading.
        urlConn.connectTimeout = time_out
        urlConn.readTimeout = time_out
        if (userAgent != null)
            urlConn.setRequestProperty(USER_AGENT, userAgent)

        if (!isNullorEmpty(contentType))
            urlConn.setRequestProperty(CONTENT_TYPE, contentType)

        urlConn.doInput = true

        val postDataBytes: ByteArray
        val postData: String
        // At least one parameter makes the request a POST with an encoded body; null or empty
        // parameters give a GET with no body. For a POST the body is written and its stream closed
        // here, so the caller only reads the response.
        val hasParams = params != null && params.size() > 0
        urlConn.requestMethod = if (hasParams) REQUEST_METHOD_POST else REQUEST_METHOD_GET
        if (hasParams) {
            postData = buildParams(params!!)
            // One byte count drives both the Content-Length header and fixed-length streaming, so
            // the two always agree.
            postDataBytes = postData.toByteArray()
            urlConn.doOutput = true
            urlConn.setRequestProperty("Content-Length", Integer.toString(postDataBytes.size))
            urlConn.setFixedLengthStreamingMode(postDataBytes.size)
            try {
                val os = urlConn.outputStream
                os.use {
                    os.write(postDataBytes, 0, postDataBytes.size)
                    os.flush()
                }
            } catch (e: Exception) {
                urlConn.disconnect()
                throw e
            }
        }

        return urlConn
    }

    /**
     * Null and non-HTTP connections are ignored.
     */
    fun disconnect(connection: URLConnection?) {
        if (connection is HttpURLConnection) {
            connection.disconnect()
        }
    }

    /**
     * Returns the index of the first match with case ignored, or -1 if there is none; for example,
     * "TWITTER" against the social tags gives 1.
     */
    fun findTag(tagGroup: Array<String>, tag: String): Int {
        val len = tagGroup.size
        for (i in 0 until len) {
            if (tag.equals(tagGroup[i], ignoreCase = true)) {
                return i
            }
        }

        return -1
    }

    /**
     * Anything Double.parseDouble accepts counts as numeric, such as "1e3" or "NaN"; null gives
     * false without logging.
     */
    fun isNumeric(number: String?): Boolean {
        if (number != null) {
            try {
                java.lang.Double.parseDouble(number)
                return true
            } catch (ex: NumberFormatException) {
                Log.w("Utils", "NFException value: $number")
            }

        }

        return false
    }

    fun isNullorEmptyList(lst: List<*>?): Boolean {
        return lst == null || lst.isEmpty()
    }

    /**
     * The first context's density is kept for every later call, because it is reread only while
     * the cache holds 0.0.
     */
    fun getDensity(ctx: Context): Double {
        if (density == 0.0) {
            density = ctx.resources.displayMetrics.density.toDouble()
        }

        return density
    }

    fun downloadXML(url: String?, encoding: Xml.Encoding?, handler: ContentHandler?, tempPath: String?, listener: DownloadXML.DownloadListener?) {
        // Creates a DownloadXML with the given arguments and calls its start().
        DownloadXML(url, encoding, handler, tempPath, listener).start()
    }

    fun isPackageInstalled(context: Context, packagename: String?): Boolean {
        // Returns false both when the package is not found and on any runtime exception, which is
        // logged.
        return try {
            val pm = context.packageManager
            pm.getPackageInfo(packagename ?: "", PackageManager.GET_ACTIVITIES)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        } catch (e: RuntimeException) {
            Log.e(TAG, "RE " + e.message)
            false
        }

    }

    /**
     * Reads until read returns 0 or -1 and returns all collected bytes. A null stream or a read
     * error gives an empty array, and a non-null stream is always closed.
     */
    fun getStreamAsBytes(inputStream: InputStream?): ByteArray {
        var n: Int
        val buffer = ByteArray(1024)
        var response = ByteArray(0)
        val baos = ByteArrayOutputStream()

        if (inputStream != null) {
            try {
                while (true) {
                    n = inputStream.read(buffer)
                    if (n <= 0) {
                        break
                    }
                    baos.write(buffer, 0, n)
                }
                response = baos.toByteArray()
            } catch (ex: Exception) {
                Log.w(TAG, "Ex getting stream as bytes " + ex.message)
            } finally {
                try {
                    baos.close()
                    inputStream.close()
                } catch (ex: IOException) {
                    Log.w(TAG, "IOE closing buffer " + ex.message)
                }

            }
        }

        return response
    }

}
