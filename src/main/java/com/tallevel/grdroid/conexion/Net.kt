package com.tallevel.grdroid.conexion

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.text.TextUtils
import android.util.Xml
import com.tallevel.grdroid.interfaces.DownloadListener
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.net.HttpClient
import com.tallevel.grdroid.net.XmlDownloader
import com.tallevel.grdroid.parsers.JSONParser
import com.tallevel.grdroid.storage.AppStorage
import com.tallevel.grdroid.utilerias.Utilities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.Request
import org.json.JSONObject
import org.xml.sax.ContentHandler
import org.xml.sax.SAXException
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import javax.net.ssl.HttpsURLConnection

@Deprecated("Use net package classes")
object Net {

    private const val TAG = "Net"
    private const val ZIP = ".zip"
    private const val GZIP = ".gz"
    private const val HANDLER = "\n by handler: "
    private const val ONE_KB = 1024
    private const val TIMEOUT_DEFAUT = 10000

    const val ENCODING_GZIP = "gzip"
    const val ENCODING_UTF8 = "UTF-8"
    const val APPLICATION_JSON = "application/json"
    const val ACCEPT_ENCODING = "Accept-Encoding"
    const val CONTENT_TYPE = "Content-Type"
    const val CONTENT_LENGTH = "Content-Length"
    const val USER_AGENT = "User-Agent"

    private const val GET = "GET"
    private const val POST = "POST"

    /**
     * This is in milliseconds, 10000 ms = 10 s by default. It is shared by every connection from
     * getConnection.
     */
    private var timeout = TIMEOUT_DEFAUT

    /**
     * Convenience method for building the ContentValues arguments used in some of the HTTP client
     * functions, notably in: [getConnection].
     * Values into the returned ContentValues instance will be in the same order as parameters have been passed.
     *
     * @param nameValuePair
     * the ordered listing of names and values resulting in a ContentValues of
     * 0.5&#42;nameValuePair.size entries with the even parameters being keys starting at 0 and
     * odd parameters being values in the final ContentValues. That is, the second is the value
     * for the first parameter, the fourth is for the third, this pattern repeats itself by the
     * number of names and values passed in the resulting ContentValues.
     * @return a ContentValues instance with the specified values indexed according to the rules of this method.
     */
    @JvmStatic
    fun buildContentValues(vararg nameValuePair: String?): ContentValues {
        val cValues = ContentValues()
        var i = 0
        var j = 1
        // Keys sit at even indexes and values at odd ones. An odd argument count drops the
        // trailing key, so ("a","1","b") yields only a=1. A repeated key keeps its last value.
        while (j < nameValuePair.size) {
            cValues.put(nameValuePair[i], nameValuePair[j])
            i += 2
            j += 2
        }
        return cValues
    }

    /**
     * Closes an open HTTP connection whether it being a plain http connection or a secured https one.
     *
     * @param connection the connection to close
     */
    @JvmStatic
    fun disconnect(connection: URLConnection?) {
        // HttpsURLConnection extends HttpURLConnection, so the second branch covers it too. Null
        // or non-HTTP connections are ignored.
        if (connection is HttpsURLConnection) {
            connection.disconnect()
        } else if (connection is HttpURLConnection) {
            connection.disconnect()
        }
    }

    /**
     * Retrieves a file from any URL synchronously and saves the contents of it into an open file output stream.
     * The connection will be kept open until the file has been entirely saved; the output stream is closed afterwards.
     *
     * @param fos
     * the file output stream
     * @param url
     * the url for the file
     * @throws IOException
     */
    @JvmStatic
    @Throws(IOException::class)
    fun downloadFile(fos: FileOutputStream, url: String?) {
        // A null url throws NullPointerException before any request is made.
        val request = Request.Builder().url(url!!).build()
        // `use` closes the response whether or not the copy succeeds.
        HttpClient.invoke().client.newCall(request).execute().use { response ->
            val bytes = ByteArray(ONE_KB)
            val inputStream = response.body?.byteStream()
            if (inputStream != null) {
                var readBytes: Int
                do {
                    readBytes = inputStream.read(bytes)
                    if (readBytes >= 0) fos.write(bytes, 0, readBytes) else break
                } while (true)
                inputStream.close()
            }
            // fos is closed here even when the response has no body, so the caller must not write
            // to it afterwards.
            fos.close()
        }
    }

