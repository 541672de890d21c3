/*
 * Defines the string keys under which configuration entries are stored, and builds a ConfigParams
 * from them in one of two ways. getParamsFromDB asks DatabaseManager.getConfig for each key in
 * turn, then falls back to a bundled resource when the grid URL comes back null or empty.
 * getParamsFromValues walks a list of ContentValues rows that have "name" and "value" columns. It
 * sends each row to a field by matching the row's name against a local key array, so that array's
 * order and the numbered when branches have to stay in step. The object holds no mutable state;
 * its only shared pieces are the key constants the two builders use.
 */
package com.tallevel.cancha.utils

import android.content.ContentValues
import android.content.Context

import com.tallevel.cancha.R
import com.tallevel.cancha.database.DatabaseManager
import com.tallevel.grdroid.cierre.ConfigParams
import com.tallevel.grdroid.utilerias.Utilities

/**
 * A Kotlin object, so every constant and both builders hang off one singleton. Each constant's
 * value is the key text used for lookups, and that text often differs from the constant's name, so
 * searches by stored key must use the string literal.
 */
object Config {
    const val SHARE_TIMEOUT = "share_timeout"
    const val VAL_TIME_CACHE_SECCION = "tiempo_cache_seccion"
    const val VAL_TIME_RELOAD_SECCION = "tiempo_reload_seccion"
    const val VAL_IDFPIS = "idfpIS"
    const val VAL_MODULOIS = "moduloIS"
    const val VAL_TOP_CIFRAS = "top_cifras"
    const val VAL_TOP_MARCADORES = "top_marcadores"
    const val VAL_CONTACT_CARTAS = "correocartas"
    const val VAL_GPS_TIMEOUT = "gps_timeout"
    const val VAL_GPS_CANCEL = "gps_cancel"
    const val VAL_GPS_STOP = "gps_stop_listener"
    const val VAL_GPS_OK = "gps_ok"
    const val VAL_GPS_MSJ = "gps_mensaje"
    //*****************Configuracion Ooyala**********************
    const val VAL_PCODE = "pcode_ooyala"
    const val VAL_PDOMAIN = "pdomain_ooyala"
    const val VAL_LIGA_DEFAULT = "cifras_liga_default"
    const val VAL_RETRY_GRID = "reintentos_grid"
    const val MSG_TIMESTAMP = "mensaje_timestamp"
    const val MSG_UNICO = "mensaje_unico"
    const val VAL_TEL_PUBLICIDAD = "telefonopublicidad"
    /**
     * Unlike its neighbours this is a plain val rather than const, so it is read through the
     * object at run time instead of being inlined as a compile-time constant.
     */
    val VAL_ENABLE_AUDIO_CHARS = "enable_audio_chars"
    const val VAL_VERSIONES_SKU = "versiones_sku"
    const val VAL_TIME_SHOWAD = "tiempo_anuncio_articulo"
    const val URL_ADCONFIG = "url_anuncios"
    const val AD_SPLASH_BTM = "arranque"
    const val AD_EMERGENTE = "emergente"
    const val AD_IMPRESA = "impresa"
    const val AD_FLIP = "arranquefull"
    /**
     * These private keys, together with URL_GET_EXP_CXENSE, are referenced only by the two
     * builders below, so callers outside reach their values through ConfigParams and not by key.
     */
    private const val CATEGORY_CX = "categoryCx"
    private const val DESCRIPTION_CX = "descriptionCx"
    private const val IDFP_CX = "idfpCx"
    private const val IMAGE_CX = "imageCx"
    private const val DATE_CX = "dateCx"
    const val AD_MARCADORES = "calendario"
    const val AD_GUIATV = "guiatv"
    /**
     * The keys with the PN_ prefix all begin with "pn_" or "url_pn_", apart from the ID and sound
     * ones, which share the same "pn_" form.
     */
    const val PN_RD = "pn_rd"
    const val PN_CAP = "url_pn_cap"
    const val PN_CAE = "url_pn_cae"
    const val PN_CAN = "url_pn_can"
    const val PN_CAPN = "url_pn_capn"
    const val PN_OAC = "url_pn_oac"
    const val PN_CPA = "url_pn_cpa"
    const val PN_FCM_REG_TOKEN = "pn_fcm_reg_token"
    const val PN_ID_PLAZA = "pn_idplaza"
    const val PN_ID_DISP = "pn_id_disp"
    const val PN_SOUND = "pn_sound"
    const val URL_AM_RESULTADO = "url_am_resultado"
    const val VAL_GPS_LATITUDE = "gpslatitude"
    const val VAL_GPS_LONGITUDE = "gpslongitude"
    const val VAL_GPS_TIME = "gpstimestamp"
    const val VAL_GPS_DAYS = "gps_daysenable"
    const val ID_CIUDAD = "idciudad"
    const val URL_CTRLCIFRAS = "url_controlcifrasv21"
    const val URL_CTRLFUT = "url_fcontrol"
    const val URL_CTRLMAR = "url_controlm"
    const val URL_CONCENTRADORA = "url_concentradora"
    const val URL_TV = "url_tv"
    const val URL_MARCADORES = "url_marcadores"
    const val URL_CIFRAS = "url_cifras"
    const val URL_IMPRESA = "url_impresa"
    const val URL_ISSUES = "url_issues"
    const val URL_GRID = "path_grid"
    const val URL_TRANSFORMER = "url_transformer"
    /**
     * Resolves to the same key text as URL_TRANSFORMER, so reading or writing through either name
     * touches the same stored entry.
     */
    const val PATH_IMG_TRANSFORMER = "url_transformer"
    const val URL_REGISTRO_COMPRA = "path_registro"
    const val URL_FICHA_JUGADOR = "url_ficha_jugador"
    const val URL_ESCAPE = "url_escape"
    const val URL_ACCESO_SUSCRIPTOR = "url_suscriptor"
    const val URL_ACCESO_OPCIONES = "url_acceso_opciones"
    const val URL_ENTITLEMENTS = "url_swg"
    const val URL_SAVE_USER_DATA = "url_save_user_swg"
    const val URL_SAVE_PURCHASE_SWG = "url_guarda_compra_swg2"
    const val URL_LINK_TOKEN_SWG = "url_vincula_token_swg"
    const val URL_ACCESO_GPS = "validar_acceso_gps"
    const val URL_ACCESO_INAPP = "validar_acceso_inapp"
    const val URL_ESQUEMA = "esquema"
    const val URL_VIRTUAL = "url_futvirtual"
    const val URL_PRIVACIDAD = "url_privacidad"
    const val URL_OPT_MIEMBRO = "url_opt_miembro"
    const val URL_REASIGNA_REGISTRADO = "url_reasigna_reg"
    const val URL_QUITAR_SESION = "url_quitar_sesion_grid"
    const val URL_ACCESO_SWG = "validar_acceso_pwall"
    const val VAL_GRID = "grid"
    const val URL_INFOSTATS3 = "url_infostats"
    const val VAL_RED = "red"
    const val URL_EQUIPOS = "url_equipos"
    const val VAL_JORNADAACTIVA = "jornadaactiva"
    const val URL_DETALLEJUGADOR = "url_detallejugador"
    const val VAL_CORREO_CONTACTO = "correocontacto"
    const val VAL_TELEFONO_CONTACTO = "telefonocontacto"
    const val VAL_TIME_TRIAL = "tiempoTrial"
    const val AD_TAG = "adtag"
    const val AD_CIFRAS = "estadisticas"
    const val AD_PADDING_TOP = "ad_padding_top"
    const val AD_PADDING_BOTTOM = "ad_padding_bottom"
    const val AD_ARTICULOS = "articulos"
    const val AD_ARTICULO_INCLUDE = "adinclude"
    const val URL_FICHAS = "url_fichas"
    const val MOD_CIFRAS = "Cifras"
    const val MOD_CALENDARIO = "Calendario"
    const val URL_PN_WS = "url_pn_ws"
    const val AD_OPEN_EX_BROWSER = "ad_open_browser"
    const val URL_MLBMAM = "url_mlbmam"
    const val URL_NBAMAM = "url_nbamam"
    const val URL_NFLMAM = "url_nflmam"
    const val URL_CIFRAS_TENIS = "url_cifrasTenis"
    const val URL_ESTADISTICAS = "url_estadisticas"
    const val URL_BUSQ_CRONICA = "url_busq_cronica"
    const val URL_CIFRAS_F1 = "url_cifrasF1"
    const val URL_CIFRAS_MLB = "url_cifrasMLB"
    const val URL_CIFRAS_NBA_POSICIONES = "url_cifrasNBAPos"
    const val URL_CIFRAS_NFL_POSICIONES = "url_cifrasNFLPos"
    const val URL_CIFRAS_NBA_CALENDARIO = "url_cifrasNBACal"
    const val URL_CIFRAS_NFL_CALENDARIO = "url_cifrasNFLCal"
    /**
     * The stored key is the bare literal "version", which is broader than the constant name
     * suggests, so any other entry stored as "version" would share it.
     */
    const val VAL_ALERTAS = "version"
    const val URL_ALERTA_EQUIPOS = "url_alerta_equipos"
    const val VAL_CARDVIEW_VISIBLE = "cardview_visible"
    const val VAL_TICKET = "TicketId"
    const val URL_FICHA_EQUIPO = "url_ficha_equipo"
    const val URL_FICHA_EQUIPO_FRA = "url_ficha_equipo_fra"
    const val URL_FICHA_EQUIPO_ING = "url_ficha_equipo_ing"
    const val URL_FICHA_EQUIPO_ITA = "url_ficha_equipo_ita"
    const val URL_FICHA_EQUIPO_POR = "url_ficha_equipo_por"
    const val URL_FICHA_EQUIPO_LIB = "url_ficha_equipo_lib"
    const val URL_FICHA_EQUIPO_CRE = "url_ficha_equipo_cre"
    /**
     * One key per team-profile variant; the suffix after "url_ficha_equipo_" is the only thing
     * that tells the entries apart.
     */
    const val URL_FICHA_EQUIPO_UEFA = "url_ficha_equipo_uefa"
    const val URL_FICHA_EQUIPO_LAS = "url_ficha_equipo_las"
    const val URL_FICHA_EQUIPO_MLB = "url_ficha_equipo_mlb"
    const val URL_FICHA_EQUIPO_NBA = "url_ficha_equipo_nba"
    const val URL_FICHA_EQUIPO_NFL = "url_ficha_equipo_nfl"
    const val URL_FICHA_EQUIPO_UCL = "url_ficha_equipo_ucl"
    const val URL_FICHA_EQUIPO_UEL = "url_ficha_equipo_uel"
    const val URL_FICHA_EQUIPO_OFC = "url_ficha_equipo_ofc"
    const val URL_FICHA_EQUIPO_AFC = "url_ficha_equipo_afc"
    const val URL_FICHA_EQUIPO_CSF = "url_ficha_equipo_csf"
    const val URL_FICHA_EQUIPO_CONC = "url_ficha_equipo_conc"
    const val URL_FICHA_EQUIPO_CCL = "url_ficha_equipo_ccl"
    const val URL_FICHA_EQUIPO_ALE = "url_ficha_equipo_ale"
    const val URL_FICHA_EQUIPO_CMX = "url_ficha_equipo_cmx"
    const val URL_FICHA_EQUIPO_ESP = "url_ficha_equipo_esp"
    const val URL_FICHA_EQUIPO_HOL = "url_ficha_equipo_hol"
    const val URL_FICHA_EQUIPO_CAF = "url_ficha_equipo_caf"
    const val URL_SHARE = "url_share"
    const val URL_WSSHARE = "url_wsshare"
    const val SETTINGS_AD_MSG = "settings_ad_msg"
    const val URL_EMAIL_SHARE = "url_email_share"
    const val VAL_SHARE_MSG = "share_msg"
    const val VAL_PRODUCT_IDS_SWG = "product_ids_swg"
    const val VAL_PRODUCT_IDS_TRIAL_SWG = "product_ids_trial_swg"
    const val VAL_VERSIONS_SWG = "versions_swg"
    const val VAL_INFO_SWG = "info_swg"
    const val VAL_SHARE_VERSION = "share_version"
    const val VAL_SHARE_PRODUCT = "share_product"
    const val VAL_SHARE_COMPOSER = "share_composer"
    const val VAL_SHARE_VIDEO = "share_video"
    const val URL_ASOCIA_FB_SLOT_PRINCIPAL = "url_asocia_fb_slot_principal"
    const val URL_SECCIONES_TR = "url_seccionesv2"
    const val URL_STYLES = "url_styles"
    const val VAL_STYLE_VERSION = "styles_version"
    const val VAL_STYLE_LAST_VERSION = "style_last_version"
    const val URL_PERIODICO = "url_periodico"
    const val URL_SCORE = "url_score"
    const val URL_WS_ARTICULOS = "url_ws_articulos"
    const val URL_WS_BUSQUEDAS = "url_ws_busquedas"
    const val URL_WS_COMENTARIOS = "url_ws_comentarios"
    const val URL_WS_REG_COMENTARIOS = "url_ws_reg_comentarios"
    const val URL_WS_LIGA_UNIVERSAL = "url_ws_liga_universal"
    /**
     * The comment keys hold limits, labels and messages as strings; nothing in this object
     * converts them, so any parsing into numbers or booleans happens elsewhere.
     */
    const val MAX_CHARS_COMMENTS = "comment_max_chars"
    const val LABEL_MAX_CHARS_COMMENTS = "comment_max_chars_label"
    const val WARNING_MESSAGE_COMMENTS = "info_comentarios"
    const val ALLOW_VIEW_COMMENTS = "allow_view_comments"
    const val URL_DENUNCIA_COMENTARIO = "url_denuncia_comentario"
    const val URL_SONDRESP = "url_sondeosrespuesta"
    const val URL_SONDCONS = "url_sondeosconsulta"
    const val URL_PRIVACIDAD_ACTIVA_ADS = "url_priv_act_ads"
    const val ENTITLEMENTS_PUBID = "entitlements_pubId"
    const val CX_SITES_ID = "sitesid"
    const val URL_VIDEO_NEWSLETTER = "url_video_newsletter"
    const val URL_ADS_CATALOG = "url_ads_catalog"
    const val ID_PORTADA_TR = "id_portada_tr"
    const val ID_PORTADA_OPINION = "id_portada_opinion"
    const val ID_PORTADA_PLAY = "id_portada_play"
    const val VAL_NEXUS_CATALOG_CHECKSUM = "nexusCatChecksum"
    const val VAL_USE_LEGACY = "ad_use_legacy"
    const val CX_SITEGROUP_ID = "CX_SITEGROUP_ID"
    /**
     * Private like the Cx field keys; it supplies urlAppExperience in both builders.
     */
    private const val URL_GET_EXP_CXENSE = "get_exp_cxense"
    const val CX_SITEGROUP_ID_GLOBAL = "CX_SITEGROUP_ID_GLOBAL"
    const val CX_USERNAME = "CX_USER"
    const val VAL_DETAIL_MAX_DEPTH_LEVEL = "detail_max_depth_level"
    const val CX_LOAD_SEGMENTS = "CX_LOAD_AD"
    const val MODO_NOCTURNO = "modo_nocturno"
    const val APP_VERSION = "app_version"
    const val VAL_DEBUG_MODE = "debugmode"
    const val VAL_LAST_OPEN = "lastopen"
    const val VAL_START_AS_DEBUG = "firstinstall"
    const val VAL_MARGEN_PAGER = "margen_pager"
    const val VAL_SPLASH_MIN_TIME = "splash_min_duration"
    const val VAL_PUSH_MIN_VERSION = "pn_mincode"
    const val VAL_LIST_SHOW_MARGIN = "list_show_margin"
    const val VAL_LIST_MARGIN_COLOR = "list_margin_color"
    const val VAL_SEARCHID = "search_id"
    const val VAL_IGNORE_DOMAINS = "ignore_domains"
    const val VAL_FONT_FLOOR = "font_floor"
    const val VAL_SEARCH_SECTION = "search_section"
    const val YT_ERRORS_WITHOUT_FALLBACK = "yt_err_wo_fallback"
    const val VAL_SEARCH_PAGE_SIZE = "busqueda_elementos_pagina"
    const val VAL_RPV_ENABLED = "rpv_enabled"
    const val VAL_RPV_MAX_ITEMS = "rpv_max_items"
    const val VAL_DISCOVER_BEHAVIOR = "discover_behavior"
    const val VAL_PLAYER_FALLBACK = "mediaplayer_fallback"
    const val VAL_DVC_MODEL = "dvc_model"
    const val VAL_OPCIONESMENU = "opcionpMenudr"
    const val VAL_ASPECTO_CELDA = "aspecto_celda"
    const val VAL_PERMISSION_REQUESTED = "permission_requested"
    const val VAL_OPEN_BROWSER = "open_out_browser"
    const val URL_APPTOUR = "url_apptour"
    const val URL_ANDROID_MARKET = "pn_urlshare"
    const val VAL_PATHICONS = "pathicons"
    const val VAL_REFRESH_TIME = "refresh_time"
    const val CONFIGURA_PUBLICIDAD = "configura_publicidad"

