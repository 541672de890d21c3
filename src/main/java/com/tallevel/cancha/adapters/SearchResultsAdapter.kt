/*
 * Turns a list of search results into RecyclerView rows, where a null entry stands for a loading
 * row. Null entries inflate a progress layout that spans all columns. Other entries inflate a
 * printed-result card, and binding fills its title, summary and section and stores the row
 * position in the card's tag. A click reads that tag, builds an ArticuloBase from the matching
 * result and opens DetailActivity with a one-item list. swapData replaces the list and rebinds
 * every row.
 */
package com.tallevel.cancha.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.tallevel.cancha.R
import com.tallevel.cancha.activities.DetailActivity
import com.tallevel.cancha.objects.Articulo
import com.tallevel.cancha.objects.ArticuloBase
import com.tallevel.cancha.objects.BusquedaResultados
import com.tallevel.cancha.objects.BusquedaResultadosImpreso
import com.tallevel.grdroid.utilerias.Utilities
import java.util.ArrayList

/**
 * tipoAdapter is returned as the view type for every non-null entry, and onCreateViewHolder only
 * checks for TYPE_PROGRESS, so any value other than 1000 yields the printed-result holder.
 */
class SearchResultsAdapter(resultados: List<BusquedaResultados?>?, private val tipoAdapter: Int) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), View.OnClickListener {
    private var resultados: List<BusquedaResultados?>
    override fun onClick(v: View) {
        when (v.id) {
            R.id.cvContainer -> {
                // The tag holds the position stored in onBindViewHolder, and the full rebind after
                // swapData keeps it in step with the current list.
                val position = v.tag as Int
                val br = resultados[position]
                openDetail(v.context, br, TIPO_IMPRESO)
            }
        }
    }

    private fun openDetail(ctx: Context, br: BusquedaResultados?, tipoElemento: Int) {
        var tipowss = br?.tipowss
        if (Utilities.isNullorEmpty(tipowss)) {
            tipowss = "0"
        }
        // Example: tipowss "x/123" gives "123"; with no '/' indexOf returns -1, so the whole
        // string is kept; a missing value was already replaced by "0".
        val idStr: String = if (!Utilities.isNullorEmpty(tipowss)) tipowss!!.substring(tipowss.indexOf('/') + 1) else "0"
        // Any tipoElemento other than 8 asks the factory for kind 1; onClick always passes
        // TIPO_IMPRESO, which is 1.
        val articuloBase = ArticuloBase.createArticle(if (tipoElemento != 8) 1 else 8)
        // toInt throws NumberFormatException when the text after the first '/' is not a plain
        // integer.
        articuloBase.id = idStr.toInt()
        articuloBase.tipowss = tipowss
        // The detail title is preferred, and the short title is used when the detail title is null
        // or empty.
        articuloBase.titulo = if (Utilities.isNullorEmpty(br?.tituloDetalle)) br?.titulo else br?.tituloDetalle
        articuloBase.tituloDetalle = br?.tituloDetalle
        articuloBase.resumen = br?.resumen
        articuloBase.categoria = br?.seccion
        articuloBase.fechaPub = br?.fechaPublicacion
        articuloBase.urlCanonica = br?.urlCanonica
        articuloBase.cxSiteIndex = br?.cxSiteIndex ?: 0
        articuloBase.libre = if (br?.isLibre == true) 1 else 0
        articuloBase.libreReg = br?.libreReg ?: 0
        // The CMS element type, and later the text and author, are copied only when the factory
        // returned an Articulo.
        val sameTipoElem = articuloBase is Articulo
        if (sameTipoElem) {
            (articuloBase as Articulo).tipoElemento = br?.tipoElementoCMS ?: 0
        }
        articuloBase.idProducto = br?.idProducto ?: 0
        articuloBase.is3fechapub = if (Utilities.isNullorEmpty(br?.is3fechapub)) "" else br?.is3fechapub
        articuloBase.is3idfp = if (Utilities.isNullorEmpty(br?.is3idfp)) "" else br?.is3idfp
        if (tipoElemento == TIPO_IMPRESO && sameTipoElem) {
            val articulo = articuloBase as Articulo
            val brImpreso = br as BusquedaResultadosImpreso?
            articulo.texto = brImpreso?.texto
            articuloBase.autor = brImpreso?.autor
        }
        val list = ArrayList<ArticuloBase?>()
        list.add(articuloBase)
        // The last argument is 2 only when tipowss was missing and defaulted to "0", and 0
        // otherwise.
        DetailActivity.open(list, articuloBase, ctx,
                -1,
                false,
                false, (if (tipowss == "0") 2 else 0).toByte())
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val vh: RecyclerView.ViewHolder
        if (viewType == TYPE_PROGRESS) {
            val v = inflater.inflate(R.layout.item_search_progressbar, parent, false)
            vh = ProgressViewHolder(v)
        } else {
            val v = inflater.inflate(R.layout.item_search_impreso, parent, false)
            vh = SearchResultsImpresoViewHolder(v)
        }
        return vh
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val br = resultados[position]
        // Progress rows (null entries) are left as inflated, since their holder has no views to
        // fill.
        if (br != null) {
            val brImpreso = br as BusquedaResultadosImpreso?
            val vhImpreso = holder as SearchResultsImpresoViewHolder
            vhImpreso.tvTitulo?.text = brImpreso?.titulo
            vhImpreso.tvDetalle?.text = brImpreso?.resumen
            vhImpreso.tvSeccion?.text = brImpreso?.seccion
            vhImpreso.cvImpreso?.setOnClickListener(this)
            vhImpreso.cvImpreso?.tag = position
        }
    }

    fun swapData(resultados: List<BusquedaResultados?>?) {
        // A null argument keeps the current list but still triggers a full redraw.
        this.resultados = resultados ?: this.resultados
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return resultados.size
    }

    override fun getItemViewType(position: Int): Int {
        return if (resultados[position] == null) TYPE_PROGRESS else tipoAdapter
    }

    /**
     * Progress rows report SPAN_ALL (-1) so they take a whole grid row, and result rows report
     * SPAN_SINGLE (1).
     */
    fun getColSpan(position: Int): Int {
        return if (getItemViewType(position) == TYPE_PROGRESS) 
            SPAN_ALL
        else 
            SPAN_SINGLE
    }

    class ProgressViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    class SearchResultsImpresoViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val cvImpreso: CardView?
        val tvTitulo: TextView?
        val tvDetalle: TextView?
        val tvSeccion: TextView?
        
        init {
            cvImpreso = itemView.findViewById(R.id.cvContainer)
            tvTitulo = itemView.findViewById(R.id.tvTituloImpreso)
            tvDetalle = itemView.findViewById(R.id.tvDetalleImpreso)
            tvSeccion = itemView.findViewById(R.id.tvSeccionImpreso)
        }
    }

    companion object {
        private const val TAG = "SearchResultsAdapter"
        private const val TYPE_PROGRESS = 1000
        private const val SPAN_ALL = -1
        private const val SPAN_SINGLE = 1
        const val TIPO_IMPRESO = 1
    }

    init {
        // A null list becomes an empty list, so getItemCount starts at 0 and indexing never meets
        // null.
        this.resultados = resultados ?: ArrayList()
    }
}
