/*
 * Defines the Seccion table schema: constants name its columns, onCreate builds the table and
 * onUpgrade drops and rebuilds it. Only Uid is constrained; every other column accepts null.
 */
package com.tallevel.cancha.database.tables

import android.database.sqlite.SQLiteDatabase

object SeccionesTabla {
    const val TABLE_NAME = "Seccion"
    /**
     * Uid is the key column, while Id is a separate nullable INTEGER with no uniqueness, so two
     * rows may share an Id.
     */
    const val UID = "Uid"
    const val ID = "Id"
    const val C_TIPO_PORTADA = "TipoPortada"
    const val ID_CATEG = "IdCateg"
    const val IS3IDMOD = "is3idmod"
    const val IS3IDFP = "Is3idfp"
    const val IS3FECHAPUB = "Is3FechaPub"
    const val NOMBRE = "Nombre"
    const val LIBRE = "Libre"
    const val TXT_COLOR = "TxtColor"
    const val MEDIA = "Media"
    const val BUSCADOR = "Buscador"
    const val COL_TIMESTAMP = "Timestamp"
    const val NOMBRE_EI = "NombreEI"
    const val VISIBLE = "Visible"
    const val GRCIDSUBC = "GrcIdSubc"
    const val FEED_URL = "UrlFeed"
    const val URL_CANONICA = "urlc"
    const val ID_OPINION = "IdOpinion"
    const val POSICION = "Posicion"
    const val CHECKSUM = "Checksum"

    const val C_BKG_URL = "BkgUrl"
    const val C_DESCRIPCION = "Descripcion"
    const val C_HEADER_URL = "HeaderUrl"
    const val C_LOGO_URL = "LogoUrl"
    const val C_PN = "Pn"
    const val C_TIPO_P = "Tipop"
    const val ID_GRUPO = "IdGrupo"

    @JvmStatic
    fun onCreate(db: SQLiteDatabase) {
        // Uid is an INTEGER PRIMARY KEY, so SQLite treats it as the rowid. An insert that leaves
        // it out gets a new value, and an insert with an existing Uid fails with a constraint
        // error. Posicion, Visible and Timestamp are INTEGER, so ordering on Posicion is numeric.
        db.execSQL("CREATE TABLE $TABLE_NAME ("
                + "$UID INTEGER PRIMARY KEY NOT NULL, "
                + "$ID INTEGER, "
                + "$C_TIPO_PORTADA INTEGER, "
                + "$ID_CATEG TEXT, "
                + "$IS3IDMOD TEXT, "
                + "$IS3IDFP TEXT, "
                + "$IS3FECHAPUB TEXT, "
                + "$URL_CANONICA TEXT, "
                + "$NOMBRE TEXT, "
                + "$FEED_URL TEXT, "
                + "$COL_TIMESTAMP INTEGER, "
                + "$GRCIDSUBC INTEGER, "
                + "$ID_OPINION INTEGER, "
                + "$VISIBLE INTEGER, "
                + "$BUSCADOR INTEGER, "
                + "$NOMBRE_EI TEXT, "
                + "$LIBRE INTEGER, "
                + "$POSICION INTEGER, "
                + "$CHECKSUM TEXT, "
                + "$MEDIA INTEGER, "
                + "$TXT_COLOR TEXT, "
                + "$C_BKG_URL TEXT, "
                + "$C_DESCRIPCION TEXT, "
                + "$C_HEADER_URL TEXT, "
                + "$C_LOGO_URL TEXT, "
                + "$C_PN TEXT, "
                + "$C_TIPO_P INTEGER, "
                + "$ID_GRUPO INTEGER"
                + ");")
    }

    @JvmStatic
    fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Versions are unused, so every upgrade loses all stored rows; the drop must come first
        // because onCreate has no IF NOT EXISTS.
        db.execSQL("DROP TABLE IF EXISTS $TABLE_NAME")
        onCreate(db)
    }
}
