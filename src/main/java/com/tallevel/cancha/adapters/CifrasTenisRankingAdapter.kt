/*
 * Adapts a tennis ranking for a ListView, one row per TenisJugador showing rank, name, country and
 * points. A null list becomes empty and the count is fixed at construction. getView inflates the
 * single row layout only when no view is recycled, then fills the four text fields.
 */
package com.tallevel.cancha.adapters

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.tallevel.cancha.R
import com.tallevel.cancha.objects.TenisJugador

class CifrasTenisRankingAdapter(private val ctx: Context, jugadores: List<TenisJugador>?) : BaseAdapter() {
    private val data : List<TenisJugador> = jugadores ?: ArrayList()
    private val total: Int = data.size

    override fun getCount() : Int {
        return total
    }

    override fun getItem(index : Int) : Any {
        return data[index]
    }

    override fun getItemId(index : Int) : Long {
        return 0
    }

    override fun getView(index : Int, convertView : View?, parent : ViewGroup) : View {
        val item = data[index]
        var v = convertView
        if (v == null) {
            // Requires an Activity context; any other Context makes this cast throw.
            val layoutInflater = (ctx as Activity).layoutInflater
            val layout = R.layout.listelement_cifras_tenis_rank
            v = layoutInflater.inflate(layout, parent, false)
        }
        val rank = v!!.findViewById<TextView>(R.id.CifrasTenis_txt_rank)
        val jugador = v.findViewById<TextView>(R.id.CifrasTenis_txt_jugador)
        val pais = v.findViewById<TextView>(R.id.CifrasTenis_txt_pais)
        val puntos = v.findViewById<TextView>(R.id.CifrasTenis_txt_puntos)
        rank.text = item.ranking
        jugador.text = item.jugador
        pais.text = item.pais
        puntos.text = item.puntos
        return v
    }
}
