package com.beltalia.emismobile.carerecord.binding;

import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatSpinner;

import com.beltalia.emismobile.framework.view.EmisEditText;
import com.beltalia.emismobile.framework.view.EmisRecyclerView;
import com.beltalia.emismobile.framework.view.EmisTextView;

/**
 * Holds direct references to the views of one form layout, so callers reach them as fields instead
 * of repeating lookups. Every field is final and set once in the constructor. A binding therefore
 * always points at the view tree it was built with, and a re-inflated layout needs a new binding.
 */
public final class FragmentBookAppointmentBinding {

    /**
     * rootLayout is the top of the bound tree. The other fields are expected to sit inside it, but
     * nothing here checks that.
     */
    @NonNull
    public final RelativeLayout rootLayout;

    @NonNull
    public final AppCompatSpinner spinnerOne;

    @NonNull
    public final EmisTextView titleText;

    @NonNull
    public final EmisTextView subtitleText;

    @NonNull
    public final AppCompatSpinner spinnerTwo;

    @NonNull
    public final AppCompatSpinner spinnerThree;

    @NonNull
    public final AppCompatSpinner spinnerFour;

    @NonNull
    public final AppCompatSpinner spinnerFive;

    @NonNull
    public final AppCompatSpinner spinnerSix;

    @NonNull
    public final EmisEditText notesEdit;

    @NonNull
    public final EmisTextView labelText;

    @NonNull
    public final LinearLayout containerOne;

    @NonNull
    public final LinearLayout containerTwo;

    @NonNull
    public final LinearLayout containerThree;

    @NonNull
    public final EmisEditText detailsEdit;

    @NonNull
    public final EmisTextView valueTextOne;

    @NonNull
    public final EmisTextView valueTextTwo;

    @NonNull
    public final EmisTextView valueTextThree;

    @NonNull
    public final LinearLayout containerFour;

    @NonNull
    public final LinearLayout containerFive;

    @NonNull
    public final EmisTextView valueTextFour;

    @NonNull
    public final LinearLayout containerSix;

    @NonNull
    public final LinearLayout containerSeven;

    @NonNull
    public final LinearLayout containerEight;

    @NonNull
    public final EmisTextView valueTextFive;

    @NonNull
    public final LinearLayout containerNine;

    @NonNull
    public final EmisTextView valueTextSix;

    @NonNull
    public final LinearLayout containerTen;

    @NonNull
    public final LinearLayout containerEleven;

    @NonNull
    public final LinearLayout containerTwelve;

    @NonNull
    public final LinearLayout containerThirteen;

    @NonNull
    public final LinearLayout containerFourteen;

    @NonNull
    public final LinearLayout containerFifteen;

    @NonNull
    public final AppCompatCheckBox checkBoxOne;

    @NonNull
    public final AppCompatCheckBox checkBoxTwo;

    @NonNull
    public final AppCompatCheckBox checkBoxThree;

    @NonNull
    public final AppCompatCheckBox checkBoxFour;

    @NonNull
    public final AppCompatCheckBox checkBoxFive;

    @NonNull
    public final AppCompatCheckBox checkBoxSix;

    @NonNull
    public final AppCompatCheckBox checkBoxSeven;

    @NonNull
    public final AppCompatCheckBox checkBoxEight;

    @NonNull
    public final AppCompatCheckBox checkBoxNine;

    /**
     * The recycler view is stored exactly as passed in. No adapter or layout manager is attached
     * here, so whoever builds the binding must set those up before the list can show anything.
     */
    @NonNull
    public final EmisRecyclerView recyclerView;

    @NonNull
    public final EmisTextView listTitle;

    @NonNull
    public final EmisTextView listSubtitle;

    @NonNull
    public final EmisEditText searchEdit;

    @NonNull
    public final EmisTextView listValue;

    @NonNull
    public final LinearLayout containerSixteen;

    @NonNull
    public final EmisTextView dateText;

    @NonNull
    public final EmisTextView timeText;

    @NonNull
    public final EmisTextView durationText;

    @NonNull
    public final EmisEditText commentEdit;

    @NonNull
    public final LinearLayout containerSeventeen;

    @NonNull
    public final LinearLayout containerEighteen;

    @NonNull
    public final LinearLayout containerNineteen;

    /**
     * optionCheckBox is a separate field from the nine numbered check boxes above. Code that loops
     * over "all check boxes" must include it by name.
     */
    @NonNull
    public final AppCompatCheckBox optionCheckBox;

    @NonNull
    public final EmisTextView footerText;

    @NonNull
    public final EmisTextView footerValue;

    @NonNull
    public final LinearLayout footerContainer;

