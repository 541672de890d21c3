/*
 * Shows a list of leagues downloaded as JSON and opens a teams fragment for the league the user
 * taps. onCreate wires the views, then starts an asynchronous download of the configured
 * url_alerta_equipos address, parsed by LigasParser. The callback reads the parsed list from the
 * jsonResponse key. Only when that list is non-empty does it hide the progress bar and bind a
 * LigasAdapter. The adapter's selection listener swaps an EquiposFragment into equipos_container
 * and records the change on the back stack.
 */
package com.tallevel.cancha.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.tallevel.cancha.R
import com.tallevel.cancha.adapters.LigasAdapter
import com.tallevel.cancha.fragments.EquiposFragment
import com.tallevel.cancha.objects.AlertaEquipoLiga
import com.tallevel.cancha.parsers.LigasParser
import com.tallevel.cancha.utils.Utils
import com.tallevel.grdroid.net.JsonDownloader
import com.tallevel.grdroid.utilerias.Utilities

class AlertasEquiposActivity : AppCompatActivity() {

    private var back: ImageButton? = null
    private var recyclerViewLigas : RecyclerView? = null
    private var alertaEquipoLigaList: List<AlertaEquipoLiga>? = null
    private var context: Context? = null
    private var progressBar: ProgressBar? = null
    private var ligasAdapter: LigasAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_alertas_equipos)
        // Stores the application context; the download block below uses it for the config lookup,
        // the adapter and the layout manager.
        context = applicationContext
        progressBar = findViewById(R.id.prograssbar)
        recyclerViewLigas = findViewById(R.id.rv_ligas)
        back = findViewById(R.id.back)
        back?.setOnClickListener(onBackListener)
        // Starts as an empty list so the field is non-null until the download callback replaces
        // it.
        alertaEquipoLigaList = ArrayList()

        context?.let {
            // The callback ignores the success flag; on a missing or empty response the progress
            // bar stays visible and no adapter is set.
            JsonDownloader().parser(LigasParser()).async(
                Utils.getDataManager(it).getConfig("url_alerta_equipos"),
                { success: Boolean, `object`: Map<String, Any>? ->
                    alertaEquipoLigaList = `object`?.get("jsonResponse") as MutableList<AlertaEquipoLiga>?
                    if (!Utilities.isNullorEmptyList(alertaEquipoLigaList)) {
                        progressBar?.visibility = View.GONE
                        ligasAdapter = LigasAdapter(it, alertaEquipoLigaList!!)
                        ligasAdapter?.setLigasAdapterListener(ligasAdapterListener)
                        recyclerViewLigas?.layoutManager = LinearLayoutManager(it)
                        recyclerViewLigas?.adapter = ligasAdapter
                    }
                })
        }

    }

    /**
     * onBackPressed first pops a shown EquiposFragment off the back stack, and only closes the
     * activity when the stack is empty.
     */
    private val onBackListener = View.OnClickListener { onBackPressed() }

    private val ligasAdapterListener: LigasAdapter.LigasAdapterListener =
        object : LigasAdapter.LigasAdapterListener {
            override fun ligaSeleccionadaListener(alertaEquipoLiga: AlertaEquipoLiga) {
                val fragmentManager: FragmentManager = supportFragmentManager
                val fragmentTransaction = fragmentManager.beginTransaction()

                // Replacing rather than adding leaves a single fragment in the container;
                // addToBackStack(null) lets back undo the replace and return to the league list.
                fragmentTransaction
                    .replace(R.id.equipos_container, EquiposFragment.newInstance(alertaEquipoLiga))
                    .addToBackStack(null)
                fragmentTransaction.commit()
            }
        }
    companion object {
        @JvmStatic
        fun open(context: Context) {
            // No extras are passed, because the screen loads everything from configuration.
            val intent = Intent(context, AlertasEquiposActivity::class.java)
            context.startActivity(intent)
        }
        private const val TAG = "AlertasEquiposActivity"
    }
}
