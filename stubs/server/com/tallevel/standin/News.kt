// Stand-in for the app's news server (not reachable here): sections, section feeds, articles by
// id / Cxense id / site address, search and the share service. Articles are the files in
// content/articulos (in the article service's own format); feeds in content/feeds list them by
// {"ref": id} and are expanded here, with comment counts and checksums computed per request.
package com.tallevel.standin

import java.text.SimpleDateFormat

internal class News(private val c: Content) {

    val comments = Comments(c)

    // <editor-fold desc="Articles">
    @Suppress("UNCHECKED_CAST")
    fun articles(): List<Map<String, Any?>> =
        c.list("articulos", ".json").mapNotNull { c.json(it) as? Map<String, Any?> }

    fun article(id: String?): Map<String, Any?>? = articles().firstOrNull { str(it["id"]) == id }

    /** The article with its related articles and comment count filled in. */
    fun expanded(a: Map<String, Any?>): MutableMap<String, Any?> {
        val out = LinkedHashMap(a)
        (a["relacionadasIds"] as? List<*>)?.let { ids ->
            out.remove("relacionadasIds")
            out["relacionadas"] = ids.mapNotNull { article(str(it)) }.map { related(it) }
        }
        // Embedded elements (gallery, video) are given by {"ref": id} and served whole.
        (a["c_secundario"] as? Map<*, *>)?.let { s ->
            out["c_secundario"] = LinkedHashMap(s).apply {
                this["elementos"] = (s["elementos"] as? List<*>)?.mapNotNull { e -> (e as? Map<*, *>)?.get("ref")?.let { r -> article(str(r))?.let { element(it, e) } } ?: e }
            }
        }
        val n = comments.count(str(a["id"]))
        if (n > 0) out["totalComentarios"] = n.toString() else out.remove("totalComentarios")
        return out
    }

    private fun related(a: Map<String, Any?>): Map<String, Any?> {
        val r = LinkedHashMap<String, Any?>()
        for (k in listOf("id", "is3idfp", "is3fechapub", "sharePath", "urlc", "titulo", "resumen", "categoria", "imagenURL", "it"))
            a[k]?.let { r[k] = it }
        r["horaPub"] = str(a["fechaPublicacion"]).substringAfter(' ', "")
        r["urlNota"] = a["urlc"]
        val n = comments.count(str(a["id"]))
        if (n > 0) r["totalComentarios"] = n.toString()
        return r
    }

    /** A feed element (contenido holds the body) built from an article. */
    private fun element(a: Map<String, Any?>, extra: Map<*, *>): Map<String, Any?> {
        val art = expanded(a)
        val e = LinkedHashMap<String, Any?>()
        for (k in listOf(
            "id", "tipoContenido", "esOpinion", "libre", "libreReg", "imagenURL", "titulo", "categoria", "resumen",
            "fechaPublicacion", "urlc", "siteIndex", "it", "tipoFormato", "totalComentarios", "totalFotogalerias",
            "totalVideos", "portadaOpinion", "grvideo", "estilo"
        )) art[k]?.let { e[k] = it }
        e["contenido"] = when (str(art["tipoContenido"])) {
            "2", "3", "7" -> art["contenido"]
            else -> art.filterKeys { it != "contenido" }
        }
        for ((k, v) in extra) if (k != "ref") e[k.toString()] = v
        return e
    }
    // </editor-fold>

    // <editor-fold desc="Sections and feeds">
    fun sections(): Resp? {
        val text = c.text("secciones.json") ?: return null
        return Resp.json(Regex("\\{\\{feed\\|([A-Za-z0-9_]+)\\}\\}").replace(text) { Content.md5(feedText(it.groupValues[1]) ?: "") })
    }

    fun feed(file: String): Resp? {
        if (file.endsWith("_checksum.json")) {
            val text = feedText(file.removeSuffix("_checksum.json")) ?: return null
            return Resp.json(mapOf("checksum" to Content.md5(text)))
        }
        return feedText(file.removeSuffix(".json"))?.let { Resp.json(it) }
    }

