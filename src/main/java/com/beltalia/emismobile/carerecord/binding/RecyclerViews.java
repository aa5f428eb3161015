/*
 * Holds four widgets of a list layout, a LinearLayout, a title and a subtitle EmisTextView and an
 * EmisRecyclerView, in public final fields that the constructor sets once from its arguments in
 * the order given.
 */
package com.beltalia.emismobile.carerecord.binding;

import android.widget.LinearLayout;

import com.beltalia.emismobile.framework.view.EmisRecyclerView;
import com.beltalia.emismobile.framework.view.EmisTextView;

public final class RecyclerViews {
  public final LinearLayout layout;

  public final EmisTextView titleText;

  public final EmisTextView subtitleText;

  public final EmisRecyclerView recyclerView;

  public RecyclerViews(LinearLayout layout, EmisTextView titleText,
      EmisTextView subtitleText, EmisRecyclerView recyclerView) {
    this.layout = layout;
    this.titleText = titleText;
    this.subtitleText = subtitleText;
    this.recyclerView = recyclerView;
  }
}
