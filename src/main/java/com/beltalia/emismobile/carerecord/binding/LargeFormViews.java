/*
 * Gathers the widgets of one large form layout into a single holder: text views, edit texts, text
 * inputs, a spinner, dividers, the LinearLayouts around them and two nested binding objects. The
 * only constructor takes every one of them positionally and stores each in a public final field in
 * declaration order, and callers reach each view through its field. Nothing here validates,
 * creates or updates a view; the holder only keeps the references it is given.
 */
package com.beltalia.emismobile.carerecord.binding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatSpinner;

import com.beltalia.emismobile.framework.components.EmisMobileTextInputEditText;
import com.beltalia.emismobile.framework.view.EmisEditText;
import com.beltalia.emismobile.framework.view.EmisTextInputEditText;
import com.beltalia.emismobile.framework.view.EmisTextView;

/**
 * Two classes named EmisTextView and two named EmisEditText are in play: the imported framework
 * versions appear under bare names such as frameworkText1 and frameworkEditText1, while the
 * templates versions are always written fully qualified, as in text1 to text5 and editText1 to
 * editText4.
 */
public final class LargeFormViews {
  public final LinearLayout layout1;

  public final LinearLayout layout2;

  /**
   * Keep the fully qualified type if this field is edited, because the bare name EmisEditText in
   * this class means the imported framework class instead.
   */
  public final com.beltalia.emismobile.templates.customview.EmisEditText editText1;

  public final com.beltalia.emismobile.templates.customview.EmisEditText editText2;

  public final LinearLayout layout3;

  public final LinearLayout layout4;

  public final com.beltalia.emismobile.templates.customview.EmisEditText editText3;

  public final com.beltalia.emismobile.templates.customview.EmisTextView text1;

  public final com.beltalia.emismobile.templates.customview.EmisEditText editText4;

  /**
   * frameworkEditText1 and frameworkEditText2 use the imported framework EmisEditText, unlike
   * editText1 to editText4.
   */
  public final EmisEditText frameworkEditText1;

  public final EmisTextView frameworkText1;

  /**
   * customField holds a whole CareRecordItemBinding, a type resolved from this package since it is
   * not imported, rather than a single view; anything inside it is reached through customField.
   */
  public final CareRecordItemBinding customField;

  public final com.beltalia.emismobile.templates.customview.EmisTextView text2;

  public final com.beltalia.emismobile.templates.customview.EmisTextView text3;

  public final EmisTextView frameworkText2;

  public final LinearLayout layout5;

  public final EmisTextView frameworkText3;

  /**
   * divider1 to divider5 are typed as plain View, so only base View operations such as visibility
   * changes are available on them without a cast.
   */
  public final View divider1;

  /**
   * spinner is the only selection widget in the holder, typed as the appcompat AppCompatSpinner
   * rather than the platform Spinner.
   */
  public final AppCompatSpinner spinner;

  public final LinearLayout layout6;

  public final EmisTextView frameworkText4;

  public final EmisTextView frameworkText5;

  public final EmisTextView frameworkText6;

  public final EmisTextView frameworkText7;

  public final EmisTextView frameworkText8;

  public final EmisTextView frameworkText9;

  /**
   * textInput1 and textInput2 are the framework.view EmisTextInputEditText, while textInput3 and
   * textInput4 are the separate framework.components EmisMobileTextInputEditText; the numbering
   * runs across both types, so the number alone does not give the class.
   */
  public final EmisTextInputEditText textInput1;

  public final EmisTextInputEditText textInput2;

  public final EmisTextView frameworkText10;

  public final EmisTextView frameworkText11;

  public final LinearLayout layout7;

  public final LinearLayout layout8;

  public final View divider2;

  public final EmisTextView frameworkText12;

  public final EmisTextView frameworkText13;

  public final EmisTextView frameworkText14;

  public final LinearLayout layout9;

  public final EmisTextView frameworkText15;

  /**
   * textInput3 is imported from framework.components, not framework.view, even though its name
   * matches textInput1 and textInput2.
   */
  public final EmisMobileTextInputEditText textInput3;

  public final EmisTextView frameworkText16;

  public final EmisTextView frameworkText17;

  public final View divider3;

  public final LinearLayout layout10;

  public final View divider4;

  public final EmisTextView frameworkText18;

  public final View divider5;

  public final EmisTextView frameworkText19;

  public final EmisTextView frameworkText20;

  public final LinearLayout layout11;

  public final com.beltalia.emismobile.templates.customview.EmisTextView text4;

  public final com.beltalia.emismobile.templates.customview.EmisTextView text5;

