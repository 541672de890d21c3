/*
 * Orders strings made of dash-separated parts. It rebuilds each string as its third, first and
 * second parts joined into one integer. A null, a string without a dash, or one with fewer than
 * three parts counts as equal.
 */
package com.tallevel.cancha.utils

import java.util.Comparator

class FechaComparator : Comparator<String> {
    override fun compare(obj1: String?, obj2: String?): Int {
        var result = 0
        if (obj1 == null || obj2 == null) return result
        if (!obj1.contains(SEPARATOR) || !obj2.contains(SEPARATOR)) return result
        val str1 = obj1.split(SEPARATOR.toRegex()).toTypedArray()
        val str2 = obj2.split(SEPARATOR.toRegex()).toTypedArray()
        if (str1.size > 2 && str2.size > 2) {
            // For "03-15-2020" this gives 20200315, so a larger year, then first part, then second
            // part compares greater.
            val one = (str1[2] + str1[0] + str1[1]).toInt()
            val two = (str2[2] + str2[0] + str2[1]).toInt()
            result = one - two
        }
        return result
    }

    companion object {
        private const val SEPARATOR = "-"
    }
}
