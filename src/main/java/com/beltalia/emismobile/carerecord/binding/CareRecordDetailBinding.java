/*
 * Holds references to the widgets of a detailed record screen, rooted at a RelativeLayout. It
 * covers header and footer layouts, many labels, edit texts, two spinners, two radio groups with
 * their buttons, images, two recycler views, a NestedScrollView, divider views and a save button.
 * Callers reach each widget through a public final field. The constructor stores every argument
 * unchanged, which is the only behaviour the class has. Two different classes called EmisTextView,
 * from separate packages, appear among the fields.
 */
package com.beltalia.emismobile.carerecord.binding;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.core.widget.NestedScrollView;

import com.beltalia.emismobile.framework.components.EmisMobileSpinner;
import com.beltalia.emismobile.framework.components.EmisMobileTextInputEditText;
import com.beltalia.emismobile.framework.view.EmisEditText;
import com.beltalia.emismobile.framework.view.EmisImageView;
import com.beltalia.emismobile.framework.view.EmisRecyclerView;
import com.beltalia.emismobile.framework.view.EmisTextInputLayout;
import com.beltalia.emismobile.framework.view.EmisTextView;

public final class CareRecordDetailBinding {
    /**
     * The root is a RelativeLayout rather than a scroll view; the separate scrollContainer field
     * holds the NestedScrollView.
     */
    @NonNull
    public final RelativeLayout rootLayout;

    @NonNull
    public final EmisTextView titleText;

    @NonNull
    public final LinearLayout firstContainer;

    @NonNull
    public final LinearLayout secondContainer;

    @NonNull
    public final EmisTextView firstLabel;

    @NonNull
    public final LinearLayout thirdContainer;

    @NonNull
    public final EmisTextView secondLabel;

    @NonNull
    public final LinearLayout fourthContainer;

    @NonNull
    public final EmisTextView thirdLabel;

    @NonNull
    public final LinearLayout fifthContainer;

    @NonNull
    public final EmisTextView fourthLabel;

    /**
     * headerLayout and bottomLayout are both RelativeLayouts, while footerLayout is a
     * LinearLayout. Callers treating them alike must stay within the common ViewGroup API.
     */
    @NonNull
    public final RelativeLayout headerLayout;

    @NonNull
    public final EmisTextView fifthLabel;

    @NonNull
    public final LinearLayout sixthContainer;

    @NonNull
    public final EmisTextView sixthLabel;

    @NonNull
    public final EmisTextView seventhLabel;

    @NonNull
    public final EmisEditText noteEditText;

    @NonNull
    public final LinearLayout seventhContainer;

    @NonNull
    public final EmisTextView eighthLabel;

    @NonNull
    public final EmisTextView ninthLabel;

    @NonNull
    public final LinearLayout eighthContainer;

    @NonNull
    public final EmisTextView tenthLabel;

    @NonNull
    public final EmisTextView eleventhLabel;

    @NonNull
    public final LinearLayout ninthContainer;

    @NonNull
    public final EmisTextView twelfthLabel;

    @NonNull
    public final EmisEditText valueEditText;

    @NonNull
    public final LinearLayout tenthContainer;

    @NonNull
    public final LinearLayout eleventhContainer;

    /**
     * Divider fields are typed as plain View, so callers can only use general View operations such
     * as visibility or background on them.
     */
    @NonNull
    public final View firstDivider;

    @NonNull
    public final EmisTextView thirteenthLabel;

    /**
     * spinner and secondSpinner are EmisMobileSpinner, a different class from the AppCompatSpinner
     * used in the other bindings of this package. Code shared between screens cannot treat these
     * fields as the same type unless those classes are related.
     */
    @NonNull
    public final EmisMobileSpinner spinner;

    @NonNull
    public final View secondDivider;

    @NonNull
    public final EmisTextView fourteenthLabel;

    @NonNull
    public final EmisEditText inputEditText;

    /**
     * textInput is an EmisMobileTextInputEditText, while noteEditText, valueEditText,
     * inputEditText and twentyEighthEditText are EmisEditText. The two kinds are not
     * interchangeable as constructor arguments.
     */
    @NonNull
    public final EmisMobileTextInputEditText textInput;

    /**
     * Choice buttons and the two RadioGroups are declared interleaved. A RadioGroup enforces
     * single selection only among radio buttons that are its children, and nothing in this class
     * says which choice belongs to which group.
     */
    @NonNull
    public final AppCompatRadioButton choiceOne;

