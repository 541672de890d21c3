/*
 * Adapts a list of tennis events for a ListView, mixing separator rows that show a title with
 * event rows that show name, dates and location. A null list becomes empty, and the row count is
 * taken once at construction. getItemViewType and getView both branch on isSeparator, so a
 * recycled view always has the layout its row kind needs.
 */
package com.tallevel.cancha.adapters

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.tallevel.cancha.R
import com.tallevel.cancha.objects.TenisEvento

class CifrasTenisCalendarAdapter(private val ctx: Context,eventos: List<TenisEvento>?) : BaseAdapter() {
    private val data : List<TenisEvento> = eventos ?: ArrayList()
    /**
     * Captured once, so getCount keeps returning this number.
     */
    private val total : Int = data.size

    override fun getCount() : Int {
        return total
    }

    override fun getItem(index : Int) : Any {
        return data[index]
    }

    override fun getItemId(index : Int) : Long {
        return 0
    }

    override fun getViewTypeCount(): Int {
        return TOTAL_TYPES
    }

    override fun getItemViewType(index : Int) : Int {
        // Separators are type 0 and events type 1, within the 2 types declared by
        // getViewTypeCount; this keeps convertView in the right layout for the branch in getView.
        return if (!data[index].isSeparator) 1 else 0
    }

    override fun getView(index : Int, convertView : View?, parent : ViewGroup) : View {
        val item = data[index]
        var v = convertView
        if (v == null) {
            // The context must be an Activity, or this cast throws.
            val layoutInflater = (ctx as Activity).layoutInflater
            val layout = if (item.isSeparator) R.layout.listelement_separatortv else R.layout.listelement_cifras_tenis_evento
            v = layoutInflater?.inflate(layout, parent, false)
        }
        if (item.isSeparator) {
            val titulo = v!!.findViewById<TextView>(R.id.Simpleseparatortv_txt_name)
            titulo.text = item.titulo
        } else {
            val nombre = v!!.findViewById<TextView>(R.id.CifrasTenis_txt_evento)
            val fechas = v.findViewById<TextView>(R.id.CifrasTenis_txt_fecha)
            val lugar = v.findViewById<TextView>(R.id.CifrasTenis_txt_lugar)
            nombre.text = item.nombre
            fechas.text = item.fechas
            lugar.text = item.ubicacion
        }
        return v
    }

    companion object {
        private const val TOTAL_TYPES = 2
    }
}
