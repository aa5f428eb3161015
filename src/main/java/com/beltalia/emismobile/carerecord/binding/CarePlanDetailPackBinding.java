package com.beltalia.emismobile.carerecord.binding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.beltalia.emismobile.framework.view.EmisTextView;
import com.beltalia.emismobile.templates.customview.EmisWebView;

/**
 * One final field per view of a detail layout, all set once in the constructor, as in the form
 * binding. Nothing here marks which view is the layout root. headerContainer is simply the first
 * argument and is stored like any other view.
 */
public final class CarePlanDetailPackBinding {

    @NonNull
    public final LinearLayout headerContainer;

    @NonNull
    public final LinearLayout rowContainerOne;

    @NonNull
    public final LinearLayout rowContainerTwo;

    @NonNull
    public final EmisTextView titleText;

    @NonNull
    public final EmisTextView subtitleText;

    @NonNull
    public final LinearLayout rowContainerThree;

    @NonNull
    public final LinearLayout rowContainerFour;

    @NonNull
    public final LinearLayout rowContainerFive;

    @NonNull
    public final LinearLayout rowContainerSix;

    @NonNull
    public final LinearLayout rowContainerSeven;

    @NonNull
    public final LinearLayout rowContainerEight;

    @NonNull
    public final LinearLayout rowContainerNine;

    @NonNull
    public final LinearLayout rowContainerTen;

    @NonNull
    public final EmisTextView labelOne;

    @NonNull
    public final EmisTextView labelTwo;

    @NonNull
    public final EmisTextView labelThree;

    @NonNull
    public final EmisTextView labelFour;

    /**
     * webView is the only EmisWebView in the binding. Keeping the binding reachable keeps the web
     * view and whatever it has loaded reachable too. Do not hold a binding longer than the screen
     * that owns its views.
     */
    @NonNull
    public final EmisWebView webView;

    @NonNull
    public final EmisTextView labelFive;

    @NonNull
    public final EmisTextView labelSix;

    @NonNull
    public final EmisTextView labelSeven;

    @NonNull
    public final EmisTextView labelEight;

    @NonNull
    public final EmisTextView labelNine;

    @NonNull
    public final EmisTextView labelTen;

    @NonNull
    public final EmisTextView labelEleven;

    @NonNull
    public final EmisTextView labelTwelve;

    @NonNull
    public final EmisTextView labelThirteen;

    @NonNull
    public final EmisTextView labelFourteen;

    @NonNull
    public final EmisTextView labelFifteen;

    @NonNull
    public final EmisTextView labelSixteen;

    @NonNull
    public final EmisTextView labelSeventeen;

    @NonNull
    public final EmisTextView labelEighteen;

    @NonNull
    public final EmisTextView labelNineteen;

    @NonNull
    public final EmisTextView labelTwenty;

    @NonNull
    public final EmisTextView labelTwentyOne;

    @NonNull
    public final EmisTextView labelTwentyTwo;

    @NonNull
    public final EmisTextView labelTwentyThree;

    @NonNull
    public final EmisTextView labelTwentyFour;

    @NonNull
    public final LinearLayout detailContainerOne;

    @NonNull
    public final LinearLayout detailContainerTwo;

    @NonNull
    public final LinearLayout detailContainerThree;

    /**
     * The dividers are typed as plain View. Any view type can be passed, and only View methods
     * such as visibility are available on them without a cast.
     */
    @NonNull
    public final View dividerOne;

    @NonNull
    public final LinearLayout detailContainerFour;

    @NonNull
    public final LinearLayout detailContainerFive;

    @NonNull
    public final LinearLayout detailContainerSix;

    @NonNull
    public final LinearLayout detailContainerSeven;

    @NonNull
    public final LinearLayout detailContainerEight;

    @NonNull
    public final LinearLayout detailContainerNine;

    @NonNull
    public final LinearLayout detailContainerTen;

    @NonNull
    public final LinearLayout detailContainerEleven;

    @NonNull
    public final LinearLayout detailContainerTwelve;

    @NonNull
    public final LinearLayout detailContainerThirteen;

    /**
     * Section containers and dividers alternate: section one, divider two, section two, divider
     * three, section three, divider four, section four. dividerOne is not part of this run; it
     * sits among the detail containers, after detailContainerThree.
     */
    @NonNull
    public final LinearLayout sectionContainerOne;

    @NonNull
    public final View dividerTwo;

    @NonNull
    public final LinearLayout sectionContainerTwo;

    @NonNull
    public final View dividerThree;

    @NonNull
    public final LinearLayout sectionContainerThree;

    @NonNull
    public final View dividerFour;

    @NonNull
    public final LinearLayout sectionContainerFour;

    @NonNull
    public final EmisTextView summaryText;

