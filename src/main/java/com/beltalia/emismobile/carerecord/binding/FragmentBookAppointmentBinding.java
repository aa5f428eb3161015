/*
 * Bundles the views of one screen into one object that the screen's code can pass around:
 * spinners, date and time edits, day and gender check boxes, a result list and a selection bar.
 * The class does no lookup of its own. The caller finds each view and passes it to the public
 * constructor, which copies each argument into the field of the same name. There are no methods,
 * so every showing, hiding, filling and reading of these views happens in the code that holds the
 * binding. Each field is a strong reference, so a binding kept after its screen is gone keeps the
 * whole form's views in memory.
 */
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

    /**
     * No spinner gets an adapter, a selection or a listener here. Each spinner shows what the
     * passed view already holds until the caller sets it up.
     */
    @NonNull
    public final AppCompatSpinner locationSpinner;

    /**
     * bookButton and searchButton are EmisTextView fields rather than buttons, and this class sets
     * no click listener on them. Whatever they trigger is wired up by the holder of the binding.
     */
    @NonNull
    public final EmisTextView bookButton;

    @NonNull
    public final EmisTextView searchButton;

    @NonNull
    public final AppCompatSpinner categorySpinner;

    /**
     * holderFilterSpinner and holderSpinner are independent fields, each with its own layout
     * field. Nothing here links a choice in one to the items of the other.
     */
    @NonNull
    public final AppCompatSpinner holderFilterSpinner;

    @NonNull
    public final AppCompatSpinner holderSpinner;

    @NonNull
    public final AppCompatSpinner slotTypeSpinner;

    @NonNull
    public final AppCompatSpinner timeBandSpinner;

    /**
     * The start and end time edits are separate fields, and nothing here compares their values. A
     * range entered as 14:00 to 09:00 is not rejected by the binding.
     */
    @NonNull
    public final EmisEditText startTimeEdit;

    @NonNull
    public final EmisTextView timeLabel;

    /**
     * timeSection, sessionTimeLayout and timeRangeLayout are separate references. Hiding one
     * changes the others only if the layout nests them, and this class records no such link.
     */
    @NonNull
    public final LinearLayout timeSection;

    @NonNull
    public final LinearLayout sessionTimeLayout;

    @NonNull
    public final LinearLayout timeRangeLayout;

    @NonNull
    public final EmisEditText endTimeEdit;

    @NonNull
    public final EmisTextView endTimeLabel;

    /**
     * maxResultsText, noResultsText and resultCountText only hold text. Counts and messages are
     * written into them by the caller, not derived here.
     */
    @NonNull
    public final EmisTextView maxResultsText;

    @NonNull
    public final EmisTextView noResultsText;

    /**
     * resultsLayout and listLayout are stored apart from recyclerView. Hiding either layout hides
     * the list only if the list sits inside it in the view tree.
     */
    @NonNull
    public final LinearLayout resultsLayout;

    @NonNull
    public final LinearLayout listLayout;

    @NonNull
    public final EmisTextView resultCountText;

    @NonNull
    public final LinearLayout searchFormLayout;

    @NonNull
    public final LinearLayout dateRangeLayout;

    @NonNull
    public final LinearLayout slotTypeLayout;

    @NonNull
    public final EmisTextView requiredLabel;

    @NonNull
    public final LinearLayout sessionHolderLayout;

    @NonNull
    public final EmisTextView daysLabel;

    @NonNull
    public final LinearLayout daysLayout;

    /**
     * The row layouts and the labels and inputs near them are independent references. The binding
     * records no parent-child link, so it cannot tell which input belongs to which row.
     */
    @NonNull
    public final LinearLayout locationLayout;

    @NonNull
    public final LinearLayout categoryLayout;

    @NonNull
    public final LinearLayout holderFilterLayout;

    @NonNull
    public final LinearLayout genderLayout;

    @NonNull
    public final LinearLayout timeBandLayout;

    /**
     * The check boxes are listed, passed and assigned in name order. This mixes the two gender
     * boxes in among the days and puts the days as Friday, Monday, Saturday, Sunday, Thursday,
     * Tuesday, Wednesday. Code that needs weekday order must pick each box by name.
     */
    @NonNull
    public final AppCompatCheckBox femaleCheckBox;

    @NonNull
    public final AppCompatCheckBox fridayCheckBox;

    @NonNull
    public final AppCompatCheckBox maleCheckBox;

    @NonNull
    public final AppCompatCheckBox mondayCheckBox;

    @NonNull
    public final AppCompatCheckBox saturdayCheckBox;

    @NonNull
    public final AppCompatCheckBox sundayCheckBox;

    @NonNull
    public final AppCompatCheckBox thursdayCheckBox;

    @NonNull
    public final AppCompatCheckBox tuesdayCheckBox;

    @NonNull
    public final AppCompatCheckBox wednesdayCheckBox;

    /**
     * The recycler view is stored exactly as passed in. No adapter or layout manager is attached
     * here, so whoever builds the binding must set those up before the list can show anything.
     */
    @NonNull
    public final EmisRecyclerView recyclerView;

    /**
     * The dates follow the same pattern as the times: a label, an edit and a layout for each side.
     * dateWarningText is a separate text view. The binding neither validates the dates nor shows
     * the warning.
     */
    @NonNull
    public final EmisTextView startDateLabel;

    @NonNull
    public final EmisTextView endDateLabel;

    @NonNull
    public final EmisEditText startDateEdit;

    @NonNull
    public final EmisTextView dateWarningText;

    @NonNull
    public final LinearLayout startDateLayout;

    @NonNull
    public final EmisTextView genderLabel;

    @NonNull
    public final EmisTextView locationLabel;

    @NonNull
    public final EmisTextView timeBandLabel;

    @NonNull
    public final EmisEditText endDateEdit;

    @NonNull
    public final LinearLayout multiSlotLayout;

    /**
     * selectedBar and selectedCountText are separate fields. The count shown is whatever the
     * caller last wrote into selectedCountText, and nothing here keeps it in step with checked
     * items.
     */
    @NonNull
    public final LinearLayout selectedBar;

    @NonNull
    public final LinearLayout endDateLayout;

    /**
     * multiSlotCheckBox is a separate field from the nine day and gender check boxes above. Code that loops
     * over "all check boxes" must include it by name.
     */
    @NonNull
    public final AppCompatCheckBox multiSlotCheckBox;

    /**
     * noFilterWarning, dateWarningText and noResultsText keep whatever visibility they had when
     * passed in. This class never changes it.
     */
    @NonNull
    public final EmisTextView noFilterWarning;

    @NonNull
    public final EmisTextView selectedCountText;

    @NonNull
    public final LinearLayout holderLayout;

    /**
     * Arguments are positional, and many share a type: six spinners, four EmisEditTexts, twenty
     * LinearLayouts, and many EmisTextViews. Swapping two arguments
     * of the same type still compiles and silently binds the wrong view. When a view is added or
     * removed, keep the parameter list in the same order as the fields.
     */
    public FragmentBookAppointmentBinding(@NonNull RelativeLayout rootLayout,
                                  @NonNull AppCompatSpinner locationSpinner,
                                  @NonNull EmisTextView bookButton,
                                  @NonNull EmisTextView searchButton,
                                  @NonNull AppCompatSpinner categorySpinner,
                                  @NonNull AppCompatSpinner holderFilterSpinner,
                                  @NonNull AppCompatSpinner holderSpinner,
                                  @NonNull AppCompatSpinner slotTypeSpinner,
                                  @NonNull AppCompatSpinner timeBandSpinner,
                                  @NonNull EmisEditText startTimeEdit,
                                  @NonNull EmisTextView timeLabel,
                                  @NonNull LinearLayout timeSection,
                                  @NonNull LinearLayout sessionTimeLayout,
                                  @NonNull LinearLayout timeRangeLayout,
                                  @NonNull EmisEditText endTimeEdit,
                                  @NonNull EmisTextView endTimeLabel,
                                  @NonNull EmisTextView maxResultsText,
                                  @NonNull EmisTextView noResultsText,
                                  @NonNull LinearLayout resultsLayout,
                                  @NonNull LinearLayout listLayout,
                                  @NonNull EmisTextView resultCountText,
                                  @NonNull LinearLayout searchFormLayout,
                                  @NonNull LinearLayout dateRangeLayout,
                                  @NonNull LinearLayout slotTypeLayout,
                                  @NonNull EmisTextView requiredLabel,
                                  @NonNull LinearLayout sessionHolderLayout,
                                  @NonNull EmisTextView daysLabel,
                                  @NonNull LinearLayout daysLayout,
                                  @NonNull LinearLayout locationLayout,
                                  @NonNull LinearLayout categoryLayout,
                                  @NonNull LinearLayout holderFilterLayout,
                                  @NonNull LinearLayout genderLayout,
                                  @NonNull LinearLayout timeBandLayout,
                                  @NonNull AppCompatCheckBox femaleCheckBox,
                                  @NonNull AppCompatCheckBox fridayCheckBox,
                                  @NonNull AppCompatCheckBox maleCheckBox,
                                  @NonNull AppCompatCheckBox mondayCheckBox,
                                  @NonNull AppCompatCheckBox saturdayCheckBox,
                                  @NonNull AppCompatCheckBox sundayCheckBox,
                                  @NonNull AppCompatCheckBox thursdayCheckBox,
                                  @NonNull AppCompatCheckBox tuesdayCheckBox,
                                  @NonNull AppCompatCheckBox wednesdayCheckBox,
                                  @NonNull EmisRecyclerView recyclerView,
                                  @NonNull EmisTextView startDateLabel,
                                  @NonNull EmisTextView endDateLabel,
                                  @NonNull EmisEditText startDateEdit,
                                  @NonNull EmisTextView dateWarningText,
                                  @NonNull LinearLayout startDateLayout,
                                  @NonNull EmisTextView genderLabel,
                                  @NonNull EmisTextView locationLabel,
                                  @NonNull EmisTextView timeBandLabel,
                                  @NonNull EmisEditText endDateEdit,
                                  @NonNull LinearLayout multiSlotLayout,
                                  @NonNull LinearLayout selectedBar,
                                  @NonNull LinearLayout endDateLayout,
                                  @NonNull AppCompatCheckBox multiSlotCheckBox,
                                  @NonNull EmisTextView noFilterWarning,
                                  @NonNull EmisTextView selectedCountText,
                                  @NonNull LinearLayout holderLayout) {
        // @NonNull is only an annotation; nothing here rejects null at runtime. A null argument is
        // stored as is and fails only when that field is first used.
        this.rootLayout = rootLayout;
        // Each assignment copies a reference only. The same view passed for two parameters is
        // accepted, and both fields then point at it, so a change made through one field shows
        // through the other.
        this.locationSpinner = locationSpinner;
        this.bookButton = bookButton;
        this.searchButton = searchButton;
        this.categorySpinner = categorySpinner;
        this.holderFilterSpinner = holderFilterSpinner;
        this.holderSpinner = holderSpinner;
        this.slotTypeSpinner = slotTypeSpinner;
        this.timeBandSpinner = timeBandSpinner;
        this.startTimeEdit = startTimeEdit;
        this.timeLabel = timeLabel;
        this.timeSection = timeSection;
        this.sessionTimeLayout = sessionTimeLayout;
        this.timeRangeLayout = timeRangeLayout;
        this.endTimeEdit = endTimeEdit;
        this.endTimeLabel = endTimeLabel;
        this.maxResultsText = maxResultsText;
        this.noResultsText = noResultsText;
        this.resultsLayout = resultsLayout;
        this.listLayout = listLayout;
        this.resultCountText = resultCountText;
        this.searchFormLayout = searchFormLayout;
        this.dateRangeLayout = dateRangeLayout;
        this.slotTypeLayout = slotTypeLayout;
        this.requiredLabel = requiredLabel;
        this.sessionHolderLayout = sessionHolderLayout;
        this.daysLabel = daysLabel;
        this.daysLayout = daysLayout;
        this.locationLayout = locationLayout;
        this.categoryLayout = categoryLayout;
        this.holderFilterLayout = holderFilterLayout;
        this.genderLayout = genderLayout;
        this.timeBandLayout = timeBandLayout;
        this.femaleCheckBox = femaleCheckBox;
        this.fridayCheckBox = fridayCheckBox;
        this.maleCheckBox = maleCheckBox;
        this.mondayCheckBox = mondayCheckBox;
        this.saturdayCheckBox = saturdayCheckBox;
        this.sundayCheckBox = sundayCheckBox;
        this.thursdayCheckBox = thursdayCheckBox;
        this.tuesdayCheckBox = tuesdayCheckBox;
        this.wednesdayCheckBox = wednesdayCheckBox;
        this.recyclerView = recyclerView;
        this.startDateLabel = startDateLabel;
        this.endDateLabel = endDateLabel;
        this.startDateEdit = startDateEdit;
        this.dateWarningText = dateWarningText;
        this.startDateLayout = startDateLayout;
        this.genderLabel = genderLabel;
        this.locationLabel = locationLabel;
        this.timeBandLabel = timeBandLabel;
        this.endDateEdit = endDateEdit;
        this.multiSlotLayout = multiSlotLayout;
        this.selectedBar = selectedBar;
        this.endDateLayout = endDateLayout;
        this.multiSlotCheckBox = multiSlotCheckBox;
        this.noFilterWarning = noFilterWarning;
        this.selectedCountText = selectedCountText;
        this.holderLayout = holderLayout;
    }
}