    private fun feedText(name: String): String? = c.json("feeds/$name.json")?.let { Json.write(expand(it)) }

    private fun expand(v: Any?): Any? = when (v) {
        is Map<*, *> -> {
            val ref = v["ref"]
            if (ref != null) article(str(ref))?.let { element(it, v) }
            else v.entries.associateTo(LinkedHashMap()) { (k, x) ->
                val e = expand(x)
                k.toString() to (if (k == "elementos" && e is List<*>) positions(e) else e)
            }
        }
        is List<*> -> v.mapNotNull { expand(it) }
        else -> v
    }

    /** Elements without a position take their place in the list, for every column count. */
    @Suppress("UNCHECKED_CAST")
    private fun positions(list: List<*>): List<Any?> = list.mapIndexed { i, e ->
        if (e !is Map<*, *>) e else {
            val m = LinkedHashMap(e as Map<String, Any?>)
            val layout = LinkedHashMap((m["layout"] as? Map<String, Any?>) ?: emptyMap())
            for (k in listOf("pos", "A", "B", "C", "D")) if (!layout.containsKey(k)) layout[k] = i.toLong()
            m["layout"] = layout
            m
        }
    }
    // </editor-fold>

    // <editor-fold desc="Article services">
    /** url_ws_articulos: articulo|videolocal|fotogaleria/<id>/<app>, elementocxense/<app>?cxense=, <sharePath>/<app>. */
    fun wsArticle(r: Req): Resp? {
        val p = r.segments.drop(1)
        if (p.isEmpty()) return null
        val a = when (p[0]) {
            "articulo", "videolocal", "fotogaleria" -> article(p.getOrNull(1))
            "elementocxense" -> r.param("cxense")?.let { key ->
                articles().firstOrNull { str(it["is3idfp"]) == key || sameUrl(str(it["urlc"]), key) }
            }
            else -> {
                val path = p.dropLast(1).joinToString("/")
                articles().firstOrNull { str(it["sharePath"]) == path }
            }
        } ?: return null
        return Resp.json(wsFormat(a))
    }

    /** The article service flags opinion pieces with a boolean (feeds use 1). */
    private fun wsFormat(a: Map<String, Any?>): Map<String, Any?> =
        expanded(a).also { if (str(it["esOpinion"]) == "1") it["esOpinion"] = true }

    /** url_ws_liga_universal + app + "?url=": the article published at that site address. */
    fun ligaUniversal(r: Req): Resp? {
        val url = r.query["url"] ?: return null
        // Web items are links out, not articles of the site.
        return articles().firstOrNull { str(it["tipoContenido"]) != "7" && sameUrl(str(it["urlc"]), url) }?.let { Resp.json(wsFormat(it)) }
    }

    /** Same address, or the same page path under another site (deep links put the article path after a site base). */
    private fun sameUrl(a: String, b: String): Boolean {
        fun norm(u: String) = u.trim().lowercase().substringBefore('?').substringBefore('#')
            .replace(Regex("^https?:/+"), "").removePrefix("www.").replace(Regex("/+"), "/").trimEnd('/')
        val path = norm(a).substringAfter('/', "")
        return a.isNotEmpty() && (norm(a) == norm(b) || (path.isNotEmpty() && norm(b).endsWith("/$path")))
    }

