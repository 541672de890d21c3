/*
 * Reads the descripcion, DescripcionSp and IdEstatus elements into one AsociaRedSocial object and
 * later stores it in the download data map under KEY_FB. Each startElement empties the shared text
 * buffer, so each endElement reads only the text gathered since the most recent element opened.
 */
package com.tallevel.grdroid.parsers

import com.tallevel.grdroid.net.XmlDownloader
import com.tallevel.grdroid.objects.AsociaRedSocial
import org.xml.sax.Attributes

class AsociaRedSocialContentHandler() : XmlDownloader.XmlContentHandler() {
    companion object {
        const val KEY_FB = "FB"
        private const val TAG_DESCRIPCION = "descripcion"
        private const val TAG_DESCRIPCION_SP = "DescripcionSp"
        private const val TAG_ID_ESTATUS = "IdEstatus"
    }

    private val asociaGoogle = AsociaRedSocial()

    override fun startElement(uri: String, localName: String, qName: String, atts: Attributes) {
        sb.delete(0, sb.length)
    }

    override fun endElement(uri: String, localName: String, qName: String) {
        when (localName) {
            TAG_DESCRIPCION -> asociaGoogle.descripcion = sb.toString()
            TAG_ID_ESTATUS -> asociaGoogle.idEstatus = sb.toString()
            TAG_DESCRIPCION_SP -> asociaGoogle.descripcionSp = sb.toString()
        }
    }

    override fun attachDownloadData(downloadData: MutableMap<String, Any>?) {
        // A null map stores nothing, and because put replaces by key, a second call overwrites the
        // earlier value under KEY_FB.
        downloadData?.apply {
            put(KEY_FB, asociaGoogle)
        }
    }
}
