/*
 * Reads a JSON reply into two caller-supplied collections. The body, stripped of style blocks, and
 * the subject go into bodyContent. Each contact's nombre and correo become a map appended to
 * lstContacts. contactos may arrive either as an array or as a single object. A JSONException
 * stops parsing where it occurs and is only logged, and parse returns true in every case, so
 * partial results can remain.
 */
package com.tallevel.cancha.parsers

import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.net.JsonDownloader
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class DenunciaComentariosParser(
    val lstContacts: MutableList<Map<String,String>> = ArrayList(),
    val bodyContent: MutableMap<String, String>
) : JsonDownloader.JsonParser() {

    override fun parse(json: JSONObject?, downloadData: MutableMap<String, Any>?): Boolean {
        try {
            // optString gives an empty string, not null, for a missing key, so content and subject
            // are written whenever json is non-null.
            json?.optString(TAG_BODY)?.let {
                // "." crosses newlines and the match is lazy, so each style block is removed on
                // its own.
                it.replace("(?s)<style>.*?</style>".toRegex(), "").apply {
                    bodyContent["content"] = this
                    // Adds a line break at the start of every span with class span1 in the stored
                    // content.
                    bodyContent["content"] = bodyContent["content"]!!.replace("<span class=\"span1\">", "<span class=\"span1\"><br />")
                }
            }

            json?.optString(TAG_SUBJECT)?.let {
                bodyContent[TAG_SUBJECT] = it
            }

            val array: JSONArray? = json?.optJSONArray(TAG_CONTACTO)

            if (array != null) {

                // getString throws on a contact missing nombre or correo, ending the loop with the
                // earlier contacts already added.
                for (position in 0 until array.length()) {
                    array.getJSONObject(position).let {
                        lstContacts.add(mapOf(
                            TAG_NOMBRE to it.getString(TAG_NOMBRE),
                            TAG_CORREO to it.getString(TAG_CORREO)
                        ))
                    }
                }

            } else {
                // A lone contact object is wrapped the same way, giving a one-element list.
                val `object`: JSONObject? = json?.optJSONObject(TAG_CONTACTO)
                if (`object` != null) {
                    lstContacts.add(
                        mapOf(
                            TAG_NOMBRE to `object`.getString(TAG_NOMBRE),
                            TAG_CORREO to `object`.getString(TAG_CORREO)
                        )
                    )
                }
            }
        } catch (e: JSONException) {
            Log.e(TAG, "Ex parsing json ${e.message}")
        }
        return true
    }

    companion object {
        const val TAG = "DenunciaComentariosParser"
        const val TAG_CONTACTO = "contactos"
        const val TAG_CORREO = "correo"
        const val TAG_NOMBRE = "nombre"
        const val TAG_BODY = "body"
        const val TAG_SUBJECT = "subject"
    }

}
