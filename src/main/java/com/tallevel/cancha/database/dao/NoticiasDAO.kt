/*
 * Caches news content in a local SQLite database through one SQLiteDatabase handle: sections,
 * their category groups, the articles linked to each section, and side tables for photos, videos,
 * media elements, embedded HTML items and ad settings. Saving a section's articles first removes
 * that section's NoticiasSeccion links and any article rows no other link still uses. It then
 * inserts one link row per article, while each article body goes in only once per (id, idproducto)
 * pair. Reading joins NoticiasSeccion with Noticias, rebuilds each article's concrete subtype from
 * its tipo column, and pulls subtype data back out of the side tables. deleteSections opens a
 * transaction, and the riel cleanup it reaches opens another, which SQLiteDatabase nests inside
 * the outer one.
 */
package com.tallevel.cancha.database.dao

import android.content.ContentValues
import android.database.Cursor
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteFullException
import android.database.sqlite.SQLiteQueryBuilder
import android.util.SparseIntArray
import com.tallevel.cancha.objects.Anuncio
import com.tallevel.cancha.objects.Articulo
import com.tallevel.cancha.objects.ArticuloBase
import com.tallevel.cancha.objects.ArticuloHeader
import com.tallevel.cancha.objects.ArticuloOpinion
import com.tallevel.cancha.objects.ArticuloRiel
import com.tallevel.cancha.objects.ArticuloVideo
import com.tallevel.cancha.objects.ArticuloWeb
import com.tallevel.cancha.objects.Audio
import com.tallevel.cancha.objects.CategoriaSeccion
import com.tallevel.cancha.objects.Foto
import com.tallevel.cancha.objects.Galeria
import com.tallevel.cancha.objects.GrVideo
import com.tallevel.cancha.objects.HubInfo
import com.tallevel.cancha.objects.IncludeRS
import com.tallevel.cancha.objects.MediaElement
import com.tallevel.cancha.objects.Seccion
import com.tallevel.cancha.objects.SeccionLite
import com.tallevel.cancha.objects.VideoLight
import com.tallevel.grdroid.ads.AdConfig
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.utilerias.Utilities

/**
 * Keeps no state other than the database handle, and every method runs its queries directly on db
 * on the caller's thread. Article rows, link rows and side-table rows are tied together only by
 * matching (id, product id) pairs, so every save and delete path below must use the same keys.
 */
class NoticiasDAO(private val db: SQLiteDatabase) {

    //region Article methods
    fun getArticulos(idSeccion: Int): List<ArticuloBase> {
        val arrArticulos: MutableList<ArticuloBase> = ArrayList()
        var cursor: Cursor? = null
        try {
            //First: we need to get column set for "NoticiasSeccion" and "Noticias"
            val raw = "SELECT * FROM NoticiasSeccion AS ns LEFT JOIN Noticias AS n  ON ns.newsId = n.id WHERE sectionId =  ?"
            cursor = db.rawQuery(raw, arrayOf(idSeccion.toString()))
            while (cursor.moveToNext()) {
                // buildArticle may open further cursors on other tables for the subtype data, but
                // it never moves this cursor. That is why buildHubInfo can still read the layout
                // columns of the same joined row afterwards.
                val articulo = buildArticle(cursor)
                articulo.hubInfo = buildHubInfo(cursor)
                arrArticulos.add(articulo)
            }
        } catch (e: IllegalStateException) {
            Log.e(TAG, "getArticulos() - idSeccion:" + idSeccion + ", Error:" + e.message)
        } finally {
            cursor?.close()
        }
        return arrArticulos
    }

    /**
     * @param maxElements maximum number of articles to read
     */
    fun getArticulos(idSeccion: Int, maxElements: Int): List<ArticuloBase> {
        val arrArticulos: MutableList<ArticuloBase> = ArrayList()
        var cursor: Cursor? = null
        try {
            // The tipo > 0 filter also drops link rows with no matching Noticias row, because
            // their tipo is NULL and NULL > 0 is not true. maxElements is bound as the LIMIT: 5
            // returns at most five rows, 0 returns none, and a negative value removes the cap,
            // since SQLite treats a negative LIMIT as no limit.
            val raw = "SELECT * FROM NoticiasSeccion AS ns LEFT JOIN Noticias AS n  ON ns.newsId = n.id WHERE sectionId = ? AND tipo > 0 LIMIT ?"
            cursor = db.rawQuery(raw, arrayOf(idSeccion.toString(), maxElements.toString()))
            while (cursor.moveToNext()) {
                val articulo = buildArticle(cursor)
                articulo.hubInfo = buildHubInfo(cursor)
                arrArticulos.add(articulo)
            }
        } catch (e: IllegalStateException) {
            Log.e(TAG, "getArticulos() ")
        } finally {
            cursor?.close()
        }
        return arrArticulos
    }

    /**
     * Replaces every article stored for a section. The check short-circuits in order: an empty or
     * null list, then a section id missing from Seccion, and only after those does deleteArticles
     * run. Any of the three ends the call early, yet it still returns true, and only a caught
     * exception yields false. The articles are then written one by one without a transaction here.
     * Each saveArticle logs and swallows its own failures, so one bad article does not stop the
     * rest.
     */
    fun saveArticlesNT(lstArticulos: List<ArticuloBase>?, idSeccion: Int): Boolean {
        try {
            if (Utilities.isNullorEmptyList(lstArticulos) || getSeccion(idSeccion) == null || !deleteArticles(idSeccion)) {
                Log.e(TAG, "saveArticlesNT() Section $idSeccion cant be saved !")
                return true
            }
            for (articulo in lstArticulos!!) {
                saveArticle(articulo, idSeccion)
            }
            return true
        } catch (e: IllegalStateException) {
            Log.e(TAG, "saveArticlesNT() Error:" + e.message)
        } catch (e: SQLiteFullException) {
            Log.e(TAG, "saveArticlesNT() database or disk is full!...")
        }
        return false
    }

    /**
     * Loads the children of a riel article from Rieles, joined to Noticias on both news id and
     * product id and ordered by position. The hub info is built from the Rieles style columns
     * written by getRielContent, not from the NoticiasSeccion columns. If a child's tipo makes it
     * a riel too, buildArticle calls back into this method for that child.
     */
    private fun getArticulosRiel(idRiel: Int): List<ArticuloBase> {
        val arrArticulos: MutableList<ArticuloBase> = ArrayList()
        var cursor: Cursor? = null
        try {
            val qb = SQLiteQueryBuilder()
            qb.tables = "Rieles LEFT JOIN Noticias ON newsId = id AND productId = idproducto"
            val arg = arrayOf(idRiel.toString())
            // A null projection returns every column of both joined tables, which buildArticle
            // needs because it reads columns by name.
            cursor = qb.query(db, null, "rielId = ? ", arg, null, null, "position")
            while (cursor.moveToNext()) {
                val articulo = buildArticle(cursor)
                val hubInfo = HubInfo()
                hubInfo.pos = cursor.getInt(cursor.getColumnIndex("position"))
                hubInfo.styleId = cursor.getInt(cursor.getColumnIndex("styleId"))
                // styleBkgColor goes into color and styleTxtColor into textColor, the reverse of
                // the mapping in getRielContent.
                hubInfo.color = cursor.getString(cursor.getColumnIndex("styleBkgColor"))
                hubInfo.textColor = cursor.getString(cursor.getColumnIndex("styleTxtColor"))
                articulo.hubInfo = hubInfo
                arrArticulos.add(articulo)
            }
        } catch (e: IllegalStateException) {
            Log.e(TAG, "getArticulosRiel() - Error:" + e.message)
        } finally {
            cursor?.close()
        }
        return arrArticulos
    }

