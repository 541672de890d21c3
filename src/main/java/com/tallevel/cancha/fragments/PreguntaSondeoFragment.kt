/*
 * Shows one poll question. If the database already holds an answer for this question id, it draws
 * result bars; otherwise it shows one button per answer. A tap sends the chosen answer to a web
 * service on an IO coroutine, saves the vote locally and reloads `responses`. Then, on the main
 * thread, it swaps the buttons for bars. `enviando` blocks repeat taps while a send is in flight.
 * Bars are sized from the container's width, so drawing waits for layout when that width is still
 * zero.
 */
package com.tallevel.cancha.fragments

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.tallevel.cancha.R
import com.tallevel.cancha.database.DatabaseManager
import com.tallevel.cancha.objects.SondeoPregunta
import com.tallevel.cancha.utils.ResizeWidthAnimation
import com.tallevel.cancha.utils.Utils
import com.tallevel.grdroid.conexion.Net
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.utilerias.Utilities

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import java.io.EOFException
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.URLConnection

class PreguntaSondeoFragment : Fragment(), View.OnClickListener {

    /**
     * Restored from the arguments in onCreate; most methods dereference it with !!, so it must be
     * set before the view is built.
     */
    internal var pregunta: SondeoPregunta? = null
    private var dbm: DatabaseManager? = null
    /**
     * Maps question id to the stored answer id, loaded from the database; showResultadosBarras
     * needs an entry for the current question.
     */
    var responses: Map<String, Int>? = null
    /**
     * Set on the first tap and cleared only when a send fails; after a success it stays true,
     * since the buttons are replaced by results.
     */
    private var enviando = false

