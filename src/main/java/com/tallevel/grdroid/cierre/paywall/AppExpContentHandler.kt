/*
 * Builds an AppExp from a SAX stream of experience XML, so it can be read both from a download and
 * from a saved file. startElement opens containers on their section tags: maps for content,
 * section, module and context-section entries, and string lists for closed, default and ad-context
 * details. It also starts a fresh ExpItem for each entry tag. endElement copies the collected text
 * into the open item or list, and stores each finished item in the current map. Maps and lists are
 * shared only through the two "current" fields, so child tags fill whichever container was opened
 * last.
 */
package com.tallevel.grdroid.cierre.paywall

import com.tallevel.grdroid.net.XmlDownloader
import com.tallevel.grdroid.utilerias.Utilities
import org.xml.sax.Attributes

class AppExpContentHandler : XmlDownloader.XmlContentHandler()
{
    /**
     * One AppExp per handler, filled in place as parsing goes on, so a handler instance should
     * parse a single document.
     */
    private val appExp = AppExp()
    /**
     * Points at the map most recently opened in startElement; finished items are put here, and it
     * is null until a map tag appears.
     */
    private var mapElementExperience:MutableMap<String, ExpItem>? = null
    private var expItem:ExpItem?= null
    /**
     * Receives the text of each "string" element; it is switched between the closed, default and
     * ad-context lists as their tags open.
     */
    private var lstDetailExp: MutableList<String>? = null

    // Attaches the parsed experience to the downloadData map
    override fun attachDownloadData(downloadData: MutableMap<String, Any>?)
    {
        // The AppExp is stored before parsing runs, so the caller's map holds the same object that
        // parsing later fills.
        downloadData?.let {
            it[KEY_APP_EXPERIENCE] = appExp
        }
    }

    override fun startElement(uri: String, localName: String, qName: String, atts: Attributes)
    {
        // Clears sb so each element's text starts empty before endElement reads it.
        sb.delete(0, sb.length)
        when(localName)
        {
            TAG_CONTENT ->
            {
                mapElementExperience = HashMap()
                appExp.contentExp = mapElementExperience
            }
            TAG_SECTION ->
            {
                mapElementExperience = HashMap()
                appExp.sectionExp = mapElementExperience
            }
            TAG_MODULE ->
            {
                mapElementExperience = HashMap()
                appExp.moduleExp = mapElementExperience
            }
            TAG_CCONTENT, TAG_CSECTION, TAG_CMODULE, TAG_CCONTEXT_SECCION ->
                expItem = ExpItem()
            TAG_CIERRE ->
            {
                lstDetailExp = ArrayList()
                appExp.grDetailExpClosed = lstDetailExp // Detail for Closed Exp
            }
            TAG_VALDEFAULT ->
            {
                lstDetailExp = ArrayList()
                appExp.grDetailExpDefault = lstDetailExp // Detail for Default Exp
            }
            TAG_AD_CONTEXT ->
            {
                lstDetailExp = ArrayList()
                appExp.adContext = lstDetailExp
            }
            TAG_CONTEXT_SECCION ->
            {
                mapElementExperience = HashMap()
                appExp.contextSectionExp = mapElementExperience
                // contextSeccion opens its map and also starts an item, so child tags that come
                // before any CcontextSeccion entry still have a target.
                expItem = ExpItem()
            }
            else -> {}
        }
    }

    override fun endElement(uri: String, localName: String, qName: String)
    {
        when(localName)
        {
            TAG_CCONTENT, TAG_CSECTION, TAG_CMODULE, TAG_CCONTEXT_SECCION ->
                expItem?.let {
                    // Items are keyed by their id text, the same string that AppExpMgr's getters
                    // look up.
                    mapElementExperience?.put("" + it.id, it)
                }
            TAG_SECCION, TAG_MODULO, TAG_ELEMENTO, TAG_CONTEXT ->
                expItem?.let {
                    // A name tag, an id tag, periodo and cantidad each set one field of the open
                    // item, and later tags overwrite earlier ones.
                    it.name = sb.toString()
                }
            TAG_STRING ->
                lstDetailExp?.add(sb.toString())
            TAG_ID_MODULO, TAG_ID_ELEMENTO, TAG_ID_SECCION ->
                expItem?.let {
                    it.id = sb.toString()
                }
            TAG_PERIODO ->
                expItem?.let {
                    // Period and quantity are parsed as integers, with 0 passed as the fallback
                    // value.
                    it.period = Utilities.coarseInt(sb.toString(), 0)
                }
            TAG_CANTIDAD ->
                expItem?.let {
                    it.quantity = Utilities.coarseInt(sb.toString(), 0)
                }
            TAG_VAL_DEFAULT_CXENSE ->
                appExp.detailCxDefExp = sb.toString()
            TAG_CIERRE_CXENSE ->
                appExp.detailCxClosedExp = sb.toString()
            else -> {}
        }
    }

    companion object
    {
        // Key under which attachDownloadData stores the AppExp in the caller's result map.
        const val KEY_APP_EXPERIENCE = "appExp"
        private const val TAG_CONTENT = "content"
        private const val TAG_CCONTENT = "Ccontent"
        private const val TAG_ELEMENTO = "elemento"
        private const val TAG_SECTION = "section"
        private const val TAG_ID_ELEMENTO = "idElemento"
        private const val TAG_ID_MODULO = "idModulo"
        private const val TAG_CMODULE = "Cmodule"
        private const val TAG_MODULE = "module"
        private const val TAG_MODULO = "modulo"
        private const val TAG_CSECTION = "Csection"
        private const val TAG_SECCION = "seccion"
        private const val TAG_ID_SECCION = "idSeccion"
        private const val TAG_PERIODO = "periodo"
        private const val TAG_CANTIDAD = "cantidad"
        private const val TAG_CIERRE = "cierre"
        private const val TAG_VALDEFAULT = "valDefault"
        private const val TAG_STRING = "string"
        private const val TAG_VAL_DEFAULT_CXENSE = "valDefaultCxense"
        private const val TAG_CIERRE_CXENSE = "cierreCxense"
        private const val TAG_AD_CONTEXT = "adContext"
        private const val TAG_CONTEXT = "context"
        private const val TAG_CCONTEXT_SECCION = "CcontextSeccion"
        private const val TAG_CONTEXT_SECCION = "contextSeccion"
    }
}