    /**
     * Builds one article from the current cursor row. tipo picks the concrete subclass through
     * ArticuloBase.createArticle, and the columns shared by all articles are copied next. A type
     * branch then fills the rest, partly from this row and partly by querying side tables keyed by
     * the article's (id, idProducto). Column names here must match those written by
     * getArticleContent.
     */
    private fun buildArticle(cursor: Cursor): ArticuloBase {
        val tipo = cursor.getInt(cursor.getColumnIndex("tipo"))
        val articulo = ArticuloBase.createArticle(tipo)
        articulo.id = cursor.getInt(cursor.getColumnIndex("id"))
        articulo.idProducto = cursor.getInt(cursor.getColumnIndex("idproducto"))
        articulo.tipo = cursor.getInt(cursor.getColumnIndex("tipo"))
        articulo.libre = cursor.getInt(cursor.getColumnIndex("libre"))
        articulo.titulo = cursor.getString(cursor.getColumnIndex("titulo"))
        articulo.resumen = cursor.getString(cursor.getColumnIndex("resumen"))
        articulo.categoria = cursor.getString(cursor.getColumnIndex("categoria"))
        articulo.fechaPub = cursor.getString(cursor.getColumnIndex("fechaPub"))
        articulo.urlCanonica = cursor.getString(cursor.getColumnIndex("urlc"))
        articulo.cxSiteIndex = cursor.getInt(cursor.getColumnIndex("siteIndex"))
        articulo.tipoFormato = cursor.getString(cursor.getColumnIndex("tipoFormato"))
        articulo.imagenUrl = cursor.getString(cursor.getColumnIndex("imagen"))
        articulo.is3idfp = cursor.getString(cursor.getColumnIndex("is3idfp"))
        articulo.is3fechapub = cursor.getString(cursor.getColumnIndex("is3fechapub"))
        articulo.it = cursor.getString(cursor.getColumnIndex("it"))
        articulo.tipowss = cursor.getString(cursor.getColumnIndex("sharePath"))
        articulo.totalComentarios = cursor.getString(cursor.getColumnIndex("totalComentarios"))
        articulo.totalFotogalerias = cursor.getInt(cursor.getColumnIndex("totalFotogalerias"))
        articulo.totalVideos = cursor.getInt(cursor.getColumnIndex("totalVideos"))
        // The GrVideo is attached only when feedUrl is non-empty and idPrograma is above zero. For
        // example, a row with a feed URL but idPrograma 0 leaves grVideo as createArticle produced
        // it.
        val video = GrVideo()
        video.feedUrl = cursor.getString(cursor.getColumnIndex("feedUrl"))
        video.idPrograma = cursor.getInt(cursor.getColumnIndex("idPrograma"))
        video.idCategoriaPrograma = cursor.getInt(cursor.getColumnIndex("idCatPrograma"))
        if (!Utilities.isNullorEmpty(video.feedUrl) && video.idPrograma > 0) {
            articulo.grVideo = video
        }
        // The first matching is-check wins, so the order of these branches matters whenever one of
        // these types extends another.
        if (articulo is Articulo) {
            with(articulo as Articulo) {
                idPlaza = cursor.getInt(cursor.getColumnIndex("idplaza"))
                tipoElemento = cursor.getInt(cursor.getColumnIndex("tipoelemento"))
                tituloDetalle = cursor.getString(cursor.getColumnIndex("tituloNota"))
                autor = cursor.getString(cursor.getColumnIndex("autor"))
                ciudad = cursor.getString(cursor.getColumnIndex("ciudad"))
                fechaHora = cursor.getString(cursor.getColumnIndex("fechaHora"))
                texto = cursor.getString(cursor.getColumnIndex("contenido"))
                mp3Url = cursor.getString(cursor.getColumnIndex("mp3"))
                mp3SharePath = cursor.getString(cursor.getColumnIndex("mp3Tipowss"))
                // Prime elements come from PrimeTable and the embedded items from IncludeRsTable.
                // Both lookups return null rather than an empty list when nothing is stored.
                prime = getPrime(id, idProducto)
                lstIncludeRS = getLstIncludeRs(id, idProducto)
            }
        } else if (articulo is ArticuloVideo) {
            // The video row comes from Videos, keyed by the article id as idVideo. getVideo
            // returns null when no such row exists.
            articulo.fill(getVideo(articulo.id, articulo.idProducto, articulo.is3idfp, articulo.is3fechapub))
        } else if (articulo is Galeria) {
            // Photos come back ordered by their stored Position, which is their index at save
            // time.
            articulo.fotos = getPhotos(articulo.id, articulo.idProducto)
        } else if (articulo is Audio) {
            articulo.mp3Url = cursor.getString(cursor.getColumnIndex("mp3"))
        } else if (articulo is Anuncio) {
            articulo.url = cursor.getString(cursor.getColumnIndex("url"))
            articulo.isPromo = cursor.getInt(cursor.getColumnIndex("isOas")) == 1
        } else if (articulo is ArticuloWeb) {
            articulo.clickUrl = cursor.getString(cursor.getColumnIndex("url"))
        } else if (articulo is ArticuloRiel) {
            // contenido is read as the widget id only for a riel with no children. This matches
            // getArticleContent, which writes contenido for a riel only when its widget id is
            // non-empty.
            articulo.childs = getArticulosRiel(articulo.id)
            if (Utilities.isNullorEmptyList(articulo.childs)) {
                articulo.widgetId = cursor.getString(cursor.getColumnIndex("contenido"))
            }
            articulo.cannonicalUrl = cursor.getString(cursor.getColumnIndex("urlc"))
        } else if (articulo is ArticuloOpinion) {
            articulo.idPlaza = cursor.getInt(cursor.getColumnIndex("idplaza"))
            articulo.tipoElemento = cursor.getInt(cursor.getColumnIndex("tipoelemento"))
            articulo.autor = cursor.getString(cursor.getColumnIndex("autor"))
            articulo.ciudad = cursor.getString(cursor.getColumnIndex("ciudad"))
            articulo.fechaHora = cursor.getString(cursor.getColumnIndex("fechaHora"))
            articulo.texto = cursor.getString(cursor.getColumnIndex("contenido"))
            articulo.mp3Url = cursor.getString(cursor.getColumnIndex("mp3"))
            articulo.mp3SharePath = cursor.getString(cursor.getColumnIndex("mp3Tipowss"))
            // An opinion article keeps its feed URL in the shared url column, which other types
            // use for their own links.
            articulo.feedUrl = cursor.getString(cursor.getColumnIndex("url"))
            articulo.origen = cursor.getString(cursor.getColumnIndex("origen"))
            articulo.prime = getPrime(articulo.id, articulo.idProducto)
        } else if (articulo is ArticuloHeader) {
            // A header reuses the imagen and url columns for its header and logo URLs.
            articulo.headerUrl = cursor.getString(cursor.getColumnIndex("imagen"))
            articulo.logoUrl = cursor.getString(cursor.getColumnIndex("url"))
        }
        return articulo
    }

    /**
     * Reads the NoticiasSeccion layout columns of the current joined row, the same names
     * getHubContent writes. pos is taken from posDefault, and the A to D slots carry their own
     * position and size.
     */
    private fun buildHubInfo(cursor: Cursor): HubInfo {
        val hubInfo = HubInfo()
        hubInfo.contentType = cursor.getInt(cursor.getColumnIndex("contentType"))
        hubInfo.pos = cursor.getInt(cursor.getColumnIndex("posDefault"))
        hubInfo.posA = cursor.getInt(cursor.getColumnIndex("posA"))
        hubInfo.posB = cursor.getInt(cursor.getColumnIndex("posB"))
        hubInfo.posC = cursor.getInt(cursor.getColumnIndex("posC"))
        hubInfo.posD = cursor.getInt(cursor.getColumnIndex("posD"))
        hubInfo.sizeA = cursor.getInt(cursor.getColumnIndex("sizeA"))
        hubInfo.sizeB = cursor.getInt(cursor.getColumnIndex("sizeB"))
        hubInfo.sizeC = cursor.getInt(cursor.getColumnIndex("sizeC"))
        hubInfo.sizeD = cursor.getInt(cursor.getColumnIndex("sizeD"))
        hubInfo.styleId = cursor.getInt(cursor.getColumnIndex("styleId"))
        hubInfo.styleName = cursor.getString(cursor.getColumnIndex("styleName"))
        hubInfo.color = cursor.getString(cursor.getColumnIndex("color"))
        hubInfo.borderColor = cursor.getString(cursor.getColumnIndex("borderColor"))
        hubInfo.textColor = cursor.getString(cursor.getColumnIndex("textColor"))
        return hubInfo
    }

    /**
     * Writes one article for a section in this order: the NoticiasSeccion link row, the article
     * body and its side rows, then, for a riel, a Rieles row and the article data for each child.
     * An exception anywhere, such as a null article or a null hubInfo, abandons the rest of this
     * article, including later children. Rows already inserted stay, and false is returned.
     */
    private fun saveArticle(a: ArticuloBase?, idSeccion: Int): Boolean {
        try {
            // insert reports a failed row by returning -1, and that result is not checked here.
            db.insert("NoticiasSeccion", null, getHubContent(a!!.hubInfo, idSeccion, a.id, a.idProducto))
            saveArticleData(a)
            if (a is ArticuloRiel) {
                val lstRiel = a.childs
                if (!Utilities.isNullorEmptyList(lstRiel)) {
                    for (artItem in lstRiel!!) {
                        db.insert("Rieles", null, getRielContent(artItem, a.id))
                        saveArticleData(artItem)
                    }
                }
            }
            return true
        } catch (e: Exception) {
            Log.e(TAG, "saveArticle() Error:" + e.message)
        }
        return false
    }

    /**
     * An article already present under the same (id, idproducto) is left as stored. Its side rows
     * are not rewritten either, so an article shared by several sections or rieles keeps the
     * content from its first save until deleteArticles or deleteRielArticles removes it. Returns
     * true when the check and any inserts complete, and false for a null article or a caught
     * exception.
     */
    private fun saveArticleData(a: ArticuloBase?): Boolean {
        var res = false
        if (a != null) {
            try {
                val newsId = a.id.toString()
                val productId = a.idProducto.toString()
                val cursor = db.query("Noticias", arrayOf("id"), "id = ? AND idproducto = ? ", arrayOf(newsId, productId), null, null, null)
                if (!cursor.moveToNext()) {
                    //We save data only if there isnt any record
                    db.insert("Noticias", null, getArticleContent(a))
                    // Side rows are written only together with a new Noticias row. That keeps
                    // exactly one set of PrimeTable, IncludeRsTable, Videos and ImpresaFoto rows
                    // per stored article.
                    if (a is Articulo) {
                        savePrime(a.prime, a.id, a.idProducto)
                        saveIncludeRs(a.lstIncludeRS, a.id, a.idProducto)
                    } else if (a is ArticuloVideo) {
                        saveVideo(a, a.idProducto)
                    } else if (a is Galeria) {
                        savePhotos(a.fotos, a.id, a.idProducto)
                    } else if (a is ArticuloOpinion) {
                        savePrime(a.prime, a.id, a.idProducto)
                    }
                }
                cursor.close()
                res = true
            } catch (e: Exception) {
                Log.e(TAG, "saveArticleData() idArt:" + a.id + ", Error: " + e.message)
            }
        }
        return res
    }

