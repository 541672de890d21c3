/*
 * Binds a player's profile into a list. Row 0 is a header, inflated from its own layout, that
 * shows personal data, the team name and the logo; each later row shows one entry of the player's
 * statistics as a name and a figure. Tapping a stat row reads its name, maps it through TAGS to a
 * numeric option and builds a detail URL from the configured base plus the player and team ids. It
 * then opens FichaJugadorDetailFragment through MainActivity. setTeamName must be called before
 * the header is bound, because the logo lookup needs a non-null team name.
 */
package com.tallevel.cancha.adapters

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.tallevel.cancha.MainActivity
import com.tallevel.cancha.R
import com.tallevel.cancha.fragments.FichaJugadorDetailFragment
import com.tallevel.cancha.objects.EstadisticaJugador
import com.tallevel.cancha.objects.FichaJugador
import com.tallevel.cancha.utils.Utils
import com.tallevel.grdroid.utilerias.Utilities

class FichaJugadorAdapter(context: Context, jugador: FichaJugador) : BaseAdapter() {
    /**
     * Statistics captured once in init; when null the list shows only the header row.
     */
    private val est: Array<EstadisticaJugador>?
    private val count: Int
    private val idJugador: String
    private val idJEquipo: String
    private val jName: String
    private val jPos: String
    private val imgUrl: String
    private val ctx: Context
    /**
     * Replaceable through setJugador, but only the header row reads it; est, count and the ids
     * keep the values taken from the constructor's player.
     */
    private var jugador: FichaJugador
    private var teamName: String? = null
    /**
     * Name of the last tapped stat, set in execute just before it is bundled into the detail
     * fragment.
     */
    private var tipo: String? = null
    fun setJugador(jugador: FichaJugador) {
        this.jugador = jugador
    }

    fun setTeamName(teamName: String?) {
        this.teamName = teamName
    }

    // Index of the stat name in TAGS (case-insensitive), 0 when not found
    private fun findId(tag: String?): Int {
        var Id = 0
        // Matches whole names only: "Goles Recibidos" gives 8 and "Goles" gives 9, while a null or
        // unknown tag falls back to 0, the empty entry.
        for (i in TAGS.indices) {
            if (tag != null && tag.equals(TAGS[i], ignoreCase = true)) {
                Id = i
                break
            }
        }
        return Id
    }

    private fun showJugadorDetail(url: String, Opcion: Int) {
        // Bundles the header fields, the tapped stat name, the URL and the team name as key/value
        // strings, plus the option number under "opcion", then shows the fragment under the
        // "homeTertiaryDetail" tag.
        val fragment = Utils.bundleInt(
            Utils.bundleString(
                FichaJugadorDetailFragment(), "jName", jName, "jPos", jPos, "imgUrl", imgUrl,
                "tipo", tipo, "url", url, "teamName", teamName
            ), "opcion", Opcion
        )
        MainActivity.setMainFragment(fragment, "homeTertiaryDetail")
    }

    /**
     * One shared listener for all clickable stat rows; execute works out which stat was tapped
     * from the row's own views.
     */
    private val listener = View.OnClickListener { v -> execute(v) }

    override fun getCount(): Int {
        return count
    }

    override fun getItem(index: Int): Any? {
        // Position 0 is the header, so stat rows are offset by one: index 3 returns est[2].
        return if (est == null || index == 0) null else est[index - 1]
    }

