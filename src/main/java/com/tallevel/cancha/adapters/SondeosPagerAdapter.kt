/*
 * Serves a fixed list of fragments as ViewPager2 pages, so page i is fragments[i] and the page
 * count is the list size.
 */
package com.tallevel.cancha.adapters

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter

class SondeosPagerAdapter(fragment: Fragment, 
                          var fragments: List<Fragment>) : FragmentStateAdapter(fragment) {
    override fun createFragment(position: Int): Fragment {
        return fragments[position]
    }

    override fun getItemCount(): Int {
        return fragments.size
    }
}
