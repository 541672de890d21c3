package com.tallevel.cancha.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox

import androidx.fragment.app.DialogFragment

import com.tallevel.cancha.R
import com.tallevel.cancha.fcm.PushNotification
import com.tallevel.cancha.interfaces.RefreshListener
import com.tallevel.cancha.objects.AlertaEquipoPartido
import com.tallevel.cancha.objects.Partido
import com.tallevel.grdroid.utilerias.Screen
import com.tallevel.grdroid.utilerias.Utilities

class DialogAlerta : DialogFragment() {
    private var alerta: AlertaEquipoPartido? = null
    private var rListener: RefreshListener? = null
    private var partido: Partido? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view: View = inflater.inflate(R.layout.dialog_alertas, container)
        view.findViewById<View>(R.id.Alerta_btn_guardar).setOnClickListener(listener)
        // Only numeric comentarios reach enableChecks, whose toInt would otherwise throw.
        if (alerta != null && Utilities.isNumeric(alerta!!.comentarios)) {
            enableChecks(view)
        }
        return view
    }

    /**
     * Toma el atributo de la alerta que estaba guardada y habilita el checkbox correspondiente.
     * @param v - View al dialogo
     */
    private fun enableChecks(v: View) {
        // These codes are the values written as 512 plus the summed checkbox tags when saving;
        // each branch checks the combination that produced it, and any other code leaves every box
        // unchecked.
        when (alerta!!.comentarios!!.toInt()) {
            768//final
            -> v.findViewById<CheckBox>(R.id.Alerta_chk_final).isChecked = true
            528 -> v.findViewById<CheckBox>(R.id.Alerta_chk_marcador).isChecked =
                true

            536 -> {
                v.findViewById<CheckBox>(R.id.Alerta_chk_marcador).isChecked = true
                v.findViewById<CheckBox>(R.id.Alerta_chk_arranque).isChecked = true
            }

            776 -> {
                v.findViewById<CheckBox>(R.id.Alerta_chk_arranque).isChecked = true
                v.findViewById<CheckBox>(R.id.Alerta_chk_final).isChecked = true
            }

            784 -> {
                v.findViewById<CheckBox>(R.id.Alerta_chk_final).isChecked = true
                v.findViewById<CheckBox>(R.id.Alerta_chk_marcador).isChecked = true
            }

            792 -> {
                v.findViewById<CheckBox>(R.id.Alerta_chk_arranque).isChecked = true
                v.findViewById<CheckBox>(R.id.Alerta_chk_marcador).isChecked = true
                v.findViewById<CheckBox>(R.id.Alerta_chk_final).isChecked = true
            }

            520 -> v.findViewById<CheckBox>(R.id.Alerta_chk_arranque).isChecked =
                true

            else -> {}
        }
    }

    /**
     * Listener para el boton de guardar en el dialog, guarda la alarma en el dispositivo y en el
     * servicio de alertas del servidor.
     */
    private val listener: View.OnClickListener =
        View.OnClickListener {
            var res = 0
            val v = view
            // If the view is already gone, res stays 0 and the server alert is removed below.
            if (v != null) {
                // chequeo que opcion esta seleccionado
                for (i in CHECKS) {
                    val chk = v.findViewById<CheckBox>(i)
                    // Every tag must parse as an integer or toInt throws; separate combinations
                    // map to separate codes only while their tag sums differ.
                    if (chk.isChecked) res += chk.tag.toString().toInt()
                }
            }
            // Without a partido nothing is saved, but the dialog still closes and the refresh
            // still fires.
            if (partido != null) {
                // configuro las alertas a mostrar (de los checkbox seleccionados) en el dispositivo
                PushNotification.configurarAlertaPartido(
                    activity, partido!!.idFC, partido!!.ligaID,
                    res.toString()
                )
                if (res > 0) {
                    // configuro la alerta a recibir en el servidor
                    if (alerta == null) alerta = AlertaEquipoPartido()
                    alerta!!.id = partido!!.idFC
                    // This stored value is what enableChecks reads back to restore the checkboxes.
                    alerta!!.comentarios = (512 + res).toString()
                    PushNotification.addAlertaPartido(alerta)
                } else {
                    // si res es igual a 0 no hay opciones seleccionadas, se borra la configuracion en el servidor.
                    PushNotification.removeAlertaPartido(partido!!.idFC)
                }
            }
            // Dismissing before onRefresh means the caller refreshes after the dialog is closed.
            this@DialogAlerta.dismiss()
            if (rListener != null) rListener!!.onRefresh()
        }

    override fun onResume() {
        val ancho = Screen.getWidth(requireActivity())
        // Width is capped at 400dp, and narrower screens get screen width minus 20px; at density 2
        // the cap is 800px, so a 720px screen gives 700px.
        var maxAncho = (400 * Screen.getDensidad(requireActivity())).toInt()
        val d = dialog
        if (d != null) {
            if (ancho < maxAncho) maxAncho = ancho - 20
            d.window?.setLayout(maxAncho, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        super.onResume()
    }

    /**
     * Setea el partido relacionado con la alerta/
     *
     * @param p partido
     */
    fun setPartido(p: Partido?) {
        partido = p
    }

    /**
     * Setea el listener para saber si se necesita refrescar la activity
     *
     * @param r listener
     */
    fun setCaller(r: RefreshListener?) {
        rListener = r
    }

    /**
     * Setea la alerta del partido
     *
     * @param cfg AlertaEquipoPartido
     */
    fun setAlertConfig(cfg: AlertaEquipoPartido?) {
        alerta = cfg
    }

    companion object {
        /**
         * A checkbox is counted only if listed here; a new one also needs an integer tag and
         * matching codes in enableChecks.
         */
        private val CHECKS = intArrayOf(
            R.id.Alerta_chk_arranque,
            R.id.Alerta_chk_final,
            R.id.Alerta_chk_marcador
        )
    }
}
