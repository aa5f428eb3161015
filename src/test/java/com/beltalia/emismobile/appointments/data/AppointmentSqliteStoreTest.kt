package com.beltalia.emismobile.appointments.data

import android.content.ContentValues
import com.beltalia.emismobile.entities.User
import com.beltalia.emismobile.framework.database.DatabaseAccessor
import com.beltalia.emismobile.framework.util.UserSessionCache
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A1: the day's sessions, each with its slots, come from the store for the signed-in user. */
@RunWith(RobolectricTestRunner::class)
class AppointmentSqliteStoreTest {

    private fun session(id: Int, sessionId: Int, userId: Int, name: String) =
        ContentValues().apply {
            put("AppointmentSessionId", id); put("SessionId", sessionId); put("UserId", userId)
            put("SessionCategoryName", name); put("AvailableForMobile", "1")
            put("StartDatetime", "2026-12-16T09:00:00"); put("EndDateTime", "2026-12-16T12:00:00")
        }

    private fun slot(slotId: Int, sessionRow: Int, order: Int, patient: String) =
        ContentValues().apply {
            put("SlotId", slotId); put("AppointmentSessionId", sessionRow); put("SlotOrder", order)
            put("PatientId", slotId + 1000); put("PatientName", patient); put("SlotTypeDescription", "Home visit")
        }

    @Test
    fun daySessionsShowWithTheirSlotsForTheSignedInUserOnly() {
        // Signed in: the user is put in the cache's memory copy, since Robolectric has no
        // AndroidKeyStore for the encrypted copy that setUser also writes.
        UserSessionCache::class.java.getDeclaredField("cachedUser").apply { isAccessible = true }
            .set(UserSessionCache, User().apply { userId = 7 })
        val store = AppointmentDataProvider.createDataSource()
        DatabaseAccessor.insertRow("AppointmentSession", null, session(1, 11, 7, "Morning visits"))
        DatabaseAccessor.insertRow("AppointmentSession", null, session(2, 12, 7, "Afternoon clinic"))
        DatabaseAccessor.insertRow("AppointmentSession", null, session(3, 13, 8, "Someone else's"))
        DatabaseAccessor.insertRow("Slot", null, slot(101, 1, 1, "Ann Smith"))
        DatabaseAccessor.insertRow("Slot", null, slot(102, 1, 2, "Bob Jones"))
        DatabaseAccessor.insertRow("Slot", null, slot(103, 3, 1, "Not mine"))

        val sessions = store.appointmentJoins.associateBy { it.session?.name }

        assertEquals(setOf("Morning visits", "Afternoon clinic"), sessions.keys)
        assertEquals(listOf("Ann Smith", "Bob Jones"), sessions["Morning visits"]!!.slots!!.map { it.patientName })
        assertNull(sessions["Afternoon clinic"]!!.slots)
    }

    /** A1: each session's slots come in their slot order, whatever order the sync stored them in. */
    @Test
    fun slotsComeInTheirSlotOrderWithinEachSession() {
        UserSessionCache::class.java.getDeclaredField("cachedUser").apply { isAccessible = true }
            .set(UserSessionCache, User().apply { userId = 7 })
        val store = AppointmentDataProvider.createDataSource()
        DatabaseAccessor.insertRow("AppointmentSession", null, session(1, 11, 7, "Morning visits"))
        DatabaseAccessor.insertRow("AppointmentSession", null, session(2, 12, 7, "Afternoon clinic"))
        DatabaseAccessor.insertRow("Slot", null, slot(101, 1, 2, "Bob Jones"))
        DatabaseAccessor.insertRow("Slot", null, slot(102, 2, 1, "Cid Hale"))
        DatabaseAccessor.insertRow("Slot", null, slot(103, 1, 1, "Ann Smith"))

        assertEquals(listOf("Morning visits" to listOf("Ann Smith", "Bob Jones"), "Afternoon clinic" to listOf("Cid Hale")),
            store.appointmentJoins.map { it.session?.name to it.slots?.map { s -> s.patientName } })
    }
}
