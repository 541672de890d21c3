/*
 * Fills a ValidaAcceso from a SAX parse of an XML response, writing the text of each recognised
 * element into the matching field. startElement empties the inherited sb buffer. endElement looks
 * up the element's local name in TAGS and stores sb in the field for that index, converting
 * estatusCX to an Int. The target is the instance given to the constructor or a new one, and it is
 * dropped at endDocument, so the caller has to pass and keep its own instance to read the result.
 */
package com.tallevel.grdroid.cierre

import com.tallevel.grdroid.parsers.ContentHandlerBaseImpl
import com.tallevel.grdroid.utilerias.Utilities
import org.xml.sax.Attributes

class ValidaAccesoContentHandler(acceso: ValidaAcceso?) : ContentHandlerBaseImpl() {

    /**
     * A null argument is replaced by a new ValidaAcceso, so the !! dereferences in endElement
     * succeed until endDocument runs.
     */
    private var acceso: ValidaAcceso? = acceso ?: ValidaAcceso()

    /**
     * After this the handler has no target, so reusing it for another parse throws at the first
     * recognised closing tag.
     */
    override fun endDocument() {
        //realiza las acciones necesarias cuando termina el procesamiento del documento
        acceso = null
    }

    /**
     * Matching uses localName only, so qName and the namespace play no part.
     */
    override fun endElement(uri: String, localName: String, qName: String) {
        //realiza las acciones necesarias cuando se encuentra
        //una etiqueta de cierre de elemento
        when (findTag(TAGS, localName)) {
            TAG_ESTATUS -> this.acceso!!.status = sb.toString()
            TAG_TOKEN_APP -> this.acceso!!.tokenApp = sb.toString()
            TAG_URLESTATUS -> this.acceso!!.urlEstatus = sb.toString()
            TAG_USERNAME -> this.acceso!!.userName = sb.toString()
            TAG_DIATRIAL -> this.acceso!!.diasPorNavegarTrial = sb.toString()
            TAG_APPESTATUS -> this.acceso!!.appEstatus = sb.toString()
            TAG_NOSUSCRIPTOR -> this.acceso!!.noSubscriptor = sb.toString()
            TAG_NOMBRESUSCRIPTOR -> this.acceso!!.nombreSuscriptor = sb.toString()
            TAG_VALORENCRIPTADO -> this.acceso!!.valorEncriptado = sb.toString()
            TAG_ALERTATRIAL -> this.acceso!!.alertaTrial = sb.toString()
            TAG_TICKET -> this.acceso!!.ticket = sb.toString()
            TAG_USUARIOINFOSTATS -> this.acceso!!.usuarioInfostats = sb.toString()
            TAG_PERFIL_SUSCRIPTOR -> this.acceso!!.perfilSuscriptor = sb.toString()
            // estatusCX is parsed with Utilities.coarseInt, with 0 (the USERTYPE_ANONYMUS value)
            // as its second argument.
            TAG_CX_USER -> this.acceso!!.userType = Utilities.coarseInt(sb.toString(), 0)
            TAG_FECHA_REGISTRO -> this.acceso!!.fechaRegistro = sb.toString()
            TAG_ID_UNIVERSAL -> this.acceso!!.idUniversal = sb.toString()
        }
    }

    /**
     * Empties sb at each opening tag, so the value that endElement stores starts from this point.
     */
    override fun startElement(uri: String, localName: String, qName: String, atts: Attributes) {
        //realiza las acciones necesarias cuando se encuentra
        //una etiqueta de inicio de elemento
        sb.delete(0, sb.length)
    }

    companion object {

        /**
         * Each position here is a TAG_ value below: "estatus" is index 0 (TAG_ESTATUS) and
         * "IdUniversal" is index 15 (TAG_ID_UNIVERSAL). Inserting or reordering a name means
         * renumbering the constants.
         */
        private val TAGS = arrayOf("estatus", "token", "urlEstatus", "userName", "diasPorNavegarTrial", "appEstatus", "noSuscriptor", "nombreSuscriptor", "valorEncriptado", "alertaTrial", "ticket", "usuarioInfostats", "perfil", "estatusCX", "fechaRegistro", "IdUniversal")

        private const val TAG_ESTATUS = 0
        private const val TAG_TOKEN_APP = 1
        private const val TAG_URLESTATUS = 2
        private const val TAG_USERNAME = 3
        private const val TAG_DIATRIAL = 4
        private const val TAG_APPESTATUS = 5
        private const val TAG_NOSUSCRIPTOR = 6
        private const val TAG_NOMBRESUSCRIPTOR = 7
        private const val TAG_VALORENCRIPTADO = 8
        private const val TAG_ALERTATRIAL = 9
        private const val TAG_TICKET = 10
        private const val TAG_USUARIOINFOSTATS = 11
        private const val TAG_PERFIL_SUSCRIPTOR = 12
        private const val TAG_CX_USER = 13
        private const val TAG_FECHA_REGISTRO = 14
        private const val TAG_ID_UNIVERSAL = 15
    }
}
