/*
 * Describes a layout block as rows by columns, with an orientation and an optional tree of child
 * blocks; getInfoByCode turns a numeric code into a size.
 */
package com.tallevel.cancha.objects

class BlockInfo(var rows: Int, var cols: Int) {
    var orientation = 0
    var childs: MutableList<BlockInfo>? = null

    constructor(): this(0, 0)

    fun addChild(child: BlockInfo) {
        // childs is created lazily, so it stays null until the first child is added; hasChilds
        // returns false both for null and for an empty list.
        if (childs == null) childs = ArrayList()
        childs!!.add(child)
    }

    fun hasChilds(): Boolean {
        return childs != null && childs!!.size > 0
    }

    /**
     * Walks the child tree depth first, passing the indent one tab deeper at each level.
     */
    fun print(space: String) {
        if (childs != null) for (info in childs!!) {
            info.print("$space\t")
        }
    }

    companion object {
        const val tAG = "BlockInfo"
        const val HORIZONTAL = 2
        const val VERTICAL = 1

        /**
         * For example, 7 gives 2 rows by 3 columns and 8 gives 3 by 2; codes outside 1 to 8 fall
         * back to 1 by 1, as code 1 does, and orientation stays 0.
         */
        @JvmStatic
        fun getInfoByCode(code: Int): BlockInfo {
            var rows: Int
            var cols: Int
            when (code) {
                1 -> {
                    rows = 1
                    cols = 1
                }
                2 -> {
                    rows = 1
                    cols = 2
                }
                3 -> {
                    rows = 2
                    cols = 1
                }
                4 -> {
                    rows = 1
                    cols = 3
                }
                5 -> {
                    rows = 1
                    cols = 0
                }
                6 -> {
                    rows = 2
                    cols = 2
                }
                7 -> {
                    rows = 2
                    cols = 3
                }
                8 -> {
                    rows = 3
                    cols = 2
                }
                else -> {
                    rows = 1
                    cols = 1
                }
            }
            return BlockInfo(rows, cols)
        }
    }
}
