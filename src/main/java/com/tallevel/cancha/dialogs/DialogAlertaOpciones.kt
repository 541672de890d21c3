/*
 * Shows a dialog where the user picks which push alerts to receive for one team, then turns the
 * checked boxes into one integer code and registers it. When the league's option list is
 * non-empty, it builds up to ten label-and-checkbox rows at runtime and hides the layout's default
 * checkboxes. Otherwise it reads the layout's three default checkboxes. For the league named
 * exactly "Liga BBVA" it also shows the hour checkboxes and adds them to the sum. Saving passes
 * the code through configuraAlertaEquipo and dismisses, while any other dismissal unchecks the
 * team and refreshes EquiposFragment.
 */
package com.tallevel.cancha.dialogs

import android.content.Context
import android.content.DialogInterface
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.core.widget.CompoundButtonCompat
import androidx.fragment.app.DialogFragment
import com.tallevel.cancha.R
import com.tallevel.cancha.fcm.PushNotification
import com.tallevel.cancha.fragments.EquiposFragment
import com.tallevel.cancha.objects.Alerta
import com.tallevel.cancha.objects.AlertaEquipoLiga
import com.tallevel.cancha.objects.AlertaEquipoPartido
import com.tallevel.cancha.objects.Equipo
import com.tallevel.grdroid.utilerias.Utilities

class DialogAlertaOpciones : DialogFragment {

    /**
     * True only when liga equals "Liga BBVA"; it makes the save handler reset code and add the
     * checked hour boxes.
     */
    private var isLigaMx = false

    private var liga: String? = null
    /**
     * Sum of the tag values of the checked boxes; a value above zero registers an alert, and zero
     * or less unchecks the team.
     */
    private var code = 0

    private var equipo: Equipo? = null
    private var alerta: AlertaEquipoPartido? = null

    private var opcionesList: List<Alerta>? = null
    private var ctx: Context? = null
    private var instructions: String? = null

    private var cl_horas: ConstraintLayout? = null
    private var default_options: ConstraintLayout? = null
    private var custom_options: LinearLayout? = null
    private var btnSaveAlert: Button? = null

    /**
     * Set only by the save button, so onDismiss can tell a save apart from a back press or an
     * onStop dismissal.
     */
    private var buttonWasPressed = false

    /**
     * The framework recreates the dialog through this constructor, and only liga and equipo come
     * back from the Bundle. On that path opcionesList and instructions stay null and the default
     * checkboxes are used.
     */
    constructor()

    constructor(
        context: Context?,
        equipo: Equipo?,
        alertaEquipoLiga: AlertaEquipoLiga
    ) {
        this.equipo = equipo
        this.liga = alertaEquipoLiga.nombre
        this.ctx = context
        this.opcionesList = alertaEquipoLiga.alertaList
        this.instructions = alertaEquipoLiga.titulo
    }

    companion object {
        private val TAG = DialogAlertaOpciones::class.java.simpleName
        private const val KEY_LIGA = "LEY_LIGA"
        private const val KEY_EQUIPO = "KEY_EQUIPO"
        /**
         * Checkbox ids from the inflated layout that are read when there is no option list; their
         * tags must parse as integers.
         */
        val CHECKS_DEFAULT = intArrayOf(R.id.checkbox_inicio_partido, R.id.checkbox_marcador, R.id.checkbox_fin_partido)
        /**
         * Hour checkboxes, read only when isLigaMx is true.
         */
        val CHECKS_HOURS = intArrayOf(R.id.checkbox_una_hora, R.id.checkbox_dos_hora, R.id.checkbox_tres_hora)
    }

    /**
     * Always sends the code to PushNotification first. Only a positive code also stores an
     * AlertaEquipoPartido whose comentarios is the code plus 512: checked tags 1 and 4 give code 5
     * and comentarios "517". Any other code unchecks the team and refreshes the list, and nothing
     * runs when equipo is null.
     */
    private fun configuraAlertaEquipo() {
        equipo?.let { eq ->
            PushNotification.configurarAlertaEquipo(context, eq.id, code.toString())
            if (code > 0) {
                alerta = AlertaEquipoPartido()
                alerta?.let {
                    it.id = eq.id
                    it.comentarios = (code + 512).toString()
                    PushNotification.addAlertaEquipo(it)
                }
            } else {
                eq.isChecked = false
                EquiposFragment.dataChanged()
            }
        }

    }

