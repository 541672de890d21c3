/*
 * Opens a form for reporting the comment passed in the intent. onCreate starts a coroutine on the
 * IO dispatcher that builds the report URL from config and downloads recipients and message text
 * synchronously with JsonDownloader and DenunciaComentariosParser. It then switches to the main
 * thread to place an EmailFragment in R.id.content. The job is kept in a field so onDestroy can
 * cancel it.
 */
package com.tallevel.cancha.activities

import android.os.Bundle
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentTransaction
import com.tallevel.cancha.R
import com.tallevel.cancha.fragments.EmailFragment
import com.tallevel.cancha.objects.Comentario
import com.tallevel.cancha.parsers.DenunciaComentariosParser
import com.tallevel.cancha.utils.Utils
import com.tallevel.grdroid.cierre.paywall.CloseBehavior
import com.tallevel.grdroid.net.JsonDownloader
import com.tallevel.grdroid.utilerias.Utilities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ReportarComentarioActivity : ParentActivity() {

    /**
     * Used when the "url_denuncia_comentario" config is null or empty; onCreate replaces {tipowss}
     * and {idapp} in whichever URL is chosen.
     */
    val defaultUrl = "https://ws.newsgroup.example/wsnoticias/api/denuncia/{tipowss}/{idapp}"
    private var recipientsJob: Job? = null
    /**
     * Builds close behavior with the mExpContentId and mExpOpenByDef fields inherited from
     * ParentActivity.
     */
    override fun getCloseBehavior(): CloseBehavior {
        return CloseBehavior.build(2)
            .moduleExperience(mExpContentId, mExpOpenByDef)
    }
    /**
     * Replaces the content area with an EmailFragment. A null subject becomes "Denuncia
     * comentario" and null emails become an empty string.
     */
    private fun loadFragment(
        emails: String?,
        names: String,
        comentario: Comentario,
        body: String,
        subject: String?
    ) {
        val transaction: FragmentTransaction =
            supportFragmentManager.beginTransaction()
        transaction.replace(
            R.id.content, EmailFragment.newInstance(
                names,
                emails ?: "",
                subject ?: "Denuncia comentario",
                "El comentario denunciado va implícto en el mail que se envíará a continuación.",
                comentario,
                body
            )
        )
        // Allows the commit even after state was saved, because this runs when the download
        // finishes, which may be after the activity has stopped.
        transaction.commitAllowingStateLoss()
    }

    override fun onDestroy() {
        // Cancelling here stops the main-thread step from running loadFragment on a destroyed
        // activity, since withContext checks for cancellation.
        recipientsJob?.cancel()
        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_report_comment)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        val btnBack = findViewById<ImageButton>(R.id.back)
        val title = findViewById<TextView>(R.id.title)
        // The cast requires the EXTRA_COMENTARIO extra to be present and to be a Comentario.
        val comentario = intent.extras?.getSerializable(EXTRA_COMENTARIO) as Comentario
        setSupportActionBar(toolbar)
        btnBack.setOnClickListener { onBackPressed() }
        title.text = "Denuncia de Comentario"
        // The recipients are downloaded off the main thread; the form is shown on it.
        recipientsJob = CoroutineScope(Dispatchers.IO)
            .launch {
                val configMgr = Utils.getDataManager(this@ReportarComentarioActivity)
                // For example, with the default URL, tipoWSS "n" and group id "7", the URL ends in
                // "/denuncia/n/7"; a null tipoWSS leaves that segment empty.
                val url = configMgr.getConfig("url_denuncia_comentario").let {
                    if (it.isNullOrEmpty()) defaultUrl else it
                }.replace("{tipowss}", comentario.tipoWSS ?: "")
                    .replace("{idapp}", Utils.getIdGrupo(this@ReportarComentarioActivity))
                val recipients = arrayListOf<Map<String, String>>()
                val data = mutableMapOf<String, String>()
                // The parser fills recipients and data in place, and sync blocks this IO thread
                // until the download is done.
                JsonDownloader().parser(DenunciaComentariosParser(recipients, data))
                    .sync(url)
                val emails: String?
                val names: String
                val subject: String?
                val body: String
                // Each recipient map supplies "correo" and "nombre". joinToString separates
                // entries with ", ", so two recipients with correo A and B give "A, B".
                if (recipients.isNotEmpty()) {
                    emails = recipients.map { it["correo"] }.joinToString()
                    names = recipients.map { it["nombre"] }.joinToString()
                    subject = data["subject"]
                    body = Utilities.fromHtml(data["content"] ?: "").toString()
                } else{
                    // With no recipients, the report goes to the "correocontacto" config address,
                    // named after the plaza; the subject and body still come from the download.
                    emails = configMgr.getConfig("correocontacto")
                    names = "Contacto ${Utils.getPlazaName(this@ReportarComentarioActivity)}"
                    subject = data["subject"]
                    body = Utilities.fromHtml(data["content"] ?: "").toString()
                }
                withContext(Dispatchers.Main) { loadFragment(emails, names, comentario, body, subject) }
            }
    }

    companion object {
        const val EXTRA_COMENTARIO = "comentario"
    }
}
