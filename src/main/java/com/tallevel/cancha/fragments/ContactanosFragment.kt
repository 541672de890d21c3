/*
 * Builds a contact screen whose buttons and labels send taps, through the integer stored in each
 * view's tag, to execute, which dials a phone number, opens a privacy page in a web view, starts
 * an e-mail chooser or opens a share sheet. Phone numbers, e-mail addresses, URLs and the debug
 * flag are config values read through the DatabaseManager obtained in onCreateView. execute and
 * its helpers fill in the context and manager when they are still null. A tap counter kept on the
 * companion object drives a hidden debug toggle on the version label.
 */
package com.tallevel.cancha.fragments

import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.LabeledIntent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.text.SpannableString
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.tallevel.cancha.R
import com.tallevel.cancha.database.DatabaseManager
import com.tallevel.cancha.utils.Utils
import com.tallevel.grdroid.cierre.Cierre
import com.tallevel.grdroid.cierre.paywall.CierreFragment
import com.tallevel.grdroid.cierre.paywall.CloseBehavior
import com.tallevel.grdroid.customwebview.WebviewActivity
import com.tallevel.grdroid.grid.GRID
import com.tallevel.grdroid.utilerias.InfoGR
import com.tallevel.grdroid.utilerias.Utilities
import com.tallevel.grshare.Share

import java.util.Calendar

class ContactanosFragment : CierreFragment() {

    /**
     * Taken from the inflated view; the action methods fall back to the fragment's context while
     * this is null.
     */
    private var contexto: Context? = null
    private var dbm: DatabaseManager? = null
    /**
     * Set only in onCreateView, and loadAvisoPrivacidad dereferences it with !!, so the privacy
     * action depends on onCreateView having run first.
     */
    private var urlPrivacidad: String? = null

    // The view tag holds the action type to run
    private val cListener = View.OnClickListener { v: View ->

        val id = v.tag.toString().toInt()

        // A tag that is not a decimal number makes toInt throw; a number that matches no TYPE_
        // constant is ignored by execute.
        execute(id)
    }

    override fun getCloseBehavior(): CloseBehavior {
        return CloseBehavior.build(2)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val v = inflater.inflate(R.layout.fragment_contactanos, container, false)

        contexto = v.context

        dbm = Utils.getDataManager(contexto)

        val configs = Utils.getShareConfigs(contexto!!)
        // The returned instance is not kept; share asks getInstance again with the same configs
        // and keys.
        Share.getInstance(configs, Utils.getShareKeys(contexto))

        v.findViewById<View>(R.id.btnComentarios).setOnClickListener(cListener)

        var b: Button = v.findViewById(R.id.btnCartas)
        b.text = getString(R.string.cartas_a, getString(R.string.app_name_gr))
        b.setOnClickListener(cListener)

        v.findViewById<View>(R.id.btnRecomienda).setOnClickListener(cListener)

        b = v.findViewById(R.id.TxtTelAnunciarte)
        // The number is padded with two spaces on each side; the same config key is read again
        // when the button is tapped.
        b.text = "  " + dbm!!.getConfig("telefonopublicidad") + "  "
        b.setOnClickListener(cListener)

        b = v.findViewById(R.id.TxtTelAyuda)
        b.text = "  " + dbm!!.getConfig("telefonocontacto") + "  "
        b.setOnClickListener(cListener)

        var t = v.findViewById<TextView>(R.id.TxtDerechos)
        // The year comes from the device calendar at the moment the view is created.
        t.text = getString(R.string.copyright) + " " + Calendar.getInstance().get(Calendar.YEAR)

        t = v.findViewById(R.id.TxtPlaza)
        t.text = getString(R.string.app_name_gr) + " 2.4.6"
        // Every third tap on the version label toggles debug mode
        v.findViewById<View>(R.id.TxtPlaza).setOnClickListener {
            // The post-increment compares the old value: the first two taps raise the counter to 1
            // and 2, and the third tap sees 2, toggles the mode and resets it to 0.
            if (debugCounter++ == 2) {
                // Any stored value other than "1" (case ignored), including null, counts as off,
                // so this toggle writes "1".
                val isDebug = "1".equals(dbm!!.getConfig("debugmode"), ignoreCase = true)
                dbm!!.saveConfig("debugmode", if (isDebug) "0" else "1", true)
                val s = if (!isDebug) getString(R.string.modo_debug_activo) else getString(R.string.modo_debug_inactivo)
                Utilities.showCustomToast(s, 1, 1, contexto!!)
                // Every toggle, on or off, also stores "1" under firstinstall.
                dbm!!.saveConfig("firstinstall", "1", true)
                debugCounter = 0
            }
        }
        urlPrivacidad = dbm!!.getConfig("url_privacidad")
        // The privacy label is made visible and clickable only when a URL is configured.
        if (!Utilities.isNullorEmpty(urlPrivacidad)) {
            t = v.findViewById(R.id.TxtPrivacidad)
            t.visibility = View.VISIBLE
            val content = SpannableString(getString(R.string.Contactanos_aviso))
            // Both spans cover the whole string, so the full label is underlined and bold.
            content.setSpan(UnderlineSpan(), 0, content.length, 0)
            content.setSpan(StyleSpan(Typeface.BOLD), 0, content.length, 0)
            t.text = content
            t.setOnClickListener(cListener)
        }

        return v
    }

