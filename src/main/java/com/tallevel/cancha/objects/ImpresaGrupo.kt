package com.tallevel.cancha.objects

/**
 * Grupo de secciones de la impresa digital
 */
class ImpresaGrupo {
    /**
     * URL de imagen para la portada
     */
    var cover: String? = null
    /**
     * Nombre del grupo de secciones
     */
    var descripcion: String? = null
    /**
     * ID del grupo de secciones
     */
    var id: String? = null
    /**
     * ID del grupo
     */
    var idGrupo: String? = null
    /**
     * Lista de secciones de la impresa digital.
     */
    var secciones: MutableList<ImpresaSeccion?>? = null

    /**
     * This is a shallow copy: the new list holds the same ImpresaSeccion objects. secciones must
     * not be null, because ArrayList(null) throws NullPointerException.
     */
    fun clone() :ImpresaGrupo {
        var clone = ImpresaGrupo()
        clone.cover = cover
        clone.descripcion = descripcion
        clone.id = id
        clone.idGrupo = idGrupo
        clone.secciones = ArrayList(secciones)
        return clone
    }
}