  public final LinearLayout layout12;

  public final EmisTextView frameworkText21;

  public final EmisTextView frameworkText22;

  public final EmisTextView frameworkText23;

  public final EmisTextView frameworkText24;

  public final LinearLayout layout13;

  public final EmisTextView frameworkText25;

  public final LinearLayout layout14;

  public final EmisTextView frameworkText26;

  public final EmisTextView frameworkText27;

  public final LinearLayout layout15;

  public final EmisTextView frameworkText28;

  public final EmisTextView frameworkText29;

  public final LinearLayout layout16;

  public final EmisTextView frameworkText30;

  public final EmisTextView frameworkText31;

  public final LinearLayout layout17;

  public final EmisTextView frameworkText32;

  public final EmisTextView frameworkText33;

  public final EmisMobileTextInputEditText textInput4;

  public final EmisTextView frameworkText34;

  public final EmisTextView frameworkText35;

  public final EmisTextView frameworkText36;

  public final EmisTextView frameworkText37;

  /**
   * frameworkEditText2 sits far from frameworkEditText1 in declaration order, so the constructor
   * expects it between frameworkText37 and frameworkText38.
   */
  public final EmisEditText frameworkEditText2;

  public final EmisTextView frameworkText38;

  public final EmisTextView frameworkText39;

  public final EmisTextView frameworkText40;

  /**
   * customField2 holds a DetailRowBinding, another same-package binding object kept whole like
   * customField, and is passed between frameworkText40 and frameworkText41.
   */
  public final DetailRowBinding customField2;

  public final EmisTextView frameworkText41;

  public final EmisTextView frameworkText42;

  public final EmisTextView frameworkText43;

  public final EmisTextView frameworkText44;

  public final EmisTextView frameworkText45;

  public final EmisTextView frameworkText46;

