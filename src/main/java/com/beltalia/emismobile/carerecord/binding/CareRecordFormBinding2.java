/*
 * Holds references to the widgets of a record form rooted at a ScrollView. It mixes platform
 * widgets (EditText, TextView, RadioButton, RadioGroup), AppCompat spinners, the Material
 * TextInputEditText and several Emis-specific text views, edit texts and input layouts. Callers
 * read and update the form through these public final fields. The constructor is the only
 * behaviour: it stores each argument in the field of the same name, and nothing can replace a
 * reference afterwards.
 */
package com.beltalia.emismobile.carerecord.binding;

import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatSpinner;

import com.beltalia.emismobile.framework.components.EmisMobileTextInputEditText;
import com.beltalia.emismobile.framework.view.EmisEditText;
import com.beltalia.emismobile.framework.view.EmisTextInputLayout;
import com.beltalia.emismobile.framework.view.EmisTextView;
import com.google.android.material.textfield.TextInputEditText;

public final class CareRecordFormBinding2 {
    /**
     * A ScrollView takes at most one direct child, so the scrolling part of the form must be
     * gathered under a single container.
     */
    @NonNull
    public final ScrollView scrollRoot;

    @NonNull
    public final EmisEditText noteEditText;

    @NonNull
    public final LinearLayout detailsContainer;

    /**
     * plainEditText is the platform EditText, while noteEditText, dateEditText and timeEditText
     * are EmisEditText. The two kinds are distinct types for constructor arguments.
     */
    @NonNull
    public final EditText plainEditText;

    @NonNull
    public final LinearLayout headerContainer;

    @NonNull
    public final EmisTextView titleText;

    @NonNull
    public final EmisTextView subtitleText;

    /**
     * optionGroup is the only RadioGroup here. Single selection holds only for radio buttons that
     * are its children, which this class does not establish, and getCheckedRadioButtonId returns
     * -1 when nothing is checked.
     */
    @NonNull
    public final RadioGroup optionGroup;

    /**
     * optionYes, optionNo and optionOther are platform RadioButtons but are not adjacent in the
     * parameter list; labelText and typeSpinner sit between them.
     */
    @NonNull
    public final RadioButton optionYes;

    @NonNull
    public final EmisTextView labelText;

    /**
     * typeSpinner, unitSpinner, categorySpinner, statusSpinner and prioritySpinner are all
     * AppCompatSpinner. unitSpinner, categorySpinner and statusSpinner are consecutive parameters,
     * so swapping their arguments compiles unnoticed.
     */
    @NonNull
    public final AppCompatSpinner typeSpinner;

    @NonNull
    public final RadioButton optionNo;

    @NonNull
    public final RadioButton optionOther;

    /**
     * notesInput and durationInput are EmisMobileTextInputEditText, a separate type from both the
     * platform EditText and the Material TextInputEditText used for commentInput.
     */
    @NonNull
    public final EmisMobileTextInputEditText notesInput;

    @NonNull
    public final EmisEditText dateEditText;

    @NonNull
    public final EmisTextView dateLabel;

    @NonNull
    public final EmisEditText timeEditText;

    @NonNull
    public final EmisMobileTextInputEditText durationInput;

    @NonNull
    public final EmisTextView durationLabel;

    @NonNull
    public final AppCompatSpinner unitSpinner;

    @NonNull
    public final AppCompatSpinner categorySpinner;

    @NonNull
    public final AppCompatSpinner statusSpinner;

    @NonNull
    public final EmisTextView statusLabel;

    /**
     * commentInput is the Material TextInputEditText rather than an Emis input, so only the
     * Material and platform APIs apply to it.
     */
    @NonNull
    public final TextInputEditText commentInput;

    @NonNull
    public final EmisTextView commentLabel;

    @NonNull
    public final EmisTextView recordedLabel;

    @NonNull
    public final AppCompatSpinner prioritySpinner;

    @NonNull
    public final EmisTextView priorityLabel;

    @NonNull
    public final EmisTextView reasonLabel;

    @NonNull
    public final LinearLayout reasonContainer;

    @NonNull
    public final LinearLayout extraContainer;

    @NonNull
    public final EmisTextView extraLabel;

    /**
     * errorText is a plain platform TextView, not an EmisTextView, so it is the one label here
     * limited to the platform API.
     */
    @NonNull
    public final TextView errorText;

    @NonNull
    public final LinearLayout footerContainer;

    @NonNull
    public final EmisTextInputLayout inputLayout;

    /**
     * The letter-suffixed row fields (J to Y) are mostly LinearLayouts and EmisTextViews declared
     * next to each other. Their positions in the constructor must be matched exactly, because
     * same-typed neighbours do not fail to compile when swapped.
     */
    @NonNull
    public final LinearLayout rowContainerJ;

    @NonNull
    public final LinearLayout rowContainerK;

    @NonNull
    public final EmisTextView rowLabelL;

    @NonNull
    public final LinearLayout rowContainerM;

    @NonNull
    public final LinearLayout rowContainerN;

    @NonNull
    public final EmisTextInputLayout inputLayoutO;

    @NonNull
    public final LinearLayout rowContainerP;

    @NonNull
    public final LinearLayout rowContainerQ;

    @NonNull
    public final EmisTextView rowLabelR;

