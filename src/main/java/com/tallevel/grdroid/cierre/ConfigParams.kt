/*
 * Holds configuration values as nullable strings: service URLs, identifiers, content metadata,
 * timing and product-id settings. Every field starts null and the class only stores values, so
 * readers must handle null themselves.
 */
package com.tallevel.grdroid.cierre

class ConfigParams {
    var urlServicios: String? = null
    var urlGrid: String? = null
    var retryGrid: String? = null
    var urlReasignaReg: String? = null
    var urlQuitarSesion: String? = null
    var urlOptMember: String? = null
    var urlInfostats: String? = null
    /**
     * Deprecated with an empty message, so the compiler warning offers no replacement hint.
     */
    @Deprecated("")
    var perfilSuscriptor: String? = null
    var urlAmResultado: String? = null
    var idTicket: String? = null
    var descriptionCx: String? = null
    var imageCx: String? = null
    var autorCx: String? = null
    var categoryCx: String? = null
    var datePubCx: String? = null
    var urlAccesoOpciones: String? = null
    var urlAccesoInapp: String? = null
    var urlTransformer: String? = null
    var entitlementsPubId: String? = null
    // Entitlement
    var urlEntitlements: String? = null
    var urlAccesoSwg: String? = null
    // Inapp
    var productIdsTrialSwg: String? = null
    var productIdsSwg: String? = null
    /**
     * Also deprecated without a message; it can still be read and assigned.
     */
    @Deprecated("")
    var versionsSwG: String? = null
    var infoSwG: String? = null
    var tiempoTrial: String? = null
    var urlSavePurchaseSwg: String? = null
    var urlLinkTokenSwg: String? = null
    var urlValidaAccesoGPS: String? = null
    var urlInfostats3: String? = null
    var urlAppExperience: String? = null
    var urlRegistroCompra: String? = null
    var urlXmlEspecial: String? = null
    var urlAsociaFBSlotPrincipal: String? = null
    /**
     * Kept as a string, so any numeric use needs parsing by the reader.
     */
    var cierre_refresh_time: String? = null
    var cx_load_ads: String? = null
    var urlEsquema: String? = null
    var idfpCx: String? = null
    var urlSaveUserData: String? = null
    var urlLogRequest: String? = null
}
