/*
 * Saves favorite articles in a local SQLite database and reads them back. Each article is one row
 * of "Favoritos", keyed by id, and getValues and buildArticulo map the columns for each subtype.
 * Gallery photos go in "FavoritosFotos", keyed by article and product id and ordered by Position;
 * embed rows for Articulo come from "IncludeRsTable". addArticle checks isFavorito before
 * inserting, and recoverMiCarpeta copies NOTICIA rows from the "MiCarpeta" table into "Favoritos"
 * and then deletes them there.
 */
package com.tallevel.cancha.database.dao

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import com.tallevel.cancha.objects.Articulo
import com.tallevel.cancha.objects.ArticuloBase
import com.tallevel.cancha.objects.ArticuloOpinion
import com.tallevel.cancha.objects.ArticuloRel
import com.tallevel.cancha.objects.ArticuloVideo
import com.tallevel.cancha.objects.ArticuloWeb
import com.tallevel.cancha.objects.Foto
import com.tallevel.cancha.objects.Galeria
import com.tallevel.cancha.objects.GrVideo
import com.tallevel.cancha.objects.IncludeRS
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.utilerias.Utilities

/**
 * No method here opens or closes db, so the caller decides how long the handle lives.
 */
class FavoritosDAO(private val db: SQLiteDatabase) {
    /**
     * Works on the cursor's current row. The tipo column picks the concrete subtype through
     * createArticle, the shared columns are copied, and then the subtype's own columns are read.
     * Articulo and Galeria rows each start a further query on db, for embeds or photos.
     */
    private fun buildArticulo(c: Cursor): ArticuloBase {
        val aux = ArticuloBase.createArticle(c.getInt(c.getColumnIndex("tipo")))
        aux.id = c.getInt(c.getColumnIndex("id"))
        aux.idProducto = c.getInt(c.getColumnIndex("idProducto"))
        aux.imagenUrl = c.getString(c.getColumnIndex("imagenUrl"))
        aux.libre = c.getInt(c.getColumnIndex("isLibre"))
        aux.titulo = c.getString(c.getColumnIndex("titulo"))
        aux.resumen = c.getString(c.getColumnIndex("resumen"))
        aux.categoria = c.getString(c.getColumnIndex("categoria"))
        aux.fechaPub = c.getString(c.getColumnIndex("fecha"))
        aux.is3idfp = c.getString(c.getColumnIndex("is3idfp"))
        aux.is3fechapub = c.getString(c.getColumnIndex("is3fechapub"))
        aux.tipowss = c.getString(c.getColumnIndex("sharePath"))
        aux.totalFotogalerias = c.getInt(c.getColumnIndex("totalFotogalerias"))
        aux.totalVideos = c.getInt(c.getColumnIndex("totalVideos"))

        // No separate detail-title column is read, so the detail title repeats the stored titulo.
        aux.tituloDetalle = aux.titulo
        if (aux is Articulo) {
            aux.idPlaza = c.getInt(c.getColumnIndex("idPlaza"))
            aux.tipoElemento = c.getInt(c.getColumnIndex("tipoElemento"))
            aux.autor = c.getString(c.getColumnIndex("autor"))
            aux.ciudad = c.getString(c.getColumnIndex("ciudad"))
            aux.texto = c.getString(c.getColumnIndex("texto"))
            aux.fechaHora = c.getString(c.getColumnIndex("fechaHora"))
            // Embeds are matched on both id and idProducto. The list is null when there are none.
            aux.lstIncludeRS = getLstIncludeRs(aux.id, aux.idProducto)
        } else if (aux is ArticuloVideo) {
            aux.videoUrl = c.getString(c.getColumnIndex("videoUrl"))
            aux.discoverUrl = c.getString(c.getColumnIndex("discoverUrl"))
            aux.providerIdVideo = c.getString(c.getColumnIndex("providerIdVideo"))
            aux.tipoVideo = c.getInt(c.getColumnIndex("tipoVideo"))
            // Only idPrograma is restored into the new GrVideo.
            val v = GrVideo()

            // idPrograma is read as text. Null or empty gives 0, and any other value goes through
            // toInt, which throws NumberFormatException on non-numeric text.
            v.idPrograma = if (!Utilities.isNullorEmpty(c.getString(c.getColumnIndex("idPrograma"))))
                c.getString(c.getColumnIndex("idPrograma")).toInt()
            else
                0

            aux.grVideo = v
        } else if (aux is Galeria) {
            // getPhotos returns null, not an empty array, when the gallery has no stored photos.
            aux.fotos = getPhotos(aux.id, aux.idProducto)
        } else if (aux is ArticuloWeb) {
            // The click URL is kept in the sourceURL column.
            aux.clickUrl = c.getString(c.getColumnIndex("sourceURL"))
        } else if (aux is ArticuloOpinion) {
            aux.idPlaza = c.getInt(c.getColumnIndex("idPlaza"))
            aux.tipoElemento = c.getInt(c.getColumnIndex("tipoElemento"))
            aux.autor = c.getString(c.getColumnIndex("autor"))
            aux.ciudad = c.getString(c.getColumnIndex("ciudad"))
            aux.texto = c.getString(c.getColumnIndex("texto"))
        }
        return aux
    }

