/*
 * Shows saved articles as fixed-height cards, each with a title, an image and an optional media
 * icon, and can switch into a remove mode that shows a checkbox on every card. Selection lives in
 * a boolean array indexed by adapter position. Binding copies the array into the checkbox, and the
 * checkbox listener writes changes back, using the position stored in the view tag. A card click
 * either flips its checkbox in remove mode or sends a stat and opens the article. Callers switch
 * modes with updateMode and read or restore the selection with getChecks and setChecks.
 */
package com.tallevel.cancha.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat

import com.tallevel.cancha.R
import com.tallevel.cancha.objects.ArticuloBase
import com.tallevel.cancha.utils.Utils
import com.tallevel.grdroid.infostats.InfoStats3
import com.tallevel.grdroid.storage.AppStorage
import com.tallevel.grdroid.utilerias.Screen
import com.tallevel.grdroid.utilerias.Utilities
import com.squareup.picasso.Picasso

import java.io.File

class MiCarpetaAdapter(
    context: Context?,
    lstArticulos: List<ArticuloBase>,
    cols: Int
) : RecyclerView.Adapter<MiCarpetaAdapter.ViewHolder>(), View.OnClickListener {

    companion object {
        const val TAG = "MiCarpetaAdapter"
        private const val ITEM_ASPECT = 0.8
    }

    /**
     * Copied so the item count stays the same as the length of the checks array.
     */
    private val lstArticulos: List<ArticuloBase> = ArrayList(lstArticulos)
    private var removeMode = false
    /**
     * One flag per item, all false at first.
     */
    private var checks: BooleanArray = BooleanArray(lstArticulos.size)
    private val chkListener = CompoundButton.OnCheckedChangeListener { buttonView, isChecked ->
        checks[buttonView.tag as Int] = isChecked
    }

    /**
     * For example, a screen width of 1080 with 3 columns gives 360 * 0.8 = 288 px per card; the
     * context must not be null.
     */
    private val itemHeight: Int = (Screen.getWidth(context!!) / cols * ITEM_ASPECT).toInt()

    private fun loadImage(iv: ImageView?, url: String?, itemTag: String?) {
        if (!Utilities.isNullorEmpty(url) && iv != null) {
            // Use the locally saved copy when the article was stored offline
            val path = AppStorage.getExternalStoragePath(iv.context) + "favfiles/"
            // The saved file is named by the hash of its URL, so the same URL finds the same copy.
            val name = Utilities.md5(url!!)
            val f = File(path, name)
            if (f.exists()) {
                Picasso.get().load(f).placeholder(R.drawable.dummy).into(iv)
            } else {
                // Asks for a two-column width with a height of 0.8 of it, for example 540 by 432.
                val size = Utils.getDownloadImageWidth(2, iv.context)
                val imageUrl = Utils.getTransformedURL(
                    iv.context,
                    url,
                    itemTag,
                    size,
                    (size * 0.8f).toInt()
                )
                Picasso.get().load(imageUrl).placeholder(R.drawable.dummy).into(iv)
            }
        } else iv?.setImageResource(R.drawable.dummy)
    }

    override fun getItemCount(): Int =
        if (Utilities.isNullorEmptyList(lstArticulos)) 0 else lstArticulos.size

    override fun getItemViewType(position: Int): Int = 0

    override fun onClick(v: View) {
        // The position was put in the card tag during binding.
        val i = v.tag as Int
        if (removeMode) {
            val btn: CheckBox = v.findViewById(R.id.btnEliminar)
            // Changing the checkbox fires chkListener, which updates checks for this position.
            btn.isChecked = !btn.isChecked
        } else {
            val a: ArticuloBase = lstArticulos[i]
            val sid = a.is3idfp
            // The stat is sent only for articles that have this id; opening happens either way.
            if (!Utilities.isNullorEmpty(sid)) {
                InfoStats3.overrideReferrer(Utils.getModulo(v.context, "MiCarpeta"))
                InfoStats3.sendInfoStat(
                    v.context,
                    Utils.getModulo(v.context, "MiCarpeta")!!,
                    sid,
                    a.is3fechapub,
                    a.isLibre,
                    null
                )
            }
            Utils.open(v.context, lstArticulos[i], lstArticulos, -1)
        }
    }

    fun getChecks(): BooleanArray = checks

    fun setChecks(checks: BooleanArray?) {
        // A missing array, or one whose length does not match, is replaced by all false so that
        // binding cannot index out of range.
        this.checks =
            if (checks == null || checks.size != lstArticulos.size) BooleanArray(lstArticulos.size) else checks
    }

    fun updateMode(showCheckBox: Boolean) {
        removeMode = showCheckBox
        // Rebinds every card so that the checkbox visibility follows the new mode.
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(vh: ViewHolder, position: Int) {
        val a = lstArticulos[position]
        vh.tvTituloArticulo?.text = a.titulo
        loadImage(vh.imageArticulo, a.imagenUrl, a.it)
        val img: Int = a.mediaIcon
        vh.imgMedia?.setImageDrawable(
            when {
                img != 0 -> VectorDrawableCompat.create(vh.imgMedia.resources, img, null)
                else -> null
            }
        )
        vh.imgMedia?.visibility = if (img != 0) View.VISIBLE else View.GONE
        // The card tag carries the position that onClick reads.
        vh.cvContainer?.tag = position

        vh.btnEliminar?.visibility = if (removeMode) View.VISIBLE else View.GONE
        // The listener is removed before the state is restored, so a recycled view does not write
        // its old state into checks.
        vh.btnEliminar?.setOnCheckedChangeListener(null)
        vh.btnEliminar?.isChecked = checks[position]
        vh.btnEliminar?.setOnCheckedChangeListener(chkListener)
        vh.btnEliminar?.tag = position

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(
            R.layout.item_mi_carpeta,
            parent,
            false
        )
        val vh = ViewHolder(v)
        // The height is set once per view holder, and recycled views keep it.
        vh.cvContainer?.layoutParams?.height = itemHeight
        return vh

    }

    inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val cvContainer: CardView? = v.findViewById(R.id.cvContainer)
        val imageArticulo: ImageView? = v.findViewById(R.id.ivFotoMiCarpeta)
        val imgMedia: ImageView? = v.findViewById(R.id.img_media)
        val tvTituloArticulo: TextView? = v.findViewById(R.id.tvTituloMiCarpeta)
        val btnEliminar: CheckBox? = v.findViewById(R.id.btnEliminar)
        init {
            // Card clicks go to the adapter's onClick.
            cvContainer?.setOnClickListener(this@MiCarpetaAdapter)
        }
    }
}
