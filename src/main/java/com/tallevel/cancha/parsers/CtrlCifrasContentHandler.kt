/*
 * Parses liga elements into CControl objects appended to the given list. Each liga may hold a menu
 * of menuitem elements. While inside a menu, isMenu routes child text to the current item instead
 * of the liga. Each closing menuitem adds the item to menu, and closing menu attaches that list to
 * the liga. startElement creates the objects, endElement stores text and links them, and
 * endDocument drops every reference.
 */
package com.tallevel.cancha.parsers

import com.tallevel.cancha.objects.CControl
import com.tallevel.grdroid.parsers.ContentHandlerBaseImpl
import org.xml.sax.Attributes

class CtrlCifrasContentHandler(
    control: MutableList<CControl>?
) : ContentHandlerBaseImpl() {

    /**
     * With a null argument, results go into a list that only this handler holds.
     */
    private var controles: MutableList<CControl>? = control ?: ArrayList()
    private var control: CControl? = CControl()
    private var menu: MutableList<CControl>? = ArrayList()
    private var item: CControl? = null

    /**
     * True from a menu start tag until the next menu end tag; a nested menu would replace menu and
     * clear the flag when it closes.
     */
    private var isMenu = false

    /**
     * Empty text is stored too, so a blank tag overwrites an earlier value.
     */
    private fun setValue(container: CControl?, tag: String, value: String) {
        when (findTag(TAGS, tag)) {
            TAG_NOMBRE -> container?.nombre = value
            TAG_ARCHIVO -> container?.archivo = value
            TAG_TIPO -> container?.setTipo(value)
            TAG_IDFP -> container?.is3idfp = value
            TAG_SEGUIMIENTOS -> container?.urlSeguimientos = value
            TAG_TEMPORADA -> container?.temporada = value
            TAG_ID -> container?.id = value
        }
    }

    override fun endDocument() {
        control = null
        controles = null
        menu = null
        item = null
        super.endDocument()
    }

    override fun endElement(uri: String, localName: String, qName: String) {
        when {
            localName.equals(ROOTTAG, ignoreCase = true) -> controles?.add(control!!)
            localName.equals(MENUTAG, ignoreCase = true) ->  {
                control?.menu = menu
                isMenu = false
            }
            localName.equals(MENUITEMTAG, ignoreCase = true) -> {
                menu?.add(item!!)
            }
            else -> {
                // Names such as nombre and id are shared by a liga and its items, so isMenu alone
                // decides which object receives them.
                setValue(if (isMenu) item else control, localName, sb.toString())
            }
        }
    }

    override fun startElement(uri: String, localName: String, qName: String, atts: Attributes) {
        sb.delete(0, sb.length)
        when {
            localName.equals(ROOTTAG, ignoreCase = true) -> control = CControl()
            localName.equals(MENUTAG, ignoreCase = true) -> {
                // A fresh list per menu keeps one liga's items out of the next liga's menu.
                menu = ArrayList()
                isMenu = true
            }
            localName.equals(MENUITEMTAG, ignoreCase = true) -> item = CControl()
        }
    }

    companion object {
        private const val ROOTTAG = "liga"
        private const val MENUTAG = "menu"
        private const val MENUITEMTAG = "menuitem"
        private const val TAG_NOMBRE = 0
        private const val TAG_ARCHIVO = 1
        private const val TAG_TIPO = 2
        private const val TAG_IDFP = 3
        private const val TAG_SEGUIMIENTOS = 4
        private const val TAG_TEMPORADA = 5
        private const val TAG_ID = 6
        private val TAGS = arrayOf(
            "nombre", "archivo", "tipo", "is3idfp",
            "url_seguimientos", "temporada", "id"
        )
    }
}
