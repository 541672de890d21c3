/*
 * Defines the NoticiasSeccion table, whose rows pair a section id with a news id and product id
 * and carry per-container positions and sizes, a style and colour strings. onCreate builds it and
 * delete drops it with all its rows. No upgrade method exists here, so changing the schema means
 * calling delete and then onCreate.
 */
package com.tallevel.cancha.database.tables

import android.database.sqlite.SQLiteDatabase

object NoticiasSeccionTable {
    const val TABLE_NAME = "NoticiasSeccion"

    const val COL_SECTIONID = "sectionId"
    const val COL_SECTION_UID = "sectionUid"
    const val COL_NEWSID = "newsId"
    const val COL_IDPRODUCTO = "productId"

    const val COL_CONTENT_TYPE = "contentType"
    // Position by containerID
    const val COL_POS_B = "posB"
    const val COL_POS_C = "posC"
    const val COL_POS_D = "posD"
    const val COL_POS_A = "posA"
    /**
     * Stored as posDefault, this is the only position column declared NOT NULL; posA to posD may
     * be NULL.
     */
    const val COL_POS = "posDefault"
    // Size by container
    const val COL_SIZE_A = "sizeA"
    const val COL_SIZE_B = "sizeB"
    const val COL_SIZE_C = "sizeC"
    const val COL_SIZE_D = "sizeD"

    const val COL_STYLE_ID = "styleId"
    const val COL_STYLE_NAME = "styleName"

    const val COL_RIELCOLOR = "rielColor"
    const val COL_SCOLOR = "color"
    const val COL_SBORDERCOLOR = "borderColor"
    const val COL_TEXTCOLOR = "textColor"

    @JvmStatic
    fun onCreate(db: SQLiteDatabase) {
        // Columns are created in a different order than the constants are declared: posDefault
        // comes before posA, and posA before posB. Code reading a SELECT * cursor by index must
        // follow this statement's order. sectionId, newsId, productId and posDefault must all be
        // supplied on insert.
        val createTable = ("CREATE TABLE " + TABLE_NAME + " (" +
                COL_SECTIONID + " INTEGER NOT NULL, " +
                COL_SECTION_UID + " INTEGER, " +
                COL_NEWSID + " INTEGER NOT NULL, " +
                COL_IDPRODUCTO + " INTEGER NOT NULL, " +
                COL_CONTENT_TYPE + " INTEGER, " +
                COL_POS + " INTEGER NOT NULL, " +
                COL_POS_A + " INTEGER, " +
                COL_POS_B + " INTEGER, " +
                COL_POS_C + " INTEGER, " +
                COL_POS_D + " INTEGER, " +
                COL_SIZE_A + " INTEGER, " +
                COL_SIZE_B + " INTEGER, " +
                COL_SIZE_C + " INTEGER, " +
                COL_SIZE_D + " INTEGER, " +
                COL_STYLE_ID + " INTEGER, " +
                COL_STYLE_NAME + " TEXT, " +
                COL_RIELCOLOR + " TEXT, " +
                COL_SCOLOR + " TEXT, " +
                COL_SBORDERCOLOR + " TEXT, " +
                COL_TEXTCOLOR + " TEXT" +
                ");")

        db.execSQL(createTable)
    }


    @JvmStatic
    fun delete(db: SQLiteDatabase) {
        db.execSQL("DROP TABLE IF EXISTS $TABLE_NAME")
    }
}
