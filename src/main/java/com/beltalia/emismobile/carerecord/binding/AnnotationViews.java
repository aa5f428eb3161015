package com.beltalia.emismobile.carerecord.binding;

import android.widget.RelativeLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.beltalia.emismobile.carerecord.consultation.view.AnnotationGridView;
import com.beltalia.emismobile.framework.view.EmisTextView;

/**
 * Holds view references passed in by the caller. Every field is final, so a holder always points
 * at the views it was built with.
 */
public final class AnnotationViews {
  public final ConstraintLayout rootLayout;

  public final AnnotationGridView annotationGrid;

  public final EmisTextView textView1;

  /**
   * This is the templates-package EmisTextView, a different class from the framework EmisTextView
   * imported above and used by textView1.
   */
  public final com.beltalia.emismobile.templates.customview.EmisTextView textView2;

  public final RelativeLayout container;

  public AnnotationViews(ConstraintLayout rootLayout,
      AnnotationGridView annotationGrid, EmisTextView textView1,
      com.beltalia.emismobile.templates.customview.EmisTextView textView2,
      RelativeLayout container) {
    this.rootLayout = rootLayout;
    this.annotationGrid = annotationGrid;
    this.textView1 = textView1;
    this.textView2 = textView2;
    this.container = container;
  }
}
