/*
 * Backs a ListView of F1 race results, showing each result's name, date and flag thumbnail.
 * Tapping a row opens CifrasF1DetalleFragment for that result under the "homeTertiaryDetail" tag.
 * Each bind writes the row's position into the view tag, and the shared click listener reads it
 * back. A null or empty list counts as one row, drawn as a placeholder text view.
 */
package com.tallevel.cancha.adapters

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import com.tallevel.cancha.MainActivity
import com.tallevel.cancha.R
import com.tallevel.cancha.fragments.CifrasF1DetalleFragment
import com.tallevel.cancha.objects.F1Resultado
import com.tallevel.cancha.utils.Utils
import com.tallevel.grdroid.utilerias.Utilities

class CifrasF1ResultadosAdapter(private val ctx: Context, resultados: List<F1Resultado>?) : BaseAdapter() {

    private val data = resultados
    /**
     * Null or empty input still counts one row for the placeholder; for example, 3 results give 3
     * and none give 1.
     */
    private val total = if (resultados != null && resultados.isNotEmpty()) resultados.size else 1

    override fun getCount(): Int {
        return total
    }

    override fun getItem(position: Int): Any? {
        return data?.get(position)
    }

    override fun getItemId(position: Int): Long {
        return 0
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

        if (data != null && position < data.size) {
            data[position].let { resultado ->
                val v: View = convertView
                        ?: (ctx as Activity).layoutInflater.inflate(R.layout.listelement_cifrasf1_resultado, parent, false).also { it.setOnClickListener(cListener) }

                // Rewritten on every bind, so a reused row opens the result it now shows.
                v.tag = position
                v.findViewById<TextView>(R.id.CifrasF1_txt_pais).text = resultado.nombre
                v.findViewById<TextView>(R.id.CifrasF1_txt_fecha).text = resultado.fecha

                v.findViewById<ImageView>(R.id.CifrasF1_img_flag).let { img ->
                    val url = resultado.thumbnailUrl

                    if (url != null) {
                        Utilities.loadImage(img, url, "0", 0, 0, false)
                    }
                }

                return v
            }
        } else {
            return Utils.getTextView(ctx, "Información no disponible.", -1)
        }
    }

    /**
     * Looks up the tapped result by the position stored in the view's tag and passes both the
     * result and its nombre to the detail fragment.
     */
    private val cListener = View.OnClickListener { v: View ->
        MainActivity.setMainFragment(CifrasF1DetalleFragment.newInstance(data?.get(v.tag as Int), data?.get(v.tag as Int)?.nombre), "homeTertiaryDetail")
    }
}