    /**
     * Expects a cursor whose projection holds these four columns, as the one built in getPhotos
     * does.
     */
    private fun buildPhoto(c: Cursor): Foto {
        val foto = Foto()
        foto.imageUrl = c.getString(c.getColumnIndex("UrlImage"))
        foto.tipowss = c.getString(c.getColumnIndex("sharePath"))
        foto.pie = c.getString(c.getColumnIndex("Pie"))
        foto.it = c.getString(c.getColumnIndex("it"))
        return foto
    }

    /**
     * Returns null instead of an empty list when no rows match. If an IllegalStateException stops
     * the loop early, the rows read so far are still returned.
     */
    private fun getLstIncludeRs(newsId: Int, productId: Int): List<IncludeRS>? {
        val lstIncludeRS = ArrayList<IncludeRS>()
        var c: Cursor? = null
        try {
            c = db.query("IncludeRsTable", arrayOf("ItemIndex", "Html", "Dominio"), "NewsId = ?  AND ProductId = ? ", arrayOf(newsId.toString(), productId.toString()), null, null, null)
            while (c.moveToNext()) {
                val aux = IncludeRS()
                aux.index = c.getInt(c.getColumnIndex("ItemIndex"))
                aux.html = c.getString(c.getColumnIndex("Html"))
                // Dominio is read only when the cursor reports that column.
                if (c.getColumnIndex("Dominio") > -1)
                    aux.dominio = c.getString(c.getColumnIndex("Dominio"))
                lstIncludeRS.add(aux)
            }
        } catch (e: IllegalStateException) {
            Log.e(TAG, "getLstIncludeRs(): " + e.message)
        } finally {
            // Closing in finally releases the cursor on both the normal and the exception path.
            c?.close()
        }

        return if (lstIncludeRS.isEmpty()) null else lstIncludeRS
    }

    /**
     * f must not be null, because the !! throws NullPointerException for a null array entry. order
     * is stored as Position, so reading photos sorted by Position gives back the original array
     * order.
     */
    private fun getPhotoValues(f: Foto?, articleId: Int, productId: Int, order: Int): ContentValues {
        val v = ContentValues()
        v.put("IdArticulo", articleId)
        v.put("IdProducto", productId)
        v.put("UrlImage", f!!.imageUrl)
        v.put("sharePath", f.tipowss)
        v.put("Pie", f.pie)
        v.put("it", f.it)
        v.put("Position", order)
        return v
    }

    /**
     * The array is sized to the row count and filled in Position order. For example, three stored
     * photos give an array of three, index 0 holding Position 0. Zero rows give null.
     */
    private fun getPhotos(articleId: Int, productId: Int): Array<Foto?>? {
        var f: Array<Foto?>? = null
        val c = db.query("FavoritosFotos", arrayOf("UrlImage", "Pie", "sharePath", "it"), "IdArticulo = ? AND IdProducto = ? ", arrayOf(articleId.toString(), productId.toString()), null, null, "Position")
        if (c != null && c.count > 0) {
            f = arrayOfNulls(c.count)
            var i = 0
            while (c.moveToNext()) {
                f[i] = buildPhoto(c)
                i++
            }
        }
        c?.close()
        return f
    }

