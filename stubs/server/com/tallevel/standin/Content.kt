// Stand-in for the app's news server (not reachable here): reads the content files it serves and
// fills their placeholders: {{base}} (this server's address), {{date|pattern|days}} (today plus
// days, as in {{date|MM-dd-yyyy|-1}}), {{checksum|file}} (MD5 of another content file as served)
// and {{name}} for values given by the request handler.
package com.tallevel.standin

import java.io.File
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

internal class Content(val dir: File, val base: String) {

    private val placeholder = Regex("\\{\\{([a-zA-Z]+)(?:\\|([^}|]*))?(?:\\|([^}]*))?\\}\\}")

    /** The file under the content folder, or null when it is missing or outside the folder. */
    fun file(rel: String): File? {
        val f = File(dir, rel).canonicalFile
        return if (f.path.startsWith(dir.canonicalPath + File.separator) && f.isFile) f else null
    }

    fun bytes(rel: String): ByteArray? = file(rel)?.readBytes()

    fun text(rel: String, values: Map<String, String> = emptyMap()): String? =
        file(rel)?.readText(Charsets.UTF_8)?.let { fill(it, values) }

    fun json(rel: String, values: Map<String, String> = emptyMap()): Any? = text(rel, values)?.let { Json.parse(it) }

    /** Files under a content sub-folder, sorted by name. */
    fun list(folder: String, ext: String): List<String> =
        File(dir, folder).listFiles()?.filter { it.isFile && it.name.endsWith(ext) }?.map { "$folder/${it.name}" }?.sorted()
            ?: emptyList()

    fun fill(text: String, values: Map<String, String> = emptyMap()): String =
        placeholder.replace(text) { m ->
            val name = m.groupValues[1]
            val a = m.groupValues[2]
            val b = m.groupValues[3]
            when (name) {
                "base" -> base
                "date" -> date(a, b.trim().toIntOrNull() ?: 0)
                "checksum" -> md5(served(a) ?: "")
                else -> values[name] ?: m.value
            }
        }

    /** A content file as the static handler serves it (for checksums). */
    fun served(rel: String): String? = text(rel)?.let { if (isIso(it)) isoSafe(it) else it }

    companion object {
        val LOCALE_MX: Locale = Locale("es", "MX")

        fun date(pattern: String, days: Int): String {
            val cal = Calendar.getInstance()
            cal.add(Calendar.DAY_OF_YEAR, days)
            return SimpleDateFormat(pattern.ifEmpty { "yyyy-MM-dd" }, LOCALE_MX).format(cal.time)
        }

        fun md5(text: String): String =
            MessageDigest.getInstance("MD5").digest(text.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }

        /** XML that declares ISO-8859-1 in its prolog. */
        fun isIso(text: String): Boolean = text.startsWith("<?xml") && text.substringBefore("?>").contains("ISO-8859-1", true)

        /** Non-ASCII characters as character references, so the bytes read the same in ISO-8859-1 and UTF-8. */
        fun isoSafe(text: String): String {
            val sb = StringBuilder(text.length + 64)
            for (c in text) if (c.code < 128) sb.append(c) else sb.append("&#").append(c.code).append(';')
            return sb.toString()
        }

        fun xml(s: String?): String =
            (s ?: "").replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

        /** Lower case without accents, for text search. */
        fun plain(s: String?): String =
            java.text.Normalizer.normalize((s ?: "").lowercase(LOCALE_MX), java.text.Normalizer.Form.NFD)
                .replace(Regex("\\p{M}+"), "")
    }
}
