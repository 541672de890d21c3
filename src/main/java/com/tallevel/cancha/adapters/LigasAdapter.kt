/*
 * Lists leagues by name in a RecyclerView and reports a tapped league to a LigasAdapterListener.
 * Each holder attaches the shared onClickListener to its container when it is created.
 * onBindViewHolder stores the row position in the container's tag, and the listener uses that tag
 * to index back into alertaEquipoLigaList. The list given at construction is used as is, and this
 * adapter never changes it.
 */
package com.tallevel.cancha.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.tallevel.cancha.R
import com.tallevel.cancha.objects.AlertaEquipoLiga
import com.tallevel.grdroid.utilerias.Utilities

class LigasAdapter constructor(
        private val context: Context,
        private val alertaEquipoLigaList: List<AlertaEquipoLiga>
) : RecyclerView.Adapter<LigasAdapter.LigaViewHolder>() {

    private var ligasAdapterListener: LigasAdapterListener? = null

    /**
     * Inner so the holder can reach the adapter's onClickListener. That property is initialized
     * during adapter construction, before any holder is created, so it is already set here.
     */
    inner class LigaViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        var container: ConstraintLayout? = null
        var nombreLiga: TextView? = null

        init {
            container = itemView.findViewById(R.id.container_liga)
            nombreLiga = itemView.findViewById(R.id.tv_nombre_liga)
            container?.setOnClickListener(onClickListener)
        }
    }

    override fun getItemCount(): Int {
        return alertaEquipoLigaList.size
    }

    fun setLigasAdapterListener(ligasAdapterListener: LigasAdapterListener?) {
        this.ligasAdapterListener = ligasAdapterListener
    }

    override fun onBindViewHolder(holder: LigaViewHolder, position: Int) {
        // The position stored here is the index the click listener reads back. It is rewritten on
        // every bind, so recycled containers report their current row.
        holder.container?.tag = position
        // The empty-list check only guards the indexing. With an empty list getItemCount is 0, so
        // no bind happens anyway.
        holder.nombreLiga?.text = if (!Utilities.isNullorEmptyList(alertaEquipoLigaList)) alertaEquipoLigaList[position].nombre else ""
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LigaViewHolder {
        val layoutContainerDetLiga = LayoutInflater.from(context).inflate(R.layout.item_liga, parent, false)
        return LigaViewHolder(layoutContainerDetLiga)
    }

    /**
     * The cast throws if the view or its tag is null, so a click is only valid on a container that
     * has been bound. With no listener set, the click is dropped.
     */
    private val onClickListener = View.OnClickListener { view: View? ->
        val tag = view?.tag as Int
        if (ligasAdapterListener != null && !Utilities.isNullorEmptyList(alertaEquipoLigaList)) {
            ligasAdapterListener?.ligaSeleccionadaListener(alertaEquipoLigaList[tag])
        }
    }

    /**
     * Callback that receives the AlertaEquipoLiga of the tapped row.
     */
    interface LigasAdapterListener {
        fun ligaSeleccionadaListener(alertaEquipoLiga: AlertaEquipoLiga)
    }

    companion object {
        private const val TAG = "LigasAdapter"
    }
}