    /** url_ws_busquedas: JSON body with texto, elemento, fechaInicial/fechaFinal (yyyyMMdd), indiceDePagina (from 0), resultadosPorPagina. */
    fun search(r: Req): Resp {
        val q = (try { Json.parse(r.bodyText) } catch (e: Exception) { null }) as? Map<*, *> ?: emptyMap<String, Any?>()
        val words = Content.plain(str(q["texto"])).split(Regex("\\s+")).filter { it.isNotEmpty() }
        val tipo = str(q["elemento"])
        val from = str(q["fechaInicial"]).ifEmpty { "00000000" }
        val to = str(q["fechaFinal"]).ifEmpty { "99999999" }
        val page = str(q["indiceDePagina"]).toIntOrNull()?.coerceAtLeast(0) ?: 0
        val size = str(q["resultadosPorPagina"]).toIntOrNull()?.takeIf { it > 0 } ?: 10
        val found = articles().filter { a ->
            val t = str(a["tipoContenido"])
            val typeOk = when (tipo) {
                "1" -> t == "1"
                "2" -> t == "2"
                "3" -> t == "3"
                else -> t in listOf("1", "2", "3")
            }
            val day = str(a["is3fechapub"]).take(10).replace("-", "")
            val text = Content.plain(listOf("titulo", "resumen", "texto", "categoria", "autor").joinToString(" ") { str(a[it]) })
            typeOk && day in from..to && words.isNotEmpty() && words.all { text.contains(it) }
        }.sortedByDescending { str(it["is3fechapub"]) }
        val pages = (found.size + size - 1) / size
        val results = found.drop(page * size).take(size).map { a ->
            mapOf(
                "idElementoCMS" to a["id"], "idExterno" to "", "idProducto" to a["idProducto"],
                "tipoElementoBusqueda" to a["tipoContenido"], "tipoElementoCMS" to a["tipoElemento"],
                "titulo" to a["titulo"], "tituloDetalle" to a["titulo"], "resumen" to a["resumen"],
                "texto" to a["texto"], "autor" to a["autor"], "fechaPublicacion" to a["fechaPublicacion"],
                "seccion" to a["categoria"], "urlImagen" to a["imagenURL"], "urlc" to a["urlc"],
                "libre" to (str(a["libre"]) == "1"), "libreReg" to (a["libreReg"] ?: a["libre"]),
                "siteIndex" to a["siteIndex"], "luceneId" to "cancha-" + str(a["id"]), "tipoWSS" to a["sharePath"],
                "is3idfp" to a["is3idfp"], "is3fechapub" to a["is3fechapub"], "isCompletedInfo" to true
            )
        }
        return Resp.json(
            mapOf("totalDeResultados" to found.size, "maximoDePaginas" to pages, "pagina" to page, "resultados" to results)
        )
    }

    /** url_wsshare + <red>/<product>/android/<sharePath>: texts to share that article (or printed page) on that network. */
    fun shareService(r: Req): Resp? {
        val p = r.segments
        if (p.size < 5) return null
        val red = p[1]
        val a = articles().firstOrNull { str(it["sharePath"]) == p.drop(4).joinToString("/") } ?: printedPage(p.drop(4))
            ?: sharedComment(p.drop(4).joinToString("/")) ?: return null
        val values = mapOf(
            "titulo" to Content.xml(str(a["titulo"])), "resumen" to Content.xml(str(a["resumen"])),
            "imagen" to Content.xml(str(a["imagenURL"])), "url" to Content.xml(str(a["urlc"]))
        )
        val tpl = c.text("share/servicio.xml", values) ?: return null
        // Only the asked network and the default entry, or every one for "todas".
        val body = if (red == "todas") tpl else Regex("<(facebook|twitter|correo|whatsapp)>.*?</\\1>", RegexOption.DOT_MATCHES_ALL)
            .replace(tpl) { if (it.groupValues[1] == red) it.value else "" }
        return Resp.xml(body)
    }

    /** A comment shared by its tipowss (<idelemento>-<consecutivo>): its article, quoting the comment. */
    private fun sharedComment(tipowss: String): Map<String, Any?>? {
        val (id, k) = comments.find(tipowss) ?: return null
        return article(id)?.let { it + ("resumen" to "\"${k.texto}\" - ${k.nombre}") }
    }

