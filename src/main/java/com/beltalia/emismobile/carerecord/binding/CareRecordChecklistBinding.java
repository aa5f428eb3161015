/*
 * Holds direct references to the widgets of a checklist-style form: a ScrollView root, text views,
 * text inputs and their layouts, spinners, radio buttons, check boxes and plain LinearLayout
 * containers. Callers read and write widget state through these named fields instead of looking
 * views up one at a time. The only logic is the constructor, which stores each argument in the
 * matching public final field, so the object is fully populated once built and no field can be
 * pointed at another view afterwards. The widgets themselves remain mutable and are still owned by
 * whatever view tree they sit in.
 */
package com.beltalia.emismobile.carerecord.binding;

import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.AppCompatSpinner;

import com.beltalia.emismobile.framework.view.EmisEditText;
import com.beltalia.emismobile.framework.view.EmisTextInputEditText;
import com.beltalia.emismobile.framework.view.EmisTextInputLayout;
import com.beltalia.emismobile.framework.view.EmisTextView;

/**
 * A final class, so it cannot be subclassed, and every field is public and final. The class adds
 * no listeners and holds no state beyond the references themselves. Because any View keeps a
 * reference to its Context, keeping an instance alive also keeps those widgets and their Context
 * reachable, so callers should drop it when the widgets are discarded.
 */
public final class CareRecordChecklistBinding {
    /**
     * The root is a ScrollView. Android allows a ScrollView only one direct child, so any widgets
     * beneath it must share a single container for scrolling to work.
     */
    @NonNull
    public final ScrollView scrollRoot;

    @NonNull
    public final EmisTextView titleText;

    @NonNull
    public final EmisTextInputEditText firstInput;

    /**
     * firstSpinner through fifthSpinner are five consecutive AppCompatSpinner parameters in the
     * constructor. Passing them in the wrong order still compiles, and each field then silently
     * refers to another spinner, so argument order must follow the parameter list exactly.
     */
    @NonNull
    public final AppCompatSpinner firstSpinner;

    @NonNull
    public final AppCompatSpinner secondSpinner;

    @NonNull
    public final AppCompatSpinner thirdSpinner;

    @NonNull
    public final AppCompatSpinner fourthSpinner;

    @NonNull
    public final AppCompatSpinner fifthSpinner;

    /**
     * The LinearLayout containers carry no typed content of their own. Callers typically toggle
     * their visibility or add children through them, and nothing here says which widgets each one
     * contains.
     */
    @NonNull
    public final LinearLayout firstContainer;

    @NonNull
    public final LinearLayout secondContainer;

    @NonNull
    public final LinearLayout thirdContainer;

    @NonNull
    public final LinearLayout fourthContainer;

    @NonNull
    public final LinearLayout fifthContainer;

    @NonNull
    public final AppCompatSpinner sixthSpinner;

    @NonNull
    public final EmisTextInputEditText secondInput;

    @NonNull
    public final AppCompatSpinner seventhSpinner;

    /**
     * Input layouts are kept as separate fields from the EmisTextInputEditText fields. Nothing in
     * this class links a given layout to a given input, so that pairing is decided by the view
     * tree the widgets come from.
     */
    @NonNull
    public final EmisTextInputLayout firstInputLayout;

    @NonNull
    public final EmisTextView firstLabel;

    @NonNull
    public final LinearLayout sixthContainer;

    /**
     * Radio buttons are held individually and no RadioGroup is exposed. Mutual exclusion between
     * them is therefore not expressed by this binding, and any caller relying on it depends on how
     * the buttons are arranged outside this class.
     */
    @NonNull
    public final AppCompatRadioButton firstRadio;

    @NonNull
    public final AppCompatRadioButton secondRadio;

    @NonNull
    public final EmisTextInputEditText thirdInput;

    @NonNull
    public final EmisTextView secondLabel;

    @NonNull
    public final EmisTextInputLayout secondInputLayout;

    @NonNull
    public final AppCompatRadioButton thirdRadio;

    @NonNull
    public final EmisTextView thirdLabel;

    @NonNull
    public final EmisTextView fourthLabel;

    @NonNull
    public final LinearLayout seventhContainer;

    @NonNull
    public final EmisTextInputEditText fourthInput;

    @NonNull
    public final EmisTextInputEditText fifthInput;

    @NonNull
    public final LinearLayout eighthContainer;

    @NonNull
    public final LinearLayout ninthContainer;

    /**
     * notesEditText is an EmisEditText, a different type from the EmisTextInputEditText fields
     * above. Code that switches a field between the two must change the field type, the
     * constructor parameter and the argument passed in.
     */
    @NonNull
    public final EmisEditText notesEditText;

    @NonNull
    public final EmisTextInputLayout thirdInputLayout;

    @NonNull
    public final EmisTextView fifthLabel;

    @NonNull
    public final EmisTextView sixthLabel;

