/*
 * Defines the evento table: constants name its thirty columns, create builds the table, and
 * onUpgrade drops and rebuilds it. Unlike the upgrade methods of the other objects here, onUpgrade
 * takes only the database, so it cannot check versions, and every call wipes all rows.
 */
package com.tallevel.cancha.database.tables

import android.database.sqlite.SQLiteDatabase

object TvTable {
    const val TABLE_NAME = "evento"
    const val C_IDEVENTO = "idEvento"
    const val C_IDDEPORTE = "idDeporte"
    const val C_DEPORTE = "deporte"
    const val C_IDDIVISION = "idDivision"
    const val C_DIVISION = "division"
    const val C_ABREVIATURA = "abreviatura"
    const val C_IDTORNEO = "idTorneo"
    const val C_TORNEO = "torneo"
    const val C_FECHA = "fecha"
    const val C_IDEQUIPOL = "idEquipoL"
    const val C_NOMBREEL = "nombreEL"
    const val C_IDEQUIPOV = "idEquipoV"
    const val C_NOMBREEV = "nombreEV"
    const val C_TITULO = "titulo"
    const val C_LUGAR = "lugar"
    const val C_CANALGDL = "canal_GDL"
    const val C_CANALMEX = "canal_MEX"
    const val C_CANALMTY = "canal_MTY"
    const val C_CANALUSA = "canal_USA"
    const val C_COMENTARIO = "comentario"
    const val C_FECHAHORA = "fechahora"
    const val C_HORAEVENTO = "horaEvento"
    const val C_TIMESTAMP = "time_stamp"
    const val C_TIPO = "tipo"
    const val C_ORDEN = "orden"
    const val C_FUTMEX = "futmex"
    const val C_NOMBRE = "nombre"
    const val C_HORA = "hora"
    const val C_DIA = "dia"
    const val C_INFO = "info"

    @JvmStatic
    fun create(db: SQLiteDatabase) {
        // Every column is nullable TEXT with no key, so even fechahora, time_stamp and orden
        // compare as strings; ordering by orden puts "10" before "9". Here info comes before dia,
        // unlike in the constants, and this order is what column-index reads see. The final column
        // ends in a space rather than a comma, so a column appended after it also needs a
        // separator.
        db.execSQL("CREATE TABLE $TABLE_NAME ("
                + C_IDEVENTO + " TEXT, "
                + C_IDDEPORTE + " TEXT, "
                + C_DEPORTE + " TEXT, "
                + C_IDDIVISION + " TEXT, "
                + C_DIVISION + " TEXT, "
                + C_ABREVIATURA + " TEXT, "
                + C_IDTORNEO + " TEXT, "
                + C_TORNEO + " TEXT, "
                + C_FECHA + " TEXT, "
                + C_IDEQUIPOL + " TEXT, "
                + C_NOMBREEL + " TEXT, "
                + C_IDEQUIPOV + " TEXT, "
                + C_NOMBREEV + " TEXT, "
                + C_TITULO + " TEXT, "
                + C_LUGAR + " TEXT, "
                + C_CANALGDL + " TEXT, "
                + C_CANALMEX + " TEXT, "
                + C_CANALMTY + " TEXT, "
                + C_CANALUSA + " TEXT, "
                + C_COMENTARIO + " TEXT, "
                + C_FECHAHORA + " TEXT, "
                + C_HORAEVENTO + " TEXT, "
                + C_TIMESTAMP + " TEXT, "
                + C_TIPO + " TEXT, "
                + C_ORDEN + " TEXT, "
                + C_FUTMEX + " TEXT, "
                + C_NOMBRE + " TEXT, "
                + C_HORA + " TEXT, "
                + C_INFO + " TEXT, "
                + C_DIA + " TEXT "
                + ");")
    }

    @JvmStatic
    fun onUpgrade(db: SQLiteDatabase) {
        // Dropping first lets create run without failing on an existing table.
        db.execSQL("DROP TABLE IF EXISTS $TABLE_NAME")
        create(db)
    }
}