    /**
     * RadioGroup.getCheckedRadioButtonId returns -1 when no button in the group is checked.
     * Callers reading choiceGroup or choiceGroupTwo should handle that value before mapping an id
     * to a choice.
     */
    @NonNull
    public final RadioGroup choiceGroup;

    @NonNull
    public final RadioGroup choiceGroupTwo;

    @NonNull
    public final AppCompatRadioButton choiceTwo;

    @NonNull
    public final AppCompatRadioButton choiceThree;

    @NonNull
    public final AppCompatRadioButton choiceFour;

    /**
     * imageView and actionImage are both EmisImageView; actionImage sits next to actionLayout in
     * the parameter list.
     */
    @NonNull
    public final EmisImageView imageView;

    @NonNull
    public final EmisMobileSpinner secondSpinner;

    /**
     * recyclerView and secondRecyclerView are separate EmisRecyclerView instances. Each needs its
     * own adapter and layout manager, which this class does not supply.
     */
    @NonNull
    public final EmisRecyclerView recyclerView;

    @NonNull
    public final LinearLayout footerLayout;

    @NonNull
    public final View thirdDivider;

    @NonNull
    public final EmisTextView fifteenthLabel;

    @NonNull
    public final EmisTextView sixteenthLabel;

    @NonNull
    public final EmisTextView seventeenthLabel;

    @NonNull
    public final EmisTextView eighteenthLabel;

    @NonNull
    public final EmisTextView nineteenthLabel;

    @NonNull
    public final EmisTextView twentiethLabel;

    @NonNull
    public final EmisTextView twentyFirstLabel;

    /**
     * The NestedScrollView is held as a field like any other and is not the root. Which widgets
     * scroll inside it depends on the view tree, not on this class.
     */
    @NonNull
    public final NestedScrollView scrollContainer;

    @NonNull
    public final View fourthDivider;

    @NonNull
    public final EmisTextView twentySecondLabel;

    @NonNull
    public final EmisTextView twentyThirdLabel;

    @NonNull
    public final LinearLayout actionLayout;

    @NonNull
    public final EmisImageView actionImage;

    @NonNull
    public final RelativeLayout bottomLayout;

    @NonNull
    public final EmisTextView bottomLabel;

    /**
     * saveButton is a platform Button, not an Emis widget. Click handling is attached by callers,
     * since the binding sets no listeners.
     */
    @NonNull
    public final Button saveButton;

    @NonNull
    public final LinearLayout buttonContainer;

    @NonNull
    public final EmisTextView twentySixthLabel;

    @NonNull
    public final EmisTextView twentySeventhLabel;

    @NonNull
    public final LinearLayout twentyEighthContainer;

    @NonNull
    public final EmisEditText twentyEighthEditText;

    @NonNull
    public final LinearLayout twentyNinthContainer;

    @NonNull
    public final EmisTextView thirtiethLabel;

    @NonNull
    public final EmisTextView thirtyFirstLabel;

    @NonNull
    public final EmisTextView thirtySecondLabel;

    @NonNull
    public final LinearLayout thirtyThirdContainer;

    @NonNull
    public final EmisTextView thirtyFourthLabel;

    /**
     * Despite its name, thirtyFifthInput is an EmisTextInputLayout, a wrapper around an input
     * rather than an edit text. Reading typed text requires the edit text inside it.
     */
    @NonNull
    public final EmisTextInputLayout thirtyFifthInput;

    @NonNull
    public final LinearLayout thirtySixthContainer;

    @NonNull
    public final LinearLayout thirtySeventhContainer;

    /**
     * Declared with its fully qualified name because the simple name EmisTextView is already
     * imported from framework.view. Java cannot import two classes with the same simple name, so
     * this type must stay spelled out here and in the constructor parameter.
     */
    @NonNull
    public final com.beltalia.emismobile.templates.customview.EmisTextView thirtyEighthLabel;

    @NonNull
    public final LinearLayout thirtyNinthContainer;

    @NonNull
    public final EmisRecyclerView secondRecyclerView;

    @NonNull
    public final EmisTextView fortiethLabel;

    @NonNull
    public final EmisTextView fortyFirstLabel;

    @NonNull
    public final EmisTextView fortySecondLabel;

