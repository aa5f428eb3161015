/*
 * Stores one patient schedule as a mutable set of fields in two groups: the schedule-prefixed
 * properties with their flags, and the column fields for the LocalPatientSchedule table and
 * schedule editor. errorText, syncErrorMessage and scheduleError all read errorMessage, and the
 * first two also write it. equals compares the fields one by one, while hashCode uses only
 * scheduleId and localScheduleId. writeToParcel writes a marker int and then every field. CREATOR
 * skips the marker and reads the fields back in the same order onto a fresh default instance, so
 * any new field must be added at the same place in both lists.
 */
package com.beltalia.emismobile.entities

import android.os.Parcel
import android.os.Parcelable

/**
 * Has only the default constructor. Every field starts at the default shown beside it, and
 * createFromParcel also starts from this state before it overwrites the fields.
 */
class LocalPatientSchedule : Parcelable {

    /**
     * Together with localScheduleId, this is the only input to hashCode. Its default is 0.
     */
    var scheduleId = 0
    var localScheduleId: String? = null
    var slotId: Int = 0
    var scheduleUserId: Int = 0
    var scheduleStartTime: String? = null
    var scheduleEndTime: String? = null
    var scheduleDate: String? = null
    var scheduleNotes: String? = null
    var scheduleLocation: String? = null
    var scheduleDuration: Int = 0
    var scheduleInterval: Int = 0
    var scheduleType: String? = null
    var scheduleCategory: String? = null
    var scheduleStatus: String? = null
    var scheduleColour: String? = null
    var scheduleRecurrenceRule: String? = null
    var scheduleTitle: String? = null
    var scheduleTimeZone: String? = null
    var scheduleCreatedBy: String? = null
    var scheduleCount: Int = 0
    var scheduleExceptions: String? = null
    var scheduleReminder: String? = null
    var scheduleEndRule: String? = null
    var scheduleSource: String? = null
    var isAllDay: Boolean = false
    var scheduleRepeatCount: Int = 0
    /**
     * These start at 1, as do scheduleIndex and scheduleLimit. createFromParcel overwrites them
     * with the parcelled values, so the defaults only matter for instances built in code.
     */
    var scheduleVersion: Int = 1
    var scheduleSequence: Int = 1
    var scheduleLevel: Int = 1
    var scheduleMaxSlots: Int = 0
    var isConfirmed: Boolean = false
    var scheduleUrl: String? = null
    var scheduleContact: String? = null
    var scheduleResource: String? = null
    var scheduleIndex: Int = 1
    var scheduleClinicName: String? = null
    var scheduleRoomName: String? = null
    var scheduleProviderName: String? = null
    var scheduleLimit: Int = 1
    var scheduleTag: String? = null
    var scheduleGroup: String? = null
    var isCancelled: Boolean = false
    var scheduleWeight: Int = 0
    /**
     * Parcelled with writeParcelable and read back with ScheduleTemplate's class loader, so a null
     * template survives the round trip as null.
     */
    var scheduleTemplate: ScheduleTemplate? = null
    var scheduleCode: String? = null
    var isPrivate: Boolean = false
    var scheduleLabel: String? = null

    // The LocalPatientSchedule table's columns and the schedule editor's fields.
    var userId: Int = 0
    var serviceId: String? = null
    var careEpisodeId: String? = null
    var linkedCareEpisodeId: String? = null
    var locationId: String? = null
    var slotTypeId: String? = null
    var frequency: String? = null
    var recurrenceType: Int = 0
    var recurrenceDescription: String? = null
    var scheduleRecurrenceJson: String? = null
    var scheduleRef: String? = null
    var startDate: String? = null
    var createdDate: String? = null
    var lastModified: String? = null
    var predictedDate: String? = null
    var isPredictedEnabled: Boolean = false
    var timeBand: String? = null
    var visitDuration: Int = 0
    var travelTime: Int = 0
    var repeatCount: Int = 0
    var reason: String? = null
    var notes: String? = null
    var templateName: String? = null
    var templateDescription: String? = null
    var tempText1: String? = null
    /**
     * Both flags travel through the parcel as 1 or 0, like the other booleans here.
     */
    var isDraft: Boolean = false
    var isLocked: Boolean = false
    var errorMessage: String? = null

    // The sync handlers and the schedule list use these names for the ErrorMessage column.
    var errorText: String?
        get() = errorMessage
        set(value) { errorMessage = value }
    /**
     * Uses the same storage as errorText: setting either one changes errorMessage, so the last
     * write wins for all three names.
     */
    var syncErrorMessage: String?
        get() = errorMessage
        set(value) { errorMessage = value }
    /**
     * This view is read-only and has no setter. Code that must clear the message has to go through
     * errorMessage, errorText or syncErrorMessage.
     */
    val scheduleError: String? get() = errorMessage