    /**
     * Makes one independent getConfig call per field, so the order of these assignments has no
     * effect on the result. Of the fields the other builder fills, only entitlementsPubId is not
     * read here, so it stays at ConfigParams' initial value. ctx is used only for the grid URL
     * fallback at the end.
     */
    fun getParamsFromDB(ctx: Context, dbm: DatabaseManager): ConfigParams {
        val params = ConfigParams()
        params.urlValidaAccesoGPS = dbm.getConfig(URL_ACCESO_GPS)
        params.urlAccesoInapp = dbm.getConfig(URL_ACCESO_INAPP)
        params.urlRegistroCompra = dbm.getConfig(URL_REGISTRO_COMPRA)
        params.urlXmlEspecial = dbm.getConfig(URL_ESCAPE)
        params.urlAccesoOpciones = dbm.getConfig(URL_ACCESO_OPCIONES)
        params.urlServicios = dbm.getConfig(URL_ACCESO_SUSCRIPTOR)
        params.tiempoTrial = dbm.getConfig(VAL_TIME_TRIAL)
        params.urlEsquema = dbm.getConfig(URL_ESQUEMA)
        params.urlInfostats3 = dbm.getConfig(URL_INFOSTATS3)
        // urlGrid is stored under the key "path_grid", not a "url_" key. The check below depends
        // on this assignment having happened first.
        params.urlGrid = dbm.getConfig(URL_GRID)
        params.urlTransformer = dbm.getConfig(URL_TRANSFORMER)
        params.retryGrid = dbm.getConfig(VAL_RETRY_GRID)
        params.urlAccesoSwg = dbm.getConfig(URL_ACCESO_SWG)
        params.urlEntitlements = dbm.getConfig(URL_ENTITLEMENTS)
        params.urlSaveUserData = dbm.getConfig(URL_SAVE_USER_DATA)
        params.urlSavePurchaseSwg = dbm.getConfig(URL_SAVE_PURCHASE_SWG)
        params.urlLinkTokenSwg = dbm.getConfig(URL_LINK_TOKEN_SWG)
        params.productIdsSwg = dbm.getConfig(VAL_PRODUCT_IDS_SWG)
        params.productIdsTrialSwg = dbm.getConfig(VAL_PRODUCT_IDS_TRIAL_SWG)
        params.versionsSwG = dbm.getConfig(VAL_VERSIONS_SWG)
        params.infoSwG = dbm.getConfig(VAL_INFO_SWG)
        params.urlOptMember = dbm.getConfig(URL_OPT_MIEMBRO)
        params.urlReasignaReg = dbm.getConfig(URL_REASIGNA_REGISTRADO)
        params.urlAsociaFBSlotPrincipal = dbm.getConfig(URL_ASOCIA_FB_SLOT_PRINCIPAL)
        params.urlQuitarSesion = dbm.getConfig(URL_QUITAR_SESION)
        params.urlAmResultado = dbm.getConfig(URL_AM_RESULTADO)
        // The field cx_load_ads is filled from the key "CX_LOAD_AD", which is upper case, unlike
        // most keys.
        params.cx_load_ads = dbm.getConfig(CX_LOAD_SEGMENTS)
        params.urlAppExperience = dbm.getConfig(URL_GET_EXP_CXENSE)
        params.descriptionCx = dbm.getConfig(DESCRIPTION_CX)
        params.imageCx = dbm.getConfig(IMAGE_CX)
        params.idfpCx = dbm.getConfig(IDFP_CX)
        params.categoryCx = dbm.getConfig(CATEGORY_CX)
        params.datePubCx = dbm.getConfig(DATE_CX)

        // Fall back to the bundled grid URL when none is stored
        if (Utilities.isNullorEmpty(params.urlGrid)) {
            // Only this builder has the fallback, so a ConfigParams from getParamsFromValues can
            // still hold an empty or null grid URL.
            params.urlGrid = ctx.getString(R.string.url_wsgrid)
        }
        return params
    }

