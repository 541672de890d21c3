package com.tallevel.cancha.utils

import android.content.Context
import android.text.Editable
import android.text.Html
import android.text.Layout
import android.text.Spannable
import android.text.style.AlignmentSpan
import android.text.style.BackgroundColorSpan
import android.text.style.ImageSpan
import androidx.core.content.ContextCompat
import com.tallevel.cancha.R
import org.xml.sax.XMLReader

/**
 * Styles what Html leaves to a TagHandler: a <mark> gets the highlighter background (the "@gr@"
 * marker written in front of it is taken out), and, once the whole text is built (closing
 * body/html, which Html also hands to the TagHandler), the editorial separator image is set apart
 * on its own right-aligned line (Html itself ignores the align of its div).
 */
class HtmlStyler(ctx: Context) : Html.TagHandler {

    private val highlightColor = ContextCompat.getColor(ctx, R.color.YELLOW)
    private val markStarts = ArrayList<Int>()
    private var styledImages = false

    override fun handleTag(opening: Boolean, tag: String, output: Editable, xmlReader: XMLReader) {
        when {
            tag.equals(TAG_MARK, ignoreCase = true) -> {
                if (opening) {
                    if (output.endsWith(MARKER)) output.delete(output.length - MARKER.length, output.length)
                    markStarts.add(output.length)
                } else if (markStarts.isNotEmpty()) {
                    val start = markStarts.removeAt(markStarts.size - 1)
                    if (start < output.length) {
                        output.setSpan(BackgroundColorSpan(highlightColor), start, output.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                }
            }
            !opening && !styledImages && (tag.equals(TAG_BODY, ignoreCase = true) || tag.equals(TAG_HTML, ignoreCase = true)) -> {
                styledImages = true
                alignImages(output)
            }
        }
    }

    private fun alignImages(output: Editable) {
        for (span in output.getSpans(0, output.length, ImageSpan::class.java)) {
            if (span.source?.contains(SEPARATOR) != true) continue
            var start = output.getSpanStart(span)
            var end = output.getSpanEnd(span)
            // Alignment applies to whole paragraphs, so the image gets a line of its own.
            if (end < output.length && output[end] != '\n') output.insert(end, "\n")
            if (start > 0 && output[start - 1] != '\n') {
                output.insert(start, "\n")
                start++
                end++
            }
            val stop = if (end < output.length) end + 1 else end
            output.setSpan(AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE), start, stop, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    companion object {
        private const val TAG_MARK = "mark"
        private const val TAG_BODY = "body"
        private const val TAG_HTML = "html"
        private const val MARKER = "@gr@"
        private const val SEPARATOR = "separadorEditorial"
    }
}
