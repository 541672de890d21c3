/*
 * Shows a report form for one recipient, and on the send button builds a mailto intent whose body
 * joins the configured text with the name, email and comment typed into the form. newInstance
 * stores the recipient name, address, subject, extra text, body and a Comentario in the fragment
 * arguments and also in companion fields that every instance shares. onCreate and onCreateView
 * copy the arguments back into those fields. The subject and body are read from the arguments
 * first, with the companion fields as fallback. The send handler reads the form from the
 * fragment's current view, so it only works after onCreateView has run.
 */
package com.tallevel.cancha.fragments

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.tallevel.cancha.R
import com.tallevel.cancha.objects.Comentario
import com.tallevel.grdroid.log.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class EmailFragment : Fragment() {

    /**
     * With a null view the button gets no listener, so nothing can be sent.
     */
    private fun loadUI(view: View?) {
        if (view != null) {
            val btnEnviarEmail: View = view.findViewById(R.id.btnSend)
            btnEnviarEmail.setOnClickListener { sendEmailInvitanos() }
        }
    }

    private fun sendEmailInvitanos() {
        // This is the fragment's current root view, so a click after the view is destroyed returns
        // without sending.
        val view = view
        // requireActivity throws IllegalStateException when the fragment is not attached, which
        // stops the send before any intent is built.
        requireActivity()
        if (view == null) return
        // ACTION_SENDTO with a mailto URI and an empty address matches mail handlers, and the
        // recipient is passed separately in EXTRA_EMAIL.
        val emailIntent = Intent(
            Intent.ACTION_SENDTO,
            Uri.fromParts("mailto", "", null)
        )

        // emailDestino is the shared companion field, so it holds whatever newInstance, onCreate
        // or onCreateView of any instance wrote last.
        emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(emailDestino))
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, arguments?.getString(EMAIL_ASUNTO) ?: emailAsunto)

        // The subject and body come from this fragment's arguments, falling back to the
        // companion fields set in newInstance.
        val txtCompartir = arguments?.getString(EMAIL_BODY) ?: emailBody
        val edtNombre: EditText = view.findViewById(R.id.edt_nombre)
        val nombre = edtNombre.text.toString()
        val edtEmail: EditText = view.findViewById(R.id.edt_email)
        val email = edtEmail.text.toString()
        val edtComentarios: EditText = view.findViewById(R.id.edt_comentarios)

        // An empty form still produces every labelled line; for example, the name Ana with a blank
        // email field gives "Nombre: Ana" followed by "Correo electrónico: " with nothing after
        // it.
        emailIntent.putExtra(Intent.EXTRA_TEXT,
            "$txtCompartir\n" +
                "\n" +
                "Datos del denunciante: \n" +
                "Nombre: $nombre\n" +
                "Correo electrónico: $email\n" +
                "Comentario: ${edtComentarios.text}\n")

        // The chooser shows the app picker each time instead of opening a default mail app.
        startActivity(Intent.createChooser(emailIntent, "Email:"))
    }

    override fun onCreate(icicle: Bundle?) {
        super.onCreate(icicle)
        val args = arguments
        if (args != null) {
            // Values from the arguments replace the companion values. The name and email keys
            // must be present, or the !! throws.
            emailNombre = args.getString(NOMBRE_DESTINO)!!
            emailDestino = args.getString(EMAIL_DESTINO)!!
            textoExtra = args.getString(TEXTO_EXTRA) ?: ""
            // The cast to a nullable type leaves comentario null when the key is missing, while a
            // value of another type would throw ClassCastException.
            comentario = args.getSerializable(COMENTARIO) as Comentario?
            Log.e("EmailFragment","onCreate() IS NOT NULL! ***")
        } else {
            Log.e("EmailFragment","onCreate() IS NULL!")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // This repeats the onCreate copy, so the shared fields match this instance's arguments
        // even if another instance wrote them in between.
        val args = arguments
        if (args != null) {
            emailNombre = args.getString(NOMBRE_DESTINO)!!
            emailDestino = args.getString(EMAIL_DESTINO)!!
            textoExtra = args.getString(TEXTO_EXTRA) ?: ""
            comentario = args.getSerializable(COMENTARIO) as Comentario?
        } else {
            Log.e("EmailFragment","onCreateView() IS NOT NULL! ***")
        }

        val v: View = inflater.inflate(R.layout.fragment_email, container, false)
        val tvTextDenuncia: TextView = v.findViewById(R.id.tv_text_denuncia)
        // The header uses the subject from the arguments with the companion field as fallback,
        // while the extra-text line always uses the companion textoExtra that was just set.
        tvTextDenuncia.text = args?.getString(EMAIL_ASUNTO) ?: emailAsunto
        val tvTextoExtra: TextView = v.findViewById(R.id.tv_texto_extra)
        tvTextoExtra.text = textoExtra
        // Wire the send button on the inflated view right away
        loadUI(v)

        return v
        }
    /**
     * All state here is process-wide: every EmailFragment reads and writes the same fields, so the
     * instance created or laid out last decides what they hold.
     */
    companion object {

        const val TAG = "DetailFragment"
        const val NOMBRE_DESTINO = "nombre_destino"
        const val EMAIL_DESTINO = "email_destino"
        const val EMAIL_ASUNTO = "email_asunto"
        const val EMAIL_BODY = "body"
        const val TEXTO_EXTRA = "texto_extra"
        const val COMENTARIO = "comentario"
        const val WAIT_DEFAULT = 500

        var emailNombre: String = ""
        var emailDestino: String = ""
        var emailAsunto: String = ""
        var emailBody: String = ""
        var textoExtra: String = ""
        var comentario: Comentario? = null

        /**
         * The values go into the arguments Bundle, which Android restores when it recreates the
         * fragment, and are also written to the companion fields at once.
         */
        fun newInstance(
            nombre: String,
            email: String,
            asunto: String,
            textExtra: String?,
            objComentario: Comentario?,
            emailBody: String,
        ): EmailFragment {

            Log.i(
                "EmailFragment",
                "newInstance()...comentario " + objComentario?.comentario +
                    "newInstance()...nombre: " + nombre + " email: " + email + " txtExtra: " + textExtra
            )

            val adFull: EmailFragment = EmailFragment()
            val args = Bundle()
            args.putString(NOMBRE_DESTINO, nombre)
            args.putString(EMAIL_DESTINO, email)
            args.putString(EMAIL_ASUNTO, asunto)
            args.putString(TEXTO_EXTRA, textExtra)
            args.putString(EMAIL_BODY, emailBody)
            // A null Comentario is stored as a null entry, and onCreate reads it back as null.
            args.putSerializable(COMENTARIO, objComentario)
            emailNombre = nombre
            emailDestino = email
            emailAsunto = asunto
            // A null textExtra is stored as an empty string.
            textoExtra = textExtra ?: ""
            comentario = objComentario
            // this.emailBody targets the companion field, because the parameter with the same name
            // shadows it.
            this.emailBody = emailBody

            adFull.arguments = args
            return adFull
        }
    }
}
