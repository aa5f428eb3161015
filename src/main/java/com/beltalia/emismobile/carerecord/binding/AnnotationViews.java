/*
 * Groups five widgets of an annotation layout, a root ConstraintLayout, an AnnotationGridView, two
 * text views and rlParent, into public final fields that callers read directly.
 */
package com.beltalia.emismobile.carerecord.binding;

import android.widget.RelativeLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.beltalia.emismobile.carerecord.consultation.view.AnnotationGridView;
import com.beltalia.emismobile.framework.view.EmisTextView;

public final class AnnotationViews {
  public final ConstraintLayout rootLayout;

  public final AnnotationGridView annotationGrid;

  public final EmisTextView codeLabel;

  /**
   * This is the templates-package EmisTextView, a different class from the framework EmisTextView
   * imported above and used by codeLabel.
   */
  public final com.beltalia.emismobile.templates.customview.EmisTextView annotationLabel;

  public final RelativeLayout rlParent;

  /**
   * Arguments are stored as given, with no null check, so a null argument leaves that field null
   * for the life of the holder.
   */
  public AnnotationViews(ConstraintLayout rootLayout,
      AnnotationGridView annotationGrid, EmisTextView codeLabel,
      com.beltalia.emismobile.templates.customview.EmisTextView annotationLabel,
      RelativeLayout rlParent) {
    this.rootLayout = rootLayout;
    this.annotationGrid = annotationGrid;
    this.codeLabel = codeLabel;
    this.annotationLabel = annotationLabel;
    this.rlParent = rlParent;
  }
}
