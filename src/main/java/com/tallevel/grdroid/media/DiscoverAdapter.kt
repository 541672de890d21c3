/*
 * Binds a list of Video items to a RecyclerView and puts a null placeholder at position 0. That
 * placeholder is inflated from item_discover_air, while every other entry uses item_discover_thin.
 * The constructor and swapData both insert the placeholder, and getItemViewType picks the layout
 * from whether the entry is null. onBindViewHolder fills title, summary and a Picasso thumbnail,
 * then stores the row's position in its tag. The shared click listener uses that tag to fetch the
 * tapped Video for VideoListener.
 */
package com.tallevel.grdroid.media

import android.graphics.Color
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.tallevel.grdroid.R
import com.tallevel.grdroid.utilerias.Utilities
import com.squareup.picasso.Picasso

internal class DiscoverAdapter(
    private val inflater: LayoutInflater,
    lstVideos: MutableList<Video?>?,
    private val videoListener: DiscoverAdapter.VideoListener?
) : RecyclerView.Adapter<DiscoverAdapter.DiscoverHolder>() {

    /**
     * One listener is shared by all thin rows. initListeners builds it in init, before
     * onCreateViewHolder attaches it to any holder.
     */
    private var ocListener: View.OnClickListener? = null
    /**
     * When the list is non-empty and its first entry is not already null, position 0 holds a null
     * placeholder, so getItemCount includes it.
     */
    private var lstVideos: MutableList<Video?>
    private val colorLocal : Int
    private val colorYoutube : Int
    private val colorOoyala: Int

    /**
     * Holds the views found by id; each may be null if the inflated layout lacks that id, which is
     * why binding checks them.
     */
    class DiscoverHolder(v: View) : RecyclerView.ViewHolder(v) {
        val container: ViewGroup
        val imgThumb: ImageView?
        val txtTitle: TextView?
        val txtSummary: TextView?
        val txtMediaType : TextView?

        init {
            container = v as ViewGroup
            imgThumb = container.findViewById(R.id.img_thumb_discover)
            txtTitle = container.findViewById(R.id.txt_title_discover)
            txtSummary = container.findViewById(R.id.txt_summary_discover)
            txtMediaType = container.findViewById(R.id.txt_media_type)
        }
    }

    init {
        // A null list becomes an empty one, while a non-null list is used as given, so the
        // caller's own list gets the placeholder inserted. Example: [A, B] becomes [null, A, B],
        // and getItemCount returns 3.
        this.lstVideos = lstVideos ?: ArrayList()
        // Añade el elemento AIR en el primer lugar
        if (!Utilities.isNullorEmptyList(this.lstVideos) && this.lstVideos[0] != null)
            this.lstVideos.add(0, null)

        initListeners()
        // The badge colors are parsed once here and chosen per provider code in onBindViewHolder.
        colorLocal = Color.parseColor("#0277BD")
        colorYoutube = Color.parseColor("#C62828")
        colorOoyala = Color.parseColor("#558B2F")
    }

    private fun initListeners() : Unit {
        ocListener = View.OnClickListener { v ->
            val tag : Any? = v.tag
            // The tag is the position set in onBindViewHolder; the size check keeps a position
            // from an earlier, longer list from indexing past the end.
            val index : Int = tag as Int
            if (videoListener != null && lstVideos.size > index)
                videoListener.OnVideoClick(lstVideos[index])
        }
    }

    /**
     * Null text keeps the previous text and color 0 keeps the current background, which is why the
     * title and summary calls pass 0.
     */
    private fun setText(textview: TextView?, text: String?, color: Int) {
        if (textview != null) {
            if (text != null)
                textview.text = text

            if (color != 0)
                textview.setBackgroundColor(color)
        }
    }

    override fun getItemCount(): Int {
        return lstVideos.size
    }

    override fun getItemViewType(position: Int): Int {
        // Null entries, normally only the placeholder at 0, get the AIR layout.
        return if (lstVideos[position] == null) AIR else THIN
    }

    /**
     * Applies the same placeholder rule as init, then redraws every row, since no per-item change
     * is computed.
     */
    fun swapData(lstVideos: MutableList<Video?>?) {
        this.lstVideos = lstVideos ?: ArrayList()
        // Añade el elemento AIR en el primer lugar
        if (!Utilities.isNullorEmptyList(this.lstVideos) && this.lstVideos[0] != null)
            this.lstVideos.add(0, null)

        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: DiscoverAdapter.DiscoverHolder, position: Int) {
        val video: Video? = lstVideos[position]
        if (video != null) {
            val tipoMedio: String
            val colorMedio: Int
            // Maps the provider code to a label and color: 0 is MP4, 1 and 3 are YouTube, 2 is
            // Ooyala, and any other code gives an empty label with color 0, so setText leaves the
            // background unchanged.
            when(video.tipoVideo){
                0 ->{
                    tipoMedio = "MP4"
                    colorMedio = colorLocal
                }
                1 ->{
                    tipoMedio = "YouTube"
                    colorMedio = colorYoutube
                }
                2 ->{
                    tipoMedio = "Ooyala"
                    colorMedio = colorOoyala
                }
                3 ->{
                    tipoMedio = "YouTube"
                    colorMedio = colorYoutube
                }
                else ->{
                    tipoMedio = ""
                    colorMedio = 0
                }
            }

            setText(holder.txtTitle, video.titulo, 0)
            setText(holder.txtSummary, video.resumen, 0)
            setText(holder.txtMediaType, tipoMedio, colorMedio)
            holder.txtMediaType?.setVisibility(View.GONE)

            if(holder.imgThumb != null) {
                // An empty URL clears the image, so a recycled row does not keep the previous
                // thumbnail.
                if (!TextUtils.isEmpty(video.urlImagen))
                    Picasso.get().load(video.urlImagen).fit().into(holder.imgThumb)
                else
                    holder.imgThumb.setImageDrawable(null)
            }
        }

        // The tag is set on every row, including AIR, but only thin rows carry the click listener
        // that reads it.
        holder.container.tag = position
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DiscoverHolder {
        val holder: DiscoverHolder
        when (viewType) {
            AIR ->{
                val vg: View = inflater.inflate(R.layout.item_discover_air, parent, false)
                holder= DiscoverHolder(vg)
            }
            else ->{
                val vg: View = inflater.inflate(R.layout.item_discover_thin, parent, false)
                holder= DiscoverHolder(vg)
                holder.container.setOnClickListener(ocListener)
            }
        }

        return holder
    }

    /**
     * Receives the Video found at the tapped position at click time.
     */
    interface VideoListener {
        fun OnVideoClick(video: Video?)
    }

    companion object {
        private const val SHOW_VIDEO_TYPE_TAG : Boolean = false
        private const val AIR: Int = 0
        private const val THIN: Int = 1
    }
}
