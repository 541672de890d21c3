// Stand-in for the app's news server (not reachable here): device id (GRID), access and paywall
// services (they always refuse: the user stays a non-subscriber), comments, push alert settings,
// polls, newsletter, e-mail share, statistics hits, ad catalogue and ad pages. What the app sends is kept in memory
// for as long as the server runs.
package com.tallevel.standin

import com.tallevel.standin.News.Companion.str

internal class Services(private val c: Content, private val news: News) {

    // <editor-fold desc="GRID">
    /** R.string.url_wsgrid: form field "parametros" = <ParametrosWS><Parametro><nombre/><valor/>... */
    fun grid(r: Req): Resp {
        val params = Regex("<nombre>(.*?)</nombre>\\s*<valor>(.*?)</valor>", RegexOption.DOT_MATCHES_ALL)
            .findAll(r.form["parametros"] ?: r.bodyText).associate { it.groupValues[1] to it.groupValues[2] }
        val fecha = Content.date("yyyy-MM-dd HH:mm:ss", 0)
        val device = (params["UniqueID"] ?: "") + (params["UID1"] ?: "")
        val grid = params["GRID"]?.takeIf { it.isNotBlank() }
            ?: if (device.isNotBlank()) "GR" + Content.md5(device).take(16).uppercase() else ""
        val error = if (grid.isEmpty()) "Parametros incompletos" else ""
        return Resp.xml(
            "<?xml version=\"1.0\" encoding=\"utf-8\"?><RespuestaGRID><GRID>$grid</GRID><Error>$error</Error>" +
                "<Fecha>$fecha</Fecha></RespuestaGRID>"
        )
    }
    // </editor-fold>

    // <editor-fold desc="Access, subscription, paywall">
    fun acceso(r: Req, service: String): Resp = when (service) {
        // App experience (metered content): the file for the user type sent, else the general one.
        "experiencia" -> Resp.xml(c.text("paywall/experiencia_${r.param("status") ?: ""}.xml") ?: c.text("paywall/experiencia.xml") ?: "")
        "escape" -> Resp.xml("<?xml version=\"1.0\" encoding=\"utf-8\"?><Escape><estatus>0</estatus><valorEncriptado></valorEncriptado><appEstatus>2</appEstatus></Escape>")
        "entitlements" -> Resp.json(mapOf("entitlements" to emptyList<Any>()))
        "guardausuario", "vinculatoken" -> Resp.json(mapOf("estatus" to 0, "mensaje" to "No fue posible completar el registro."))
        "asociafb" -> Resp.xml(
            "<?xml version=\"1.0\" encoding=\"utf-8\"?><AsociaRedSocial><IdEstatus>19</IdEstatus>" +
                "<descripcion>Slot unavailable</descripcion><DescripcionSp>No hay espacio disponible para asociar tu cuenta.</DescripcionSp></AsociaRedSocial>"
        )
        "registracompra", "guardacompra" -> Resp.xml(
            "<?xml version=\"1.0\" encoding=\"utf-8\"?><RegistroCompra><estatus>0</estatus>" +
                "<mensaje>La compra no pudo ser reconocida.</mensaje></RegistroCompra>"
        )
        "resultado" -> Resp.text("OK")
        // validar, quitarsesion and every other access check: no subscription, app closed.
        else -> Resp.xml(
            "<?xml version=\"1.0\" encoding=\"utf-8\"?><ValidaAcceso><estatus>0</estatus><token></token><urlEstatus></urlEstatus>" +
                "<userName></userName><diasPorNavegarTrial>0</diasPorNavegarTrial><appEstatus>2</appEstatus>" +
                "<noSuscriptor></noSuscriptor><nombreSuscriptor></nombreSuscriptor><valorEncriptado></valorEncriptado>" +
                "<alertaTrial>0</alertaTrial><ticket></ticket><usuarioInfostats></usuarioInfostats><perfil>3</perfil>" +
                "<estatusCX>0</estatusCX><fechaRegistro></fechaRegistro><IdUniversal></IdUniversal></ValidaAcceso>"
        )
    }

