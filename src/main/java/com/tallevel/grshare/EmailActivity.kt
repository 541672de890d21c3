/*
 * Previews an HTML email passed in the launching intent and posts the user's form entries to a web
 * service. A valid send click disables the button, shows a progress bar and runs send on an IO
 * coroutine. The main thread then shows the result, closing the screen on success or re-enabling
 * the button.
 */
package com.tallevel.grshare

import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.net.URLConnection

class EmailActivity : AppCompatActivity() {
    /**
     * Removes each non-greedy "<...>" span, so "a<b>c</b>" becomes "ac"; since "." stops at line
     * breaks, a tag split across lines and a lone "<" stay.
     */
    private fun removeHTMLTags(input: String): String {
        return input.replace(Regex("\\<.*?\\>"), "")
    }

    /**
     * Reads the form fields and intent extras, then returns true unless building or opening the
     * connection throws.
     */
    private fun send(): Boolean {
        val emailSubject = findViewById<EditText>(R.id.edt_subject).text
        val emailBody = findViewById<EditText>(R.id.edt_comments).text
        val fromName = findViewById<EditText>(R.id.edt_from).text?.toString().orEmpty()

        val subjectText = emailSubject?.toString().orEmpty()
        val messageText = emailBody?.toString().orEmpty()

        val extras = intent.extras

        // The sender value is the typed name, a space, then the from_email string resource; values
        // for missing extras stay null.
        val parameters = Util.buildContentValues(
            "userName", "",
            "fromEmail", "$fromName ${getString(R.string.from_email)}",
            "toEmail", findViewById<EditText>(R.id.edt_to).text.toString(),
            "subjectText", removeHTMLTags(subjectText),
            "messageText", removeHTMLTags(messageText),
            "urlData", extras?.getString(KEY_URL),
            "idapp", extras?.getString(KEY_IDAPP),
            "versionapp", extras?.getString(KEY_VERSION),
            "grid", extras?.getString(KEY_GRID),
            "fingerprint", extras?.getString(KEY_FINGER),
            "usuario", extras?.getString(KEY_USER)
        )

        var urlConnection: URLConnection? = null
        var sent = false

        try {
            try {
                urlConnection = Util.getConnection(extras?.getString(KEY_URL_SERVICE), parameters, null, null)
                // Opening the input stream makes the request go out and turns network or HTTP
                // failures into exceptions; the stream is not read.
                urlConnection?.getInputStream()
                sent = true
            } catch (e: Exception) {
                Log.e("Share_email", "Ex sending email ${e.message} / ${e.javaClass}")
            }
        } finally {
            // Runs in finally so the connection is released whether the request succeeded or
            // failed.
            Util.disconnect(urlConnection)
        }

        return sent
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_email)

        val extras = intent.extras

        // Without a body extra the preview is hidden and neither button gets a listener.
        if (extras != null && extras.containsKey(KEY_BODY)) {
            val webPreview = findViewById<WebView>(R.id.email_web_preview)
            val data = extras.getString(KEY_BODY)?.let {
                // Base64 text lets the HTML go to loadData under Util.ENCODING_BASE64 instead of
                // as raw markup.
                Base64.encodeToString(it.encodeToByteArray(), Base64.NO_PADDING)
            }
            data?.let {
                webPreview.loadData(it, "text/html", Util.ENCODING_BASE64)
            }
            // Scales 1300 by screen density, so density 2.0 gives 2600 px.
            webPreview.layoutParams.height = (1300 * Util.getDensity(this)).toInt()
            findViewById<View>(R.id.email_btn_send).setOnClickListener { view ->
                val ctx = view.context
                val emailTo = findViewById<EditText>(R.id.edt_to).text
                val emailFrom = findViewById<EditText>(R.id.edt_from).text

                when {
                    // The To field passes with an "@" anywhere, so "x@" is accepted; the From
                    // field only has to be non-empty.
                    emailTo == null || !emailTo.toString().contains("@") ->
                        Toast.makeText(ctx, "El campo 'Para' debe contener un correo válido.", Toast.LENGTH_LONG)
                            .show()
                    emailFrom == null || emailFrom.isEmpty() ->
                        Toast.makeText(ctx, "El campo 'De' debe contener un nombre válido.", Toast.LENGTH_LONG)
                            .show()
                    else -> {
                        // Disabling first stops repeated taps from starting a second send.
                        view.isEnabled = false
                        findViewById<View>(R.id.email_pbr_main).visibility = View.VISIBLE

                        CoroutineScope(Dispatchers.IO).launch {
                            val success = send()

                            withContext(Dispatchers.Main) {
                                findViewById<View>(R.id.email_pbr_main).visibility = View.GONE
                                Toast.makeText(
                                    ctx,
                                    if (success) "Email enviado" else "No se logró enviar el email",
                                    Toast.LENGTH_LONG
                                ).show()

                                if (success) {
                                    finish()
                                } else {
                                    findViewById<View?>(R.id.email_btn_send)?.isEnabled = true
                                }
                            }
                        }
                    }
                }
            }
            findViewById<View>(R.id.email_btn_cancel).setOnClickListener { finish() }
        } else {
            findViewById<View>(R.id.email_web_preview).visibility = View.GONE
        }

        // The subject is pre-filled whether or not a body was supplied.
        if (extras != null && extras.containsKey(KEY_SUBJECT)) {
            findViewById<EditText>(R.id.edt_subject).setText(extras.getString(KEY_SUBJECT))
        }
    }

    companion object {
        const val KEY_BODY = "email_body"
        const val KEY_URL = "email_wsurl"
        const val KEY_IDAPP = "email_idapp"
        const val KEY_GRID = "email_grid"
        const val KEY_FINGER = "email_finger"
        const val KEY_VERSION = "email_version"
        const val KEY_URL_SERVICE = "email_service"
        const val KEY_USER = "email_user"
        const val KEY_SUBJECT = "email_subject"
    }

}