    companion object {
        val TAG: String = PreguntaSondeoFragment::class.java.simpleName
        const val KEY_PREGUNTA = "pregunta"

        @JvmStatic
        fun newInstance(pregunta: SondeoPregunta?): PreguntaSondeoFragment {
            val fragment = PreguntaSondeoFragment()
            val args = Bundle()
            args.putSerializable(KEY_PREGUNTA, pregunta)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Sums the hits of every answer; for example, hits 3, 5 and 2 give 10. Any null answer or hits
     * value throws.
     */
    private val totalHits: Int get() {
        val size = pregunta!!.pregunta!!.size
        var total = 0
        for (i in 0..<size)
            total += pregunta!!.pregunta!![i]!!.hits!!.toInt()
        return total
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (arguments != null)
            pregunta = requireArguments().getSerializable(KEY_PREGUNTA) as SondeoPregunta?

        if (activity != null) {
            // Bar backgrounds: red marks the answer the user voted for and grey marks the others.
            red = ContextCompat.getDrawable(requireActivity(), R.drawable.barra_abajo)
            grey = ContextCompat.getDrawable(requireActivity(), R.drawable.barra_gris)
        }
    }

    /**
     * Builds the request URL from the device id, the question id and the id of the answer at the
     * tapped position, then starts the send.
     */
    private fun responderPregunta(context: Context, posicionRespuesta: Int) {
        if (dbm == null)
            dbm = Utils.getDataManager(context)

        // Obtenemos el Id del dispositivo si está vacío mandamos un cero como string
        var idDispositivo: String? = dbm!!.getConfig("pn_id_disp")

        if (Utilities.isNullorEmpty(idDispositivo))
            idDispositivo = "0"

        // Construimos la URL para poder mandar la información por medio del webservice de "sondeosrespuesta"
        val url = dbm!!.getConfig("url_sondeosrespuesta") + "?idDispositivo=$idDispositivo&idPregunta=" +
                pregunta!!.id +
                "&idRespuesta=" +
                pregunta!!.pregunta!![posicionRespuesta]!!.idR

        // Logs the full URL at error level.
        Log.e(TAG, url)

        // Iniciamos el envio por medio de un hilo de ejecución
        val ss = SendSondeo(context, url, pregunta!!.pregunta!![posicionRespuesta]!!.idR!!.toInt())
        ss.start()
    }

    /**
     * Holds one send and posts its outcome back to the fragment.
     */
    inner class SendSondeo(val context: Context, url: String, private val idRespuesta: Int) {
        val url: String = url

        // Hilo de ejecución para enviar los datos del sondeo al web service
        fun start() {
            // A fresh scope for each send, not tied to the fragment's lifecycle, so the view may
            // be gone by the time it finishes.
            CoroutineScope(Dispatchers.IO).launch {
                val ok = try {
                    var connection: URLConnection? = null
                    try {
                        // Only the input stream is opened and the response body is never read; the
                        // finally block disconnects even when opening throws.
                        connection = Net.getConnection(url, null, null)
                        connection?.getInputStream()
                    }
                    finally {
                        Net.disconnect(connection)
                    }

                    // The vote is saved locally only after the request succeeds; if it throws,
                    // saving is skipped and ok becomes false.
                    val mng = Utils.getDataManager(context)
                    mng!!.saveSondeo(activity, pregunta?.id ?: "", idRespuesta)
                    // Reloads the map so that showResultadosBarras finds this vote.
                    responses = mng.getSondeos(activity)

                    true
                }
                catch (e: AssertionError) {
                    Log.e(TAG, "AssertionError: $e")
                    false
                }
                catch (e: EOFException) {
                    Log.e(TAG, "EOFException: $e")
                    false
                }
                catch (e: SocketTimeoutException) {
                    Log.e(TAG, "SocketTimeoutException: $e")
                    false
                }
                catch (e: IOException) {
                    Log.e(TAG, "IOException: $e")
                    false
                }

                if (!ok)
                    // Clears the flag on the main thread so the user can tap an answer again.
                    withContext(Dispatchers.Main) { enviando = false }

                if (ok) {
                    withContext(Dispatchers.Main) {
                        // The view is null if it was destroyed while the request ran.
                        if (view != null)
                            showResults(view)
                    }
                }
            }
        }
    }

    private var red: Drawable? = null
    private var grey: Drawable? = null

    /**
     * Clears the container and adds one bar row per answer plus a total line. The width is read
     * before the children are removed.
     */
    @SuppressLint("SetTextI18n")
    internal fun showResultadosBarras(containerRespuestas: ViewGroup) {
        // Obtenemos el tamaño actual del contenedor
        val width = containerRespuestas.width
        containerRespuestas.removeAllViews()
        val totalHits = totalHits
        // Id of the stored answer; the row whose idR matches it gets the red background.
        val votoGuardado = responses!![pregunta!!.id]!!
        val size = pregunta!!.pregunta!!.size
        // Iteramos por las respuestas del sondeo
        for (i in 0..<size) {
            // Sacamos el porcentaje para saber cuanto se debe de mostrar
            val porcentajeHits: Double = if (totalHits > 0)
                (pregunta!!.pregunta!![i]!!.hits!!.toInt() * 100).toDouble() / totalHits.toDouble()
            else
                100.0

            val viewRespuesta = LayoutInflater.from(activity).inflate(R.layout.sondeo_barras, containerRespuestas, false)

            // Agregamos el porcentaje de votos a la parte derecha de la barra
            val porcentaje = String.format("%.2f", porcentajeHits)
            viewRespuesta.findViewById<TextView>(R.id.Sondeos_txt_resultado0).setText(porcentaje + "%")

            viewRespuesta.findViewById<TextView>(R.id.Sondeos_respuesta).text = pregunta!!.pregunta!![i]?.tituloR

            val votoActual = viewRespuesta.findViewById<View>(R.id.Sondeos_img_resultado0)
                // Verificamos cual es el que se votó
                votoActual.background = if (votoGuardado == pregunta!!.pregunta!![i]!!.idR!!.toInt()) red else grey

            // Agregamos el viewRespuesta al contenedor de las respuestas
            containerRespuestas.addView(viewRespuesta)

            // Creamos el tiempo de la animación
            val anim = ResizeWidthAnimation(viewRespuesta.findViewById(R.id.Sondeos_img_resultado0),
                (porcentajeHits * width / 100).toInt()
            )
            anim.duration = 600
            viewRespuesta.findViewById<View>(R.id.Sondeos_img_resultado0).startAnimation(anim)
        }
        // Footer line under the bars with the total vote count, indented 10 dp.
        val mContext = activity
        val tvHits = TextView(mContext)
        tvHits.setTextColor(Color.YELLOW)
        tvHits.text = "Número de opiniones: $totalHits"

        tvHits.textSize = 18f
        tvHits.setPadding(Utils.dpToPx(10.0, mContext), 0, 0, 0)
        containerRespuestas.addView(tvHits)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val vista = inflater.inflate(R.layout.fragment_pregunta_sondeo, container, false)
        (vista.findViewById<TextView>(R.id.tvPregunta)).text = pregunta?.titulo
        return vista
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        dbm = Utils.getDataManager(view.context)
        // Null when no data manager is available, which leads to the answer buttons being shown.
        responses = if (dbm == null) null else dbm!!.getSondeos(activity)
        if (responses != null) {
            if (responses!!.containsKey(pregunta!!.id)) {
                // A stored answer id of 0 or more counts as already voted, so results are shown
                // instead of buttons.
                if (responses!![pregunta!!.id]!! >= 0) {
                    showResults(this.view)
                    return
                }
            }
        }

        if (this.view != null && activity != null) {
            val group = requireView().findViewById<LinearLayout>(R.id.llRespuestas)
            val size = pregunta!!.pregunta!!.size
            // One styled button per answer, in list order.
            for (i in 0..<size) {
                val button = Button(activity)
                button.text = pregunta!!.pregunta!![i]?.tituloR
                button.setPadding(30, 10, 30, 10)
                button.background = ContextCompat.getDrawable(requireActivity(), R.drawable.button_sondeos_style)
                button.setTextColor(Color.WHITE)
                group.addView(button)
                // The position stored in the tag is read back by onClick to pick the answer.
                button.tag = i
                button.setOnClickListener(this)

                // The cast relies on addView having already given the button LinearLayout params,
                // which are margin params.
                val params = button.layoutParams as ViewGroup.MarginLayoutParams
                params.setMargins(10, 20, 10, 20)
                button.requestLayout()
            }
        }
    }

    override fun onClick(v: View) {
        // Drops taps while a send is in flight.
        if (enviando)
            return
        enviando = true
        val context: Context = v.context
        val posicion = v.tag as Int
        responderPregunta(context, posicion)
    }

    // Generamos la barra de progreso que se muestra al terminar un sondeo
    fun showResults(view: View?) {
        // Bars need a real width, so drawing is deferred until the container has been laid out.
        if (view != null) {
            val containerRespuestas = view.findViewById<LinearLayout>(R.id.llRespuestas)
            // Si ya tiene ancho, mostramos la barra de progreso
            if (containerRespuestas.width > 0)
                showResultadosBarras(containerRespuestas)
            else {// Si no esta listo, esperamos hasta que esté listo
                containerRespuestas.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        // The listener is removed first so the bars are drawn only once.
                        containerRespuestas.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        showResultadosBarras(containerRespuestas)
                    }
                })
            }
        }
    }
}