    /**
     * Gives row pos a fixed view id so its checkbox can be laid out END_OF the label. Positions
     * outside 1..10 give 0, which is why rows stop at ten.
     */
    private fun getIdTextView(pos: Int): Int {
        return when (pos) {
            1 -> R.id.text_uno
            2 -> R.id.text_dos
            3 -> R.id.text_tres
            4 -> R.id.text_cuatro
            5 -> R.id.text_cinco
            6 -> R.id.text_seis
            7 -> R.id.text_siete
            8 -> R.id.text_ocho
            9 -> R.id.text_nueve
            10 -> R.id.text_diez
            else -> 0
        }
    }


    /**
     * Fixed checkbox id for row pos. The save handler finds the generated checkboxes again through
     * these ids, so both sides must use the same 1..10 numbering.
     */
    private fun getIdCheckbox(pos: Int): Int {
        return when (pos) {
            1 -> R.id.chk_uno
            2 -> R.id.chk_dos
            3 -> R.id.chk_tres
            4 -> R.id.chk_cuatro
            5 -> R.id.chk_cinco
            6 -> R.id.chk_seis
            7 -> R.id.chk_siete
            8 -> R.id.chk_ocho
            9 -> R.id.chk_nueve
            10 -> R.id.chk_diez
            else -> 0
        }
    }

