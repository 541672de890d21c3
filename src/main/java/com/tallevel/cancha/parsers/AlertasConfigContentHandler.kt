/*
 * Fills an AlertasConfig from SAX events, creating one when given null. Each start tag is
 * dispatched by name in saveValues: plaza, tiempo, habilitado and breakingNews set config fields
 * directly. Team and match entries collect in lists that reach config only when their closing
 * container tag arrives. The custom alert list is given to config at once and filled in place, and
 * secciones attach to the most recent alerta. Containers must open before their children, or the
 * children are dropped.
 */
package com.tallevel.cancha.parsers

import com.tallevel.cancha.objects.AlertaEquipoPartido
import com.tallevel.cancha.objects.AlertaPersonalizada
import com.tallevel.cancha.objects.AlertasConfig
import com.tallevel.grdroid.utilerias.Utilities
import com.tallevel.grdroid.parsers.ContentHandlerBaseImpl
import org.xml.sax.Attributes

class AlertasConfigContentHandler(config: AlertasConfig?) : ContentHandlerBaseImpl() {

    /**
     * Cleared in endDocument, so results stay reachable only through the object the caller passed
     * in.
     */
    private var config: AlertasConfig? = config ?: AlertasConfig()
    private var alertasPartido: MutableList<AlertaEquipoPartido?>? = null
    private var alertasEquipo: MutableList<AlertaEquipoPartido?>? = null
    private var lstAlertasPersonalizadas: MutableList<AlertaPersonalizada>? = null
    private var ap: AlertaPersonalizada? = null

    /**
     * Returns the first attribute whose local name matches without regard to case. A missing
     * attribute yields "", never null.
     */
    private fun findAttrib(name: String, atts: Attributes): String {
        for (i in 0 until atts.length)
            if (atts.getLocalName(i).equals(name, ignoreCase = true))
                return atts.getValue(i)
        return ""
    }

    private fun saveValues(tag: String, atts: Attributes) {
        // The TAG_ constants must equal the positions of their names in TAGS, because findTag's
        // result is compared against them.
        when (findTag(TAGS, tag)) {
            TAG_PLAZA -> { // plaza
                config?.idPlaza = findAttrib(ID, atts)
            }

            TAG_TIEMPO -> { // tiempo
                config?.apply {
                    dias = findAttrib(ATTR_DIAS, atts)
                    horaIni = findAttrib("horaInicial", atts)
                    horaFin = findAttrib("horaFinal", atts)
                }
            }

            TAG_HABILITADO -> { // habilitado
                config?.setAlertasEnabled(findAttrib("estado", atts))
            }

            TAG_BREAKING -> { // breakingNews
                config?.setBreakingNews(findAttrib(ATTR_HABILITADO, atts))
            }

            TAG_EQUIPOS -> { // equipos
                alertasEquipo = mutableListOf()
            }

            TAG_PARTIDOS -> { // partidos
                alertasPartido = mutableListOf()
            }

            TAG_EQUIPO -> { // equipo
                AlertaEquipoPartido().apply {
                    id = findAttrib(ID, atts)
                    comentarios = findAttrib(COMENTARIOS, atts)
                    // If no equipos tag has opened yet, alertasEquipo is null and the entry is
                    // dropped.
                    alertasEquipo?.add(this)
                }
            }

            TAG_PARTIDO -> { // partido
                AlertaEquipoPartido().apply {
                    id = findAttrib(ID, atts)
                    comentarios = findAttrib(COMENTARIOS, atts)
                    // A match alert is kept only when comentarios is numeric and above zero: "3"
                    // is added, while "0" or "abc" is skipped.
                    comentarios?.let {
                        if (Utilities.isNumeric(it) && it.toInt() > 0)
                            alertasPartido?.add(this)
                    }
                }
            }

            TAG_ALERTAS_PERSONALIZADAS -> { // alertasPersonalizadas
                // The same list instance goes to config and to this handler, so each alerta added
                // later shows up in config without a closing-tag step.
                mutableListOf<AlertaPersonalizada>().let {
                    lstAlertasPersonalizadas = it
                    config?.lstAlertasPersonalizadas = it
                }
            }

            TAG_ALERTA -> { // alerta
                // Both ids and dias go through coarseInt with 0 as the fallback. The alert becomes
                // the target for later secciones tags even if it could not be added to a list.
                ap = AlertaPersonalizada(Utilities.coarseInt(findAttrib(ATTR_ID_ALERTA, atts), 0)).apply {
                    dias = Utilities.coarseInt(findAttrib(ATTR_DIAS, atts), 0)
                    setStartDateTime(findAttrib(ATTR_FECHA_INICIAL, atts))
                    setEndDateTime(findAttrib(ATTR_FECHA_FINAL, atts))
                    criterioBusqueda = findAttrib(ATTR_CRITERIO, atts)
                    // Only the exact text "1" enables the alert, so "true" or " 1" leave it
                    // disabled.
                    isHabilitado = STR_HABILITADO == findAttrib(ATTR_HABILITADO, atts)
                    lstAlertasPersonalizadas?.add(this)
                }
            }

            TAG_SECCIONES -> { // secciones
                // A section before any alerta is ignored because ap is still null. Otherwise it
                // goes to the last alerta opened.
                ap?.addSeccion(findAttrib(ATTR_ID_SECCION, atts))
            }
        }
    }

    override fun endDocument() {
        config = null
    }

    override fun endElement(uri: String, localName: String, qName: String) {
        when (findTag(TAGS, localName)) {
            // Assigning here, not at the opening tag, publishes the list only after all its
            // children have been read.
            TAG_PARTIDOS -> config?.alertasPartido = alertasPartido
            TAG_EQUIPOS -> config?.alertasEquipo = alertasEquipo
        }
    }

    override fun startElement(uri: String, localName: String, qName: String, atts: Attributes) {
        sb.delete(0, sb.length)
        saveValues(localName, atts)
    }

    companion object {
        private const val TAG_PLAZA = 0
        private const val TAG_TIEMPO = 1
        private const val TAG_HABILITADO = 2
        private const val TAG_BREAKING = 3
        private const val TAG_EQUIPOS = 4
        private const val TAG_PARTIDOS = 5
        private const val TAG_EQUIPO = 6
        private const val TAG_PARTIDO = 7
        private const val TAG_ALERTAS_PERSONALIZADAS = 8
        private const val TAG_ALERTA = 9
        private const val TAG_SECCIONES = 10
        private const val COMENTARIOS = "comentarios"
        private const val ID = "id"
        private const val ATTR_DIAS = "dias"
        private val TAGS = arrayOf(
            "plaza", "tiempo", "habilitado", "breakingNews", "equipos",
            "partidos", "equipo", "partido", "alertasPersonalizadas", "alerta", "secciones"
        )
        private const val ATTR_HABILITADO = "habilitado"
        private const val ATTR_FECHA_INICIAL = "fechaInicial"
        private const val ATTR_FECHA_FINAL = "fechaFinal"
        private const val ATTR_CRITERIO = "criterio"
        private const val ATTR_ID_ALERTA = "idAlerta"
        private const val ATTR_ID_SECCION = "idSeccion"
        private const val STR_HABILITADO = "1"
    }
}
