package com.tallevel.grdroid.conexion

import com.tallevel.grdroid.interfaces.DownloadListener
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.net.Downloader
import com.tallevel.grdroid.net.JsonDownloader
import com.tallevel.grdroid.parsers.JSONParser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Clase usada para descargar un json del servidor en un [JSONObject].
 *
 *
 * Puedes usar esta clase de dos maneras: una devolviendo el JSON recibido
 * en un JSONObject que tú pasas y la otra, donde un parser customizado
 * s encarga de interpretar el JSONObject recibido.
 */
@Deprecated("Use net package classes")
class DownloadJSON {
    /**
     * The two constructors differ only in the third parameter's type, so a literal null third
     * argument needs an explicit type to pick one.
     */
    private val url: String?
    private var jsonParams: JSONObject? = null
    private var jsonParser: JSONParser? = null
    private var response: JSONObject? = null
    private var listener: DownloadListener? = null
    private var success = false

    /**
     * Crea una instancia de esta clase para descargar un JSON del servidor
     * y guardarlo en un [JSONObject].
     *
     * @param url catálogo, link, etc. de donde se descargará el JSON.
     * @param jsonParams parámetros que son enviados al servidor como [JSONObject]
     * (pueden ser `null`).
     * @param response [JSONObject] donde se almacenará el JSON que manda el servidor
     * (puede ser `null`).
     * @param listener callback de esta clase (no debe ser `null`).
     */
    constructor(
        url: String?,
        jsonParams: JSONObject?,
        response: JSONObject?,
        listener: DownloadListener?
    ) {
        this.url = url
        this.jsonParams = jsonParams
        this.response = response
        this.listener = listener
    }

    /**
     * Crea una instancia de esta clase para descargar un JSON del servidor
     * y parsearlo a cualquier objeto que implemente [JSONParser].
     *
     * @param url catálogo, link, etc. de donde se descargará el JSON.
     * @param jsonParams parámetros que son enviados al servidor como [JSONObject]
     * (pueden ser `null`).
     * @param jsonParser callback donde se vacía el JSON que manda el servidor
     * (no debe ser `null`).
     * @param listener callback de esta clase (no debe ser `null`).
     */
    constructor(
        url: String?,
        jsonParams: JSONObject?,
        jsonParser: JSONParser?,
        listener: DownloadListener?
    ) {
        this.url = url
        this.jsonParams = jsonParams
        this.jsonParser = jsonParser
        this.listener = listener
    }

    /**
     * Realiza la descarga del JSON.
     *
     * @return `true` si la descarga fue exitosa, `false` en caso contrario.
     */
    fun download(): Boolean {
        Log.d(TAG, "Se usa DownloadJSON (deprecado)")
        val downloader: Downloader<*> = JsonDownloader().apply {
            // The content type is always JSON. A body is sent only when jsonParams is non-null.
            contentType("application/json")
            jsonParams?.let {
                body(it.toString())
            }
        }

        val downloader1 = downloader.sync(url)
        val jObj = downloader1["jsonResponse"] as JSONObject?
        if (jObj != null) {
            success = true

            // Keys from the reply are copied into the caller's object and overwrite entries with
            // the same name. Keys absent from the reply are kept.
            if (response != null) {
                val names = jObj.names()

                if (names != null) {
                    var a = 0
                    while (a < names.length()) {
                        val name = names.getString(a)

                        val value = jObj[name]
                        response!!.put(name, value)

                        a++
                    }
                }
            }

            // Each constructor sets only one of response and jsonParser, so at most one of these
            // two branches runs.
            if (jsonParser != null) {
                jsonParser!!.parse(jObj)
            }
        }

        // download() returns before the posted callback runs, so the return value can be read
        // first. Clearing the listener means a later call gives no callback.
        CoroutineScope(Dispatchers.Main).launch {
            listener?.onXMLReady(success)
            listener = null
        }

        return success
    }

    /**
     * start moves the blocking download off the caller's thread. Calling download() directly
     * blocks the thread that calls it.
     */
    fun start() {
        CoroutineScope(Dispatchers.IO).launch {
            download()
        }
    }

    companion object {
        private const val TAG = "DownloadJSON"
    }
}