    @NonNull
    public final EmisTextView rowLabelS;

    @NonNull
    public final EmisTextView rowLabelT;

    @NonNull
    public final EmisTextView rowLabelU;

    @NonNull
    public final LinearLayout rowContainerV;

    @NonNull
    public final LinearLayout rowContainerW;

    @NonNull
    public final LinearLayout rowContainerX;

    @NonNull
    public final EmisTextView rowLabelY;

    public CareRecordFormBinding2(
            @NonNull ScrollView scrollRoot,
            @NonNull EmisEditText noteEditText,
            @NonNull LinearLayout detailsContainer,
            @NonNull EditText plainEditText,
            @NonNull LinearLayout headerContainer,
            @NonNull EmisTextView titleText,
            @NonNull EmisTextView subtitleText,
            @NonNull RadioGroup optionGroup,
            @NonNull RadioButton optionYes,
            @NonNull EmisTextView labelText,
            @NonNull AppCompatSpinner typeSpinner,
            @NonNull RadioButton optionNo,
            @NonNull RadioButton optionOther,
            @NonNull EmisMobileTextInputEditText notesInput,
            @NonNull EmisEditText dateEditText,
            @NonNull EmisTextView dateLabel,
            @NonNull EmisEditText timeEditText,
            @NonNull EmisMobileTextInputEditText durationInput,
            @NonNull EmisTextView durationLabel,
            @NonNull AppCompatSpinner unitSpinner,
            @NonNull AppCompatSpinner categorySpinner,
            @NonNull AppCompatSpinner statusSpinner,
            @NonNull EmisTextView statusLabel,
            @NonNull TextInputEditText commentInput,
            @NonNull EmisTextView commentLabel,
            @NonNull EmisTextView recordedLabel,
            @NonNull AppCompatSpinner prioritySpinner,
            @NonNull EmisTextView priorityLabel,
            @NonNull EmisTextView reasonLabel,
            @NonNull LinearLayout reasonContainer,
            @NonNull LinearLayout extraContainer,
            @NonNull EmisTextView extraLabel,
            @NonNull TextView errorText,
            @NonNull LinearLayout footerContainer,
            @NonNull EmisTextInputLayout inputLayout,
            @NonNull LinearLayout rowContainerJ,
            @NonNull LinearLayout rowContainerK,
            @NonNull EmisTextView rowLabelL,
            @NonNull LinearLayout rowContainerM,
            @NonNull LinearLayout rowContainerN,
            @NonNull EmisTextInputLayout inputLayoutO,
            @NonNull LinearLayout rowContainerP,
            @NonNull LinearLayout rowContainerQ,
            @NonNull EmisTextView rowLabelR,
            @NonNull EmisTextView rowLabelS,
            @NonNull EmisTextView rowLabelT,
            @NonNull EmisTextView rowLabelU,
            @NonNull LinearLayout rowContainerV,
            @NonNull LinearLayout rowContainerW,
            @NonNull LinearLayout rowContainerX,
            @NonNull EmisTextView rowLabelY
    ) {
        // Reference assignments only; no widget is configured. Every final field must be assigned
        // once here or the class does not compile.
        this.scrollRoot = scrollRoot;
        this.noteEditText = noteEditText;
        this.detailsContainer = detailsContainer;
        this.plainEditText = plainEditText;
        this.headerContainer = headerContainer;
        this.titleText = titleText;
        this.subtitleText = subtitleText;
        this.optionGroup = optionGroup;
        this.optionYes = optionYes;
        this.labelText = labelText;
        this.typeSpinner = typeSpinner;
        this.optionNo = optionNo;
        this.optionOther = optionOther;
        this.notesInput = notesInput;
        this.dateEditText = dateEditText;
        this.dateLabel = dateLabel;
        this.timeEditText = timeEditText;
        this.durationInput = durationInput;
        this.durationLabel = durationLabel;
        this.unitSpinner = unitSpinner;
        this.categorySpinner = categorySpinner;
        this.statusSpinner = statusSpinner;
        this.statusLabel = statusLabel;
        this.commentInput = commentInput;
        this.commentLabel = commentLabel;
        this.recordedLabel = recordedLabel;
        this.prioritySpinner = prioritySpinner;
        this.priorityLabel = priorityLabel;
        this.reasonLabel = reasonLabel;
        this.reasonContainer = reasonContainer;
        this.extraContainer = extraContainer;
        this.extraLabel = extraLabel;
        this.errorText = errorText;
        this.footerContainer = footerContainer;
        this.inputLayout = inputLayout;
        this.rowContainerJ = rowContainerJ;
        this.rowContainerK = rowContainerK;
        this.rowLabelL = rowLabelL;
        this.rowContainerM = rowContainerM;
        this.rowContainerN = rowContainerN;
        this.inputLayoutO = inputLayoutO;
        this.rowContainerP = rowContainerP;
        this.rowContainerQ = rowContainerQ;
        this.rowLabelR = rowLabelR;
        this.rowLabelS = rowLabelS;
        this.rowLabelT = rowLabelT;
        this.rowLabelU = rowLabelU;
        this.rowContainerV = rowContainerV;
        this.rowContainerW = rowContainerW;
        this.rowContainerX = rowContainerX;
        this.rowLabelY = rowLabelY;
    }

}