    @NonNull
    public final EmisTextView seventhLabel;

    @NonNull
    public final AppCompatRadioButton fourthRadio;

    @NonNull
    public final AppCompatRadioButton fifthRadio;

    @NonNull
    public final AppCompatRadioButton sixthRadio;

    @NonNull
    public final EmisTextView eighthLabel;

    @NonNull
    public final EmisTextView ninthLabel;

    @NonNull
    public final EmisTextView tenthLabel;

    @NonNull
    public final EmisTextInputLayout fourthInputLayout;

    @NonNull
    public final EmisTextView eleventhLabel;

    @NonNull
    public final EmisTextInputLayout fifthInputLayout;

    @NonNull
    public final EmisTextView twelfthLabel;

    @NonNull
    public final EmisTextView thirteenthLabel;

    @NonNull
    public final EmisTextView fourteenthLabel;

    /**
     * Seven AppCompatCheckBox parameters run back to back from here to seventhCheckBox. Each box
     * keeps its own checked state, and a swapped argument would mix up which box a field reads
     * without any compile error.
     */
    @NonNull
    public final AppCompatCheckBox firstCheckBox;

    @NonNull
    public final AppCompatCheckBox secondCheckBox;

    @NonNull
    public final AppCompatCheckBox thirdCheckBox;

    @NonNull
    public final AppCompatCheckBox fourthCheckBox;

    @NonNull
    public final AppCompatCheckBox fifthCheckBox;

    @NonNull
    public final AppCompatCheckBox sixthCheckBox;

    @NonNull
    public final AppCompatCheckBox seventhCheckBox;

    @NonNull
    public final EmisTextView fifteenthLabel;

    @NonNull
    public final EmisTextView sixteenthLabel;

    @NonNull
    public final EmisTextView seventeenthLabel;

    @NonNull
    public final EmisTextInputEditText sixthInput;

    @NonNull
    public final EmisTextInputLayout sixthInputLayout;

    @NonNull
    public final EmisTextInputLayout seventhInputLayout;

    @NonNull
    public final EmisTextView eighteenthLabel;

    @NonNull
    public final EmisTextView nineteenthLabel;

    @NonNull
    public final EmisTextView twentiethLabel;

    /**
     * commentEditText is the second EmisEditText. It sits far from notesEditText in the parameter
     * list, so both positions must be checked when either is edited.
     */
    @NonNull
    public final EmisEditText commentEditText;

    @NonNull
    public final EmisTextInputLayout eighthInputLayout;

