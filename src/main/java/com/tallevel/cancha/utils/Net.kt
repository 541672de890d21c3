package com.tallevel.cancha.utils

import android.content.ContentValues

import com.tallevel.grdroid.utilerias.Utilities

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection

object Net {
    private const val LOG_TAG = "Net"
    private const val TIMEOUT_DEFAUT = 15000
    private const val CONTENT_TYPE = "Content-type"
    private const val USER_AGENT = "User-Agent"
    private const val timeOut = TIMEOUT_DEFAUT

    /**
     * Genera la convertcion  a String de una coleccion de parametros enviados.
     *
     * @param params Colección de parámetros (clave-valor).
     * @return Una cadena con el formato listo para enviarse como parámetros de una solicitud web.
     */
    private fun buildParams(params: ContentValues): String {
        val result = StringBuilder()
        var first = true

        // Pairs are joined with "&" in valueSet order and are not encoded. An empty key sends the
        // value alone, and a null value is sent as empty: {a=1, b=null} gives "a=1&b=".
        for (kvp in params.valueSet()) {
            val key = kvp.key
            var `val` = kvp.value
            if (first)
                first = false
            else
                result.append("&")

            if (Utilities.isNullorEmpty(key)) {
                if (`val` == null)
                    `val` = ""
                result.append(`val`)
            } else {
                result.append(key)
                result.append("=")
                if (`val` == null)
                    `val` = ""
                result.append(`val`)
            }
        }

        return result.toString()
    }

    /**
     * Cierra la conexión activo si el tipo es valido para cerrarla.
     * @param connection Conexion activa.
     */
    fun disconnect(connection: URLConnection?) {
        // Other connection types have no disconnect, so they are left as they are.
        if (connection is HttpURLConnection) {
            connection.disconnect()
        }

    }

    /**
     * Genera la conexión a una dirección URL.
     *
     * @param url            Dirección URL.
     * @param params         Parámetros POST de la solicitud.
     * @param userAgent      Nombre del agente que solicita la conexión.
     * @param contentType    Tipo de codificación de los parámetros.
     */
    fun getConnection(url: String?, params: ContentValues?, userAgent: String?, contentType: String?): HttpURLConnection {

        val connection = URL(url).openConnection() as HttpURLConnection

        // The 15000 ms limit applies separately to connecting and to each read.
        connection.connectTimeout = timeOut
        connection.readTimeout = timeOut
        if (userAgent != null)
            connection.setRequestProperty(USER_AGENT, userAgent)
        if (!Utilities.isNullorEmpty(contentType))
            connection.setRequestProperty(CONTENT_TYPE, contentType)
        connection.doInput = true // true can read
        if (params != null && params.size() > 0) {
            // The length counts bytes, not characters, so a multibyte body still matches the
            // Content-Length header.
            val bytesParams = buildParams(params).toByteArray()
            // Turning on output changes the default GET into a POST.
            connection.doOutput = true // true can write
            connection.setRequestProperty("Content-Length", Integer.toString(bytesParams.size))
            // Streaming mode and every request property must be set before outputStream is taken,
            // because taking it opens the connection.
            connection.setFixedLengthStreamingMode(bytesParams.size)
            try {
                val output = connection.outputStream
                output.use {
                    output.write(bytesParams, 0, bytesParams.size)
                    output.flush()
                }
            } catch (e: Exception) {
                disconnect(connection)
                throw e
            }
        }
        // With params, the body has already been sent. The caller reads the response and calls
        // disconnect.
        return connection
    }


}
