/*
 * Sorts Estadistica records by one chosen column, picked with the TYPE_ constants, and can first
 * keep rows together by grupo. The public constructor stores the flags and asks getComparator for
 * a nested comparator of this same class. That nested one is built through the private constructor
 * and does the real work in its compare override. The outer compare only forwards to it. Type
 * codes outside the constants fall back to the pts ordering.
 */
package com.tallevel.cancha.utils

import com.tallevel.cancha.objects.Estadistica
import java.util.Comparator

/**
 * Open so that getComparator can create anonymous subclasses of it. Any subclass made through the
 * private constructor must override compare, because its comparator stays null.
 */
open class EstadisticaComparator : Comparator<Estadistica> {
    /**
     * When true, numeric columns sort largest first; when false, smallest first.
     */
    private var desc: Boolean = false
    /**
     * When true, rows are ordered by grupo before the chosen column, and every compared record
     * must then have a non-null grupo or the !! throws.
     */
    private var hasGroup = false
    /**
     * Set only by the public constructor; it stays null in the nested instances.
     */
    private var comparator: Comparator<Estadistica>? = null

    /**
     * Maps a type code to a comparator. The order and hasGroups values are passed into the nested
     * instance, so the desc and hasGroup it reads match the outer ones.
     */
    private fun getComparator(type: Int, order: Boolean, hasGroups: Boolean): Comparator<Estadistica> {
        return when (type) {
            TYPE_POSITION ->
                object : EstadisticaComparator(order, hasGroups) {
                    override fun compare(obj1: Estadistica, obj2: Estadistica): Int {
                        var result = 0
                        if (hasGroup) {
                            // Group names compare ignoring case, so "a" and "A" count as one group
                            // and fall through to the column comparison.
                            result = obj1.grupo!!.compareTo(obj2.grupo!!, true)
                        }
                        if (result == 0) {
                            // Example: pos 3 against pos 5 with desc false gives 1 * -2 = -2, so
                            // the first record goes ahead; with desc true it gives 2 and the order
                            // flips.
                            result = (if (desc) -1 else 1) * (obj1.pos - obj2.pos)
                        }
                        return result
                    }
                }

            TYPE_EQUIPO -> object : EstadisticaComparator(order, hasGroups) {
                override fun compare(obj1: Estadistica, obj2: Estadistica): Int {
                    var result = 0
                    if (hasGroup) {
                        result = obj1.grupo!!.compareTo(obj2.grupo!!, true)
                    }
                    if (result == 0) {
                        // Team names compare ignoring case. Here desc true keeps compareTo's sign
                        // and desc false reverses it, so with desc false "Bravo" comes before
                        // "Alpha".
                        result = (if (desc) 1 else -1) * obj1.equipo!!.compareTo(obj2.equipo!!, true)
                    }
                    return result
                }
            }

            TYPE_JJ -> object : EstadisticaComparator(order, hasGroups) {
                override fun compare(obj1: Estadistica, obj2: Estadistica): Int {
                    var result = 0
                    if (hasGroup) {
                        result = obj1.grupo!!.compareTo(obj2.grupo!!, true)
                    }
                    if (result == 0) {
                        result = (if (desc) -1 else 1) * (obj1.jj - obj2.jj)
                    }
                    return result
                }
            }

            TYPE_JG -> object : EstadisticaComparator(order, hasGroups) {
                override fun compare(obj1: Estadistica, obj2: Estadistica): Int {
                    var result = 0
                    if (hasGroup) {
                        result = obj1.grupo!!.compareTo(obj2.grupo!!, true)
                    }
                    if (result == 0) {
                        result = (if (desc) -1 else 1) * (obj1.jg - obj2.jg)
                    }
                    return result
                }
            }

            TYPE_JE -> object : EstadisticaComparator(order, hasGroups) {
                override fun compare(obj1: Estadistica, obj2: Estadistica): Int {
                    var result = 0
                    if (hasGroup) {
                        result = obj1.grupo!!.compareTo(obj2.grupo!!, true)
                    }
                    if (result == 0) {
                        result = (if (desc) -1 else 1) * (obj1.je - obj2.je)
                    }
                    return result
                }
            }

            TYPE_JP -> object : EstadisticaComparator(order, hasGroups) {
                override fun compare(obj1: Estadistica, obj2: Estadistica): Int {
                    var result = 0
                    if (hasGroup) {
                        result = obj1.grupo!!.compareTo(obj2.grupo!!, true)
                    }
                    if (result == 0) {
                        result = (if (desc) -1 else 1) * (obj1.jp - obj2.jp)
                    }
                    return result
                }
            }

            TYPE_GF -> object : EstadisticaComparator(order, hasGroups) {
                override fun compare(obj1: Estadistica, obj2: Estadistica): Int {
                    var result = 0
                    if (hasGroup) {
                        result = obj1.grupo!!.compareTo(obj2.grupo!!, true)
                    }
                    if (result == 0) {
                        result = (if (desc) -1 else 1) * (obj1.gf - obj2.gf)
                    }
                    return result
                }
            }

            TYPE_GC -> object : EstadisticaComparator(order, hasGroups) {
                override fun compare(obj1: Estadistica, obj2: Estadistica): Int {
                    var result = 0
                    if (hasGroup) {
                        result = obj1.grupo!!.compareTo(obj2.grupo!!, true)
                    }
                    if (result == 0) {
                        result = (if (desc) -1 else 1) * (obj1.gc - obj2.gc)
                    }
                    return result
                }
            }

            TYPE_PTS -> object : EstadisticaComparator(order, hasGroups) {
                override fun compare(obj1: Estadistica, obj2: Estadistica): Int {
                    var result = 0
                    if (hasGroup) {
                        result = obj1.grupo!!.compareTo(obj2.grupo!!, true)
                    }
                    if (result == 0) {
                        result = (if (desc) -1 else 1) * (obj1.pts - obj2.pts)
                    }
                    return result
                }
            }

            else -> object : EstadisticaComparator(order, hasGroups) {
                // Reached for any type code outside 0 to 8, and orders exactly like TYPE_PTS.
                override fun compare(obj1: Estadistica, obj2: Estadistica): Int {
                    var result = 0
                    if (hasGroup) {
                        result = obj1.grupo!!.compareTo(obj2.grupo!!, true)
                    }
                    if (result == 0) {
                        result = (if (desc) -1 else 1) * (obj1.pts - obj2.pts)
                    }
                    return result
                }
            }
        }
    }

