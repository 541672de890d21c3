/*
 * Reads a player sheet into FichaJugador objects, one per Jugador element, appended to the given
 * list when each Jugador ends. The outer FichaJugador element supplies an id, a team id and an
 * image, which are copied into every player built after it. All values come from attributes. Each
 * Jugador element gives the personal fields plus eleven counters, and each counter is wrapped with
 * a fixed label and placed in a stats array in a set order.
 */
package com.tallevel.cancha.parsers

import com.tallevel.cancha.objects.EstadisticaJugador
import com.tallevel.cancha.objects.FichaJugador
import com.tallevel.grdroid.parsers.ContentHandlerBaseImpl
import org.xml.sax.Attributes

class FichaJugadorContentHandler(ficha: MutableList<FichaJugador?>?) : ContentHandlerBaseImpl() {

    /**
     * A null list is kept as null, so players are still built but none are stored.
     */
    private var ficha: MutableList<FichaJugador?>? = ficha
    private var objFicha: FichaJugador? = null
    /**
     * A fresh 11-slot array is made at each Jugador, so each player keeps its own numbers.
     */
    private var estad: Array<EstadisticaJugador?>? = arrayOfNulls(11)
    private var id: String? = null
    private var idequipo: String? = null
    private var img: String? = null

    /**
     * Element text is ignored, so every value comes from attributes.
     */
    override fun characters(ch: CharArray, start: Int, length: Int) {}

    /**
     * Releases state. Players after this are no longer stored, so the handler works for
     * one document only.
     */
    override fun endDocument() {
        this.ficha = null
        this.estad = null
        this.objFicha = null
    }

    override fun startElement(uri: String, localName: String, qName: String, atts: Attributes) {
        if (localName.equals("FichaJugador", ignoreCase = true)) {
            id = atts.getValue("id")
            idequipo = atts.getValue("idEquipo")
            img = atts.getValue("img")
        }

        if (localName.equals(ROOTTAG, ignoreCase = true)) {
            // Slot 0 holds goals and slot 10 goals received, and every slot is filled before the
            // array is attached, so the array holds no nulls.
            estad = arrayOfNulls(11)
            objFicha = FichaJugador().apply {
                estad!![0] =
                    EstadisticaJugador("Goles", atts.getValue("g"))
                estad!![1] =
                    EstadisticaJugador("Pases", atts.getValue("p"))
                estad!![2] =
                    EstadisticaJugador("Amonestaciones", atts.getValue("a"))
                estad!![3] =
                    EstadisticaJugador("Expulsiones", atts.getValue("e"))
                estad!![4] =
                    EstadisticaJugador("Jugados", atts.getValue("pj"))
                estad!![5] =
                    EstadisticaJugador("Completos", atts.getValue("pc"))
                estad!![6] = EstadisticaJugador("Titular", atts.getValue("t"))
                estad!![7] = EstadisticaJugador("Relevo", atts.getValue("r"))
                estad!![8] =
                    EstadisticaJugador("Minutos", atts.getValue("m"))
                estad!![9] =
                    EstadisticaJugador("Autogoles", atts.getValue("ag"))
                estad!![10] =
                    EstadisticaJugador("Goles Recibidos", atts.getValue("gr"))
                estadistica = estad as Array<EstadisticaJugador>?
                this.nom = atts.getValue("nom")
                pos = atts.getValue("pos")
                fecha = atts.getValue("fecha")
                est = atts.getValue("est")
                peso = atts.getValue("peso")
                tray = atts.getValue("tray")
                // Inside apply, unqualified names resolve to the new player first, so the labelled
                // this is needed to read the values saved from the FichaJugador element.
                this.id = this@FichaJugadorContentHandler.id
                idequipo = this@FichaJugadorContentHandler.idequipo
                img = this@FichaJugadorContentHandler.img
            }
        }
    }

    override fun endElement(uri: String, localName: String, qName: String) {
        if (localName.equals(ROOTTAG, ignoreCase = true)) {
            ficha?.add(objFicha)
        }
    }

    companion object {
        private const val ROOTTAG = "Jugador"
    }
}
