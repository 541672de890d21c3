/*
 * Lists the articles of a print section as a table of contents in a RecyclerView, highlighting one
 * selected row. A click on a row makes it the selected one, redraws the list and then forwards the
 * click to the caller's listener, while setData swaps the list and resets the selection to the
 * first row. Colors for the normal and selected states are resolved once in init and reused by
 * every bind.
 */
package com.tallevel.cancha.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView

import com.tallevel.cancha.R
import com.tallevel.cancha.objects.ImpresaArticulo

class ImpresaTocAdapter(
    inflater: LayoutInflater,
    articulos: List<ImpresaArticulo>?,
    indexSelected: Int,
    cListener: View.OnClickListener?
) : RecyclerView.Adapter<ImpresaTocAdapter.ViewHolder>() {
    private val inflater: LayoutInflater
    private var articulos: List<ImpresaArticulo>
    private val cListener: View.OnClickListener
    private val extListener: View.OnClickListener?
    private var selected: Int
    private val colorBkg: Int
    private val colorBkgSelected: Int
    private val colorResumen: Int
    private val colorResumenSelected: Int
    override fun getItemCount(): Int {
        return articulos.size
    }

    fun setData(articulos: List<ImpresaArticulo>?) {
        // A null list is ignored, keeping the current articles and selection.
        if (articulos != null) {
            this.articulos = articulos
            selected = 0
            // A full refresh, since both the items and the highlighted row change.
            notifyDataSetChanged()
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val articulo = articulos[position]
        // cListener reads this tag to pick the new selection.
        holder.parent.tag = position
        // Only the background and the summary color mark the selection; the title color is not
        // changed here.
        holder.parent.setBackgroundColor(if (selected == position) colorBkgSelected else colorBkg)
        holder.txtTitle?.text = (if (articulo != null) articulo!!.titulo else null)
        holder.txtResumen?.text = (if (articulo != null) articulo!!.balazo else null)
        holder.txtResumen?.setTextColor(if (selected == position) colorResumenSelected else colorResumen)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = inflater.inflate(R.layout.item_ei_toc, parent, false)
        val viewHolder = ViewHolder(view)
        viewHolder.parent.setOnClickListener(cListener)
        return viewHolder
    }

    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val parent: View
        val txtTitle: TextView?
        val txtResumen: TextView?

        init {
            parent = v
            txtTitle = v.findViewById(R.id.ImpresaToc_txt_title)
            txtResumen = v.findViewById(R.id.ImpresaToc_txt_resumen)
        }
    }

    init {
        this.inflater = inflater
        this.articulos = articulos ?: ArrayList()
        extListener = cListener
        selected = indexSelected
        // Updates the selection before forwarding the click, and with no external listener a click
        // only changes the selection.
        this.cListener = View.OnClickListener { view ->
            selected = view.tag as Int
            // Rebinds every row so the previous highlight is cleared as the new one is drawn.
            notifyDataSetChanged()
            if (extListener != null) extListener.onClick(view)
        }
        // Looked up with a null theme, so each color comes straight from the resources.
        colorBkg = ResourcesCompat.getColor(inflater.context.resources, R.color.ImpresaToc_bkg_item, null)
        colorBkgSelected =
            ResourcesCompat.getColor(inflater.context.resources, R.color.ImpresaToc_bkg_item_selected, null)
        colorResumen = ResourcesCompat.getColor(inflater.context.resources, R.color.ImpresaToc_txt_resumen, null)
        colorResumenSelected =
            ResourcesCompat.getColor(inflater.context.resources, R.color.ImpresaToc_txt_resumen_selected, null)
    }
}
