/*
 * Shows one thumbnail per page of an ImpresaSeccion in a RecyclerView, each sized to a fixed
 * height and a width derived from the section's aspect value. The constructor copies the section's
 * pages into its own list, computes the item width once and builds one click listener that every
 * thumbnail shares. onCreateViewHolder applies the sizes and attaches that listener.
 * onBindViewHolder stores the adapter position in the image's tag, and the listener reads it back
 * and forwards it to the OpenImpresaPagina set through setOpenPageListener.
 */
package com.tallevel.cancha.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.tallevel.cancha.R
import com.tallevel.cancha.interfaces.OpenImpresaPagina
import com.tallevel.cancha.objects.ImpresaPagina
import com.tallevel.cancha.objects.ImpresaSeccion
import com.tallevel.grdroid.utilerias.Utilities

class ImpresaTopAdapter(private val inflater: LayoutInflater, seccionImpresa: ImpresaSeccion?, private val height: Int) : RecyclerView.Adapter<ImpresaTopAdapter.ViewHolder>() {

    /**
     * Copy of the section's pages, so later changes to the section's list do not shift adapter
     * positions.
     */
    private val data: MutableList<ImpresaPagina>
    private var openImpresaPaginaListener: OpenImpresaPagina? = null
    private var cListener: View.OnClickListener? = null
    private val seccionImpresa: ImpresaSeccion
    private val widthItem: Int

    init {
        // A null section is replaced by an empty ImpresaSeccion. If its pages are null or empty,
        // data is an empty list and the adapter shows zero items.
        this.seccionImpresa = seccionImpresa ?: ImpresaSeccion()
        data = if (!Utilities.isNullorEmptyList(this.seccionImpresa.paginas)) ArrayList(this.seccionImpresa.paginas) else ArrayList()
        // Width is height times aspect, truncated toward zero. For example, a height of 400 with
        // an aspect of 0.75 gives 300.
        widthItem = (height * this.seccionImpresa.aspect).toInt()
        init()
    }

    private fun init() {
        // Built once and shared by all holders. Clicks made before setOpenPageListener is called,
        // or after it is given null, are ignored.
        cListener = View.OnClickListener { v ->
            if (openImpresaPaginaListener != null) {
                // The tag is the adapter position set in onBindViewHolder, not pagina.numPag, so
                // onClickPage receives the index into data.
                val nPag = v.tag as Int
                openImpresaPaginaListener!!.onClickPage(nPag)
            }
        }
    }

    override fun getItemCount(): Int {
        return data.size
    }

    fun setOpenPageListener(openImpresaPaginaListener: OpenImpresaPagina?) {
        this.openImpresaPaginaListener = openImpresaPaginaListener
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val pagina = data[position]
        holder.txtPage?.text = pagina.numPag.toString()
        holder.imgMain?.tag = position
        // Both branches set the image, the progress bar and the shadow. A recycled holder
        // therefore never keeps the previous page's picture or shadow state.
        if (!Utilities.isNullorEmpty(pagina.interactivaUrl)) {
            Utilities.loadImage(holder.imgMain, pagina.interactivaUrl, "0", widthItem, 0, false)
            holder.progressBar?.visibility = View.GONE
            holder.imgSombra?.visibility = View.VISIBLE
        } else {
            // Pages without a URL show the dummy drawable and hide the shadow.
            holder.imgMain?.setImageResource(R.drawable.dummy)
            holder.progressBar?.visibility = View.GONE
            holder.imgSombra?.visibility = View.GONE
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = inflater.inflate(R.layout.item_impresa_top, parent, false)
        // The layout params exist here because inflating with a parent and attachToRoot false
        // creates them from that parent.
        view.layoutParams.width = widthItem
        val holder = ViewHolder(view)
        holder.imgMain?.layoutParams?.height = height
        holder.imgMain?.setOnClickListener(cListener)
        return holder
    }

    /**
     * Each view lookup may be null if the layout lacks that id, which is why every use goes
     * through a safe call.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imgMain: ImageView?
        val txtPage: TextView?
        val imgSombra: ImageView?
        val progressBar: ProgressBar?

        init {
            imgMain = itemView.findViewById(R.id.item_img_page)
            txtPage = itemView.findViewById(R.id.item_txt_numberpage)
            imgSombra = itemView.findViewById(R.id.imgVwSombra)
            progressBar = itemView.findViewById(R.id.progressBar)
        }
    }

}
