/*
 * Describes the Mlb table as column-name constants and two statements that build it or rebuild it
 * from scratch. create declares 31 columns in one CREATE TABLE statement. onUpgrade drops the
 * table if it exists and then calls create, so it works whether or not the table is already there.
 * Unlike LigasTable, no method here drops the table without recreating it.
 */
package com.tallevel.cancha.database.tables

import android.database.sqlite.SQLiteDatabase

object MlbTable {
    const val TABLE_NAME = "Mlb"
    const val COL_ID = "id"
    const val COL_E1 = "e1"
    const val COL_E2 = "e2"
    const val COL_E3 = "e3"
    const val COL_E4 = "e4"
    const val COL_E5 = "e5"
    const val COL_E6 = "e6"
    const val COL_E7 = "e7"
    const val COL_E8 = "e8"
    const val COL_E9 = "e9"
    const val COL_E10 = "e10"
    const val COL_E11 = "e11"
    const val COL_E12 = "e12"
    const val COL_E13 = "e13"
    const val COL_E14 = "e14"
    const val COL_E15 = "e15"
    const val COL_E16 = "e16"
    const val COL_E17 = "e17"
    const val COL_E18 = "e18"
    const val COL_E19 = "e19"
    const val COL_E20 = "e20"
    const val COL_SAV = "sav"
    const val COL_LOS = "los"
    const val COL_WIN = "win"
    const val COL_HRV = "hrv"
    const val COL_HRL = "hrl"
    const val COL_ERV = "erv"
    const val COL_HTV = "htv"
    const val COL_ERL = "erl"
    const val COL_HTL = "htl"
    const val COL_EN = "en"

    @JvmStatic
    fun create(db: SQLiteDatabase) {
        // id is the only NOT NULL column, and every column from e1 through en is TEXT, so values
        // compare and sort as strings: ORDER BY e1 puts "10" before "9". No key is declared, so
        // duplicate ids are accepted.
        val createTable = ("CREATE TABLE " + TABLE_NAME + " (" +
                COL_ID + " TEXT NOT NULL, " +
                COL_E1 + " TEXT, " +
                COL_E2 + " TEXT, " +
                COL_E3 + " TEXT, " +
                COL_E4 + " TEXT, " +
                COL_E5 + " TEXT, " +
                COL_E6 + " TEXT, " +
                COL_E7 + " TEXT, " +
                COL_E8 + " TEXT, " +
                COL_E9 + " TEXT, " +
                COL_E10 + " TEXT, " +
                COL_E11 + " TEXT, " +
                COL_E12 + " TEXT, " +
                COL_E13 + " TEXT, " +
                COL_E14 + " TEXT, " +
                COL_E15 + " TEXT, " +
                COL_E16 + " TEXT, " +
                COL_E17 + " TEXT, " +
                COL_E18 + " TEXT, " +
                COL_E19 + " TEXT, " +
                COL_E20 + " TEXT, " +
                COL_SAV + " TEXT, " +
                COL_LOS + " TEXT, " +
                COL_WIN + " TEXT, " +
                COL_HRV + " TEXT, " +
                COL_HRL + " TEXT, " +
                COL_ERV + " TEXT, " +
                COL_HTV + " TEXT, " +
                COL_ERL + " TEXT, " +
                COL_HTL + " TEXT, " +
                COL_EN + " TEXT" +
                ");")

        db.execSQL(createTable)
    }

    @JvmStatic
    fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL("DROP TABLE IF EXISTS $TABLE_NAME")
        create(db)
    }
}
