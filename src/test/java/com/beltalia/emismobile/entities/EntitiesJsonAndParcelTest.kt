/*
 * Checks that entity classes read JSON through JsonUtils into the fields and derived properties
 * the app reads, and that Parcelable entities come back equal after a trip through a Parcel. Most
 * parcel cases wrap the entity in an Intent, as a receiver would get an extra. acrossAParcel holds
 * that sequence: write the intent, rewind, recreate it, set the extras class loader and read the
 * extra back. The round-trip checks rely on each entity's equals, and the last case also needs
 * hashCode to agree with equals.
 */
package com.beltalia.emismobile.entities

import android.content.Intent
import android.graphics.Typeface
import android.os.Parcel
import android.os.Parcelable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import com.beltalia.emismobile.entities.careplan.EditGoalChildUIModel
import com.beltalia.emismobile.entities.consultation.NewEditConsultation
import com.beltalia.emismobile.entities.consultation.Sections
import com.beltalia.emismobile.entities.consultation.ui.ConsultationSectionUIModel
import com.beltalia.emismobile.entities.templates.Code
import com.beltalia.emismobile.entities.templates.ConsultationSection
import com.beltalia.emismobile.framework.util.JsonUtils
import com.google.gson.reflect.TypeToken
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class EntitiesJsonAndParcelTest {

    /**
     * Some JSON keys differ from the properties the tests read. The test reads internalId as
     * patientId, birthDate as dateOfBirth and displayName as organisationName, so these cases
     * check that mapping.
     */
    private val patientJson = """{"id":"p-guid","internalId":42,"name":"Ada Lovelace","birthDate":"1980-02-03T00:00:00",
        "postcode":"LS1 4AP","mobilePhone":"07700900123",
        "sharingOrganisations":[{"id":"org-2","displayName":"North Clinic","patientId":"p-2","clinicalVersionNumber":7}],
        "summary":{"statuses":[{"term":"Housebound","organisationId":"org-2"}]},
        "allergies":[{"term":"Penicillin"}]}"""

    /**
     * Parsed afresh on each call, so the parcel test can compare a received copy against an
     * instance built separately.
     */
    private fun downloadedPatient(): PatientDetails = JsonUtils.fromJson(patientJson, PatientDetails::class.java)

    @Test
    fun patientDownloadReadsIntoPatientDetails() {
        val patient = downloadedPatient()

        assertEquals(42, patient.patientId)
        assertEquals("1980-02-03T00:00:00", patient.dateOfBirth)
        val org = patient.sharingOrganisations!!.single()
        assertEquals("North Clinic", org.organisationName)
        // The L suffix matters: clinicalVersionNumber is compared as a Long, and an Int 7 would
        // not equal it.
        assertEquals(7L, org.clinicalVersionNumber)
        // Shared-data items tell their organisation through SharedOrgListener.
        val status: SharedOrgListener = patient.summary!!.statuses!!.single()
        assertEquals("org-2", status.organisationIdVal)
    }

    @Test
    fun appointmentListReadsSessionsAndSlots() {
        val json = """{"retrievalTime":"2026-12-16T08:00:00","entries":[{"sessionId":5,"sessionCategoryName":"Visits",
            "slots":[{"slotId":11,"patientId":42,"patientName":"Ada Lovelace","currentStatus":"Booked","nextStatuses":["Visited","Not in"]},
                     {"slotId":12,"currentStatus":"Booked","nextStatuses":[]}]}]}"""
        val list: AppointmentsList = JsonUtils.fromJson(json, object : TypeToken<AppointmentsList>() {}.type)

        val entry = list.entries!!.single()
        assertEquals("2026-12-16T08:00:00", entry.retrievalTime)
        // Destructuring takes the first two slots through component1 and component2; a list with
        // fewer than two would throw.
        val (visit, stuck) = entry.slots!!
        assertEquals(42, visit.patientId)
        assertEquals(listOf("Visited", "Not in"), visit.nextStatuses)
        // This slot has a current status and two next statuses, and is expected to be consistent.
        assertTrue(visit.isStatusConsistent)
        // A slot with a current status but nowhere to go next is inconsistent.
        assertFalse(stuck.isStatusConsistent)
    }

    @Test
    fun patientDetailsServiceAndAPendingTaskCrossAnIntentIntact() {
        val service = UserServices().apply { id = 3; guid = "svc"; name = "District nursing"; isInboundReferral = true }
        // The task form's edit path gets its LocalTask (row id in taskType) through its arguments.
        val task = LocalTask().apply { taskType = 12; status = 7; category = 3; title = "Change dressing"; assignee = "P-9"; active = false; details = "Left leg" }
        val intent = Intent().putExtra("patient", downloadedPatient()).putExtra("service", service).putExtra("task", task)

        val parcel = Parcel.obtain()
        // The parcel must be rewound to position 0 after writing; otherwise createFromParcel would
        // start reading at the end of the written data.
        intent.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        val received = Intent.CREATOR.createFromParcel(parcel)
        parcel.recycle()
        // Without this loader, the extras cannot find the entity classes when the parcelled
        // entities are read back.
        received.setExtrasClassLoader(PatientDetails::class.java.classLoader)

        val patient = received.getParcelableExtra<PatientDetails>("patient")!!
        // Compared with a freshly parsed patient, so the check relies on PatientDetails.equals
        // covering the parcelled fields, including the nested lists.
        assertEquals(downloadedPatient(), patient)
        assertEquals("Penicillin", patient.allergies!!.single().term)
        assertEquals("North Clinic", patient.sharingOrganisations!!.single().displayName)
        val back = received.getParcelableExtra<UserServices>("service")!!
        assertEquals(service, back)
        assertEquals("District nursing", back.displayText)
        val taskBack = received.getParcelableExtra<LocalTask>("task")!!
        assertEquals(task, taskBack)
        assertEquals(12, taskBack.taskType)
    }

    @Test
    fun accompanyingHcpNamesOfADownloadedConsultationEndWithoutASeparator() {
        // The third HCP's name is empty. Both classes are expected to leave it out along with its
        // separator, giving two names joined by a comma and a space.
        val hcps = """"accompanyingHcps":[{"id":"op-1","name":"Nurse One"},{"id":"op-2","name":"Nurse Two"},{"id":"op-3","name":""}]"""
        // The extended properties dialog shows these names: an unnamed last HCP adds nothing.
        assertEquals(listOf("Nurse One, Nurse Two", "Nurse One, Nurse Two"), listOf(
            JsonUtils.fromJson<Consultation>("{$hcps}", Consultation::class.java).accompanyingHcpNames,
            JsonUtils.fromJson<NewEditConsultation>("{$hcps}", NewEditConsultation::class.java).accompanyingHcpNames))
    }

    @Test
    fun aTemplateCodeCrossesAParcelWithItsValues() {
        // The JSON sets a boolean, units, nested uncoded qualifiers and allowFutureDate, so the
        // round trip has nested and boolean values to carry.
        val code = JsonUtils.fromJson<Code>("""{"numeric":true,"code":"246131000000103","term":"Wound length","units":"cm",
            "qualifiers":{"uncoded":[{"term":"Left leg","dataType":"Text"}]},"allowFutureDate":true}""", Code::class.java)

        val parcel = Parcel.obtain()
        code.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        // Read directly through Code.CREATOR after rewinding, without an Intent around it.
        val back = Code.CREATOR.createFromParcel(parcel)
        parcel.recycle()

        assertEquals(code, back)
        assertEquals(listOf<Any?>("Wound length", "cm", true, "Left leg"), listOf(back.term, back.units, back.allowFutureDate, back.qualifiers?.uncoded?.single()?.term))
    }

    // What a receiver gets once Android has parcelled an intent extra (arguments and saved state alike).
    private inline fun <reified T : Parcelable> acrossAParcel(value: T): T? {
        val parcel = Parcel.obtain()
        Intent().putExtra("value", value).writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        val received = Intent.CREATOR.createFromParcel(parcel)
        parcel.recycle()
        // Because T is reified, T::class.java gives the caller's entity class, whose loader
        // resolves the extra.
        received.setExtrasClassLoader(T::class.java.classLoader)
        return received.getParcelableExtra("value")
    }

    @Test
    fun aScheduleHandedToTheEditScreenKeepsItsFields() {
        val schedule = LocalPatientSchedule().apply {
            localScheduleId = "ls-7"; userId = 3; careEpisodeId = "ce-2"; frequency = "Weekly"; recurrenceType = 2
            startDate = "2026-12-16T00:00:00"; visitDuration = 30; isPredictedEnabled = true; notes = "Left leg dressing"
        }
        val back = acrossAParcel(schedule)!!
        assertEquals(schedule, back)
        // Four field values are checked alongside equals, so these fields are verified even if
        // equals ignored them.
        assertEquals(listOf<Any?>("ls-7", "Weekly", 30, true), listOf(back.localScheduleId, back.frequency, back.visitDuration, back.isPredictedEnabled))
    }

    @Test
    fun aCarePlanGoalRowKeptForTheTargetEditorKeepsItsGoalTargetAndSelection() {
        val row = EditGoalChildUIModel().apply {
            goals = CarePlanGoals(id = "g-1", title = "Heal ulcer"); targets = CarePlanTargets(id = "t-1", title = "Wound under 2 cm"); selected = true
        }
        val back = acrossAParcel(row)!!
        // actions was never set, so it is expected to come back null while goals, targets and
        // selected keep their values.
        assertEquals(listOf<Any?>(row.goals, row.targets, null, true), listOf(back.goals, back.targets, back.actions, back.selected))
    }

    @Test
    fun aConsultationSectionModelCrossesAParcelWithItsFields() {
        val model = ConsultationSectionUIModel().apply {
            heading = "Examination"
            // A bold StyleSpan covers characters 0 to 5, the word "Wound".
            text = SpannableStringBuilder("Wound clean").apply { setSpan(StyleSpan(Typeface.BOLD), 0, 5, 0) }
            section = JsonUtils.fromJson("""{"title":"Examination","lines":[{"blocks":[{"text":"Wound clean"}]}]}""", Section::class.java)
            documents = arrayListOf(DocumentDetail().apply { id = "doc-1"; term = "Referral letter" })
            sectionGroup = Sections("Examination", arrayListOf())
        }
        val back = acrossAParcel(model)!!
        assertEquals(listOf<Any?>("Examination", "Wound clean", model.section, "doc-1", model.sectionGroup),
            listOf(back.heading, back.text?.toString(), back.section, back.documents?.single()?.id, back.sectionGroup))
        // The span must survive the parcel as well as the text: exactly one StyleSpan over
        // characters 0 to 5 is expected.
        assertEquals(1, back.text!!.getSpans(0, 5, StyleSpan::class.java).size)
    }

    @Test
    fun aTemplateConsultationSectionCrossesAParcel() {
        val section = ConsultationSection().apply { term = "Wound care"; code = "225358003" }
        // A null result from acrossAParcel would fail this comparison.
        assertEquals(section, acrossAParcel(section))
    }

    @Test
    fun aTemplateConsultationSectionEqualToAnotherIsFoundInASetOfIt() {
        val section = ConsultationSection().apply { term = "Wound care"; code = "225358003" }
        // A separately built but equal section must be found in the HashSet, which requires
        // hashCode to agree with equals.
        assertTrue(hashSetOf(section).contains(ConsultationSection().apply { term = "Wound care"; code = "225358003" }))
    }
}
