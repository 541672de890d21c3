/*
 * Lists upcoming CifrasF1 events in a BaseAdapter, with each row showing the event's name, date
 * and flag image. A null or empty event list still reports one item. getView turns any position
 * past the data into a white text view saying the information is not available.
 */
package com.tallevel.cancha.adapters

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import com.tallevel.cancha.R
import com.tallevel.cancha.objects.F1Evento
import com.tallevel.cancha.utils.Utils
import com.tallevel.grdroid.utilerias.Utilities

/**
 * Adaptador donde se despliegan los siguientes eventos de CifrasF1
 */
class CifrasF1CalendarioAdapter(private val ctx: Context, eventos: List<F1Evento>?) : BaseAdapter() {
    private val total: Int
    private val data: List<F1Evento>

    init {
        data = eventos ?: ArrayList()
        // The count is never below 1, so there is always a row to carry the message.
        total = if (data.isNotEmpty()) data.size else 1
    }

    override fun getCount(): Int {
        return total
    }

    override fun getItem(position: Int): Any {
        return data[position]
    }

    override fun getItemId(position: Int): Long {
        return 0
    }

    @SuppressLint("InflateParams")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var v: View? = convertView

        if (position < data.size) {
            val evento = data[position]
            // A row is inflated only when there is no view to reuse. The date field's compound
            // drawables are cleared at that point, and reused rows keep that state.
            if (v == null) {
                val vi = (ctx as Activity).layoutInflater
                v = vi.inflate(R.layout.listelement_cifrasf1_resultado, parent, false)
                val fecha = v.findViewById<View>(R.id.CifrasF1_txt_fecha) as TextView
                fecha.setCompoundDrawables(null, null, null, null)
            }

            val nombre = v!!.findViewById<View>(R.id.CifrasF1_txt_pais) as TextView
            nombre.text = evento.nombre

            val fecha = v.findViewById<View>(R.id.CifrasF1_txt_fecha) as TextView
            fecha.text = evento.fecha

            val flag = v.findViewById<ImageView>(R.id.CifrasF1_img_flag)
            if (evento.thumbnailUrl != null)
                // The flag image is loaded only when a thumbnail URL exists.
                Utilities.loadImage(flag, evento.thumbnailUrl, "0", 0, 0, false)
        } else {
            v = Utils.getTextView(this.ctx, "Información no disponible.", Color.WHITE)
        }

        return v!!
    }
}
