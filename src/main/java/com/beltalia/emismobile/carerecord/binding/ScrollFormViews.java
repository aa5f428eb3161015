/*
 * Keeps references to the widgets of one scrolling form layout: many LinearLayouts, EmisTextViews
 * and EmisImageViews plus one ScrollView. The single constructor receives each widget positionally
 * and stores it in a public final field of the same name, so the holder is filled once and never
 * reassigned. No view logic lives here; text, images and visibility are set by whatever code reads
 * these fields.
 */
package com.beltalia.emismobile.carerecord.binding;

import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.beltalia.emismobile.framework.view.EmisImageView;
import com.beltalia.emismobile.framework.view.EmisTextView;

/**
 * Every EmisTextView here is the imported framework class; no fully qualified templates view
 * appears among the fields.
 */
public final class ScrollFormViews {
  public final LinearLayout layout1;

  /**
   * layout1, layout2 and layout3 open both the field list and the parameter list back to back,
   * three arguments of one type that the compiler cannot tell apart if reordered.
   */
  public final LinearLayout layout2;

  public final LinearLayout layout3;

  public final EmisTextView text1;

  public final EmisTextView text2;

  public final EmisTextView text3;

  public final LinearLayout layout4;

  /**
   * Image fields are interleaved with layouts and text views of other types, so misplacing one of
   * them usually fails to compile, unlike a swap between two neighbouring text views.
   */
  public final EmisImageView image1;

  public final LinearLayout layout5;

  public final EmisTextView text4;

  public final EmisTextView text5;

  public final LinearLayout layout6;

  public final LinearLayout layout7;

  public final EmisTextView text6;

  public final EmisTextView text7;

  public final LinearLayout layout8;

  public final LinearLayout layout9;

  public final EmisTextView text8;

  public final LinearLayout layout10;

  public final EmisTextView text9;

  public final EmisImageView image2;

  public final LinearLayout layout11;

  public final EmisTextView text10;

  public final EmisTextView text11;

  public final LinearLayout layout12;

  public final LinearLayout layout13;

  public final EmisImageView image3;

  public final EmisTextView text12;

  public final EmisTextView text13;

  public final LinearLayout layout14;

  public final EmisTextView text14;

  public final EmisTextView text15;

  public final LinearLayout layout15;

  public final EmisTextView text16;

  public final EmisTextView text17;

  public final EmisImageView image4;

  public final LinearLayout layout16;

  public final LinearLayout layout17;

  public final EmisImageView image5;

  public final EmisTextView text18;

  public final EmisTextView text19;

  public final EmisTextView text20;

  public final LinearLayout layout18;

  public final EmisTextView text21;

  public final EmisTextView text22;

  public final LinearLayout layout19;

  public final EmisTextView text23;

  public final EmisTextView text24;

  public final LinearLayout layout20;

  public final EmisTextView text25;

  public final LinearLayout layout21;

  public final LinearLayout layout22;

  public final LinearLayout layout23;

  public final EmisTextView text26;

  public final EmisTextView text27;

  /**
   * scrollView is the only ScrollView and the only container field that is not a LinearLayout; its
   * constructor slot falls between text27 and layout24.
   */
  public final ScrollView scrollView;

  public final LinearLayout layout24;

  public final LinearLayout layout25;

  public final EmisTextView text28;

  public final EmisTextView text29;

  public final LinearLayout layout26;

  public final LinearLayout layout27;

  public final EmisImageView image6;

  public final EmisTextView text30;

  public final EmisTextView text31;

  /**
   * Parameters are positional and mirror field order. Long runs of one type, like layout21,
   * layout22 and layout23 or text18, text19 and text20, accept each other's arguments without
   * complaint, so the call site must list views in exactly this order.
   */
  public ScrollFormViews(LinearLayout layout1, LinearLayout layout2,
      LinearLayout layout3, EmisTextView text1, EmisTextView text2,
      EmisTextView text3, LinearLayout layout4, EmisImageView image1,
      LinearLayout layout5, EmisTextView text4, EmisTextView text5,
      LinearLayout layout6, LinearLayout layout7, EmisTextView text6,
      EmisTextView text7, LinearLayout layout8, LinearLayout layout9,
      EmisTextView text8, LinearLayout layout10, EmisTextView text9,
      EmisImageView image2, LinearLayout layout11, EmisTextView text10,
      EmisTextView text11, LinearLayout layout12,
      LinearLayout layout13, EmisImageView image3,
      EmisTextView text12, EmisTextView text13,
      LinearLayout layout14, EmisTextView text14,
      EmisTextView text15, LinearLayout layout15,
      EmisTextView text16, EmisTextView text17,
      EmisImageView image4, LinearLayout layout16,
      LinearLayout layout17, EmisImageView image5,
      EmisTextView text18, EmisTextView text19,
      EmisTextView text20, LinearLayout layout18,
      EmisTextView text21, EmisTextView text22,
      LinearLayout layout19, EmisTextView text23,
      EmisTextView text24, LinearLayout layout20,
      EmisTextView text25, LinearLayout layout21,
      LinearLayout layout22, LinearLayout layout23,
      EmisTextView text26, EmisTextView text27, ScrollView scrollView,
      LinearLayout layout24, LinearLayout layout25,
      EmisTextView text28, EmisTextView text29,
      LinearLayout layout26, LinearLayout layout27,
      EmisImageView image6, EmisTextView text30,
      EmisTextView text31) {
    // Each line stores the caller's reference unchanged; no view is copied or checked for null, so
    // a view passed as null shows up later as a NullPointerException where the field is used, not
    // here.
    this.layout1 = layout1;
    this.layout2 = layout2;
    this.layout3 = layout3;
    this.text1 = text1;
    this.text2 = text2;
    this.text3 = text3;
    this.layout4 = layout4;
    this.image1 = image1;
    this.layout5 = layout5;
    this.text4 = text4;
    this.text5 = text5;
    this.layout6 = layout6;
    this.layout7 = layout7;
    this.text6 = text6;
    this.text7 = text7;
    this.layout8 = layout8;
    this.layout9 = layout9;
    this.text8 = text8;
    this.layout10 = layout10;
    this.text9 = text9;
    this.image2 = image2;
    this.layout11 = layout11;
    this.text10 = text10;
    this.text11 = text11;
    this.layout12 = layout12;
    this.layout13 = layout13;
    this.image3 = image3;
    this.text12 = text12;
    this.text13 = text13;
    this.layout14 = layout14;
    this.text14 = text14;
    this.text15 = text15;
    this.layout15 = layout15;
    this.text16 = text16;
    this.text17 = text17;
    this.image4 = image4;
    this.layout16 = layout16;
    this.layout17 = layout17;
    this.image5 = image5;
    this.text18 = text18;
    this.text19 = text19;
    this.text20 = text20;
    this.layout18 = layout18;
    this.text21 = text21;
    this.text22 = text22;
    this.layout19 = layout19;
    this.text23 = text23;
    this.text24 = text24;
    this.layout20 = layout20;
    this.text25 = text25;
    this.layout21 = layout21;
    this.layout22 = layout22;
    this.layout23 = layout23;
    this.text26 = text26;
    this.text27 = text27;
    this.scrollView = scrollView;
    this.layout24 = layout24;
    this.layout25 = layout25;
    this.text28 = text28;
    this.text29 = text29;
    this.layout26 = layout26;
    this.layout27 = layout27;
    this.image6 = image6;
    this.text30 = text30;
    // The constructor ends with text31; with no other members, the holder exposes nothing beyond
    // these fields.
    this.text31 = text31;
  }
}