    /** A printed-edition page shared as impresa/<directorio>/<yyyyMMdd>/<page>: its section file and the notes on it. */
    private fun printedPage(p: List<String>): Map<String, Any?>? {
        if (p.size != 4 || p[0] != "impresa") return null
        fun tag(xml: String, name: String) = Regex("<$name>(.*?)</$name>", RegexOption.DOT_MATCHES_ALL).find(xml)?.groupValues?.get(1) ?: ""
        val values = mapOf("fecha" to p[2])
        val seccion = c.text("impresa/${p[1]}.xml", values) ?: return null
        val pagina = Regex("<pagina>(.*?)</pagina>").findAll(seccion).map { it.groupValues[1] }.firstOrNull { tag(it, "numPag") == p[3] } ?: return null
        val notas = Regex("<notaspagina><numPag>${Regex.escape(p[3])}</numPag>(.*?)</notaspagina>", RegexOption.DOT_MATCHES_ALL)
            .find(c.text("impresa/${tag(seccion, "id")}.xml", values) ?: "")?.groupValues?.get(1) ?: ""
        val titulos = Regex("<titulo>(.*?)</titulo>").findAll(notas).map { it.groupValues[1] }.joinToString(". ")
        return mapOf("titulo" to tag(seccion, "nombre") + ", página " + p[3], "resumen" to titulos, "imagenURL" to tag(pagina, "thumbUrl"), "urlc" to tag(pagina, "urlCompartir"))
    }
    // </editor-fold>

    companion object {
        fun str(v: Any?): String = when (v) {
            null -> ""
            is Double -> if (v == Math.floor(v)) v.toLong().toString() else v.toString()
            else -> v.toString()
        }

        val DAY = SimpleDateFormat("dd/MM/yyyy", Content.LOCALE_MX)
        val HOUR = SimpleDateFormat("HH:mm", Content.LOCALE_MX)
    }
}

/** Comments per article (idelemento): seeded from content/comentarios.json, new ones kept in memory. */
internal class Comments(private val c: Content) {
    class Comment(val id: Int, val nombre: String, val localidad: String, val fecha: String, val hora: String, val texto: String)

    private var data: MutableMap<String, MutableList<Comment>>? = null
    private var next = 1
    var vetadas: List<String> = emptyList()
        private set

    @Synchronized
    private fun all(): MutableMap<String, MutableList<Comment>> {
        data?.let { return it }
        val map = LinkedHashMap<String, MutableList<Comment>>()
        val seed = c.json("comentarios.json") as? Map<*, *>
        vetadas = (seed?.get("palabrasVetadas") as? List<*>)?.map { Content.plain(News.str(it)) } ?: emptyList()
        (seed?.get("comentarios") as? Map<*, *>)?.forEach { (id, list) ->
            map[id.toString()] = (list as? List<*>)?.mapNotNull { it as? Map<*, *> }?.map { m ->
                Comment(next++, News.str(m["nombre"]), News.str(m["localidad"]), News.str(m["fecha"]), News.str(m["hora"]), News.str(m["texto"]))
            }?.toMutableList() ?: ArrayList()
        }
        data = map
        return map
    }

    @Synchronized
    fun count(id: String): Int = all()[id]?.size ?: 0

    @Synchronized
    fun page(id: String, page: Int, size: Int): List<Comment> =
        (all()[id] ?: emptyList<Comment>()).drop((page - 1).coerceAtLeast(0) * size).take(size)

    /** Newest first. */
    @Synchronized
    fun add(id: String, nombre: String, localidad: String, texto: String): Comment {
        val now = java.util.Date()
        val comment = Comment(next++, nombre, localidad, News.DAY.format(now), News.HOUR.format(now), texto)
        all().getOrPut(id) { ArrayList() }.add(0, comment)
        return comment
    }

    /** Comments are found by the tipowss the list gives them: "<idelemento>-<consecutivo>". */
    @Synchronized
    fun find(tipowss: String): Pair<String, Comment>? {
        val id = tipowss.substringBefore('-')
        val n = tipowss.substringAfter('-', "").toIntOrNull() ?: return null
        return all()[id]?.firstOrNull { it.id == n }?.let { id to it }
    }
}