    /** The sign-in form of the paywall pages: no account here has a subscription. */
    fun paywallLogin(r: Req): Resp? {
        val cuenta = Content.xml(r.param("cuenta") ?: "")
        // Only the account name is read, and only to fill the refusal page. No password or other
        // credential is checked, so every sign-in ends in the same non-subscriber answer, unlike
        // the real paywall, which would sign a subscribing account in.
        return c.text("paywall/respuesta.html", mapOf("cuenta" to cuenta.ifEmpty { "indicada" }))?.let { Resp.html(it) }
    }
    // </editor-fold>

    // <editor-fold desc="Comments">
    fun comments(r: Req, service: String): Resp? {
        val id = r.param("idelemento") ?: ""
        return when (service) {
            "TotalComentarios" -> {
                val n = news.comments.count(id)
                val perPage = r.param("elementosXpag")?.toIntOrNull()?.takeIf { it > 0 } ?: 10
                Resp.xml(
                    "<?xml version=\"1.0\" encoding=\"utf-8\"?><Comentarios><TotalComentarios>$n</TotalComentarios>" +
                        "<TotalPaginas>${(n + perPage - 1) / perPage}</TotalPaginas><AreaHabilitada>1</AreaHabilitada></Comentarios>"
                )
            }
            "Comentarios" -> {
                val page = r.param("pagina")?.toIntOrNull() ?: 1
                val size = r.param("elementosXpag")?.toIntOrNull()?.takeIf { it > 0 } ?: 10
                val sb = StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><Comentarios>")
                for (k in news.comments.page(id, page, size)) {
                    sb.append("<Comentario><Consecutivo>").append(k.id).append("</Consecutivo><Nombre>").append(Content.xml(k.nombre))
                        .append("</Nombre><Localidad>").append(Content.xml(k.localidad)).append("</Localidad><Fecha>").append(k.fecha)
                        .append("</Fecha><hora>").append(k.hora).append("</hora><TextoComent>").append(Content.xml(k.texto))
                        .append("</TextoComent><tipowss>").append(id).append('-').append(k.id).append("</tipowss></Comentario>")
                }
                Resp.xml(sb.append("</Comentarios>").toString())
            }
            "InsertaComentarios2020" -> {
                val texto = (r.form["comentario"] ?: "").trim()
                val nombre = (r.form["nombre"] ?: "").trim()
                val (ok, vetado, palabrotas) = when {
                    id.isEmpty() || news.article(id) == null -> Triple(false, "La nota ya no admite comentarios.", "")
                    texto.isEmpty() || nombre.isEmpty() -> Triple(false, "Escribe tu nombre y tu comentario.", "")
                    news.comments.vetadas.any { Content.plain(texto).contains(it) } ->
                        Triple(false, "", "Tu comentario contiene palabras no permitidas.")
                    else -> Triple(true, "", "")
                }
                // Accepted comments are kept only in this server's memory and are lost when it
                // stops, unlike the real comment service, which stores them.
                if (ok) news.comments.add(id, nombre, (r.form["localidad"] ?: "").trim(), texto)
                Resp.xml(
                    "<?xml version=\"1.0\" encoding=\"utf-8\"?><Respuesta><insertado>${if (ok) 1 else 0}</insertado>" +
                        "<msjvetado>${Content.xml(vetado)}</msjvetado><msjpalabrotas>${Content.xml(palabrotas)}</msjpalabrotas></Respuesta>"
                )
            }
            else -> null
        }
    }

    /** url_denuncia_comentario {tipowss}/{idapp}: who receives the report and what it says. */
    fun denuncia(r: Req): Resp? {
        val tipowss = r.segments.getOrNull(1) ?: return null
        val (id, k) = news.comments.find(tipowss) ?: return null
        val titulo = str(news.article(id)?.get("titulo"))
        val contactos = (c.json("denuncia.json") as? Map<*, *>)?.get("contactos") ?: emptyList<Any>()
        return Resp.json(
            mapOf(
                "contactos" to contactos,
                "subject" to "Denuncia de comentario $tipowss",
                "body" to "<p>Se reporta el comentario de <b>${Content.xml(k.nombre)}</b> (${k.fecha} ${k.hora}) en la nota " +
                    "<b>${Content.xml(titulo)}</b>:</p><span class=\"span1\">${Content.xml(k.texto)}</span>"
            )
        )
    }
    // </editor-fold>

