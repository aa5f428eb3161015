/*
 * Splits a patient's cached referrals into self, inbound and outbound lists, shows each in its own
 * RecyclerView section, and turns a tapped entry into a prefilled inbound referral form. onAttach
 * takes the hosting CareRecordActivity. onViewCreated creates the data store, loads and sorts the
 * referrals, then sets headers and adapters, and refresh repeats the load and the list updates.
 * accept, with this fragment handed to each adapter as its Consumer, matches the entry's detail
 * against services, service types, clinical terms, pathways, episode titles and RTT statuses in
 * the store. It writes the matches as JSON into a LocalInboundReferral and swaps in
 * InboundReferralFragment. The three lists and allReferrals are shared state that sortReferrals
 * rebuilds on each load.
 */
package com.beltalia.emismobile.carerecord.referraldialog

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.beltalia.emismobile.carerecord.R
import com.beltalia.emismobile.carerecord.binding.ReferralStatusBinding
import com.beltalia.emismobile.carerecord.common.callbacks.Consumer
import com.beltalia.emismobile.carerecord.common.database.CareRecordStore
import com.beltalia.emismobile.carerecord.common.database.GsonProvider
import com.beltalia.emismobile.carerecord.common.util.CareRecordCache
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.carerecord.referral.adapter.ReferralEntryAdapter
import com.beltalia.emismobile.carerecord.inboundreferral.InboundReferralFragment
import com.beltalia.emismobile.entities.ClinicalTerm
import com.beltalia.emismobile.entities.LocalInboundReferral
import com.beltalia.emismobile.entities.OrganisationCarePathway
import com.beltalia.emismobile.entities.OrganisationEpisodeTitle
import com.beltalia.emismobile.entities.ProblemsEntry
import com.beltalia.emismobile.entities.ReferralEntry
import com.beltalia.emismobile.entities.ReferralType
import com.beltalia.emismobile.entities.Service
import com.beltalia.emismobile.entities.ServiceType
import com.beltalia.emismobile.entities.SystemRttStatus
import com.beltalia.emismobile.entities.enums.RTTMeasurementTypeEnum
import com.beltalia.emismobile.entities.enums.ReferralPurposeEnum
import com.beltalia.emismobile.entities.referral.detail.ReferralDetailItem
import com.beltalia.emismobile.framework.util.AnalyticsHelper
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.DateTimeUtils
import com.beltalia.emismobile.framework.util.JsonUtils
import com.beltalia.emismobile.framework.util.UserFeatureFlags
import com.beltalia.emismobile.resources.CustomLinearLayoutManager
import com.beltalia.emismobile.resources.DividerItemDecoration
import com.beltalia.emismobile.resources.ResourceConstants

class ReferralStatusFragment : Fragment(), Consumer<ReferralEntry> {

    /**
     * Set in onAttach by casting the context, so a host that is not a CareRecordActivity makes
     * onAttach throw a ClassCastException.
     */
    private var careRecordActivity: CareRecordActivity? = null
    /**
     * This and the other two per-type lists are rebuilt by sortReferrals on each load with a
     * non-null list, and stay null until then.
     */
    private var inboundReferrals: ArrayList<ReferralEntry>? = null
    private var outboundReferrals: ArrayList<ReferralEntry>? = null
    private var inboundAdapter: ReferralEntryAdapter? = null
    private var outboundAdapter: ReferralEntryAdapter? = null
    private var selfReferrals: ArrayList<ReferralEntry>? = null
    private var selfReferralAdapter: ReferralEntryAdapter? = null
    /**
     * Assigned in onViewCreated; accept and the find helpers read it, and while it is null every
     * lookup in them yields null and its field is left unset.
     */
    private var dataSource: CareRecordStore? = null
    /**
     * Holds the form built by the latest accept call; it is replaced on every call.
     */
    private var referralRequest: LocalInboundReferral? = null
    /**
     * Read by the find helpers and buildLinkedProblems, so accept sets it before calling them.
     */
    private var referralDetail: ReferralDetailItem? = null

