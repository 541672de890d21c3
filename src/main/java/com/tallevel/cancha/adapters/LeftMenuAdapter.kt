/*
 * Backs an expandable menu whose groups are CategoriaSeccion entries and whose children are each
 * category's SeccionLite list. One selection is kept as a (group, child) pair. A child of -1 means
 * a category with no sections is itself selected, and -1/-1 means nothing is selected.
 * init(currentSection) walks every category, records each id's position in mapIds and moves the
 * selection to the position whose id equals currentSection. The view methods paint the selected
 * row with the selected colors. selectItem changes the selection when the user picks a row, and
 * swapData replaces the list and recomputes the selection.
 */
package com.tallevel.cancha.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.tallevel.cancha.R
import com.tallevel.cancha.objects.CategoriaSeccion
import com.tallevel.cancha.objects.SeccionLite
import com.tallevel.grdroid.utilerias.Utilities

class LeftMenuAdapter(private var lstCateg: List<CategoriaSeccion>?, currentSection: Int, ctx: Context?) : BaseExpandableListAdapter() {

    /**
     * -1 stands for no selection. It is set by init, selectItem and addPair.
     */
    private var selectedGroup: Int
    private var selectedChild: Int
    private val mapIds = HashMap<Int, String?>()
    private val colorBkgChild: Int
    private val colorTxtChild: Int
    private val colorBkgGroup: Int
    private var colorTxtGroup: Int
    private var colorBkgSelected: Int
    private var colorTxtSelected: Int

    /**
     * A null ctx throws on the first getColor call below, so a context is required.
     */
    init {
        selectedGroup = -1
        selectedChild = -1
        init(currentSection)
        colorBkgChild = ContextCompat.getColor(ctx!!, R.color.bkg_left_menu_child)
        colorTxtChild = ContextCompat.getColor(ctx, R.color.txt_secondary_light)
        colorBkgGroup = ContextCompat.getColor(ctx, R.color.bkg_left_menu_group)
        colorTxtGroup = ContextCompat.getColor(ctx, R.color.WHITE)
        colorBkgSelected = ContextCompat.getColor(ctx, R.color.BLACK)
        colorTxtSelected = ContextCompat.getColor(ctx, R.color.accent)
    }

    /**
     * Stores the id's position as "group/child". For example, id 12 at group 2, child 0 gives
     * mapIds[12] = "2/0", and if currentSection is 12 the selection becomes (2, 0). With duplicate
     * ids, the last position visited overwrites both the map entry and the selection.
     */
    private fun addPair(idSection: Int, group: Int, child: Int, currentSection: Int) {
        mapIds[idSection] = java.lang.StringBuilder()
                .append(group)
                .append(REGEX_CHAR)
                .append(child)
                .toString()
        if (idSection == currentSection) {
            selectedGroup = group
            selectedChild = child
        }
    }

    /**
     * The reset means that if no id matches currentSection, nothing stays selected.
     */
    private fun init(currentSection: Int) {
        selectedChild = -1
        selectedGroup = -1
        for (i in lstCateg.orEmpty().indices) {
            val lstSeccionesLite = lstCateg!![i].getLstSeccionesLite()
            // A category with no sections registers its own id with child -1. That is the same
            // pair getGroupView treats as a selected group.
            if (lstSeccionesLite == null || lstSeccionesLite.size == EMPTY) {
                addPair(lstCateg!![i].id, i, -1, currentSection)
            } else {
                for (j in lstSeccionesLite.indices) {
                    addPair(lstSeccionesLite[j].id, i, j, currentSection)
                }
            }
        }
    }

    override fun getChild(groupPosition: Int, childPosition: Int): Any? {
        return lstCateg?.get(groupPosition)?.getLstSeccionesLite()?.get(childPosition)
    }

    override fun getChildId(groupPosition: Int, childPosition: Int): Long {
        return childPosition.toLong()
    }

