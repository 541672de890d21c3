/*
 * Shows menu entries as bold white text rows with a right arrow; tapping one sets the action text
 * to the entry name and opens CifrasFutInterFragment with the entry's file, follow-up URL, season,
 * id, title and type bundled in.
 */
package com.tallevel.cancha.adapters

import android.graphics.Color
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.tallevel.cancha.MainActivity
import com.tallevel.cancha.R
import com.tallevel.cancha.fragments.CifrasFutInterFragment
import com.tallevel.cancha.objects.CControl
import com.tallevel.cancha.utils.Utils

class EliminatoriasMenuAdapter(menuContainer: List<CControl?>?) :
    RecyclerView.Adapter<EliminatoriasMenuAdapter.ViewHolder>() {

    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val text: TextView = v as TextView
    }

    /**
     * Copied at construction with its size fixed in total, so the item count stays the size of the
     * list given.
     */
    private val menu: MutableList<CControl?> = ArrayList(menuContainer)
    private val total: Int = menu.size
    /**
     * The tag holds the position set in onBindViewHolder; a null entry passes null strings and
     * type 0.
     */
    private val listener = View.OnClickListener { v ->
        val item = menu[v.tag as Int]
        MenuToolsAdapter.setActionText(item?.nombre, true)
        val cifras = Utils.bundleInt(
            Utils.bundleString(
            CifrasFutInterFragment(),
            "url", item?.archivo,
            "CifrasInter_Seguimientos", item?.urlSeguimientos,
            "CifrasInter_temporada", item?.temporada,
            "CifrasInter_liga_id", item?.id,
            "titulo_toolbar", item?.nombre),
            "tipo",
            item?.tipo ?: 0
        )
        MainActivity.setMainFragment(cifras, "homeTertiary")
    }

    override fun getItemCount(): Int {
        return total
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.text.text = menu[position]?.nombre
        holder.text.tag = position
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val text = Utils.getTextView(parent.context, "", Color.WHITE)
        text.typeface = Typeface.DEFAULT_BOLD
        text.setCompoundDrawablesWithIntrinsicBounds(
            0,
            0,
            R.drawable.flecha_der,
            0
        )
        // The listener is attached once per created view; recycled views reuse it with an updated
        // tag.
        text.setOnClickListener(listener)
        return ViewHolder(text)
    }

}
