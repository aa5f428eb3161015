/*
 * Sixty views are passed in, and each is stored in the final field of the same name. Nothing is
 * looked up, inflated or checked, and there is no root accessor, so callers read the public fields
 * directly. Because every field is final, a binding keeps the views it was built with. A layout
 * with other views needs a new binding.
 */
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

    /**
     * headerContainer, carePlanDetailsLinkedCareEpisodeContainer and
     * carePlanEndedPropertiesContainer are three LinearLayouts in a row, so only their position
     * tells them apart.
     */
    @NonNull
    public final LinearLayout carePlanDetailsLinkedCareEpisodeContainer;

    @NonNull
    public final LinearLayout carePlanEndedPropertiesContainer;

    /**
     * detailTvDue and detailTvOverDue are neighbouring parameters of the same type.
     */
    @NonNull
    public final EmisTextView detailTvDue;

    @NonNull
    public final EmisTextView detailTvOverDue;

    /**
     * The docs pair and the problems pair come in opposite orders: complete section then parent
     * layout for docs, but parent layout then complete section for problems. Copying one pair's
     * order for the other binds the two views the wrong way round.
     */
    @NonNull
    public final LinearLayout linkedDocsCompleteSection;

    @NonNull
    public final LinearLayout linkedDocsParentLayout;

    @NonNull
    public final LinearLayout linkedProblemParentLayout;

    @NonNull
    public final LinearLayout linkedProblemsCompleteSection;

    /**
     * These three containers run services, docs, problems, the same order as the three empty-state
     * texts below.
     */
    @NonNull
    public final LinearLayout llDetailCarePlanContributingServices;

    @NonNull
    public final LinearLayout llDetailCarePlanLinkedDocs;

    @NonNull
    public final LinearLayout llDetailCarePlanLinkedProblems;

    /**
     * This container is a LinearLayout, while the similarly named
     * careplanExistingPlanNotifyProfessionalContactsHeader is an EmisTextView, so mixing these two
     * up fails to compile.
     */
    @NonNull
    public final LinearLayout careplanExistingPlanNamedPersonProfessionalContactsContainer;

    /**
     * noContributingServices, noLinkedDocs and noLinkedProblems follow the order of the three
     * containers above.
     */
    @NonNull
    public final EmisTextView noContributingServices;

    @NonNull
    public final EmisTextView noLinkedDocs;

    @NonNull
    public final EmisTextView noLinkedProblems;

    @NonNull
    public final EmisTextView careplanExistingPlanNotifyProfessionalContactsHeader;

    /**
     * webView is the only EmisWebView in the binding. Keeping the binding reachable keeps the web
     * view and whatever it has loaded reachable too. Do not hold a binding longer than the screen
     * that owns its views.
     */
    @NonNull
    public final EmisWebView webView;

    /**
     * From here to tvDetailCarePlanTitle the text views are sorted by name: the tvCarePlan group,
     * then the tvDetailCarePlan group. A new field put in its sorted place must go in the same
     * place among the constructor's parameters and assignments.
     */
    @NonNull
    public final EmisTextView tvCarePlanDetailsLinkedCareEpisode;

    @NonNull
    public final EmisTextView tvCarePlanEndDate;

    @NonNull
    public final EmisTextView tvCarePlanEndNotes;

    @NonNull
    public final EmisTextView tvCarePlanEndReason;

    @NonNull
    public final EmisTextView tvCarePlanOutcome;

    @NonNull
    public final EmisTextView tvDetailCarePlanCode;

    @NonNull
    public final EmisTextView tvDetailCarePlanConsentNotes;

    @NonNull
    public final EmisTextView tvDetailCarePlanCreated;

    @NonNull
    public final EmisTextView tvDetailCarePlanNamedClinician;

    @NonNull
    public final EmisTextView tvDetailCarePlanNamedPerson;

    @NonNull
    public final EmisTextView tvDetailCarePlanPatientAgrees;

    @NonNull
    public final EmisTextView tvDetailCarePlanPatientHaveCapacity;

    @NonNull
    public final EmisTextView tvDetailCarePlanReason;

    @NonNull
    public final EmisTextView tvDetailCarePlanResponsiblePerson;

    @NonNull
    public final EmisTextView tvDetailCarePlanResponsibleService;

    @NonNull
    public final EmisTextView tvDetailCarePlanReviewDate;

    @NonNull
    public final EmisTextView tvDetailCarePlanReviewTime;

    @NonNull
    public final EmisTextView tvDetailCarePlanStatus;

    @NonNull
    public final EmisTextView tvDetailCarePlanTitle;

    /**
     * existingPlanAddedByDetail breaks the sorted run. It sits after tvDetailCarePlanTitle,
     * directly before detailContainerOne.
     */
    @NonNull
    public final EmisTextView existingPlanAddedByDetail;

    /**
     * detailContainerOne to detailContainerThirteen are numbered in words and passed in that
     * numeric order, with only dividerOne between Three and Four.
     */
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

    /**
     * A LinearLayout is accepted where dividerOne is expected. Shifting the containers by one
     * around the divider therefore still compiles, and leaves every later container off by one.
     */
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

    /**
     * detailContainerThirteen is the last detail container, and the next parameter starts the
     * section run.
     */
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

    /**
     * summaryText comes last, after sectionContainerFour, apart from all the other text views.
     */
    @NonNull
    public final EmisTextView summaryText;

    /**
     * Arguments are positional, and most share a type: twenty-eight LinearLayouts and twenty-seven
     * EmisTextViews. Swapping two of the same type compiles and binds the wrong view without any
     * error. webView falls between careplanExistingPlanNotifyProfessionalContactsHeader and
     * tvCarePlanDetailsLinkedCareEpisode, and the dividers are interleaved with the containers.
     * Keep this list in exactly the field order when editing.
     */
    public CarePlanDetailPackBinding(@NonNull LinearLayout headerContainer,
                                    @NonNull LinearLayout carePlanDetailsLinkedCareEpisodeContainer,
                                    @NonNull LinearLayout carePlanEndedPropertiesContainer,
                                    @NonNull EmisTextView detailTvDue,
                                    @NonNull EmisTextView detailTvOverDue,
                                    @NonNull LinearLayout linkedDocsCompleteSection,
                                    @NonNull LinearLayout linkedDocsParentLayout,
                                    @NonNull LinearLayout linkedProblemParentLayout,
                                    @NonNull LinearLayout linkedProblemsCompleteSection,
                                    @NonNull LinearLayout llDetailCarePlanContributingServices,
                                    @NonNull LinearLayout llDetailCarePlanLinkedDocs,
                                    @NonNull LinearLayout llDetailCarePlanLinkedProblems,
                                    @NonNull LinearLayout careplanExistingPlanNamedPersonProfessionalContactsContainer,
                                    @NonNull EmisTextView noContributingServices,
                                    @NonNull EmisTextView noLinkedDocs,
                                    @NonNull EmisTextView noLinkedProblems,
                                    @NonNull EmisTextView careplanExistingPlanNotifyProfessionalContactsHeader,
                                    @NonNull EmisWebView webView,
                                    @NonNull EmisTextView tvCarePlanDetailsLinkedCareEpisode,
                                    @NonNull EmisTextView tvCarePlanEndDate,
                                    @NonNull EmisTextView tvCarePlanEndNotes,
                                    @NonNull EmisTextView tvCarePlanEndReason,
                                    @NonNull EmisTextView tvCarePlanOutcome,
                                    @NonNull EmisTextView tvDetailCarePlanCode,
                                    @NonNull EmisTextView tvDetailCarePlanConsentNotes,
                                    @NonNull EmisTextView tvDetailCarePlanCreated,
                                    @NonNull EmisTextView tvDetailCarePlanNamedClinician,
                                    @NonNull EmisTextView tvDetailCarePlanNamedPerson,
                                    @NonNull EmisTextView tvDetailCarePlanPatientAgrees,
                                    @NonNull EmisTextView tvDetailCarePlanPatientHaveCapacity,
                                    @NonNull EmisTextView tvDetailCarePlanReason,
                                    @NonNull EmisTextView tvDetailCarePlanResponsiblePerson,
                                    @NonNull EmisTextView tvDetailCarePlanResponsibleService,
                                    @NonNull EmisTextView tvDetailCarePlanReviewDate,
                                    @NonNull EmisTextView tvDetailCarePlanReviewTime,
                                    @NonNull EmisTextView tvDetailCarePlanStatus,
                                    @NonNull EmisTextView tvDetailCarePlanTitle,
                                    @NonNull EmisTextView existingPlanAddedByDetail,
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
        // Assignments follow field order, one per field. Java rejects a final field that is left
        // unassigned, but not two same-typed arguments assigned to each other's fields, so such a
        // swap here still compiles.
        this.carePlanDetailsLinkedCareEpisodeContainer = carePlanDetailsLinkedCareEpisodeContainer;
        this.carePlanEndedPropertiesContainer = carePlanEndedPropertiesContainer;
        this.detailTvDue = detailTvDue;
        this.detailTvOverDue = detailTvOverDue;
        this.linkedDocsCompleteSection = linkedDocsCompleteSection;
        this.linkedDocsParentLayout = linkedDocsParentLayout;
        this.linkedProblemParentLayout = linkedProblemParentLayout;
        this.linkedProblemsCompleteSection = linkedProblemsCompleteSection;
        this.llDetailCarePlanContributingServices = llDetailCarePlanContributingServices;
        this.llDetailCarePlanLinkedDocs = llDetailCarePlanLinkedDocs;
        this.llDetailCarePlanLinkedProblems = llDetailCarePlanLinkedProblems;
        this.careplanExistingPlanNamedPersonProfessionalContactsContainer = careplanExistingPlanNamedPersonProfessionalContactsContainer;
        this.noContributingServices = noContributingServices;
        this.noLinkedDocs = noLinkedDocs;
        this.noLinkedProblems = noLinkedProblems;
        this.careplanExistingPlanNotifyProfessionalContactsHeader = careplanExistingPlanNotifyProfessionalContactsHeader;
        // Only the reference is stored; nothing here loads content into the web view or changes
        // its settings.
        this.webView = webView;
        this.tvCarePlanDetailsLinkedCareEpisode = tvCarePlanDetailsLinkedCareEpisode;
        this.tvCarePlanEndDate = tvCarePlanEndDate;
        this.tvCarePlanEndNotes = tvCarePlanEndNotes;
        this.tvCarePlanEndReason = tvCarePlanEndReason;
        this.tvCarePlanOutcome = tvCarePlanOutcome;
        this.tvDetailCarePlanCode = tvDetailCarePlanCode;
        this.tvDetailCarePlanConsentNotes = tvDetailCarePlanConsentNotes;
        this.tvDetailCarePlanCreated = tvDetailCarePlanCreated;
        this.tvDetailCarePlanNamedClinician = tvDetailCarePlanNamedClinician;
        this.tvDetailCarePlanNamedPerson = tvDetailCarePlanNamedPerson;
        this.tvDetailCarePlanPatientAgrees = tvDetailCarePlanPatientAgrees;
        this.tvDetailCarePlanPatientHaveCapacity = tvDetailCarePlanPatientHaveCapacity;
        this.tvDetailCarePlanReason = tvDetailCarePlanReason;
        this.tvDetailCarePlanResponsiblePerson = tvDetailCarePlanResponsiblePerson;
        this.tvDetailCarePlanResponsibleService = tvDetailCarePlanResponsibleService;
        this.tvDetailCarePlanReviewDate = tvDetailCarePlanReviewDate;
        this.tvDetailCarePlanReviewTime = tvDetailCarePlanReviewTime;
        this.tvDetailCarePlanStatus = tvDetailCarePlanStatus;
        this.tvDetailCarePlanTitle = tvDetailCarePlanTitle;
        this.existingPlanAddedByDetail = existingPlanAddedByDetail;
        this.detailContainerOne = detailContainerOne;
        this.detailContainerTwo = detailContainerTwo;
        this.detailContainerThree = detailContainerThree;
        // dividerOne keeps its place among the detail containers here as well.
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
        // The section containers and dividers are assigned in the same alternating order as their
        // fields.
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