    /**
     * Maps an article onto Noticias columns, the reverse of buildArticle. Columns not put here
     * take their table defaults on insert. Video and gallery articles have no branch of their own,
     * because their extra data lives in the Videos and ImpresaFoto tables.
     */
    private fun getArticleContent(a: ArticuloBase): ContentValues {
        val values = ContentValues()
        values.put("id", a.id)
        values.put("idproducto", a.idProducto)
        values.put("tipo", a.tipo)
        values.put("libre", a.libre)
        values.put("titulo", a.titulo)
        values.put("resumen", a.resumen)
        values.put("categoria", a.categoria)
        values.put("fechaPub", a.fechaPub)
        values.put("urlc", a.urlCanonica)
        values.put("siteIndex", a.cxSiteIndex)
        values.put("tipoFormato", a.tipoFormato)
        values.put("imagen", a.imagenUrl)
        values.put("is3idfp", a.is3idfp)
        values.put("is3fechapub", a.is3fechapub)
        values.put("it", a.it)
        values.put("sharePath", a.tipowss)
        values.put("totalComentarios", a.totalComentarios)
        values.put("totalFotogalerias", a.totalFotogalerias)
        values.put("totalVideos", a.totalVideos)
        // The GrVideo columns are written only when a GrVideo is present. buildArticle rebuilds
        // one only when feedUrl is non-empty and idPrograma is above zero.
        val video = a.grVideo
        if (video != null) {
            values.put("feedUrl", video.feedUrl)
            values.put("idPrograma", video.idPrograma)
            values.put("idCatPrograma", video.idCategoriaPrograma)
        }
        if (a is Articulo) {
            values.put("idplaza", a.idPlaza)
            values.put("tipoelemento", a.tipoElemento)
            values.put("tituloNota", a.tituloDetalle)
            values.put("autor", a.autor)
            values.put("ciudad", a.ciudad)
            values.put("fechaHora", a.fechaHora)
            values.put("contenido", a.texto)
            values.put("mp3", a.mp3Url)
            values.put("mp3Tipowss", a.mp3SharePath)
        } else if (a is Audio) {
            values.put("mp3", a.mp3Url)
        } else if (a is Anuncio) {
            values.put("url", a.url)
            values.put("isOas", if (a.isPromo) 1 else 0)
        } else if (a is ArticuloWeb) {
            values.put("url", a.clickUrl)
        } else if (a is ArticuloOpinion) {
            values.put("idplaza", a.idPlaza)
            values.put("tipoelemento", a.tipoElemento)
            values.put("autor", a.autor)
            values.put("ciudad", a.ciudad)
            values.put("fechaHora", a.fechaHora)
            values.put("contenido", a.texto)
            values.put("mp3", a.mp3Url)
            values.put("mp3Tipowss", a.mp3SharePath)
            values.put("url", a.feedUrl)
        } else if (a is ArticuloHeader) {
            values.put("imagen", a.headerUrl)
            values.put("url", a.logoUrl)
        } else if (a is ArticuloRiel) {
            // ContentValues.put replaces the earlier urlc value taken from urlCanonica. A riel
            // with a widget id therefore stores cannonicalUrl in urlc, while a riel without one
            // keeps urlCanonica there.
            if (!Utilities.isNullorEmpty((a as ArticuloRiel).widgetId)) {
                values.put("urlc", a.cannonicalUrl)
                values.put("contenido", a.widgetId)
            }
        }
        return values
    }

    /**
     * Builds one Rieles row linking a child to its parent riel. A null child or a null child
     * hubInfo throws here, and saveArticle catches that.
     */
    private fun getRielContent(a: ArticuloBase?, idRiel: Int): ContentValues {
        val cv = ContentValues()
        cv.put("rielId", idRiel)
        cv.put("newsId", a!!.id)
        cv.put("productId", a.idProducto)
        val hubInfo = a.hubInfo!!
        cv.put("position", hubInfo.pos)
        cv.put("styleId", hubInfo.styleId)
        cv.put("styleBkgColor", hubInfo.color)
        cv.put("styleTxtColor", hubInfo.textColor)
        return cv
    }

    /**
     * Builds one NoticiasSeccion link row carrying the article's layout for this section. hubInfo
     * must be non-null; otherwise the throw here is caught in saveArticle and nothing is written
     * for that article.
     */
    private fun getHubContent(hubInfo: HubInfo?, idSeccion: Int, idArt: Int, idProducto: Int): ContentValues {
        val cv = ContentValues()
        cv.put("sectionId", idSeccion)
        cv.put("newsId", idArt)
        cv.put("productId", idProducto)
        cv.put("contentType", hubInfo!!.contentType)
        cv.put("posDefault", hubInfo.pos)
        cv.put("posA", hubInfo.posA)
        cv.put("posB", hubInfo.posB)
        cv.put("posC", hubInfo.posC)
        cv.put("posD", hubInfo.posD)
        cv.put("sizeA", hubInfo.sizeA)
        cv.put("sizeB", hubInfo.sizeB)
        cv.put("sizeC", hubInfo.sizeC)
        cv.put("sizeD", hubInfo.sizeD)
        cv.put("styleId", hubInfo.styleId)
        cv.put("styleName", hubInfo.styleName)
        cv.put("color", hubInfo.color)
        cv.put("borderColor", hubInfo.borderColor)
        cv.put("textColor", hubInfo.textColor)
        return cv
    }

    /**
     * Clears a section before it is saved again or removed. Each article linked to the section is
     * checked with isSafeToDelete. When it passes, its riel children, its Noticias row and its
     * side rows are removed. Only after that are all of the section's link rows deleted, because
     * isSafeToDelete counts those links. For example, an article linked from sections 3 and 7
     * counts 2 while section 3 is cleared and is kept; once section 7 is cleared it counts 1 and
     * is removed.
     */
    private fun deleteArticles(idSeccion: Int): Boolean {
        try {
            val secciones = getArticleIds(idSeccion)
            var articuloId: String
            var idProd: String
            var args: Array<String?>
            // SparseIntArray keeps one value per key. If two links share a newsId with different
            // productIds, only the last one read is checked here.
            val count = secciones.size()
            for (x in 0 until count) {
                articuloId = secciones.keyAt(x).toString()
                idProd = secciones.valueAt(x).toString()
                args = arrayOf(articuloId, idProd)
                if (isSafeToDelete(articuloId, idProd)) {
                    // The article id is passed as the riel id. When no Rieles row has that rielId,
                    // deleteRiel only opens and closes an empty transaction.
                    deleteRiel(secciones.keyAt(x))
                    db.delete("Noticias", "id = ? AND idproducto = ? ", args)
                    // Photo and video rows are keyed by the article id (IdGaleria and idVideo),
                    // the same keys savePhotos and saveVideo use.
                    db.delete("ImpresaFoto", "IdGaleria = ? AND IdProducto = ? ", args)
                    db.delete("Videos", "idVideo = ? AND idProducto = ? ", args)
                    db.delete("PrimeTable", "NewsId = ? AND ProductId = ? ", args)
                    db.delete("IncludeRsTable", "NewsId = ? AND ProductId = ? ", args)
                }
            }
            // The link rows go whether or not their articles were removed. Shared articles survive
            // only through their other links.
            db.delete("NoticiasSeccion", "sectionId = ? ", arrayOf(idSeccion.toString()))
            return true
        } catch (e: Exception) {
            Log.w(TAG, "Ex deleting articles " + e.message)
        }
        return false
    }

