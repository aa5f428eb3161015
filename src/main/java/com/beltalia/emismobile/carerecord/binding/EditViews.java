/*
 * Bundles five widgets of one editing layout (a CoordinatorLayout, an EmisMobileEditText, an
 * EmisRecyclerView and two text views) into public final fields set once by the constructor.
 */
package com.beltalia.emismobile.carerecord.binding;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.beltalia.emismobile.framework.components.EmisMobileEditText;
import com.beltalia.emismobile.framework.view.EmisRecyclerView;
import com.beltalia.emismobile.templates.customview.EmisTextView;

public final class EditViews {
  public final CoordinatorLayout coordinatorLayout;

  public final EmisMobileEditText editText;

  public final EmisRecyclerView recyclerView;

  /**
   * text1 uses the imported templates EmisTextView, while text2 names the framework class in full;
   * the two types differ, so check the package before moving a view between them.
   */
  public final EmisTextView text1;

  public final com.beltalia.emismobile.framework.view.EmisTextView text2;

  public EditViews(CoordinatorLayout coordinatorLayout,
      EmisMobileEditText editText, EmisRecyclerView recyclerView,
      EmisTextView text1,
      com.beltalia.emismobile.framework.view.EmisTextView text2) {
    this.coordinatorLayout = coordinatorLayout;
    this.editText = editText;
    this.recyclerView = recyclerView;
    this.text1 = text1;
    this.text2 = text2;
  }
}
