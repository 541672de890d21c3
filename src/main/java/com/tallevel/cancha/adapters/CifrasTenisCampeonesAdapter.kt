/*
 * Adapts a list of tennis champions for a ListView, one row per TenisCampeon showing its title,
 * period, champion and runner-up. A null or empty list from the caller is replaced by a new empty
 * list, and the row count is taken once at construction. Every row uses a single layout, so a
 * recycled convertView is filled in place.
 */
package com.tallevel.cancha.adapters

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.tallevel.cancha.R
import com.tallevel.cancha.objects.TenisCampeon
import com.tallevel.grdroid.utilerias.Utilities

class CifrasTenisCampeonesAdapter(private val ctx: Context, campeones: List<TenisCampeon>?) : BaseAdapter() {
    private val data : List<TenisCampeon> = if (Utilities.isNullorEmptyList(campeones)) ArrayList() else campeones!!
    private val total : Int = data.size

    override fun getCount() : Int {
        return total
    }

    override fun getItem(index : Int) : Any {
        return data[index]
    }

    /**
     * Every row reports id 0.
     */
    override fun getItemId(index : Int) : Long {
        return 0
    }

    override fun getView(index : Int, convertView : View?, parent : ViewGroup) : View {
        val item = data[index]
        var v = convertView
        if (v == null) {
            // The context must be an Activity, otherwise this cast throws ClassCastException.
            val layoutInflater = (ctx as Activity).layoutInflater
            val layout = R.layout.listelement_cifras_tenis_campeon
            v = layoutInflater.inflate(layout, parent, false)
        }
        val premio = v!!.findViewById<TextView>(R.id.CifrasTenis_txt_premio)
        val periodo = v.findViewById<TextView>(R.id.CifrasTenis_txt_periodo)
        val campeon = v.findViewById<TextView>(R.id.CifrasTenis_txt_campeon)
        val subCampeon = v.findViewById<TextView>(R.id.CifrasTenis_txt_subcampeon)
        premio.text = item.titulo
        periodo.text = item.fecha
        campeon.text = item.campeon
        subCampeon.text = item.subCampeon
        return v
    }
}
