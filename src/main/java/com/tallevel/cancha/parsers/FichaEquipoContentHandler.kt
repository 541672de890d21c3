/*
 * Turns a team sheet into a list of categories, each holding the players, match days or data
 * entries read from attributes. The FichaEquipo element supplies the team name and image, which
 * are copied into every entry. Each Categoria start sets the current group and its type, and the
 * Porteros, Defensas, Medios and Delanteros elements set the position given to later players.
 * Entries are gathered into three lists as their elements end. When a Categoria ends, the list
 * matching its type becomes that group's children and the group is appended to the result.
 */
package com.tallevel.cancha.parsers

import com.tallevel.cancha.objects.FichaEquipoDato
import com.tallevel.cancha.objects.FichaEquipoG
import com.tallevel.cancha.objects.FichaEquipoJornada
import com.tallevel.cancha.objects.FichaEquipoJugador
import com.tallevel.grdroid.parsers.ContentHandlerBaseImpl
import org.xml.sax.Attributes

class FichaEquipoContentHandler(groups: MutableList<FichaEquipoG>?) : ContentHandlerBaseImpl() {

    private val groups: MutableList<FichaEquipoG> = groups ?: ArrayList()
    private val jFicha: MutableList<Any?> = ArrayList()
    private val jornadaFicha: MutableList<Any?> = ArrayList()
    private var dFicha: MutableList<Any?> = ArrayList()
    private var objJu: FichaEquipoJugador? = null
    private var objJo: FichaEquipoJornada? = null
    private var objDa: FichaEquipoDato? = null
    private var group: FichaEquipoG? = null
    private var equipo: String? = null
    private var img: String? = null
    private var posicion: String? = null
    /**
     * Holds the type of the last Categoria started; it is copied into every entry and used at the
     * category's end to pick which list the group receives.
     */
    private var type = 0
    /**
     * Holds the position of the last player added, used to detect a change; it starts empty and is
     * not reset between categories, so the first player normally gets a separator.
     */
    private var previous: String? = ""

    /**
     * Element text is ignored, so every value comes from attributes.
     */
    override fun characters(ch: CharArray, start: Int, length: Int) {}

    override fun startElement(uri: String, localName: String, qName: String, atts: Attributes) {
        if (localName.equals("FichaEquipo", ignoreCase = true)) {
            equipo = atts.getValue("nombre")
            img = atts.getValue("img")

        } else if (localName.equals("Categoria", ignoreCase = true)) {
            group = FichaEquipoG().also {
                it.name = atts.getValue("Label")
                it.setType(atts.getValue("tipo"))
                type = it.type
            }
        } else if (localName.equals("Porteros", ignoreCase = true)) {
            // The position stays set until another position element starts; its end tag does not
            // clear it.
            posicion = localName
        } else if (localName.equals("Defensas", ignoreCase = true)) {
            posicion = localName
        } else if (localName.equals("Medios", ignoreCase = true)) {
            posicion = localName
        } else if (localName.equals("Delanteros", ignoreCase = true)) {
            posicion = localName
        }

        // Each entry is built at its start tag and is stored only when its end tag arrives.
        if (localName.equals(ROOTTAG, ignoreCase = true)) {
            objJu = FichaEquipoJugador().also {
                it.equipo = equipo
                it.img = img
                it.tipo = type
                it.posicion = posicion
                it.id = atts.getValue("id")
                it.num = atts.getValue("num")
                it.nombre = atts.getValue("Nombre")
            }
        }

        if (localName.equals(ROOTTAG2, ignoreCase = true)) {
            objJo = FichaEquipoJornada().also {
                it.equipo = equipo
                it.img = img
                it.tipo = type
                it.num = atts.getValue("num")
                it.fecha = atts.getValue("fecha")
                it.local = atts.getValue("Local")
                it.marcador = atts.getValue("Marcador")
                it.visitante = atts.getValue("Visitante")
            }
        }

        if (localName.equals(ROOTTAG3, ignoreCase = true)) {
            objDa = FichaEquipoDato().also {
                it.equipo = equipo
                it.img = img
                it.tipo = type
                it.labeldato = atts.getValue("Label")
                it.info = atts.getValue("Info")
            }
        }
    }

    override fun endElement(uri: String, localName: String, qName: String) {
        if (localName.equals(ROOTTAG, ignoreCase = true) && jFicha != null) {
            // A separator entry is inserted whenever the player position changes
            if (!previous.equals(objJu?.posicion, ignoreCase = true)) {
                // For example, players p1 and p2 under Porteros and then p3 under Defensas give
                // the list Porteros, p1, p2, Defensas, p3, where each separator's nombre is the
                // position name.
                val jug = FichaEquipoJugador()
                jug.nombre = objJu?.posicion
                jug.isSeparator = true
                jFicha.add(jug)
                previous = objJu?.posicion
            }
            jFicha.add(objJu)
        }

        if (localName.equals(ROOTTAG2, ignoreCase = true)) {
            jornadaFicha.add(objJo)
        }

        if (localName.equals(ROOTTAG3, ignoreCase = true)) {
            dFicha.add(objDa)
        }
        if (localName.equals("Categoria", ignoreCase = true)) {
            // Each category is handed its own copy of the entries collected since the last one,
            // and the collecting list is then emptied.
            when (type) {
                TYPE_DATO -> {
                    // The Dato list is handed over itself and then replaced, instead of being
                    // copied and cleared as in the branches below.
                    group?.childs = dFicha
                    dFicha = ArrayList()
                }
                TYPE_JUGADOR -> {
                    group?.childs = ArrayList(jFicha)
                    jFicha.clear()
                }
                TYPE_JORNADA -> {
                    group?.childs = ArrayList(jornadaFicha)
                    jornadaFicha.clear()
                }
            }
            // Entries of a type other than this category's stay in their list and go to the next
            // category of their type; a type matching no branch still adds the group, without
            // setting its children.
            groups.add(group!!)
        }
    }

    companion object {
        private const val ROOTTAG = "Jugador"
        private const val ROOTTAG2 = "Jornada"
        private const val ROOTTAG3 = "Dato"
        private const val TYPE_DATO = 0
        private const val TYPE_JUGADOR = 2
        private const val TYPE_JORNADA = 1
    }
}