    /**
     * Builds an inbound referral prefilled from the selected entry and opens it in the add referral screen.
     */
    override fun accept(o: ReferralEntry) {
        val item = o as ReferralEntry
        referralDetail = item.referralDetail

        referralRequest = LocalInboundReferral()

        var targetService: Service? = null
        val services = dataSource?.getAllServices()
        // The first service whose id equals the detail's referralTargetGuid; with no match
        // referralTarget is left unset below.
        val sv = services?.find { s -> s?.id == referralDetail?.referralTargetGuid }
        if (sv != null) targetService = sv

        var serviceType: ServiceType? = null
        val serviceTypes = dataSource?.getServiceTypes(null)
        // Matched on codeId against the detail's serviceTypeId; the null argument is passed
        // through as it stands.
        val st = serviceTypes?.find { serviceType -> serviceType?.codeId == referralDetail?.serviceTypeId }
        if (st != null) serviceType = st

        var clinicalTerm: ClinicalTerm? = null
        val clinicalTerms = dataSource?.getClinicalTerms()
        val ct = clinicalTerms?.find { term -> term?.codeId == referralDetail?.codeId }
        if (ct != null) clinicalTerm = ct

        // Fully qualified to name the entity ReferralReason class directly.
        val referReasons = ArrayList<com.beltalia.emismobile.entities.ReferralReason>()
        if (referralDetail != null && referralDetail?.referralReasons != null) {
            // Each detail reason is copied with its codeId, term and isPrimary, an empty string as
            // third argument and true as the last argument.
            referralDetail?.referralReasons?.forEach { term ->
                val reason = com.beltalia.emismobile.entities.ReferralReason(
                    term.codeId,
                    term.term,
                    "",
                    term.isPrimary,
                    true
                )
                referReasons.add(reason )
            }
        }

        // These four helpers depend on referralDetail, which was assigned at the top of this
        // method.
        val problems = buildLinkedProblems()
        val carePathway = findCarePathway()
        val infoType = findRttStatus()
        val episodeTitle = findEpisodeTitle()

        referralRequest?.modeType = ResourceConstants.editLabelAlt
        referralDetail?.referralObservationGuid?.let { referralRequest?.referralGuid = it }
        // Slot id and patient id come from the host; if the fragment is detached both stay unset.
        careRecordActivity?.let {
            it.slot?.let { slot -> referralRequest?.slotId = slot.slotId }
            it.patientDetails?.let { patient -> referralRequest?.patientId = patient.internalId }
        }
        targetService?.let { referralRequest?.referralTarget = JsonUtils.toJson(it) }
        serviceType?.let { referralRequest?.serviceType = JsonUtils.toJson(it) }
        referralDetail?.referralReceivedDate?.let { referralRequest?.referralReceivedDate = it }
        referralDetail?.referralMadeDate?.let { referralRequest?.referralMadeDate = it }
        // Keeps only the time part, so a value ending in T14:30:00 becomes 14:30:00; the made time
        // below is derived the same way.
        referralRequest?.referralReceivedTime = DateTimeUtils.reformatDate(
            referralDetail?.referralReceivedDate,
            "yyyy-MM-dd'T'HH:mm:ss",
            "HH:mm:ss"
        )
        referralRequest?.referralMadeTime = DateTimeUtils.reformatDate(
            referralDetail?.referralMadeDate,
            "yyyy-MM-dd'T'HH:mm:ss",
            "HH:mm:ss"
        )
        referralDetail?.urgency?.let { referralRequest?.urgency = it }
        clinicalTerm?.let { referralRequest?.clinicalTerm = JsonUtils.toJson(it) }
        // Purpose is set to the self referral text for every tapped entry, whichever list it came
        // from.
        referralRequest?.purpose = ReferralPurposeEnum.SELFREFERRAL.displayText
        referralDetail?.referralMode?.let { referralRequest?.referralMode = it }
        // Always assigned, even when no reasons were copied.
        referralRequest?.referralReasons = JsonUtils.toJson(referReasons)
        referralRequest?.comment = referralDetail?.comment ?: ""
        referralRequest?.ubrn = referralDetail?.ubrn ?: ""

        // let runs even when referralDetail is null, so a null or false nhs flag both pick the
        // private label.
        referralDetail?.nhs.let {
            if (it == true) {
                careRecordActivity?.getString(R.string.referral_nhs)?.let { label ->
                    referralRequest?.nhsPrivate = label
                }
            } else {
                careRecordActivity?.getString(R.string.referral_private)?.let { label ->
                    referralRequest?.nhsPrivate = label
                }
            }
        }

        // Transport is copied only when non-empty, otherwise the form keeps its own default.
        referralDetail?.transport.let {
            if (!it.isNullOrEmpty()) {
                referralRequest?.transport = it
            }
        }
        // A transportId of null or 0 leaves the form's default in place.
        referralDetail?.transportId.let {
            if (it != null && it != 0) referralRequest?.transportId = it
        }

        referralRequest?.linkedProblems = JsonUtils.toJson(problems)
        // A type id such as 5 is written as "5"; a null or 0 id falls back to the allied health
        // professional RTT code.
        referralDetail?.rttMeasurementTypeId.let {
            if (it != null && it != 0L) {
                referralRequest?.rttMeasurementType = referralDetail?.rttMeasurementTypeId.toString()
            } else {
                referralRequest?.rttMeasurementType = RTTMeasurementTypeEnum.ALLIED_HEALTH_PROFESSIONAL_RTT_MEASUREMENT.code
            }
        }

        // The RTT status, pathway and episode title are each written only when a match was found.
        infoType?.let { referralRequest?.initialRTTPeriodCode = JsonUtils.toJson(it) }
        carePathway?.let { referralRequest?.carePathway = JsonUtils.toJson(it) }
        episodeTitle?.let { referralRequest?.episodeTitle = JsonUtils.toJson(it) }
        referralDetail?.clinicalDate?.let { referralRequest?.earliestClinicalAppropriateDate = it }

        // Opens the form flagged as coming from the referral tab and not from an appointment.
        val addReferralFragment = InboundReferralFragment.newInstance(referralRequest, isFromReferralTab = true, isFromAppointment = false)
        // Replaces the content of fragment_container under the tag "Add_Referral".
        careRecordActivity?.replaceFragment(R.id.fragment_container, addReferralFragment, "Add_Referral", false)
    }
    /**
     * Assigned in onCreateView; every method that touches the views must run after that, or
     * reading it throws.
     */
    private lateinit var binding: ReferralStatusBinding
    /**
     * The full cached list, kept to show the total count in the tablet header.
     */
    private var allReferrals: ArrayList<ReferralEntry>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Records the screen view once for each fragment creation.
        activity?.let { AnalyticsHelper.trackScreen(it, "Referral Screen") }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = ReferralStatusBinding.inflate(inflater, container, false)
        
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A null host gives null here, and null == false is false, so loading then passes false.
        val sharedData = careRecordActivity?.showSharedData
        dataSource = GsonProvider.create()
        // For example showSharedData false gives loadReferrals(true); loading runs before the
        // headers so their counts use the fresh lists.
        loadReferrals(sharedData == false)

