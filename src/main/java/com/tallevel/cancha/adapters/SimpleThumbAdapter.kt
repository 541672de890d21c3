/*
 * Shows a strip of media thumbnails and marks one selected item with a tinted veil. A click reads
 * the position stored in the container's tag, moves the selection and then reports the position to
 * the ThumbListener. Selection changes are redrawn as partial rebinds carrying the ONLY_SELECT
 * payload, so only the veil colour changes and images are not reloaded. Every thumbnail gets the
 * constructor height, and its width is either the constructor width or wrap-content, depending on
 * hasFixedWidth.
 */
package com.tallevel.cancha.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.tallevel.cancha.R
import com.tallevel.cancha.objects.MediaElement
import com.tallevel.grdroid.utilerias.Utilities
import com.squareup.picasso.Picasso

/**
 * A null fotos list is treated as empty by getItemCount.
 */
class SimpleThumbAdapter(private val fotos: List<MediaElement>?, 
                         private val mImgWidth: Int, private val mImgHeight: Int, 
                         private val mListener: ThumbListener?, 
                         ctx: Context, private val hasFixedWidth: Boolean) : RecyclerView.Adapter<SimpleThumbAdapter.ViewHolder>() {
    private val colorAccentTranslucent: Int
    private val translucent: Int
    private val inflater: LayoutInflater
    /**
     * Starts at 0, so the first thumbnail is drawn as selected before any click.
     */
    private var selectedPosition = 0
    private val ocListener = View.OnClickListener { view ->
        val position = view.tag as Int
        setItemSelected(view.tag as Int)
        mListener?.onTumbClick(position)
    }

    override fun getItemCount(): Int {
        return fotos?.size ?: 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = inflater.inflate(R.layout.item_simple_thumb, parent, false)
        val vh = ViewHolder(v)
        // Both sizes are set on the same LayoutParams object when the holder is created, before it
        // is first laid out.
        var lp = vh.container?.layoutParams
        lp?.height = mImgHeight
        lp = vh.container?.layoutParams
        lp?.width = if (hasFixedWidth) mImgWidth else ViewGroup.LayoutParams.WRAP_CONTENT
        vh.container?.setOnClickListener(ocListener)
        return vh
    }

    override fun onBindViewHolder(vh: ViewHolder, position: Int) {
        val sel = selectedPosition
        val mediaElement = fotos?.get(position)

        // Guarda index para ubicarlo cuando reciba el click
        vh.container?.tag = position

        // Agrega o remueve el veil de selección
        vh.veil?.setBackgroundColor(if (position == sel) colorAccentTranslucent else translucent)
        val imgSrc = mediaElement?.imageUrl
        // Only elements with mediaType 2 show the play icon overlay.
        vh.ivIconPlay?.visibility = if (mediaElement?.mediaType == 2) View.VISIBLE else View.GONE
        // A missing URL loads the placeholder drawable instead.
        if (Utilities.isNullorEmpty(imgSrc)) {
            Picasso.get().load(R.drawable.dummy).into(vh.imgThumb)
        } else {
            vh.imgThumb?.scaleType = ImageView.ScaleType.FIT_CENTER

            //validará el ancho, si es fixed width agrega el ancho fijo, sino calcula el width de la imagen, para que no la deforme
            if (hasFixedWidth)
                // Only the fixed dimension is passed, and 0 is given for the other one.
                Utilities.loadImage(vh.imgThumb, imgSrc, mediaElement?.it, mImgWidth, 0, false)
            else {
                Utilities.loadImage(vh.imgThumb, imgSrc, mediaElement?.it, 0, mImgHeight, false)
            }
        }
    }

    override fun onBindViewHolder(vh: ViewHolder, position: Int, payloads: List<Any>) {
        // Only the first payload is checked; any other payload list falls through to a full bind.
        if (!Utilities.isNullorEmptyList(payloads) && payloads[0] == ONLY_SELECT) {

            // Solo agrega o remueve el veil de selección
            vh.veil?.setBackgroundColor(if (position == selectedPosition) colorAccentTranslucent else translucent)
        } else {
            // The base implementation forwards to the two-argument onBindViewHolder, which reloads
            // the image.
            super.onBindViewHolder(vh, position, payloads)
        }
    }

    /**
     * Example: with 0 selected, a click on 3 queues ONLY_SELECT rebinds for 3 and 0, then stores
     * 3. The rebinds run in a later layout pass and read the new value, so 3 gets the accent veil
     * and 0 becomes transparent.
     */
    fun setItemSelected(position: Int) {
        // Deselecciona el elemento anterior y selecciona el actual
        notifyItemChanged(position, ONLY_SELECT)
        val ant = selectedPosition
        if (ant >= 0) notifyItemChanged(ant, ONLY_SELECT)

        // Actualiza posición seleccionada
        selectedPosition = position
    }

    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val container: ViewGroup?
        val imgThumb: ImageView?
        val ivIconPlay: ImageView?
        val veil: View?

        init {
            container = v.findViewById(R.id.container_thumb)
            imgThumb = v.findViewById(R.id.img_thumb)
            ivIconPlay = v.findViewById(R.id.ivIconPlay)
            veil = v.findViewById(R.id.veil)
        }
    }

    interface ThumbListener {
        fun onTumbClick(position: Int)
    }

    companion object {
        private const val ONLY_SELECT = "onlySelect"
    }

    /**
     * Both colours are resolved once from ctx and reused for every bind.
     */
    init {
        colorAccentTranslucent = ContextCompat.getColor(ctx, R.color.translucent_white_prime_selected)
        translucent = ContextCompat.getColor(ctx, R.color.transparent)
        inflater = LayoutInflater.from(ctx)
    }
}
