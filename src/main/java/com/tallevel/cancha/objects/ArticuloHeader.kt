package com.tallevel.cancha.objects

/**
 * Objeto modelo de la cabecera.
 */
class ArticuloHeader() : ArticuloBase() {
    var headerUrl: String? = null
    var logoUrl: String? = null
    var description: String? = null
    var name: String? = null

    init {
        tipo = TIPO_HEADER
    }

    /**
     * NO_LAYOUT makes filterArticles drop headers from article lists.
     */
    override val layoutId: Int
        get() = NO_LAYOUT

    /**
     * Método constructor de la clase.
     *
     * @param oHead Objeto [Header] usado como base.
     */
    constructor(oHead: Header) : this() {
        tipo = TIPO_HEADER
        description = oHead.description
        headerUrl = oHead.bkgUrl
        logoUrl = oHead.logoUrl
        urlCanonica = oHead.urlCanonica
        name = oHead.name
        val hub = HubInfo(TIPO_HEADER)
        // Exact, case-sensitive match on "opinion"; a null or other style leaves styleId as
        // HubInfo set it.
        if (OPINION == oHead.style) {
            hub.styleId = 12
        }
        hubInfo = hub
    }

    companion object {
        const val OPINION = "opinion"
    }
}
