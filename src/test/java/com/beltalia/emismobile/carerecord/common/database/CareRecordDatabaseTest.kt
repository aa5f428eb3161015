/*
 * Checks the care record store that GsonProvider.create returns against rows written through it or
 * through the sync's ReferenceDataWriter. It covers unsynced counting and listing of one patient's
 * local consultations, and the search for preparations by keyword.
 */
package com.beltalia.emismobile.carerecord.common.database

import com.beltalia.emismobile.entities.LocalConsultation
import com.beltalia.emismobile.entities.Preparation
import com.beltalia.emismobile.entities.PreparationKeywordDataEntity
import com.beltalia.emismobile.syncmanager.database.ReferenceDataWriter
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The care record's store over the app's own database (the manifest's Application opens it). */
@RunWith(RobolectricTestRunner::class)
class CareRecordDatabaseTest {

    @Test
    fun pendingConsultationIsCountedAndListedForTheSummaryButADraftIsNotCounted() {
        val store = GsonProvider.create()
        store.saveLocalConsultation(LocalConsultation().apply { patientId = 42; consultationGuid = "c-1" })
        // Same patient as c-1, and drafted = true is the only difference, so the count below
        // isolates the draft rule.
        store.saveLocalConsultation(LocalConsultation().apply { patientId = 42; consultationGuid = "c-2"; drafted = true })

        // Only c-1 counts for patient 42, while the listing below returns both rows.
        assertEquals(1, store.countUnsynced(42))
        val listed = store.getLocalConsultations(42)!!.filterNotNull()
        assertEquals(listOf("c-1", "c-2"), listed.mapNotNull { it.consultationGuid }.sorted())
        // Sorting by guid first lines the drafted flags up with c-1 and c-2, whatever order the
        // store returns them in.
        assertEquals(listOf(false, true), listed.sortedBy { it.consultationGuid ?: "" }.map { it.drafted })
        assertEquals(0, store.countUnsynced(43))
    }

    @Test
    fun preparationsWrittenBySyncAreFoundByKeyword() {
        val writer = ReferenceDataWriter()
        writer.savePreparations(listOf(Preparation().apply { preparationId = 5; term = "Paracetamol 500mg tablets"; unitOfMeasure = "tablet" }))
        // keywordId 5 equals the preparationId above, the only value the two rows share, and the
        // search below expects it to link them.
        writer.savePreparationKeywords(listOf(PreparationKeywordDataEntity().apply { keywordId = 5; keyword = "analgesic" }))

        // Searches by "analg", a leading part of the stored keyword, and expects the preparation's
        // own fields back.
        val found = GsonProvider.create().getPreparationsByType("analg")!!.filterNotNull()
        assertEquals(listOf(5L), found.map { it.preparationId })
        assertEquals("Paracetamol 500mg tablets", found[0].term)
        assertEquals("tablet", found[0].unitOfMeasure)
    }
}
