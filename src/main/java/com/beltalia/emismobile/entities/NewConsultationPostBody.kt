/*
 * Holds the data for a consultation as mutable, nullable properties shaped for serialization into
 * a request body. The body nests pages, then sections, then section events, and each event has
 * slots for an observation, a problem, a document, an annotation or a follow-up entry. Resources,
 * care contact, user stamp and attached files sit beside the pages at the top level. Properties
 * marked @Transient become JVM transient fields, so serializers that skip transient fields treat
 * them as local bookkeeping only. No property is validated here.
 */
package com.beltalia.emismobile.entities

import java.math.BigDecimal
import java.util.ArrayList

class NewConsultationPostBody {
    /**
     * These six properties keep the consultation, slot and patient identifiers next to the body
     * without becoming part of its serialized form, wherever transient fields are skipped.
     */
    @Transient var localConsultationId: Int = 0
    @Transient var consultationGuid: String = ""
    @Transient var editConsultationGuid: String? = null
    @Transient var slotId: Int? = null
    @Transient var patientId: Int? = null
    @Transient var patientGuid: String? = null
    /**
     * Every serialized property defaults to null, so whether an unset value is sent as an explicit
     * null or left out depends on how the serializer handles nulls.
     */
    var appointmentSlotGuid: String? = null
    var styleId: Int? = null
    var consultorGuid: String? = null
    var sourceCodeId: String? = null
    var locationGuid: String? = null
    var durationMinutes: Int? = null
    /**
     * Travel time and mileage are held as text while durationMinutes is an Int, so any number
     * formatting for these two is left to whoever sets them.
     */
    var travelTimeMinutes: String? = null
    var travelMileage: String? = null
    /**
     * Date-times are plain strings here and no format is enforced, so callers must supply whatever
     * format the receiver expects.
     */
    var effectiveDateTime: String? = null
    var pages: List<Pages>? = null
    var latestPatientAuditEntryId: Long? = null
    var accompanyingHcps: List<String>? = null
    var resources: List<Resources>? = null
    var careContact: CareContact? = null
    var userDataStamp: UserDataStamp? = null
    var files: List<Files>? = null

    class Pages {
        var sections: ArrayList<Sections>? = null

        class Sections {
            var sectionType: String? = null
            var events: ArrayList<SectionEvent>? = null
            /**
             * Transient flag kept on the section for local use and not sent.
             */
            @Transient var sectionAdded: Boolean = false

            class SectionEvent {
                /**
                 * Both identifiers are transient, so they tag the event locally without appearing
                 * in its serialized form.
                 */
                @Transient var sectionIdentifier: String? = null
                @Transient var sectionEventGuid: String? = null
                /**
                 * Each kind of entry is a separate nullable slot, and nothing here limits an event
                 * to a single kind.
                 */
                var observation: Observation? = null
                var problem: Problem? = null
                var document: Document? = null
                var annotation: Annotation? = null
                var followUp: Diary? = null
                class Observation {
                    var componentIdentifier: String? = null
                    var codeId: Long? = null
                    var term: String? = null
                    var eventGuid: String? = null
                    var action: String? = null
                    var effectiveDateTime: String? = null
                    var numericUnits: String? = null
                    var numericValue: BigDecimal? = null
                    var abnormalValue: Boolean? = null
                    var textValue: String? = null
                    var Qualifiers: List<QualifierIdentifierValue>? = null
                    var associatedText: List<String>? = null
                    /**
                     * A child can hold another Observation, which can have its own children, so
                     * the tree nests as deep as the caller builds it.
                     */
                    var childObservations: ArrayList<ChildObservation>? = null
                }
                class ChildObservation {
                    var eventGuid: String? = null
                    var observation: Observation? = null
                    var annotation: Annotation? = null
                    /**
                     * Unlike Observation's BigDecimal, this value is an Int, so a fractional
                     * reading such as 37.5 only fits on the parent observation.
                     */
                    var numericValue: Int? = null
                    var numericUnits: String? = null
                    var codeId: Long? = null
                    var textValue: String? = null
                }
                class QualifierIdentifierValue {
                    var identifier: String? = null
                    var value: String? = null
                    var dataType: String? = null
                }

                class Problem {
                    var action: String? = null
                    var componentIdentifier: String? = null
                    var associatedText: List<String>? = null
                    var codeId: Long? = null
                    var eventGuid: String? = null
                    var qualifiers: List<QualifierIdentifierValue>? = null
                    var episodeStatus: String? = null
                    var localEpisodeStatus: String? = null
                    var effectiveDateTime: String? = null
                    var onsetEndDateTime: String? = null
                    var onsetStartDateTime: String? = null
                    var problemGuid: String? = null
                    var problemStatus: String? = null
                    var durationDays: Int? = null
                    var significance: String? = null
                }

                class Document {
                    var componentIdentifier: String? = null
                    var codeId: Long? = null
                    var eventGuid: String? = null
                    var associatedText: List<String>? = null
                    var effectiveDateTime: String? = null
                    var person: String? = null
                    var department: String? = null
                    var fileName: String? = null
                    var DocumentGuid: String? = null
                    /**
                     * As an Int, the size cannot exceed 2,147,483,647 bytes, which is about 2 GB.
                     */
                    var DocumentSizeInBytes: Int? = null
                    var action: String? = null

                }
                class Annotation {
                    var action: String? = null
                    var componentIdentifier: String? = null
                    var associatedText: ArrayList<String>? = null
                    var codeId: Long? = null
                    var eventGuid: String? = null
                    var effectiveDateTime: String? = null
                    var annotatedImage: AnnotatedImage? = null
                }


                class AnnotatedImage {
                    var imageGuid: String? = null
                    /**
                     * Fully qualified because inside SectionEvent the bare name Annotation
                     * resolves to the nested class declared above.
                     */
                    var annotations: List<com.beltalia.emismobile.entities.annotation.Annotation>? = null
                }

                class Diary {
                    var componentIdentifier: String? = null
                    var codeId: Long? = null
                    var eventGuid: String? = null
                    var associatedText: List<String>? = null
                    var effectiveDateTime: String? = null
                    var action: String? = null
                    var qualifiers: List<QualifierIdentifierValue>? = null
                }
            }

        }

    }

    class Resources {
        var resourceType: String? = null
        var resourceGuid: String? = null
        var version: Int? = null
    }

    class CareContact {
        var rttStatusId: Long? = null
        var subject: String? = null
        var careEpisodeGuid: String? = null
        var contact: String? = null
    }

    class UserDataStamp {
        var serviceId: Int? = null
        var serviceName: String? = null
        /**
         * Unlike the other stamp fields this is non-null and starts at 0, so it always carries a
         * number even when never set.
         */
        var jobCategoryId: Long = 0L
        var jobCategoryName: String? = null
    }

    class Files {
        var mimeType: String? = null
        var fileName: String? = null
        var fileData: List<String>? = null
    }

}
