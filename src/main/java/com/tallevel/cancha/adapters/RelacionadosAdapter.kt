/*
 * Shows a list of related articles in a RecyclerView, with an optional header item ("pleca") after
 * them, and reports taps to the given listener. The constructor copies the articles and may append
 * a null entry. getItemViewType maps that null entry to the pleca type and every other entry to
 * the single mViewType. onCreateViewHolder inflates a layout for that type, and onBindViewHolder
 * fills it through bindPleca, bindNota or bindOpinion. Each bound row stores its position in its
 * container's tag, which the shared click listener reads back.
 */
package com.tallevel.cancha.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.tallevel.cancha.R
import com.tallevel.cancha.objects.ArticuloBase
import com.tallevel.cancha.objects.ArticuloRel
import com.tallevel.grdroid.utilerias.BlurTransformation
import com.tallevel.cancha.utils.Utils
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.utilerias.Utilities
import com.squareup.picasso.Picasso

class RelacionadosAdapter(
    lstRel: List<ArticuloRel>,
    private val msize: Int,
    private val mViewType: Int,
    private val mPlecaTitle: String?,
    private val mPlecaUrlImg: String?,
    private val mShowPleca: Boolean,
    private val mOnItemClickListener: OnItemClickListener?
) : RecyclerView.Adapter<RelacionadosAdapter.ViewHolder>() {

    /**
     * Mutable copy so init can append the null pleca entry without touching the caller's list; its
     * size is therefore lstRel.size or lstRel.size + 1.
     */
    private val mLstRel: MutableList<ArticuloRel?> = ArrayList(lstRel)
    /**
     * One listener shared by all rows, since the position comes from the view tag set at bind
     * time. The listener receives a fresh copy of the original lstRel, which has no pleca entry,
     * and idPortada is always 0.
     */
    private val ocListener: View.OnClickListener =
        View.OnClickListener { v ->
            val tag = v.tag
            val posicion = tag as Int
            if (null != mOnItemClickListener) {
                val listS: MutableList<ArticuloRel> = ArrayList(lstRel)
                mOnItemClickListener.onItemClick(v.context, listS, posicion, 0)
            }
        }
    /**
     * Image height in pixels, half of msize; e.g. msize 400 gives 200.
     */
    private val imgHeight: Int

    interface OnItemClickListener {
        fun onItemClick(ctx: Context?, lstArticulos: List<ArticuloBase>, pos: Int, idPortada: Int)
    }

    /**
     * Every view is nullable because the three layouts hold different ids; findViewById gives null
     * for ids a layout lacks. Storing viewType lets onBindViewHolder choose the binder without
     * recomputing it.
     */
    class ViewHolder(v: View, viewType: Int) : RecyclerView.ViewHolder(v) {
        val container: ViewGroup?
        val txtTitle: TextView?
        val txtResumen: TextView?
        val txtCategoria: TextView?
        val txtHour: TextView?
        val txtItemComentarios: TextView?
        val imgRel: ImageView?
        val imgComentarios: ImageView?
        val viewType: Int

        init {
            container = v.findViewById<View>(R.id.container_relacionado) as ViewGroup?
            txtTitle = v.findViewById<View>(R.id.txt_title_relacionado) as TextView?
            txtResumen = v.findViewById<View>(R.id.txt_resumen_relacionado) as TextView?
            txtCategoria = v.findViewById<View>(R.id.txt_item_category) as TextView?
            txtHour = v.findViewById<View>(R.id.txt_item_hour) as TextView?
            txtItemComentarios = v.findViewById<View>(R.id.txt_item_comments) as TextView?
            imgRel = v.findViewById<View>(R.id.img_relacionado) as ImageView?
            imgComentarios = v.findViewById<View>(R.id.img_comentarios) as ImageView?
            this.viewType = viewType
        }
    }

    override fun getItemCount(): Int {
        return if (null != mLstRel) mLstRel.size else 0
    }

    /**
     * Only a null entry gives VT_PLECA; every other row uses the one type passed to the
     * constructor.
     */
    override fun getItemViewType(position: Int): Int {
        val noticia = if (null != mLstRel) mLstRel[position] else null
        return if (null == noticia) VT_PLECA else mViewType
    }

    /**
     * A view type other than the three constants binds nothing.
     */
    override fun onBindViewHolder(vh: ViewHolder, position: Int) {
        when (vh.viewType) {
            VT_PLECA -> {
                bindPleca(vh, position)
            }
            VT_NOTA -> {
                bindNota(vh, position)
            }
            VT_OPINION -> {
                bindOpinion(vh, position)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        var v: View
        val context = parent.context
        val inflater = LayoutInflater.from(context)
        when (viewType) {
            VT_PLECA -> {
                v = inflater.inflate(R.layout.item_relacionado_pleca, parent, false)
            }
            VT_NOTA -> {
                v = inflater.inflate(R.layout.item_relacionado, parent, false)
            }
            VT_OPINION -> {
                v = inflater.inflate(R.layout.item_relacionado_opinion, parent, false)
            }
            else -> {
                v = inflater.inflate(R.layout.item_relacionado, parent, false)
            }
        }
        return ViewHolder(v, viewType)
    }

    /**
     * Uses only the constructor's pleca title and image, not any list entry. The blurred image is
     * loaded only when Utilities.isNotLollipop is true; otherwise only a log line is written.
     */
    private fun bindPleca(vh: ViewHolder, pos: Int) {
        if (mShowPleca) {
            vh.container?.tag = pos
            vh.container?.setOnClickListener(ocListener)
            vh.txtCategoria?.text = mPlecaTitle
            if (!Utilities.isNullorEmpty(mPlecaUrlImg)) {
                if (Utilities.isNotLollipop) {
                    Picasso.get().load(mPlecaUrlImg).fit().centerCrop().transform(
                        BlurTransformation(vh.imgRel?.context)
                    ).into(
                        vh.imgRel
                    )
                } else {
                    Log.i("RelacionadosAdapter", "NO hace uso de BlurTransformation")
                }
            }
        } else {
            vh.container?.visibility = View.GONE
        }
    }

    private fun bindNota(vh: ViewHolder, pos: Int) {
        val relacion = if (null != mLstRel) mLstRel[pos] else null
        // The card is msize wide and 18 dp shorter than msize, e.g. msize 400 minus dpToPx(18).
        vh.container
            ?.let {
                (it.layoutParams)?.let { lp ->
                    `lp`.height =
                        msize - Utils.dpToPx(18.toDouble(), vh.container?.context)
                }
            }
        vh.container
            ?.let {
                (it.layoutParams)?.let { lp -> `lp`.width = msize }
            }
        vh.container?.tag = pos
        vh.container?.setOnClickListener(ocListener)
        vh.txtTitle?.text = relacion?.titulo
        vh.txtResumen?.text = relacion?.resumen
        vh.txtHour?.text = relacion?.horaPub
        vh.txtCategoria?.text = relacion?.categoria
        // Requests an image sized to the card, msize by imgHeight, through
        // Utils.getTransformedURL.
        val url = Utils.getTransformedURL(
            vh.container?.context,
            relacion?.imagenUrl,
            relacion?.it,
            msize,
            imgHeight
        )
        vh.imgRel?.layoutParams?.let { lp -> `lp`.height = imgHeight }
        // Resets the recycled ImageView first so it never shows the previous row's picture while
        // loading or when url is empty.
        vh.imgRel?.setImageResource(R.drawable.dummy)
        if (!Utilities.isNullorEmpty(url)) {
            Picasso.get().load(url).placeholder(R.drawable.dummy).into(vh.imgRel)
        }
        // Both branches set visibility because the holder may be recycled from a row whose state
        // was different.
        if (!Utilities.isNullorEmpty(if (null != relacion) relacion.totalComentarios else null)) {
            vh.imgComentarios?.visibility = View.VISIBLE
            vh.txtItemComentarios?.visibility = View.VISIBLE
            vh.txtItemComentarios?.text = relacion!!.totalComentarios
        } else {
            vh.imgComentarios?.visibility = View.GONE
            vh.txtItemComentarios?.visibility = View.GONE
        }
    }

    /**
     * Opinion rows set only title, summary and hour; the other views are left as inflated.
     */
    private fun bindOpinion(vh: ViewHolder, pos: Int) {
        val relacion = if (null != mLstRel) mLstRel[pos] else null
        vh.container?.tag = pos
        vh.container?.setOnClickListener(ocListener)
        vh.txtTitle?.text = relacion?.titulo
        vh.txtResumen?.text = relacion?.resumen
        vh.txtHour?.text = relacion?.horaPub
    }

    companion object {
        private const val ASPECT_IMAGE = 1.0 / 2.0
        private const val VT_PLECA = 0
        const val VT_NOTA = 1
        const val VT_OPINION = 2
    }

    /**
     * The pleca entry is added only when a title exists, so it always lands at the last position,
     * lstRel.size.
     */
    init {
        // A null entry is shown as the pleca item
        if (mShowPleca && null != mPlecaTitle) {
            mLstRel.add(null)
        }
        imgHeight = (ASPECT_IMAGE * msize).toInt()
    }
}