    /**
     * Public entry point for the action ids; it fills in the context and manager itself, so it
     * also works when called outside the tap listener.
     */
    fun execute(id: Int) {
        if (contexto == null) {
            contexto = context
        }
        if (dbm == null) {
            dbm = Utils.getDataManager(contexto)
        }

        when (id) {
            TYPE_ADVERT -> makeCall(dbm!!.getConfig("telefonopublicidad"))
            TYPE_HELP -> makeCall(dbm!!.getConfig("telefonocontacto"))
            TYPE_PRIVACY -> loadAvisoPrivacidad()
            // Letters and comments share one path; startEmail uses the id to choose the address
            // and the subject prefix.
            TYPE_LETTER, TYPE_COMENTS -> startEmail(id)
            TYPE_SHARE -> share()
        }

    }

    private fun loadAvisoPrivacidad() {
        if (contexto == null) {
            contexto = context
        }
        WebviewActivity.openWeb(urlPrivacidad!!, contexto!!, null, true)
    }

    private fun makeCall(tel: String?) {
        if (contexto == null) {
            contexto = context
        }
        // The number is only dialed after the user confirms in this dialog.
        AlertDialog.Builder(contexto!!, R.style.callDialogStyle)
                .setMessage(getString(R.string.realizar_llamada))
                .setPositiveButton(getString(R.string.si)) { _: DialogInterface?, _: Int ->
                    try {
                        // ACTION_DIAL opens the dialer with the number filled in and leaves
                        // placing the call to the user; if starting it throws, for example because
                        // no dialer is installed, a toast is shown instead.
                        startActivity(Intent(Intent.ACTION_DIAL).setData(Uri.parse("tel:$tel")))
                    } catch (e: Exception) {
                        Utilities.showCustomToast(getString(R.string.no_soporte_telefonico), 1, 1, contexto!!)
                    }
                }
                .setNegativeButton(getString(R.string.no), null).show()
    }

