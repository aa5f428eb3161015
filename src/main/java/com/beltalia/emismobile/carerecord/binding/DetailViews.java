/*
 * Holds references to the widgets of one detail layout so callers reach them through named fields.
 * Every field is public and final and is set once by the single constructor, which takes each view
 * as a positional argument in the same order the fields are declared. No view is created,
 * inflated, measured or changed here; the holder only keeps the references it is given.
 */
package com.beltalia.emismobile.carerecord.binding;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.beltalia.emismobile.framework.view.EmisImageView;
import com.beltalia.emismobile.framework.view.EmisTextView;

/**
 * Field names are generic and numbered by type, so the number in a name such as text7 gives only
 * its place among fields of that kind, not what the view shows.
 */
public final class DetailViews {
  public final LinearLayout layout1;

  public final EmisTextView text1;

  public final EmisTextView text2;

  public final LinearLayout layout2;

  public final EmisTextView text3;

  public final EmisTextView text4;

  public final EmisTextView text5;

  public final RelativeLayout relativeLayout;

  public final EmisTextView text6;

  public final EmisTextView text7;

  public final EmisTextView text8;

  public final EmisImageView image1;

  public final EmisTextView text9;

  public final EmisTextView text10;

  /**
   * plainText1 is declared as the platform TextView rather than EmisTextView, so only TextView
   * methods are available on it without a cast.
   */
  public final TextView plainText1;

  public final EmisTextView text11;

  public final EmisTextView text12;

  public final EmisImageView image2;

  public final EmisImageView image3;

  public final EmisTextView text13;

  public final EmisTextView text14;

  public final EmisImageView image4;

  /**
   * imageView1 and imageView2 are platform ImageView fields, distinct from the EmisImageView
   * fields image1 to image6; code that needs the EmisImageView type cannot take these two without
   * a cast.
   */
  public final ImageView imageView1;

  public final EmisTextView text15;

  public final EmisImageView image5;

  public final EmisTextView text16;

  public final ImageView imageView2;

  public final EmisTextView text17;

  public final EmisImageView image6;

  public final EmisTextView text18;

  public final EmisTextView text19;

  public final LinearLayout layout3;

  public final EmisTextView text20;

  public final LinearLayout layout4;

  public final EmisTextView text21;

  public final LinearLayout layout5;

  public final LinearLayout layout6;

  public final LinearLayout layout7;

  public final EmisTextView text22;

  public final LinearLayout layout8;

  /**
   * scrollView is the only ScrollView field and relativeLayout the only RelativeLayout; every
   * other container field is a LinearLayout.
   */
  public final ScrollView scrollView;

  public final LinearLayout layout9;

  public final EmisTextView text23;

  public final LinearLayout layout10;

  /**
   * Arguments match fields only by position, and long runs share a type, such as text6, text7 and
   * text8, so swapping two neighbouring EmisTextView arguments still compiles and silently binds
   * each field to the other view.
   */
  public DetailViews(LinearLayout layout1, EmisTextView text1,
      EmisTextView text2, LinearLayout layout2, EmisTextView text3,
      EmisTextView text4, EmisTextView text5,
      RelativeLayout relativeLayout, EmisTextView text6,
      EmisTextView text7, EmisTextView text8, EmisImageView image1,
      EmisTextView text9, EmisTextView text10, TextView plainText1,
      EmisTextView text11, EmisTextView text12, EmisImageView image2,
      EmisImageView image3, EmisTextView text13, EmisTextView text14,
      EmisImageView image4, ImageView imageView1,
      EmisTextView text15, EmisImageView image5,
      EmisTextView text16, ImageView imageView2,
      EmisTextView text17, EmisImageView image6,
      EmisTextView text18, EmisTextView text19,
      LinearLayout layout3, EmisTextView text20,
      LinearLayout layout4, EmisTextView text21,
      LinearLayout layout5, LinearLayout layout6,
      LinearLayout layout7, EmisTextView text22,
      LinearLayout layout8, ScrollView scrollView,
      LinearLayout layout9, EmisTextView text23,
      LinearLayout layout10) {
    // Each assignment copies the reference, not the view, so changes made through these fields act
    // on the same widget objects the caller passed in.
    this.layout1 = layout1;
    this.text1 = text1;
    this.text2 = text2;
    this.layout2 = layout2;
    this.text3 = text3;
    this.text4 = text4;
    this.text5 = text5;
    this.relativeLayout = relativeLayout;
    this.text6 = text6;
    this.text7 = text7;
    this.text8 = text8;
    this.image1 = image1;
    this.text9 = text9;
    this.text10 = text10;
    this.plainText1 = plainText1;
    this.text11 = text11;
    this.text12 = text12;
    this.image2 = image2;
    this.image3 = image3;
    this.text13 = text13;
    this.text14 = text14;
    this.image4 = image4;
    this.imageView1 = imageView1;
    this.text15 = text15;
    this.image5 = image5;
    this.text16 = text16;
    this.imageView2 = imageView2;
    this.text17 = text17;
    this.image6 = image6;
    this.text18 = text18;
    this.text19 = text19;
    this.layout3 = layout3;
    this.text20 = text20;
    this.layout4 = layout4;
    this.text21 = text21;
    this.layout5 = layout5;
    this.layout6 = layout6;
    this.layout7 = layout7;
    this.text22 = text22;
    this.layout8 = layout8;
    this.scrollView = scrollView;
    this.layout9 = layout9;
    this.text23 = text23;
    this.layout10 = layout10;
  }
}
