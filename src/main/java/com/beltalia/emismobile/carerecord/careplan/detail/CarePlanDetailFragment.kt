/*
 * Shows one care plan's full detail inside CareRecordActivity. The plan is read from an
 * activity-scoped CarePlanViewModel and written into a view binding that is built by hand.
 * onAttach stores the host activity, onCreate picks the displayed-field config for three sections,
 * onCreateView builds the binding, and onViewCreated fills the text views and builds rows at
 * runtime for linked documents, linked problems, contributing services and professional contacts.
 * Several sections depend on UserFeatureFlags, and updateFieldVisibility runs last, so its
 * per-field show or hide decisions override the visibility set while the views were being filled.
 */
package com.beltalia.emismobile.carerecord.careplan.detail

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.beltalia.emismobile.carerecord.CareRecordResources
import com.beltalia.emismobile.carerecord.binding.CarePlanDetailPackBinding
import com.beltalia.emismobile.carerecord.careplan.model.CarePlanModel
import com.beltalia.emismobile.carerecord.careplan.viewmodel.CarePlanViewModel
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.entities.CarePlanBase
import com.beltalia.emismobile.entities.CarePlanContributingServices
import com.beltalia.emismobile.entities.CarePlanLinkedProblem
import com.beltalia.emismobile.entities.config.CarePlanDisplayedField
import com.beltalia.emismobile.framework.util.AnalyticsHelper
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.DateTimeUtils
import com.beltalia.emismobile.framework.util.TextInformationHelper
import com.beltalia.emismobile.framework.util.UserFeatureFlags
import com.beltalia.emismobile.framework.util.UserSessionCache
import com.beltalia.emismobile.resources.ResourceConstants
import java.nio.charset.StandardCharsets

/**
 * The fragment must be hosted by CareRecordActivity, because onAttach casts its context to that
 * type and every runtime-built row uses it as the Context.
 */
class CarePlanDetailFragment : Fragment() {
    /**
     * Config fields for the description, organisation/people and resources/notes sections. It
     * stays null when UserSessionCache has no care plan config, and then updateFieldVisibility
     * does nothing.
     */
    private var displayedFields : List<CarePlanDisplayedField>? = null
    /**
     * The plan being shown. It is read once in onViewCreated from the shared view model's current
     * state, and every populate method and updateFieldVisibility reads it from here.
     */
    private var carePlanBase : CarePlanBase? = null

    /**
     * Filled by sortLinkedProblems with problems whose status equals
     * ResourceConstants.activeLabel. It stays null when the plan has no linkedProblems list.
     */
    private var activeLinkedProblems : ArrayList<CarePlanLinkedProblem>? = null
    /**
     * Problems whose status equals ResourceConstants.pastLabel. They are shown after the active
     * ones.
     */
    private var inactiveLinkedProblems : ArrayList<CarePlanLinkedProblem>? = null
    /**
     * Problems whose status equals ResourceConstants.healthAdminLabel. They are shown last, and
     * problems with any other status are not put in any of the three lists.
     */
    private var resolvedLinkedProblems : ArrayList<CarePlanLinkedProblem>? = null

	/**
	 * A copy of the plan's contributingServices, made in onViewCreated. It is null when the plan
	 * has none, and populateContributingServices tells null and empty apart.
	 */
	private var contributingServices : ArrayList<CarePlanContributingServices>? = null
	private lateinit var carePlanContributingServicesLinearLayout : LinearLayout

    /**
     * Assigned in onCreateView. Every lateinit view field below is taken from it in onViewCreated,
     * so those fields cannot be used before that point.
     */
    private lateinit var viewDetailBinding: CarePlanDetailPackBinding
    /**
     * Obtained from ViewModelProvider with the activity as owner, so it is the same instance other
     * fragments of CareRecordActivity get.
     */
    private lateinit var carePlanSharedViewModel : CarePlanViewModel

    private lateinit var carePlanName : TextView
    private lateinit var carePlanStatus : TextView
    private lateinit var carePlanCode : TextView
    private lateinit var carePlanReason : TextView
    private lateinit var carePlanLinkedProblemsLinearLayout : LinearLayout
    private lateinit var carePlanCreatedOn : TextView
    private lateinit var carePlanLinkedDocsLinearLayout : LinearLayout
    private lateinit var carePlanLinkedDocsParentLayout : LinearLayout
    private lateinit var carePlanReviewDate : TextView
    private lateinit var carePlanReviewTime : TextView
    private lateinit var carePlanPatientHaveCapacity : TextView
    private lateinit var carePlanPatientAgrees : TextView
    private lateinit var carePlanPatientConsentNotes : TextView
    private lateinit var carePlanResponsibleService : TextView
    private lateinit var carePlanResponsiblePersonName : TextView
    private lateinit var carePlanNamedClinician : TextView
    private lateinit var carePlanNamedPerson : TextView
    private lateinit var carePlanOverDue : TextView
    private lateinit var carePlanIsDue : TextView

	private lateinit var resourcesNotesWebView : WebView

	private lateinit var carePlanNoLinkedProblemsLinearLayout  : TextView
	private lateinit var carePlanNoContributingServicesLinearLayout  : TextView
	private lateinit var carePlanNoLinkedDocsLinearLayout  : TextView

	private lateinit var endedPropertiesContainer : LinearLayout
	private lateinit var endedOutcome: TextView
	private lateinit var endedReason: TextView
	private lateinit var endDate: TextView
	private lateinit var endedNotes: TextView

    private lateinit var linkedCareEpisodeContainer : LinearLayout
    private lateinit var tvLinkedCareEpisode : TextView
    private lateinit var carePlanLinkedDocsSection : LinearLayout
    private lateinit var carePlanLinkedProblemsParentLayout : LinearLayout
    private lateinit var carePlanLinkedProblemsSection : LinearLayout


