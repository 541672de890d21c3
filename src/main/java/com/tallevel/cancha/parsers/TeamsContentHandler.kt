/*
 * Turns each equipo element of the teams feed into a Team appended to the given list, in feed
 * order, with no check for repeated ids; an absent attribute leaves its field null, since SAX
 * getValue returns null for it.
 */
package com.tallevel.cancha.parsers

import com.tallevel.cancha.objects.Team
import org.xml.sax.Attributes

/**
 * Adds one Team per <equipo id="" nombre="" img=""/> element of the teams feed.
 */
class TeamsContentHandler(private val teams: MutableList<Team>) : ContentHandlerBaseImpl() {

    override fun startElement(uri: String, localName: String, qName: String, atts: Attributes) {
        // The tag match ignores case, and every other element, including the enclosing ones, is
        // skipped.
        if (localName.equals(TAG_EQUIPO, ignoreCase = true)) {
            val team = Team()
            team.id = atts.getValue(ATT_ID)
            team.nombre = atts.getValue(ATT_NOMBRE)
            team.img = atts.getValue(ATT_IMG)
            teams.add(team)
        }
    }

    override fun endElement(uri: String, localName: String, qName: String) {
    }

    companion object {
        private const val TAG_EQUIPO = "equipo"
        private const val ATT_ID = "id"
        private const val ATT_NOMBRE = "nombre"
        private const val ATT_IMG = "img"
    }
}
