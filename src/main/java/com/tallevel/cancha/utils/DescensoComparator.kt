package com.tallevel.cancha.utils

import com.tallevel.cancha.objects.Descenso

/**
 * Realiza una comparación entre dos objetos Descenso
 * Crea un comparador de acuerdo al tipo y a desc.
 *
 * - Construir con el prmer parámetro uno de los estaticos TYPE_* y desc true si se desea hacer la comparación descendente
 *
 * - Crear una clase que extienda de este objeto para hacer la comparación por el tipo y orden deseados.
 *
 */
open class DescensoComparator(
    /**
     * define si la comparación será descendente
     *
     * @return boolean
     */
    var desc: Boolean
) : Comparator<Descenso> {
    /**
     * Stays null when only the one-argument constructor runs, so a subclass built that way must
     * override compare().
     */
    private var comparator: Comparator<Descenso>? = null

    /**
     * Picks the concrete ordering once. Later changes to `type` are impossible, but `desc` is
     * still read on every comparison.
     */
    constructor(type: Int, desc: Boolean) : this(desc) {
        comparator = getComparator(type, desc)
    }

    /**
     * Crea un comparador
     *
     * @param type define el tipo de comparador
     * @param desc define el el orden de la comparación
     * @return [Comparator] si el tipo no está definido regresa por posición
     */
    private fun getComparator(type: Int, desc: Boolean): Comparator<Descenso> {
        // Any unknown type falls back to ordering by position, the same as TYPE_POSICION.
        return when (type) {
            TYPE_NOMBRE -> object : DescensoComparator(desc) {
                /**
                 * Compar por nombre
                 */
                override fun compare(obj1: Descenso, obj2: Descenso): Int {
                    // this@DescensoComparator is the outer instance, so changing its `desc` after
                    // construction flips the order. Names use the opposite sign from the numeric
                    // types: desc=true sorts names ascending.
                    val i: Int = if (this@DescensoComparator.desc) 1 else -1
                    // Both names must be non-null, or this throws.
                    return i * obj1.nombre!!.compareTo(obj2.nombre!!)
                }
            }

            TYPE_JUEGOS -> object : DescensoComparator(desc) {
                /**
                 * Compar por número de juegos
                 */
                override fun compare(obj1: Descenso, obj2: Descenso): Int {
                    val i = if (this@DescensoComparator.desc) -1 else 1
                    return i * (obj1.juegos - obj2.juegos)
                }
            }

            TYPE_PUNTOS -> object : DescensoComparator(desc) {
                /**
                 * Compar por puntos
                 */
                override fun compare(obj1: Descenso, obj2: Descenso): Int {
                    val i = if (this@DescensoComparator.desc) -1 else 1
                    return i * (obj1.puntos - obj2.puntos)
                }
            }

            TYPE_PROMEDIO -> object : DescensoComparator(desc) {
                /**
                 * Compar por promedio
                 */
                override fun compare(obj1: Descenso, obj2: Descenso): Int {
                    val a: Int = if (this@DescensoComparator.desc) -1 else 1
                    // Compares the full averages, so values that differ only in later decimals
                    // still keep a consistent order.
                    return a * obj1.pro.compareTo(obj2.pro)
                }
            }

            TYPE_POSICION -> object : DescensoComparator(desc) {
                /**
                 * Compar por posición (número)
                 */
                override fun compare(obj1: Descenso, obj2: Descenso): Int {
                    val a = if (this@DescensoComparator.desc) -1 else 1
                    return a * (obj1.pos - obj2.pos)
                }
            }

            else -> object : DescensoComparator(desc) {
                /**
                 * Compar por posición (número)
                 */
                override fun compare(obj1: Descenso, obj2: Descenso): Int {
                    val a = if (this@DescensoComparator.desc) -1 else 1
                    return a * (obj1.pos - obj2.pos)
                }
            }
        }
    }

    /**
     * Throws if `comparator` was never set, as noted above.
     */
    override fun compare(obj1: Descenso, obj2: Descenso): Int {
        return comparator!!.compare(obj1, obj2)
    }

    companion object {
        @JvmField
        public val TYPE_POSICION: Int = 0
        @JvmField
        public val TYPE_NOMBRE: Int = 1
        @JvmField
        public val TYPE_JUEGOS: Int = 2
        @JvmField
        public val TYPE_PUNTOS: Int = 3
        @JvmField
        public val TYPE_PROMEDIO: Int = 4
    }
}
