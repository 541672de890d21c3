package com.tallevel.cancha.parsers

import android.content.Context
import com.tallevel.cancha.objects.Style
import com.tallevel.grdroid.utilerias.Utilities
import org.xml.sax.Attributes

/**
 * Fills styles from the styles feed: each <style> (attributes id, name, parent, group, layout)
 * holds one child element per property, named after the property ("title", "resume", ...), with
 * the attributes color, bgcolor, size, margin, radius, bold, always and scale. A "plaza" colour
 * takes defaultColor.
 */
class StyleContentHandler(
    context: Context,
    private val styles: MutableList<Style>,
    defaultColor: Int
) : ContentHandlerBaseImpl() {

    private var style: Style? = null

    init {
        Style.setPlazaColor(defaultColor)
    }

    override fun startElement(uri: String, localName: String, qName: String, atts: Attributes) {
        if (localName.equals(TAG_STYLE, ignoreCase = true)) {
            // Styles are built through the factory; an unknown parent gives the plain style.
            val s = Style.getStyle(atts.getValue(ATT_PARENT) ?: "", atts.getValue(ATT_NAME) ?: "")
            s.id = Utilities.coarseInt(atts.getValue(ATT_ID), 0)
            s.group = Utilities.coarseInt(atts.getValue(ATT_GROUP), 0)
            s.layout = Utilities.coarseInt(atts.getValue(ATT_LAYOUT), 0)
            style = s
        } else {
            val s = style ?: return
            // Any element inside a style is one of its properties; only the attributes present
            // are set.
            val p = s.getProperty(localName)
            atts.getValue(ATT_COLOR)?.let { p.setColor(it) }
            atts.getValue(ATT_BGCOLOR)?.let { p.setBgColor(it) }
            atts.getValue(ATT_SIZE)?.let { p.size = Utilities.coarseInt(it, 0) }
            atts.getValue(ATT_MARGIN)?.let { p.setMaring(it) }
            atts.getValue(ATT_RADIUS)?.let { p.setRadius(it) }
            atts.getValue(ATT_BOLD)?.let { p.setBold(it) }
            atts.getValue(ATT_ALWAYS)?.let { p.setAlways(it) }
            atts.getValue(ATT_SCALE)?.let { p.setScale(it) }
        }
    }

    override fun endElement(uri: String, localName: String, qName: String) {
        if (localName.equals(TAG_STYLE, ignoreCase = true)) {
            style?.let { styles.add(it) }
            style = null
        }
    }

    companion object {
        private const val TAG_STYLE = "style"
        private const val ATT_ID = "id"
        private const val ATT_NAME = "name"
        private const val ATT_PARENT = "parent"
        private const val ATT_GROUP = "group"
        private const val ATT_LAYOUT = "layout"
        private const val ATT_COLOR = "color"
        private const val ATT_BGCOLOR = "bgcolor"
        private const val ATT_SIZE = "size"
        private const val ATT_MARGIN = "margin"
        private const val ATT_RADIUS = "radius"
        private const val ATT_BOLD = "bold"
        private const val ATT_ALWAYS = "always"
        private const val ATT_SCALE = "scale"
    }
}
