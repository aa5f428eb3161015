/*
 * Plain holder for the pager screen's views: the caller finds each view and passes it in, and this
 * class neither inflates nor looks anything up.
 */
package com.beltalia.emismobile.appointments.layout;

import android.widget.LinearLayout;

import androidx.viewpager2.widget.ViewPager2;

import com.beltalia.emismobile.framework.components.EmisMobileEditText;
import com.google.android.material.tabs.TabLayout;

/**
 * Views of the appointment pager layout, looked up by AppointmentListFragment.
 */
public final class AppointmentPagerBinding {
    public final LinearLayout rootLayout;
    public final ViewPager2 pager;
    public final TabLayout tabs;
    public final EmisMobileEditText searchField;
    public final LinearLayout emptyLayout;
    public final LinearLayout listLayout;

    /**
     * Arguments are positional, and emptyLayout and listLayout share a type, so swapping them
     * still compiles.
     */
    public AppointmentPagerBinding(LinearLayout rootLayout, ViewPager2 pager, TabLayout tabs,
            EmisMobileEditText searchField, LinearLayout emptyLayout, LinearLayout listLayout) {
        this.rootLayout = rootLayout;
        this.pager = pager;
        this.tabs = tabs;
        this.searchField = searchField;
        this.emptyLayout = emptyLayout;
        this.listLayout = listLayout;
    }

    public LinearLayout getRoot() {
        return rootLayout;
    }
}