    /**
     * Builds a ConfigParams from raw rows rather than from the database. Each row is routed by the
     * position of its name in list, and rows whose names are not in list are skipped. Fields with
     * no matching row keep ConfigParams' initial values. If the same name appears more than once,
     * the later row wins because assignments happen in row order.
     */
    fun getParamsFromValues(values: List<ContentValues>): ConfigParams {
        val params = ConfigParams()
        // Positions in this array are the branch numbers in the when below. For example,
        // "path_grid" sits at index 7 and branch 7 sets urlGrid. Inserting or removing a key
        // anywhere but the end shifts every later index and sends values to the wrong fields
        // unless the branches are renumbered to match.
        val list =
            arrayOf<String>(
                URL_ACCESO_GPS,
                URL_ESCAPE,
                URL_ACCESO_OPCIONES,
                URL_ACCESO_SUSCRIPTOR,
                VAL_TIME_TRIAL,
                URL_ESQUEMA,
                URL_INFOSTATS3,
                URL_GRID,
                URL_TRANSFORMER,
                URL_REGISTRO_COMPRA,
                URL_ACCESO_INAPP,
                VAL_RETRY_GRID,
                URL_ACCESO_SWG,
                URL_ENTITLEMENTS,
                URL_SAVE_USER_DATA,
                URL_SAVE_PURCHASE_SWG,
                URL_LINK_TOKEN_SWG,
                VAL_PRODUCT_IDS_SWG,
                VAL_PRODUCT_IDS_TRIAL_SWG,
                VAL_VERSIONS_SWG,
                CX_LOAD_SEGMENTS,
                URL_GET_EXP_CXENSE,
                URL_OPT_MIEMBRO,
                URL_REASIGNA_REGISTRADO,
                URL_ASOCIA_FB_SLOT_PRINCIPAL,
                URL_QUITAR_SESION,
                URL_AM_RESULTADO,
                DESCRIPTION_CX,
                IMAGE_CX,
                IDFP_CX,
                CATEGORY_CX,
                DATE_CX,
                VAL_INFO_SWG,
                ENTITLEMENTS_PUBID
            )
        // The rows are processed strictly in list order, and that order decides which value
        // survives when two rows write the same field.
        for (values1 in values) {
            // ContentValues.getAsString gives null when the column is missing or cannot be
            // converted. Such a null is assigned unchanged to the matched field, and a null name
            // is passed as is to findTag.
            val value = values1.getAsString("value")
            val name = values1.getAsString("name")

            // when is used as a statement with no else, so any result outside 0 to 33 (for a name
            // that is not in list) simply leaves params untouched for that row.
            when (Utils.findTag(list, name)) {
                0 -> params.urlValidaAccesoGPS = value
                1 -> params.urlXmlEspecial = value
                2 -> params.urlAccesoOpciones = value
                3 -> params.urlServicios = value
                4 -> params.tiempoTrial = value
                5 -> params.urlEsquema = value
                6 -> params.urlInfostats3 = value
                7 -> params.urlGrid = value
                8 -> params.urlTransformer = value
                9 -> params.urlRegistroCompra = value
                10 -> params.urlAccesoInapp = value
                11 -> params.retryGrid = value
                12 -> params.urlAccesoSwg = value
                13 -> params.urlEntitlements = value
                14 -> params.urlSaveUserData = value
                15 -> params.urlSavePurchaseSwg = value
                16 -> params.urlLinkTokenSwg = value
                17 -> params.productIdsSwg = value
                18 -> params.productIdsTrialSwg = value
                19 -> params.versionsSwG = value
                20 -> params.cx_load_ads = value
                21 -> params.urlAppExperience = value
                22 -> params.urlOptMember = value
                23 -> params.urlReasignaReg = value
                24 -> params.urlAsociaFBSlotPrincipal = value
                25 -> params.urlQuitarSesion = value
                26 -> params.urlAmResultado = value
                27 -> params.descriptionCx = value
                28 -> params.imageCx = value
                29 -> params.idfpCx = value
                30 -> params.categoryCx = value
                // Index 31 is DATE_CX ("dateCx"), which lands in datePubCx, a field whose name
                // differs from its key.
                31 -> params.datePubCx = value
                // Index 32 is VAL_INFO_SWG, and it writes two fields. Since index 33
                // (entitlements_pubId) also writes entitlementsPubId, the final value depends on
                // which of the two rows comes later. For example, rows ordered entitlements_pubId
                // = A then info_swg = B leave entitlementsPubId as B, while the reverse order
                // leaves A.
                32 -> {
                    params.infoSwG = value
                    params.entitlementsPubId = value
                }

                // Index 33 is ENTITLEMENTS_PUBID, the last entry in list, so a new key can be
                // added after it as index 34 without shifting the existing branches.
                33 -> {
                    params.entitlementsPubId = value
                }
            }
        }
        // The returned params hold only what the rows supplied, with no fallback applied to any
        // field.
        return params
    }
}