        val inboundReferralLayoutManager = CustomLinearLayoutManager(requireActivity())
        val outboundReferralLayoutManager = CustomLinearLayoutManager(requireActivity())
        binding.inboundReferralsList.layoutManager = inboundReferralLayoutManager
        binding.outboundReferralsList.layoutManager = outboundReferralLayoutManager
        binding.selfReferralsList.layoutManager = CustomLinearLayoutManager(requireActivity())

        if (!AppUtils.isTablet) {
            // Phone headers show each count in brackets, such as a title followed by (3).
            val selfReferralTitle = "${getString(R.string.self_referrals)}(${selfReferrals?.size})"
            val inboundReferralTitle = "${getString(R.string.inbound_referrals)}(${inboundReferrals?.size})"
            val outboundReferralTitle = "${getString(R.string.outbound_referrals)}(${outboundReferrals?.size})"
            binding.selfReferralsHeader.text = selfReferralTitle
            binding.inboundReferralsHeader.text = inboundReferralTitle
            binding.outboundReferralsHeader.text = outboundReferralTitle
        } else {
            // Tablets show one combined header counting every cached referral, including entries
            // whose type is neither inbound nor outbound.
            binding.allReferralsHeader.visibility = View.VISIBLE
            val allReferralsTitle = "${getString(R.string.all_referrals)}(${allReferrals?.size})"
            binding.allReferralsHeader.text = allReferralsTitle
        }

