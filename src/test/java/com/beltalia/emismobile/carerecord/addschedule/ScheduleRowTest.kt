/*
 * Covers two store writes that feed the upload. A local schedule is saved, changed and updated,
 * and must still be one pending row with the change applied and one unsynced item. A cancellation
 * saved against a synced patient schedule must then come out of the sync DAO as one cancel body,
 * with its fields mapped to the names the upload uses.
 */
package com.beltalia.emismobile.carerecord.addschedule

import com.beltalia.emismobile.carerecord.common.database.GsonProvider
import com.beltalia.emismobile.entities.CancelledPatientSchedule
import com.beltalia.emismobile.entities.LocalPatientSchedule
import com.beltalia.emismobile.entities.PatientSchedule
import com.beltalia.emismobile.entities.User
import com.beltalia.emismobile.framework.util.UserSessionCache
import com.beltalia.emismobile.syncmanager.database.CarePlanSyncDao
import com.beltalia.emismobile.testing.FakeAndroidKeyStore
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The schedule form's LocalPatientSchedule row and the cancel dialog's CancelledPatientSchedule row. */
@RunWith(RobolectricTestRunner::class)
class ScheduleRowTest {

    @Test
    fun scheduleIsPendingAndAnEditReplacesItAndACancellationGoesToTheUpload() {
        FakeAndroidKeyStore.install()
        UserSessionCache.user = User().apply { userId = 501 }
        val store = GsonProvider.create()
        val schedule = LocalPatientSchedule().apply {
            localScheduleId = "s-1"; scheduleUserId = 64; slotId = 9; serviceId = "3"; slotTypeId = "4"; travelTime = 15
            visitDuration = 30; scheduleRecurrenceRule = "{\"daily\":{}}"; careEpisodeId = "77"; startDate = "2026-12-17T00:00:00"
        }
        // Save and update both use localScheduleId "s-1". Reading back travelTime 20 (not 15) with
        // an unsynced count of 1 shows the update replaced the row rather than adding one.
        store.saveLocalSchedule(schedule)
        schedule.travelTime = 20
        store.updateLocalSchedule(schedule)
        // Pending schedules are listed by scheduleUserId 64, the same key countUnsynced takes.
        val pending = store.getLocalSchedules(64)!!.single()!!
        assertEquals(listOf("s-1", "3", "77", "{\"daily\":{}}"), listOf(pending.localScheduleId, pending.serviceId, pending.careEpisodeId, pending.scheduleRecurrenceRule))
        assertEquals(listOf(20, 30, 1), listOf(pending.travelTime, pending.visitDuration, store.countUnsynced(64)))

        // The synced schedule "801" is stored with tempInt1 64 first, and 64 is the key the cancel
        // bodies are then fetched by.
        CarePlanSyncDao().savePatientSchedules(listOf(PatientSchedule().apply { id = "801"; tempInt1 = 64 }))
        store.saveCancelledSchedule(CancelledPatientSchedule().apply { description = "Moved away"; count = 9; patientScheduleRef = "801"; patientId = 501; slotId = 64 })
        // single() requires exactly one cancel body for key 64, and cancelSchedule must be present
        // on it.
        val cancel = CarePlanSyncDao().getCancelScheduleBodies(64).single().cancelSchedule!!
        assertEquals(listOf("Moved away", "801"), listOf(cancel.cancellationReason, cancel.patientScheduleId))
        // The mapping is crossed: the entity's count 9 is sent as slotId, and its slotId 64 is
        // sent as patientId. The description becomes cancellationReason, and patientScheduleRef
        // becomes patientScheduleId.
        assertEquals(listOf(9, 64), listOf(cancel.slotId, cancel.patientId))
    }
}