    /**
     * Colors are set in both states because recycled views would otherwise keep a previous row's
     * highlight.
     */
    override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup): View {
        var view = convertView
        val item = lstCateg?.get(groupPosition)?.getLstSeccionesLite()?.get(childPosition)
        if (view == null) {
            val infalInflater = LayoutInflater.from(parent.context)
            view = infalInflater.inflate(R.layout.item_left_menu_child, parent, false)
        }
        val selected = groupPosition == selectedGroup && childPosition == selectedChild
        val tv = view!!.findViewById<TextView>(R.id.txt_child_title)
        tv.text = item?.name
        tv.setTextColor(if (selected) colorTxtSelected else colorTxtChild)
        view.setBackgroundColor(if (selected) colorBkgSelected else colorBkgChild)
        return view
    }

    override fun getChildrenCount(groupPosition: Int): Int {
        return lstCateg?.get(groupPosition)?.getLstSeccionesLite()?.size ?: EMPTY
    }

    override fun getGroup(groupPosition: Int): Any? {
        return lstCateg?.get(groupPosition)
    }

    override fun getGroupCount(): Int {
        return lstCateg?.size ?: EMPTY
    }

    override fun getGroupId(groupPosition: Int): Long {
        return groupPosition.toLong()
    }

    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView
        val item = lstCateg?.get(groupPosition)
        // A group is highlighted only when it is selected itself. A group whose child is selected
        // keeps the normal group colors.
        val selected = selectedGroup == groupPosition && selectedChild == -1
        if (convertView == null) {
            val infalInflater = LayoutInflater.from(parent.context)
            convertView = infalInflater.inflate(R.layout.item_left_menu_group, parent, false)
        }
        convertView!!.setBackgroundColor(if (selected) colorBkgSelected else colorBkgGroup)
        val tv = convertView.findViewById<TextView>(R.id.txt_group_title)
        tv.text = item?.nombre
        tv.setTextColor(if (selected) colorTxtSelected else colorTxtGroup)
        return convertView
    }

    /**
     * Ids are plain positions, so they change when the list changes.
     */
    override fun hasStableIds(): Boolean {
        return false
    }

    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
        return true
    }

    /**
     * Accepts the pick only for a real child (child >= 0) or for a category without sections. A
     * group click on a category with sections (child -1) returns null and leaves the selection
     * unchanged. An out-of-range group index throws from get.
     */
    fun selectItem(selectedGroup: Int, selectedChild: Int): SeccionLite? {
        var item: SeccionLite? = null
        val categ = lstCateg?.get(selectedGroup)
        val isEmptyChild = Utilities.isNullorEmptyList(categ?.getLstSeccionesLite())
        if (selectedChild >= 0 || isEmptyChild) {
            this.selectedGroup = selectedGroup
            this.selectedChild = selectedChild
            // Redraws the menu so the new highlight shows before the result is built.
            notifyDataSetChanged()
            if (isEmptyChild) {
                // For a category with no sections, a SeccionLite is built from the category's id,
                // feedUrl and name. The id falls back to 0 when the category is null.
                item = SeccionLite()
                item.id = categ?.id ?: 0
                item.feedUrl = categ?.feedUrl
                item.name = categ?.nombre
            } else {
                item = categ?.getLstSeccionesLite()?.get(selectedChild)
            }
        }
        return item
    }

    /**
     * Only the group text color and the two selected colors are read again here. The child colors
     * and group background stay as loaded in the constructor. init then finds the selection in the
     * new list.
     */
    fun swapData(lstCateg: List<CategoriaSeccion>?, currentSection: Int, ctx: Context) {
        this.lstCateg = lstCateg
        colorTxtGroup = ContextCompat.getColor(ctx, R.color.WHITE)
        colorBkgSelected = ContextCompat.getColor(ctx, R.color.BLACK)
        colorTxtSelected = ContextCompat.getColor(ctx, R.color.accent)
        init(currentSection)
        notifyDataSetChanged()
    }

    companion object {
        /**
         * Separator between group and child in mapIds values.
         */
        private const val REGEX_CHAR = "/"
        private const val EMPTY = 0
        private const val GROUP = 0
        private const val CHILD = 1
    }

}
