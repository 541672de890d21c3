/*
 * Wraps one writable SQLite database, opened in the constructor, and gives every DAO the same
 * handle, so callers reach configs, ads, styles, sections, match days, polls, alarms and
 * favourites through this object. Most methods pass their arguments straight to one DAO;
 * saveCategoriasSeccion, saveSecciones and addToFavoritos add their own steps. TV data can also
 * come from a second database file. refreshTVDatabase downloads it on a background coroutine,
 * downloadTVDatabase swaps the open file and its DAO, and the listener learns the outcome on the
 * main thread. The TV getters return empty lists whenever no TV DAO is set.
 */
package com.tallevel.cancha.database

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import android.widget.Toast
import com.tallevel.cancha.R
import com.tallevel.cancha.database.dao.AlarmsDAO
import com.tallevel.cancha.database.dao.ConfigsDAO
import com.tallevel.cancha.database.dao.FavoritosDAO
import com.tallevel.cancha.database.dao.JornadasDAO
import com.tallevel.cancha.database.dao.NoticiasDAO
import com.tallevel.cancha.database.dao.SondeosDAO
import com.tallevel.cancha.database.dao.StylesDAO
import com.tallevel.cancha.database.dao.TvDAO
import com.tallevel.cancha.objects.ArticuloBase
import com.tallevel.cancha.objects.Audio
import com.tallevel.cancha.objects.CategoriaSeccion
import com.tallevel.cancha.objects.FControl
import com.tallevel.cancha.objects.Header
import com.tallevel.cancha.objects.Infostats3
import com.tallevel.cancha.objects.Liga
import com.tallevel.cancha.objects.MediaElement
import com.tallevel.cancha.objects.MensajeInicio
import com.tallevel.cancha.objects.OptionMenuTools
import com.tallevel.cancha.objects.Partido
import com.tallevel.cancha.objects.RedSocial
import com.tallevel.cancha.objects.Seccion
import com.tallevel.cancha.objects.SeccionLite
import com.tallevel.cancha.objects.Style
import com.tallevel.cancha.objects.TV
import com.tallevel.cancha.utils.Utils
import com.tallevel.grdroid.ads.AdConfig
import com.tallevel.grdroid.ads.AdConfigDAO
import com.tallevel.grdroid.ads.Keyword
import com.tallevel.grdroid.ads.Placement
import com.tallevel.grdroid.conexion.Net
import com.tallevel.grdroid.interfaces.DownloadListener
import com.tallevel.grdroid.storage.AppStorage
import com.tallevel.grdroid.utilerias.Utilities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.File
import java.io.FileOutputStream

class DatabaseManager(context: Context) {
    private val configsDAO: ConfigsDAO
    private val adConfigDAO: AdConfigDAO
    private val stylesDAO: StylesDAO
    private val noticiasDAO: NoticiasDAO
    private val jornadasDAO: JornadasDAO
    private val sondeosDAO: SondeosDAO
    /**
     * Starts out reading the main database. openTVDB points it at the downloaded file, and a
     * failed download sets it to null if it left the TV handle closed. It is nullable so the TV
     * getters can fall back to empty lists.
     */
    private var tvDAO: TvDAO?
    private val alarmsDAO: AlarmsDAO
    private val favDAO: FavoritosDAO

    private val outputDir: File

    /**
     * Read only when a download finishes. If two refreshes overlap, both results go to whichever
     * listener was set last.
     */
    private var listener: DownloadListener? = null

    /**
     * Handle to the downloaded TV file. It stays null until the first successful open, and tvDAO
     * keeps using the main database until then.
     */
    private var tv: SQLiteDatabase? = null


    /**
     * Opens the writable database once on the calling thread. All DAOs except the TV one keep this
     * handle for the object's whole life.
     */
    init {
        val db = SQLiteDatabaseHelper(context).writableDatabase
        configsDAO = ConfigsDAO(db)
        adConfigDAO = AdConfigDAO(db, true)
        stylesDAO = StylesDAO(db)
        noticiasDAO = NoticiasDAO(db)
        jornadasDAO = JornadasDAO(db)
        sondeosDAO = SondeosDAO(db)
        tvDAO = TvDAO(db)
        alarmsDAO = AlarmsDAO(db)
        favDAO = FavoritosDAO(db)
        outputDir = context.cacheDir
    }


    fun updateSondeos(context: Context?, ids: List<String>): Int {
        return sondeosDAO.updateSondeos(context, ids)
    }

