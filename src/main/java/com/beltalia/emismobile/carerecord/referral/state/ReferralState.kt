/*
 * Keeps a referral's choices, dates and flags in a ViewModel backed by a SavedStateHandle. Each
 * property reads its value from the handle under a fixed string key on every access, and each
 * setter writes back under the same key, so the class holds no fields of its own. Values therefore
 * outlive configuration changes and can be restored through the handle after the process is
 * recreated. A key that was never written reads as null.
 */
package com.beltalia.emismobile.carerecord.referral.state

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import com.beltalia.emismobile.entities.ClinicalTerm
import com.beltalia.emismobile.entities.OrganisationCarePathway
import com.beltalia.emismobile.entities.OrganisationEpisodeTitle
import com.beltalia.emismobile.entities.ProblemsEntry
import com.beltalia.emismobile.entities.ReferralReason
import com.beltalia.emismobile.entities.Service
import com.beltalia.emismobile.entities.ServiceType
import com.beltalia.emismobile.entities.Slot
import com.beltalia.emismobile.entities.SystemRttStatus
import com.beltalia.emismobile.entities.referral.ui.InboundReferralAssignedToServiceUIModel
import java.util.Calendar

/**
 *  Referral states that holds data that persists on the lifecycle of an activity/fragment
 */
class ReferralState (val state: SavedStateHandle) : ViewModel() {

    //Referral target or Recipient of referral
    val selectedReferralTarget:Service?
        get() = state.get("selectedReferralTarget")

    //Referral service type
    val selectedServiceType: ServiceType?
        get() = state.get("selectedServiceType")

    /**
     * Unlike the other set functions here, this one accepts null, so the service type can be
     * stored as null.
     */
    fun setSelectedServiceType(serviceType: ServiceType?) = state.set("selectedServiceType", serviceType)

    //Service the inbound referral is assigned to
    val selectedAssignedService: InboundReferralAssignedToServiceUIModel?
        get() = state.get("selectedAssignedService")

    fun setSelectedAssignedService(assignedToServiceUIModel: InboundReferralAssignedToServiceUIModel) =
        state.set("selectedAssignedService", assignedToServiceUIModel)

    // Referral ClinicalTerm
    val selectedClinicalTerm: ClinicalTerm?
        get() = state.get("selectedClinicalTerm")

    // Referral RTTPeriodStatusCode
    val selectedInitialRTTPeriodCode: SystemRttStatus?
        get() = state.get("selectedInitialRTTPeriodCode")

    fun setSelectedInitialRTTPeriodCode(systemRttStatus: SystemRttStatus) {
        state["selectedInitialRTTPeriodCode"] = systemRttStatus
    }

    // Referral CarePathway
    val selectedCarePathway: OrganisationCarePathway?
        get() = state.get("selectedCarePathway")

    // Referral EpisodeTitle
    var selectedEpisodeTitle: OrganisationEpisodeTitle?
        get() = state.get("selectedEpisodeTitle")
        set(value) {
            // This is the only value here that can be assigned as a property. It accepts null and
            // writes under the same key that its getter reads.
            state["selectedEpisodeTitle"] = value
        }

    // Referral edited
    val edited: Boolean?
        get() = state.get("edited")

    /**
     * Until this is called, edited reads as null rather than false.
     */
    fun setEdited(edited: Boolean) {
        state["edited"] = edited
    }


    /**
     * Dates and times are kept twice, as strings and as Calendar values, under separate keys.
     * Nothing here keeps the two forms in step, so a caller that updates one must also update the
     * other.
     */
    val referralReceivedDate:String?
        get() = state["referralReceivedDate"]

    fun setReferralReceivedDate(date: String) = state.set("referralReceivedDate", date)

    val referralMadeDate:String?
        get() = state["referralMadeDate"]

    fun setReferralMadeDate(date: String) = state.set("referralMadeDate", date)

    val earliestClinicalAppropriateDate:String?
        get() = state["earliestClinicalAppropriateDate"]

    val referralReceivedTime:String?
        get() = state["referralReceivedTime"]

    fun setReferralReceivedTime(date: String) = state.set("referralReceivedTime", date)

    val referralMadeTime:String?
        get() = state["referralMadeTime"]

    fun setReferralMadeTime(date: String) = state.set("referralMadeTime", date)


    /**
     * Calendar is Serializable, which lets the handle save it. The handle rejects a value of a
     * type it cannot save at the moment it is set.
     */
    val referralReceivedDateCalendar:Calendar?
        get() = state["referralReceivedDateCalendar"]

    fun setReferralReceivedDateCalendar(calendar: Calendar) = state.set("referralReceivedDateCalendar", calendar)

    val referralMadeDateCalendar:Calendar?
        get() = state["referralMadeDateCalendar"]

    fun setReferralMadeDateCalendar(calendar: Calendar) = state.set("referralMadeDateCalendar", calendar)

    val referralReceivedTimeCalendar:Calendar?
        get() = state["referralReceivedTimeCalendar"]

    fun setReferralReceivedTimeCalendar(calendar: Calendar) = state.set("referralReceivedTimeCalendar", calendar)

    fun setReferralMadeTimeCalendar(calendar: Calendar) = state.set("referralMadeTimeCalendar", calendar)


    /**
     * The from and to times are separate keys, and nothing here checks their order.
     */
    val fromTimeCalendar:Calendar?
        get() = state["fromTimeCalendar"]

    fun setFromTimeCalendar(calendar: Calendar) = state.set("fromTimeCalendar", calendar)

    val toTimeCalendar:Calendar?
        get() = state["toTimeCalendar"]

    fun setToTimeCalendar(calendar: Calendar) = state.set("toTimeCalendar", calendar)

    val eReferralSlot:Slot?
        get() = state["eReferralSlot"]

    val isEPaperReferral:Boolean?
        get() = state["isEPaperReferral"]

    val isFromEPaper:Boolean?
        get() = state["isFromEPaper"]

    //problems related to a particular referral
    fun setSelectedLinkedProblems(linkedProblems: List<ProblemsEntry>) =
        state.set("selectedLinkedProblems", linkedProblems)

    /**
     * The stored value is cast to the getter's type without a check on read, so a value of another
     * type under this key fails only where it is used.
     */
    val selectedLinkedProblems:List<ProblemsEntry>?
        get() = state["selectedLinkedProblems"]

    //problems related to a particular referral
    val offlineLinkedProblems:List<String>?
        get() = state["offlineLinkedProblems"]

    //reasons for the referral
    fun setSelectedReferralReasons(referralReasons: List<ReferralReason>) =
        state.set("selectedReferralReasons", referralReasons)

    /**
     * Each list is stored under a single key, so a new selection is saved by passing the whole
     * list to its setter.
     */
    val selectedReferralReasons:List<ReferralReason>?
        get() = state["selectedReferralReasons"]

    /**
     * Like the other flags here, this one reads as null, not false, until it is stored.
     */
    val isLaunchedFromAppointment:Boolean?
        get() = state["isLaunchedFromAppointment"]

    companion object{

    }

}
