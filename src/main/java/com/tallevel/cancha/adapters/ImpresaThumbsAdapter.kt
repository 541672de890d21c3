/*
 * Shows a grid of print page thumbnails in a RecyclerView and reports taps by adapter position.
 * The init sizes each cell from the screen width, padding and column counts, then download gives
 * every item a transformed thumbnail URL and may start an ImageDownloader. Binding loads each
 * item's thumbUrl with Picasso, or a placeholder drawable when it is empty, and stores the
 * position in the ImageView tag for the click listener.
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
import com.tallevel.cancha.fragments.ImpresaSeccionFragment
import com.tallevel.cancha.objects.ImpresaFoto
import com.tallevel.cancha.objects.ImpresaPagina
import com.tallevel.cancha.utils.Utils
import com.tallevel.grdroid.imagenes.ImageDownloader
import com.tallevel.grdroid.imagenes.Thumbnail
import com.tallevel.grdroid.utilerias.Screen
import com.tallevel.grdroid.utilerias.Utilities
import com.squareup.picasso.Picasso

class ImpresaThumbsAdapter(
    inflater: LayoutInflater,
    fotos: List<ImpresaFoto>?,
    onThumbClickListener: OnThumbClickListener?,
    aspect: Float,
    minCols: Int,
    actualCols: Int
) : RecyclerView.Adapter<ImpresaThumbsAdapter.ViewHolder>() {
    private val inflater: LayoutInflater
    private val data: List<ImpresaFoto>
    private val total: Int
    private val width: Int
    private val height: Int
    private val cListener: View.OnClickListener
    private val mOnThumbClickListener: OnThumbClickListener?
    override fun getItemCount(): Int {
        return total
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val thumb = data[position] as ImpresaPagina
        if (!Utilities.isNullorEmpty(thumb.thumbUrl)) Picasso.get().load(thumb.thumbUrl).fit()
            .into(holder.thumb) else Picasso.get().load(R.drawable.dummy).fit().into(holder.thumb)
        // The progress bar is hidden on every bind; nothing in this adapter shows it again.
        holder.pbr?.visibility = View.GONE
        holder.page?.text = (thumb?.pie)
        // cListener reads this tag back to know which position was tapped.
        holder.thumb?.tag = position
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val row = inflater.inflate(R.layout.item_ei_thumbnail, parent, false)
        val viewHolder = ViewHolder(row)
        viewHolder.thumb?.layoutParams?.width = width
        // A zero or negative height leaves the layout's own height in place.
        if (height > 0) viewHolder.thumb?.layoutParams?.height = height
        viewHolder.thumb?.setOnClickListener(cListener)
        return viewHolder
    }

    override fun onViewRecycled(holder: ViewHolder) {
        // Clears the old image so a recycled view does not show a previous page while the next
        // load runs.
        holder.thumb?.setImageBitmap(null)
        super.onViewRecycled(holder)
    }

    /**
     * The URLs are sized for minCols columns, which makes them wider than the actual cells
     * whenever minCols is below actualCols.
     */
    private fun download(width: Int) {
        val context = inflater.context
        for (thumb in data) {
            thumb.thumbnailUrl = if (Utilities.isNullorEmpty(thumb.url)) null else Utils.getTransformedURL(
                context,
                thumb.url,
                null,
                width,
                0,
                null
            )
        }
        // The downloader starts only when the last item has no bytes yet; an empty list or an
        // already filled last item skips it.
        if (data.isNotEmpty() && data[data.size - 1].thumbnailBytes == null) {
            ImageDownloader(
                context,
                data.toTypedArray<Thumbnail>(),
                this,
            ).start()
        }
    }

    class ViewHolder(v: View) : RecyclerView.ViewHolder(
        v
    ) {
        val thumb: ImageView?
        val pbr: ProgressBar?
        val page: TextView?

        init {
            thumb = v.findViewById(R.id.ImpresaThumb_img_thumbnail)
            pbr = v.findViewById(R.id.ImpresaThumb_pbr_thumbnail)
            page = v.findViewById(R.id.ImpresaThumb_txt_page)
        }
    }

    interface OnThumbClickListener {
        fun onThumbClick(pos: Int)
    }

    init {
        this.inflater = inflater
        data = fotos ?: ArrayList()
        total = data.size
        mOnThumbClickListener = onThumbClickListener
        val padding = inflater.context.resources.getDimensionPixelOffset(R.dimen.impresa_thumbs_padding)
        // Example: a 1080-pixel screen, padding 8 and 3 columns leaves 1080 - 8*2*4 = 1016, giving
        // width 338 and, with aspect 0.75, height 338 / 0.75 truncated to 450.
        val available = Screen.getWidth(inflater.context) - padding * 2 * (actualCols + 1)
        width = available / actualCols
        height = (width * (1 / aspect)).toInt()
        download(available / minCols)
        cListener = View.OnClickListener { view ->
            ImpresaSeccionFragment.setPosition((view.tag as Int))
            if (mOnThumbClickListener != null) mOnThumbClickListener.onThumbClick((view.tag as Int))
        }
    }
}