    /**
     * Restores only liga and equipo; with a null Bundle the constructor's values are kept.
     */
    private fun restoreData(savedInstanceState: Bundle?) {
        savedInstanceState?.let {
            liga = it.getString(KEY_LIGA)
            equipo = it.getSerializable(KEY_EQUIPO) as Equipo?
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val vi: View = inflater.inflate(R.layout.fragment_alerta_opciones, container)

        // Runs before liga is compared below, so a recreated dialog still decides the hour options
        // from the saved league.
        restoreData(savedInstanceState)

        val tvTitulo: TextView = vi.findViewById(R.id.title_equipo)
        val tvInstructions: TextView = vi.findViewById(R.id.instructions)
        btnSaveAlert = vi.findViewById(R.id.btn_guardar_alerta)

        equipo?.let {
            tvTitulo.text = it.nombre
        }
        if (!Utilities.isNullorEmpty(instructions)) {
            tvInstructions.text = instructions
        }

        cl_horas = vi.findViewById(R.id.cl_horas)
        default_options = vi.findViewById(R.id.default_options)
        custom_options = vi.findViewById(R.id.custom_options)

        if ("Liga BBVA" == liga) {
            isLigaMx = true
            cl_horas?.visibility = View.VISIBLE
        } else {
            cl_horas?.visibility = View.GONE
        }
        if (!Utilities.isNullorEmptyList(opcionesList)) {
            var pos = 0
            opcionesList?.let { list ->
                for (alerta in list) {
                    // pos counts every option, including any past the tenth, and the save handler
                    // caps it with minOf(pos, 10).
                    pos++
                    if (pos < 11) {
                        val layout = RelativeLayout(context)
                        val idText: Int = getIdTextView(pos)
                        val title = TextView(context)
                        title.id = idText
                        title.text = alerta.texto
                        title.setPadding(4, 4, 4, 4)
                        title.textSize = 18F
                        title.setTextColor(
                            ResourcesCompat.getColor(
                                resources,
                                R.color.white,
                                null
                            )
                        )
                        val check = CheckBox(context)
                        check.id = getIdCheckbox(pos)
                        // The option's valor is kept in the tag and later parsed with toInt, so it
                        // must be integer text.
                        check.tag = alerta.valor
                        CompoundButtonCompat.setButtonTintList(
                            check,
                            ColorStateList.valueOf(resources.getColor(R.color.color_accent))
                        )
                        // Clicking switches the tint from color_accent to colorPrimary and never
                        // switches it back, whatever the checked state.
                        check.setOnClickListener {
                            CompoundButtonCompat.setButtonTintList(
                                check,
                                ColorStateList.valueOf(resources.getColor(R.color.colorPrimary))
                            )
                        }
                        val params = RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        )
                        // END_OF needs the label id set above; the checkbox then fills the rest of
                        // the row.
                        params.addRule(RelativeLayout.END_OF, idText)
                        check.layoutParams = params
                        layout.addView(title)
                        layout.addView(check)
                        custom_options?.addView(layout)
                    }
                }
            }

            // Hides the layout's default checkboxes because the generated rows take their place.
            default_options?.visibility = View.GONE
            btnSaveAlert?.setOnClickListener {
                // The alert code is the sum of the tag values of the checked options
                view?.let { rootView ->
                    if (isLigaMx) {
                        // code starts again from zero here, then the hour boxes and the generated
                        // rows add to it. For example, hour tag 2 plus row tags 1 and 8 give 11.
                        CHECKS_HOURS.let { hours ->
                            code = 0
                            for (h in hours) {
                                val check = rootView.findViewById<CheckBox>(h)
                                if (check.isChecked) {
                                    code += check.tag.toString().toInt()
                                }
                            }
                            for (i in 1..minOf(pos, 10)) {
                                val c = rootView.findViewById<CheckBox>(getIdCheckbox(i))
                                if (c.isChecked) {
                                    code += c.tag.toString().toInt()
                                }
                            }
                        }
                    } else {
                        for (i in 1..minOf(pos, 10)) {
                            val c = rootView.findViewById<CheckBox>(getIdCheckbox(i))
                            if (c.isChecked) {
                                code += c.tag.toString().toInt()
                            }
                        }
                    }
                }
                // Runs even when view is null, with code left as it was. buttonWasPressed is set
                // before dismiss so that onDismiss keeps the team checked.
                configuraAlertaEquipo()
                buttonWasPressed = true
                dismiss()
            }
        } else {
            // With no option list, the same summing is done over the layout's three default
            // checkboxes.
            btnSaveAlert?.setOnClickListener {
                view?.let { rootView ->
                    if (isLigaMx) {
                        CHECKS_HOURS.let { hours ->
                            code = 0
                            for (h in hours) {
                                val check = rootView.findViewById<CheckBox>(h)
                                if (check.isChecked) {
                                    code += check.tag.toString().toInt()
                                }
                            }
                            for (c in CHECKS_DEFAULT) {
                                val check = rootView.findViewById<CheckBox>(c)
                                if (check.isChecked) {
                                    code += check.tag.toString().toInt()
                                }
                            }
                        }
                    } else {
                        CHECKS_DEFAULT.let {
                            for (c in CHECKS_DEFAULT) {
                                val check = rootView.findViewById<CheckBox>(c)
                                if (check.isChecked) {
                                    code += check.tag.toString().toInt()
                                }
                            }
                        }
                    }
                }
                configuraAlertaEquipo()
                buttonWasPressed = true
                dismiss()
            }
        }
        // Touching outside does not cancel, so the dialog closes only through the save button,
        // back or onStop.
        dialog?.setCanceledOnTouchOutside(false)

        return vi
    }

    /**
     * A dismissal not caused by the save button reverts the team's checked state. The list is
     * refreshed even when equipo is null.
     */
    override fun onDismiss(dialog: DialogInterface) {
        if (!buttonWasPressed) {
            equipo?.let { eq ->
                eq.isChecked = false
            }
            EquiposFragment.dataChanged()
        }
        super.onDismiss(dialog)
    }


    /**
     * Only liga and equipo are kept across recreation, and equipo goes in through putSerializable.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString(KEY_LIGA, liga)
        outState.putSerializable(KEY_EQUIPO, equipo)
        super.onSaveInstanceState(outState)
    }

    /**
     * Leaving the screen dismisses the dialog; without a prior save this passes through onDismiss
     * and unchecks the team. dismissAllowingStateLoss lets the dismissal go through after the
     * state has been saved.
     */
    override fun onStop() {
        dismissAllowingStateLoss()
        super.onStop()
    }
}
