/*
 * Groups item indexes into one layout block with row and column spans, appending each new item's
 * code as decimal digits.
 */
package com.tallevel.cancha.objects

class Block {
    val lstIndex: MutableList<Int> = ArrayList()
    var rowSpan = 1
    var colSpan = 1
    private val sbCode: StringBuilder = StringBuilder()
    var blockCode = 0
    var index = 0

    /**
     * Repeated indexes are ignored, so lstIndex and the code digits stay in step.
     */
    fun addIndexAndCode(newIndex: Int, code: Int) {
        var flag = false
        for (i in lstIndex) {
            if (i == newIndex) {
                flag = true
                break
            }
        }
        if (!flag) {
            lstIndex.add(newIndex)
            sbCode.append(code)
        }
    }

    /**
     * Codes 1 then 2 give "12", so the result is 12; with nothing added the string is empty and
     * parseInt throws NumberFormatException.
     */
    val intCode: Int
        get() = Integer.parseInt(sbCode.toString())

    fun increaseColSpan() {
        colSpan = colSpan + 1
    }

    override fun toString(): String {
        val sb = StringBuilder()
        sb.append("Block ")
        sb.append(rowSpan)
        sb.append("x")
        sb.append(colSpan)
        sb.append(": items[")
        for (i in lstIndex) {
            sb.append(i)
            sb.append(",")
        }
        sb.append("]")
        return sb.toString()
    }
}
