/*
 * Decides whether a startup message applies to the running app version and OS level, shows it as a
 * non-cancelable AlertDialog on the main thread, and turns the pressed button plus the message
 * type into a response code for a DialogResponseListener. shouldSendMsj is the gate; sendMessage
 * stores the message and listener in shared fields and calls showMessage, whose click handler
 * restores them before execute runs. A non-numeric tipo becomes 0, which no branch handles. The
 * config keys "mensaje_unico" and "mensaje_timestamp" that execute writes are the ones
 * shouldSendMsj reads on later checks.
 */
package com.tallevel.cancha.views

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Build
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.FragmentActivity
import com.tallevel.cancha.interfaces.DialogResponseListener
import com.tallevel.cancha.objects.MensajeInicio
import com.tallevel.cancha.utils.Utils
import com.tallevel.grdroid.utilerias.Utilities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object DialogMensajeInicio {

    /**
     * Message type codes parsed from MensajeInicio.tipo.
     */
    private const val TIPO_CONTINUAR = 1
    private const val TIPO_DETENER = 2
    private const val TIPO_UNICO = 3
    private const val TIPO_REPETIR = 4
    private const val TIPO_UPDATE = 5

    /**
     * Codes passed to the listener; the BROWSE variants come only from a positive button press.
     */
    const val RESP_CONTINUE = 0
    const val RESP_CLOSE = 1
    const val RESP_BROWSE_CONTINUE = 2
    const val RESP_BROWSE_CLOSE = 3

    /**
     * Milliseconds in a day (86,400,000), an Int that shouldRepit multiplies into a Long.
     */
    private const val ONEDAY = 24 * 60 * 60 * 1000

    /**
     * Shared by every call: each dialog restores its own msj and rListener before its button is
     * handled.
     */
    private var msj: MensajeInicio? = null
    private var rListener: DialogResponseListener? = null

    /**
     * Returns silently on a null activity or message; a null listener still shows the dialog, but
     * button presses then skip execute.
     */
    fun sendMessage(message: MensajeInicio?, activity: FragmentActivity?, listener: DialogResponseListener?, appName: String, iconResId: Int) {
        if (activity == null || message == null)
            return

        rListener = listener

        msj = message
        // The fields are assigned again inside the coroutine, right before showMessage captures
        // them for its click handler.
        CoroutineScope(Dispatchers.Main).launch {
            if (Utilities.isActivityAlive(activity)) {
                DialogMensajeInicio.msj = message
                rListener = listener
                val msj = message.mensaje
                val tipo = if (!Utilities.isNumeric(message.tipo)) 0 else Integer.parseInt(message.tipo!!)
                showMessage(activity, msj, tipo, appName, iconResId)
            }
        }
    }

    fun shouldSendMsj(ctx: Context, mensaje: MensajeInicio, versionApp: String): Boolean {
        println("versionApp: $versionApp tipo: ${mensaje.tipo} versión: ${mensaje.version} OS: ${mensaje.os} url: ${mensaje.url} texto: ${mensaje.mensaje}")
        // && binds tighter than ||, so the version must match (case-insensitively) and os must be
        // either 0, meaning any level, or equal to SDK_INT.
        val send = mensaje.version.equals(versionApp, ignoreCase = true) && mensaje.os == 0 || mensaje.version.equals(versionApp, ignoreCase = true) && Build.VERSION.SDK_INT == mensaje.os
        if (send) {
            val tipo = if (!Utilities.isNumeric(mensaje.tipo)) 0 else Integer.parseInt(mensaje.tipo!!)
            // Type 0 or any unlisted value falls through to false.
            when (tipo) {
                TIPO_CONTINUAR, TIPO_DETENER, TIPO_UPDATE -> return send
                TIPO_REPETIR -> return shouldRepit(ctx, mensaje)
                // Shown only while its text differs from the last acknowledged unique message.
                TIPO_UNICO -> return !mensaje.mensaje.equals(Utils.getDataManager(ctx).getConfig("mensaje_unico"), ignoreCase = true)
            }
        }
        return false
    }

    private fun shouldRepit(ctx: Context, mensaje: MensajeInicio): Boolean {
        // Without a numeric day count the message is always repeated
        var repeticion = if (Utilities.isNumeric(mensaje.dias)) { mensaje.dias!!.toLong() } else return true
        // For example, dias "3" gives 259,200,000 ms.
        repeticion *= ONEDAY
        // Zero or negative days means the message is never repeated.
        return if (repeticion <= 0)
            false
        else {
            Utils.getDataManager(ctx).run {
                var timeStamp = getConfig("mensaje_timestamp")
                // A missing or non-numeric timestamp counts as 0, so the first check always
                // passes.
                timeStamp = (if (Utilities.isNumeric(timeStamp)) { timeStamp.toLong() } else 0.toLong()).toString()
                // True once the interval has elapsed since the last acknowledgment saved by
                // execute.
                timeStamp.toLong() + repeticion < System.currentTimeMillis()
            }
        }
    }

    private fun showMessage(context: Context, mensaje: String?, tipo: Int, appName: String, iconResId: Int) {
        // Captured so this dialog's click restores its own message and listener even if a later
        // sendMessage replaced the fields.
        val dialogMsj = msj
        val dialogListener = rListener
        val mDialogClickListener = DialogInterface.OnClickListener { dialog, which ->
            dialog.dismiss()
            msj = dialogMsj
            rListener = dialogListener
            if (rListener != null)
                execute(context, tipo, which)
        }
        val builder = AlertDialog.Builder(context).setTitle(appName).setMessage(mensaje)
                .setIcon(ResourcesCompat.getDrawable(context.resources, iconResId, null)).setCancelable(false)
        // With no url and a non-update type, the single button sits in the negative slot, so
        // execute only sees a non-browse press; otherwise "Aceptar" is positive and "Cancelar"
        // negative.
        if (Utilities.isNullorEmpty(msj?.url) && tipo != TIPO_UPDATE) {
            builder.setNegativeButton("Aceptar", mDialogClickListener)
        } else {
            builder.setPositiveButton("Aceptar", mDialogClickListener)
            builder.setNegativeButton("Cancelar", mDialogClickListener)
        }
        builder.show()
    }

    private fun execute(context: Context, tipo: Int, response: Int) {
        var resp = RESP_CONTINUE
        when (tipo) {
            TIPO_CONTINUAR -> rListener?.response(if (response == DialogInterface.BUTTON_POSITIVE) RESP_BROWSE_CONTINUE else RESP_CONTINUE)
            TIPO_DETENER -> {
                resp = RESP_CLOSE
                if (response == DialogInterface.BUTTON_POSITIVE)
                    resp = RESP_BROWSE_CLOSE
                rListener?.response(resp)
            }
            TIPO_UNICO -> {
                // Saving the text makes shouldSendMsj suppress the same message later; throws if
                // msj or its text is null.
                Utils.getDataManager(context).saveConfig("mensaje_unico", msj!!.mensaje!!, true)
                rListener?.response(if (response == DialogInterface.BUTTON_POSITIVE) RESP_BROWSE_CONTINUE else RESP_CONTINUE)
            }
            TIPO_REPETIR -> {
                resp = RESP_CONTINUE
                // Acknowledgment time read back by shouldRepit.
                Utils.getDataManager(context).saveConfig("mensaje_timestamp", System.currentTimeMillis().toString(), true)
                if (response == DialogInterface.BUTTON_POSITIVE)
                    resp = RESP_BROWSE_CONTINUE
                rListener?.response(resp)
            }
            TIPO_UPDATE -> {
                resp = RESP_CONTINUE
                if (response == DialogInterface.BUTTON_POSITIVE)
                    resp = RESP_BROWSE_CLOSE
                // Overwrites url on the same MensajeInicio object the caller passed in, before the
                // listener is told.
                msj?.url = Utils.getDataManager(context).getConfig("pn_urlshare")
                rListener?.response(resp)
            }
        }
    }
}