    fun updateChecksum(idSeccion: Int, checksum: String?) {
        noticiasDAO.updateChecksum(idSeccion, checksum)
    }

    /**
     * Locked on this instance, so overlapping refreshes run one after another instead of closing
     * and rewriting the same file under each other. The TV getters are not locked and may see the
     * old or the new DAO.
     */
    @Synchronized
    private fun downloadTVDatabase(context: Context) {
        var ok = false
        try {
            // Closes the old handle before the file under it is overwritten.
            tv?.close()
            val mFile = File(outputDir, "canchatv")
            // FileOutputStream truncates any existing "canchatv" in the cache directory, then the
            // body fetched from the "url_tv" config is written into it.
            Net.downloadFile(FileOutputStream(mFile), Utils.getDataManager(context).getConfig("url_tv"))
            openTVDB(mFile)
            // Runs on the DAO that openTVDB just created, so it acts on the freshly downloaded
            // data.
            tvDAO?.cleanTimes()
            ok = true
        } catch (e: Exception) {
            Log.e("GR_PCDBM", "Exception downloading TV DB " + e.javaClass + " | " + e.message)
            // On failure the old handle has usually been closed already. If so, both fields are
            // cleared so TV queries return empty lists. If tv was still null, as on a first failed
            // download, nothing changes and tvDAO keeps the main database. If openTVDB succeeded
            // and only cleanTimes threw, the new handle is open and is kept.
            tv?.let {
                if (!it.isOpen) {
                    tv = null
                    tvDAO = null
                }
            }
        }
        // Notifica en el hilo principal si la base de TV está lista
        CoroutineScope(Dispatchers.Main).launch{ listener?.onXMLReady(ok) }
    }

    /**
     * openOrCreateDatabase creates an empty database if the file is missing, and the cursor
     * factory is null. tv was assigned on the line before, so the non-null assertion holds.
     */
    private fun openTVDB(mf: File) {
        tv?.close()
        tv = SQLiteDatabase.openOrCreateDatabase(mf, null)
        tvDAO = TvDAO(tv!!)
    }

    fun getFirstIdSeccion(idModulo: Int): Int {
        return noticiasDAO.getFirstIdSeccion(idModulo)
    }

    /**
     * Returns at once. The download runs on the Default dispatcher in a scope that is not kept, so
     * nothing here can cancel it.
     */
    fun refreshTVDatabase(context: Context, dListener: DownloadListener?) {
        listener = dListener
        CoroutineScope(Dispatchers.Default).launch{ downloadTVDatabase(context) }
    }

    fun getSondeos(context: Context?): Map<String, Int>? {
        return sondeosDAO.getSondeos(context)
    }

    fun saveSondeo(context: Context?, id: String, response: Int) {
        sondeosDAO.saveSondeo(context, id, response)
    }

    fun getRedesSociales(): List<RedSocial> {
        return configsDAO.getRedesSociales()
    }

    /**
     * Stores any value as its toString() text and returns the DAO's result; for example Boolean
     * true is saved as "true". A String argument resolves to the more specific overload below,
     * which discards the result.
     */
    fun saveConfig(configName: String?, value: Any, persist: Boolean): Boolean {
        return configsDAO.saveConfig(configName, value.toString(), persist)
    }

    fun recoverFav() {
       favDAO.recoverMiCarpeta()
    }

    fun saveConfig(configName: String?, value: String, shouldPersist: Boolean) {
        configsDAO.saveConfig(configName, value, shouldPersist)
    }

    fun getConfig(configName: String): String {
        return configsDAO.getConfig(configName)
    }

    /**
     * Treats an empty string from the DAO as missing. If the stored value is "", getConfig("x",
     * "d") returns "d".
     */
    fun getConfig(configName: String, defValue: String?): String? {
        val config = configsDAO.getConfig(configName)
        return if (config.isEmpty()) defValue else config
    }

    fun saveJornadaHeaderLibre(jornadaID: String, libre: String?) {
        jornadasDAO.saveJornadaHeaderLibre(jornadaID, libre)
    }

    fun getAdConfig(positionName: String): AdConfig {
        return adConfigDAO.getConfig(positionName)
    }

    fun getAdConfig(positionName: String, idApp: String?): AdConfig {
        return adConfigDAO.getConfig(positionName, idApp)
    }