    /**
     * Downloads an image from an URL into a byte array OutputStream implementation to produce the byte contents
     * of the image.
     *
     * @param context
     * the application context.
     * @param container
     * a byte array stream that will contain the downloaded image.
     * @param imgUrl
     * the URL of an image.
     * @param listener
     * an instance that will confirm the success or failure for the task.
     * @see DownloadImage
     */
    @JvmStatic
    fun downloadImage(context: Context?, container: ByteArrayOutputStream?, imgUrl: String?, listener: DownloadListener?) {
        DownloadImage(container, imgUrl, listener).start()
    }

    /**
     * Here JSON parsing result handles into JSONObject
     */
    @JvmStatic
    fun downloadJSON(url: String?, params: JSONObject?, response: JSONObject?, listener: DownloadListener?) {
        DownloadJSON(url, params, response, listener).start()
    }

    /**
     * Synchronized version of download JSON.
     * Here JSON parsing result handles into JSONObject
     */
    @JvmStatic
    fun downloadSyncJSON(url: String?, params: JSONObject?, response: JSONObject?): Boolean {
        // With no listener, the result is reported only through the returned Boolean.
        return DownloadJSON(url, params, response, null).download()
    }

    /**
     * Synchronously downloads an XML from the supplied URL and parses it with the given handler.
     *
     * @return false if the XML could not be parsed, true otherwise.
     */
    @JvmStatic
    fun downloadSyncXML(url: String?, encoding: Xml.Encoding?, handler: ContentHandler): Boolean {
        val downloader = XmlDownloader()
        if (encoding != null) {
            downloader.encoding(encoding)
        }
        val response = downloader.sync(url)["xmlResponse"] as String?
        if (response != null) {
            try {
                // Only a SAXException gives false. A null response skips parsing and still returns
                // true.
                Xml.parse(response, handler)
            } catch (ex: SAXException) {
                return false
            }
        }
        return true
    }

   /**
    * Synchronously downloads an XML from the supplied URL, sending the given values as body,
    * and parses it with the given handler. Encoding and user agent are not used.
    *
    * @return false if the XML could not be parsed, true otherwise.
    */
   @Deprecated("Use XmlDownloader from net package")
   @JvmStatic
   fun downloadSyncXML(url: String?, encoding: Xml.Encoding?, handler: ContentHandler, values: ContentValues?, userAgent: String?): Boolean {
      com.tallevel.grdroid.log.Log.d("Net", "Using downloadSyncXML() method from Net class. Do not use")
      val result = XmlDownloader()
         .body(values?.let { buildParams(it) })
         .sync(url)

      var response = result["xmlResponse"] as String?
      return try {
         response?.let {
            Xml.parse(it, handler)
         }
         true
      } catch (ex: SAXException) {
         false
      }
   }