    fun reasonText(): String? = reason

    fun notesText(): String? = notes

    /**
     * Gives callers a non-null string: a null rule comes back as an empty string, so an unset rule
     * and an empty one look the same.
     */
    fun getRecurrenceRuleOrEmpty(): String {
        return scheduleRecurrenceRule ?: ""
    }

    /**
     * As with the recurrence rule, a null title becomes an empty string.
     */
    fun getTitleOrEmpty(): String {
        return scheduleTitle ?: ""
    }

    /**
     * Checks the fields in turn and returns false at the first one that differs, so two schedules
     * are equal only when every compared field matches, including both id fields and errorMessage.
     * Strings are compared by value with !=, which treats two nulls as equal.
     */
    override fun equals(other: Any?): Boolean {
        if (other == null || other !is LocalPatientSchedule)
            return false
        if (localScheduleId != other.localScheduleId)
            return false
        if (scheduleId != other.scheduleId)
            return false
        if (slotId != other.slotId)
            return false
        if (scheduleUserId != other.scheduleUserId)
            return false
        if (scheduleStartTime != other.scheduleStartTime)
            return false
        if (scheduleEndTime != other.scheduleEndTime)
            return false
        if (scheduleDate != other.scheduleDate)
            return false
        if (scheduleNotes != other.scheduleNotes)
            return false
        if (scheduleLocation != other.scheduleLocation)
            return false
        if (scheduleDuration != other.scheduleDuration)
            return false
        if (scheduleInterval != other.scheduleInterval)
            return false
        if (scheduleType != other.scheduleType)
            return false
        if (scheduleCategory != other.scheduleCategory)
            return false
        if (scheduleStatus != other.scheduleStatus)
            return false
        if (scheduleColour != other.scheduleColour)
            return false
        if (scheduleRecurrenceRule != other.scheduleRecurrenceRule)
            return false
        if (scheduleTitle != other.scheduleTitle)
            return false
        if (scheduleTimeZone != other.scheduleTimeZone)
            return false
        if (scheduleCreatedBy != other.scheduleCreatedBy)
            return false
        if (scheduleCount != other.scheduleCount)
            return false
        if (scheduleSource != other.scheduleSource)
            return false
        if (scheduleReminder != other.scheduleReminder)
            return false
        if (scheduleExceptions != other.scheduleExceptions)
            return false
        if (scheduleEndRule != other.scheduleEndRule)
            return false
        if (isAllDay != other.isAllDay)
            return false
        if (scheduleRepeatCount != other.scheduleRepeatCount)
            return false
        if (scheduleVersion != other.scheduleVersion)
            return false
        if (scheduleSequence != other.scheduleSequence)
            return false
        if (scheduleLevel != other.scheduleLevel)
            return false
        if (scheduleMaxSlots != other.scheduleMaxSlots)
            return false
        if (scheduleUrl != other.scheduleUrl)
            return false
        if (scheduleContact != other.scheduleContact)
            return false
        if (scheduleResource != other.scheduleResource)
            return false
        if (scheduleIndex != other.scheduleIndex)
            return false
        if (scheduleClinicName != other.scheduleClinicName)
            return false
        if (scheduleRoomName != other.scheduleRoomName)
            return false
        if (scheduleProviderName != other.scheduleProviderName)
            return false
        if (scheduleLimit != other.scheduleLimit)
            return false
        if (scheduleTag != other.scheduleTag)
            return false
        if (scheduleGroup != other.scheduleGroup)
            return false
        if (scheduleWeight != other.scheduleWeight)
            return false
        if (isConfirmed != other.isConfirmed)
            return false
        if (isCancelled != other.isCancelled)
            return false
        // The template is compared with equals. Two schedules with null templates match here.
        if (scheduleTemplate != other.scheduleTemplate)
            return false
        if (scheduleCode != other.scheduleCode)
            return false
        if (isPrivate != other.isPrivate)
            return false
        // The editor and table columns are checked in one condition. Any single difference, such
        // as a changed isLocked or errorMessage, makes the schedules unequal.
        if (userId != other.userId || serviceId != other.serviceId ||
            careEpisodeId != other.careEpisodeId || linkedCareEpisodeId != other.linkedCareEpisodeId ||
            locationId != other.locationId || slotTypeId != other.slotTypeId ||
            frequency != other.frequency || recurrenceType != other.recurrenceType ||
            recurrenceDescription != other.recurrenceDescription ||
            scheduleRecurrenceJson != other.scheduleRecurrenceJson || scheduleRef != other.scheduleRef ||
            startDate != other.startDate || createdDate != other.createdDate ||
            lastModified != other.lastModified || predictedDate != other.predictedDate ||
            isPredictedEnabled != other.isPredictedEnabled || timeBand != other.timeBand ||
            visitDuration != other.visitDuration || travelTime != other.travelTime ||
            repeatCount != other.repeatCount || reason != other.reason || notes != other.notes ||
            templateName != other.templateName || templateDescription != other.templateDescription ||
            tempText1 != other.tempText1 || isDraft != other.isDraft || isLocked != other.isLocked ||
            errorMessage != other.errorMessage)
            return false
        // scheduleLabel is the last field checked. Reaching this line with matching labels means
        // every earlier comparison agreed.
        return if (scheduleLabel != other.scheduleLabel) false else true
    }

