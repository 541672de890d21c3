/*
 * Reads a response body as text and turns it into a JSONObject; a top-level array is wrapped under
 * the key "array". The object is stored in the download data and, if a JsonParser is set, handed
 * to it, and the parser's verdict becomes the result. The constructor adds a JSON Content-Type
 * header, and body(JSONObject) sends a serialized object. JSON and index errors are logged and
 * reported as failure rather than thrown.
 */
package com.tallevel.grdroid.net

import com.tallevel.grdroid.log.Log

import java.io.IOException
import java.io.InputStream

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class JsonDownloader : Downloader<JsonDownloader>() {
    companion object {
        private const val TAG = "JsonDownloader"
        const val KEY_JSON_RESPONSE = "jsonResponse"
    }

    init {
        addHeader("Content-Type", "application/json")
    }

    abstract class JsonParser {
        abstract fun parse(jResponse: JSONObject?, downloadData: MutableMap<String, Any>?): Boolean
    }

    private var mJsonParser: JsonParser? = null

    fun body(jBody: JSONObject): JsonDownloader {
        contentType("application/json")
        body(jBody.toString())
        return this
    }

    @Throws(IOException::class)
    override fun handleResult(inputStream: InputStream?, downloadData: HashMap<String, Any>?): Boolean {
        if(inputStream == null) return false

        var success = true

        // Read outside the try, so an IOException while reading reaches the caller as declared.
        val strInputris: String = inputStreamToString(inputStream)

        try {
            var jResponse: JSONObject? = null
            // Whichever bracket comes first decides the shape: in "  [{}]" the '[' is at 2 and the
            // '{' at 3, so it is parsed as an array.
            val indexOfArray = strInputris.indexOf("[")
            val indexOfJsonObject = strInputris.indexOf("{")
            // Without any array the response is parsed as an object (an empty index throws and is caught below)
            if (indexOfJsonObject in 0..<indexOfArray || indexOfArray < 0) jResponse =
                JSONObject(
                    strInputris.substring(
                        indexOfJsonObject
                    )
                )
            else if (indexOfArray < indexOfJsonObject || indexOfJsonObject < 0) {
                // The array is wrapped so that callers and parsers always receive a JSONObject.
                jResponse = JSONObject()
                jResponse.put("array", JSONArray(strInputris.substring(indexOfArray)))
            } else success = false

            if (success && downloadData != null) downloadData[KEY_JSON_RESPONSE] = jResponse!!

            // A parser's return value replaces success, and the parser gets jResponse even when it
            // is null.
            success = mJsonParser?.let {
                it.parse(jResponse, downloadData)
            } ?: success
        } catch (e: StringIndexOutOfBoundsException) {
            success = false
            Log.e(TAG, "StringIndexOutOfBoundsException: " + e.message)
        } catch (e: JSONException) {
            success = false
            Log.e(TAG, "JSONException: " + e.message)
        }
        
        return success
    }

    fun parser(jsonParser: JsonParser?): JsonDownloader {
        mJsonParser = jsonParser
        return this
    }
}
