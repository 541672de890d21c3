/*
 * Turns HTML table markup into Android TableLayout views, one for each table found. Nested loops
 * run the table, row and cell patterns in turn on each matched fragment. Each cell becomes a white
 * TextView, and markup or entities are parsed only when they are present.
 */
package com.tallevel.cancha.utils

import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.ViewGroup
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.tallevel.cancha.R
import com.tallevel.grdroid.log.Log

import java.util.regex.Matcher
import java.util.regex.Pattern

object HTMLCustom {
    /**
     * The \s* groups let a table or row body run across line breaks, which . alone does not match.
     * Only all-lowercase or all-uppercase tag names are recognised.
     */
    private val TABLE_HTML = Pattern.compile("(<(TABLE|table).*?>)((\\s*.*?\\s*)*)(<(/TABLE|/table).*?>)")
    private val TABLE_ROW_HTML = Pattern.compile("(<(TR|tr).*?>)((\\s*.*?\\s*>)*?)(</(TR|tr).*?>)")
    /**
     * The lookbehind needs a bare <TD> or <td> tag, so cells whose opening tag has attributes are
     * not captured.
     */
    private val TABLE_CONTENT_FOR_TD = Pattern.compile("(?<=\\<(TD|td)\\>)(\\s*.*?\\s*)(?=\\<\\/(TD|td)\\>)")

    fun tableFromHtml(context: Context?, htmlSource: String?, sizeFontText: Float): ArrayList<TableLayout> {
        var matcherTR: Matcher
        var matcherTD: Matcher
        var tableRow: TableRow
        var tableCell: TextView
        var table: TableLayout

        var htmlText: CharSequence
        val arrayTableLayout = ArrayList<TableLayout>()
        // One LayoutParams instance is shared by every cell. The 2-pixel margins, together with
        // the table padding, let the grey background show between the white cells as grid lines.
        val paramsRow: ViewGroup.MarginLayoutParams = TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // The same params object is given to the tables and also to their rows.
        val params = TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        paramsRow.setMargins(2, 2, 2, 2)
        val matcher = TABLE_HTML.matcher(htmlSource)//Encontramos cada tabla en el discurso de la nota
        // Throws if context is null, even when the HTML contains no tables.
        val color = ContextCompat.getColor(context!!, R.color.grey)

        while (matcher.find()) {
            htmlText = matcher.group()
            matcherTR = TABLE_ROW_HTML.matcher(htmlText.toString())
            table = TableLayout(context)
            table.layoutParams = params
            table.isStretchAllColumns = true
            table.setBackgroundColor(color)
            table.setPadding(2, 2, 2, 2)

            // <TR><TD>Informacion</TD><TD>Separado x Diagonales </TD></TR>
            while (matcherTR.find()) {
                tableRow = TableRow(context)
                tableRow.layoutParams = params
                htmlText = matcherTR.group()
                matcherTD = TABLE_CONTENT_FOR_TD.matcher(htmlText.toString())

                while (matcherTD.find()) {
                    htmlText = matcherTD.group()
                    tableCell = TextView(context)
                    tableCell.layoutParams = paramsRow
                    tableCell.setBackgroundColor(Color.WHITE)
                    tableCell.setTextColor(Color.BLACK)
                    tableCell.setPadding(20, 0, 40, 0)
                    tableCell.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeFontText)
                    // Only text containing < or & is run through Utils.fromHtml. Plain text is set
                    // unchanged, which skips that parsing.
                    if (htmlText.contains("<") || htmlText.contains("&"))
                        htmlText = Utils.fromHtml(htmlText.toString())!!


                    tableCell.text = htmlText
                    tableRow.addView(tableCell)
                }
                table.addView(tableRow)
            }
            arrayTableLayout.add(table)
        }

        // Logs how many tables were built, including zero.
        Log.e("Impresa", "Regex found " + arrayTableLayout.size)
        return arrayTableLayout
    }
}