    // <editor-fold desc="Push alerts">
    private class Device(val id: String, var token: String) {
        var plaza = ""
        var habilitado = "1"
        var breakingNews = "1"
        var dias = "127"
        var horaInicial = "00:00:01"
        var horaFinal = "23:59:00"
        val equipos = LinkedHashMap<String, String>()
        val partidos = LinkedHashMap<String, String>()
        val alertas = LinkedHashMap<Int, Map<String, Any>>()
    }

    private val devices = LinkedHashMap<String, Device>()
    private var nextDevice = 5001
    private var nextAlert = 1

    private fun respuesta(tipo: Int, mensaje: String, extra: String = "") =
        Resp.xml("<?xml version=\"1.0\" encoding=\"utf-8\"?><respuesta tipo=\"$tipo\" mensaje=\"${Content.xml(mensaje)}\"$extra/>")

    /** url_pn_ws + "/" + action (form posts), or url_pn_ws itself for the SOAP custom alert. */
    @Synchronized
    fun push(r: Req, action: String): Resp {
        if (action.isEmpty()) return customAlert(r.bodyText)
        val idDisp = r.param("idDispositivo") ?: ""
        if (action == "RegistraDispositivo") {
            val token = r.param("registrationId") ?: ""
            if (token.isEmpty()) return respuesta(0, "Falta el registro del dispositivo")
            val d = devices[idDisp] ?: devices.values.firstOrNull { it.token == token }
                ?: Device((nextDevice++).toString(), token).also { devices[it.id] = it }
            d.token = token
            d.plaza = r.param("idPlaza") ?: d.plaza
            return respuesta(1, "Dispositivo registrado", " idDispositivo=\"${d.id}\"")
        }
        val d = devices[idDisp] ?: return respuesta(0, "Dispositivo no registrado")
        when (action) {
            "ConfiguraAlertaNoticias" -> d.breakingNews = r.param("habilitado") ?: d.breakingNews
            "ConfiguraPeriodoAlertas" -> {
                d.dias = r.param("dias") ?: d.dias
                d.horaInicial = r.param("horaInicial") ?: d.horaInicial
                d.horaFinal = r.param("horaFinal") ?: d.horaFinal
                d.habilitado = r.param("habilitado") ?: d.habilitado
                d.plaza = r.param("idPlaza") ?: d.plaza
            }
            "ConfiguraAlertaEquipo" -> setOrRemove(d.equipos, r.param("IdEquipo"), r.param("Comentarios"))
            "ConfiguraAlertaPartido" -> setOrRemove(d.partidos, r.param("idPartido"), r.param("comentarios"))
            "ObtenerAlertasConfiguradas" -> return Resp.xml(settings(d))
            else -> return respuesta(0, "Servicio desconocido")
        }
        return respuesta(1, "Configuración guardada")
    }

    private fun setOrRemove(map: MutableMap<String, String>, id: String?, value: String?) {
        if (id.isNullOrEmpty()) return
        if (value.isNullOrEmpty() || value == "0") map.remove(id) else map[id] = value
    }

    private fun settings(d: Device): String {
        val sb = StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><configuracion>")
        sb.append("<plaza id=\"").append(d.plaza).append("\"/><tiempo dias=\"").append(d.dias).append("\" horaInicial=\"")
            .append(d.horaInicial).append("\" horaFinal=\"").append(d.horaFinal).append("\"/><habilitado estado=\"")
            .append(d.habilitado).append("\"/><breakingNews habilitado=\"").append(d.breakingNews).append("\"/><equipos>")
        d.equipos.forEach { (id, k) -> sb.append("<equipo id=\"").append(Content.xml(id)).append("\" comentarios=\"").append(Content.xml(k)).append("\"/>") }
        sb.append("</equipos><partidos>")
        d.partidos.forEach { (id, k) -> sb.append("<partido id=\"").append(Content.xml(id)).append("\" comentarios=\"").append(Content.xml(k)).append("\"/>") }
        sb.append("</partidos><alertasPersonalizadas>")
        d.alertas.forEach { (id, a) ->
            sb.append("<alerta idAlerta=\"").append(id).append("\" dias=\"").append(a["dias"]).append("\" fechaInicial=\"")
                .append(Content.xml(a["fechaInicial"] as String)).append("\" fechaFinal=\"").append(Content.xml(a["fechaFinal"] as String))
                .append("\" criterio=\"").append(Content.xml(a["criterio"] as String)).append("\" habilitado=\"1\">")
            @Suppress("UNCHECKED_CAST")
            (a["secciones"] as List<String>).forEach { sb.append("<secciones idSeccion=\"").append(Content.xml(it)).append("\"/>") }
            sb.append("</alerta>")
        }
        return sb.append("</alertasPersonalizadas></configuracion>").toString()
    }