    public CareRecordChecklistBinding(
            @NonNull ScrollView scrollRoot,
            @NonNull EmisTextView titleText,
            @NonNull EmisTextInputEditText firstInput,
            @NonNull AppCompatSpinner firstSpinner,
            @NonNull AppCompatSpinner secondSpinner,
            @NonNull AppCompatSpinner thirdSpinner,
            @NonNull AppCompatSpinner fourthSpinner,
            @NonNull AppCompatSpinner fifthSpinner,
            @NonNull LinearLayout firstContainer,
            @NonNull LinearLayout secondContainer,
            @NonNull LinearLayout thirdContainer,
            @NonNull LinearLayout fourthContainer,
            @NonNull LinearLayout fifthContainer,
            @NonNull AppCompatSpinner sixthSpinner,
            @NonNull EmisTextInputEditText secondInput,
            @NonNull AppCompatSpinner seventhSpinner,
            @NonNull EmisTextInputLayout firstInputLayout,
            @NonNull EmisTextView firstLabel,
            @NonNull LinearLayout sixthContainer,
            @NonNull AppCompatRadioButton firstRadio,
            @NonNull AppCompatRadioButton secondRadio,
            @NonNull EmisTextInputEditText thirdInput,
            @NonNull EmisTextView secondLabel,
            @NonNull EmisTextInputLayout secondInputLayout,
            @NonNull AppCompatRadioButton thirdRadio,
            @NonNull EmisTextView thirdLabel,
            @NonNull EmisTextView fourthLabel,
            @NonNull LinearLayout seventhContainer,
            @NonNull EmisTextInputEditText fourthInput,
            @NonNull EmisTextInputEditText fifthInput,
            @NonNull LinearLayout eighthContainer,
            @NonNull LinearLayout ninthContainer,
            @NonNull EmisEditText notesEditText,
            @NonNull EmisTextInputLayout thirdInputLayout,
            @NonNull EmisTextView fifthLabel,
            @NonNull EmisTextView sixthLabel,
            @NonNull EmisTextView seventhLabel,
            @NonNull AppCompatRadioButton fourthRadio,
            @NonNull AppCompatRadioButton fifthRadio,
            @NonNull AppCompatRadioButton sixthRadio,
            @NonNull EmisTextView eighthLabel,
            @NonNull EmisTextView ninthLabel,
            @NonNull EmisTextView tenthLabel,
            @NonNull EmisTextInputLayout fourthInputLayout,
            @NonNull EmisTextView eleventhLabel,
            @NonNull EmisTextInputLayout fifthInputLayout,
            @NonNull EmisTextView twelfthLabel,
            @NonNull EmisTextView thirteenthLabel,
            @NonNull EmisTextView fourteenthLabel,
            @NonNull AppCompatCheckBox firstCheckBox,
            @NonNull AppCompatCheckBox secondCheckBox,
            @NonNull AppCompatCheckBox thirdCheckBox,
            @NonNull AppCompatCheckBox fourthCheckBox,
            @NonNull AppCompatCheckBox fifthCheckBox,
            @NonNull AppCompatCheckBox sixthCheckBox,
            @NonNull AppCompatCheckBox seventhCheckBox,
            @NonNull EmisTextView fifteenthLabel,
            @NonNull EmisTextView sixteenthLabel,
            @NonNull EmisTextView seventeenthLabel,
            @NonNull EmisTextInputEditText sixthInput,
            @NonNull EmisTextInputLayout sixthInputLayout,
            @NonNull EmisTextInputLayout seventhInputLayout,
            @NonNull EmisTextView eighteenthLabel,
            @NonNull EmisTextView nineteenthLabel,
            @NonNull EmisTextView twentiethLabel,
            @NonNull EmisEditText commentEditText,
            @NonNull EmisTextInputLayout eighthInputLayout
    ) {
        // Each assignment copies only a reference; no widget is created, cloned or configured
        // here. No assignment reads another field, so their order has no effect on the result.
        this.scrollRoot = scrollRoot;
        this.titleText = titleText;
        this.firstInput = firstInput;
        this.firstSpinner = firstSpinner;
        this.secondSpinner = secondSpinner;
        this.thirdSpinner = thirdSpinner;
        this.fourthSpinner = fourthSpinner;
        this.fifthSpinner = fifthSpinner;
        this.firstContainer = firstContainer;
        this.secondContainer = secondContainer;
        this.thirdContainer = thirdContainer;
        this.fourthContainer = fourthContainer;
        this.fifthContainer = fifthContainer;
        this.sixthSpinner = sixthSpinner;
        this.secondInput = secondInput;
        this.seventhSpinner = seventhSpinner;
        this.firstInputLayout = firstInputLayout;
        this.firstLabel = firstLabel;
        this.sixthContainer = sixthContainer;
        this.firstRadio = firstRadio;
        this.secondRadio = secondRadio;
        this.thirdInput = thirdInput;
        this.secondLabel = secondLabel;
        this.secondInputLayout = secondInputLayout;
        this.thirdRadio = thirdRadio;
        this.thirdLabel = thirdLabel;
        this.fourthLabel = fourthLabel;
        this.seventhContainer = seventhContainer;
        this.fourthInput = fourthInput;
        this.fifthInput = fifthInput;
        this.eighthContainer = eighthContainer;
        this.ninthContainer = ninthContainer;
        this.notesEditText = notesEditText;
        this.thirdInputLayout = thirdInputLayout;
        this.fifthLabel = fifthLabel;
        this.sixthLabel = sixthLabel;
        this.seventhLabel = seventhLabel;
        this.fourthRadio = fourthRadio;
        this.fifthRadio = fifthRadio;
        this.sixthRadio = sixthRadio;
        this.eighthLabel = eighthLabel;
        this.ninthLabel = ninthLabel;
        this.tenthLabel = tenthLabel;
        this.fourthInputLayout = fourthInputLayout;
        this.eleventhLabel = eleventhLabel;
        this.fifthInputLayout = fifthInputLayout;
        this.twelfthLabel = twelfthLabel;
        this.thirteenthLabel = thirteenthLabel;
        this.fourteenthLabel = fourteenthLabel;
        this.firstCheckBox = firstCheckBox;
        this.secondCheckBox = secondCheckBox;
        this.thirdCheckBox = thirdCheckBox;
        this.fourthCheckBox = fourthCheckBox;
        this.fifthCheckBox = fifthCheckBox;
        this.sixthCheckBox = sixthCheckBox;
        this.seventhCheckBox = seventhCheckBox;
        this.fifteenthLabel = fifteenthLabel;
        this.sixteenthLabel = sixteenthLabel;
        this.seventeenthLabel = seventeenthLabel;
        this.sixthInput = sixthInput;
        this.sixthInputLayout = sixthInputLayout;
        this.seventhInputLayout = seventhInputLayout;
        this.eighteenthLabel = eighteenthLabel;
        this.nineteenthLabel = nineteenthLabel;
        this.twentiethLabel = twentiethLabel;
        this.commentEditText = commentEditText;
        // Java requires every final field to be assigned exactly once in the constructor. Dropping
        // any of these lines, or assigning one twice, is a compile error rather than a silent
        // null.
        this.eighthInputLayout = eighthInputLayout;
    }

}
