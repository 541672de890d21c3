/*
 * Backs a ListView of one race's classification, binding each F1Campeon's position, driver, team
 * and time to the row layout and reusing convertView when the ListView supplies one.
 */
package com.tallevel.cancha.adapters

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.tallevel.cancha.R
import com.tallevel.cancha.objects.F1Campeon

class CifrasF1CarreraAdapter(private val ctx: Context, etapa: List<F1Campeon>?) : BaseAdapter() {

    private val data = etapa ?: arrayListOf()
    /**
     * There is no placeholder here: a null or empty list gives a count of 0, so the ListView never
     * asks getView for a row.
     */
    private val total = data.size

    override fun getCount(): Int {
        return total
    }

    override fun getItem(position: Int): Any {
        return data[position]
    }

    override fun getItemId(position: Int): Long {
        return 0
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

        // Rows are indexed straight into data; the count above keeps position inside its range.
        data[position].let { campeon ->
            val v: View = convertView ?: (ctx as Activity).layoutInflater.inflate(R.layout.listelement_cifrasf1_campeon, parent, false)

            v.findViewById<TextView>(R.id.CifrasF1C_txt_pos).text = campeon.posicion
            v.findViewById<TextView>(R.id.CifrasF1C_txt_campeon).text = campeon.piloto
            v.findViewById<TextView>(R.id.CifrasF1C_txt_equipo).text = campeon.equipo
            v.findViewById<TextView>(R.id.CifrasF1C_txt_tiempo).text = campeon.tiempo

            return v
        }
    }
}