    /**
     * Set in onAttach. The fragment lifecycle calls onAttach before onCreate, which is why
     * onCreate can already pass it to AnalyticsHelper.
     */
    private lateinit var careRecordActivity : CareRecordActivity

    /**
     * Records the screen view and keeps only the displayed fields whose displaySection belongs to
     * this screen. For example, a field from a different section never reaches
     * updateFieldVisibility.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // careRecordActivity is already set here because onAttach runs before onCreate.
        AnalyticsHelper.trackScreen(careRecordActivity, "Care Plan Detail Screen")
        val config = UserSessionCache.carePlanConfig
        // Without config, displayedFields stays null, and the section visibility left by the
        // populate methods is final.
        if (config != null) {
            // Only the fields of these sections are shown on the detail screen
            val fields = ArrayList<CarePlanDisplayedField>()
            for (field in config.carePlanDisplayedFields) {
                // The match is by exact equality on displaySection against three constants. Field
                // order from the config is kept.
                if (field.displaySection == ResourceConstants.descriptionLabel ||
                    field.displaySection == ResourceConstants.organisationPeopleKey ||
                    field.displaySection == ResourceConstants.resourcesNotesKey
                ) {
                    fields.add(field)
                }
            }
            displayedFields = fields

        }
    }

    /**
     * Inflates the detail layout without attaching it, then builds the binding from explicitly
     * looked-up children. Any missing id fails immediately rather than later at use.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Passing false for attach lets the FragmentManager add the returned view to container
        // itself.
        val headerView = layoutInflater.inflate(CareRecordResources.LayoutIds.CARE_PLAN_DETAIL_PACK, container, false)
        // Looks up a required child view and fails with the view binding's message when it is missing
        fun <T : View> requireChild(id: Int): T = headerView.findViewById<T>(id)
            ?: throw NullPointerException("Missing required view with ID: " + headerView.resources.getResourceName(id))
        // The arguments are positional, so their order must match the CarePlanDetailPackBinding
        // constructor parameters exactly. Swapping two ids of the same view type would compile but
        // bind the wrong views. The root cast throws ClassCastException if the layout root is not
        // a LinearLayout.
        viewDetailBinding = CarePlanDetailPackBinding(
            headerView as LinearLayout,
            requireChild(CareRecordResources.ViewIds.CARE_PLAN_DETAILS_LINKED_CARE_EPISODE_CONTAINER),
            requireChild(CareRecordResources.ViewIds.CARE_PLAN_ENDED_PROPERTIES_CONTAINER),
            requireChild(CareRecordResources.ViewIds.DETAIL_TV_DUE),
            requireChild(CareRecordResources.ViewIds.DETAIL_TV_OVER_DUE),
            requireChild(CareRecordResources.ViewIds.LINKED_DOCS_COMPLETE_SECTION),
            requireChild(CareRecordResources.ViewIds.LINKED_DOCS_PARENT_LAYOUT),
            requireChild(CareRecordResources.ViewIds.LINKED_PROBLEM_PARENT_LAYOUT),
            requireChild(CareRecordResources.ViewIds.LINKED_PROBLEMS_COMPLETE_SECTION),
            requireChild(CareRecordResources.ViewIds.LL_DETAIL_CARE_PLAN_CONTRIBUTING_SERVICES),
            requireChild(CareRecordResources.ViewIds.LL_DETAIL_CARE_PLAN_LINKED_DOCS),
            requireChild(CareRecordResources.ViewIds.LL_DETAIL_CARE_PLAN_LINKED_PROBLEMS),
            requireChild(CareRecordResources.ViewIds.CAREPLAN_EXISTING_PLAN_NAMED_PERSON_PROFESSIONAL_CONTACTS_CONTAINER),
            requireChild(CareRecordResources.ViewIds.NO_CONTRIBUTING_SERVICES),
            requireChild(CareRecordResources.ViewIds.NO_LINKED_DOCS),
            requireChild(CareRecordResources.ViewIds.NO_LINKED_PROBLEMS),
            requireChild(CareRecordResources.ViewIds.CAREPLAN_EXISTING_PLAN_NOTIFY_PROFESSIONAL_CONTACTS_HEADER),
            requireChild(CareRecordResources.ViewIds.TEXT_INFORMATION_WEBVIEW),
            requireChild(CareRecordResources.ViewIds.TV_CARE_PLAN_DETAILS_LINKED_CARE_EPISODE),
            requireChild(CareRecordResources.ViewIds.TV_CARE_PLAN_END_DATE),
            requireChild(CareRecordResources.ViewIds.TV_CARE_PLAN_END_NOTES),
            requireChild(CareRecordResources.ViewIds.TV_CARE_PLAN_END_REASON),
            requireChild(CareRecordResources.ViewIds.TV_CARE_PLAN_OUTCOME),
            requireChild(CareRecordResources.ViewIds.TV_DETAIL_CARE_PLAN_CODE),
            requireChild(CareRecordResources.ViewIds.TV_DETAIL_CARE_PLAN_CONSENT_NOTES),
            requireChild(CareRecordResources.ViewIds.TV_DETAIL_CARE_PLAN_CREATED),
            requireChild(CareRecordResources.ViewIds.TV_DETAIL_CARE_PLAN_NAMED_CLINICIAN),
            requireChild(CareRecordResources.ViewIds.TV_DETAIL_CARE_PLAN_NAMED_PERSON),
            requireChild(CareRecordResources.ViewIds.TV_DETAIL_CARE_PLAN_PATIENT_AGREES),
            requireChild(CareRecordResources.ViewIds.TV_DETAIL_CARE_PLAN_PATIENT_HAVE_CAPACITY),
            requireChild(CareRecordResources.ViewIds.TV_DETAIL_CARE_PLAN_REASON),
            requireChild(CareRecordResources.ViewIds.TV_DETAIL_CARE_PLAN_RESPONSIBLE_PERSON),
            requireChild(CareRecordResources.ViewIds.TV_DETAIL_CARE_PLAN_RESPONSIBLE_SERVICE),
            requireChild(CareRecordResources.ViewIds.TV_DETAIL_CARE_PLAN_REVIEW_DATE),
            requireChild(CareRecordResources.ViewIds.TV_DETAIL_CARE_PLAN_REVIEW_TIME),
            requireChild(CareRecordResources.ViewIds.TV_DETAIL_CARE_PLAN_STATUS),
            requireChild(CareRecordResources.ViewIds.TV_DETAIL_CARE_PLAN_TITLE),
            requireChild(CareRecordResources.ViewIds.EXISTING_PLAN_ADDED_BY_DETAIL),
            requireChild(CareRecordResources.ViewIds.CAREPLAN_EXISTING_PLAN_CREATEDDATE_DETAIL_CONTAINER),
            requireChild(CareRecordResources.ViewIds.REVIEW_TIME_DETAIL_CONTAINER),
            requireChild(CareRecordResources.ViewIds.CAREPLAN_EXISTING_PLAN_CATEGORY_DETAIL_CONTAINER),
            requireChild(CareRecordResources.ViewIds.CATEGORY_DETAIL_DIVIDER),
            requireChild(CareRecordResources.ViewIds.CAREPLAN_EXISTING_PLAN_CONTRIBUTING_SERVICES_DETAIL_CONTAINER),
            requireChild(CareRecordResources.ViewIds.CAREPLAN_EXISTING_PLAN_CARECODE_DETAIL_CONTAINER),
            requireChild(CareRecordResources.ViewIds.CAREPLAN_EXISTING_PLAN_REASON_DETAIL_CONTAINER),
            requireChild(CareRecordResources.ViewIds.CAREPLAN_EXISTING_PLAN_NAMED_CLINICIAN_DETAIL_CONTAINER),
            requireChild(CareRecordResources.ViewIds.CAREPLAN_EXISTING_PLAN_NAMED_PERSON_DETAIL_CONTAINER),
            requireChild(CareRecordResources.ViewIds.CAREPLAN_EXISTING_PLAN_PATIENT_CAPACITY_DETAIL_CONTAINER),
            requireChild(CareRecordResources.ViewIds.CAREPLAN_EXISTING_PLAN_PROFESSIONAL_CONTACTS_DETAIL_CONTAINER),
            requireChild(CareRecordResources.ViewIds.CAREPLAN_EXISTING_PLAN_RESOURSES_NOTES_DETAIL_CONTAINER),
            requireChild(CareRecordResources.ViewIds.CAREPLAN_EXISTING_PLAN_RESPONSIBLE_PERSON_DETAIL_CONTAINER),
            requireChild(CareRecordResources.ViewIds.CAREPLAN_EXISTING_PLAN_RESPONSIBLE_SERVICE_DETAIL_CONTAINER),
            requireChild(CareRecordResources.ViewIds.CAREPLAN_EXISTING_PLAN_ADDEDBY_DETAIL_CONTAINER),
            requireChild(CareRecordResources.ViewIds.ADDEDBY_DETAIL_DIVIDER),
            requireChild(CareRecordResources.ViewIds.CAREPLAN_EXISTING_PLAN_REVIEW_DATE_DETAIL_CONTAINER),
            requireChild(CareRecordResources.ViewIds.REVIEW_DATE_DETAIL_DIVIDER),
            requireChild(CareRecordResources.ViewIds.ACTIVE_CARE_PLAN_TITLE_CONTAINER),
            requireChild(CareRecordResources.ViewIds.ACTIVE_CARE_PLAN_TITLE_DIVIDER),
            requireChild(CareRecordResources.ViewIds.CAREPLAN_EXISTING_PLAN_PATIENT_CONSENT_NOTES_DETAIL_CONTAINER),
            requireChild(CareRecordResources.ViewIds.CAREPLAN_EXISTING_PLAN_SUMMARY_TEXT)

        )
        // headerContainer is the root view passed first to the binding, so the fragment's view is
        // the inflated layout itself.
        return viewDetailBinding.headerContainer
    }

    /**
     * Copies binding views into fields, reads the plan from the shared view model, fills every
     * section, and finally applies config-driven visibility.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        this.carePlanName = viewDetailBinding.tvDetailCarePlanTitle
        this.carePlanStatus = viewDetailBinding.tvDetailCarePlanStatus
        this.carePlanCode = viewDetailBinding.tvDetailCarePlanCode
        this.carePlanReason = viewDetailBinding.tvDetailCarePlanReason
        this.linkedCareEpisodeContainer = viewDetailBinding.carePlanDetailsLinkedCareEpisodeContainer
        this.tvLinkedCareEpisode = viewDetailBinding.tvCarePlanDetailsLinkedCareEpisode
        this.carePlanLinkedProblemsLinearLayout = viewDetailBinding.llDetailCarePlanLinkedProblems
        this.carePlanLinkedProblemsParentLayout = viewDetailBinding.linkedProblemParentLayout
        this.carePlanLinkedProblemsSection = viewDetailBinding.linkedProblemsCompleteSection
        this.carePlanLinkedDocsLinearLayout = viewDetailBinding.llDetailCarePlanLinkedDocs
        this.carePlanLinkedDocsParentLayout = viewDetailBinding.linkedDocsParentLayout
        this.carePlanLinkedDocsSection = viewDetailBinding.linkedDocsCompleteSection
        this.carePlanCreatedOn = viewDetailBinding.tvDetailCarePlanCreated
        this.carePlanReviewDate = viewDetailBinding.tvDetailCarePlanReviewDate
        this.carePlanReviewTime = viewDetailBinding.tvDetailCarePlanReviewTime
        this.carePlanPatientHaveCapacity = viewDetailBinding.tvDetailCarePlanPatientHaveCapacity
        this.carePlanPatientAgrees = viewDetailBinding.tvDetailCarePlanPatientAgrees
        this.carePlanPatientConsentNotes = viewDetailBinding.tvDetailCarePlanConsentNotes
        this.carePlanResponsibleService = viewDetailBinding.tvDetailCarePlanResponsibleService
        this.carePlanResponsiblePersonName = viewDetailBinding.tvDetailCarePlanResponsiblePerson
        this.carePlanNamedClinician = viewDetailBinding.tvDetailCarePlanNamedClinician
        this.carePlanNamedPerson = viewDetailBinding.tvDetailCarePlanNamedPerson
		this.carePlanContributingServicesLinearLayout = viewDetailBinding.llDetailCarePlanContributingServices
		this.resourcesNotesWebView = viewDetailBinding.webView

        this.carePlanNoLinkedProblemsLinearLayout = viewDetailBinding.noLinkedProblems
        this.carePlanNoLinkedDocsLinearLayout = viewDetailBinding.noLinkedDocs
		this.carePlanNoContributingServicesLinearLayout = viewDetailBinding.noContributingServices
        this.carePlanIsDue = viewDetailBinding.detailTvDue
        this.carePlanOverDue = viewDetailBinding.detailTvOverDue

		this.endedPropertiesContainer = viewDetailBinding.carePlanEndedPropertiesContainer
		this.endedOutcome = viewDetailBinding.tvCarePlanOutcome
		this.endedReason = viewDetailBinding.tvCarePlanEndReason
		this.endDate = viewDetailBinding.tvCarePlanEndDate
		this.endedNotes = viewDetailBinding.tvCarePlanEndNotes
        // Scoped to the activity, so the plan selected elsewhere in CareRecordActivity is visible
        // here.
        carePlanSharedViewModel =  ViewModelProvider(careRecordActivity).get(CarePlanViewModel::class.java)
        // The state value is read once and cast to CarePlanModel. A null state or a null
        // carePlanBase leaves every view at its layout default, apart from updateFieldVisibility
        // and summary text handling.
        carePlanBase = (carePlanSharedViewModel.carePlanState.value as CarePlanModel?)?.carePlanBase

        // The list is copied element by element into a new ArrayList. An empty source gives an
        // empty list, not null.
        if (carePlanBase?.contributingServices != null) {
            contributingServices = ArrayList()
            carePlanBase?.contributingServices?.forEach {
                contributingServices?.add(it)
            }
        }
        // All population happens only when a plan exists. The !! uses below rely on this check,
        // since nothing reassigns carePlanBase in between.
        if (carePlanBase != null) {
            carePlanName.text = carePlanBase?.name
            carePlanStatus.text = carePlanBase?.status
            carePlanCode.text = carePlanBase?.term
            carePlanReason.text = carePlanBase?.reason
            populateLinkedDocuments(carePlanBase!!)
            // With the flag on, the linked episode row shows its description or a "no linked care
            // episode" message. With the flag off, the whole row is removed.
            if (UserFeatureFlags.isVersion9715Supported()){
                val linkedEpisode = carePlanBase?.linkedEpisode
                val episodeDescription = linkedEpisode?.episodeDescription
                if (!episodeDescription.isNullOrEmpty()) {
                    tvLinkedCareEpisode.text = carePlanBase?.linkedEpisode?.episodeDescription
                } else {
                    // The fallback message is drawn in the detail text colour so that it looks
                    // like an ordinary value.
                    tvLinkedCareEpisode.setTextColor(ContextCompat.getColor(careRecordActivity, CareRecordResources.ColorResources.DETAIL_TEXT))
                    tvLinkedCareEpisode.text = getString(CareRecordResources.Strings.NO_LINKED_CARE_EPISODE)
                }
            } else {
                linkedCareEpisodeContainer.visibility = View.GONE
            }
            // Sorting must come before the emptiness check below, because that check reads the
            // three lists sortLinkedProblems creates.
            sortLinkedProblems(carePlanBase!!)
            if (UserFeatureFlags.isVersion9715Supported()) {
                // Rows are appended in three passes so that problems are grouped active, then
                // inactive, then resolved, whatever order the plan lists them in. If all three
                // lists are empty or null, the placeholder is shown and the list container is
                // hidden.
                if (!activeLinkedProblems.isNullOrEmpty() || !inactiveLinkedProblems.isNullOrEmpty() || !resolvedLinkedProblems.isNullOrEmpty()) {
                    populateLinkedProblems(activeLinkedProblems)
                    populateLinkedProblems(inactiveLinkedProblems)
                    populateLinkedProblems(resolvedLinkedProblems)
                } else {
                    carePlanNoLinkedProblemsLinearLayout.visibility = View.VISIBLE
                    carePlanLinkedProblemsParentLayout.visibility = View.GONE
                }
            } else {
                // When the flag is off the whole linked problems section is hidden.
                // updateFieldVisibility may still make it visible again afterwards.
                carePlanLinkedProblemsSection.visibility = View.GONE
            }

            val status = carePlanBase?.status
            val reviewDate = carePlanBase?.reviewDate
            // This is a case-sensitive match. Only an exact endedStatus value shows the ended
            // block from stored plan data.
            if (status.equals(ResourceConstants.endedStatus, false)) {
                endedPropertiesContainer.visibility = View.VISIBLE
                    // The sync-version flag chooses where the ended details come from: the nested
                    // endedCarePlanEntity, or flat fields on the plan itself.
                    if (UserFeatureFlags.isSyncVersionSupported()) {
                        // The plain let runs even when endedCarePlanEntity is null. In that case
                        // it is null, and each field becomes null text.
                        carePlanBase?.endedCarePlanEntity.let {
                            // Free-text other outcome and reason take priority when non-empty,
                            // otherwise the coded description is shown. For example, otherOutcome
                            // "" with outcomeDescription "Completed" shows "Completed".
                            endedOutcome.text = if (it?.otherOutcome.isNullOrEmpty()) it?.outcomeDescription else  it?.otherOutcome
                            endedReason.text = if (it?.otherReason.isNullOrEmpty()) it?.reasonDescription else it?.otherReason
                            // The end date is converted from yyyy-MM-dd'T'HH:mm:ss input to
                            // dd-MMM-yyyy, such as day, three-letter month, four-digit year.
                            endDate.text = DateTimeUtils.reformatDate(it?.endedDateTime, "yyyy-MM-dd'T'HH:mm:ss", "dd-MMM-yyyy")
                            endedNotes.text = it?.notes
                        }
                    } else {
                        endedOutcome.text = if (carePlanBase?.endedOtherOutcome.isNullOrEmpty()) carePlanBase?.endedOutcomeDescription else carePlanBase?.endedOtherOutcome
                        endedReason.text = if (carePlanBase?.endedOtherReason.isNullOrEmpty()) carePlanBase?.endedReasonDescription else carePlanBase?.endedOtherReason
                        endDate.text = DateTimeUtils.reformatDate(
                            carePlanBase?.endDate,
                            "yyyy-MM-dd'T'HH:mm:ss",
                            "dd-MMM-yyyy"
                        )
                        endedNotes.text = carePlanBase?.endedNotes
                    }
            } else {
                // A plan not yet in ended status but carrying the end action shows the end values
                // held in the view model's localEndCarePlan. Its date still comes from
                // endedCarePlanEntity.
                if (carePlanBase?.action== ResourceConstants.endLabel) {
                    val endCarePlan = carePlanSharedViewModel.localEndCarePlan
                    endedPropertiesContainer.visibility = View.VISIBLE
                    endedOutcome.text = endCarePlan?.outcome
                    endedReason.text = endCarePlan?.reason
                    endDate.text = DateTimeUtils.reformatDate(
                        carePlanBase?.endedCarePlanEntity?.endedDateTime,
                        "yyyy-MM-dd'T'HH:mm:ss",
                        "dd-MMM-yyyy"
                    )
                    endedNotes.text = endCarePlan?.notes
                } else {
                    // Any other plan hides the ended block entirely.
                    endedPropertiesContainer.visibility = View.GONE
                }
            }
            val createdOn = carePlanBase?.dateCreated
            val createdByName = carePlanBase?.createdByUserInRoleDisplayName
            // The created date and the added-by name are only written when present. Otherwise the
            // layout's default text stays.
            if (createdOn != null) {
                carePlanCreatedOn.text = DateTimeUtils.reformatDate(createdOn, "yyyy-MM-dd'T'HH:mm:ss", "dd-MMM-yyyy")
            }
            if (!createdByName.isNullOrEmpty()) {
                viewDetailBinding.existingPlanAddedByDetail.text = createdByName
            }
            // The review date is formatted unconditionally, so a null reviewDate is passed
            // straight to reformatDate.
            carePlanReviewDate.text = DateTimeUtils.reformatDate(reviewDate, "yyyy-MM-dd'T'HH:mm:ss", "dd-MMM-yyyy")
            // The overdue and due badges are only updated when both status and review date exist.
            // Otherwise both keep their layout visibility.
            if (status != null && reviewDate  != null) {
                // Overdue shows for a review time already past, unless the plan is draft or ended.
                // Both comparisons are case-sensitive.
                if (AppUtils.isDateTimeInPast(reviewDate, "yyyy-MM-dd'T'HH:mm:ss")) {
                    if (!status.equals(ResourceConstants.draftStatus, ignoreCase = false) &&
                        !status.equals(ResourceConstants.endedStatus, ignoreCase = false)
                    ) {
                        carePlanOverDue.visibility = View.VISIBLE
                    } else {
                        carePlanOverDue.visibility = View.GONE
                    }
                } else {
                    carePlanOverDue.visibility = View.GONE
                }
                // The due badge uses the same status exclusions, but is driven by the review date
                // being today rather than by a past time.
                if (AppUtils.isDateOnlyToday(reviewDate, "yyyy-MM-dd'T'HH:mm:ss")) {
                    if (!status.equals(ResourceConstants.draftStatus, ignoreCase = false) &&
                        !status.equals(ResourceConstants.endedStatus, ignoreCase = false)
                    ) {
                        carePlanIsDue.visibility = View.VISIBLE
                    } else {
                        carePlanIsDue.visibility = View.GONE
                    }
                } else {
                    carePlanIsDue.visibility = View.GONE
                }

            }

            // The time is formatted from reviewDate, not from reviewTime, taking only the HH:mm
            // part of the same timestamp.
            carePlanReviewTime.text = DateTimeUtils.reformatDate(reviewDate, "yyyy-MM-dd'T'HH:mm:ss", "HH:mm")
            val capacity = carePlanBase?.patientHasCapacityToConsent
            // The nullable Boolean maps true to Yes and false to No. Null leaves the view
            // untouched.
            if (capacity != null) {
                if (capacity) {
                    carePlanPatientHaveCapacity.text = getString(CareRecordResources.Strings.YES)
                } else {
                    carePlanPatientHaveCapacity.text = ( getString(CareRecordResources.Strings.NO))
                }
            }
            val patientAgrees = carePlanBase?.patientAgrees
            if (patientAgrees != null) {
                if (patientAgrees) {
                    carePlanPatientAgrees.text = getString(CareRecordResources.Strings.YES)
                } else {
                    carePlanPatientAgrees.text = (getString(CareRecordResources.Strings.NO))
                }
            }
            carePlanPatientConsentNotes.text = carePlanBase?.consentNotes
            carePlanResponsibleService.text = carePlanBase?.responsibleServiceName
            carePlanResponsiblePersonName.text = carePlanBase?.responsiblePersonName
            carePlanNamedClinician.text = carePlanBase?.namedClinicianName
            carePlanNamedPerson.text = carePlanBase?.namedPerson
            // Both calls read state set above. populateContributingServices uses the copied list
            // and populateProfessionalContacts uses carePlanBase.
            populateContributingServices()
            populateProfessionalContacts()

            val resourcesOrNotes = carePlanBase?.resourceOrNotes

            if (resourcesOrNotes != null) {
                // Content containing the RTF header marker goes through TextInformationHelper, and
                // its bytes are decoded as ISO-8859-1. Anything else is treated as HTML-ready
                // text.
                val resourcesNotesHTML = if (resourcesOrNotes.contains("{\\rtf1")) {
                    // RTF content is converted to HTML
                    val byteData = TextInformationHelper.getHTMLContent(resourcesOrNotes)
                    // A null result from the helper leaves resourcesNotesHTML null, and nothing is
                    // loaded into the WebView.
                    if (byteData != null) String(byteData, StandardCharsets.ISO_8859_1) else null
                } else {
                    // replace the \r\n line breaks with <br>
                    resourcesOrNotes.replace("\r\n", "<br>")
                }

                if (resourcesNotesHTML != null) {
                    // A custom CarePlanWebViewClient is installed before loading so that it
                    // handles this page.
                    resourcesNotesWebView.webViewClient = CarePlanWebViewClient()
                    // The content is loaded as a string with a null base URL and declared as UTF-8
                    // text/html.
                    resourcesNotesWebView.loadDataWithBaseURL(null, resourcesNotesHTML,
                        "text/html",
                        "utf-8", null)
                    // Pinch zoom is enabled without on-screen buttons. Overview mode with a wide
                    // viewport makes the page start zoomed out to fit its width.
                    resourcesNotesWebView.settings.builtInZoomControls = true
                    resourcesNotesWebView.settings.displayZoomControls = false
                    resourcesNotesWebView.settings.loadWithOverviewMode = true
                    resourcesNotesWebView.settings.useWideViewPort = true
                }
            }
        }
        // This runs after all population, even when carePlanBase is null, so config visibility has
        // the final say over every section it covers.
        updateFieldVisibility()

    }

	/**
	 * Splits the plan's linked problems into three fresh lists by exact status match. A null
	 * linkedProblems leaves all three lists null, and unmatched statuses are dropped.
	 */
	private fun sortLinkedProblems(carePlanBase: CarePlanBase) {
        val linkedProblems = carePlanBase.linkedProblems
        linkedProblems?.let {
            // New lists are created on each call, so a repeated call does not append duplicates to
            // old lists.
            activeLinkedProblems = ArrayList<CarePlanLinkedProblem>()
            inactiveLinkedProblems = ArrayList<CarePlanLinkedProblem>()
            resolvedLinkedProblems = ArrayList<CarePlanLinkedProblem>()
            for (carePlanLinkedProblem in linkedProblems) {
                val lpStatus = carePlanLinkedProblem.status
                if (lpStatus == ResourceConstants.activeLabel) {
                    activeLinkedProblems?.add(carePlanLinkedProblem)
                } else if (lpStatus == ResourceConstants.pastLabel) {
                    inactiveLinkedProblems?.add(carePlanLinkedProblem)
                } else if (lpStatus == ResourceConstants.healthAdminLabel) {
                    resolvedLinkedProblems?.add(carePlanLinkedProblem)
                }
            }
        }
	}

