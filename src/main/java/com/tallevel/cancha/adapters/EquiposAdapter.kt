/*
 * Shows a league's teams in a RecyclerView, each row with a crest loaded by Picasso, the team name
 * and a switch that reflects whether PushNotification holds an alert for that team. Binding stores
 * the row position in the switch tag and sets the switch's checked state. One checked-change
 * listener is attached per view holder; it reads that tag back and reports user toggles to the
 * EquiposAdapterListener, either as a selection or as an alert deletion. The host must assign
 * equiposAdapterListener for toggles to reach it.
 */
package com.tallevel.cancha.adapters

import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.tallevel.cancha.R
import com.tallevel.cancha.fcm.PushNotification
import com.tallevel.cancha.objects.AlertaEquipoLiga
import com.tallevel.cancha.objects.Equipo
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

class EquiposAdapter(val context: Context, alertaEquipoLiga: AlertaEquipoLiga) : RecyclerView.Adapter<EquiposAdapter.EquipoViewHolder>() {
    /**
     * The team list, image base path and league name are required: a null in AlertaEquipoLiga
     * throws at construction through !!.
     */
    private val equipoList: List<Equipo> = alertaEquipoLiga.equipoList!!
    private val path: String = alertaEquipoLiga.path!!
    private val liga: String = alertaEquipoLiga.nombre!!
    var equiposAdapterListener: EquiposAdapterListener? = null

    interface EquiposAdapterListener {
        fun equipoSeleccionadoListener(equipo: Equipo, alertaEquipoLiga: AlertaEquipoLiga)
        fun deleteAlert(equipo: Equipo)
    }

    override fun getItemCount(): Int {
        return equipoList.size
    }

    override fun onBindViewHolder(holder: EquipoViewHolder, position: Int) {
        // The crest URL is the base path with the team's img appended, e.g. path "base/" and img
        // "a.png" give "base/a.png".
        Picasso.get().load(Uri.parse("$path${equipoList[position].img}"))
                .into(holder.escudoEquipo, object : Callback {
                    override fun onSuccess() {

                    }

                    // On a load failure the row falls back to the bundled dummy drawable.
                    override fun onError(e: Exception) {
                        holder.escudoEquipo.setImageDrawable(ResourcesCompat.getDrawable(context.resources, R.drawable.dummy, null))
                    }
                })
        holder.nombreEquipo.text = equipoList[position].nombre
        // The tag is set before isChecked because recycled holders keep their listener, which
        // finds the row position through this tag.
        holder.switchEquipo.tag = position
        // The switch is checked only when an alert exists for this team id; this programmatic
        // change also fires the listener, which ignores it.
        holder.switchEquipo.isChecked = PushNotification.getAlertaEquipo(equipoList[position].id) != null

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EquipoViewHolder {
        val v: View = LayoutInflater.from(context).inflate(R.layout.item_equipo, parent, false)
        return EquipoViewHolder(v)
    }

    inner class EquipoViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var escudoEquipo: ImageView = itemView.findViewById(R.id.iv_img_equipo)
        var nombreEquipo: TextView = itemView.findViewById(R.id.tv_nombre_equipo)
        var switchEquipo: Switch = itemView.findViewById(R.id.switch_equipo)

        init {
            switchEquipo.setOnCheckedChangeListener(onCheckedChangeListener)

        }

    }

    // Only user toggles (isPressed) are handled, not the state set while binding
    private val onCheckedChangeListener = CompoundButton.OnCheckedChangeListener { buttonView, isChecked ->
        val position: Int = buttonView.tag as Int
        // A check with no listener attached is ignored, and the item's isChecked flag is updated
        // only in this branch.
        if (isChecked && equiposAdapterListener != null && buttonView.isPressed) {
            equipoList[position].isChecked = isChecked
            equiposAdapterListener!!.equipoSeleccionadoListener(equipoList[position], alertaEquipoLiga)
        } else if (!isChecked && buttonView.isPressed) {
            equiposAdapterListener?.deleteAlert(equipoList[position])
        }
    }

    companion object {
        private const val TAG = "EquiposAdapter"
    }
}
