/*
 * Bundles the inputs for recording a patient outcome: a consultation id, a schedule id, an integer
 * outcome code, and optional service, patient, care-episode, slot and outcome-detail objects. Each
 * constructor argument is copied into a mutable property of the same name, so callers read and
 * replace these values after construction rather than through the constructor.
 */
package com.beltalia.emismobile.entities

import android.os.Parcel
import android.os.Parcelable

class PatientOutcomeParams(
    localConsultationId: String?,
    localPatientScheduleId: String?,
    patientOutcomeEnum: Int,
    serviceAndStates: ServiceAndStates?,
    patientDetails: PatientDetails?,
    careEpisodeWrapper: CareEpisodeWrapper?,
    slot: Slot?,
    localDischargeOrRejectReferralOutcome: LocalDischargeOrRejectReferralOutcome?,
    localChangeServiceOutcome: LocalPatientOutcomeChangeService?
) : Parcelable {

    var patientOutcomeEnum = 0

    var serviceAndStates: ServiceAndStates? = null
    var patientDetails: PatientDetails? = null
    var careEpisodeWrapper: CareEpisodeWrapper? = null
    var slot: Slot? = null

    var localDischargeOrRejectReferralOutcome: LocalDischargeOrRejectReferralOutcome? = null
    var localChangeServiceOutcome: LocalPatientOutcomeChangeService? = null
    var localConsultationId: String? = null
    var localPatientScheduleId: String? = null

    /**
     * The constructor arguments are plain parameters, not properties, so this block is what keeps
     * them. It runs after the null and zero initializers above because it comes later in the class
     * body, and so it overwrites those defaults.
     */
    init {
        this.patientOutcomeEnum = patientOutcomeEnum

        this.serviceAndStates = serviceAndStates
        this.patientDetails = patientDetails
        this.careEpisodeWrapper = careEpisodeWrapper
        this.slot = slot

        this.localDischargeOrRejectReferralOutcome = localDischargeOrRejectReferralOutcome
        this.localChangeServiceOutcome = localChangeServiceOutcome

        this.localConsultationId = localConsultationId
        this.localPatientScheduleId = localPatientScheduleId
    }

    /**
     * Supplies positional defaults: both ids null, an outcome code of 0 and every object null.
     */
    constructor() : this(null, null, 0, null, null, null, null, null, null)

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(1)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PatientOutcomeParams> = object : Parcelable.Creator<PatientOutcomeParams> {
            override fun createFromParcel(source: Parcel): PatientOutcomeParams {
                source.readInt()
                return PatientOutcomeParams()
            }

            override fun newArray(size: Int): Array<PatientOutcomeParams?> {
                return arrayOfNulls(size)
            }
        }
    }
}