    /**
     * Entry point for callers: type picks the column from the companion constants, and desc and
     * hasGroups set the direction and grouping.
     */
    constructor(type: Int, desc: Boolean, hasGroups: Boolean) {
        this.desc = desc
        this.hasGroup = hasGroups
        this.comparator = getComparator(type, desc, hasGroups)
    }

    /**
     * Used only by getComparator's anonymous subclasses. It leaves comparator null, which their
     * compare overrides never read.
     */
    private constructor(desc: Boolean, hasGroups: Boolean) {
        this.desc = desc
        this.hasGroup = hasGroups
    }

    override fun compare(obj1: Estadistica, obj2: Estadistica): Int {
        // Delegates to the nested comparator. Calling this on an instance built by the private
        // constructor would throw, since comparator is null there.
        return comparator!!.compare(obj1, obj2)
    }

    companion object {
        /**
         * Codes accepted by the public constructor's type argument; each one selects one when
         * branch in getComparator.
         */
        const val TYPE_POSITION = 0
        const val TYPE_EQUIPO = 1
        const val TYPE_JJ = 2
        const val TYPE_JG = 3
        const val TYPE_JE = 4
        const val TYPE_JP = 5
        const val TYPE_GF = 6
        const val TYPE_GC = 7
        const val TYPE_PTS = 8
    }
}