    /**
     * Arguments are positional, and most share a type: twenty-eight LinearLayouts and twenty-seven
     * EmisTextViews. Swapping two of the same type compiles and binds the wrong view without any
     * error. webView falls between labelFour and labelFive, and the dividers are interleaved with
     * the containers. Keep this list in exactly the field order when editing.
     */
    public CarePlanDetailPackBinding(@NonNull LinearLayout headerContainer,
                                    @NonNull LinearLayout rowContainerOne,
                                    @NonNull LinearLayout rowContainerTwo,
                                    @NonNull EmisTextView titleText,
                                    @NonNull EmisTextView subtitleText,
                                    @NonNull LinearLayout rowContainerThree,
                                    @NonNull LinearLayout rowContainerFour,
                                    @NonNull LinearLayout rowContainerFive,
                                    @NonNull LinearLayout rowContainerSix,
                                    @NonNull LinearLayout rowContainerSeven,
                                    @NonNull LinearLayout rowContainerEight,
                                    @NonNull LinearLayout rowContainerNine,
                                    @NonNull LinearLayout rowContainerTen,
                                    @NonNull EmisTextView labelOne,
                                    @NonNull EmisTextView labelTwo,
                                    @NonNull EmisTextView labelThree,
                                    @NonNull EmisTextView labelFour,
                                    @NonNull EmisWebView webView,
                                    @NonNull EmisTextView labelFive,
                                    @NonNull EmisTextView labelSix,
                                    @NonNull EmisTextView labelSeven,
                                    @NonNull EmisTextView labelEight,
                                    @NonNull EmisTextView labelNine,
                                    @NonNull EmisTextView labelTen,
                                    @NonNull EmisTextView labelEleven,
                                    @NonNull EmisTextView labelTwelve,
                                    @NonNull EmisTextView labelThirteen,
                                    @NonNull EmisTextView labelFourteen,
                                    @NonNull EmisTextView labelFifteen,
                                    @NonNull EmisTextView labelSixteen,
                                    @NonNull EmisTextView labelSeventeen,
                                    @NonNull EmisTextView labelEighteen,
                                    @NonNull EmisTextView labelNineteen,
                                    @NonNull EmisTextView labelTwenty,
                                    @NonNull EmisTextView labelTwentyOne,
                                    @NonNull EmisTextView labelTwentyTwo,
                                    @NonNull EmisTextView labelTwentyThree,
                                    @NonNull EmisTextView labelTwentyFour,
                                    @NonNull LinearLayout detailContainerOne,
                                    @NonNull LinearLayout detailContainerTwo,
                                    @NonNull LinearLayout detailContainerThree,
                                    @NonNull View dividerOne,
                                    @NonNull LinearLayout detailContainerFour,
                                    @NonNull LinearLayout detailContainerFive,
                                    @NonNull LinearLayout detailContainerSix,
                                    @NonNull LinearLayout detailContainerSeven,
                                    @NonNull LinearLayout detailContainerEight,
                                    @NonNull LinearLayout detailContainerNine,
                                    @NonNull LinearLayout detailContainerTen,
                                    @NonNull LinearLayout detailContainerEleven,
                                    @NonNull LinearLayout detailContainerTwelve,
                                    @NonNull LinearLayout detailContainerThirteen,
                                    @NonNull LinearLayout sectionContainerOne,
                                    @NonNull View dividerTwo,
                                    @NonNull LinearLayout sectionContainerTwo,
                                    @NonNull View dividerThree,
                                    @NonNull LinearLayout sectionContainerThree,
                                    @NonNull View dividerFour,
                                    @NonNull LinearLayout sectionContainerFour,
                                    @NonNull EmisTextView summaryText) {
        // No argument is checked for null. A null is stored and surfaces only when that field is
        // first used.
        this.headerContainer = headerContainer;
        this.rowContainerOne = rowContainerOne;
        this.rowContainerTwo = rowContainerTwo;
        this.titleText = titleText;
        this.subtitleText = subtitleText;
        this.rowContainerThree = rowContainerThree;
        this.rowContainerFour = rowContainerFour;
        this.rowContainerFive = rowContainerFive;
        this.rowContainerSix = rowContainerSix;
        this.rowContainerSeven = rowContainerSeven;
        this.rowContainerEight = rowContainerEight;
        this.rowContainerNine = rowContainerNine;
        this.rowContainerTen = rowContainerTen;
        this.labelOne = labelOne;
        this.labelTwo = labelTwo;
        this.labelThree = labelThree;
        this.labelFour = labelFour;
        this.webView = webView;
        this.labelFive = labelFive;
        this.labelSix = labelSix;
        this.labelSeven = labelSeven;
        this.labelEight = labelEight;
        this.labelNine = labelNine;
        this.labelTen = labelTen;
        this.labelEleven = labelEleven;
        this.labelTwelve = labelTwelve;
        this.labelThirteen = labelThirteen;
        this.labelFourteen = labelFourteen;
        this.labelFifteen = labelFifteen;
        this.labelSixteen = labelSixteen;
        this.labelSeventeen = labelSeventeen;
        this.labelEighteen = labelEighteen;
        this.labelNineteen = labelNineteen;
        this.labelTwenty = labelTwenty;
        this.labelTwentyOne = labelTwentyOne;
        this.labelTwentyTwo = labelTwentyTwo;
        this.labelTwentyThree = labelTwentyThree;
        this.labelTwentyFour = labelTwentyFour;
        this.detailContainerOne = detailContainerOne;
        this.detailContainerTwo = detailContainerTwo;
        this.detailContainerThree = detailContainerThree;
        this.dividerOne = dividerOne;
        this.detailContainerFour = detailContainerFour;
        this.detailContainerFive = detailContainerFive;
        this.detailContainerSix = detailContainerSix;
        this.detailContainerSeven = detailContainerSeven;
        this.detailContainerEight = detailContainerEight;
        this.detailContainerNine = detailContainerNine;
        this.detailContainerTen = detailContainerTen;
        this.detailContainerEleven = detailContainerEleven;
        this.detailContainerTwelve = detailContainerTwelve;
        this.detailContainerThirteen = detailContainerThirteen;
        this.sectionContainerOne = sectionContainerOne;
        this.dividerTwo = dividerTwo;
        this.sectionContainerTwo = sectionContainerTwo;
        this.dividerThree = dividerThree;
        this.sectionContainerThree = sectionContainerThree;
        this.dividerFour = dividerFour;
        this.sectionContainerFour = sectionContainerFour;
        this.summaryText = summaryText;
    }
}