        // Both section headers are hidden first, then exactly one is shown: the tablet one on tablets,
        // the phone one on phones.
        if (selfReferrals.isNullOrEmpty().not()) {
            binding.selfReferralsSection.visibility = View.VISIBLE
            binding.selfReferralsTabletHeader.visibility = View.GONE
            binding.selfReferralsHeader.visibility = View.GONE
            if (AppUtils.isTablet) {
                binding.selfReferralsTabletHeader.visibility = View.VISIBLE
            } else {
                binding.selfReferralsHeader.visibility = View.VISIBLE;
            }

            // binding.i is hidden when AppUtils.isSessionIdAtLeast(2) is false.
            if (!AppUtils.isSessionIdAtLeast(2)) {
                binding.i.visibility = View.GONE
            }

            // An adapter kept from an earlier view is attached to the new RecyclerView and given
            // the current entries instead of creating another.
            if (selfReferralAdapter != null) {
                binding.selfReferralsList.addItemDecoration(DividerItemDecoration(activity, null))
                binding.selfReferralsList.adapter = selfReferralAdapter
                selfReferrals?.let { selfReferralAdapter?.setEntries(it) }
            } else {
                binding.selfReferralsList.addItemDecoration(DividerItemDecoration(activity, null))
                selfReferrals?.let {
                    // Only the self referral adapter gets true as its third argument.
                    selfReferralAdapter = ReferralEntryAdapter(it, careRecordActivity,true, this@ReferralStatusFragment)
                    binding.selfReferralsList.adapter = selfReferralAdapter;
                }
            }
        } else {
            binding.selfReferralsSection.visibility = View.GONE
        }
        // The inbound and outbound sections are laid out after the self section in the same pass.
        updateInboundList()
        updateOutboundList()
    }

    private fun loadReferrals(fromServer: Boolean) {
        // Bundle.getInt returns 0 when no patientId argument was given.
        val patientId = requireArguments().getInt("patientId")
        // The cache result is cast to a nullable ArrayList; when it is null sortReferrals leaves
        // the previous lists as they were.
        allReferrals = CareRecordCache.getReferrals(patientId, fromServer) as ArrayList<ReferralEntry>?
        sortReferrals(allReferrals)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Stored for accept, refresh and onResume.
        careRecordActivity = context as CareRecordActivity
    }

    private fun updateInboundList() {
        // With entries, the header suited to the device is shown along with the list. With none,
        // the phone header and the empty view are shown on any device, and the list is hidden.
        if (inboundReferrals.isNullOrEmpty().not()) {

            binding.inboundReferralsHeader.visibility = View.GONE
            binding.inboundReferralsTabletHeader.visibility = View.GONE
            if (AppUtils.isTablet) {
                binding.inboundReferralsTabletHeader.visibility = View.VISIBLE
            } else {
                binding.inboundReferralsHeader.visibility = View.VISIBLE
            }

            // binding.g is hidden when AppUtils.isSessionIdAtLeast(2) is false.
            if (!AppUtils.isSessionIdAtLeast(2)) {
                binding.g.visibility = View.GONE
            }

            // The adapter outlives refreshes; the divider is added only when the list has no
            // decoration, so repeated updates do not stack dividers.
            if (inboundAdapter != null) {
                if (binding.inboundReferralsList.itemDecorationCount == 0) {
                    binding.inboundReferralsList.addItemDecoration(DividerItemDecoration(activity, null))
                }
                binding.inboundReferralsList.adapter = inboundAdapter
                inboundAdapter?.setEntries(inboundReferrals)
            } else {
                binding.inboundReferralsList.addItemDecoration(DividerItemDecoration(activity, null))
                inboundAdapter = ReferralEntryAdapter(inboundReferrals, careRecordActivity, false, this@ReferralStatusFragment)
                binding.inboundReferralsList.adapter = inboundAdapter
            }
            binding.noInboundReferrals.visibility = View.GONE
            binding.inboundReferralsList.visibility = View.VISIBLE
        } else {
            binding.inboundReferralsHeader.visibility = View.VISIBLE
            binding.inboundReferralsTabletHeader.visibility = View.GONE
            binding.inboundReferralsList.visibility = View.GONE
            binding.noInboundReferrals.visibility = View.VISIBLE
        }
    }

    private fun updateOutboundList() {
        // Same layout rules as the inbound list, with the outbound headers and empty
        // view.
        if (outboundReferrals.isNullOrEmpty().not()) {
            binding.outboundReferralsHeader.visibility = View.GONE
            binding.outboundReferralsTabletHeader.visibility = View.GONE
            if (AppUtils.isTablet) {
                binding.outboundReferralsTabletHeader.visibility = View.VISIBLE
            } else {
                binding.outboundReferralsHeader.visibility = View.VISIBLE
            }

            if (!AppUtils.isSessionIdAtLeast(2)) {
                // binding.h is hidden when AppUtils.isSessionIdAtLeast(2) is false.
                binding.h.visibility = View.GONE
            }

            // Reuses the outbound adapter across refreshes in the same way as the inbound one.
            if (outboundAdapter != null) {
                if (binding.outboundReferralsList.itemDecorationCount == 0) {
                    binding.outboundReferralsList.addItemDecoration(DividerItemDecoration(activity, null))
                }
                binding.outboundReferralsList.adapter = outboundAdapter
                outboundAdapter?.setEntries(outboundReferrals)
            } else {
                binding.outboundReferralsList.addItemDecoration(DividerItemDecoration(activity, null))
                outboundAdapter = ReferralEntryAdapter(outboundReferrals, careRecordActivity, false, this@ReferralStatusFragment)
                binding.outboundReferralsList.adapter = outboundAdapter
            }
            binding.noOutboundReferrals.visibility = View.GONE
            binding.outboundReferralsList.visibility = View.VISIBLE
        } else {
            binding.outboundReferralsHeader.visibility = View.VISIBLE
            binding.outboundReferralsTabletHeader.visibility = View.GONE
            binding.outboundReferralsList.visibility = View.GONE
            binding.noOutboundReferrals.visibility = View.VISIBLE
        }
    }

    /**
     * Inbound entries go to the self list only when referral details are allowed and their detail
     * has isSelfReferral true, otherwise to the inbound list; outbound entries go to the outbound
     * list and any other type to none of them.
     */
    private fun sortReferrals(referrals: List<ReferralEntry>?) {
        if (referrals != null) {
            // Fresh lists are made on each call, so entries from an earlier load never carry over.
            inboundReferrals = ArrayList()
            outboundReferrals = ArrayList()
            selfReferrals = ArrayList();

            for (entry in referrals) {
                // The String?.equals extension returns false for a null type, so such entries are
                // skipped.
                if (entry?.type.equals(ReferralType.INBOUND.value)) {
                    if (UserFeatureFlags.isReferralDetailsAllowed()) {
                        if (entry.referralDetail != null) {
                            if (entry.referralDetail?.isSelfReferral == true) {
                                selfReferrals?.add(entry)
                            } else {
                                inboundReferrals?.add(entry)
                            }
                        } else {
                            inboundReferrals?.add(entry)
                        }
                    } else {
                        inboundReferrals?.add(entry)
                    }
                } else if (entry?.type.equals(ReferralType.OUTBOUND.value)) {
                    outboundReferrals?.add(entry)
                }
            }
        }

    }

    override fun onResume() {
        super.onResume()
        // Collapses the host's header each time the fragment resumes.
        careRecordActivity?.setHeaderExpanded(false)
    }

    /**
     * Reloads with fromServer set to the negation of showSharedData, then updates counts and
     * lists; with no host the lists are not reloaded.
     */
    fun refresh() {
        careRecordActivity?.let { loadReferrals(!it.showSharedData) }
        // The self list only receives entries if its adapter already exists; its section
        // visibility is not recomputed here, unlike the inbound and outbound sections.
        selfReferrals?.let { selfReferralAdapter?.setEntries(it) }
        if (!AppUtils.isTablet) {
            binding.selfReferralsHeader.text = "${getString(R.string.self_referrals)}(${selfReferrals?.size})"
            binding.inboundReferralsHeader.text = "${getString(R.string.inbound_referrals)}(${inboundReferrals?.size})"
            binding.outboundReferralsHeader.text = "${getString(R.string.outbound_referrals)}(${outboundReferrals?.size})"
        } else {
            binding.allReferralsHeader.text = "${getString(R.string.all_referrals)}(${allReferrals?.size})"
        }
        updateInboundList()
        updateOutboundList()
    }

    /**
     * Returns the first pathway whose guid equals the detail's carePathwayGuid, or null when the
     * store is unset, has no pathways or none match.
     */
    private fun findCarePathway(): OrganisationCarePathway? {
        val pathways = dataSource?.getCarePathways()
        if (pathways.isNullOrEmpty().not()) {
            for (pw in pathways!!) {
                if (pw?.guid == referralDetail?.carePathwayGuid) {
                    return pw
                }
            }
        }
        return null
    }

    private fun findEpisodeTitle(): OrganisationEpisodeTitle? {
        // The episode title is searched only within the titles of the matched care pathway, so no
        // pathway means no title.
        if (findCarePathway() != null) {
            val pathway = findCarePathway()
            if (pathway?.organisationEpisodeTitles.isNullOrEmpty().not()) {
                val titles = findCarePathway()?.organisationEpisodeTitles
                if (titles != null) {
                    for (t in titles) {
                        // The first title whose guid equals the detail's episodeTitleGuid is
                        // returned.
                        if (t.guid == referralDetail?.episodeTitleGuid) {
                            return t
                        }
                    }
                }
            }
        }
        return null
    }

    private fun findRttStatus(): SystemRttStatus? {
        val statuses = dataSource?.getSystemRttStatuses()
        if (statuses.isNullOrEmpty().not()) {
            for (d in statuses!!) {
                // The status codeId is a string, so the numeric code id is compared through
                // toString, for example 30 matches "30".
                if (referralDetail?.rttPeriodStatusCodeId != null
                    && d.codeId == referralDetail?.rttPeriodStatusCodeId.toString()
                ) {
                    return d
                }
            }
        }
        return null
    }

    /**
     * Turns each linked problem of the selected detail into a ProblemsEntry; with none the result
     * is an empty list.
     */
    private fun buildLinkedProblems(): List<ProblemsEntry> {
        val problemsList: MutableList<ProblemsEntry> = ArrayList()
        val linkedProblems = referralDetail?.linkedProblems

        if (linkedProblems.isNullOrEmpty().not()) {
            for (problem in linkedProblems!!) {
                val entry = ProblemsEntry()
                // organisationId is filled from the patient's internalId as text when the host has
                // patient details.
                careRecordActivity?.patientDetails?.let { patient ->
                    entry.organisationId = patient.internalId.toString()
                }
                entry.problemGuid = problem.problemGuid
                // The observation id is widened to Long for problemId.
                entry.problemId = problem.observationId.toLong()
                entry.term = problem.displayName
                entry.onsetDate = problem.onSetDate
                // Every linked problem copied here is marked archived.
                entry.archived = true
                problemsList.add(entry)
            }
        }
        return problemsList
    }

    companion object
}
