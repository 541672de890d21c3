// Stand-in for the app's news server (not reachable here): the match pages the scoreboards open in
// the web view, built from the same content files the scoreboards read. /web/cronica?idpartido=<idFC>
// (a league's url_seguimientos) shows a Liga MX match's score, lineups and minute-by-minute
// narration from its match-day file (another league's match: as the game centre); /web/gamecenter?idpartido=<idFC> (url_mlbmam, url_nbamam,
// url_nflmam) shows a match's score by innings or quarters from the scores files.
package com.tallevel.standin

import org.w3c.dom.Element
import javax.xml.parsers.DocumentBuilderFactory

internal class Scores(private val c: Content) {

    fun page(name: String, r: Req): Resp? {
        val id = r.param("idpartido") ?: return null
        return if (name == "cronica") cronica(id) ?: gamecenter(id) else gamecenter(id)
    }

    private fun parse(rel: String): Element? = c.served(rel)?.let {
        DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it.byteInputStream(Charsets.UTF_8)).documentElement
    }

    private fun Element.children(tag: String): List<Element> {
        val out = ArrayList<Element>()
        var n = firstChild
        while (n != null) {
            if (n is Element && n.tagName == tag) out.add(n)
            n = n.nextSibling
        }
        return out
    }

    private fun Element.text(tag: String): String = children(tag).firstOrNull()?.textContent?.trim() ?: ""

    private fun html(title: String, body: String): Resp = Resp.html(
        "<!DOCTYPE html><html lang=\"es\"><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">" +
            "<title>${Content.xml(title)}</title><style>body{font-family:sans-serif;margin:0;padding:16px;color:#1c1c1c}" +
            "h1{font-size:21px;color:#0B6E4F}h2{font-size:17px;color:#0B6E4F}table{width:100%;border-collapse:collapse}" +
            "td,th{padding:6px;border-bottom:1px solid #e5e5e5;text-align:left}</style></head><body>$body</body></html>"
    )

    private fun score(l: String, ml: String, mv: String, v: String) =
        Content.xml(l) + " " + (if (ml.isEmpty()) "vs" else Content.xml("$ml - $mv")) + " " + Content.xml(v)

    /** A Liga MX match from the match-day files: score, lineups of both teams and the narration, newest first. */
    private fun cronica(id: String): Resp? {
        for (rel in c.list("ligamx", ".xml").filter { it.startsWith("ligamx/jornada") }) {
            val root = parse(rel) ?: continue
            val p = root.children("partido").firstOrNull { it.text("idFC") == id } ?: continue
            val title = score(p.text("L"), p.text("ML"), p.text("MV"), p.text("V"))
            val sb = StringBuilder("<h1>").append(title).append("</h1><p>").append(Content.xml(p.text("tiempo")))
                .append(" · ").append(Content.xml(p.text("c"))).append(" · ").append(Content.xml(root.text("nombre"))).append("</p>")
            val stats = p.children("estadisticas").firstOrNull()
            if (stats != null) {
                sb.append("<h2>Alineaciones</h2><table><tr><th>").append(Content.xml(p.text("L"))).append("</th><th>")
                    .append(Content.xml(p.text("V"))).append("</th></tr>")
                val local = stats.children("local").firstOrNull()?.children("alineacion") ?: emptyList()
                val visita = stats.children("visitante").firstOrNull()?.children("alineacion") ?: emptyList()
                for (i in 0 until maxOf(local.size, visita.size)) {
                    sb.append("<tr><td>").append(local.getOrNull(i)?.let { Content.xml(it.text("numero") + " " + it.text("nombre")) } ?: "")
                        .append("</td><td>").append(visita.getOrNull(i)?.let { Content.xml(it.text("numero") + " " + it.text("nombre")) } ?: "")
                        .append("</td></tr>")
                }
                sb.append("</table>")
            }
            val narracion = p.children("narraciones").firstOrNull()?.children("narracion") ?: emptyList()
            if (narracion.isNotEmpty()) {
                sb.append("<h2>Minuto a minuto</h2><table>")
                for (n in narracion.sortedByDescending { it.text("minuto").toIntOrNull() ?: 0 }) {
                    sb.append("<tr><td>").append(Content.xml(n.text("minuto"))).append("'</td><td>").append(Content.xml(n.text("texto"))).append("</td></tr>")
                }
                sb.append("</table>")
            } else if (p.text("estatus") == "0") {
                sb.append("<p>El partido aún no comienza.</p>")
            }
            return html(title, sb.toString())
        }
        return null
    }

    /** A match from the scores files: score by innings (e1-e9 visitor, e10-e18 local) or by quarters (q1-q4 "local-visitor"). */
    private fun gamecenter(id: String): Resp? {
        for (rel in c.list("marcadores", ".xml")) {
            val liga = parse(rel)?.children("Liga")?.firstOrNull() ?: continue
            val p = liga.children("Fecha").flatMap { it.children("Partido") }.firstOrNull { it.getAttribute("idFC") == id } ?: continue
            val title = score(p.getAttribute("L"), p.getAttribute("ML"), p.getAttribute("MV"), p.getAttribute("V"))
            val sb = StringBuilder("<h1>").append(title).append("</h1><p>").append(Content.xml(p.getAttribute("tiempo")))
                .append(" · ").append(Content.xml(p.getAttribute("c"))).append(" · ").append(Content.xml(liga.getAttribute("Nombre"))).append("</p><table>")
            if (p.hasAttribute("e1")) {
                sb.append("<tr><th>Entrada</th>").append((1..9).joinToString("") { "<th>$it</th>" }).append("<th>C</th><th>H</th><th>E</th></tr>")
                sb.append("<tr><td>").append(Content.xml(p.getAttribute("V"))).append("</td>")
                    .append((1..9).joinToString("") { "<td>" + Content.xml(p.getAttribute("e$it")) + "</td>" })
                    .append("<td>").append(p.getAttribute("MV")).append("</td><td>").append(p.getAttribute("HtV")).append("</td><td>").append(p.getAttribute("ErV")).append("</td></tr>")
                sb.append("<tr><td>").append(Content.xml(p.getAttribute("L"))).append("</td>")
                    .append((10..18).joinToString("") { "<td>" + Content.xml(p.getAttribute("e$it")) + "</td>" })
                    .append("<td>").append(p.getAttribute("ML")).append("</td><td>").append(p.getAttribute("HtL")).append("</td><td>").append(p.getAttribute("ErL")).append("</td></tr>")
            } else {
                val q = (1..4).map { p.getAttribute("q$it").split('-') }
                sb.append("<tr><th>Cuarto</th>").append((1..4).joinToString("") { "<th>$it</th>" }).append("<th>Total</th></tr>")
                sb.append("<tr><td>").append(Content.xml(p.getAttribute("L"))).append("</td>").append(q.joinToString("") { "<td>" + it[0] + "</td>" })
                    .append("<td>").append(p.getAttribute("ML")).append("</td></tr>")
                sb.append("<tr><td>").append(Content.xml(p.getAttribute("V"))).append("</td>").append(q.joinToString("") { "<td>" + it.getOrElse(1) { "" } + "</td>" })
                    .append("<td>").append(p.getAttribute("MV")).append("</td></tr>")
            }
            return html(title, sb.append("</table>").toString())
        }
        return null
    }
}
