/*
 * Holds shared constants: module names and identifiers as strings, numeric module codes, and
 * column counts for phone and tablet in each orientation. It also holds image aspect ratios, icon
 * size factors, alpha levels and timing values in milliseconds. Every member is a compile-time
 * constant except DEBUG_MODE_ENABLED. That one is a var and can be changed at runtime.
 */
package com.tallevel.cancha.utils

object GI {
    const val MOD_PORTADA = "Principal"
    const val MOD_FOTOGALERIA = "Fotogaleria"
    const val MOD_NOTA = "Nota"
    const val MOD_SECCION = "Seccion"
    const val CMS_NOTA = "CMS_12"
    const val CMS_GALERIA = "CMS_9"
    const val CMS_CARTON = "CMS_144"
    const val CMS_OPINION = "CMS_203"
    const val CMS_VIDEO = "CMS_100"
    const val MOD_MARCADOR = 8
    const val MOD_CIFRAS = 9
    const val MOD_CALENDARIO = 10
    const val MOD_CUSTOM_WEB = 12
    const val MOD_TV = 13
    const val MOD_SONDEOS = 14
    const val MOD_SEARCH = 15
    const val MOD_ESCUCHAR_NOTAS = 16

    /**
     * Several of these strings repeat values of the IDFP_ constants below, such as "LMV",
     * "Alertas" and "Buscador".
     */
    const val MOD_CIFRA = "Cifras"
    const val MOD_MICARPETA = "MiCarpeta"
    const val MOD_OPINION = "Opinion"
    const val MOD_GUIATV = "GuiaTV"
    const val MOD_CALENDAR = "Calendario"
    const val MOD_SONDEO = "Sondeos"
    const val MOD_MARCADORES = "Marcadores"
    const val MOD_EIPORTADA = "EIPortada"
    const val MOD_EIPAGINA = "EIPagina"
    const val MOD_EIMOSAICO = "EIMosaico"
    const val MOD_LOULTIMO = "LoUltimo"
    const val MOD_LOMASVISTO = "LMV"
    const val MOD_ALERTAS = "Alertas"
    const val MOD_BUSQUEDA = "Buscador"
    const val MOD_FOTOS_LISTADO = "FotogaleriaList"
    const val MOD_VIDEOS_LISTADO = "VideoList"

    /**
     * Column counts: a phone gets 1 column in portrait and 2 in landscape, and a tablet gets 2 and
     * 3.
     */
    const val COLS_CEL_PORT = 1
    const val COLS_CEL_LAND = 2
    const val COLS_TAB_PORT = 2
    const val COLS_TAB_LAND = 3
    const val COLS_PORT_CARPETA = 2
    const val COLS_LAND_CARPETA = 3

    const val MODULO_VIDEO = "70"
    const val MODULO_RADIO_REFORMA = "47"
    const val FP_RADIO_REFORMA_NOTIFICATION = "DesarrolloMovil_407"
    /**
     * Aspect factors as floats: 0.66 for the default image and 0.8 for the CARPETA variant.
     */
    const val IMG_ASPECT_DEFAULT = 0.66f
    const val IMG_ASPECT_CARPETA_DEFAULT = 0.8f
    /**
     * Starts false. Unlike the const values around it, any code can set it at runtime.
     */
    var DEBUG_MODE_ENABLED = false
    /**
     * One minute in milliseconds, used to build the two times below.
     */
    const val MINUTE_MILISECONDS = 60000
    /**
     * 3 * 60000 = 180000 ms, which is three minutes.
     */
    const val TIME_CACHE_SECCION = 3 * MINUTE_MILISECONDS
    /**
     * 60000 / 2 = 30000 ms, which is thirty seconds. The integer division leaves no remainder
     * here.
     */
    const val TIME_RELOAD_SECCION = MINUTE_MILISECONDS / 2

    const val TIPO_SONDEO = 0
    const val TIPO_PORTADA_TIEMPO_REAL = 10000

    const val IDFP_EISUPLEMENTOS = "EISuplementos"
    const val IDFP_EIEJHOY = "EIEjHoy"
    const val IDFP_EIMOSAICO = "EIMosaico"
    const val IDFP_LOULTIMO = "LoUltimo"
    const val IDFP_LOMASVISTO = "LMV"
    const val IDFP_ALERTAS = "Alertas"
    const val IDFP_BUSQUEDA = "Buscador"
    const val IDFP_FOTOS_LISTADO = "FotogaleriaList"
    const val IDFP_VIDEOS_LISTADO = "VideoList"
    const val IDFP_GUIATV = "GuiaTV"
    const val IDFP_SONDEOS = "Sondeos"
    const val IDFP_LIGAMX = "LigaMX"
    const val IDFP_EI_PAGINA = "CMSEI_159_1"

    /**
     * Doubles, unlike the Float factors around them.
     */
    const val FACTOR_FREE_ICON = 0.3
    const val ICON_FACTOR = 0.20
    const val ICON_LARGE_FACTOR = 0.24

    /**
     * Alpha levels: 1f for full opacity and 0.33f for the dimmed state.
     */
    const val ALPHA_ENABLED = 1f
    const val ALPHA_DISABLED = 0.33f

    const val MODULO_AUDIO_LIST = "84"
    const val MODULO_COMPARTIR_FACEBOOK = "82"
    const val MODULO_COMPARTIR_TWITTER = "83"
    const val MODULO_COMPARTIR_WHATSAPP = "188"
    const val MODULO_COMPARTIR_EMAIL = "76"

}
