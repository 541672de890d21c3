package com.tallevel.cancha.fcm

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.text.TextUtils
import android.util.Xml
import com.google.firebase.messaging.FirebaseMessaging
import com.tallevel.cancha.interfaces.NoMolestarListener
import com.tallevel.cancha.objects.AlertaEquipoPartido
import com.tallevel.cancha.objects.AlertaPersonalizada
import com.tallevel.cancha.objects.AlertasConfig
import com.tallevel.cancha.parsers.AlertasConfigContentHandler
import com.tallevel.cancha.parsers.FCMContentHandler
import com.tallevel.cancha.parsers.GCMContentHandler
import com.tallevel.cancha.utils.Utils
import com.tallevel.grdroid.cierre.Cierre
import com.tallevel.grdroid.conexion.Net
import com.tallevel.grdroid.grid.GRID
import com.tallevel.grdroid.grid.GRIDInstallation
import com.tallevel.grdroid.interfaces.DownloadListener
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.utilerias.App
import com.tallevel.grdroid.utilerias.InfoGR
import com.tallevel.grdroid.utilerias.Utilities
import org.xml.sax.ContentHandler

object PushNotification {
    private const val TAG = "PushNotification"

    // GLOBAL PARAMETERS
    private const val PARAM_IDDISPOSITIVO = "IdDispositivo"
    private const val PARAM_IDPLAZA = "idPlaza"
    private const val PARAM_IDAPP = "idAplicacion"
    private const val PARAM_MENSAJE = "mensaje"
    private const val PARAM_TIPO = "tipo"

    // PARAMETROS PARA ALERTAS NOTICIAS
    private const val PARAM_HABILITADO = "habilitado"
    private const val PARAM_DIAS = "dias"
    private const val PARAM_HORAINI = "horaInicial"
    private const val PARAM_HORAFIN = "horaFinal"
    private const val PARAM_COMENTARIOS = "comentarios"
    private const val PARAM_COMMENTS = "Comentarios"

    // PARAMETROS PARA ALERTAS RESULTADOS
    private const val PARAM_IDLIGA = "idLiga"
    private const val PARAM_IDPARTIDO = "idPartido"
    private const val PARAM_IDEQUIPO = "IdEquipo"

    /**
     * Defaults used when registration sets the alert period, covering almost the whole day.
     */
    const val DEFAULT_HORA_INI = "00:00:01"
    const val DEFAULT_HORA_FIN = "23:59:00"
    private const val ID_APP = "1"
    private const val TRUE = "1"
    @Suppress("unused")
    private val idApp: String? = null

    private var cdIdDispositivo: String? = null
    private var cdTipo: String? = null
    private var cdMensaje: String? = null

    private const val PARAM_IDDISP = "idDispositivo"

    @JvmStatic
    var horaInicial: String? = null
    @JvmStatic
    var horaFinal: String? = null

    private var storedConfigs: AlertasConfig? = null

    /**
     * These start as empty lists so that lookups and adds work before any configuration has been
     * fetched.
     */
    private var alertasEquipo: MutableList<AlertaEquipoPartido?>? = ArrayList()
    private var alertasPartido: MutableList<AlertaEquipoPartido?>? = ArrayList()

