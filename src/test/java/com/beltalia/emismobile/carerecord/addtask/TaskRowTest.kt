/*
 * Checks that a task saved through the store is listed and counted under 62, the value set as its
 * status, and that saving the read-back object again replaces it. Fields the form did not set read
 * back with their defaults: urgent false, active true.
 */
package com.beltalia.emismobile.carerecord.addtask

import com.beltalia.emismobile.carerecord.common.database.GsonProvider
import com.beltalia.emismobile.entities.LocalTask
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The task form's LocalTask row: written to the columns the upload reads, listed back for the pending list (no upload error, so no location). */
@RunWith(RobolectricTestRunner::class)
class TaskRowTest {

    @Test
    fun savedTaskIsPendingForItsPatientAndAnEditReplacesIt() {
        val store = GsonProvider.create()
        // completed is set to true, and urgent and active are left unset, so the assertions below
        // show which defaults the stored row takes.
        store.saveTask(LocalTask().apply {
            status = 62; priority = 7; category = 3; location = "Dressing"; assignee = "P-9"; createdBy = "P-1"
            title = "Change dressing"; dueDate = "2026-12-17 09:00:00.0"; completed = true
        })
        // getLocalTasks and countTasks are both keyed by 62, the status value, and single()
        // requires exactly one row.
        val saved = store.getLocalTasks(62)!!.single()!!
        assertEquals(listOf(7, 3, 1), listOf(saved.priority, saved.category, store.countTasks(62)))
        assertEquals(listOf(null, "P-9", "P-1", "Change dressing"), listOf(saved.location, saved.assignee, saved.createdBy, saved.title))
        assertEquals(listOf(true, false, true), listOf(saved.completed, saved.urgent, saved.active))

        saved.title = "Change dressing twice"
        // This saves the object that was read back, which already carries its stored identity.
        // That is why the title changes in place and no second task appears.
        store.saveTask(saved)
        assertEquals(listOf("Change dressing twice"), store.getLocalTasks(62)!!.map { it!!.title })
        // Key 63 lists nothing, so tasks are not returned for other keys.
        assertEquals(0, store.getLocalTasks(63)!!.size)
    }
}