    private fun share() {
        if (contexto == null) {
            contexto = context
        }
        if (dbm == null) {
            dbm = Utils.getDataManager(contexto)
        }
        // Fields this screen has no value for are sent as empty strings, and the url_concentradora
        // value fills the short, app, download and brand URL fields.
        val bundle = Bundle()
        bundle.putString("SHARE_TITLE", getString(R.string.app_name_gr))
        bundle.putString("SHARE_RESUME", "")
        bundle.putString("SHARE_CONTENT", getString(R.string.share_content))
        bundle.putString("SHARE_URL", dbm!!.getConfig("pn_urlshare"))
        bundle.putString("SHARE_SHORT", dbm!!.getConfig("url_concentradora"))
        bundle.putString("SHARE_ID", "")
        bundle.putString("SHARE_FILE", "")
        bundle.putString("SHARE_AUTOR", "")
        bundle.putString("SHARE_IS3FECHA", "")
        bundle.putString("SHARE_APP", getString(R.string.app_name_gr))
        bundle.putString("SHARE_APPURL", dbm!!.getConfig("url_concentradora"))
        bundle.putString("SHARE_APPDOWN", dbm!!.getConfig("url_concentradora"))
        bundle.putString("SHARE_EXTRA3", getString(R.string.app_name_gr))
        val configs = Utils.getShareConfigs(contexto!!)
        bundle.putString("SHARE_GRID", GRID.getStoredGRID(contexto!!))
        bundle.putString("SHARE_URLMARCA", dbm!!.getConfig("url_concentradora"))
        bundle.putString("SHARE_USER", Cierre.nombreCuenta)
        val shareInstance = Share.getInstance(configs, Utils.getShareKeys(contexto))
        shareInstance.share(requireActivity(), bundle, 9, null, null)
    }

    fun startEmail(id: Int) {
        // Querying packages and starting the chooser both need the host activity, so nothing
        // happens without one.
        if (activity == null) {
            return
        }
        // Comments go to the correocontacto address, and any other id to correocartas.
        val config = if (id == TYPE_COMENTS) "correocontacto" else "correocartas"
        // A null address becomes an empty mailto target, so the query below still finds mail apps.
        val emailTo = Uri.fromParts("mailto", dbm!!.getConfig(config) ?: "", null)
        val intent = Intent(Intent.ACTION_SENDTO, emailTo)
        val shareIntents: MutableList<Intent>

        val uris: ArrayList<Uri?> = ArrayList()

        if (activity != null) {
            // The SENDTO mailto intent only finds the apps that handle mail; each app then gets
            // its own SEND_MULTIPLE intent aimed at its component.
            val resInfo = requireActivity().packageManager.queryIntentActivities(intent, 0)
            shareIntents = ArrayList()
            if (resInfo.isEmpty()) {
                android.app.AlertDialog.Builder(activity).setMessage("No se encontraron apps").setPositiveButton("OK", null).show()
            } else {
                // One labeled e-mail intent per app that can handle mailto
                for (info in resInfo) {
                    val shareIntent = Intent(Intent.ACTION_SEND_MULTIPLE)
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, (if (id == TYPE_COMENTS) "Comentarios: " else "Cartas: ") + getString(R.string.app_name_gr) + " Noticias ")
                    shareIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(dbm!!.getConfig(config)))
                    shareIntent.putExtra(Intent.EXTRA_TEXT, InfoGR.deviceInformation(getString(R.string.app_name_gr), "2.4.6"))
                    // The list stays empty, so no attachment is added.
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uris)
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    shareIntent.setComponent(ComponentName(info.activityInfo.packageName, info.activityInfo.name))
                    shareIntents.add(LabeledIntent(shareIntent, info.activityInfo.packageName, info.loadLabel(requireActivity().packageManager), info.icon))
                }
                // The last intent becomes the chooser's main target and the rest become initial
                // intents, so each app appears once; with apps A, B and C, C is the target and A
                // and B are extras.
                val chooserIntent = Intent.createChooser(shareIntents.removeAt(shareIntents.size - 1), "Send email...")
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, shareIntents.toTypedArray<Parcelable>())
                startActivity(chooserIntent)
            }
        }
    }

    override fun trialContentId(): String? {
        return null
    }

    companion object {
        /**
         * On the companion, so the tap count is shared by every instance and survives recreation
         * of the view.
         */
        private var debugCounter = 0
        /**
         * execute matches the integer read from a view's tag against these ids.
         */
        private const val TYPE_ADVERT = 1
        private const val TYPE_HELP = 2
        private const val TYPE_COMENTS = 3
        private const val TYPE_LETTER = 4
        private const val TYPE_SHARE = 5
        private const val TYPE_PRIVACY = 6
        private const val ACTIV = 2

        fun newInstance(): ContactanosFragment {
            return ContactanosFragment()
        }
    }
}
