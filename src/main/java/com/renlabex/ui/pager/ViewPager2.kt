package com.renlabex.ui.pager

/**
 * The full-screen screenshot pager is androidx's ViewPager2.
 */
typealias ViewPager2 = androidx.viewpager2.widget.ViewPager2
