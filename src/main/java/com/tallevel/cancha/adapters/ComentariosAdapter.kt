/*
 * Displays a list of comments in a RecyclerView, showing each row's user name and text with
 * surrounding whitespace removed, at the font size stored in preferences. Each row has four
 * clickable views that all share one click listener. Every view's tag holds the row position set
 * at bind time, and the listener reads it to find the comment. Report views open
 * ReportarComentarioActivity with the comment attached, while share views go to an optional
 * listener set through setComentariosAdapterListener.
 */
package com.tallevel.cancha.adapters

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageButton
import androidx.recyclerview.widget.RecyclerView

import com.tallevel.cancha.R
import com.tallevel.cancha.activities.ReportarComentarioActivity
import com.tallevel.cancha.objects.Comentario
import com.tallevel.cancha.utils.Prefs

class ComentariosAdapter(
    private val inflater: LayoutInflater,
    comentarios: List<Comentario>?,
    val idElemento: Int = 0
) : RecyclerView.Adapter<ComentariosAdapter.ViewHolder>() {

    /**
     * Works on its own copy, so later changes to the caller's list are not seen until refreshData
     * is called; a null list gives an empty adapter.
     */
    private var listComentarios: MutableList<Comentario> =
        if (comentarios != null) ArrayList(comentarios) else ArrayList()

    /**
     * Read once at construction, so a later change to the preference only applies to a new
     * adapter.
     */
    private val fontSize: Float = Prefs.getFontSize(inflater.context)

    /**
     * The tag is cast to Int, so it must have been set by onBindViewHolder before any click; every
     * view id other than the two report ids falls to the share branch.
     */
    private val cListener: View.OnClickListener = View.OnClickListener { v ->
        val position = v.tag as Int
        when (v.id) {
            R.id.btnReportaComentario, R.id.tvReportarComentario -> reportaComentario(v.context, listComentarios[position])
            else -> {
                // Share clicks are ignored when no listener is registered or when the position is
                // no longer inside the current list.
                listener?.let {
                    if (position < listComentarios.size) {
                        it.onComentarioCompartir(listComentarios[position])
                    }
                }
            }
        }
    }
    private var listener: ComentariosAdapterListener? = null


    interface ComentariosAdapterListener {
        fun onComentarioCompartir(comentario: Comentario)
    }

    /**
     * Accion a ejecutar para reportar comentario
     */
    private fun reportaComentario(context: Context, comentario: Comentario) {
        val b = Bundle()
        // The receiving screen gets the comment as a serializable extra under the key
        // "comentario".
        b.putSerializable("comentario", comentario)
        context.startActivity(Intent(context, ReportarComentarioActivity::class.java).putExtras(b))
    }

    /**
     * Funcion que limpia el comentario
     * @param mString: Texto del comentario
     * @return String: Texto del comentario limpio
     */
    private fun trim(mString: String?): String {
        // Advances startIndex to the first character above ' ', then moves endIndex back to the
        // last one; control characters count as whitespace, so "  hola \n" gives startIndex 2 and
        // endIndex 5, producing "hola".
        mString?.let {  string ->
            var startIndex = 0
            var endIndex = string.length - 1
            var startFound = false

            // For an empty or all-whitespace string the loop ends with startIndex past endIndex,
            // so the substring is empty.
            while (startIndex <= endIndex) {
                val index = if (!startFound)
                    startIndex
                else
                    endIndex

                val nonWhiteSpace = string[index] > ' '

                if (!startFound) {
                    if (nonWhiteSpace) {
                        startFound = true
                    } else {
                        startIndex += 1
                    }
                } else {
                    if (nonWhiteSpace) {
                        break
                    }
                    endIndex -= 1
                }
            }

            // The regex matches two consecutive newline characters and removes them, so "a\n\nb"
            // becomes "ab".
            return string.subSequence(startIndex, endIndex + 1).toString().replace("\\n\\n".toRegex(), "")
        }
        return ""
    }

    override fun getItemCount(): Int {
        return listComentarios.size
    }

    fun refreshData(comentarios: List<Comentario>) {
        listComentarios = ArrayList(comentarios)
        // Rebinding every row also resets the position tags the click listener depends on.
        notifyDataSetChanged()
    }

    fun setComentariosAdapterListener(listener: ComentariosAdapterListener) {
        this.listener = listener
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val comentario = listComentarios[position]
        holder.tvComentarioTexto.text = trim(comentario.comentario)
        holder.tvComentarioUsuario.text = trim(comentario.nombre)
        // Tags are updated on every bind because holders are recycled for other positions, while
        // listeners are attached only once in onCreateViewHolder.
        holder.tvComentarioCompartir.tag = position
        holder.btnComentarioCompartir.tag = position
        holder.tvReportarComentario.tag = position
        holder.btnReportaComentario.tag = position
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = inflater.inflate(R.layout.item_comentario, parent, false)
        val vh = ViewHolder(v)

        vh.tvComentarioTexto.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize)
        vh.tvComentarioUsuario.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize)
        vh.tvComentarioCompartir.setOnClickListener(cListener)
        vh.btnComentarioCompartir.setOnClickListener(cListener)
        vh.tvReportarComentario.setOnClickListener(cListener)
        vh.btnReportaComentario.setOnClickListener(cListener)

        return vh
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvComentarioUsuario: TextView = itemView.findViewById(R.id.tvComentariosUsuario)
        val tvComentarioTexto: TextView = itemView.findViewById(R.id.tvComentarioTexto)
        val tvReportarComentario: TextView = itemView.findViewById(R.id.tvReportarComentario)
        val tvComentarioCompartir: TextView = itemView.findViewById(R.id.tvComentarioCompartir)
        val btnComentarioCompartir: AppCompatImageButton = itemView.findViewById(R.id.btnComentarioCompartir)
        val btnReportaComentario: AppCompatImageButton = itemView.findViewById(R.id.btnReportaComentario)
    }
}
