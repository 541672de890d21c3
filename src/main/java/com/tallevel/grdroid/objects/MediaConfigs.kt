package com.tallevel.grdroid.objects

import com.tallevel.grdroid.utilerias.Utilities

/**
 * Clase MediaConfigs
 *
 * Objeto construido a partir de parámetros de configuración, específicos solo al módulo Video.
 */
class MediaConfigs {
    var idApp: String? = null
    var urlWebsite: String? = null
    var appName: String? = null
    var appVersion: String? = null
    /**
     * Obtiene id del suscriptor
     */
    /**
     * Establece id del suscriptor
     */
    var idSuscriptor: String? = null
    var playerCode: String? = null
    var playerDomain: String? = null
    var transformerUrl: String? = null
    var grid: String? = null
    var shareText: String? = null
    /**
     * Obtiene nombre de la cuenta
     */
/**
 * Establece nombre de la cuenta
 */
    var nombreCuenta: String? = null
    /**
     * Obtiene si el botón de compartir debe mostrarse
     */
/**
 * Establece si el botón de compartir debe mostrarse
 */
    var isShareEnabled = false
    var discoverBehavior = 0
    /**
     * Obtiene ruta de grabado de este recurso
     */
    /**
     * Establece ruta de grabado de este recurso
     */
    var externalStoragePath: String? = null
    var urlAppDownload: String? = null
    var is3Modulo: String? = null
    var is3ModuloError: String? = null
    var urlConcentradora: String? = null
    var urlNewsletter: String? = null

    /**
     * Tiempo máximo de espera en milisegundos.
     */
    var timeoutMillis = TIMEOUT_DEFAULT

    /**
     * Establece tiempo máximo de espera.
     *
     * @param timeoutMillis Tiempo máximo de espera en milisegundos.
     */
    fun setTimeoutMillis(timeoutMillis: String) {
        // Non-numeric text falls back to 10000 ms. Zero or a negative number keeps the current
        // value. For example, "2500" gives 2500, "abc" gives 10000, and "0" leaves the value
        // unchanged.
        var timeout: Long
        timeout = if (Utilities.isNumeric(timeoutMillis)) {
            timeoutMillis.toLong()
        } else {
            TIMEOUT_DEFAULT
        }
        this.timeoutMillis = if (timeout <= 0) this.timeoutMillis else timeout
    }

    companion object {
        /**
         * 10 seconds, used both as the initial value and as the fallback for non-numeric text.
         */
        private const val TIMEOUT_DEFAULT = 10000L
    }
}
