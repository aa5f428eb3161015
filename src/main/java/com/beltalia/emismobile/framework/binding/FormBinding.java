/*
 * Holds direct references to the views of one form so callers can read and update them without
 * searching the view tree again. The form is a root LinearLayout with an icon and a title,
 * followed by eleven numbered rows, each with its own LinearLayout plus some mix of label, value,
 * hint, icon or check box views. Every field is public and final and is set once by the
 * constructor, so the set of views never changes after construction; only the views' own state
 * does. Nothing here inflates a layout or looks up an id, so all views must already exist when the
 * holder is built.
 */
package com.beltalia.emismobile.framework.binding;

import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.beltalia.emismobile.framework.view.EmisImageView;
import com.beltalia.emismobile.framework.view.EmisTextView;

public final class FormBinding {
    public final LinearLayout rootLayout;
    public final EmisImageView iconView;
    public final EmisTextView titleView;
    /**
     * Each row follows one naming pattern: rowNLayout first, then that row's other views. Row 1
     * adds a hint, row 3 adds an icon, row 8 has only a label and row 9 has only an icon.
     */
    public final LinearLayout row1Layout;
    public final EmisTextView row1Label;
    public final EmisTextView row1Value;
    public final EmisTextView row1Hint;
    public final LinearLayout row2Layout;
    public final EmisTextView row2Label;
    public final EmisTextView row2Value;
    public final LinearLayout row3Layout;
    public final EmisTextView row3Label;
    public final EmisTextView row3Value;
    public final EmisImageView row3Icon;
    public final LinearLayout row4Layout;
    public final EmisTextView row4Label;
    public final EmisTextView row4Value;
    public final LinearLayout row5Layout;
    public final EmisTextView row5Label;
    public final EmisTextView row5Value;
    public final LinearLayout row6Layout;
    public final EmisTextView row6Label;
    public final EmisTextView row6Value;
    public final LinearLayout row7Layout;
    public final EmisTextView row7Label;
    public final EmisTextView row7Value;
    /**
     * checkBox is the only AppCompatCheckBox in this holder. It is declared between the row 7 and
     * row 8 fields.
     */
    public final AppCompatCheckBox checkBox;
    public final LinearLayout row8Layout;
    public final EmisTextView row8Label;
    public final LinearLayout row9Layout;
    public final EmisImageView row9Icon;
    public final LinearLayout row10Layout;
    public final EmisTextView row10Label;
    public final EmisTextView row10Value;
    public final LinearLayout row11Layout;
    public final EmisTextView row11Label;
    public final EmisTextView row11Value;


    /**
     * Assigns each of the 37 arguments to the field with the same name, in declaration order, with
     * no copy, lookup or null check. A null argument leaves that field null, and the problem only
     * shows up when a caller uses the field.
     */
    public FormBinding(LinearLayout rootLayout, EmisImageView iconView, EmisTextView titleView, LinearLayout row1Layout, EmisTextView row1Label, EmisTextView row1Value, EmisTextView row1Hint, LinearLayout row2Layout, EmisTextView row2Label, EmisTextView row2Value, LinearLayout row3Layout, EmisTextView row3Label, EmisTextView row3Value, EmisImageView row3Icon, LinearLayout row4Layout, EmisTextView row4Label, EmisTextView row4Value, LinearLayout row5Layout, EmisTextView row5Label, EmisTextView row5Value, LinearLayout row6Layout, EmisTextView row6Label, EmisTextView row6Value, LinearLayout row7Layout, EmisTextView row7Label, EmisTextView row7Value, AppCompatCheckBox checkBox, LinearLayout row8Layout, EmisTextView row8Label, LinearLayout row9Layout, EmisImageView row9Icon, LinearLayout row10Layout, EmisTextView row10Label, EmisTextView row10Value, LinearLayout row11Layout, EmisTextView row11Label, EmisTextView row11Value) {
        this.rootLayout = rootLayout;
        this.iconView = iconView;
        this.titleView = titleView;
        this.row1Layout = row1Layout;
        this.row1Label = row1Label;
        this.row1Value = row1Value;
        this.row1Hint = row1Hint;
        this.row2Layout = row2Layout;
        this.row2Label = row2Label;
        this.row2Value = row2Value;
        this.row3Layout = row3Layout;
        this.row3Label = row3Label;
        this.row3Value = row3Value;
        this.row3Icon = row3Icon;
        this.row4Layout = row4Layout;
        this.row4Label = row4Label;
        this.row4Value = row4Value;
        this.row5Layout = row5Layout;
        this.row5Label = row5Label;
        this.row5Value = row5Value;
        this.row6Layout = row6Layout;
        this.row6Label = row6Label;
        this.row6Value = row6Value;
        this.row7Layout = row7Layout;
        this.row7Label = row7Label;
        this.row7Value = row7Value;
        this.checkBox = checkBox;
        this.row8Layout = row8Layout;
        this.row8Label = row8Label;
        this.row9Layout = row9Layout;
        this.row9Icon = row9Icon;
        this.row10Layout = row10Layout;
        this.row10Label = row10Label;
        this.row10Value = row10Value;
        this.row11Layout = row11Layout;
        this.row11Label = row11Label;
        this.row11Value = row11Value;
    }
}