   /**
    * Avoid using this method. Use methods that does use okHttp instead
    * Opens an HTTP connection to a web resource, using the URL and data specified by parameters,
    * and returns the open connection, which should be used and closed after, accordingly.
    * Use this method to inspect HTTP headers and further details of the open connection apart from the
    * convenience of retrieving the stream of contents as a returning InputStream.
    * @param url the location of the web resource (a web page or a web service).
    * @param httpPostParams nameValuePairs to be issued in a HTTP POST operation through the open connection.
    * use [buildContentValues] method to create a ContentValues easier.
    * This parameter can be null.
    * @param header key/value parameters sent as HTTP headers calling HttpURLConnection#setRequestProperty(String, String)
    * for each of the parameters in this argument. Null values are ignored.
    * @return an [HttpURLConnection] instance.
    * @throws IOException if the connection could not be opened or the POST body could not be written.
    * @see HttpURLConnection
    * @see HttpsURLConnection
    * @see buildContentValues
    */
   @Deprecated(message = "Avoid using this method, use methods that use OkHttp implementation")
   @JvmStatic
   @Throws(IOException::class)
   fun getConnection(url: String?, httpPostParams: ContentValues?, header: ContentValues?): HttpURLConnection? {
      Log.d("Net", "Se usa Net")
      val connectionUrl = URL(url)
      val connection: HttpURLConnection = (connectionUrl.openConnection() as HttpURLConnection).apply {
         // These timeouts use the value current at call time. Changing it later affects only
         // connections opened afterwards.
         connectTimeout = timeout
         readTimeout = timeout
      }
      connection.let { con ->
         header?.valueSet()?.forEach { v ->
            val key = v.key
            v.value?.let {
               // Every non-null header value is cast to String. Headers whose value is null are
               // skipped and only logged.
               con.setRequestProperty(key, (v.value) as String)
            } ?: Log.w("Net", "Header: Ignoring key \"$key\" with null value.")
         }
         if (httpPostParams != null && httpPostParams.size() > 0) {
            val postParams = buildParams(httpPostParams).toByteArray()
            // Enabling output turns the request into a POST. When there are no params, the
            // connection stays a GET and nothing is sent until the caller reads from it.
            con.doOutput = true
            con.setRequestProperty(CONTENT_LENGTH, postParams.size.toString())
            // Fixed-length mode has to be set before outputStream is first requested. It sends
            // exactly postParams.size bytes, so the length must come from the encoded bytes, not
            // from the string length.
            con.setFixedLengthStreamingMode(postParams.size)
            try {
               con.outputStream.use {
                  it.write(postParams, 0, postParams.size)
                  it.flush()
               }
            } catch (e: Exception) {
               con.disconnect()
               throw e
            }
         }
      }
      return connection
   }

   /**
    * Opens a connection to an input URL and retrieves the contents of the resource.
    * Use [URLConnection.getInputStream] to retrieve these contents.
    *
    * @param url
    * url from a PDF file.
    * @return a connection to the URL supplied, or null if the content type is known and is not a PDF.
    */
   @JvmStatic
   @Throws(IOException::class)
   fun getPdfFileStream(url: String?): URLConnection? {
      val pdfUrl = URL(url)
      var connection: URLConnection? = pdfUrl.openConnection() as HttpURLConnection
      if (connection != null) {
         // The connection must be made before contentType is read. A null or empty type is
         // accepted. Any type that contains "pdf" anywhere also passes.
         connection.connect()
         val contentType = connection.contentType
         if (!TextUtils.isEmpty(contentType) && !contentType.contains("pdf")) {
            disconnect(connection)
            connection = null
         }
      }
      return connection
   }

   /**
    * Reads an InputStream and converts the input stream into an array of bytes.
    * @param inputStream InputStream source
    * @return bytes contained in a source.
    */
   @JvmStatic
   fun getStreamAsBytes(inputStream: InputStream?): ByteArray {
      val buffer = ByteArray(ONE_KB)
      var bytes = ByteArray(0)
      val os = ByteArrayOutputStream()
      // A null stream, or a failure while reading, returns an empty array rather than null.
      if (inputStream != null) {
         try {
            var offset = 0
            do {
               // The first pass writes zero bytes because offset starts at 0. After that, each
               // chunk is written before the next read, so the final -1 from read is never used as
               // a length.
               os.write(buffer, 0, offset)
               offset = inputStream.read(buffer)
            } while (offset >= 0)
            bytes = os.toByteArray()
         } catch (ex: Exception) {
            Log.w("Net", "Ex getting stream as bytes " + ex.message)
         } finally {
            try {
               os.close()
               // The stream is closed here, so callers must not read from it afterwards.
               inputStream.close()
            } catch (ioe: IOException) {
               Log.w("Net", "IOE closing buffer " + ioe.message)
            }
         }
      }
      return bytes
   }