    /**
     * The numeric app id is passed to the DAO as its decimal string.
     */
    fun getAdConfig(arrNexusIndex: Array<String?>?, urlAd: String?, adType: Int, idApp: Int): AdConfig {
        return adConfigDAO.getConfig(arrNexusIndex, urlAd, adType, idApp.toString())
    }

    fun getAdConfig(
        arrNexusIndex: Array<String?>?,
        urlAd: String?,
        adType: Int,
        idApp: Int,
        name: String?
    ): AdConfig {
        return adConfigDAO.getConfig(arrNexusIndex, urlAd, adType, idApp.toString(), name)
    }

    /**
     * Always passes ad type 0 to the DAO.
     */
    fun getAdConfig(arrNexusIndex: Array<String?>?, urlAd: String?, idApp: String?): AdConfig {
        return adConfigDAO.getConfig(arrNexusIndex, urlAd, 0, idApp)
    }

    fun getAdConfigsSeccion(idSeccion: String): List<AdConfig>? {
        return noticiasDAO.getAdConfigs(idSeccion)
    }

    fun saveAdConfig(adConfigs: List<AdConfig>?, seccion: String) {
        noticiasDAO.saveAdConfig(adConfigs, seccion)
    }

    /**
     * A null list counts as success and makes no database call. Null entries are skipped when
     * numbering but are still passed to the DAO. For [A, null, B], A gets orden 0 and B gets orden
     * 1.
     */
    fun saveCategoriasSeccion(lstCs: List<CategoriaSeccion?>?): Boolean {
        if (lstCs == null) return true
        //Ponemos el valor del orden en la lista
        var orden = 0
        for (cs in lstCs) {
            if (cs == null) continue
            cs.orden = orden
            orden++
        }
        return noticiasDAO.saveCategoriasSeccion(lstCs)
    }

    fun getBusqueda(input: String): List<TV> {
        return tvDAO?.getBusqueda(input) ?: ArrayList()
    }

    fun getLiga(ligaID: String): Liga? {
        return jornadasDAO.getLiga(ligaID)
    }

    fun getJornadaHeader(id: String?): FControl? {
        return jornadasDAO.getJornadaHeader(id)
    }

    fun getCheckSum(idSeccion: Int): String? {
        return noticiasDAO.getCheckSum(idSeccion)
    }

    fun addIS3ValuesSeccion(
        idSeccion: Int,
        is3: Infostats3,
        header: Header
    ): Boolean {
        return noticiasDAO.addIS3ValuesSeccion(
            idSeccion,
            is3.idMod,
            is3.idFp,
            is3.fechaPub,
            header.urlCanonica
        )
    }

    fun getUrlCanonica(idSeccion: Int): String? {
        return noticiasDAO.getUrlCanonica(idSeccion)
    }

    fun getIdfps(): Map<String, String>? {
        return configsDAO.getIdfps()
    }

    fun getPrime(newsId: Int, productId: Int): List<MediaElement>? {
        return noticiasDAO.getPrime(newsId, productId)
    }

    /**
     * Returns false without touching the database when the list is null or empty. Otherwise it
     * saves the new list and, only if that succeeds, deletes the stored sections whose id is not
     * in it. For example, with {1, 2, 3} stored and {2, 3, 4} incoming, section 1 is deleted.
     * Elements must be non-null, since each one is dereferenced with !!.
     */
    fun saveSecciones(lstSecciones: List<Seccion?>): Boolean {
        var result = false
        if (!Utilities.isNullorEmptyList(lstSecciones)) {
            // The snapshot is read before saving, because after saveSecciones it would also hold
            // the incoming ids and nothing would be left to delete. The remove calls below need it
            // to be a mutable list.
            val lstActuales = noticiasDAO.getSecciones()
            result = noticiasDAO.saveSecciones(lstSecciones)
            if (result) {
                for (s in lstSecciones) {
                    val actual = findSeccionById(lstActuales, s!!.id)
                    if (actual != null) {
                        lstActuales.remove(actual)
                    }
                }

                //Eliminamos las secciones que ya no vienen en la lista
                if (!Utilities.isNullorEmptyList(lstActuales)) {
                    noticiasDAO.deleteSections(lstActuales)
                }
            }
        }
        return result
    }

    /**
     * Linear scan that returns the first non-null section with a matching id, so saveSecciones
     * costs about old count × new count comparisons.
     */
    private fun findSeccionById(lstSecciones: List<Seccion?>, id: Int): Seccion? {
        for (s in lstSecciones) {
            if (s != null && s.id == id) {
                return s
            }
        }
        return null
    }