    /**
     * Arguments are positional, and many share a type: six spinners, four EmisEditTexts, nineteen
     * numbered LinearLayouts plus footerContainer, and many EmisTextViews. Swapping two arguments
     * of the same type still compiles and silently binds the wrong view. When a view is added or
     * removed, keep the parameter list in the same order as the fields.
     */
    public FragmentBookAppointmentBinding(@NonNull RelativeLayout rootLayout,
                                  @NonNull AppCompatSpinner spinnerOne,
                                  @NonNull EmisTextView titleText,
                                  @NonNull EmisTextView subtitleText,
                                  @NonNull AppCompatSpinner spinnerTwo,
                                  @NonNull AppCompatSpinner spinnerThree,
                                  @NonNull AppCompatSpinner spinnerFour,
                                  @NonNull AppCompatSpinner spinnerFive,
                                  @NonNull AppCompatSpinner spinnerSix,
                                  @NonNull EmisEditText notesEdit,
                                  @NonNull EmisTextView labelText,
                                  @NonNull LinearLayout containerOne,
                                  @NonNull LinearLayout containerTwo,
                                  @NonNull LinearLayout containerThree,
                                  @NonNull EmisEditText detailsEdit,
                                  @NonNull EmisTextView valueTextOne,
                                  @NonNull EmisTextView valueTextTwo,
                                  @NonNull EmisTextView valueTextThree,
                                  @NonNull LinearLayout containerFour,
                                  @NonNull LinearLayout containerFive,
                                  @NonNull EmisTextView valueTextFour,
                                  @NonNull LinearLayout containerSix,
                                  @NonNull LinearLayout containerSeven,
                                  @NonNull LinearLayout containerEight,
                                  @NonNull EmisTextView valueTextFive,
                                  @NonNull LinearLayout containerNine,
                                  @NonNull EmisTextView valueTextSix,
                                  @NonNull LinearLayout containerTen,
                                  @NonNull LinearLayout containerEleven,
                                  @NonNull LinearLayout containerTwelve,
                                  @NonNull LinearLayout containerThirteen,
                                  @NonNull LinearLayout containerFourteen,
                                  @NonNull LinearLayout containerFifteen,
                                  @NonNull AppCompatCheckBox checkBoxOne,
                                  @NonNull AppCompatCheckBox checkBoxTwo,
                                  @NonNull AppCompatCheckBox checkBoxThree,
                                  @NonNull AppCompatCheckBox checkBoxFour,
                                  @NonNull AppCompatCheckBox checkBoxFive,
                                  @NonNull AppCompatCheckBox checkBoxSix,
                                  @NonNull AppCompatCheckBox checkBoxSeven,
                                  @NonNull AppCompatCheckBox checkBoxEight,
                                  @NonNull AppCompatCheckBox checkBoxNine,
                                  @NonNull EmisRecyclerView recyclerView,
                                  @NonNull EmisTextView listTitle,
                                  @NonNull EmisTextView listSubtitle,
                                  @NonNull EmisEditText searchEdit,
                                  @NonNull EmisTextView listValue,
                                  @NonNull LinearLayout containerSixteen,
                                  @NonNull EmisTextView dateText,
                                  @NonNull EmisTextView timeText,
                                  @NonNull EmisTextView durationText,
                                  @NonNull EmisEditText commentEdit,
                                  @NonNull LinearLayout containerSeventeen,
                                  @NonNull LinearLayout containerEighteen,
                                  @NonNull LinearLayout containerNineteen,
                                  @NonNull AppCompatCheckBox optionCheckBox,
                                  @NonNull EmisTextView footerText,
                                  @NonNull EmisTextView footerValue,
                                  @NonNull LinearLayout footerContainer) {
        // @NonNull is only an annotation; nothing here rejects null at runtime. A null argument is
        // stored as is and fails only when that field is first used.
        this.rootLayout = rootLayout;
        this.spinnerOne = spinnerOne;
        this.titleText = titleText;
        this.subtitleText = subtitleText;
        this.spinnerTwo = spinnerTwo;
        this.spinnerThree = spinnerThree;
        this.spinnerFour = spinnerFour;
        this.spinnerFive = spinnerFive;
        this.spinnerSix = spinnerSix;
        this.notesEdit = notesEdit;
        this.labelText = labelText;
        this.containerOne = containerOne;
        this.containerTwo = containerTwo;
        this.containerThree = containerThree;
        this.detailsEdit = detailsEdit;
        this.valueTextOne = valueTextOne;
        this.valueTextTwo = valueTextTwo;
        this.valueTextThree = valueTextThree;
        this.containerFour = containerFour;
        this.containerFive = containerFive;
        this.valueTextFour = valueTextFour;
        this.containerSix = containerSix;
        this.containerSeven = containerSeven;
        this.containerEight = containerEight;
        this.valueTextFive = valueTextFive;
        this.containerNine = containerNine;
        this.valueTextSix = valueTextSix;
        this.containerTen = containerTen;
        this.containerEleven = containerEleven;
        this.containerTwelve = containerTwelve;
        this.containerThirteen = containerThirteen;
        this.containerFourteen = containerFourteen;
        this.containerFifteen = containerFifteen;
        this.checkBoxOne = checkBoxOne;
        this.checkBoxTwo = checkBoxTwo;
        this.checkBoxThree = checkBoxThree;
        this.checkBoxFour = checkBoxFour;
        this.checkBoxFive = checkBoxFive;
        this.checkBoxSix = checkBoxSix;
        this.checkBoxSeven = checkBoxSeven;
        this.checkBoxEight = checkBoxEight;
        this.checkBoxNine = checkBoxNine;
        this.recyclerView = recyclerView;
        this.listTitle = listTitle;
        this.listSubtitle = listSubtitle;
        this.searchEdit = searchEdit;
        this.listValue = listValue;
        this.containerSixteen = containerSixteen;
        this.dateText = dateText;
        this.timeText = timeText;
        this.durationText = durationText;
        this.commentEdit = commentEdit;
        this.containerSeventeen = containerSeventeen;
        this.containerEighteen = containerEighteen;
        this.containerNineteen = containerNineteen;
        this.optionCheckBox = optionCheckBox;
        this.footerText = footerText;
        this.footerValue = footerValue;
        this.footerContainer = footerContainer;
    }
}