    /**
     * Removes a riel's children inside its own transaction. The child ids are gathered first, then
     * unshared child articles are deleted, and the riel's Rieles rows are removed last, so each
     * child still counts as linked while it is being checked. When this runs inside
     * deleteSections' transaction, an exception here leaves this level unmarked, and
     * SQLiteDatabase then rolls back the outer transaction as well.
     */
    private fun deleteRiel(idRiel: Int) {
        db.beginTransaction()
        var cursor: Cursor? = null
        try {
            cursor = db.query("Rieles", null, "rielId = ? ", arrayOf(idRiel.toString()), null, null, null)
            if (cursor.count > 0) {
                val secciones = SparseIntArray()
                val idxNews = cursor.getColumnIndex("newsId")
                val idxProduct = cursor.getColumnIndex("productId")
                while (cursor.moveToNext()) {
                    secciones.put(cursor.getInt(idxNews), cursor.getInt(idxProduct))
                }
                // The cursor is closed explicitly in both branches because the finally block only
                // ends the transaction.
                cursor.close()
                deleteRielArticles(secciones)
                db.delete("Rieles", "rielId = ? ", arrayOf(idRiel.toString()))
            } else {
                cursor.close()
            }
            db.setTransactionSuccessful()
        } catch (e: Exception) {
            Log.w(TAG, "Ex deleting riel " + e.message)
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Runs the same per-article cleanup as deleteArticles but does not call deleteRiel. A child
     * that is itself a riel therefore keeps its own Rieles rows. Exceptions stop the loop and are
     * only logged.
     */
    private fun deleteRielArticles(ids: SparseIntArray) {
        var articuloId: String
        var idProd: String
        var args: Array<String?>
        try {
            val count = ids.size()
            for (x in 0 until count) {
                articuloId = ids.keyAt(x).toString()
                idProd = ids.valueAt(x).toString()
                args = arrayOf(articuloId, idProd)
                if (isSafeToDelete(articuloId, idProd)) {
                    db.delete("Noticias", "id = ? AND idproducto = ? ", args)
                    db.delete("ImpresaFoto", "IdGaleria = ? AND IdProducto = ? ", args)
                    db.delete("Videos", "idVideo = ? AND idProducto = ? ", args)
                    db.delete("PrimeTable", "NewsId = ? AND ProductId = ? ", args)
                    db.delete("IncludeRsTable", "NewsId = ? AND ProductId = ? ", args)
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "Ex deleting articles from ids " + e.message)
        }
    }

    /**
     * Maps each newsId linked to the section to its productId. Returns an empty map when nothing
     * is linked or the query fails.
     */
    private fun getArticleIds(idSeccion: Int): SparseIntArray {
        val secciones = SparseIntArray()
        var cursor: Cursor? = null
        try {
            cursor = db.query("NoticiasSeccion", arrayOf("newsId", "productId"), "sectionId = ? ", arrayOf(idSeccion.toString()), null, null, null)
            if (cursor.count > 0) {
                val idxNews = cursor.getColumnIndex("newsId")
                val idxProduct = cursor.getColumnIndex("productId")
                while (cursor.moveToNext()) {
                    secciones.put(cursor.getInt(idxNews), cursor.getInt(idxProduct))
                }
            }
            cursor.close()
        } catch (e: Exception) {
            Log.w(TAG, "Ex getting article ids " + e.message)
        }
        return secciones
    }

    /**
     * An article may be deleted only when at most one NoticiasSeccion row and at most one Rieles
     * row still reference it. The Rieles count is checked only if the first count passed. For
     * example, counts of 1 and 0 give true, 2 and 0 give false, and an article no longer
     * referenced at all (0 and 0) also gives true.
     */
    private fun isSafeToDelete(idNoticia: String, idProducto: String): Boolean {
        var res = false
        val args = arrayOf(idNoticia, idProducto)
        var c = db.rawQuery("SELECT COUNT(*) FROM NoticiasSeccion WHERE newsId = ? AND productId = ? ", args)
        if (c.moveToNext()) {
            if (c.getInt(0) <= 1) {
                res = true
            }
        }
        c.close()
        if (res) {
            res = false
            c = db.rawQuery("SELECT COUNT(*) FROM Rieles WHERE newsId = ? AND productId = ? ", args)
            if (c.moveToNext()) {
                if (c.getInt(0) <= 1) {
                    res = true
                }
            }
            c.close()
        }
        return res
    }
    //endregion
    //region Gallery methods
    private fun savePhoto(foto: Foto?, idGaleria: Int, idProducto: Int, order: Int): Boolean {
        var res: Long = -1
        try {
            res = db.insert("ImpresaFoto", null, getPhotoContent(foto, idGaleria, idProducto, order))
        } catch (e: Exception) {
            Log.e(TAG, "savePhoto(): " + e.message)
        }
        return res > 0
    }

    private fun getPhotoContent(foto: Foto?, idGaleria: Int, idProducto: Int, order: Int): ContentValues {
        val cv = ContentValues()
        cv.put("IdGaleria", idGaleria)
        cv.put("IdProducto", idProducto)
        // Position is the photo's index in the array. getPhotos sorts on it, so the saved order
        // comes back unchanged.
        cv.put("Position", order)
        cv.put("UrlImgGdePrev", foto!!.imageUrl)
        cv.put("Pie", foto.pie)
        cv.put("tipowss", foto.tipowss)
        cv.put("it", foto.it)
        return cv
    }

    /**
     * Null entries still use up an index, so later photos keep their original positions. For
     * example, five photos with one failed insert save four and log the warning.
     */
    private fun savePhotos(arrFotos: Array<Foto?>?, idGaleria: Int, idProducto: Int) {
        if (arrFotos == null) return
        var result = 0
        for (x in arrFotos.indices) {
            if (savePhoto(arrFotos[x], idGaleria, idProducto, x)) result++
        }
        if (result < arrFotos.size) Log.w(TAG, "savePhotos: Not all photos were saved")
    }

    /**
     * The array is sized from the row count. The result is therefore an empty array when no photos
     * exist, and null only when the query throws before the array is allocated. An error while
     * reading leaves the remaining slots null.
     */
    private fun getPhotos(idArticle: Int, idProduct: Int): Array<Foto?>? {
        var cur: Cursor? = null
        var arrFotos: Array<Foto?>? = null
        try {
            val cols = arrayOf("UrlImgGdePrev", "Pie", "tipowss", "it")
            val args = arrayOf(idArticle.toString(), idProduct.toString())
            cur = db.query("ImpresaFoto", cols, "IdGaleria = ? AND IdProducto = ?", args, null, null, "Position")
            arrFotos = arrayOfNulls(cur.count)
            var x = 0
            while (cur.moveToNext()) {
                arrFotos[x] = buildPhoto(cur)
                x++
            }
        } catch (e: Exception) {
            Log.e(TAG, "getPhotos(): " + e.message)
        } finally {
            cur?.close()
        }
        return arrFotos
    }

    private fun buildPhoto(cur: Cursor): Foto {
        val foto = Foto()
        foto.imageUrl = cur.getString(cur.getColumnIndex("UrlImgGdePrev"))
        foto.pie = cur.getString(cur.getColumnIndex("Pie"))
        foto.tipowss = cur.getString(cur.getColumnIndex("tipowss"))
        foto.it = cur.getString(cur.getColumnIndex("it"))
        return foto
    }
    //endregion
    //region Video methods
    private fun saveVideo(video: ArticuloVideo, idProducto: Int): Boolean {
        var res: Long = -1
        try {
            res = db.insert("Videos", null, getVideoContent(video, idProducto))
        } catch (e: Exception) {
            Log.e(TAG, "saveVideo(): " + e.message)
        }
        return res >= 0
    }

    private fun getVideoContent(video: ArticuloVideo, idProducto: Int): ContentValues {
        val cv = ContentValues()
        cv.put("libre", video.libre)
        // The row is keyed by the article id as idVideo, which getVideo and the delete paths look
        // up.
        cv.put("idVideo", video.id)
        cv.put("idProducto", idProducto)
        cv.put("tipoVideo", video.tipoVideo)
        cv.put("titulo", video.titulo)
        cv.put("resumen", video.resumen)
        cv.put("tipowss", video.tipowss)
        cv.put("ProvideridVideo", video.providerIdVideo)
        cv.put("videoUrl", video.videoUrl)
        cv.put("imgUrl", video.imagenUrl)
        cv.put("discoverUrl", video.discoverUrl)
        cv.put("it", video.it)
        cv.put("urlc", video.urlCanonica)
        val grv: GrVideo? = video.grVideo
        if (grv != null) {
            cv.put("idCanal", grv.idCanal)
            cv.put("idPrograma", grv.idPrograma)
            cv.put("idCatPrograma", grv.idCategoriaPrograma)
            cv.put("feedUrl", grv.feedUrl)
            cv.put("nombre", grv.nombre)
        }
        return cv
    }

    /**
     * Returns the first Videos row for this article, or null when none exists. The is3 values come
     * from the article row, because getVideoContent does not store them in Videos.
     */
    private fun getVideo(id: Int, idProducto: Int, is3idfp: String?, is3Fecha: String?): VideoLight? {
        var video: VideoLight? = null
        var cur: Cursor? = null
        try {
            cur = db.query("Videos", null, "idVideo = ? AND idProducto = ? ", arrayOf(id.toString(), idProducto.toString()), null, null, null)
            if (cur.moveToNext()) {
                video = buildVideo(cur, is3idfp, is3Fecha)
            }
        } catch (e: IllegalStateException) {
            Log.e(TAG, "getVideo() Error:" + e.message)
        } finally {
            cur?.close()
        }
        return video
    }

    private fun buildVideo(cur: Cursor, is3idfp: String?, is3fechapub: String?): VideoLight {
        val video = VideoLight()
        video.imageUrl = cur.getString(cur.getColumnIndex("imgUrl"))
        video.idVideo = cur.getInt(cur.getColumnIndex("idVideo"))
        video.tipoVideo = cur.getInt(cur.getColumnIndex("tipoVideo"))
        video.titulo = cur.getString(cur.getColumnIndex("titulo"))
        video.resumen = cur.getString(cur.getColumnIndex("resumen"))
        video.sharePath = cur.getString(cur.getColumnIndex("tipowss"))
        video.providerIdVideo = cur.getString(cur.getColumnIndex("ProvideridVideo"))
        video.videoUrl = cur.getString(cur.getColumnIndex("videoUrl"))
        video.discoverUrl = cur.getString(cur.getColumnIndex("discoverUrl"))
        video.is3idfp = is3idfp
        video.is3fechapub = is3fechapub
        video.it = cur.getString(cur.getColumnIndex("it"))
        video.urlCanonica = cur.getString(cur.getColumnIndex("urlc"))
        video.cxSiteIndex = cur.getInt(cur.getColumnIndex("siteIndex"))
        // The three ids are read as strings and passed to Utilities.coarseInt with 0 as the
        // fallback argument. Unlike buildArticle and buildMediaElement, this path always attaches
        // a GrVideo, even when every id comes out 0.
        var idCanal: Int
        var idPrograma: Int
        var idCatPrograma: Int
        var video2: GrVideo?
        idCanal = Utilities.coarseInt(cur.getString(cur.getColumnIndex("idCanal")), 0)
        idPrograma = Utilities.coarseInt(cur.getString(cur.getColumnIndex("idPrograma")), 0)
        idCatPrograma = Utilities.coarseInt(cur.getString(cur.getColumnIndex("idCatPrograma")), 0)
        video2 = GrVideo()
        video2.idCanal = idCanal
        video2.idPrograma = idPrograma
        video2.idCategoriaPrograma = idCatPrograma
        video2.feedUrl = cur.getString(cur.getColumnIndex("feedUrl"))
        video2.nombre = cur.getString(cur.getColumnIndex("nombre"))
        video.grVideo = video2
        return video
    }
    //endregion
    /**
     * Audios
     */
    fun getAudios(idSeccion: Int): List<Audio>? {
        val arrAudios: MutableList<Audio> = ArrayList()
        var cur: Cursor? = null
        try {
            val raw = "SELECT " +
                    "n.id, n.categoria, n.titulo, n.resumen, n.imagen, n.mp3, n.mp3Tipowss, n.is3idfp, n.is3fechapub, n.urlc, n.siteIndex" +
                    " FROM Noticias n LEFT JOIN NoticiasSeccion s ON n.id = s.newsId WHERE s.sectionId = ? AND n.mp3 NOT NULL ORDER BY s.posDefault"
            cur = db.rawQuery(raw, arrayOf(idSeccion.toString()))
            while (cur.moveToNext()) {
                arrAudios.add(buildAudio(cur))
            }
        } catch (e: Exception) {
            Log.e(TAG, "getAudios()  idSeccion:$idSeccion" + "Error:" + e.message)
        } finally {
            cur?.close()
        }
        return arrAudios
    }

    /**
     * The cursor holds only the columns named in getAudios' SELECT, so only those may be read
     * here. The share path comes from mp3Tipowss rather than sharePath.
     */
    private fun buildAudio(cur: Cursor): Audio {
        val audio = Audio()
        audio.id = cur.getInt(cur.getColumnIndex("id"))
        audio.categoria = cur.getString(cur.getColumnIndex("categoria"))
        audio.titulo = cur.getString(cur.getColumnIndex("titulo"))
        audio.resumen = cur.getString(cur.getColumnIndex("resumen"))
        audio.imagenUrl = cur.getString(cur.getColumnIndex("imagen"))
        audio.mp3Url = cur.getString(cur.getColumnIndex("mp3"))
        audio.tipowss = cur.getString(cur.getColumnIndex("mp3Tipowss"))
        audio.is3idfp = cur.getString(cur.getColumnIndex("is3idfp"))
        audio.is3fechapub = cur.getString(cur.getColumnIndex("is3fechapub"))
        audio.urlCanonica = cur.getString(cur.getColumnIndex("urlc"))
        audio.cxSiteIndex = cur.getInt(cur.getColumnIndex("siteIndex"))
        return audio
    }


    /**
     * Media Elements ("prime")
     */
    private fun savePrime(lstMediaElement: List<MediaElement?>?, idNews: Int, idProduct: Int) {
        if (Utilities.isNullorEmptyList(lstMediaElement)) return
        var result = 0
        for (me in lstMediaElement!!) {
            if (savePrimeElement(me, idNews, idProduct)) result++
        }
        if (result < lstMediaElement.size) Log.w(TAG, "savePrime(): Not all elements were saved")
    }

    /**
     * A null element or a failed cast throws inside getPrimeContent. That is caught here and
     * counted as not saved.
     */
    private fun savePrimeElement(me: MediaElement?, idNews: Int, idProduct: Int): Boolean {
        var res: Long = -1
        try {
            res = db.insert("PrimeTable", null, getPrimeContent(me, idNews, idProduct))
        } catch (e: Exception) {
            Log.e(TAG, "savePrimeElement(): " + e.message)
        }
        return res > 0
    }

    /**
     * Only the two media types handled below get payload columns. Any other type is stored with
     * just MediaType, NewsId and ProductId. The casts assume the object's class matches its
     * mediaType.
     */
    private fun getPrimeContent(me: MediaElement?, idNews: Int, idProduct: Int): ContentValues {
        val cv = ContentValues()
        cv.put("MediaType", me!!.mediaType)
        cv.put("NewsId", idNews)
        cv.put("ProductId", idProduct)
        // media type 8 is a photo, 2 a video
        if (me.mediaType == 8) {
            cv.put("ImagenUrl", (me as Foto).imageUrl)
            cv.put("Pie", (me as Foto).pie)
            cv.put("SharePath", (me as Foto).tipowss)
        } else if (me.mediaType == 2) {
            cv.put("Is3idfp", (me as VideoLight).is3idfp)
            cv.put("Is3fechapub", (me as VideoLight).is3fechapub)
            cv.put("Id", (me as VideoLight).idVideo)
            cv.put("ImagenUrl", (me as VideoLight).imageUrl)
            cv.put("Titulo", (me as VideoLight).titulo)
            cv.put("Categoria", (me as VideoLight).categoria)
            cv.put("Resumen", (me as VideoLight).resumen)
            cv.put("VideoUrl", (me as VideoLight).videoUrl)
            cv.put("ProviderIdVideo", (me as VideoLight).providerIdVideo)
            cv.put("DiscoverUrl", (me as VideoLight).discoverUrl)
            cv.put("TipoVideo", (me as VideoLight).tipoVideo)
            cv.put("SharePath", (me as VideoLight).sharePath)
            val grv: GrVideo? = (me as VideoLight).grVideo
            if (grv != null) {
                cv.put("idCatPrograma", grv.idCategoriaPrograma)
                cv.put("idPrograma", grv.idPrograma)
                cv.put("feedUrl", grv.feedUrl)
            }
        }
        return cv
    }

    /**
     * Returns the stored elements in no particular order, since no ORDER BY is given. When none
     * exist the result is null rather than an empty list, which buildArticle stores as is.
     */
    fun getPrime(newsId: Int, productId: Int): List<MediaElement>? {
        val lstPrime: MutableList<MediaElement> = ArrayList()
        var cur: Cursor? = null
        try {
            val args = arrayOf(newsId.toString(), productId.toString())
            cur = db.query("PrimeTable", null, "NewsId = ? AND ProductId = ? ", args, null, null, null)
            while (cur.moveToNext()) {
                val curP: MediaElement = buildMediaElement(cur)
                lstPrime.add(curP)
            }
        } catch (e: IllegalStateException) {
            Log.e(TAG, "getPrime(): " + e.message)
        } finally {
            cur?.close()
        }
        return if (lstPrime.isNullOrEmpty()) null else lstPrime
    }

    /**
     * MediaElement.create picks the subclass from the stored MediaType, and the matching branch
     * below fills it. A GrVideo is attached only when at least one of idCatPrograma, idPrograma or
     * feedUrl holds a value. An unknown type is logged and returned without payload fields.
     */
    private fun buildMediaElement(cur: Cursor): MediaElement {
        val me: MediaElement = MediaElement.Companion.create(cur.getInt(cur.getColumnIndex("MediaType")))
        // media type 8 is a photo, 2 a video
        if (me.mediaType == 8) {
            (me as Foto).tipowss = cur.getString(cur.getColumnIndex("SharePath"))
            me.imageUrl = cur.getString(cur.getColumnIndex("ImagenUrl"))
            me.pie = cur.getString(cur.getColumnIndex("Pie"))
        } else if (me.mediaType == 2) {
            (me as VideoLight).is3idfp = cur.getString(cur.getColumnIndex("Is3idfp"))
            me.is3fechapub = cur.getString(cur.getColumnIndex("Is3fechapub"))
            me.idVideo = cur.getInt(cur.getColumnIndex("Id"))
            me.imageUrl = cur.getString(cur.getColumnIndex("ImagenUrl"))
            me.titulo = cur.getString(cur.getColumnIndex("Titulo"))
            me.resumen = cur.getString(cur.getColumnIndex("Resumen"))
            me.videoUrl = cur.getString(cur.getColumnIndex("VideoUrl"))
            me.providerIdVideo = cur.getString(cur.getColumnIndex("ProviderIdVideo"))
            me.discoverUrl = cur.getString(cur.getColumnIndex("DiscoverUrl"))
            me.tipoVideo = cur.getInt(cur.getColumnIndex("TipoVideo"))
            me.sharePath = cur.getString(cur.getColumnIndex("SharePath"))
            val idCatPrograma = cur.getInt(cur.getColumnIndex("idCatPrograma"))
            val idPrograma: Int = cur.getInt(cur.getColumnIndex("idPrograma"))
            val feedUrl = cur.getString(cur.getColumnIndex("feedUrl"))
            if (idCatPrograma != 0 || idPrograma != 0 || !Utilities.isNullorEmpty(feedUrl)) {
                me.grVideo = GrVideo(idPrograma, idCatPrograma, feedUrl)
            }
        } else {
            Log.e(TAG, "buildMediaElement(): unknown mediaType: " + me.mediaType)
        }
        return me
    }
    //region IncludeRS methods
    private fun saveIncludeRs(list: List<IncludeRS?>?, newsId: Int, productId: Int) {
        // A null entry throws NullPointerException, which is not caught here. It reaches
        // saveArticleData's catch, and rows already inserted stay.
        if (Utilities.isNullorEmptyList(list)) return
        for (includeRS in list!!) {
            val cv = ContentValues()
            cv.put("NewsId", newsId)
            cv.put("ProductId", productId)
            cv.put("ItemIndex", includeRS!!.index)
            cv.put("Html", includeRS.html)
            cv.put("Dominio", includeRS.dominio)
            val res = db.insert("IncludeRsTable", null, cv)
            if (res == -1L) Log.w(TAG, "saveIncludeRs() : not saved for newsId: " + newsId)
        }
    }

    /**
     * Returns the items in no set order, since no ORDER BY is given, and null when none are
     * stored. ItemIndex is copied into each item's index, so callers that need order have it
     * there.
     */
    private fun getLstIncludeRs(newsId: Int, productId: Int): List<IncludeRS>? {
        var cur: Cursor? = null
        val lst: MutableList<IncludeRS> = ArrayList()
        try {
            val cols = arrayOf("ItemIndex", "Html", "Dominio")
            val args = arrayOf(newsId.toString(), productId.toString())
            cur = db.query("IncludeRsTable", cols, "NewsId = ?  AND ProductId = ? ", args, null, null, null)
            while (cur.moveToNext()) {
                val rs = IncludeRS()
                rs.index = cur.getInt(cur.getColumnIndex("ItemIndex"))
                rs.html = cur.getString(cur.getColumnIndex("Html"))
                if (cur.getColumnIndex("Dominio") > -1) rs.dominio = cur.getString(cur.getColumnIndex("Dominio"))
                lst.add(rs)
            }
        } catch (e: IllegalStateException) {
            Log.e(TAG, "getLstIncludeRs(): " + e.message)
        } finally {
            cur?.close()
        }
        return if (lst.isNullOrEmpty()) null else lst
    }

    //endregion
    //region Section methods
    fun getCheckSum(idSeccion: Int): String {
        var checkSum = ""
        try {
            val cursor = db.query("Seccion", arrayOf("Checksum"), "Id = ? ", arrayOf(idSeccion.toString()), null, null, null)
            if (cursor.moveToFirst()) {
                checkSum = cursor.getString(0)
            }
            cursor.close()
        } catch (e: Exception) {
            Log.w(TAG, "Error getting section checksum " + e.message)
        }
        return checkSum
    }

    /**
     * Upserts each section: update by Id, and insert only if no row was updated. All writes share
     * one transaction. The per-row results are overwritten once the loop completes, so true means
     * the batch committed. A null entry throws NullPointerException, which is not caught here. The
     * finally block still ends the transaction without it being marked successful, so the batch is
     * rolled back.
     */
    fun saveSecciones(lstSecciones: List<Seccion?>): Boolean {
        var result = false
        if (!Utilities.isNullorEmptyList(lstSecciones)) {
            try {
                db.beginTransaction()
                for (seccion in lstSecciones) {
                    val cv = getSectionContent(seccion)
                    val res = db.update("Seccion", cv, "Id = ? ", arrayOf(seccion!!.id.toString()))
                    result = res > 0
                    if (!result && db.insert("Seccion", null, cv) > 0) result = true
                }
                db.setTransactionSuccessful()
                result = true
            } catch (e: IllegalStateException) {
                Log.e(TAG, "saveSecciones(): Error: " + e.message)
            } finally {
                db.endTransaction()
            }
        }
        return result
    }

    /**
     * Returns null when no section has this id or the query fails.
     */
    fun getSeccion(idSeccion: Int): Seccion? {
        var seccion: Seccion? = null
        var cursor: Cursor? = null
        try {
            cursor = db.query("Seccion", null, "Id = ? ", arrayOf(idSeccion.toString()), null, null, null)
            if (cursor.moveToFirst()) {
                seccion = buildSection(cursor)
            }
        } catch (e: Exception) {
            Log.e(TAG, "getSeccion(int $idSeccion): Ex: " + e.message)
        } finally {
            cursor?.close()
        }
        return seccion
    }

    /**
     * Looks a section up by name and takes the first matching row. When none matches it returns an
     * empty Seccion rather than null.
     */
    fun getSeccion(nombreSeccion: String): Seccion {
        var seccion = Seccion()
        var cursor: Cursor? = null
        try {
            cursor = db.query("Seccion", null, "Nombre = ? ", arrayOf(nombreSeccion), null, null, null)
            if (cursor.moveToFirst()) {
                seccion = buildSection(cursor)
            }
        } catch (e: Exception) {
            Log.e(TAG, "getSeccion(String nombreSeccion) : Ex: " + e.message)
        } finally {
            cursor?.close()
        }
        return seccion
    }

    /**
     * Sections come back ordered by IdGrupo, then by Posicion within each group.
     */
    fun getSecciones(): MutableList<Seccion> {
        val arrSecciones: MutableList<Seccion> = ArrayList()
        var cursor: Cursor? = null
        try {
            cursor = db.query("Seccion", null, null, null, null, null, "IdGrupo, Posicion")
            while (cursor.moveToNext()) {
                arrSecciones.add(buildSection(cursor))
            }
        } catch (e: Exception) {
            Log.e(TAG, "getSecciones(): " + e.message)
        } finally {
            cursor?.close()
        }
        return arrSecciones
    }

    /**
     * @param withEI true to get also EI sections
     */
    fun getSeccionesLite(categType: Int, removePortada: Boolean, withEI: Boolean): List<SeccionLite>? {
        val lstSeccionesLite: MutableList<SeccionLite> = ArrayList()
        try {
            db.query("CategoriaSeccion", null, "idCompound BETWEEN ? AND ?", arrayOf("" + categType * 1000, "" + ((categType + 1) * 1000 - 1)), null, null, "Orden").use { cursor ->
                while (cursor.moveToNext()) {
                    val cs = buildCategoriaSeccion(cursor)
                    if (!Utilities.isNullorEmpty(cs.feedUrl)) {
                        val sl = SeccionLite()
                        sl.id = cs.id
                        sl.name = cs.nombre
                        sl.feedUrl = cs.feedUrl
                        lstSeccionesLite.add(sl)
                    } else {
                        lstSeccionesLite.addAll(getSeccionesLiteByCateg(cs.type.toString() + "." + cs.id))
                    }
                }
                if (removePortada && lstSeccionesLite.size > 0) {
                    lstSeccionesLite.removeAt(0)
                }
                if (!withEI) {
                    // walk backwards so removing an item does not shift the ones still to check
                    for (x in lstSeccionesLite.indices.reversed()) {
                        if (lstSeccionesLite[x].feedUrl!!.startsWith("gr://")) {
                            lstSeccionesLite.removeAt(x)
                        }
                    }
                }
            }
        } catch (e: SQLiteException) {
            Log.e(TAG, "SQLE getting seccionesLite" + e.message)
        }
        return lstSeccionesLite
    }

    /**
     * Returns the sections whose IdCateg equals the given string, ordered by Posicion. The
     * projection lists exactly the columns buildSeccionLite reads.
     */
    private fun getSeccionesLiteByCateg(idCateg: String): List<SeccionLite> {
        val lstSeccionesLite: MutableList<SeccionLite> = ArrayList()
        try {
            val cols = arrayOf("Id", "Nombre", "Descripcion", "UrlFeed", "BkgUrl", "HeaderUrl", "Tipop", "urlc")
            db.query("Seccion", cols, "IdCateg = ? ", arrayOf(idCateg), null, null, "Posicion").use { cursor -> while (cursor.moveToNext()) { lstSeccionesLite.add(buildSeccionLite(cursor)) } }
        } catch (e: SQLException) {
            Log.e(TAG, "SQLException getting sections by categ: " + e.message)
        }
        return lstSeccionesLite
    }

    /**
     * Returns a category's sections, leaving out the one whose Id equals idPortada. The comparison
     * is made as strings, against the Id column read as text.
     */
    private fun getListSeccionesLite(idCateg: String, idPortada: String): MutableList<SeccionLite> {
        val lstSeccionesLite: MutableList<SeccionLite> = ArrayList()
        var cur: Cursor? = null
        try {
            val cols = arrayOf("Id", "Nombre", "UrlFeed", "Descripcion", "BkgUrl", "HeaderUrl", "Tipop", "urlc")
            val whClause = "IdCateg = ? "
            cur = db.query("Seccion", cols, whClause, arrayOf(idCateg), null, null, "IdGrupo, Posicion")
            while (cur.moveToNext()) {
                if (cur.getString(cur.getColumnIndex("Id")) != idPortada) lstSeccionesLite.add(buildSeccionLite(cur))
            }
        } catch (e: Exception) {
            Log.e(TAG, "getListSeccionesLite(String idCateg, String idPortada):" + e.message)
        } finally {
            cur?.close()
        }
        return lstSeccionesLite
    }

    /**
     * Uses COLS_SECCION_LITE so the projection carries every column buildSeccionLite reads.
     * Returns null when the id is not found.
     */
    fun getSeccionLite(idSeccion: Int): SeccionLite? {
        var seccionLite: SeccionLite? = null
        var cursor: Cursor? = null
        try {
            cursor = db.query("Seccion", COLS_SECCION_LITE, "Id = ? ", arrayOf(idSeccion.toString()), null, null, null)
            if (cursor.moveToNext()) {
                seccionLite = buildSeccionLite(cursor)
            }
        } catch (e: IllegalStateException) {
            Log.e(TAG, "getSeccionesLite(): " + e.message)
        } finally {
            cursor?.close()
        }
        return seccionLite
    }

    /**
     * Returns the id of the first section in the category block picked by idModulo
     * (block 1 when idModulo is 1, block 2 otherwise).
     */
    fun getFirstIdSeccion(idModulo: Int): Int {
        val block = if (idModulo == 1) 1 else 2
        var cur: Cursor? = null
        var idSeccion = 0
        try {
            val `where` = "idCompound BETWEEN ? AND ?"
            val range = arrayOf((block * 1000).toString(), ((block + 1) * 1000 - 1).toString())
            // Only the lowest-Orden category is fetched, through the limit of 1. If it has a feed
            // URL its own id is returned; otherwise the first section of that category is
            // returned. For example, idModulo 1 searches 1000 to 1999 and any other value searches
            // 2000 to 2999. Returns 0 when nothing is found.
            cur = db.query("CategoriaSeccion", null, `where`, range, null, null, "Orden", "1")
            if (cur.moveToNext()) {
                val cs = buildCategoriaSeccion(cur)
                idSeccion = (if (!Utilities.isNullorEmpty(cs.feedUrl)) cs.id else getFirstIdSeccion(cs.type.toString() + "." + cs.id))
            }
        } catch (e: Exception) {
            Log.e(TAG, e.message)
        } finally {
            cur?.close()
        }
        return idSeccion
    }

    /**
     * Returns the Id of the lowest-Posicion section in the category, or 0 when there is none or
     * the query fails.
     */
    private fun getFirstIdSeccion(idCateg: String): Int {
        var idSeccion = 0
        var cur: Cursor? = null
        try {
            val cols = arrayOf("Id")
            cur = db.query("Seccion", cols, "IdCateg = ? ", arrayOf(idCateg), null, null, "Posicion", "1")
            if (cur.moveToNext()) {
                idSeccion = cur.getInt(0)
            }
        } catch (e: Exception) {
            Log.e(TAG, "getSeccionesLiteByCateg(String idCateg)")
        } finally {
            cur?.close()
        }
        return idSeccion
    }

    /**
     * Logs success only when exactly one row was updated. Nothing is returned, and database
     * exceptions are not caught here.
     */
    fun updateChecksum(idSeccion: Int, checksum: String?) {
        val cv = ContentValues()
        cv.put("Checksum", checksum)
        val res = db.update("Seccion", cv, "Id = ? ", arrayOf(idSeccion.toString()))
        if (res == 1) Log.i(TAG, "updateChecksum(): for idSeccion:$idSeccion checksum:$checksum") else Log.w(
            TAG,
            "updateChecksum(): error"
        )
    }

    /**
     * Returns true only when exactly one Seccion row took the new timestamp.
     */
    fun updateSeccionTimestamp(idSeccion: Int, timestamp: Long): Boolean {
        val cv = ContentValues()
        cv.put("Timestamp", timestamp)
        var res = 0
        try {
            res = db.update("Seccion", cv, "Id = ? ", arrayOf(idSeccion.toString()))
            if (res == 1) Log.i(TAG, "updateSeccionTimestamp() new timestamp: " + timestamp + ", for idSeccion: " + idSeccion) else Log.e(
                TAG,
                "updateSeccionTimestamp() " + (if (res == -1) "idSeccion not found" else "more than 1 row has been affected")
            )
        } catch (e: SQLException) {
            Log.w(TAG, "SQLE updating timestamp " + e.message)
        }
        return res == 1
    }

    /**
     * Null arguments are stored as SQL NULL. Returns true when at least one row was updated.
     * getSectionContent writes these columns only when its values are non-empty, so later section
     * saves without them keep what is set here.
     */
    fun addIS3ValuesSeccion(idSeccion: Int, is3idmod: String?, is3idfp: String?, is3fechapub: String?, urlCanonica: String?): Boolean {
        val cv = ContentValues()
        cv.put("is3idmod", is3idmod)
        cv.put("Is3idfp", is3idfp)
        cv.put("Is3FechaPub", is3fechapub)
        cv.put("urlc", urlCanonica)
        val res = db.update("Seccion", cv, "Id = ? ", arrayOf(idSeccion.toString())) > 0
        if (res) Log.i(TAG, "downloadSections() addIS3ValuesSeccion $res::$idSeccion $is3idmod $is3idfp :: urlCanonica : $urlCanonica") else Log.e(TAG, "downloadSections() ERROR addIS3ValuesSeccion! $res::$idSeccion $is3idmod $is3idfp :: urlCanonica : $urlCanonica")
        return res
    }

    /**
     * Returns an empty string when the section is missing or the query fails.
     */
    fun getUrlCanonica(idSeccion: Int): String {
        var res = ""
        try {
            val cursor = db.query("Seccion", arrayOf("urlc"), "Id = ? ", arrayOf(idSeccion.toString()), null, null, null)
            if (cursor.moveToFirst()) {
                res = cursor.getString(0)
            }
            cursor.close()
        } catch (e: Exception) {
            Log.e(TAG, "Error getting section urlCanonica: " + e.message)
        }
        return res
    }

    /**
     * Replaces the whole CategoriaSeccion table in one transaction. An empty or null list returns
     * false and leaves the table unchanged. A null entry throws NullPointerException; only
     * SQLException is caught here, but the transaction still ends unmarked, so the delete is
     * rolled back. Failed single inserts return -1 and are not checked.
     */
    fun saveCategoriasSeccion(categorias: List<CategoriaSeccion?>): Boolean {
        if (Utilities.isNullorEmptyList(categorias)) return false
        db.beginTransaction()
        try {
            db.delete("CategoriaSeccion", null, null)
            for (cs in categorias) {
                val cv = getCategoriaSeccionContent(cs)
                db.insert("CategoriaSeccion", null, cv)
            }
            db.setTransactionSuccessful()
            return true
        } catch (e: SQLException) {
            Log.e(TAG, "saveCategoriasSeccion(): " + e.message)
        } finally {
            db.endTransaction()
        }
        return false
    }

    /**
     * Clears each section's articles and then removes its Seccion row, all in one transaction.
     * deleteArticles logs its own errors and returns false instead of throwing, and that result is
     * ignored here. The riel cleanup it may reach opens a transaction nested inside this one.
     */
    fun deleteSections(secciones: List<Seccion>): Boolean {
        db.beginTransaction()
        try {
            for (seccion in secciones) {
                deleteArticles(seccion.id)
                db.delete("Seccion", "Id = ? ", arrayOf(seccion.id.toString()))
            }
            db.setTransactionSuccessful()
            return true
        } catch (e: Exception) {
            Log.w(TAG, "Ex removing sections" + e.message)
        } finally {
            db.endTransaction()
        }
        return false
    }

    /**
     * Lists the categories in the type's thousand block in Orden order, skipping the category
     * whose id equals idPortada. Each category kept gets its sections attached, minus the section
     * whose Id is idPortada. For example, type 1 covers idCompound 1000 to 1999.
     */
    fun getListCategoriaSeccionLite(type: Int, idPortada: Int): List<CategoriaSeccion> {
        val lstCategorias: MutableList<CategoriaSeccion> = ArrayList()
        try {
            db.query("CategoriaSeccion",
                    null,
                    "idCompound BETWEEN ? AND ?",
                    arrayOf(Integer.toString(type * 1000), Integer.toString((type + 1) * 1000 - 1)),
                    null,
                    null,
                    "Orden"
            ).use { cursor ->
                val strPortada = idPortada.toString()
                while (cursor.moveToNext()) {
                    val cs = buildCategoriaSeccion(cursor)
                    if (idPortada != cs.id) {
                        lstCategorias.add(cs)
                        cs.setLstSeccionesLite(getListSeccionesLite(cs.type.toString() + "." + cs.id, strPortada))
                    }
                }
            }
        } catch (e: SQLiteException) {
            Log.e(TAG, "getListCategoriaSeccionLite():" + e.message)
        }
        return lstCategorias
    }

    /**
     * Reads a full Seccion row, which needs every column named below. Visible and Libre count as
     * true only when stored as 1.
     */
    private fun buildSection(cur: Cursor): Seccion {
        val seccion = Seccion()
        seccion.id = cur.getInt(cur.getColumnIndex("Id"))
        seccion.tipoPortada = cur.getInt(cur.getColumnIndex("TipoPortada"))
        seccion.idCateg = cur.getString(cur.getColumnIndex("IdCateg"))
        seccion.iS3IdFp = cur.getString(cur.getColumnIndex("Is3idfp"))
        seccion.iS3FechaPub = cur.getString(cur.getColumnIndex("Is3FechaPub"))
        seccion.nombre = cur.getString(cur.getColumnIndex("Nombre"))
        seccion.feedUrl = cur.getString(cur.getColumnIndex("UrlFeed"))
        seccion.timestamp = cur.getLong(cur.getColumnIndex("Timestamp"))
        seccion.grcIdSubc = cur.getInt(cur.getColumnIndex("GrcIdSubc"))
        seccion.idOpinion = cur.getInt(cur.getColumnIndex("IdOpinion"))
        seccion.visible = cur.getInt(cur.getColumnIndex("Visible")) == 1
        seccion.buscador = cur.getInt(cur.getColumnIndex("Buscador"))
        seccion.nombreEi = cur.getString(cur.getColumnIndex("NombreEI"))
        seccion.isLibre = cur.getInt(cur.getColumnIndex("Libre")) == 1
        seccion.posicion = cur.getInt(cur.getColumnIndex("Posicion"))
        seccion.checkSum = cur.getString(cur.getColumnIndex("Checksum"))
        seccion.media = cur.getInt(cur.getColumnIndex("Media"))
        seccion.txtColor = cur.getString(cur.getColumnIndex("TxtColor"))
        seccion.idGrupo = cur.getInt(cur.getColumnIndex("IdGrupo"))
        seccion.bkgUrl = cur.getString(cur.getColumnIndex("BkgUrl"))
        seccion.description = cur.getString(cur.getColumnIndex("Descripcion"))
        seccion.headerUrl = cur.getString(cur.getColumnIndex("HeaderUrl"))
        seccion.logoUrl = cur.getString(cur.getColumnIndex("LogoUrl"))
        seccion.urlCanonica = cur.getString(cur.getColumnIndex("urlc"))
        seccion.iS3IdMod = cur.getString(cur.getColumnIndex("is3idmod"))
        return seccion
    }

    /**
     * Several columns are put only when they hold a value: Is3idfp, Is3FechaPub, urlc and is3idmod
     * when non-empty, and Timestamp when above zero. On the update path of saveSecciones, values
     * stored earlier by addIS3ValuesSeccion or updateSeccionTimestamp therefore survive a section
     * that arrives without them. Checksum, by contrast, is always overwritten.
     */
    private fun getSectionContent(s: Seccion?): ContentValues {
        val cv = ContentValues()
        cv.put("Id", s!!.id)
        cv.put("TipoPortada", s.tipoPortada)
        cv.put("Uid", s.uid)
        cv.put("IdCateg", s.idCateg)
        if (!Utilities.isNullorEmpty(s.iS3IdFp)) cv.put("Is3idfp", s.iS3IdFp)
        if (!Utilities.isNullorEmpty(s.iS3FechaPub)) cv.put("Is3FechaPub", s.iS3FechaPub)
        cv.put("Nombre", s.nombre)
        cv.put("UrlFeed", s.feedUrl)
        cv.put("GrcIdSubc", s.grcIdSubc)
        cv.put("IdOpinion", s.idOpinion)
        cv.put("Visible", s.visible)
        cv.put("Buscador", s.buscador)
        cv.put("NombreEI", s.nombreEi)
        cv.put("Libre", s.getlibre())
        cv.put("Posicion", s.posicion)
        cv.put("Checksum", s.checkSum)
        cv.put("Media", s.media)
        cv.put("TxtColor", s.txtColor)
        cv.put("IdGrupo", s.idGrupo)
        if (s.timestamp > 0) cv.put("Timestamp", s.timestamp)
        cv.put("BkgUrl", s.bkgUrl)
        cv.put("Descripcion", s.description)
        cv.put("HeaderUrl", s.headerUrl)
        if (!Utilities.isNullorEmpty(s.urlCanonica)) cv.put("urlc", s.urlCanonica)
        if (!Utilities.isNullorEmpty(s.iS3IdMod)) cv.put("is3idmod", s.iS3IdMod)
        cv.put("Tipop", s.tipoP)
        return cv
    }

    /**
     * Needs the eight columns listed in COLS_SECCION_LITE. The other queries that call it list the
     * same eight.
     */
    private fun buildSeccionLite(cursor: Cursor): SeccionLite {
        val seccionLite = SeccionLite()
        seccionLite.id = cursor.getInt(cursor.getColumnIndex("Id"))
        seccionLite.name = cursor.getString(cursor.getColumnIndex("Nombre"))
        seccionLite.description = cursor.getString(cursor.getColumnIndex("Descripcion"))
        seccionLite.feedUrl = cursor.getString(cursor.getColumnIndex("UrlFeed"))
        seccionLite.headerBkgUrl = cursor.getString(cursor.getColumnIndex("BkgUrl"))
        seccionLite.headerIconUrl = cursor.getString(cursor.getColumnIndex("HeaderUrl"))
        seccionLite.urlCanonica = cursor.getString(cursor.getColumnIndex("urlc"))
        seccionLite.tipop = cursor.getInt(cursor.getColumnIndex("Tipop"))
        return seccionLite
    }

    /**
     * Writes only idCompound, name, feedUrl and Orden. Orden is never read back and serves only as
     * the sort key in the category queries.
     */
    private fun getCategoriaSeccionContent(cs: CategoriaSeccion?): ContentValues {
        val cv = ContentValues()
        cv.put("idCompound", cs!!.idComp)
        cv.put("name", cs.nombre)
        cv.put("feedUrl", cs.feedUrl)
        cv.put("Orden", cs.orden)
        return cv
    }

    private fun buildCategoriaSeccion(cur: Cursor): CategoriaSeccion {
        val cs = CategoriaSeccion()
        cs.setIdComp(cur.getInt(cur.getColumnIndex("idCompound")))
        cs.nombre = cur.getString(cur.getColumnIndex("name"))
        cs.feedUrl = cur.getString(cur.getColumnIndex("feedUrl"))
        return cs
    }

    //endregion
    //region AdConfig methods
    private fun getAdConfigContent(adConfig: AdConfig?, idSeccion: String): ContentValues {
        val cv = ContentValues()
        if (adConfig != null) {
            cv.put("IdSeccion", idSeccion)
            cv.put("Posicion", adConfig.posicion)
            cv.put("adType", adConfig.adType)
            //serialize params
            val topSb = StringBuilder("")
            val lstTopPadding: IntArray? = adConfig.arrTopPadding
            if (lstTopPadding != null && lstTopPadding.size > 0) {
                topSb.append(lstTopPadding[0])
                for (x in 1 until lstTopPadding.size) {
                    topSb.append(SEPARATOR)
                    topSb.append(lstTopPadding[x])
                }
            }
            cv.put("ArrTopPadding", topSb.toString())
            val nexusSb = StringBuilder("")
            val lstPosNexus: Array<String?>? = adConfig.arrNexusIndex
            if (lstPosNexus != null && lstPosNexus.size > 0) {
                nexusSb.append(lstPosNexus[0])
                for (x in 1 until lstPosNexus.size) {
                    nexusSb.append(SEPARATOR)
                    nexusSb.append(lstPosNexus[x])
                }
            }
            cv.put("ArrNexusIndex", nexusSb.toString())
        }
        return cv
    }

    /**
     * Splits the stored strings back on SEPARATOR. "10,20,30" becomes three strings, and an empty
     * stored string becomes an array holding one empty string rather than an empty array.
     */
    private fun buildAdConfig(cursor: Cursor): AdConfig {
        val adc = AdConfig()
        adc.posicion = cursor.getString(cursor.getColumnIndex("Posicion"))
        adc.adType = cursor.getInt(cursor.getColumnIndex("adType"))
        val topPaddingStr = cursor.getString(cursor.getColumnIndex("ArrTopPadding"))
        adc.setArrTopPadding(topPaddingStr.split(SEPARATOR.toRegex()).toTypedArray())
        val nexusIndexStr = cursor.getString(cursor.getColumnIndex("ArrNexusIndex"))
        adc.arrNexusIndex = nexusIndexStr.split(SEPARATOR.toRegex()).toTypedArray()
        return adc
    }

    /**
     * Replaces a section's ad configurations inside one transaction. A null list leaves the table
     * untouched, while an empty list deletes the section's rows and inserts nothing.
     */
    fun saveAdConfig(adconfigs: List<AdConfig?>?, idSeccion: String) {
        if (adconfigs != null) {
            db.beginTransaction()
            try {
                db.delete("adConfigNoticias", "IdSeccion = ? ", arrayOf<String?>(idSeccion))
                for (adConfig in adconfigs) {
                    db.insert("adConfigNoticias", null, getAdConfigContent(adConfig, idSeccion))
                }
                db.setTransactionSuccessful()
            } catch (e: SQLException) {
                Log.e(TAG, "SQLE saving adConfigs for section " + e.message)
            } finally {
                db.endTransaction()
            }
        }
    }

    /**
     * Returns an empty list when the section has no stored configurations or a SQLException is
     * caught.
     */
    fun getAdConfigs(idSeccion: String): List<AdConfig>? {
        val lstAdConfigs: MutableList<AdConfig> = ArrayList()
        try {
            val cur = db.query("adConfigNoticias", null, "IdSeccion = ? ", arrayOf<String?>(idSeccion), null, null, null)
            while (cur.moveToNext()) {
                lstAdConfigs.add(buildAdConfig(cur))
            }
            cur.close()
        } catch (e: SQLException) {
            Log.e(TAG, "getAdConfigs() SQLE getting adConfigs by section" + e.message)
        }
        return lstAdConfigs
    }
    //endregion

    companion object {
        private const val TAG = "NoticiasDAO"
        private const val ERROR = -1
        /**
         * Used both to join arrays in getAdConfigContent and as the split pattern in
         * buildAdConfig, so changing it makes previously stored rows split differently.
         */
        private const val SEPARATOR = ","
        /**
         * Must name every column buildSeccionLite reads, because getSeccionLite uses it as its
         * projection.
         */
        private val COLS_SECCION_LITE: Array<String> = arrayOf("Id", "Nombre", "Descripcion", "UrlFeed", "BkgUrl", "HeaderUrl", "Tipop", "urlc")
    }
}
