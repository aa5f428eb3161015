/*
 * Helpers that move between the entries a user can pick in care plan lists (problems, documents,
 * services, professional contacts) and the link records a care plan stores for them. Each match
 * method walks the care plan's links, flags the first candidate with the same key for each link,
 * and returns those candidates in link order. The matching to method turns chosen candidates back
 * into link records. markSelected flags items against an earlier selection, and buildDisplayText
 * joins the chosen items' text, one item per line, for display. Flags are only ever set to true
 * here, never cleared.
 */
package com.beltalia.emismobile.carerecord.common.util

import android.text.SpannableStringBuilder
import com.beltalia.emismobile.entities.CarePlanContributingServices
import com.beltalia.emismobile.entities.CarePlanLinkedDocument
import com.beltalia.emismobile.entities.CarePlanLinkedProblem
import com.beltalia.emismobile.entities.DocumentDetail
import com.beltalia.emismobile.entities.PatientProfessionalContact
import com.beltalia.emismobile.entities.ProblemsEntry
import com.beltalia.emismobile.entities.Service
import com.beltalia.emismobile.entities.careplan.CarePlanProfessionalContact

class CarePlanListUtils {

    companion object CarePlanListConverter {

        /**
         * Sets the flag in place on each item whose key equals that of some entry in
         * selectedItems: problemGuid for problems, id for services, and both contact id and type
         * id for professional contacts. Items of any other type pass through unchanged, as do all
         * items when selectedItems is null or empty. The returned list holds every input item in
         * its original order, so its size equals items.size.
         */
        fun <T : Any> markSelected(items: ArrayList<T>, selectedItems: List<T>?): List<T> {

            val selectedItemList = ArrayList<T>()

            for (item in items) {

                if (item is ProblemsEntry) {

                    if (!selectedItems.isNullOrEmpty()) {

                        for (selectedItem in selectedItems!!) {

                            if (selectedItem is ProblemsEntry && selectedItem.problemGuid == item.problemGuid) {

                                item.archived = true
                                break
                            }
                        }
                    }
                } else if (item is Service) {

                    if (!selectedItems.isNullOrEmpty()) {

                        for (selectedItem in selectedItems!!) {

                            if (selectedItem is Service && selectedItem.id == item.id) {

                                item.isDefault = true
                                break
                            }
                        }
                    }
                } else if (item is PatientProfessionalContact) {

                    if (!selectedItems.isNullOrEmpty()) {

                        for (selectedItem in selectedItems!!) {

                            if (selectedItem is PatientProfessionalContact && selectedItem.professionalContactId.equals(item.professionalContactId) &&
                                    selectedItem.professionalContactTypeId.equals(item.professionalContactTypeId)) {

                                item.isChecked = true
                                break
                            }
                        }
                    }
                }

                selectedItemList.add(item)
            }

            return selectedItemList
        }

        /**
         * Appends, for each item of a known type, its text followed by the platform line
         * separator; items of other types and items whose text is null add nothing. For two
         * problems with terms "Asthma" and "Diabetes" the result is "Asthma", separator,
         * "Diabetes", separator, so a non-empty result ends in a separator.
         */
        fun <T> buildDisplayText(tempSelectedItems: List<T>): SpannableStringBuilder {

            val spannableStringBuilder = SpannableStringBuilder()

            if (tempSelectedItems.isNotEmpty()) {

                for (item in tempSelectedItems) {

                    if (item is ProblemsEntry) {
                        appendLine(item.term, spannableStringBuilder)
                    } else if (item is DocumentDetail) {
                        appendLine(item.displayText, spannableStringBuilder)
                    } else if (item is Service) {
                        appendLine(item.displayText, spannableStringBuilder)
                    } else if (item is CarePlanLinkedDocument) {
                        appendLine(item.displayText, spannableStringBuilder)
                    } else if (item is PatientProfessionalContact) {
                        appendLine(item.displayText, spannableStringBuilder)
                    }
                }
            }

            return spannableStringBuilder
        }

        private fun appendLine(element: String?, spannableStringBuilder: SpannableStringBuilder) {

            if (element != null) {

                spannableStringBuilder.append(element)
                spannableStringBuilder.append(System.lineSeparator())
            }
        }

        // Problems methods

        fun matchProblems(carePlanLinkedProblems: List<CarePlanLinkedProblem>?, problemsEntries: ArrayList<ProblemsEntry>): List<ProblemsEntry> {

            // For each linked problem, collects every entry with the same problemGuid but flags
            // and keeps only the first, so the result follows the order of carePlanLinkedProblems
            // with at most one entry per link. A null link list gives an empty result, and if two
            // links share a guid, the same entry object is added twice.
            val selectedProblemsEntries = ArrayList<ProblemsEntry>()

            if (carePlanLinkedProblems != null) {

                for (carePlanLinkedProblem in carePlanLinkedProblems) {

                    val matchedProblemsEntries = ArrayList<ProblemsEntry>()

                    for (problemsEntry in problemsEntries) {

                        if (problemsEntry.problemGuid == carePlanLinkedProblem.problemGuid) {

                            matchedProblemsEntries.add(problemsEntry)
                        }
                    }

                    if (matchedProblemsEntries.isNotEmpty()) {

                        matchedProblemsEntries[0].archived = true
                        selectedProblemsEntries.add(matchedProblemsEntries[0])
                    }
                }
            }

            return selectedProblemsEntries
        }

        /**
         * Builds one link record per non-null entry, copying term, id, category, onset date and
         * guid, with the last field left null; null entries are skipped, so the result may be
         * shorter than the input.
         */
        fun toLinkedProblems(problemsEntries: List<ProblemsEntry?>): List<CarePlanLinkedProblem> {

            val carePlanLinkedProblems = ArrayList<CarePlanLinkedProblem>()

            for (problemsEntry in problemsEntries) {

                if (problemsEntry != null) {

                    carePlanLinkedProblems.add(CarePlanLinkedProblem(problemsEntry.term, problemsEntry.problemId,
                            problemsEntry.category, problemsEntry.onsetDate, problemsEntry.problemGuid, null))
                }
            }

            return carePlanLinkedProblems
        }

        // Documents methods

        fun matchDocuments(linkedDocuments: List<CarePlanLinkedDocument>?, documentsList: ArrayList<DocumentDetail>): List<DocumentDetail> {

            // Same scheme as matchProblems, keyed on the document's id against the link's
            // documentGuid, with isDownloaded as the flag set on the first match; null links give
            // an empty list.
            val matchedDocumentsList = ArrayList<DocumentDetail>()

            if (linkedDocuments != null) {

                for (linkedDocument in linkedDocuments) {

                    val selectedDocuments = ArrayList<DocumentDetail>()

                    for (document in documentsList) {

                        if (document.id == linkedDocument.documentGuid) {

                            selectedDocuments.add(document)
                        }
                    }

                    if (selectedDocuments.isNotEmpty()) {

                        selectedDocuments[0].isDownloaded = true
                        matchedDocumentsList.add(selectedDocuments[0])
                    }
                }
            }

            return matchedDocumentsList
        }

        /**
         * Maps each document to a link record with its term, observation id, id and date, leaving
         * the last field null; a null list gives an empty result, and otherwise output order and
         * size match the input.
         */
        fun toLinkedDocuments(documentsList: List<DocumentDetail>?): List<CarePlanLinkedDocument> {

            val linkedDocuments = ArrayList<CarePlanLinkedDocument>()

            if (documentsList != null) {

                for (documentDetail in documentsList) {

                    linkedDocuments.add(CarePlanLinkedDocument(documentDetail.term, documentDetail.observationId,
                            documentDetail.id, documentDetail.date, null))
                }
            }

            return linkedDocuments
        }

        // Services methods

        fun matchServices(carePlanContributingServices: List<CarePlanContributingServices>, servicesList: ArrayList<Service>): List<Service> {

            // Same first-match scheme, comparing the service's organisationId converted to Long
            // with the contributing service's serviceId and setting isDefault on the first match;
            // here the link list is not nullable.
            val matchedServicesList = ArrayList<Service>()

            for (carePlanContributingService in carePlanContributingServices) {

                val selectedServices = ArrayList<Service>()

                for (service in servicesList) {

                    if (service.organisationId?.toLong() == carePlanContributingService.serviceId) {

                        selectedServices.add(service)
                    }
                }

                if (selectedServices.isNotEmpty()) {

                    selectedServices[0].isDefault = true
                    matchedServicesList.add(selectedServices[0])
                }
            }

            return matchedServicesList
        }

        fun toContributingServices(servicesList: List<Service>): List<CarePlanContributingServices> {

            val selectedServices = ArrayList<CarePlanContributingServices>()

            for (service in servicesList) {

                // Keeps only the organisation id as Long and the display name, leaving the first
                // and last fields of each record null.
                selectedServices.add(CarePlanContributingServices(null, service.organisationId?.toLong(), service.displayName, null))
            }

            return selectedServices
        }

        // Patient professional contacts methods

        fun matchContacts(carePlanPatientProfessionalContacts: List<CarePlanProfessionalContact>, patientProfessionalContacts: ArrayList<PatientProfessionalContact>): List<PatientProfessionalContact> {

            // A contact matches a link only when both professionalContactId and
            // professionalContactTypeId are equal, so contacts sharing an id but not a type id
            // stay distinct; the first match gets isChecked and is kept.
            val matchedPatientProfessionalContacts = ArrayList<PatientProfessionalContact>()

            for (carePlanPatientProfessionalContact in carePlanPatientProfessionalContacts) {

                val selectedPatientProfessionalContacts = ArrayList<PatientProfessionalContact>()

                for (patientProfessionalContact in patientProfessionalContacts) {

                    if (patientProfessionalContact.professionalContactId.equals(carePlanPatientProfessionalContact.professionalContactId) &&
                            patientProfessionalContact.professionalContactTypeId.equals(carePlanPatientProfessionalContact.professionalContactTypeId)) {

                        selectedPatientProfessionalContacts.add(patientProfessionalContact)
                    }
                }

                if (selectedPatientProfessionalContacts.isNotEmpty()) {

                    selectedPatientProfessionalContacts[0].isChecked = true
                    matchedPatientProfessionalContacts.add(selectedPatientProfessionalContacts[0])
                }
            }

            return matchedPatientProfessionalContacts
        }

        fun toCarePlanContacts(patientProfessionalContacts: List<PatientProfessionalContact>): List<CarePlanProfessionalContact> {

            val selectedCarePlanPatientContacts = ArrayList<CarePlanProfessionalContact>()

            for (patientProfessionalContact in patientProfessionalContacts) {

                // Copies only the two ids, so display text and the isChecked flag are not carried
                // into the records.
                selectedCarePlanPatientContacts.add(CarePlanProfessionalContact(patientProfessionalContact.professionalContactId, patientProfessionalContact.professionalContactTypeId))
            }

            return selectedCarePlanPatientContacts
        }
    }
}
