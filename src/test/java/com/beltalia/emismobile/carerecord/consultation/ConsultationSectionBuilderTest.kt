/*
 * Tests that a consultation split into sections is turned into display models for the
 * consultations tab. The test builds one consultation with two sections that share a title and two
 * linked documents, then reads the mapped sections. It expects the second section's heading to be
 * blank and the linked-documents entry to hold only the image document.
 */
package com.beltalia.emismobile.carerecord.consultation

import com.beltalia.emismobile.carerecord.consultation.componentmapping.ConsultationSectionBuilder
import com.beltalia.emismobile.entities.Block
import com.beltalia.emismobile.entities.Consultation
import com.beltalia.emismobile.entities.DocumentDetail
import com.beltalia.emismobile.entities.Line
import com.beltalia.emismobile.entities.Page
import com.beltalia.emismobile.entities.Section
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A downloaded consultation as the consultations tab shows it: its sections' text and its linked photos. */
@RunWith(RobolectricTestRunner::class)
class ConsultationSectionBuilderTest {

    @Test
    fun repeatedSectionTitleIsShownOnceAndOnlyImageDocumentsAreLinked() {
        // Every section gets the same title "Examination", so the second one repeats the first
        // one's heading.
        fun section(text: String) = Section().apply {
            title = "Examination"
            lines = listOf(Line().apply { blocks = listOf(Block().apply { this.text = text }) })
        }
        val consultation = Consultation().apply {
            // Both sections sit on one page in this order, so the mapped models follow the order
            // "Wound clean", then "Dressing changed".
            pages = listOf(Page().apply { sections = listOf(section("Wound clean"), section("Dressing changed")) })
            linkedDocumentGuids = listOf("d-1", "d-2")
        }
        // The "d-2" entry is a pdf, so it is linked but expected to be left out. "d-1" is a jpg
        // and should be kept.
        val documents = mutableListOf(DocumentDetail().apply { id = "d-1"; fileType = "jpg" }, DocumentDetail().apply { id = "d-2"; fileType = "pdf" })

        // Index 0 is the only consultation passed in. filterNotNull drops any null slots before
        // the models are checked by position.
        val models = ConsultationSectionBuilder.mapConsultations(mutableListOf(consultation), documents)[0].sectionModels!!.filterNotNull()

        // Three models: the two sections, with the repeated title shown as blank, then the
        // linked-documents entry.
        assertEquals(listOf("Examination", "", "Linked documents"), models.map { it.heading })
        assertEquals(listOf("Wound clean", "Dressing changed"), models.take(2).map { it.text.toString().trim() })
        assertEquals(listOf("d-1"), models[2].documents!!.map { it.id })
    }
}