    override fun getItemId(index: Int): Long {
        return index.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        var view = convertView
        // Reinflates when nothing can be recycled, when the recycled view is a header (it holds
        // the name field) or when binding position 0, so header and stat layouts are never mixed.
        if (view == null || view.findViewById<View?>(R.id.FichaJugador_txt_nombre) != null || position == 0) {
            var id = R.layout.listelement_fichajugador
            if (position == 0)
                id = R.layout.listelement_fichajugador_principal

            val vi = ctx as Activity
            view = vi.layoutInflater.inflate(id, parent, false)
        }
        if (position == 0) {
            val txtNombre = view!!.findViewById<TextView>(R.id.FichaJugador_txt_nombre)
            txtNombre.text = jugador.nom
            val txtPos = view.findViewById<TextView>(R.id.FichaJugador_txt_posicion)
            txtPos.text = jugador.pos
            val lblLF = view.findViewById<TextView>(R.id.FichaJugador_lbl_lugarFecha)
            lblLF.text = "Lugar y Fecha de Nacimiento:"
            val txLF = view.findViewById<TextView>(R.id.FichaJugador_txt_lugarFecha)
            txLF.text = jugador.fecha
            val lblEst = view.findViewById<TextView>(R.id.FichaJugador_lbl_estatura)
            lblEst.text = "Estatura: "
            val txtEst = view.findViewById<TextView>(R.id.FichaJugador_txt_estatura)
            txtEst.text = jugador.est
            val lblPeso = view.findViewById<TextView>(R.id.FichaJugador_lbl_peso)
            lblPeso.text = "Peso: "
            val txtPeso = view.findViewById<TextView>(R.id.FichaJugador_txt_peso)
            txtPeso.text = jugador.peso
            val lblTray = view.findViewById<TextView>(R.id.FichaJugador_lbl_trayectoria)
            lblTray.text = "Trayectoria: "
            val txtTray = view.findViewById<TextView>(R.id.FichaJugador_txt_trayectoria)
            txtTray.text = jugador.tray
            val lblStats = view.findViewById<TextView>(R.id.FichaJugador_lbl_estadistica)
            lblStats.text = "Estadísticas"
            val txtEq = view.findViewById<TextView>(R.id.FichaJugador_txt_nombreeq)
            txtEq.text = Utils.getTeamName(jugador.idequipo)
            if (jugador.img != null) {
                val imgJugador = view.findViewById<ImageView>(R.id.FichaJugador_img_jugador)
                Utilities.loadImage(imgJugador, jugador.img, "0", 0, 0, false)
            }
            val imgLogo = view.findViewById<ImageView>(R.id.FichaJugador_logo)
            // teamName must have been set through setTeamName before this row is bound; a null
            // value throws here.
            imgLogo.setImageDrawable(Utils.getIcon(teamName!!))
            // Clears any listener so the header never opens a detail screen.
            view.setOnClickListener(null)
        } else {
            // Row position p shows est[p - 1]; with est null no such row exists, since count is
            // then 1.
            val cifra = est?.get(position - 1)?.value
            val titulo = est?.get(position - 1)?.nombre
            val tvTitulo = view!!.findViewById<TextView>(R.id.estd1)
            tvTitulo.text = titulo
            val tvCifra = view.findViewById<TextView>(R.id.estd2)
            tvCifra.text = cifra
            // A figure of exactly "0" hides the arrow and disables the tap; empty, null or any
            // other figure keeps the row clickable. Both branches set visibility and listener
            // because a recycled row may carry the other state.
            if (!Utilities.isNullorEmpty(cifra) && "0".equals(cifra, ignoreCase = true)) {
                val img = view.findViewById<ImageView>(R.id.FichaJugador_img_arrowRight)
                img.visibility = View.INVISIBLE
                view.setOnClickListener(null)
            } else {
                val img = view.findViewById<ImageView>(R.id.FichaJugador_img_arrowRight)
                img.visibility = View.VISIBLE
                view.setOnClickListener(listener)
            }
        }
        return view
    }

    fun execute(v: View) {
        // Reads the stat name back from the tapped row rather than from its position.
        val tipoTx = v.findViewById<TextView>(R.id.estd1)
        tipo = tipoTx.text.toString()
        val manager = Utils.getDataManager(v.context)
        // Example: player id "15", team id "3" and stat "Pases" give the configured base plus
        // "?IdJugadorTorneo=15&IdEqTorneo=3&Opcion=10".
        val url_fji =
            manager.getConfig("url_detallejugador") + "?IdJugadorTorneo=" + idJugador + "&IdEqTorneo=" + idJEquipo + "&Opcion=" + findId(
                tipo
            )
        showJugadorDetail(url_fji, findId(tipo))
    }

    companion object {
        /**
         * The position of a name in this array is the Opcion number sent in the URL; index 0 is
         * the fallback for unknown names.
         */
        private val TAGS =
            arrayOf("", "Jugados", "Completos", "Titular", "Relevo", "Expulsiones", "Minutos", "AutoGoles", "Goles Recibidos", "Goles", "Pases", "Amonestaciones")
    }

    init {
        this.jugador = jugador
        est = jugador.estadistica
        // Id, team id, name, position and image URL must all be non-null, or construction throws.
        idJugador = jugador.id!!
        idJEquipo = jugador.idequipo!!
        jName = jugador.nom!!
        jPos = jugador.pos!!
        imgUrl = jugador.img!!
        ctx = context
        // One header row plus one row per stat: five stats give a count of 6.
        count = if (est == null)
            1
        else
            1 + est.size
    }
}
