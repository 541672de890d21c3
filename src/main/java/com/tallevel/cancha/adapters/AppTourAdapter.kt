/*
 * Shows a list of apps to promote in a RecyclerView, loaded from XML at a configured URL. Building
 * the adapter starts the download. The parser is given the same data list the adapter reads, and
 * onXMLReady then drops the host app's own entry, sets count and refreshes the list. Until then
 * count is 0, and an empty result shows one placeholder row. Tapping a row launches the app or,
 * failing that, opens a store page.
 */
package com.tallevel.cancha.adapters

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.util.Xml
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.tallevel.cancha.R
import com.tallevel.cancha.objects.AppTour
import com.tallevel.cancha.parsers.AppTourContentHandler
import com.tallevel.cancha.utils.Utils
import com.tallevel.grdroid.conexion.Net
import com.tallevel.grdroid.interfaces.DownloadListener
import com.tallevel.grdroid.utilerias.Utilities

internal class AppTourAdapter(private val inflater: LayoutInflater) : RecyclerView.Adapter<AppTourAdapter.ViewHolder>(), DownloadListener {
    private val data: MutableList<AppTour> = ArrayList()
    private val packageName: String = inflater.context.packageName
    /**
     * Number of rows shown; it stays 0 until onXMLReady runs, so the list is empty while the
     * download is in progress.
     */
    private var count = 0
    private val listener = View.OnClickListener { v ->
        try {
            // The row's tag holds its position, set in onBindViewHolder.
            val app = data[v.tag as Int]
            val pkg = app?.appPackage
            val mLaunchIntent = if (pkg == null) null else inflater.context.packageManager.getLaunchIntentForPackage(pkg)

            // Si la app no esta instalada, startActivity falla y se abre la tienda
            if (mLaunchIntent != null || !Utilities.isNullorEmpty(pkg)) {
                // When a package name is set but the app has no launch intent, the null intent
                // reaches startActivity and the exception moves control to the store branch.
                mLaunchIntent?.addCategory(Intent.CATEGORY_LAUNCHER)
                inflater.context.startActivity(mLaunchIntent)
            }
        } catch (e: Exception) {
            // Store choice: a brand containing BlackBerry uses urlBBStore, a model containing
            // "indle" uses urlAmazonStore, and anything else uses urlPlayStore.
            val url: String?
            url = if (Build.BRAND.contains("BlackBerry"))
                data[v.tag as Int]?.urlBBStore
            else if (Build.MODEL.contains("indle"))
                data[v.tag as Int]?.urlAmazonStore
            else
                data[v.tag as Int]?.urlPlayStore
            println("URL tienda $url")
            inflater.context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }
    }

    init {
        // The download starts during construction, so onXMLReady can arrive at any time after the
        // adapter exists.
        download()
    }

    private fun download() {
        // This adapter is the DownloadListener that receives onXMLReady when parsing ends.
        Net.downloadXML(Utils.getDataManager(inflater.context).getConfig("url_apptour"), Xml.Encoding.UTF_8, AppTourContentHandler(data), this)
    }

    override fun getItemCount(): Int {
        return count
    }

    override fun getItemViewType(position: Int): Int {
        // Type 1 is a real app row; any position past the data, meaning the single placeholder
        // when the list is empty, gets type 0.
        return if (position < data.size) 1 else 0
    }

    override fun onImagesReady() {}

    override fun onXMLReady(done: Boolean) {
        // An empty or missing list sets count to 1, so one placeholder row is shown.
        if (!Utilities.isNullorEmptyList(data)) {
            var j = 0
            while (j < data.size) {
                if (packageName.equals(data[j].appPackage, ignoreCase = true)) {
                    // Decrementing j before the loop's j++ checks the same index again, which now
                    // holds the next item. For example, with the host package at index 1 of three
                    // entries, j goes 1, 0, 1, and the entry that was at index 2 is tested.
                    data.removeAt(j--)
                }
                j++
            }
            count = data.size
        } else
            count = 1
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The placeholder row has no fields to fill, so only real positions are bound.
        if (position < data.size) {
            val app = data[position]
            holder.frameContainer?.setOnClickListener(listener)
            holder.frameContainer?.tag = Integer.valueOf(position)
            holder.title?.text = app?.nombre ?: ""
            holder.description?.text = app?.descripcion ?: ""
            if (app?.thumbnailUrl != null)
                Utilities.loadImage(holder.imgIcon, app.thumbnailUrl, "0", 0, 0, false)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v: View
        if (viewType == 1)
            v = inflater.inflate(R.layout.listelement_apptour, parent, false)
        else {
            v = Utils.getTextView(parent.context, "Informacion no disponible por el momento.", Color.WHITE)
            v.layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
            (v as TextView).gravity = Gravity.CENTER_HORIZONTAL
        }
        return ViewHolder(v)
    }

    internal class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Each view is nullable because the placeholder TextView has none of these ids.
         */
        val frameContainer: FrameLayout? = itemView.findViewById(R.id.frameContainer)
        val title: TextView? = itemView.findViewById(R.id.apptour_txt_title)
        val description: TextView? = itemView.findViewById(R.id.apptour_txt_descripcion)
        val imgIcon: ImageView? = itemView.findViewById(R.id.apptour_img_icon)
    }
}
