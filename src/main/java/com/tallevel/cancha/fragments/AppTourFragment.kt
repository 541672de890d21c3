/*
 * Shows the app tour as a vertical list. The adapter is kept for the life of the fragment and is
 * reattached each time the view is rebuilt.
 */
package com.tallevel.cancha.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.tallevel.cancha.R
import com.tallevel.cancha.adapters.AppTourAdapter

class AppTourFragment : Fragment() {
    private var adapter: AppTourAdapter? = null
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_apptour, container, false)
        // The adapter is created once and keeps the inflater from the first onCreateView.
        if (adapter == null) {
            adapter = AppTourAdapter(inflater)
        }
        val recyclerView = view.findViewById<RecyclerView>(R.id.apptour_lst_main)
        recyclerView.layoutManager = LinearLayoutManager(activity)
        recyclerView.adapter = adapter
        return view
    }

    override fun onDestroyView() {
        // Detaching the adapter stops the retained adapter from holding the destroyed
        // RecyclerView. This must run before super clears the view.
        view?.findViewById<RecyclerView>(R.id.apptour_lst_main)?.adapter = null
        super.onDestroyView()
    }
}
