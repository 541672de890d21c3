/*
 * Shows one row per string in arrString, inflating R.layout.item_menu_widget only when no recycled
 * convertView is passed and writing the string into the row's text1 TextView.
 */
package com.tallevel.grdroid.customwebview

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.tallevel.grdroid.R

class ListaSimpleAdapter(
    private val mContext: Context,
    private val arrString: Array<String>
) : BaseAdapter() {
    
    companion object {
        private const val EMPTY = ""
    }

    override fun getCount(): Int {
        return arrString.size
    }

    override fun getItem(position: Int): Any? {
        return null
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var view = convertView
        if (view == null) {
            val inflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            view = inflater.inflate(R.layout.item_menu_widget, null)
        }

        val item = view.findViewById<TextView>(R.id.text1)

        // Positions at or past the end of arrString get an empty string instead of raising an
        // index exception.
        item.text = if (position < arrString.size) arrString[position] else EMPTY
        return view
    }
}
