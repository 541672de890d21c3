/*
 * Builds named text styles from five built-in parents kept in a static name-to-Style registry.
 * getStyle copies a registered parent's properties under a new name and registers the copy, so it
 * can later act as a parent itself. Each Style holds per-tag Property records that are fetched or
 * created through getProperty. Property setters turn raw strings into colors, flags and integers.
 * The keyword "plaza" resolves to a shared color at set time, so setPlazaColor must run before
 * styles are parsed.
 */
package com.tallevel.cancha.objects

import android.graphics.Color
import com.tallevel.grdroid.utilerias.Utilities
import java.io.Serializable

class Style private constructor() : Serializable {
    var properties: MutableMap<String, Property>
        private set
    var group = 0
    var layout = 0
    var name: String? = null
        set(name) {
            field = name
            if (!Utilities.isNullorEmpty(name)) {
                // A non-empty name is registered only if the name is still free, so here the first
                // style given a name wins; getStyle overwrites the entry explicitly afterwards.
                if (!parents.containsKey(name)) parents[name!!] = this
            }
        }
    var id = 0

    init {
        properties = HashMap()
    }

    /**
     * Copies name, layout and a fresh Property for each key into the target; group and id keep the
     * target's own values, and assigning clone.name runs the registering setter.
     */
    private fun clone(clone: Style): Style {
        clone.properties = HashMap()
        clone.name = name
        clone.layout = layout
        for (key in properties.keys) {
            var property = properties[key]
            property = property!!.clone(Property(key))
            clone.properties[key] = property
        }
        return clone
    }

    /**
     * An unknown tag gets an empty Property that is stored, so later calls return that same object
     * and the map grows with every new tag.
     */
    fun getProperty(name: String): Property {
        var property: Property
        if (properties.containsKey(name)) {
            property = properties[name]!!
        } else {
            property = Property(name)
            properties[name] = property
        }
        return property
    }

    class Property constructor(var name: String) : Serializable {
        var bgColor = 0
        var size = 0
        var maring = 0
        @get:JvmName("isBold")
        var bold = false
        var radius = 0
        var color = 0
        var isAlways = false
        var scale = 0
        fun clone(clone: Property): Property {
            clone.bold = bold
            clone.isAlways = isAlways
            clone.color = color
            clone.bgColor = bgColor
            clone.size = size
            clone.maring = maring
            clone.radius = radius
            clone.name = name
            clone.scale = scale
            return clone
        }

        fun setTagName(name: String) {
            this.name = name
        }

        /**
         * Only exactly 1 counts as true, so 2 or -1 give false.
         */
        fun setAlways(v: Int) {
            isAlways = 1 == v
        }

        fun setBgColor(color: String) {
            // "plaza" in any case, such as "PLAZA", takes the shared plazaColor; any other text
            // goes to Color.parseColor, which throws IllegalArgumentException when it cannot parse
            // it.
            bgColor = if (KEY_PLAZA.equals(color, ignoreCase = true)) plazaColor else Color.parseColor(color)
        }

        fun setBold(v: Int) {
            bold = 1 == v
        }

        fun setColor(color: String) {
            this.color = if (KEY_PLAZA.equals(color, ignoreCase = true)) plazaColor else Color.parseColor(color)
        }

        fun setMaring(maring: String) {
            this.maring = Utilities.coarseInt(maring, 0)
        }

        fun setRadius(radius: String) {
            this.radius = Utilities.coarseInt(radius, 0)
        }

        fun setScale(scale: String) {
            this.scale = Utilities.coarseInt(scale, 0)
        }

        /**
         * Only the string "1" is true, so "true" gives false.
         */
        fun setAlways(always: String) {
            isAlways = TRUE.equals(always, ignoreCase = true)
        }

        fun setBold(bold: String) {
            this.bold = TRUE.equals(bold, ignoreCase = true)
        }

        companion object {
            const val TITLE = "title"
            const val RESUME = "resume"
            const val IMAGE = "image"
            const val CATEGORY = "category"
            const val BORDER = "border"
        }
    }

    companion object {
        const val PARENT_PRINCIPAL = "Principal"
        const val PARENT_DOBLEL = "DobleL"
        const val PARENT_DOBLER = "DobleR"
        const val PARENT_SECUNDARIA = "Secundaria"
        const val PARENT_FOTONOTA = "Fotonota"
        const val KEY_PLAZA = "plaza"
        const val TRUE = "1"
        private val parents: MutableMap<String, Style> = HashMap()
        private var plazaColor = 0

        /**
         * The array order fixes each parent's index into getParentProperty: Principal is 0,
         * Fotonota is 1, and the other three fall to the default branch.
         */
        init {
            val name = arrayOf(PARENT_PRINCIPAL, PARENT_FOTONOTA, PARENT_SECUNDARIA, PARENT_DOBLEL, PARENT_DOBLER)
            for (i in name.indices) {
                val style = Style()
                style.name = name[i]
                style.properties = getParentProperty(i)
                parents[style.name!!] = style
            }
        }

        /**
         * Only TITLE is preset: index 0 gives size 38 bold, 1 gives 30 bold, and any other index,
         * including -1, gives size 18 and not bold.
         */
        private fun getParentProperty(index: Int): MutableMap<String, Property> {
            val map: MutableMap<String, Property> = HashMap()
            var p: Property
            when (index) {
                0 -> {
                    p = Property(Property.TITLE)
                    p.size = 38
                    p.bold = true
                    map[p.name] = p
                }
                1 -> {
                    p = Property(Property.TITLE)
                    p.size = 30
                    p.bold = true
                    map[p.name] = p
                }
                else -> {
                    p = Property(Property.TITLE)
                    p.size = 18
                    map[p.name] = p
                }
            }
            return map
        }

        @JvmStatic
        fun getStyle(parent: String, name: String): Style {
            var style: Style
            if (parents.containsKey(parent)) {
                // A known parent's properties are deep-copied, then the copy is stored under the
                // new name, replacing any earlier entry.
                style = parents[parent]!!.clone(Style())
                style.name = name
                parents[name] = style
            } else {
                // An unknown parent falls back to the default title size 18, and the name setter
                // still registers the style if the name is unused.
                style = Style()
                style.properties = getParentProperty(-1)
                style.name = name
            }
            return style
        }

        @JvmStatic
        fun setPlazaColor(plazaColor: Int) {
            Style.plazaColor = plazaColor
        }
    }
}