    /**
     * Uses only scheduleId and localScheduleId. Equal schedules always share both, so the hash
     * stays consistent with equals, but schedules that differ only in other fields land in the
     * same bucket. Example: scheduleId 5 with a null localScheduleId gives 31 * 5 + 0 = 155.
     * Changing either id while the object is held in a HashSet, or used as a HashMap key, leaves
     * it filed under the old hash.
     */
    override fun hashCode(): Int {
        var result = scheduleId
        result = 31 * result + (localScheduleId?.hashCode() ?: 0)
        return result
    }

    /**
     * No file descriptors are written, so no content flags are reported.
     */
    override fun describeContents(): Int {
        return 0
    }

    // A marker value is parcelled first, then every field in the order they are declared.
    override fun writeToParcel(dest: Parcel, flags: Int) {
        // createFromParcel reads this int and drops it without checking its value.
        dest.writeInt(1)
        dest.writeInt(scheduleId)
        dest.writeString(localScheduleId)
        dest.writeInt(slotId)
        dest.writeInt(scheduleUserId)
        dest.writeString(scheduleStartTime)
        dest.writeString(scheduleEndTime)
        dest.writeString(scheduleDate)
        dest.writeString(scheduleNotes)
        dest.writeString(scheduleLocation)
        dest.writeInt(scheduleDuration)
        dest.writeInt(scheduleInterval)
        dest.writeString(scheduleType)
        dest.writeString(scheduleCategory)
        dest.writeString(scheduleStatus)
        dest.writeString(scheduleColour)
        dest.writeString(scheduleRecurrenceRule)
        dest.writeString(scheduleTitle)
        dest.writeString(scheduleTimeZone)
        dest.writeString(scheduleCreatedBy)
        dest.writeInt(scheduleCount)
        dest.writeString(scheduleExceptions)
        dest.writeString(scheduleReminder)
        dest.writeString(scheduleEndRule)
        dest.writeString(scheduleSource)
        // Booleans travel as 1 or 0, and the reader turns any non-zero value into true.
        dest.writeInt(if (isAllDay) 1 else 0)
        dest.writeInt(scheduleRepeatCount)
        dest.writeInt(scheduleVersion)
        dest.writeInt(scheduleSequence)
        dest.writeInt(scheduleLevel)
        dest.writeInt(scheduleMaxSlots)
        dest.writeInt(if (isConfirmed) 1 else 0)
        dest.writeString(scheduleUrl)
        dest.writeString(scheduleContact)
        dest.writeString(scheduleResource)
        dest.writeInt(scheduleIndex)
        dest.writeString(scheduleClinicName)
        dest.writeString(scheduleRoomName)
        dest.writeString(scheduleProviderName)
        dest.writeInt(scheduleLimit)
        dest.writeString(scheduleTag)
        dest.writeString(scheduleGroup)
        dest.writeInt(if (isCancelled) 1 else 0)
        dest.writeInt(scheduleWeight)
        // writeParcelable records the template's class name ahead of its data, or a null marker
        // when there is no template.
        dest.writeParcelable(scheduleTemplate, flags)
        dest.writeString(scheduleCode)
        dest.writeInt(if (isPrivate) 1 else 0)
        dest.writeString(scheduleLabel)
        // The column group follows straight after scheduleLabel. The reader must keep exactly this
        // order because Parcel values carry no names.
        dest.writeInt(userId)
        dest.writeString(serviceId)
        dest.writeString(careEpisodeId)
        dest.writeString(linkedCareEpisodeId)
        dest.writeString(locationId)
        dest.writeString(slotTypeId)
        dest.writeString(frequency)
        dest.writeInt(recurrenceType)
        dest.writeString(recurrenceDescription)
        dest.writeString(scheduleRecurrenceJson)
        dest.writeString(scheduleRef)
        dest.writeString(startDate)
        dest.writeString(createdDate)
        dest.writeString(lastModified)
        dest.writeString(predictedDate)
        dest.writeInt(if (isPredictedEnabled) 1 else 0)
        dest.writeString(timeBand)
        dest.writeInt(visitDuration)
        dest.writeInt(travelTime)
        dest.writeInt(repeatCount)
        dest.writeString(reason)
        dest.writeString(notes)
        dest.writeString(templateName)
        dest.writeString(templateDescription)
        dest.writeString(tempText1)
        dest.writeInt(if (isDraft) 1 else 0)
        dest.writeInt(if (isLocked) 1 else 0)
        // errorMessage is the last value. The three error aliases read through it, so they come
        // back with it.
        dest.writeString(errorMessage)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<LocalPatientSchedule> {
            // Returns an array of nulls for the caller to fill.
            override fun newArray(size: Int): Array<LocalPatientSchedule?> {
                return arrayOfNulls(size)
            }

            override fun createFromParcel(source: Parcel): LocalPatientSchedule {
                // Consumes the marker written first by writeToParcel. Without this read, every
                // later field would be shifted by one int.
                source.readInt()
                // The fields are read back in the order writeToParcel wrote them.
                return LocalPatientSchedule().apply {
                    scheduleId = source.readInt()
                    localScheduleId = source.readString()
                    slotId = source.readInt()
                    scheduleUserId = source.readInt()
                    scheduleStartTime = source.readString()
                    scheduleEndTime = source.readString()
                    scheduleDate = source.readString()
                    scheduleNotes = source.readString()
                    scheduleLocation = source.readString()
                    scheduleDuration = source.readInt()
                    scheduleInterval = source.readInt()
                    scheduleType = source.readString()
                    scheduleCategory = source.readString()
                    scheduleStatus = source.readString()
                    scheduleColour = source.readString()
                    scheduleRecurrenceRule = source.readString()
                    scheduleTitle = source.readString()
                    scheduleTimeZone = source.readString()
                    scheduleCreatedBy = source.readString()
                    scheduleCount = source.readInt()
                    scheduleExceptions = source.readString()
                    scheduleReminder = source.readString()
                    scheduleEndRule = source.readString()
                    scheduleSource = source.readString()
                    isAllDay = source.readInt() != 0
                    scheduleRepeatCount = source.readInt()
                    scheduleVersion = source.readInt()
                    scheduleSequence = source.readInt()
                    scheduleLevel = source.readInt()
                    scheduleMaxSlots = source.readInt()
                    isConfirmed = source.readInt() != 0
                    scheduleUrl = source.readString()
                    scheduleContact = source.readString()
                    scheduleResource = source.readString()
                    scheduleIndex = source.readInt()
                    scheduleClinicName = source.readString()
                    scheduleRoomName = source.readString()
                    scheduleProviderName = source.readString()
                    scheduleLimit = source.readInt()
                    scheduleTag = source.readString()
                    scheduleGroup = source.readString()
                    isCancelled = source.readInt() != 0
                    scheduleWeight = source.readInt()
                    // Uses ScheduleTemplate's class loader to rebuild the template. A null written
                    // by writeParcelable comes back as null.
                    scheduleTemplate = source.readParcelable(ScheduleTemplate::class.java.classLoader)
                    scheduleCode = source.readString()
                    isPrivate = source.readInt() != 0
                    scheduleLabel = source.readString()
                    // From here on the column group is read, in the same order it was written
                    // after scheduleLabel.
                    userId = source.readInt()
                    serviceId = source.readString()
                    careEpisodeId = source.readString()
                    linkedCareEpisodeId = source.readString()
                    locationId = source.readString()
                    slotTypeId = source.readString()
                    frequency = source.readString()
                    recurrenceType = source.readInt()
                    recurrenceDescription = source.readString()
                    scheduleRecurrenceJson = source.readString()
                    scheduleRef = source.readString()
                    startDate = source.readString()
                    createdDate = source.readString()
                    lastModified = source.readString()
                    predictedDate = source.readString()
                    isPredictedEnabled = source.readInt() != 0
                    timeBand = source.readString()
                    visitDuration = source.readInt()
                    travelTime = source.readInt()
                    repeatCount = source.readInt()
                    reason = source.readString()
                    notes = source.readString()
                    templateName = source.readString()
                    templateDescription = source.readString()
                    tempText1 = source.readString()
                    isDraft = source.readInt() != 0
                    isLocked = source.readInt() != 0
                    // This is the last read. If the reader and writer lists ever differ, values
                    // shift and fields such as this one receive another field's data.
                    errorMessage = source.readString()
                }
            }
        }
    }
}
