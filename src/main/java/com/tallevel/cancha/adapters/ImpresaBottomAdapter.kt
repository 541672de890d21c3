/*
 * Shows print edition sections as a horizontal strip of thumbnail cards, leaving out the first
 * section of the list it is given. Each card's image height is a fixed share of the given height,
 * and its width follows the section's aspect ratio. Thumbnail URLs are worked out once in the
 * constructor. One shared click listener finds the section from the image's tag and opens a
 * DialogImpresa for it.
 */
package com.tallevel.cancha.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.tallevel.cancha.R
import com.tallevel.cancha.dialogs.DialogImpresa
import com.tallevel.cancha.objects.ImpresaSeccion
import com.tallevel.cancha.utils.Utils
import java.text.SimpleDateFormat

class ImpresaBottomAdapter(
    private val inflater: LayoutInflater,
    seccionesImpresa: MutableList<ImpresaSeccion>?,
    height: Int
) : RecyclerView.Adapter<ImpresaBottomAdapter.ViewHolder>() {

    companion object {
        /**
         * Image height is 65% of the given height, for example 400 gives 260.
         */
        private const val IMG_PROPORTION = .65f
        /**
         * Previews whose URL already contains this text are used as they are.
         */
        private const val TAG_TRANSFORMER = "imagetransformer"
    }

    private var data:MutableList<ImpresaSeccion>
    private val height:Int
    private val inputDate: SimpleDateFormat
    private val outputDate: SimpleDateFormat
    /**
     * A single listener serves all cards, and it takes the section index from the clicked view's
     * tag.
     */
    private var cListener: View.OnClickListener? = null

    init {
        // The given list is used without a copy, so removing the first item also changes the
        // caller's list.
        data = seccionesImpresa ?: ArrayList<ImpresaSeccion>()
        //Se elimina el primer item
        if (data.isNotEmpty()) data.removeAt(0)
        this.height = (height * IMG_PROPORTION).toInt()
        // Parses publication dates written as eight digits, year then month then day, and
        // outputDate prints them with a short weekday and month.
        inputDate = SimpleDateFormat("yyyyMMdd", Utils.LOCALE_MX)
        outputDate = SimpleDateFormat("EEE d MMM yyyy", Utils.LOCALE_MX)
        init()
    }

    private fun init() {
        // The tag is the adapter position set in onBindViewHolder, so it always indexes the
        // current data.
        cListener =
            View.OnClickListener { v: View ->
                DialogImpresa(
                    inflater.getContext(),
                    data[v.getTag() as Int]
                ).apply {
                    setTitle(inflater.getContext().getString(R.string.app_name_gr))
                    setIcon(R.drawable.ic_launcher)
                    setMessage("Descargando contenido")
                    show()
                }
            }

        setThumbnailUrls(inflater.getContext())
    }

    /**
     * Builds a transformer URL of size aspect*height by height, for example aspect 0.75 with
     * height 260 gives 195x260, for each preview that has not been transformed yet. Items without
     * a preview keep their thumbnailUrl as it is.
     */
    private fun setThumbnailUrls(context: Context){
        for (item in data){
            val prevista = item.prevista
            if (!com.tallevel.grdroid.utilerias.Utilities.isNullorEmpty(
                    prevista)){
                if (!prevista!!.contains(TAG_TRANSFORMER)){
                    val url = Utils.getImgTransformerURL(context, prevista,
                        (item.aspect * height).toInt(), height)
                    item.thumbnailUrl = url
                }
            }
        }
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val seccion = data[position]
        val params = holder.itemView.layoutParams
        // Width is set on every bind because recycled holders may have carried a section with
        // another aspect.
        params?.width = (seccion.aspect * height).toInt()
        // Set again on every bind so that a recycled image opens the section it now shows.
        holder.imageView?.setTag(position)
        holder.txtFechaPub?.text = Utils.formatDate(inputDate, outputDate, seccion.fechaPublicacion.toString())
        if (com.tallevel.grdroid.utilerias.Utilities.isNullorEmpty(
                seccion.prevista).not()){
            holder.progressBar?.visibility = View.GONE
            holder.imgVwSombra?.visibility = View.VISIBLE
            com.tallevel.grdroid.utilerias.Utilities.loadImage(
                holder.imageView,
                if (com.tallevel.grdroid.utilerias.Utilities.isNullorEmpty(seccion.thumbnailUrl)) seccion.prevista else seccion.thumbnailUrl,
                "0",
                0,
                0,
                false)
        } else {
            // Sections without a preview show the placeholder image, with no shadow and no
            // progress bar.
            holder.imageView?.setImageResource(R.drawable.dummy)
            holder.progressBar?.visibility = View.GONE
            holder.imgVwSombra?.visibility = View.GONE
        }
    }

    public override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val h = ViewHolder(
            inflater.inflate(
                R.layout.item_impresa_bottom,
                parent,
                false
            )
        )
        // The image height is the same for every card, so it is set once when the holder is
        // created.
        var params = h.imageView?.layoutParams
        params?.height = height
        h.imageView?.setOnClickListener(cListener)
        return h
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imageView: ImageView?
        val txtFechaPub: TextView?
        val imgVwSombra: ImageView?
        val progressBar: ProgressBar?

        init {
            imageView = itemView.findViewById<View?>(R.id.Thumbnail_img_itemImpresa) as ImageView?
            txtFechaPub = itemView.findViewById<View?>(R.id.Thumbnail_txt_FechaPub) as TextView?
            imgVwSombra = itemView.findViewById<View?>(R.id.imgVwSombra) as ImageView?
            progressBar = itemView.findViewById<View?>(R.id.progressBar) as ProgressBar?
        }
    }
}