  /**
   * Arguments bind by position only. Runs such as frameworkText4 to frameworkText9 share one type,
   * so swapping two of them compiles and quietly points each field at the other view. divider3 and
   * divider4 are both View, and a LinearLayout also passes as a View argument, so layout10 placed
   * in a divider slot would compile as well.
   */
  public LargeFormViews(LinearLayout layout1, LinearLayout layout2,
      com.beltalia.emismobile.templates.customview.EmisEditText editText1,
      com.beltalia.emismobile.templates.customview.EmisEditText editText2,
      LinearLayout layout3, LinearLayout layout4,
      com.beltalia.emismobile.templates.customview.EmisEditText editText3,
      com.beltalia.emismobile.templates.customview.EmisTextView text1,
      com.beltalia.emismobile.templates.customview.EmisEditText editText4,
      EmisEditText frameworkEditText1,
      EmisTextView frameworkText1, CareRecordItemBinding customField,
      com.beltalia.emismobile.templates.customview.EmisTextView text2,
      com.beltalia.emismobile.templates.customview.EmisTextView text3,
      EmisTextView frameworkText2, LinearLayout layout5,
      EmisTextView frameworkText3, View divider1,
      AppCompatSpinner spinner, LinearLayout layout6,
      EmisTextView frameworkText4, EmisTextView frameworkText5,
      EmisTextView frameworkText6, EmisTextView frameworkText7,
      EmisTextView frameworkText8, EmisTextView frameworkText9,
      EmisTextInputEditText textInput1, EmisTextInputEditText textInput2,
      EmisTextView frameworkText10, EmisTextView frameworkText11,
      LinearLayout layout7, LinearLayout layout8, View divider2,
      EmisTextView frameworkText12, EmisTextView frameworkText13,
      EmisTextView frameworkText14, LinearLayout layout9,
      EmisTextView frameworkText15, EmisMobileTextInputEditText textInput3,
      EmisTextView frameworkText16, EmisTextView frameworkText17,
      View divider3, LinearLayout layout10, View divider4,
      EmisTextView frameworkText18, View divider5,
      EmisTextView frameworkText19, EmisTextView frameworkText20,
      LinearLayout layout11,
      com.beltalia.emismobile.templates.customview.EmisTextView text4,
      com.beltalia.emismobile.templates.customview.EmisTextView text5,
      LinearLayout layout12,
      EmisTextView frameworkText21, EmisTextView frameworkText22,
      EmisTextView frameworkText23, EmisTextView frameworkText24,
      LinearLayout layout13, EmisTextView frameworkText25,
      LinearLayout layout14, EmisTextView frameworkText26,
      EmisTextView frameworkText27, LinearLayout layout15,
      EmisTextView frameworkText28, EmisTextView frameworkText29,
      LinearLayout layout16, EmisTextView frameworkText30,
      EmisTextView frameworkText31, LinearLayout layout17,
      EmisTextView frameworkText32, EmisTextView frameworkText33,
      EmisMobileTextInputEditText textInput4,
      EmisTextView frameworkText34, EmisTextView frameworkText35,
      EmisTextView frameworkText36, EmisTextView frameworkText37,
      EmisEditText frameworkEditText2, EmisTextView frameworkText38,
      EmisTextView frameworkText39, EmisTextView frameworkText40,
      DetailRowBinding customField2, EmisTextView frameworkText41,
      EmisTextView frameworkText42, EmisTextView frameworkText43,
      EmisTextView frameworkText44, EmisTextView frameworkText45,
      EmisTextView frameworkText46) {
    // Assignments follow parameter order and copy only references, so the fields point at the very
    // widgets and binding objects the caller passed; a null argument is stored as null, since
    // nothing here checks.
    this.layout1 = layout1;
    this.layout2 = layout2;
    this.editText1 = editText1;
    this.editText2 = editText2;
    this.layout3 = layout3;
    this.layout4 = layout4;
    this.editText3 = editText3;
    this.text1 = text1;
    this.editText4 = editText4;
    this.frameworkEditText1 = frameworkEditText1;
    this.frameworkText1 = frameworkText1;
    this.customField = customField;
    this.text2 = text2;
    this.text3 = text3;
    this.frameworkText2 = frameworkText2;
    this.layout5 = layout5;
    this.frameworkText3 = frameworkText3;
    this.divider1 = divider1;
    this.spinner = spinner;
    this.layout6 = layout6;
    this.frameworkText4 = frameworkText4;
    this.frameworkText5 = frameworkText5;
    this.frameworkText6 = frameworkText6;
    this.frameworkText7 = frameworkText7;
    this.frameworkText8 = frameworkText8;
    this.frameworkText9 = frameworkText9;
    this.textInput1 = textInput1;
    this.textInput2 = textInput2;
    this.frameworkText10 = frameworkText10;
    this.frameworkText11 = frameworkText11;
    this.layout7 = layout7;
    this.layout8 = layout8;
    this.divider2 = divider2;
    this.frameworkText12 = frameworkText12;
    this.frameworkText13 = frameworkText13;
    this.frameworkText14 = frameworkText14;
    this.layout9 = layout9;
    this.frameworkText15 = frameworkText15;
    this.textInput3 = textInput3;
    this.frameworkText16 = frameworkText16;
    this.frameworkText17 = frameworkText17;
    this.divider3 = divider3;
    this.layout10 = layout10;
    this.divider4 = divider4;
    this.frameworkText18 = frameworkText18;
    this.divider5 = divider5;
    this.frameworkText19 = frameworkText19;
    this.frameworkText20 = frameworkText20;
    this.layout11 = layout11;
    this.text4 = text4;
    this.text5 = text5;
    this.layout12 = layout12;
    this.frameworkText21 = frameworkText21;
    this.frameworkText22 = frameworkText22;
    this.frameworkText23 = frameworkText23;
    this.frameworkText24 = frameworkText24;
    this.layout13 = layout13;
    this.frameworkText25 = frameworkText25;
    this.layout14 = layout14;
    this.frameworkText26 = frameworkText26;
    this.frameworkText27 = frameworkText27;
    this.layout15 = layout15;
    this.frameworkText28 = frameworkText28;
    this.frameworkText29 = frameworkText29;
    this.layout16 = layout16;
    this.frameworkText30 = frameworkText30;
    this.frameworkText31 = frameworkText31;
    this.layout17 = layout17;
    this.frameworkText32 = frameworkText32;
    this.frameworkText33 = frameworkText33;
    this.textInput4 = textInput4;
    this.frameworkText34 = frameworkText34;
    this.frameworkText35 = frameworkText35;
    this.frameworkText36 = frameworkText36;
    this.frameworkText37 = frameworkText37;
    this.frameworkEditText2 = frameworkEditText2;
    this.frameworkText38 = frameworkText38;
    this.frameworkText39 = frameworkText39;
    this.frameworkText40 = frameworkText40;
    // customField2 is set like any view field: the holder keeps the binding object as given and
    // does not reach into it.
    this.customField2 = customField2;
    this.frameworkText41 = frameworkText41;
    this.frameworkText42 = frameworkText42;
    this.frameworkText43 = frameworkText43;
    this.frameworkText44 = frameworkText44;
    this.frameworkText45 = frameworkText45;
    this.frameworkText46 = frameworkText46;
  }
}
