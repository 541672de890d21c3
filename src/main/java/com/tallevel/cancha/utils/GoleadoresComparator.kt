/*
 * Sorts Goleador lists by place, team, name or goals. The public constructor picks one anonymous
 * subclass per type code and keeps it in comparator, and compare simply forwards to it. Each
 * subclass flips the sign of a base comparison using desc.
 */
package com.tallevel.cancha.utils

import com.tallevel.cancha.objects.Goleador

open class GoleadoresComparator private constructor(@JvmField internal var desc: Boolean) : Comparator<Goleador> {
    private var comparator: GoleadoresComparator? = null

    /**
     * An unknown type code falls back to the place ordering, so this constructor never leaves
     * comparator null.
     */
    constructor(type: Int, desc: Boolean) : this(desc) {
        comparator = getComparator(type, desc)
    }

    private fun getComparator(type: Int, order: Boolean): GoleadoresComparator {
        when (type) {
            TYPE_LUGAR -> return object : GoleadoresComparator(order) {
                override fun compare(obj1: Goleador, obj2: Goleador): Int {
                    // This reads desc from the enclosing instance when compare runs, so
                    // reassigning desc on the outer comparator flips the order. For example, with
                    // desc false and places 1 and 3 the result is 3 - 1 = 2, which puts place 3
                    // first.
                    return (if (this@GoleadoresComparator.desc) -1 else 1) * (obj2.lugar - obj1.lugar)
                }
            }
            TYPE_EQUIPO -> return object : GoleadoresComparator(order) {
                override fun compare(obj1: Goleador, obj2: Goleador): Int {
                    // Throws if either equipo is null. When desc is true the order is the natural
                    // ascending compareTo order.
                    return (if (this@GoleadoresComparator.desc) 1 else -1) * obj1.equipo!!.compareTo(obj2.equipo!!)
                }
            }
            TYPE_NOMBRE -> return object : GoleadoresComparator(order) {
                override fun compare(obj1: Goleador, obj2: Goleador): Int {
                    return (if (this@GoleadoresComparator.desc) 1 else -1) * obj1.nombre!!.compareTo(obj2.nombre!!)
                }
            }
            TYPE_GOLES -> return object : GoleadoresComparator(order) {
                override fun compare(obj1: Goleador, obj2: Goleador): Int {
                    // When desc is true, 5 goals against 2 gives 2 - 5 = -3, which puts the higher
                    // scorer first.
                    return (if (this@GoleadoresComparator.desc) 1 else -1) * (obj2.goles - obj1.goles)
                }
            }
            else -> return object : GoleadoresComparator(order) {
                override fun compare(obj1: Goleador, obj2: Goleador): Int {
                    return (if (this@GoleadoresComparator.desc) -1 else 1) * (obj2.lugar - obj1.lugar)
                }
            }
        }
    }

    override fun compare(lhs: Goleador, rhs: Goleador): Int {
        // Only instances built with the public constructor have comparator set.
        return comparator!!.compare(lhs, rhs)
    }

    companion object {
        const val TYPE_LUGAR = 0
        const val TYPE_EQUIPO = 1
        const val TYPE_NOMBRE = 2
        const val TYPE_GOLES = 3
    }
}