    fun saveAdConfigs(adConfigs: List<AdConfig>): Boolean {
        return adConfigDAO.saveAdConfigs(adConfigs)
    }

    fun saveAdConfigTimestamp(adName: String, timestamp: Long): Boolean {
        return adConfigDAO.saveTimestamp(adName, timestamp)
    }

    fun getStyles(columnCount: Int): Map<String, Style> {
        return stylesDAO.getStyleList(columnCount)
    }

    fun saveStyles(styles: List<Style>?): Boolean {
        return stylesDAO.saveStyles(styles)
    }

    fun getListCategoriaSeccionLite(type: Int, idPortada: Int): List<CategoriaSeccion> {
        return noticiasDAO.getListCategoriaSeccionLite(type, idPortada)
    }

    fun getAudios(idSeccion: Int): List<Audio>? {
        return noticiasDAO.getAudios(idSeccion)
    }

    fun saveArticlesNT(articulos: List<ArticuloBase>?, idSeccion: Int): Boolean {
        return noticiasDAO.saveArticlesNT(articulos, idSeccion)
    }

    fun getArticulos(idSeccion: Int, maxElements: Int): List<ArticuloBase> {
        return noticiasDAO.getArticulos(idSeccion, maxElements)
    }

    fun getArticulos(idSeccion: Int): List<ArticuloBase> {
        return noticiasDAO.getArticulos(idSeccion)
    }

    fun getSeccionesLite(
        typeCateg: Int,
        removePortada: Boolean,
        withEI: Boolean
    ): List<SeccionLite>? {
        return noticiasDAO.getSeccionesLite(typeCateg, removePortada, withEI)
    }

    fun getSeccion(idSeccion: Int): Seccion? {
        return noticiasDAO.getSeccion(idSeccion)
    }

    fun getSeccionLite(idSeccion: Int): SeccionLite? {
        return noticiasDAO.getSeccionLite(idSeccion)
    }

    fun getFavoritos(): List<ArticuloBase> {
        return favDAO.getFavoritos()
    }

    /**
     * Returns true only when a new favourite is stored. A duplicate shows the "already saved"
     * toast and returns false. A failed insert returns false with no toast.
     */
    fun addToFavoritos(mContext: Context, a: ArticuloBase): Boolean {
        if (favDAO.isFavorito(a)) {
            Utilities.showCustomToast(mContext.getString(R.string.msg_ya_guardado), Toast.LENGTH_SHORT, 1, mContext)
        } else {
            val result = favDAO.addArticle(a)
            if (result) {
                if (!Utilities.isNullorEmpty(a.imagenUrl)) {
                    // Thumbnail height is 80% of the width from getDownloadImageWidth; a width of
                    // 500 asks for 500×400.
                    val width = Utils.getDownloadImageWidth(2, mContext)
                    val thumbURL = Utils.getTransformedURL(
                        mContext, a.imagenUrl, a.it, width,
                        (width * 0.8f).toInt()
                    )
                    // Same folder that eliminaFavoritosImagenes clears.
                    val favImgs = AppStorage.getExternalStoragePath(mContext) + "favfiles/"
                    // Named by the MD5 of the original image URL rather than the transformed one.
                    // It downloads in the background with no callback, so the toast and the true
                    // result do not wait for it.
                    Utils.downloadImageAsync(thumbURL, favImgs, Utilities.md5(a.imagenUrl!!), null)
                }
                Utilities.showCustomToast(
                    mContext.getString(R.string.msg_articulo_guardado),
                    Toast.LENGTH_SHORT,
                    1,
                    mContext
                )
                return true
            }
        }
        return false
    }

    fun getJornadaFeeds(container: List<Partido>?): List<Partido>? {
        return jornadasDAO.getJornadaFeeds(container)
    }

    fun saveLigas(ligas: List<Liga>) {
        jornadasDAO.saveLigas(ligas)
    }

    fun saveJornadaHeader(header: FControl?) {
        jornadasDAO.saveJornadaHeader(header)
    }

    fun savePartidos(partidos: List<Partido>?) {
        jornadasDAO.savePartidos(partidos)
    }

    fun getPartidoFechas(ligaID: String): List<String>? {
        return jornadasDAO.getPartidoFechas(ligaID)
    }

    fun getPartidosByDate(date: String?, ligaID: String): List<Partido>? {
        return jornadasDAO.getPartidosByDate(date, ligaID)
    }

