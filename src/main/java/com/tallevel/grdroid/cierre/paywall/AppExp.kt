package com.tallevel.grdroid.cierre.paywall

import com.tallevel.grdroid.utilerias.Utilities

/**
 * Parsed experience data. Each map is keyed by the item id string, as filled in by
 * AppExpContentHandler.
 */
class AppExp
{
    var level:Int = 0                               // current user level

    var type: Int = 0                               // User type

    var contentExp: MutableMap<String, ExpItem>? = null // Map of experiences for articles

    var moduleExp: MutableMap<String, ExpItem>? = null  // Map of experiences for Modules

    var sectionExp: MutableMap<String, ExpItem>? = null // Map of experiences for Sections

    var adContext: MutableList<String>? = null        // Lista de contextos de contenido

    var contextSectionExp: MutableMap<String, ExpItem>? = null // Map of experiences for context Sections

    var grDetailExpDefault: MutableList<String>? = null  // Detail for Default Exp

    var grDetailExpClosed: MutableList<String>? = null   // Detail for Closed Exp

    var cxDetallExpDefault: MutableList<String>? = null  // Cxense detail for Default Exp

    var cxDetallExpClosed: MutableList<String>? = null   // Cxense detail for Closed Exp

    var detailCxDefExp: String? = null // Cxense exp for default level

    var detailCxClosedExp: String? = null // Cxense exp for closed level

    override fun toString(): String
    {
        return with(StringBuilder())
        {
            // All five headers are always written, even when a map or list is null, so the dump
            // keeps the same shape.
            append("--- Content ---\n")
            contentExp?.let{
                for(entry in it) {
                    val exp = entry.value
                    append(exp.id).append("|").append(exp.name)
                            .append("|").append(exp.quantity)
                            .append("|").append(exp.period).append("\n")
                }

            }
            append("--- Section ---\n")
            sectionExp?.let {
                for(entry in it) {
                    val exp = entry.value
                    append(exp.id).append("|").append(exp.name)
                            .append("|").append(exp.quantity)
                            .append("|").append(exp.period).append("\n")
                }
            }
            append("--- AdContext ---\n")
            // The !! below relies on this check having ruled out null.
            if (!Utilities.isNullorEmptyList(adContext)) {
                for(entry in adContext!!)
                    append(entry).append("\n")
            }
            append("--- Context Section ---\n")
            contextSectionExp?.let{
                for(entry in it) {
                    val exp = entry.value
                    append(exp.id).append("|").append(exp.name)
                            .append("|").append(exp.quantity)
                            .append("|").append(exp.period).append("\n")
                }

            }
            append("--- Module ---\n")
            moduleExp?.let{
                for(entry in it) {
                    val exp = entry.value
                    append(exp.id).append("|").append(exp.name)
                            .append("|").append(exp.quantity)
                            .append("|").append(exp.period).append("\n")
                }
            }
            // Inside with() this resolves to the StringBuilder's toString, not AppExp's, so it
            // does not recurse.
            toString()
        }
    }
}