   /**
    * Joins each key-value pair into a request string like "key=value". Given pairs are joined by an ampersand (&).
    * @param params a ContentValues with the values to send, for example one built with [buildContentValues].
    * @return a standard request string with the params specified. For null or empty keys only the value is
    * appended, null values are put as empty strings.
    */
   fun buildParams(params: ContentValues): String {
      val pBuilder = StringBuilder()
      var first = true
      for (v in params.valueSet()) {
         var key = v.key
         var value = v.value
         if (first) {
            first = false
         } else {
            // The separator goes before every entry except the first, so {a=1, b=null} becomes
            // "a=1&b=".
            pBuilder.append("&")
         }
         // An empty or null key adds only the value, with no "=" before it.
         if (!Utilities.isNullorEmpty(key)) {
            pBuilder.append(key).append("=")
         }
         // A null value adds nothing after "=", so the key still appears as "key=".
         if (value == null) {
            value = ""
         }
         pBuilder.append(value)
      }
      return pBuilder.toString()
   }

   /**
    * Downloads a XML file asynchronously and appends its contents to the supplied container.
    *
    * @param url the location of the xml file to download.
    * @param container object to be filled.
    * @param dListener a listener reporting the result of the download.
    * This parameter can be null, which wont call any method. The downloading process will work as usual.
    */
   fun downloadAsString(url: String?, container: StringBuilder?, dListener: DownloadListener?) {
      CoroutineScope(Dispatchers.IO).launch {
         XmlDownloader().async(url, { completed: Boolean, response: Map<String, Any?>? ->
            val str = response?.get("xmlResponse") as String?
            container?.append(str)
            if (dListener != null) {
               // The container is appended to before the listener is told about the result, so the
               // listener sees the downloaded contents.
               dListener.onXMLReady(completed)
            }
         })
      }
   }

   /**
    * Downloads a bitmap from an URL.
    * @param url
    * the target URL.
    * @return the downloaded bitmap
    */
   fun downloadBitmap(url: String?): Bitmap? {
      var bitmap: Bitmap? = null
      // A null or empty url returns null without opening a connection.
      if (Utilities.isNullorEmpty(url)) {
         return bitmap
      }
      try {
         val u = URL(url)
         // decodeStream returns null when the bytes cannot be decoded as an image, so a null
         // result can come from a download that succeeded.
         bitmap = u.openStream().use { BitmapFactory.decodeStream(it) }
      } catch (e: IOException) {
         com.tallevel.grdroid.log.Log.e(TAG, "Error descargando bitmap desde url :: " + e.message)
      }
      return bitmap
   }

   /**
    * Call this method to configure timeout for connections and avoid potential not available responses
    * from server hosting. Default value will be set to [TIMEOUT_DEFAUT] but don't rely on it.
    *
    * @param timeout the timeout in milliseconds.
    */
   fun setConectionsTiemout(timeout: Int) {
      // This affects only connections opened later by getConnection. The OkHttp and XmlDownloader
      // paths do not read it.
      Net.timeout = timeout
   }
   /**
    * Create a thread that downloads and parses a JSON.
    * @param url url to download JSON from
    * @param params url parameters
    * @param parser
    * a parser that will receive the JSON String downloaded.
    * @param listener
    * a listener reporting even-based actions, notably error and completed downloads.
    * This parameter can be null, which wont call any method. The downloading process will work as usual.
    */
   @JvmStatic
   fun downloadJSON(url: String?, params: JSONObject?, parser: JSONParser?, listener: DownloadListener?) {
      DownloadJSON(url, params, parser, listener).start()
   }

   /**
    * Synchronized version of download JSON.
    * Here JSON parsing result handles into JSONParser
    */
   @JvmStatic
   fun downloadSyncJSON(url: String?, params: JSONObject?, parser: JSONParser?): Boolean {
      return DownloadJSON(url, params, parser, null).download()
   }

