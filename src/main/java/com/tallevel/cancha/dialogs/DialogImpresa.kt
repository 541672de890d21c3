/*
 * Shows a progress dialog while the XML index of one print-edition section downloads, then opens
 * the page viewer and records a Cxense hit. onStart builds the URL, EdicionImpresaHandler fills
 * seccionImpresa with the parsed data, and the listener acts on the parsed pages.
 */
package com.tallevel.cancha.dialogs

import android.app.ProgressDialog
import android.content.Context
import android.graphics.drawable.Drawable
import android.util.Log
import android.util.Xml
import android.widget.Toast
import com.tallevel.cancha.R
import com.tallevel.cancha.activities.ImpresaActivity
import com.tallevel.cancha.interfaces.DownloadListener
import com.tallevel.cancha.objects.ImpresaSeccion
import com.tallevel.cancha.parsers.EdicionImpresaHandler
import com.tallevel.cancha.utils.Utils
import com.tallevel.grdroid.infostats.GRCxense
import com.tallevel.grdroid.utilerias.Utilities

class DialogImpresa(context: Context?, private val seccionImpresa: ImpresaSeccion) :
    ProgressDialog(context) {

    companion object {
        private val TAG = DialogImpresa::class.java.simpleName
    }

    override fun onStart() {
        // The URL is the configured base followed by fechaPublicacion, "/", directorio and ".xml":
        // base B, date F and directory D give "BF/D.xml".
        val url = (Utils.getDataManager(context).getConfig("url_impresa")
                + seccionImpresa.fechaPublicacion + "/" + seccionImpresa.directorio
                + ".xml")

        if (!Utilities.isNullorEmpty(url)) {
            Utils.downloadXML(
                url,
                Xml.Encoding.UTF_8,
                EdicionImpresaHandler(seccionImpresa),
                object : DownloadListener {
                    override fun onXMLSuccess() {
                        // An empty page list after parsing means there is nothing to show, so a
                        // toast appears instead of the viewer.
                        if (!Utilities.isNullorEmptyList(seccionImpresa.paginas)) {
                            // Opens the viewer at page 0, the first parsed page.
                            ImpresaActivity.open(context, seccionImpresa, 0)
                            val cxenseUser =
                                Utils.getDataManager(context).getConfig("CX_USER")
                            val cxenseSiteGroupId =
                                Utils.getDataManager(context)
                                    .getConfig("CX_SITEGROUP_ID")
                            val urlCanonica = seccionImpresa.urlCanonica
                            val uid: String? = Utilities.getReffpUser(context)
                            GRCxense.sendCXenseHit(
                                cxenseUser,
                                "api&user&CXENSE_PERSISTED_QUERY_ID",
                                cxenseSiteGroupId,
                                urlCanonica,
                                uid,
                                Utils.getIdGrupo(context)
                            )
                        } else {
                            val msg = context.getString(R.string.not_possible_to_download)
                            Utilities.showCustomToast(msg, Toast.LENGTH_SHORT, 1, context)
                        }
                        // The shown code closes the dialog only here, after either outcome of a
                        // successful download.
                        dismiss()
                    }

                    override fun onImageSuccess(img: Drawable?, imgBytes: ByteArray?, pos: Int) {
                        Log.i(TAG, "DialogImpresa")
                    }
                })
        }

        // The download starts before the superclass onStart runs, and the result arrives later
        // through the listener.
        super.onStart()
    }

}