    public CareRecordDetailBinding(
            @NonNull RelativeLayout rootLayout,
            @NonNull EmisTextView titleText,
            @NonNull LinearLayout firstContainer,
            @NonNull LinearLayout secondContainer,
            @NonNull EmisTextView firstLabel,
            @NonNull LinearLayout thirdContainer,
            @NonNull EmisTextView secondLabel,
            @NonNull LinearLayout fourthContainer,
            @NonNull EmisTextView thirdLabel,
            @NonNull LinearLayout fifthContainer,
            @NonNull EmisTextView fourthLabel,
            @NonNull RelativeLayout headerLayout,
            @NonNull EmisTextView fifthLabel,
            @NonNull LinearLayout sixthContainer,
            @NonNull EmisTextView sixthLabel,
            @NonNull EmisTextView seventhLabel,
            @NonNull EmisEditText noteEditText,
            @NonNull LinearLayout seventhContainer,
            @NonNull EmisTextView eighthLabel,
            @NonNull EmisTextView ninthLabel,
            @NonNull LinearLayout eighthContainer,
            @NonNull EmisTextView tenthLabel,
            @NonNull EmisTextView eleventhLabel,
            @NonNull LinearLayout ninthContainer,
            @NonNull EmisTextView twelfthLabel,
            @NonNull EmisEditText valueEditText,
            @NonNull LinearLayout tenthContainer,
            @NonNull LinearLayout eleventhContainer,
            @NonNull View firstDivider,
            @NonNull EmisTextView thirteenthLabel,
            @NonNull EmisMobileSpinner spinner,
            @NonNull View secondDivider,
            @NonNull EmisTextView fourteenthLabel,
            @NonNull EmisEditText inputEditText,
            @NonNull EmisMobileTextInputEditText textInput,
            @NonNull AppCompatRadioButton choiceOne,
            @NonNull RadioGroup choiceGroup,
            @NonNull RadioGroup choiceGroupTwo,
            @NonNull AppCompatRadioButton choiceTwo,
            @NonNull AppCompatRadioButton choiceThree,
            @NonNull AppCompatRadioButton choiceFour,
            @NonNull EmisImageView imageView,
            @NonNull EmisMobileSpinner secondSpinner,
            @NonNull EmisRecyclerView recyclerView,
            @NonNull LinearLayout footerLayout,
            @NonNull View thirdDivider,
            @NonNull EmisTextView fifteenthLabel,
            @NonNull EmisTextView sixteenthLabel,
            @NonNull EmisTextView seventeenthLabel,
            @NonNull EmisTextView eighteenthLabel,
            @NonNull EmisTextView nineteenthLabel,
            @NonNull EmisTextView twentiethLabel,
            @NonNull EmisTextView twentyFirstLabel,
            @NonNull NestedScrollView scrollContainer,
            @NonNull View fourthDivider,
            @NonNull EmisTextView twentySecondLabel,
            @NonNull EmisTextView twentyThirdLabel,
            @NonNull LinearLayout actionLayout,
            @NonNull EmisImageView actionImage,
            @NonNull RelativeLayout bottomLayout,
            @NonNull EmisTextView bottomLabel,
            @NonNull Button saveButton,
            @NonNull LinearLayout buttonContainer,
            @NonNull EmisTextView twentySixthLabel,
            @NonNull EmisTextView twentySeventhLabel,
            @NonNull LinearLayout twentyEighthContainer,
            @NonNull EmisEditText twentyEighthEditText,
            @NonNull LinearLayout twentyNinthContainer,
            @NonNull EmisTextView thirtiethLabel,
            @NonNull EmisTextView thirtyFirstLabel,
            @NonNull EmisTextView thirtySecondLabel,
            @NonNull LinearLayout thirtyThirdContainer,
            @NonNull EmisTextView thirtyFourthLabel,
            @NonNull EmisTextInputLayout thirtyFifthInput,
            @NonNull LinearLayout thirtySixthContainer,
            @NonNull LinearLayout thirtySeventhContainer,
            @NonNull com.beltalia.emismobile.templates.customview.EmisTextView thirtyEighthLabel,
            @NonNull LinearLayout thirtyNinthContainer,
            @NonNull EmisRecyclerView secondRecyclerView,
            @NonNull EmisTextView fortiethLabel,
            @NonNull EmisTextView fortyFirstLabel,
            @NonNull EmisTextView fortySecondLabel
    ) {
        // Plain reference copies with no side effects. The order of these lines does not matter,
        // since no line reads a field set by another.
        this.rootLayout = rootLayout;
        this.titleText = titleText;
        this.firstContainer = firstContainer;
        this.secondContainer = secondContainer;
        this.firstLabel = firstLabel;
        this.thirdContainer = thirdContainer;
        this.secondLabel = secondLabel;
        this.fourthContainer = fourthContainer;
        this.thirdLabel = thirdLabel;
        this.fifthContainer = fifthContainer;
        this.fourthLabel = fourthLabel;
        this.headerLayout = headerLayout;
        this.fifthLabel = fifthLabel;
        this.sixthContainer = sixthContainer;
        this.sixthLabel = sixthLabel;
        this.seventhLabel = seventhLabel;
        this.noteEditText = noteEditText;
        this.seventhContainer = seventhContainer;
        this.eighthLabel = eighthLabel;
        this.ninthLabel = ninthLabel;
        this.eighthContainer = eighthContainer;
        this.tenthLabel = tenthLabel;
        this.eleventhLabel = eleventhLabel;
        this.ninthContainer = ninthContainer;
        this.twelfthLabel = twelfthLabel;
        this.valueEditText = valueEditText;
        this.tenthContainer = tenthContainer;
        this.eleventhContainer = eleventhContainer;
        this.firstDivider = firstDivider;
        this.thirteenthLabel = thirteenthLabel;
        this.spinner = spinner;
        this.secondDivider = secondDivider;
        this.fourteenthLabel = fourteenthLabel;
        this.inputEditText = inputEditText;
        this.textInput = textInput;
        this.choiceOne = choiceOne;
        this.choiceGroup = choiceGroup;
        this.choiceGroupTwo = choiceGroupTwo;
        this.choiceTwo = choiceTwo;
        this.choiceThree = choiceThree;
        this.choiceFour = choiceFour;
        this.imageView = imageView;
        this.secondSpinner = secondSpinner;
        this.recyclerView = recyclerView;
        this.footerLayout = footerLayout;
        this.thirdDivider = thirdDivider;
        this.fifteenthLabel = fifteenthLabel;
        this.sixteenthLabel = sixteenthLabel;
        this.seventeenthLabel = seventeenthLabel;
        this.eighteenthLabel = eighteenthLabel;
        this.nineteenthLabel = nineteenthLabel;
        this.twentiethLabel = twentiethLabel;
        this.twentyFirstLabel = twentyFirstLabel;
        this.scrollContainer = scrollContainer;
        this.fourthDivider = fourthDivider;
        this.twentySecondLabel = twentySecondLabel;
        this.twentyThirdLabel = twentyThirdLabel;
        this.actionLayout = actionLayout;
        this.actionImage = actionImage;
        this.bottomLayout = bottomLayout;
        this.bottomLabel = bottomLabel;
        this.saveButton = saveButton;
        this.buttonContainer = buttonContainer;
        this.twentySixthLabel = twentySixthLabel;
        this.twentySeventhLabel = twentySeventhLabel;
        this.twentyEighthContainer = twentyEighthContainer;
        this.twentyEighthEditText = twentyEighthEditText;
        this.twentyNinthContainer = twentyNinthContainer;
        this.thirtiethLabel = thirtiethLabel;
        this.thirtyFirstLabel = thirtyFirstLabel;
        this.thirtySecondLabel = thirtySecondLabel;
        this.thirtyThirdContainer = thirtyThirdContainer;
        this.thirtyFourthLabel = thirtyFourthLabel;
        this.thirtyFifthInput = thirtyFifthInput;
        this.thirtySixthContainer = thirtySixthContainer;
        this.thirtySeventhContainer = thirtySeventhContainer;
        // The parameter and the field are both the templates.customview EmisTextView. Passing a
        // framework.view EmisTextView here fails to compile, unless that class is a subtype of the
        // templates one.
        this.thirtyEighthLabel = thirtyEighthLabel;
        this.thirtyNinthContainer = thirtyNinthContainer;
        this.secondRecyclerView = secondRecyclerView;
        this.fortiethLabel = fortiethLabel;
        this.fortyFirstLabel = fortyFirstLabel;
        // Every final field must be assigned exactly once before the constructor ends, so a
        // missing line here shows up as a compile error rather than as a null at runtime.
        this.fortySecondLabel = fortySecondLabel;
    }

}