    /**
     * Método para enviar la petición de configuración de alertas personalizadas al WebService y se le proporciona el objeto de tipo DownloadListener
     * @param context Contexto donde se manda a llamar el método.
     * @param ap  Objeto de tipo AlertaPersonalizada con la configuración para la alerta.
     * @param delete  Variable para indicar la eliminación o agregado de la alerta.
     * @param ch ContentHandler para procesar el parseo de XML.
     * @param dl DownloadListener para realizar acciones cuando el XML se haya descargado.
     */
    @JvmStatic
    fun configuraAlertaPersonalizadaNoticias(
        context: Context?,
        ap: AlertaPersonalizada,
        delete: Boolean,
        ch: ContentHandler?,
        dl: DownloadListener?
    ) {
        val dlm = Utils.getDataManager(context)
        // Throws if no data manager is available for this context.
        val urlWs = dlm!!.getConfig("url_pn_ws")
        val nodo = dlm.getConfig("url_pn_capn")
        val idDisp = dlm.getConfig("pn_id_disp")

        val idPublicacion = Utils.getPlazaFCM(context)

        // Creamos un objeto StringBuilder y hacemos el apéndice del documento XMl
        val builder = StringBuilder()
        builder.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
        builder.append("<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">")
        builder.append("<soap12:Body>")

        // Agregamos el encabezado
        builder.append("<")
        builder.append(nodo)
        builder.append(" xmlns=\"http://ws.tallevel.com/\">")

        // Agregamos los parametros
        builder.append("<IdAlerta>")
        builder.append(ap.idAlerta)
        builder.append("</IdAlerta>")
        builder.append("<IdDispositivo>")
        builder.append(idDisp)
        builder.append("</IdDispositivo>")
        builder.append("<IdAplicacion>")
        val opcion = "1"
        builder.append(ID_APP)
        builder.append("</IdAplicacion>")
        builder.append("<Dias>")
        builder.append(ap.dias)
        builder.append("</Dias>")
        builder.append("<FechaInicial>")
        builder.append(ap.getStartDateTime())
        builder.append("</FechaInicial>")
        builder.append("<FechaFinal>")
        builder.append(ap.getEndDateTime())
        builder.append("</FechaFinal>")
        builder.append("<CriterioBusqueda>")
        // El criterio es texto libre: se escapa para no romper el XML
        builder.append(ap.criterioBusqueda?.let { TextUtils.htmlEncode(it) })
        builder.append("</CriterioBusqueda>")
        builder.append("<ListaSecciones>")
        if (!Utilities.isNullorEmptyList(ap.lstSecciones)) {
            for (secc in ap.lstSecciones!!) {
                builder.append("<Secciones>")
                builder.append("<IdPublicacion>")
                // The same plaza id is repeated in every Secciones entry. Only the section id
                // varies.
                builder.append(idPublicacion)
                builder.append("</IdPublicacion>")
                builder.append("<IdSeccion>")
                builder.append(secc)
                builder.append("</IdSeccion>")
                builder.append("</Secciones>")
            }
        } else {
            // Esto debe corresponder a la sección principal
            builder.append("-1")
        }
        builder.append("</ListaSecciones>")
        // Deletion sends Opcion 0. Add or update sends opcion, which is 1.
        builder.append("<Opcion>").append(if (delete) "0" else opcion).append("</Opcion>")
        builder.append("</").append(nodo).append(">")
        builder.append("</soap12:Body>")
        builder.append("</soap12:Envelope>")

        val cv = ContentValues()
        // The whole SOAP envelope is posted as one value with content type text/xml.
        cv.put("", builder.toString())

        Net.downloadXML(urlWs, Xml.Encoding.UTF_8, ch, cv, null, "text/xml", dl)
    }

    @JvmStatic
    val configs: AlertasConfig
        get() = if (storedConfigs != null) storedConfigs!! else AlertasConfig()

    /**
     * Método para enviar la petición de configuración del dispositivo al WebService
     * @param context Contexto donde se manda a llamar el método.
     */
    @JvmStatic
    fun configuraDispositivo(context: Context, fcmToken: String?): Boolean {
        val grid = GRID.getStoredGRID(context)
        Cierre.recuperarDatosSuscripcion(context)

        // Both the FCM token and the stored GRID are required. Without them nothing is sent, yet
        // the method still returns true.
        if (!Utilities.isNullorEmpty(fcmToken) && !Utilities.isNullorEmpty(grid)) {
            val dlm = Utils.getDataManager(context)
            val wsPN = dlm!!.getConfig("url_pn_ws")
            val rdPN = dlm.getConfig("pn_rd")
            val url = wsPN + "/" + rdPN

            // IdDispositivo
            var idDisp = dlm.getConfig("pn_id_disp")
            if (Utilities.isNullorEmpty(idDisp)) {
                // A device with no stored id registers with "0" instead of an empty value.
                idDisp = "0"
            }

            // Plaza
            val plaza = Utils.getPlazaFCM(context)

            val values = Net.buildContentValues(
                PARAM_IDDISP, idDisp, PARAM_IDAPP, ID_APP, "idAppInfoStats", Utils.getIdGrupo(context),
                PARAM_IDPLAZA, plaza, "registrationId", fcmToken, "usuario", Cierre.getCredentials(context).usuarioInfostats, "grid", grid, "udid1",
                InfoGR.createDeviceID(context), "uniqueID", GRIDInstallation.id(context), "macAddress", App.getMacAddress(context),
                "friendlyName", Build.MODEL, "ip", App.ip, "versionApp", InfoGR.getVersionName(context), "versionOS",
                Build.VERSION.SDK_INT.toString(), "modelo", Build.MODEL, "marca", Build.BRAND, "userAgent", InfoGR.getUserAgent(context)
            )

            val cv = ContentValues()
            val dl = object : DownloadListener {
                override fun onImagesReady() {}

                override fun onXMLReady(success: Boolean) {
                    Log.i(TAG, "success $success :: Configura dispositivo...")

                    if (success) {
                        // Resolves to the private three-argument overload. It reads the
                        // idDispositivo and tipo that FCMContentHandler wrote into cv during
                        // parsing.
                        configuraDispositivo(context, cv, plaza)
                    }
                }
            }

            Net.downloadXML(url, Xml.Encoding.UTF_8, FCMContentHandler(cv), values, InfoGR.getUserAgent(context), dl)
        }

        // Always true. It does not report whether the request was sent or succeeded.
        return true
    }

    /**
     * Método para enviar la petición de configuración de alertas de equipo al WebService
     * mContext  Contexto donde se manda a llamar el método.
     * idEquipo   Identificador del equipo a configurar el alerta.
     * comentarios Comentarios del usuario.
     */
    @JvmStatic
    fun configurarAlertaEquipo(mContext: Context?, idEquipo: String?, comentarios: String?): Boolean {
        val dlm = Utils.getDataManager(mContext)
        val wsPN = dlm!!.getConfig("url_pn_ws")
        val rdPN = dlm.getConfig("url_pn_cae")

        val url = "$wsPN/$rdPN"

        val idDispositivo = dlm.getConfig("pn_id_disp")

        val values = Net.buildContentValues(
            PARAM_IDDISPOSITIVO, idDispositivo, PARAM_IDAPP, ID_APP, PARAM_IDEQUIPO,
            idEquipo, PARAM_COMMENTS, comentarios
        )

        val cv = ContentValues()
        val dl = object : DownloadListener {
            override fun onImagesReady() {}

            override fun onXMLReady(success: Boolean) {
            }
        }

        // The request goes out only once a numeric device id has been stored by a successful
        // registration. The return value is true either way, and the response is ignored.
        if (Utilities.isNumeric(idDispositivo)) {
            Net.downloadXML(url, Xml.Encoding.UTF_8, GCMContentHandler(cv), values, InfoGR.getUserAgent(mContext!!), null, dl)
        }

        return true
    }

    /**
     * Método para enviar la petición de configuración de alertas de noticias al WebService
     * context  Contexto donde se manda a llamar el método.
     * idDispositivo   Identificador del dispositivo a configurar el alerta.
     * habilitado  Indica cuando se desea habilitar o no habilitar el servicio (1 habilitar, 0 no habilitar).
     */
    @JvmStatic
    fun configurarAlertaNoticias(context: Context?, idDispositivo: String?, habilitado: String?) {
        val dlm = Utils.getDataManager(context)
        val wsPN = dlm!!.getConfig("url_pn_ws")
        val rdPN = dlm.getConfig("url_pn_can")

        val url = "$wsPN/$rdPN"

        val values =
            Net.buildContentValues(PARAM_IDDISP, idDispositivo, PARAM_IDAPP, ID_APP, PARAM_HABILITADO, habilitado)

        val cv = ContentValues()
        val dl = object : DownloadListener {
            override fun onImagesReady() {}

            override fun onXMLReady(success: Boolean) {
                // Only tipo is recorded here. The response message is not kept.
                if (success && cv.containsKey(PARAM_TIPO)) {
                    cdTipo = cv.getAsString(PARAM_TIPO)
                }
            }
        }

        if (!Utilities.isNullorEmpty(idDispositivo)) {
            Net.downloadXML(url, Xml.Encoding.UTF_8, FCMContentHandler(cv), values, InfoGR.getUserAgent(context!!), dl)
        }
    }

    /**
     * Método para enviar la petición de obtención de alertas configuradas en el dispositivo al WebService
     * context  Contexto donde se manda a llamar el método.
     * idDispositivo   Identificador del dispositivo a configurar el alerta.
     * listener DownloadListener para realizar acciones cuando el XML se haya descargado.
     */
    @JvmStatic
    fun obtenerAlertasConfiguradas(context: Context?, idDispositivo: String?, listener: DownloadListener?) {
        val dlm = Utils.getDataManager(context)
        val wsPN = dlm!!.getConfig("url_pn_ws")
        val rdPN = dlm.getConfig("url_pn_oac")

        val url = "$wsPN/$rdPN"

        val values = Net.buildContentValues(PARAM_IDDISP, idDispositivo, PARAM_IDAPP, ID_APP)
        val configuraciones = AlertasConfig()

        Net.downloadXML(
            url,
            Xml.Encoding.UTF_8,
            AlertasConfigContentHandler(configuraciones),
            values,
            Utils.getUserAgent(context!!),
            null,
            object : DownloadListener {
                override fun onImagesReady() {}

                override fun onXMLReady(success: Boolean) {
                    // processConfgis runs only when the download succeeded, so a failed fetch
                    // keeps the stored configs, hours and alert lists as they were. The caller's
                    // listener is notified afterwards, so it sees the resulting state.
                    if (success) {
                        processConfgis(configuraciones)
                    }

                    listener?.onXMLReady(success)
                }
            }
        )
    }

    /**
     * Métodos para establecer valor de las alertas
     * @param alertas
     */
    private fun processConfgis(alertas: AlertasConfig) {
        // Replaces the cached state wholesale. Null lists become empty lists, so the later !! on
        // alertasEquipo and alertasPartido hold after any fetch.
        storedConfigs = alertas
        horaFinal = alertas.horaFin
        horaInicial = alertas.horaIni

        alertasPartido = alertas.alertasPartido ?: ArrayList()
        alertasEquipo = alertas.alertasEquipo ?: ArrayList()
    }

    /**
     * Método que permite remover una configuración de una alerta de equipo del arreglo local.
     * @param idEquipo Identificador del equipo.
     */
    @JvmStatic
    fun removeAlertaEquipo(idEquipo: String?) {
        // The loop breaks right after removing, because continuing to iterate a list that was just
        // modified would throw ConcurrentModificationException. Only the first case-insensitive id
        // match is removed.
        for (a in alertasEquipo!!) {
            if (a!!.id.equals(idEquipo, ignoreCase = true)) {
                alertasEquipo!!.remove(a)
                break
            }
        }
    }

    /**
     * Método que permite agregar o reemplazar una configuración de una alerta de equipo en el arreglo local de alertas de equipo.
     * @param aep Objeto de tipo AlertaEquipoPartido con los datos del equipo.
     */
    fun addAlertaEquipo(aep: AlertaEquipoPartido?) {
        // A null alert or null id is ignored. When an alert with the same id already exists, only
        // its comentarios are replaced and its other fields stay as they were.
        val id = aep?.id
        if (id != null) {
            val aux = getAlertaEquipo(id)

            if (aux == null) {
                if (alertasEquipo != null) alertasEquipo!!.add(aep)
            } else {
                aux.comentarios = aep!!.comentarios
            }
        }
    }

    /**
     * Método que permite agregar o reemplazar una configuración de una alerta de partido en el arreglo local de alertas de partidos.
     * @param app Objeto de tipo AlertaEquipoPartido con los datos del partido.
     */
    fun addAlertaPartido(app: AlertaEquipoPartido?) {
        // Same merge rule as addAlertaEquipo: nulls are ignored and an existing match only gets
        // its comentarios updated.
        val id = app?.id
        if (id != null) {
            val aux = getAlertaPartido(id)

            if (aux == null) {
                if (alertasPartido != null) alertasPartido!!.add(app)
            } else {
                aux.comentarios = app!!.comentarios
            }
        }
    }

    fun configurarAlertaPartido(mContext: Context?, idPartido: String?, idLiga: String?, comentarios: String?): Boolean {
        val dlm = Utils.getDataManager(mContext)
        val wsPN = dlm!!.getConfig("url_pn_ws")
        val rdPN = dlm.getConfig("url_pn_cap")

        val url = "$wsPN/$rdPN"

        val idDispositivo = dlm.getConfig("pn_id_disp")

        val values = Net.buildContentValues(
            PARAM_IDDISP, idDispositivo, PARAM_IDAPP, ID_APP,
            PARAM_IDPARTIDO, idPartido, PARAM_IDLIGA, idLiga,
            PARAM_COMENTARIOS, comentarios
        )

        val cv = ContentValues()
        val dl = object : DownloadListener {
            override fun onImagesReady() {}

            override fun onXMLReady(success: Boolean) {
                // Unlike the news-alert callback, this does not check success, so tipo and mensaje
                // are copied whenever the handler set tipo.
                if (cv.containsKey(PARAM_TIPO)) {
                    cdTipo = cv.getAsString(PARAM_TIPO)
                    cdMensaje = cv.getAsString(PARAM_MENSAJE)
                }
            }
        }

        if (Utilities.isNumeric(idDispositivo)) {
            Net.downloadXML(url, Xml.Encoding.UTF_8, GCMContentHandler(cv), values, InfoGR.getUserAgent(mContext!!), null, dl)
        }

        return true
    }

    /**
     * Ids are compared ignoring case. A null element in the list would throw here.
     */
    fun getAlertaEquipo(idEquipo: String?): AlertaEquipoPartido? {
        for (a in alertasEquipo!!) {
            if (a!!.id.equals(idEquipo, ignoreCase = true)) {
                return a
            }
        }

        return null
    }

    fun getAlertaPartido(idfc: String?): AlertaEquipoPartido? {
        for (a in alertasPartido!!) {
            if (a!!.id.equals(idfc, ignoreCase = true)) {
                return a
            }
        }

        return null
    }

    fun removeAlertaPartido(idfc: String?) {
        // Same rule as removeAlertaEquipo: break right after remove, and only the first
        // case-insensitive match goes.
        for (a in alertasPartido!!) {
            if (a!!.id.equals(idfc, ignoreCase = true)) {
                alertasPartido!!.remove(a)
                break
            }
        }
    }

    fun requestFCMToken(context: Context) {
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                // Get new FCM registration token
                val token = task.result

                if (!Utilities.isNullorEmpty(token)) {
                    val dlm = Utils.getDataManager(context)
                    // The token is persisted before registration starts, so it is kept even if
                    // configuraDispositivo sends nothing or the request fails.
                    dlm!!.saveConfig("pn_fcm_reg_token", token!!, true)

                    // envío el GCM token al servicio para configurar el dispositivo
                    configuraDispositivo(context, token)
                }
            }
        }
    }

    @JvmOverloads
    fun configuraPeriodoAlertas(
        context: Context?, urlServicio: String?, idDispositivo: String?, idAplicacion: String?,
        idPlaza: String?, dias: String?, horaInicial: String?, horaFinal: String?, habilitado: String, nmListener: NoMolestarListener? = null
    ) {
        val values = Net.buildContentValues(
            PARAM_IDDISP, idDispositivo, PARAM_IDAPP, idAplicacion, PARAM_IDPLAZA,
            idPlaza, PARAM_DIAS, dias, PARAM_HORAINI, horaInicial, PARAM_HORAFIN, horaFinal,
            PARAM_HABILITADO, habilitado
        )

        val cv = ContentValues()
        // Only the exact string "1" counts as enabled. Any other value reports alerts as disabled
        // to the listener.
        val alertsEnabled = habilitado == "1"
        val dl = object : DownloadListener {
            override fun onImagesReady() {}

            override fun onXMLReady(success: Boolean) {
                // The listener is notified only when the request succeeded and the response
                // carried tipo.
                if (success && cv.containsKey(PARAM_TIPO)) {
                    cdTipo = cv.getAsString(PARAM_TIPO)
                    nmListener?.onAlertsEnabled(alertsEnabled)
                }
            }
        }

        // This overload posts to the URL given by the caller and has no device-id check. Callers
        // must supply a registered id.
        Net.downloadXML(urlServicio, Xml.Encoding.UTF_8, FCMContentHandler(cv), values, InfoGR.getUserAgent(context!!), dl)
    }

    @JvmStatic
    fun configuraPeriodoAlertas(
        context: Context?, idDispositivo: String?, diasHabilitados: String?,
        horaIni: String?, horaFin: String?, habilitado: String?
    ): Boolean {
        val dlm = Utils.getDataManager(context)
        val wsPN = dlm!!.getConfig("url_pn_ws")
        val rdPN = dlm.getConfig("url_pn_cpa")

        val url = "$wsPN/$rdPN"

        val values = Net.buildContentValues(
            PARAM_IDDISP, idDispositivo, PARAM_IDAPP, ID_APP,
            PARAM_IDPLAZA, Utils.getPlazaFCM(context), PARAM_DIAS, diasHabilitados,
            PARAM_HORAINI, horaIni, PARAM_HORAFIN, horaFin,
            PARAM_HABILITADO, habilitado
        )

        val cv = ContentValues()
        val dl = object : DownloadListener {
            override fun onImagesReady() {}

            override fun onXMLReady(success: Boolean) {
                // As in configurarAlertaPartido, tipo and mensaje are taken without checking
                // success.
                if (cv.containsKey(PARAM_TIPO)) {
                    cdTipo = cv.getAsString(PARAM_TIPO)
                    cdMensaje = cv.getAsString(PARAM_MENSAJE)
                }
            }
        }

        // Skipped silently when idDispositivo is not numeric, and true is returned regardless.
        if (Utilities.isNumeric(idDispositivo)) {
            Net.downloadXML(url, Xml.Encoding.UTF_8, GCMContentHandler(cv), values, Utils.getUserAgent(context!!), null, dl)
        }

        return true
    }

    private fun configuraDispositivo(context: Context, values: ContentValues, idPlaza: String?) {
        Log.d(TAG, "configuraDispositivo() values: $values")

        // When the response lacks a key, the previous value of cdIdDispositivo or cdTipo is kept,
        // so a stale tipo can pass the check below.
        if (values.containsKey(PARAM_IDDISP)) {
            cdIdDispositivo = values.getAsString(PARAM_IDDISP)
        }

        if (values.containsKey(PARAM_TIPO)) {
            cdTipo = values.getAsString(PARAM_TIPO)
        }

        Log.d(TAG, "Configura Alertas, cdIdDispositivo: $cdIdDispositivo cdTipo: $cdTipo")

        // Registration counts as successful only when tipo is numeric and greater than zero. Only
        // then is the id persisted, news alerts enabled and the default alert period sent.
        if (Utilities.isNumeric(cdTipo) && cdTipo!!.toInt() > 0) {
            // The id saved here as pn_id_disp is what the isNumeric checks in
            // configurarAlertaEquipo, configurarAlertaPartido and configuraPeriodoAlertas depend
            // on. A null id is saved as an empty string, which keeps those requests from being
            // sent.
            Utils.getDataManager(context)!!.saveConfig("pn_id_disp", if (cdIdDispositivo != null) cdIdDispositivo!! else "", true)

            configurarAlertaNoticias(context, cdIdDispositivo, "1") // Habilita alertas noticias

            configuraPeriodoAlertas(
                context, (Utils.getDataManager(context)!!.getConfig("url_pn_ws") + "/"
                        + Utils.getDataManager(context)!!.getConfig("url_pn_cpa")),
                cdIdDispositivo, "1", idPlaza, "127", DEFAULT_HORA_INI, DEFAULT_HORA_FIN, "1"
            )
        }
    }
}
