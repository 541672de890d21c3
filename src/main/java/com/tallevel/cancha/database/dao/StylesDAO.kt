/*
 * Saves Style objects in a flat Styles table, one row per property, and each row repeats the
 * style's name, id, group and layout. saveStyles replaces the whole table in one transaction.
 * getStyleList reads the rows for group 0 plus one requested group, sorted so that each style's
 * rows are adjacent. buildStyles then folds those rows back into Style objects keyed by name, and
 * buildProperty fills each property from its row. hasStyles reports whether the table holds any
 * row.
 */
package com.tallevel.cancha.database.dao

import android.content.ContentValues
import android.database.Cursor
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import com.tallevel.cancha.objects.Style
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.utilerias.Utilities

class StylesDAO(private val db: SQLiteDatabase) {

    /**
     * Copies one row's columns onto a property. p must be non-null, and the margin column is
     * stored in the maring field.
     */
    private fun buildProperty(p: Style.Property?, c: Cursor) {
        p!!.color = c.getInt(c.getColumnIndex("color"))
        p.bgColor = c.getInt(c.getColumnIndex("bgcolor"))
        p.size = c.getInt(c.getColumnIndex("size"))
        p.maring = c.getInt(c.getColumnIndex("margin"))
        p.radius = c.getInt(c.getColumnIndex("radius"))
        p.setBold(c.getInt(c.getColumnIndex("bold")))
        p.setAlways(c.getInt(c.getColumnIndex("always")))
        p.scale = c.getInt(c.getColumnIndex("scale"))
    }

    /**
     * Build Style objects with all properties from Cursor
     */
    private fun buildStyles(c: Cursor): Map<String, Style> {
        // A new Style starts whenever styleId differs from the previous row, so this relies on
        // rows being sorted by styleId. For example, rows with styleId 3, 3, 5 give two styles,
        // the first with two properties.
        var style: Style? = null
        var idS1 = -1
        val map = HashMap<String, Style>()
        while (c.moveToNext()) {
            val idS2 = c.getInt(c.getColumnIndex("styleId"))
            if (idS1 != idS2) {
                val name = c.getString(c.getColumnIndex("style"))
                style = Style.getStyle("", name)
                style.layout = c.getInt(c.getColumnIndex("layout"))
                style.id = idS2
                style.group = c.getInt(c.getColumnIndex("grupo"))
                // Rows arrive sorted by grupo, so when group 0 and the requested group both define
                // a name, the later group's Style replaces the earlier one here.
                map[name] = style
                idS1 = idS2
            }

            val propName = c.getString(c.getColumnIndex("property"))
            // A null property makes buildProperty throw, and getStyleList catches it and returns
            // an empty map.
            val p = style!!.getProperty(propName)
            buildProperty(p, c)
        }

        return map
    }

    /**
     * Set properties of a custom style
     */
    private fun getStyleContent(p: Style.Property?, name: String?, group: Int, layout: Int, id: Int): ContentValues {
        // p must be non-null. Each call yields one row that carries the style-level fields
        // alongside one property.
        val values = ContentValues()
        values.put("style", name)
        values.put("property", p!!.name)
        values.put("styleId", id)
        values.put("grupo", group)
        values.put("color", p.color)
        values.put("bgcolor", p.bgColor)
        values.put("size", p.size)
        values.put("margin", p.maring)
        values.put("radius", p.radius)
        values.put("bold", p.bold)
        values.put("always", p.isAlways)
        values.put("layout", layout)
        values.put("scale", p.scale)
        return values
    }

    /**
     * Get map containing all styles needed for the app. Associated to group section.
     */
    fun getStyleList(group: Int): Map<String, Style> {
        // Returned empty when the query or row building throws.
        var map :Map<String,Style> = HashMap()
        try {
            // Group 0 is always included. When group is 0, both placeholders bind the same value.
            val groups: Array<String?> = arrayOf("0", group.toString())
            val rs = db.query(
                    "Styles",
                    null,
                    "grupo = ? OR grupo = ? ",
                    groups, null, null,
                    "grupo, styleId")
            map = buildStyles(rs)
            rs.close()
        } catch (e: Exception) {
            Log.e(TAG, "Exception retrieving config " + e.message)
        }

        return map
    }

    /**
     * True only when the COUNT(*) query returns at least one row; a failed query counts as empty.
     */
    fun hasStyles(): Boolean {
        var rows = 0
        try {
            val c = db.rawQuery("SELECT COUNT(*) FROM Styles", null)
            if (c.moveToFirst()) {
                rows = c.getInt(0)
            }

            c.close()
        } catch (e: SQLException) {
            Log.e(TAG, "Ex counting styles " + e.message)
        }

        return rows > 0
    }

    /**
     * Set local styles with customized (Override default).
     */
    fun saveStyles(styles: List<Style?>?): Boolean {
        var success = false
        // The transaction starts before the try, and the finally block ends it without checking
        // whether the database is open.
        db.beginTransaction()
        try {
            // A null or empty list leaves the table untouched and returns false.
            if (!Utilities.isNullorEmptyList(styles)) {
                // Clears every existing row first. If a later step throws, the uncommitted
                // transaction restores the old rows.
                db.delete("Styles", null, null)
                for (style in styles!!) {
                    val layout = style!!.layout
                    val name = style.name
                    val properties = style.properties
                    // One insert per property key, each carrying the owning style's name, group,
                    // layout and id.
                    for (s in properties.keys) {
                        db.insert("Styles",
                                null,
                                getStyleContent(properties[s], name, style.group, layout, style.id))
                    }
                }
                db.setTransactionSuccessful()
                success = true
            }
        } catch (e: Exception) {
            Log.e(TAG, "Ex saving styles " + e.message)
        } finally {
            db.endTransaction()
        }

        return success
    }

    companion object {
        private const val TAG = "StylesDAO"
        private const val TAG_TITLE = "title"
        private const val TAG_RESUME = "resume"
        private const val TAG_BORDER = "border"
        private const val TAG_CATEGORY = "category"
    }
}
