/*
 * Backs a ListView of F1 championship standings built from F1Campeon rows. When isConstructor is
 * true, each row shows the team in the main column and the victories in the second column;
 * otherwise it shows the driver and the team. A null or empty list still gives one row, which
 * getView draws as a plain "Información no disponible." text view instead of the row layout.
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
import com.tallevel.cancha.utils.Utils

class CifrasF1CampeonesAdapter(private val ctx: Context, campeones: List<F1Campeon>?, isConstructor: Boolean) : BaseAdapter() {

    private val data = campeones ?: arrayListOf()
    /**
     * Kept at least 1, so an empty list shows the placeholder row rather than nothing; for
     * example, 12 champions give 12 rows and none give 1.
     */
    private val total = if (data.isNotEmpty()) data.size else 1
    private val isCons = isConstructor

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

        if (position < data.size) {
            data[position].let { campeon ->
                val v: View = convertView
                        ?: (ctx as Activity).layoutInflater.inflate(R.layout.listelement_cifrasf1_campeonato, parent, false)

                v.findViewById<TextView>(R.id.cifrasF1_txt_pos).text = campeon.posicion

                v.findViewById<TextView>(R.id.cifrasF1_txt_campeon).text = if (isCons) campeon.equipo else campeon.piloto
                v.findViewById<TextView>(R.id.cifrasF1_txt_equipo).text = if (isCons) campeon.victorias else campeon.equipo
                v.findViewById<TextView>(R.id.cifrasF1_txt_pts).text = campeon.puntos

                return v
            }

        } else {
            return Utils.getTextView(ctx, "Información no disponible.", -1)
        }
    }
}