    /**
     * Shared columns are written first. A subtype branch may put the same key again, and
     * ContentValues keeps only the last value.
     */
    private fun getValues(articulo: ArticuloBase): ContentValues {
        val v = ContentValues()
        v.put("id", articulo.id)
        v.put("tipo", articulo.tipo)
        v.put("isLibre", articulo.libre)
        v.put("titulo", articulo.titulo)
        v.put("resumen", articulo.resumen)
        v.put("categoria", articulo.categoria)
        v.put("idProducto", articulo.idProducto)
        v.put("fecha", articulo.fechaPub)
        v.put("fechaHora", articulo.fechaHora)
        v.put("imagenUrl", articulo.imagenUrl)
        v.put("is3idfp", articulo.is3idfp)
        v.put("is3fechapub", articulo.is3fechapub)
        v.put("sharePath", articulo.tipowss)

        // Only the first matching is-check runs, so a subtype that is also one of the earlier
        // types gets that earlier branch.
        if (articulo is Articulo) {
            v.put("tipoElemento", articulo.tipoElemento)
            v.put("idPlaza", articulo.idPlaza)
            v.put("autor", articulo.autor)
            v.put("ciudad", articulo.ciudad)
            v.put("texto", articulo.texto)
        } else if (articulo is ArticuloVideo) {
            v.put("videoUrl", articulo.videoUrl)
            v.put("discoverUrl", articulo.discoverUrl)
            v.put("providerIdVideo", articulo.providerIdVideo)
            v.put("tipoVideo", articulo.tipoVideo)
            // Program columns are written only when a GrVideo is attached. Otherwise those columns
            // are left out of the row.
            val gr = articulo.grVideo
            if (gr != null) {
                v.put("idPrograma", gr.idPrograma)
                v.put("idCategoriaPrograma", gr.idCategoriaPrograma)
                v.put("feedUrl", gr.feedUrl)
            }
        } else if (articulo is ArticuloWeb) {
            v.put("sourceURL", articulo.clickUrl)
        } else if (articulo is ArticuloOpinion) {
            v.put("tipoElemento", articulo.tipoElemento)
            v.put("idPlaza", articulo.idPlaza)
            v.put("autor", articulo.autor)
            v.put("ciudad", articulo.ciudad)
            v.put("texto", articulo.texto)
        } else if (articulo is ArticuloRel) {
            // getArticulo() is called again on each use, so the type test does not smart-cast it
            // and an explicit cast follows.
            if (articulo.getArticulo() is Articulo) {
                val a = articulo.getArticulo() as Articulo
                v.put("tipoElemento", a.tipoElemento)
                v.put("idPlaza", a.idPlaza)
                v.put("ciudad", a.ciudad)
                v.put("texto", a.texto)
                v.put("autor", articulo.getArticulo()!!.autor)
                v.put("idProducto", articulo.getArticulo()!!.idProducto)
                v.put("fechaHora", articulo.getArticulo()!!.fechaHora)
            } else if (articulo.getArticulo() is ArticuloOpinion) {
                val ao = articulo.getArticulo() as ArticuloOpinion
                v.put("tipoElemento", ao.tipoElemento)
                v.put("idPlaza", ao.idPlaza)
                v.put("ciudad", ao.ciudad)
                v.put("texto", ao.texto)
                v.put("tipo", ao.tipo)
                v.put("autor", articulo.getArticulo()!!.autor)
                v.put("imagenUrl", articulo.getArticulo()!!.imagenUrl)
                v.put("idProducto", articulo.getArticulo()!!.idProducto)
                v.put("fechaHora", articulo.getArticulo()!!.fechaHora)
            }
        }
        return v
    }

    /**
     * Each photo's array index is its Position. Returns true only when every insert gives a row
     * id. With four photos and one failed insert, i ends at 3 and the result is false.
     */
    private fun savePhotos(f: Array<Foto?>, articleId: Int, productId: Int): Boolean {
        var i = 0
        for (x in f.indices) {
            val id = db.insert("FavoritosFotos", null, getPhotoValues(f[x], articleId, productId, x))
            if (id > -1)
                i++
        }
        return i == f.size
    }

    /**
     * Inserts only when no row has the same id and saveToFav() allows it. The return value
     * reflects the article row alone: the photo result from savePhotos is ignored, and a Galeria
     * must have non-null fotos.
     */
    fun addArticle(a: ArticuloBase): Boolean {
        var isInserted = false
        // The check is on id alone, so an article with the same id but a different idProducto
        // counts as present.
        val exists = isFavorito(a)
        if (!exists) {
            if (a.saveToFav()) {
                val id = db.insert("Favoritos", null, getValues(a))
                // SQLiteDatabase.insert returns -1 on failure.
                if (id != -1L) isInserted = true
                if (a is Galeria) savePhotos(a.fotos!!, a.id, a.idProducto)
            }
        }
        return isInserted
    }

    /**
     * Loads every stored favorite with all columns and no ordering, so the order is whatever
     * SQLite returns.
     */
    fun getFavoritos(): List<ArticuloBase> {
        val lstItems = ArrayList<ArticuloBase>()

        val c = db.query("Favoritos", null, null, null, null, null, null)
        while (c.moveToNext()) {
            val a = buildArticulo(c)

            lstItems.add(a)
        }

        c.close()
        return lstItems
    }

