/*
 * Holds fixed references to a root LinearLayout, a ViewPager2, a TabLayout and a title text view,
 * each assigned once in the constructor.
 */
package com.beltalia.emismobile.carerecord.binding;

import android.widget.LinearLayout;

import androidx.viewpager2.widget.ViewPager2;

import com.beltalia.emismobile.framework.view.EmisTextView;
import com.google.android.material.tabs.TabLayout;

public final class CarePlanTabViews {
  public final LinearLayout rootLayout;

  public final ViewPager2 viewPager;

  public final TabLayout tabLayout;

  public final EmisTextView titleText;

  /**
   * Stores the arguments as given and does not link the pager to the tabs.
   */
  public CarePlanTabViews(LinearLayout rootLayout, ViewPager2 viewPager,
      TabLayout tabLayout, EmisTextView titleText) {
    this.rootLayout = rootLayout;
    this.viewPager = viewPager;
    this.tabLayout = tabLayout;
    this.titleText = titleText;
  }
}