    fun getPartidoByID(idFC: String?): Partido? {
        return jornadasDAO.getPartidoByID(idFC)
    }

    fun getPartidosByJornada(ligaID: String?, jornadaID: String?): List<Partido>? {
        return jornadasDAO.getPartidosByJornada(ligaID, jornadaID)
    }

    fun getJornadaHeaders(): List<FControl?> {
        // Property access on the DAO rather than a method call.
        return jornadasDAO.jornadaHeaders
    }

    /**
     * Hands out the shared DAO, so callers can use it directly and bypass this wrapper.
     */
    fun getJornadasDAO(): JornadasDAO {
        return this.jornadasDAO
    }

    fun getBatch(batch: Array<String?>, idLiga: String?): IntArray? {
        return jornadasDAO.getBatchCountMes(batch, idLiga)
    }

    fun deletePartidosByLiga(ligaId: String?) {
        jornadasDAO.deletePartidosByLiga(ligaId)
    }

    fun deleteJornada(jornadaID: String?) {
        jornadasDAO.removeJornada(jornadaID)
    }

    fun getLigas(): MutableList<Liga>? {
        return jornadasDAO.getLigas()
    }

    fun getMensajes(): List<MensajeInicio> {
        return configsDAO.getMensajes()
    }

    fun deleteLiga(liga: Liga?) {
        jornadasDAO.deleteLiga(liga)
    }

    fun getCXSitesId(siteIndex: String?): String {
        return configsDAO.getCXSitesId(siteIndex)
    }

    fun getModulos(): Map<String, String>? {
        return configsDAO.getModulos()
    }

    fun saveConfigs(contentValues: List<ContentValues>?) {
        configsDAO.saveConfigs(contentValues)
    }

    fun hasStyles(): Boolean {
        return stylesDAO.hasStyles()
    }

    fun hasAdConfigs(): Boolean {
        return adConfigDAO.hasAdConfigs()
    }

    fun getSeccion(nombreSeccion: String): Seccion {
        return noticiasDAO.getSeccion(nombreSeccion)
    }

    fun saveNexusCatalog(
        lstDefKeys: List<Keyword>,
        lstPlacements: List<Placement>,
        idApp: String?
    ): Boolean {
        return adConfigDAO.saveNexusCatalog(lstDefKeys, lstPlacements, idApp)
    }

    fun updateSeccionTimestamp(idSeccion: Int, timestamp: Long): Boolean {
        return noticiasDAO.updateSeccionTimestamp(idSeccion, timestamp)
    }

    /**
     * Returns an empty list instead of failing when a failed download has cleared the TV DAO.
     */
    fun getSeccionesTv(): List<TV> {
        return tvDAO?.getSeccionesTv() ?: ArrayList()
    }

    fun getOpcionesFutbol(): List<TV> {
        return tvDAO?.getOpcionesFutbol() ?: ArrayList()
    }

    fun getOpcionesDeportes(): List<TV> {
        return tvDAO?.getOpcionesDeportes() ?: ArrayList()
    }

    fun getOpcionesMenu(): MutableList<OptionMenuTools> {
        return configsDAO.getOpcionesMenu()
    }

    /**
     * The DAO keys alarms by string, so the numeric id is converted; deleteAlarma must convert the
     * same way to find the row.
     */
    fun saveNewAlarm(id: Int, leyenda: String, fecha: Long, status: String) {
        this.alarmsDAO.saveAlarm(id.toString(), leyenda, fecha, status)
    }

    fun deleteAlarma(id: Int) {
        this.alarmsDAO.deleteAlarm(id.toString())
    }

    fun getAlarmsDAO(): AlarmsDAO {
        return this.alarmsDAO
    }

    fun eliminaFavoritos(id: Int): Int {
        return favDAO.removeArticle(id)
    }

    /**
     * Passes the directory and list to Utils.deleteFiles. It does not change any favourite rows,
     * which eliminaFavoritos removes separately.
     */
    fun eliminaFavoritosImagenes(mContext: Context?, lstUrlImg: List<String?>?) {
        val external = AppStorage.getExternalStoragePath(mContext) + "favfiles/"

        Utils.deleteFiles(external, lstUrlImg)
    }

    fun eliminaFavoritos(): Int {
        return favDAO.removeAll()
    }

    companion object {
        private const val TAG = "DatabaseManager"
    }
}
