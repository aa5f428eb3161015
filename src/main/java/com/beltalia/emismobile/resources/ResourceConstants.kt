package com.beltalia.emismobile.resources

object ResourceConstants {

    /** The demo data set named by the launch intent's "dataset" extra; null outside the demo. */
    var defaultTitle: String? = null

    var endLabel = "End"
    var healthAdminLabel = "Health Administration"

    var readLabel = "Read"
    @JvmField var endedStatus = "Ended"
    var actionsLabel = "Actions"

    val activatedLabel = "Activated"
    @JvmField var dormantLabel = "Dormant"
    val draftedLabel = "Drafted"
    @JvmField var rejectedLabel = "Rejected"
    val reviewedLabel = "Reviewed"
    var goalsLabel = "Goals"

    val syncHandlerName = "MedicationReferenceSyncHandler"

    /**
     * Differs from invalidId and noneIndex (-1), so a comparison with either never matches this
     * value.
     */
    val invalidIndex = -2
    /**
     * A String, so it compares only with text, never with the Int invalidId.
     */
    val sentinelText = "-1"

    val snomedLabel = "Snomed"

    val invalidId = -1
    val noneIndex = -1

    val inboundLabel = "Inbound"

    val typeCode = "T"

    val pageSize = 50

    /** Flag value 0 of the photo IsUploaded/SyncFailed columns and of a non-numeric template code. */
    val rowCount = 0

    val selectedPositionDefault = 0
    val defaultOffset = 0
    val defaultCount = 0

    @JvmField var addLabel = "Add"

    private val initialStep = 1

    val stepSize = 2

    @JvmField var firstOption = 1
    @JvmField var secondOption = 2

    @JvmField var defaultOption = 1
    @JvmField var fallbackOption = 2

    @JvmField var daysInWeek = 7

    // Day numbers 1 to 7
    @JvmField val dayNumbers: ArrayList<Int> = arrayListOf(1, 2, 3, 4, 5, 6, 7)

    val initialPage = 1

    var selectedPosition = 0

    /**
     * Reading this before the first assignment throws UninitializedPropertyAccessException.
     */
    lateinit var selectedName: String
    @JvmField var selectedIndex = 0

    val maxTabs = 3

    val maxLength = 8

    var organisationLabel = "Organisation"
    var serviceLabel = "Service"
    var teamLabel = "Team"

    @JvmField var ePaperLabel = "ePaper"
    @JvmField var healthAdministrationKey = "HealthAdministration"

    // Care plan detail labels
    val carePlanTitleLabel = "Care plan title"
    val codeLabel = "Code"
    val reasonForPlanLabel = "Reason for plan"
    val linkedDocumentsLabel = "Linked document(s)"
    val linkedProblemsLabel = "Linked problem(s)"
    val linkedCareEpisodeLabel = "Linked care episode"
    val dateCreatedLabel = "Date created"
    val createdByLabel = "Created by"
    val carePlanReviewDateLabel = "Care plan review date"
    val carePlanReviewTimeLabel = "Care plan review time"

    val capacityQuestionLabel = "Does the patient have capacity to consent?"
    val consentQuestionLabel = "Does the patient consent to the care plan?"
    val consentNotesLabel = "Consent notes"
    val responsibleServiceLabel = "Responsible service"
    val responsiblePersonLabel = "Responsible person/team"
    val namedClinicianLabel = "Named clinician"
    val namedPersonLabel = "Named person"
    val contributingServicesLabel = "Contributing service(s)"
    val professionalContactsLabel = "Professional contact(s)"

    val resourcesNotesLabel = "Resources/notes"
    val resourcesNotesKey = "ResourcesNotes"

    val addedByLabel = "Added by"
    val goalConsentQuestionLabel = "Does the patient consent to the goal?"
    val goalReviewNotesLabel = "Goal review notes"
    val organisationPeopleKey = "OrganisationPeopleInvolved"

    val priorityLabel = "Priority"
    val notApplicableLabel = "NotApplicable"

    @JvmField var activeLabel = "Active"
    @JvmField var pastLabel = "Past"

    var sectionTitle = "Details"

    @JvmField var label = ""

    @JvmField var activeStatus = "Active"
    var draftStatus = "Draft"

    val descriptionLabel = "Description"

    val editLabel = "Edit"
    val activateLabel = "Activate"

    val pageLimit = 200

    val editedLabel = "Edited"

    val spanCount = 2

    /** Progress of the app-level sync, reset to 0 when one starts. */
    var syncProgress = 0

    /** The e-form flag of a local consultation or referral (eConsultation / eReferral). */
    fun getEFormValue(): Int = 1

    /** Request code of the patient search that the appointments screen starts for a result. */
    fun getPatientSearchRequestCode(): Int = 1100

    var deleteLabel = "Delete"

    val batchSize = 5

    /** Offline login attempts before the device locks. */
    fun getOfflineAttemptLimit(): Int = batchSize
    val startIndex = 1

    private val maxAttempts = 3
    private val retryLimit = 2

    val maxDaysAhead = 14

    @JvmField var numColumnsKey = "numColumns"
    @JvmField var groupSize = 3

    var flag = false;

    val reviewLabel = "Review"

    val newLabel = "New"
    private val secondsSuffix = ":00"
    /**
     * Same text as editLabel, but reassignable, so the two may differ at runtime.
     */
    @JvmField var editLabelAlt = "Edit"


    // Care plan edit pager: page 0 is the plan's details, 1 its goals, 2 the ended goals.
    val minRows = 0
    fun carePlanTabCount() = maxTabs
    fun goalsTabIndex() = minRows
    fun statusTabIndex() = startIndex
    fun selectedGoalsTabIndex() = stepSize

    // Menu options the care plan editor is opened with.
    fun newCarePlanOption() = newLabel
    fun editCarePlanOption() = editLabel
    fun activateCarePlanOption() = activateLabel
    fun reviewCarePlanOption() = reviewLabel
}