    /** The service's own date form for an alert's dates, "M/d/yyyy h:mm:ss AM", from the app's "MM/dd/yyyy HH:mm:ss". */
    private fun wsDate(s: String): String = try {
        java.text.SimpleDateFormat("M/d/yyyy h:mm:ss a", java.util.Locale.US)
            .format(java.text.SimpleDateFormat("MM/dd/yyyy HH:mm:ss", java.util.Locale.US).parse(s)!!)
    } catch (e: java.text.ParseException) {
        s
    }

    /** SOAP 1.2 body: IdAlerta, IdDispositivo, Dias, FechaInicial, FechaFinal, CriterioBusqueda, IdSeccion..., Opcion (0 deletes). */
    private fun customAlert(soap: String): Resp {
        fun tag(name: String) = Regex("<$name>(.*?)</$name>", RegexOption.DOT_MATCHES_ALL).find(soap)?.groupValues?.get(1)?.trim() ?: ""
        val d = devices[tag("IdDispositivo")] ?: return respuesta(0, "Dispositivo no registrado")
        val id = tag("IdAlerta").toIntOrNull() ?: 0
        if (tag("Opcion") == "0") {
            return if (d.alertas.remove(id) != null) respuesta(1, "Alerta eliminada") else respuesta(0, "La alerta no existe")
        }
        val criterio = tag("CriterioBusqueda").replace("&amp;", "&").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
        if (criterio.isEmpty()) return respuesta(0, "Escribe las palabras de la alerta")
        val key = if (id > 0 && d.alertas.containsKey(id)) id else nextAlert++
        d.alertas[key] = mapOf(
            "dias" to (tag("Dias").toIntOrNull() ?: 0), "fechaInicial" to wsDate(tag("FechaInicial")), "fechaFinal" to wsDate(tag("FechaFinal")),
            "criterio" to criterio,
            "secciones" to Regex("<IdSeccion>(.*?)</IdSeccion>").findAll(soap).map { it.groupValues[1] }.toList()
        )
        return respuesta(1, "Alerta guardada", " idAlerta=\"$key\"")
    }
    // </editor-fold>

    // <editor-fold desc="Polls">
    private val votes = HashMap<String, Int>()

    /** consulta: questions with hits (seed + votes); respuesta: counts one vote. */
    @Synchronized
    fun polls(r: Req, service: String): Resp? {
        val preguntas = (c.json("sondeos.json") as? List<*>)?.mapNotNull { it as? Map<*, *> } ?: return null
        if (service == "respuesta") {
            val q = preguntas.firstOrNull { str(it["id"]) == r.param("idPregunta") }
            val a = (q?.get("respuestas") as? List<*>)?.mapNotNull { it as? Map<*, *> }?.firstOrNull { str(it["id"]) == r.param("idRespuesta") }
                ?: return respuesta(0, "Respuesta no válida")
            val key = str(q["id"]) + "/" + str(a["id"])
            votes[key] = (votes[key] ?: 0) + 1
            val hits = (str(a["hits"]).toIntOrNull() ?: 0) + votes[key]!!
            return respuesta(1, "Gracias por participar", " hits=\"$hits\"")
        }
        if (service != "consulta") return null
        val sb = StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><Sondeos>")
        for (q in preguntas) {
            sb.append("<Pregunta id=\"").append(str(q["id"])).append("\" titulo=\"").append(Content.xml(str(q["titulo"])))
                .append("\" idCMS=\"").append(str(q["idCMS"])).append("\" img=\"").append(Content.xml(str(q["img"])))
                .append("\" fechainicio=\"").append(str(q["fechainicio"])).append("\" horainicio=\"").append(str(q["horainicio"]))
                .append("\" fechafin=\"").append(str(q["fechafin"])).append("\" horafin=\"").append(str(q["horafin"])).append("\">")
            for (a in (q["respuestas"] as? List<*>)?.mapNotNull { it as? Map<*, *> } ?: emptyList()) {
                val hits = (str(a["hits"]).toIntOrNull() ?: 0) + (votes[str(q["id"]) + "/" + str(a["id"])] ?: 0)
                sb.append("<Respuesta id=\"").append(str(a["id"])).append("\" titulo=\"").append(Content.xml(str(a["titulo"])))
                    .append("\" hits=\"").append(hits).append("\" img=\"").append(Content.xml(str(a["img"]))).append("\"/>")
            }
            sb.append("</Pregunta>")
        }
        return Resp.xml(sb.append("</Sondeos>").toString())
    }
    // </editor-fold>