   /**
    * Downloads an XML from the supplied URL on a background coroutine and parses it with the
    * supplied handler. Once parsing has finished, the listener is notified of the result on the main thread.
    * @param url
    * URL of the XML.
    * @param encoding
    * encoding of the XML.
    * @param handler
    * handler to parse the downloaded XML.
    * @param params
    * a ContentValues instance containing pairs of key/values sent as the body of this request.
    * This parameter can be null.
    * @param userAgent
    * a customized user agent string.
    * @param contentType the content type to upload the body.
    * @param listener
    * a listener reporting even-based actions, notably error and completed downloads.
    * This parameter can be null, which wont call any method. The downloading process will work as usual.
    */
   @JvmStatic
   fun downloadXML(url: String?,
                   encoding: Xml.Encoding?,
                   handler: ContentHandler?,
                   params: ContentValues?,
                   userAgent: String?,
                   contentType:String?,
                   listener: DownloadListener?
   ) {
      CoroutineScope(Dispatchers.IO).launch {
         val downloader = XmlDownloader()
         if (encoding != null) {
            downloader.encoding(encoding)
         }
         if (userAgent != null) {
            downloader.userAgent(userAgent)
         }
         if (params != null) {
            downloader.body(buildParams(params))
         }
         if (contentType != null) {
            downloader.contentType(contentType)
         }
         val xmlStr = downloader.sync(url)["xmlResponse"] as String?
         var parsed = true
         try {
            if (xmlStr != null && handler != null) {
               Xml.parse(xmlStr, handler)
            }
         } catch (se: SAXException) {
            parsed = false
         }
         // The listener is always posted to the main thread, even when parsing failed.
         CoroutineScope(Dispatchers.Main).launch {
            listener?.onXMLReady(parsed)
         }
      }
   }

   /**
    * Downloads an XML from the supplied URL on a background coroutine and parses it with the
    * supplied handler. Once parsing has finished, the listener is notified of the result on the main thread.
    * @param url
    * URL of the XML.
    * @param encoding
    * encoding of the XML.
    * @param handler
    * handler to parse the downloaded XML.
    * @param params
    * a ContentValues instance containing pairs of key/values sent as the body of this request.
    * This parameter can be null.
    * @param userAgent
    * a customized user agent string.
    * @param listener
    * a listener reporting even-based actions, notably error and completed downloads.
    * This parameter can be null, which wont call any method. The downloading process will work as usual.
    */
   @JvmStatic
   fun downloadXML(url: String?,
                   encoding: Xml.Encoding?,
                   handler: ContentHandler?,
                   params: ContentValues?,
                   userAgent: String?,
                   listener: DownloadListener?
   ) {
      CoroutineScope(Dispatchers.IO).launch {
         val downloader = XmlDownloader()
         if (encoding != null) {
            downloader.encoding(encoding)
         }
         if (userAgent != null) {
            downloader.userAgent(userAgent)
         }
         if (params != null) {
            downloader.body(buildParams(params))
         }
         val xmlStr = downloader.sync(url)["xmlResponse"] as String?
         var parsed = true
         try {
            if (xmlStr != null && handler != null) {
               Xml.parse(xmlStr, handler)
            }
         } catch (se: SAXException) {
            parsed = false
         }
         CoroutineScope(Dispatchers.Main).launch {
            listener?.onXMLReady(parsed)
         }
      }
   }

   /**
    * Downloads an XML from the supplied URL on a background coroutine and parses it with the
    * supplied handler. Once parsing has finished, the listener is notified of the result on the main thread.
    * @param url
    * URL of the XML.
    * @param encoding
    * encoding of the XML.
    * @param handler
    * handler to parse the downloaded XML.
    * @param cstmUserAgent
    * a customized user agent string if needed.
    * @param listener
    * a listener reporting even-based actions, notably error and completed downloads.
    * This parameter can be null, which wont call any method. The downloading process will work as usual.
    */
   @JvmStatic
   fun downloadXML(url: String?,
                   encoding: Xml.Encoding?,
                   handler: ContentHandler?,
                   cstmUserAgent: String?,
                   listener: DownloadListener?
   ) {
      CoroutineScope(Dispatchers.IO).launch {
         val downloader = XmlDownloader()
         if (encoding != null) {
            downloader.encoding(encoding)
         }
         if (cstmUserAgent != null) {
            downloader.userAgent(cstmUserAgent)
         }
         val xmlStr = downloader.sync(url)["xmlResponse"] as String?
         var parsed = true
         try {
            if (xmlStr != null && handler != null) {
               Xml.parse(xmlStr, handler)
            }
         } catch (se: SAXException) {
            parsed = false
         }
         CoroutineScope(Dispatchers.Main).launch {
            listener?.onXMLReady(parsed)
         }
      }
   }

