// Stand-in for the app's news server, which can't be had here. It answers every address the app
// calls (root config, styles, ads, sections and feeds, articles, scores, statistics, TV guide,
// search, comments, push alerts, polls, printed edition, sharing, paywall services) from the
// content files in the folder given by -Dstandin.content (default stubs/content), on 127.0.0.1 at
// the port given by -Dstandin.port (default 8089). Subscriber services always refuse.
package com.tallevel.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.TreeMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class NewsServer(
    val port: Int = (System.getProperty("standin.port") ?: "8089").toInt(),
    contentDir: String = System.getProperty("standin.content") ?: "stubs/content"
) {
    val baseUrl = "http://127.0.0.1:$port"
    private val content = Content(File(contentDir).absoluteFile, baseUrl)
    private val news = News(content)
    private val services = Services(content, news)
    private val media = Media(content)
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    fun start(): NewsServer {
        val pool = Executors.newFixedThreadPool(8) { r -> Thread(r, "standin-news").apply { isDaemon = true } }
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        s.createContext("/") { ex -> handle(ex) }
        s.executor = pool
        s.start()
        server = s
        executor = pool
        return this
    }

    /** How many of the statistics hits (url_infostats) kept so far carry all these parameter values, e.g. mapOf("grcidapp" to "653"). */
    fun hits(query: Map<String, String>): Int = services.hits(query)

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    private fun handle(ex: HttpExchange) {
        val resp = try {
            val req = Req(ex)
            // A test can make the addresses under a path unavailable (the server down for them):
            // -Dstandin.down=<path prefix>, read per request.
            val down = System.getProperty("standin.down")
            if (down != null && ex.requestURI.path.startsWith(down)) Resp(503, "text/plain; charset=utf-8", "No disponible".toByteArray())
            else route(req) ?: Resp.notFound()
        } catch (e: Exception) {
            Resp(500, "text/plain; charset=utf-8", ("Error: " + e).toByteArray())
        }
        try {
            ex.responseHeaders.add("Content-Type", resp.type)
            ex.sendResponseHeaders(resp.code, if (resp.body.isEmpty()) -1 else resp.body.size.toLong())
            if (resp.body.isNotEmpty()) ex.responseBody.use { it.write(resp.body) }
        } finally {
            ex.close()
        }
    }

    private fun route(r: Req): Resp? {
        val p = r.segments
        return when (p.firstOrNull()) {
            // Root config of every city (the file holds each city's own values); the debug one falls back to it.
            "config" -> if (p.size == 3 && p[2].startsWith("config")) (content.text("config/" + p[2]) ?: content.text("config/config.json"))?.let { Resp.json(it) } else null
            "files" -> media.file(p.drop(1).joinToString("/"))
            "secciones.json" -> news.sections()
            "feeds" -> if (p.size == 2) news.feed(p[1]) else null
            "ws" -> news.wsArticle(r)
            "ligauniversal" -> news.ligaUniversal(r)
            "busqueda" -> news.search(r)
            "share" -> if (p.getOrNull(1) == "email") services.emailShare(r) else news.shareService(r)
            "grid" -> services.grid(r)
            "acceso" -> services.acceso(r, p.getOrNull(1) ?: "")
            "paywall" -> services.paywallLogin(r)
            "comentarios" -> services.comments(r, p.getOrNull(1) ?: "")
            "denuncia" -> services.denuncia(r)
            "pn" -> services.push(r, p.getOrNull(1) ?: "")
            "sondeos" -> services.polls(r, p.getOrNull(1) ?: "")
            "newsletter" -> services.newsletter(r)
            "discover" -> media.discover(r)
            "ads" -> services.adsCatalog(r)
            "anuncio" -> services.adPage(r)
            "infostats" -> services.infostats(r)
            "detallejugador" -> media.playerDetail(r)
            "tv.db" -> media.tvDatabase()
            "impresa" -> media.impresa(p.drop(1))
            "periodico" -> media.cover(r.query["date"])
            "transformer" -> media.transformer(r)
            "web" -> media.webPage(r, p.drop(1).joinToString("/"))
            else -> null
        }
    }
}

fun main() {
    val s = NewsServer().start()
    println("News server stand-in on ${s.baseUrl}, content ${File(System.getProperty("standin.content") ?: "stubs/content").absolutePath}")
}

/** One request: path segments (decoded), query and form parameters (names case-insensitive), body. */
internal class Req(ex: HttpExchange) {
    val segments: List<String>
    val query: Map<String, String>
    val body: ByteArray = ex.requestBody.use { it.readBytes() }
    val bodyText: String get() = String(body, Charsets.UTF_8)
    val form: Map<String, String> by lazy { parseParams(bodyText) }

    init {
        // The app sometimes puts a whole address after the base (url_ws_articulos + an absolute
        // related-article address): the last embedded address wins.
        var raw = ex.requestURI.rawPath ?: "/"
        val embedded = raw.lastIndexOf("/http")
        if (embedded > 0) raw = raw.substring(embedded + 1).replaceFirst(Regex("^https?:/+[^/]+"), "")
        segments = raw.split('/').filter { it.isNotEmpty() }.map { decode(it, false) }
        query = parseParams(ex.requestURI.rawQuery ?: "")
    }

    /** Query parameter, then form parameter. */
    fun param(name: String): String? = query[name] ?: form[name]

    companion object {
        fun parseParams(s: String): Map<String, String> {
            val map = TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER)
            for (part in s.split('&')) {
                if (part.isEmpty()) continue
                val eq = part.indexOf('=')
                if (eq < 0) continue
                map[decode(part.substring(0, eq), true)] = decode(part.substring(eq + 1), true)
            }
            return map
        }

        /** The app sends form values without encoding them; text with a raw space is taken as it is. */
        fun decode(s: String, form: Boolean): String {
            if (s.contains(' ')) return s
            return try {
                if (form) URLDecoder.decode(s, "UTF-8") else URLDecoder.decode(s.replace("+", "%2B"), "UTF-8")
            } catch (e: IllegalArgumentException) {
                s
            }
        }
    }
}

internal class Resp(val code: Int, val type: String, val body: ByteArray) {
    companion object {
        fun xml(text: String, iso: Boolean = Content.isIso(text)): Resp =
            if (iso) Resp(200, "text/xml; charset=ISO-8859-1", Content.isoSafe(text).toByteArray(Charsets.ISO_8859_1))
            else Resp(200, "text/xml; charset=utf-8", text.toByteArray(Charsets.UTF_8))

        fun json(text: String): Resp = Resp(200, "application/json; charset=utf-8", text.toByteArray(Charsets.UTF_8))
        fun json(value: Any?): Resp = json(Json.write(value))
        fun html(text: String): Resp = Resp(200, "text/html; charset=utf-8", text.toByteArray(Charsets.UTF_8))
        fun text(text: String): Resp = Resp(200, "text/plain; charset=utf-8", text.toByteArray(Charsets.UTF_8))
        fun notFound(): Resp = Resp(404, "text/plain; charset=utf-8", "No encontrado".toByteArray())
    }
}