    /**
     * The cast fails with ClassCastException if the fragment is attached to any other activity
     * type.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        careRecordActivity = context as CareRecordActivity
    }

	/**
	 * Shows the "none" placeholder for a null or empty list, and otherwise adds one TextView per
	 * service to the container.
	 */
	private fun populateContributingServices() {
		// Null and empty both show the placeholder and hide the container.
		if (contributingServices.isNullOrEmpty())  {
			carePlanNoContributingServicesLinearLayout.visibility = View.VISIBLE
			carePlanContributingServicesLinearLayout.visibility = View.GONE
		}
		// An empty, non-null list passes this check but adds no rows. The placeholder stays
		// visible.
		if (contributingServices != null) {
			(contributingServices as ArrayList<CarePlanContributingServices>).forEach { planParam ->
				carePlanNoContributingServicesLinearLayout.visibility = View.GONE
				val contributingService = TextView(careRecordActivity)
				val paramsForContributingServices = LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT
				)
				contributingService.layoutParams = paramsForContributingServices
				contributingService.text = planParam.serviceName
				contributingService.setTextColor(ContextCompat.getColor(careRecordActivity, CareRecordResources.ColorResources.DETAIL_TEXT))
				// The padding values are raw pixels, not dp.
				contributingService.setPadding(0,5,0,5)
				carePlanContributingServicesLinearLayout.addView(contributingService)

			}
		}
	}

    /**
     * With the feature flag on, lists linked document titles as rows or shows the "none"
     * placeholder. With the flag off, the whole linked documents section is hidden.
     */
    private fun populateLinkedDocuments(carePlanBase: CarePlanBase) {
        if (UserFeatureFlags.isVersion9715Supported()){
            val linkedDocuments = carePlanBase.linkedDocuments
            // Returns early after showing the placeholder, so the loop below only sees a non-empty
            // list.
            if (linkedDocuments.isNullOrEmpty()) {
                carePlanNoLinkedDocsLinearLayout.visibility = View.VISIBLE
                carePlanLinkedDocsParentLayout.visibility = View.GONE
                return
            }
                carePlanNoLinkedDocsLinearLayout.visibility = View.GONE
            carePlanLinkedDocsParentLayout.visibility = View.VISIBLE

            // Each title is wrapped in its own horizontal LinearLayout, matching the row shape
            // used for linked problems.
            for (carePlanLinkedDoc in linkedDocuments) {
                val linkedDocumentTitle = TextView(careRecordActivity)
                linkedDocumentTitle.layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                linkedDocumentTitle.text = carePlanLinkedDoc.documentTitle
                linkedDocumentTitle.setPadding(0, 5, 0, 5)
                linkedDocumentTitle.setTextColor(ContextCompat.getColor(careRecordActivity, CareRecordResources.ColorResources.LINKED_ITEM_TEXT))
                val linkedDocumentsChildLinearLayout = LinearLayout(careRecordActivity)
                linkedDocumentsChildLinearLayout.orientation= LinearLayout.HORIZONTAL
                linkedDocumentsChildLinearLayout.addView(linkedDocumentTitle)
                carePlanLinkedDocsLinearLayout.addView(linkedDocumentsChildLinearLayout)
            }
            } else {
          // updateFieldVisibility can later show this section again when its config field is
          // available.
          carePlanLinkedDocsSection.visibility = View.GONE
        }
    }

	/**
	 * Appends one row per problem to the shared linked problems container. It is called three
	 * times in group order, and a null list adds nothing.
	 */
	private fun populateLinkedProblems(linkedProblems : ArrayList<CarePlanLinkedProblem>?) {
		if (linkedProblems != null) {
			linkedProblems.forEach { planLinkedProblem ->

				val linkedProblemStatus = TextView(careRecordActivity)
				val linkedProblemTitle = TextView(careRecordActivity)
				linkedProblemStatus.layoutParams = LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT
				)
				linkedProblemTitle.layoutParams = LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT
				)
				// The status is shown in brackets before the name. For example, status "Active"
				// with name "Asthma" reads "[Active]" then "Asthma".
				linkedProblemStatus.text = "[" +  planLinkedProblem.status  + "]"
				linkedProblemTitle.text = planLinkedProblem.displayName
				linkedProblemStatus.setPadding(0,5,0,5)
				// The left padding of 5 px separates the title from the bracketed status within
				// the same row.
				linkedProblemTitle.setPadding(5,5,0,5)
				linkedProblemTitle.setTextColor(ContextCompat.getColor(careRecordActivity, CareRecordResources.ColorResources.LINKED_ITEM_TEXT))
				val builderChild = LinearLayout(careRecordActivity)
				builderChild.orientation= LinearLayout.HORIZONTAL
				builderChild.addView(linkedProblemStatus)
				builderChild.addView(linkedProblemTitle)
				// Rows are only appended, so calling this again without clearing would duplicate
				// them.
				carePlanLinkedProblemsLinearLayout.addView(builderChild)

			}
		}
	}


    /**
     * For each configured field, shows or hides its container. A container is shown when the
     * config marks the field available or when the plan has content for it. The method then sets
     * the summary text visibility.
     */
    private fun updateFieldVisibility() {
        // Without config the method returns before the summary text step as well, so summaryText
        // keeps its layout visibility.
        if (displayedFields == null) return
        displayedFields?.forEach { field ->
            val isVisible = field.isAvailable
            // Fields are matched by displayValue. Unknown values match no branch and are ignored.
            when (field.displayValue) {
                ResourceConstants.carePlanTitleLabel -> setSectionVisibility(isVisible, carePlanBase?.name?.isNotEmpty(), viewDetailBinding.sectionContainerThree)
                // The code row counts as having content whenever code is non-null, even if it is
                // empty.
                ResourceConstants.codeLabel -> setSectionVisibility(isVisible, carePlanBase?.code != null, viewDetailBinding.detailContainerThree)
                ResourceConstants.reasonForPlanLabel -> setSectionVisibility(isVisible, carePlanBase?.reason?.isNotEmpty(), viewDetailBinding.detailContainerSix)
                ResourceConstants.linkedDocumentsLabel -> setSectionVisibility(isVisible, carePlanBase?.linkedDocuments?.isNotEmpty(), viewDetailBinding.linkedDocsCompleteSection)
                ResourceConstants.linkedProblemsLabel -> setSectionVisibility(isVisible, carePlanBase?.linkedProblems?.isNotEmpty(), viewDetailBinding.linkedProblemsCompleteSection)
                ResourceConstants.linkedCareEpisodeLabel -> setSectionVisibility(isVisible, carePlanBase?.linkedEpisode != null, viewDetailBinding.carePlanDetailsLinkedCareEpisodeContainer)
                ResourceConstants.dateCreatedLabel -> setSectionVisibility(isVisible, carePlanBase?.dateCreated?.isNotEmpty(), viewDetailBinding.detailContainerFive)
                ResourceConstants.addedByLabel -> setSectionVisibility(isVisible, carePlanBase?.createdByUserInRoleDisplayName?.isNotEmpty(), viewDetailBinding.detailContainerOne)
                ResourceConstants.carePlanReviewDateLabel -> setSectionVisibility(isVisible, carePlanBase?.reviewDate?.isNotEmpty(), viewDetailBinding.sectionContainerOne)
                // Review time visibility checks reviewTime, while the shown time text comes from
                // reviewDate.
                ResourceConstants.carePlanReviewTimeLabel -> setSectionVisibility(isVisible, carePlanBase?.reviewTime?.isNotEmpty(), viewDetailBinding.sectionContainerTwo)
                ResourceConstants.capacityQuestionLabel -> {
                    // Here hasContent is the capacity answer itself. An unavailable field with
                    // answer false or null is hidden, and with answer true it is shown.
                    setSectionVisibility(isVisible, carePlanBase?.patientHasCapacityToConsent, viewDetailBinding.detailContainerTwo)

                    // The consent question is handled only as a child of the capacity field, and
                    // only when hasChild is set and the child's displayValue matches. Consent
                    // notes are one level deeper and are matched by the grandchild's displayValue.
                    field.childDisplayedField?.let {
                        if (field.hasChild) {
                            if (it.displayValue == ResourceConstants.consentQuestionLabel) {
                                // The consent answer follows the same rule: true shows it, and
                                // false or null depends only on isAvailable.
                                setSectionVisibility(it.isAvailable, carePlanBase?.patientAgrees, viewDetailBinding.detailContainerNine)

                                if (it.hasChild) {
                                    it.childDisplayedField?.displayValue?.let { childFieldId ->
                                        if (childFieldId == ResourceConstants.consentNotesLabel) {
                                            it.childDisplayedField?.let { consentNotesField ->
                                                setSectionVisibility(consentNotesField.isAvailable, carePlanBase?.consentNotes?.isNotEmpty(), viewDetailBinding.sectionContainerFour)
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                ResourceConstants.responsibleServiceLabel -> setSectionVisibility(isVisible, carePlanBase?.responsibleServiceId?.isNotEmpty(), viewDetailBinding.detailContainerThirteen)
                // The responsible person row counts as having content if either a person id or a
                // team id is set.
                ResourceConstants.responsiblePersonLabel -> setSectionVisibility(isVisible, carePlanBase?.responsiblePersonId != null || carePlanBase?.responsibleTeamId != null, viewDetailBinding.detailContainerTwelve)
                ResourceConstants.namedClinicianLabel -> setSectionVisibility(isVisible, carePlanBase?.namedClinicianName?.isNotEmpty(), viewDetailBinding.detailContainerSeven)
                ResourceConstants.namedPersonLabel -> setSectionVisibility(isVisible, carePlanBase?.namedPerson?.isNotEmpty(), viewDetailBinding.detailContainerEight)
                ResourceConstants.contributingServicesLabel -> setSectionVisibility(isVisible, carePlanBase?.contributingServices?.isNotEmpty(), viewDetailBinding.detailContainerFour)
                ResourceConstants.professionalContactsLabel -> setSectionVisibility(isVisible, carePlanBase?.professionalContacts?.isNotEmpty(), viewDetailBinding.detailContainerTen)
                ResourceConstants.resourcesNotesLabel -> setSectionVisibility(isVisible, carePlanBase?.resourceOrNotes?.isNotEmpty(), viewDetailBinding.detailContainerEleven)
            }
        }

        // Determine the summary text visibility
        val shouldHideSummaryText =
            carePlanBase?.responsibleServiceId.isNullOrEmpty() &&
                    carePlanBase?.responsiblePersonId == null &&
                    carePlanBase?.responsibleTeamId == null &&
                    carePlanBase?.namedClinicianName.isNullOrEmpty() &&
                    carePlanBase?.namedPerson.isNullOrEmpty() &&
                    carePlanBase?.contributingServices.isNullOrEmpty()

        viewDetailBinding.summaryText.visibility =
            if (shouldHideSummaryText) View.GONE else View.VISIBLE
    }

    /**
     * Visible if the field is available or hasContent is exactly true. A null hasContent counts as
     * no content. For example, isAvailable false with content true gives VISIBLE, and false with
     * null gives GONE.
     */
    private fun setSectionVisibility(isAvailable: Boolean, hasContent: Boolean?, layout: LinearLayout?) {
        layout?.visibility = if (isAvailable || hasContent == true) View.VISIBLE else View.GONE
    }

    /**
     * Lists the plan's professional contacts using names from the cached patient record, or shows
     * the "none" header when the plan has none.
     */
    private fun populateProfessionalContacts() {

        val professionalContacts =  carePlanBase?.professionalContacts
        // An empty or null list shows the header and hides the container, then returns.
        if (professionalContacts.isNullOrEmpty())  {
            viewDetailBinding.careplanExistingPlanNotifyProfessionalContactsHeader.visibility = View.VISIBLE
            viewDetailBinding.careplanExistingPlanNamedPersonProfessionalContactsContainer.visibility = View.GONE
            return
        }
            viewDetailBinding.careplanExistingPlanNotifyProfessionalContactsHeader.visibility = View.GONE
        viewDetailBinding.careplanExistingPlanNamedPersonProfessionalContactsContainer.visibility = View.VISIBLE

        // Names come from the patient's own contacts in UserSessionCache. If there is no cached
        // patient, the container is left visible but empty.
        val allContacts = UserSessionCache.patient?.patientProfessionalContacts
        // A patient contact is kept only if both its contact id and its type id match one entry of
        // the plan. Rows therefore follow the patient list order, and plan entries with no match
        // in the patient list are not shown.
        val filteredList = allContacts?.filter { contact ->
            professionalContacts.any {
                it.professionalContactId == contact.professionalContactId &&
                        it.professionalContactTypeId == contact.professionalContactTypeId
            }
        }

        // The lambda parameter is a single patient contact even though it is named
        // professionalContacts. It shadows the plan list declared above.
        filteredList?.forEach {professionalContacts ->
            val professionalContact = TextView(careRecordActivity)
            professionalContact.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            professionalContact.text = professionalContacts.professionalContactName

            professionalContact.setTextColor(
                ContextCompat.getColor(
                    careRecordActivity,
                    CareRecordResources.ColorResources.DETAIL_TEXT
                )
            )
            professionalContact.setPadding(0, 5, 0, 5)
            viewDetailBinding.careplanExistingPlanNamedPersonProfessionalContactsContainer.addView(
                professionalContact
            )
        }
    }

    companion object

}