   /**
    * Downloads an XML from the supplied URL on a background coroutine and parses it with the
    * supplied handler. Once parsing has finished, the listener is notified of the result on the main thread.
    * @param url
    * URL of the XML.
    * @param encoding
    * encoding of the XML.
    * @param handler
    * handler to parse the downloaded XML.
    * @param listener
    * a listener reporting even-based actions, notably error and completed downloads.
    * This parameter can be null, which wont call any method. The downloading process will work as usual.
    */
   @JvmStatic
   fun downloadXML(url: String?,
                   encoding: Xml.Encoding?,
                   handler: ContentHandler?,
                   listener: DownloadListener?
   ) {
      CoroutineScope(Dispatchers.IO).launch {
         val downloader = XmlDownloader()
         if (encoding != null) {
            downloader.encoding(encoding)
         }
         val xmlStr = downloader.sync(url)["xmlResponse"] as String?
         var parsed = true
         try {
            xmlStr?.let {
               Xml.parse(it, handler)
            }
         } catch (se: SAXException) {
            parsed = false
         }
         CoroutineScope(Dispatchers.Main).launch {
            listener?.onXMLReady(parsed)
         }
      }
   }

   /**
    * Downloads and unzips a compressed folder with contents. It first connects and downloads
    * a compressed archive, named after the MD5 of its URL, and then uses [UnZipper] to decompress it.
    * This method should be run off the main thread.
    * @param mContext
    * the application context.
    * @param url
    * URL of the zipped archive.
    * @param folder
    * target folder where contents of the unzipped file will go.
    * @return true if the file could be decompressed.
    */
   @JvmStatic
   fun downloadZip(mContext: Context?, url: String?, folder: String?): Boolean {
      var isComplete = false
      try {
         if (!Utilities.isNullorEmpty(url) && !Utilities.isNullorEmpty(folder)) {
            // The target folder is emptied before the download. A failed download or unzip
            // therefore leaves it empty. A failed delete is only logged and the download goes
            // ahead.
            val del = AppStorage.deleteFilesinDirectory(mContext, folder!!)
            if (!del) {
               com.tallevel.grdroid.log.Log.e(TAG, "Error deleting files in folder $folder!")
            }
            val con = getConnection(url, null, null)
            try {
            val baseZip = AppStorage.getExternalStoragePath(mContext)
            val temporalZipFile = baseZip + Utilities.md5(url!!) + ZIP
            val folderZip = File(AppStorage.getExternalStoragePath(mContext))
            // The storage directory has to exist before the archive file can be opened for
            // writing.
            folderZip.mkdirs()
            con?.connect()
            val bytes = getStreamAsBytes(con?.inputStream)
            // An empty body, or a read failure inside getStreamAsBytes, skips the unzip, and the
            // method returns false.
            if (bytes.size != 0) {
               FileOutputStream(temporalZipFile, false).use { fos ->
                  fos.write(bytes)
                  fos.flush()
               }
               // Contents go to the external storage path followed by folder, which is the same
               // location emptied above.
               val unzipper = UnZipper(temporalZipFile, AppStorage.getExternalStoragePath(mContext) + folder)
               isComplete = unzipper.unzip()
            }
            } finally {
               disconnect(con)
            }
         }
      } catch (ise: IllegalStateException) {
         com.tallevel.grdroid.log.Log.e(TAG, "IllegalStateException: Message:" + ise.message + " URL: " + url)
      } catch (ae: AssertionError) {
         com.tallevel.grdroid.log.Log.e(TAG, "AssertionError: Message:" + ae.message)
      } catch (e: Exception) {
         com.tallevel.grdroid.log.Log.e(TAG, "Exception downloadZip : " + e.message)
      }
      return isComplete
   }
}