    // <editor-fold desc="Newsletter, e-mail share">
    /** url_video_newsletter: IdCanal, IdPrograma, IdUsuario, Email -> <string>message|code</string>. */
    fun newsletter(r: Req): Resp {
        val email = (r.param("Email") ?: "").trim()
        // Nothing is subscribed here. IdCanal, IdPrograma and IdUsuario are not read, so the
        // answer depends only on whether Email has the form of an address, unlike the real
        // newsletter service, which records the subscription.
        val msg = if (!Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$").matches(email)) "Error|Correo no válido"
        else "Listo, enviaremos los nuevos videos de {programa} a ${Content.xml(email)}.|1"
        return Resp.xml("<?xml version=\"1.0\" encoding=\"utf-8\"?><string>$msg</string>")
    }

    /** url_email_share: the mail counts as sent when its recipient is an address. */
    fun emailShare(r: Req): Resp {
        val to = (r.form["toEmail"] ?: "").trim()
        // No mail is sent. Only toEmail is read, and any value shaped like an address gets
        // enviado="1", unlike the real share service, which delivers the message.
        if (!Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$").matches(to)) return Resp(400, "text/plain; charset=utf-8", "Destinatario no válido".toByteArray())
        return Resp.xml("<?xml version=\"1.0\" encoding=\"utf-8\"?><respuesta enviado=\"1\"/>")
    }
    // </editor-fold>

    // <editor-fold desc="Statistics">
    private val hits = ArrayList<Map<String, String>>()

    /** url_infostats: every hit is kept (its query parameters). */
    @Synchronized
    fun infostats(r: Req): Resp {
        // The hit is only stored in memory so that hits() can count it. Nothing reaches a
        // statistics service, and the answer is always the same pixel.
        hits.add(r.query)
        return Resp(200, "image/gif", Media.PIXEL_GIF)
    }

    /** How many of the kept hits carry all these parameter values (names case-insensitive). */
    @Synchronized
    fun hits(query: Map<String, String>): Int = hits.count { h -> query.all { (k, v) -> h[k] == v } }
    // </editor-fold>

    // <editor-fold desc="Ads">
    /** url_ads_catalog: /ads/catalogo/<idApp>/<idPlaza>?checksum=; only the checksum when the app's copy is current. */
    fun adsCatalog(r: Req): Resp? {
        val idApp = r.segments.getOrNull(2) ?: return null
        val text = c.text("anuncios/catalogo_$idApp.json") ?: c.text("anuncios/catalogo.json") ?: return null
        val sum = Content.md5(text)
        if (r.param("checksum") == sum) return Resp.json(mapOf("checksum" to sum))
        @Suppress("UNCHECKED_CAST")
        val m = LinkedHashMap(Json.parse(text) as Map<String, Any?>)
        m["checksum"] = sum
        return Resp.json(m)
    }

    /** The page of an ad position (AdConfig url): a house ad sized as asked. */
    fun adPage(r: Req): Resp? {
        val values = mapOf(
            "posicion" to Content.xml(r.param("pos") ?: ""), "seccion" to Content.xml(r.param("seccion") ?: "portada"),
            "ancho" to (r.param("anchoc")?.toIntOrNull() ?: 320).toString(), "alto" to (r.param("altoc")?.toIntOrNull() ?: 50).toString()
        )
        return c.text("anuncios/anuncio.html", values)?.let { Resp.html(it) }
    }
    // </editor-fold>
}