    /**
     * True when at least one Favoritos row has this id.
     */
    fun isFavorito(articulo: ArticuloBase): Boolean {
        var isFavorite = false
        val c = db.query("Favoritos", arrayOf("id"), "id = ? ", arrayOf(articulo.id.toString()), null, null, null)
        if (c.moveToNext()) isFavorite = true
        c.close()
        return isFavorite
    }

    /**
     * Read old mi carpeta table to move their values into the favorites table
     */
    fun recoverMiCarpeta() {
        var c: Cursor? = null
        try {
            // A null projection returns every column, which the getColumnIndex lookups below
            // depend on.
            c = db.query("MiCarpeta", null, null, null, null, null, null)

            while (c.moveToNext()) {
                // Get article
                val id = c.getString(c.getColumnIndex("id"))
                val type = c.getString(c.getColumnIndex("tipo"))

                // Only NOTICIA rows with an id are copied. Other rows skip the insert and go
                // straight to deletion.
                if (id != null && type == "NOTICIA") {
                    val idProducto = c.getString(c.getColumnIndex("idproducto"))
                    val tipoElemento = c.getString(c.getColumnIndex("tipoelemento"))

                    val idPlaza = c.getString(c.getColumnIndex("idplaza"))
                    val titulo = c.getString(c.getColumnIndex("titulo"))
                    val creditos = c.getString(c.getColumnIndex("autor"))
                    val imagenUrl = c.getString(c.getColumnIndex("prevurlgde"))
                    val feedurl = c.getString(c.getColumnIndex("url"))
                    val resumen = c.getString(c.getColumnIndex("resumen"))
                    val sharepath = c.getString(c.getColumnIndex("tipowss"))
                    val location = c.getString(c.getColumnIndex("ciudad"))
                    val fecha = c.getString(c.getColumnIndex("fecha"))
                    val texto = c.getString(c.getColumnIndex("contenido"))
                    val articleSound = c.getString(c.getColumnIndex("mp3"))
                    val shareUrl = c.getString(c.getColumnIndex("urlcompartir"))
                    val is3fechaPub = c.getString(c.getColumnIndex("isfechapub"))
                    val is3idFp = c.getString(c.getColumnIndex("idfp"))

                    val v = ContentValues()
                    v.put("id", id)
                    v.put("tipoElemento", tipoElemento)
                    // The legacy element type fills both tipo and tipoElemento, so createArticle
                    // in buildArticulo picks the subtype from that value.
                    v.put("tipo", tipoElemento)
                    v.put("feedUrl", feedurl)
                    v.put("idPlaza", idPlaza)
                    v.put("titulo", titulo)
                    v.put("autor", creditos)
                    v.put("resumen", resumen)
                    v.put("idProducto", idProducto)
                    v.put("fechaHora", fecha)
                    v.put("fecha", fecha)
                    v.put("ciudad", location)
                    v.put("mp3Url", articleSound)
                    // sharePath is put twice. The later put of the tipowss value at the end
                    // replaces this share URL.
                    v.put("sharePath", shareUrl)
                    v.put("is3fechapub", is3fechaPub)
                    v.put("is3idfp", is3idFp)
                    v.put("imagenUrl", imagenUrl)
                    v.put("texto", texto)
                    v.put("sharePath", sharepath)

                    // A failed insert returns -1, and continue then skips the delete so the row
                    // stays in MiCarpeta.
                    val r = db.insert("Favoritos", null, v)
                    Log.w(TAG, "recovered " + (if (r > 0) "correct " else "failed ") + r)
                    if (r == -1L) continue
                }

                // delete it from the old table
                db.delete("MiCarpeta", "id = ? ", arrayOf(id!!.toString()))
            }
        } catch (e: Exception) {
            // Any exception ends the loop. Rows already copied and deleted stay moved, and the
            // rest remain in MiCarpeta.
            Log.e(TAG, "Exception getting MC list " + e.message)
        } finally {
            c?.close()
        }

    }

    /**
     * Returns the number of Favoritos rows deleted. The number of photo rows removed is not
     * reported.
     */
    fun removeAll(): Int {
        val isDeleted = db.delete("Favoritos", null, null)
        db.delete("FavoritosFotos", null, null)
        return isDeleted
    }

    /**
     * Photos are removed by article id alone, across every product with that id.
     */
    fun removeArticle(id: Int): Int {
        val isDeleted = db.delete("Favoritos", "id = ? ", arrayOf(id.toString()))
        db.delete("FavoritosFotos", "IdArticulo = ? ", arrayOf(id.toString()))
        return isDeleted
    }

    companion object {
        /**
         * Tag attached to this class's log messages.
         */
        const val TAG = "FavoritosDAO"
    }

}
