/*
 * Holds one recorded event of a consultation: associated text, time, section, and an optional
 * uncoded term, coded entry, diary entry, blood pressure reading or annotation. It is tied to its
 * template component by guid and occurrence. Fields with serialized names map to JSON through
 * Gson; the numbered texts and flags and the screen state further down have none. The section
 * parent code and text are private and are set only through setSectionParent. text is another name
 * for associatedText.
 */
package com.beltalia.emismobile.entities.templates

import android.text.TextUtils
import com.beltalia.emismobile.entities.annotation.AnnotationComponent
import com.google.gson.annotations.SerializedName

class EncounterEvent {

    @SerializedName("associatedText")
    @JvmField var associatedText: String? = null

    @SerializedName("effectiveTime")
    @JvmField var effectiveTime: String? = null

    @SerializedName("consultationSection")
    @JvmField var consultationSection: ConsultationSection? = null

    @SerializedName("uncodedTerm")
    @JvmField var uncodedTerm: String? = null

    @SerializedName("codedEntry")
    @JvmField var codedEntry: CodedEntry? = null

    @SerializedName("diaryEntry")
    var diaryEntry: DiaryEntryCode? = null

    @SerializedName("bloodPressure")
    var bloodPressure: BloodPressure? = null

    @SerializedName("templateComponentGuid")
    @JvmField var templateComponentGuid: String? = null

    /**
     * Nullable, so an event with no occurrence number stays null instead of 0.
     */
    @SerializedName("templateComponentOccurrence")
    @JvmField var templateComponentOccurrence: Int? = null

    var extraText: String? = null

    @SerializedName("annotationComponent")
    var annotationComponent: AnnotationComponent? = null

    /**
     * Private and written only by setSectionParent, which sets the code and text together when
     * both are given.
     */
    @SerializedName("sectionParentCode")
    private var sectionParentCode: String? = null

    @SerializedName("sectionParentText")
    private var sectionParentText: String? = null

    @JvmField var flag: Boolean = false

    @JvmField var text1: String? = null
    @JvmField var text2: String? = null
    @JvmField var text3: String? = null

    @JvmField var flag2: Boolean = false

    @JvmField var text4: String? = null

    @JvmField var text5: String? = null
    @JvmField var text6: String? = null
    @JvmField var text7: String? = null
    @JvmField var text8: String? = null
    @JvmField var text9: String? = null
    var text10: String? = null
    @JvmField var text11: String? = null

    /**
     * Stores the code and text together only when both are non-empty, with TextUtils treating null
     * like "". Otherwise it leaves the code as it was and puts in the fallback text, unless the
     * fallback is null, in which case nothing changes. For example, code "A1" with an empty text
     * and fallback "Notes" sets only the text, to "Notes".
     */
    fun setSectionParent(sectionParentCode: String?, sectionParentText: String?, sectionParentFallbackText: String?) {
        if (TextUtils.isEmpty(sectionParentCode) || TextUtils.isEmpty(sectionParentText)) {
            if (sectionParentFallbackText != null) {
                this.sectionParentText = sectionParentFallbackText
            }
        } else {
            this.sectionParentCode = sectionParentCode
            this.sectionParentText = sectionParentText
        }
    }

    // What the template screens record with an event: where it comes from in the template, its
    // state and the text of its extra fields.
    var templateId: String? = null
    var templateName: String? = null
    var section: ConsultationSection? = null
    var componentGuid: String? = null
    var componentLabel: String? = null
    var componentType: String? = null
    var componentFlag: Int = 0
    var encounterId: String? = null
    var episodeId: String? = null
    var episodeStatus: String? = null
    var date: String? = null
    /** The text entered for the event: what the rows record as associatedText. */
    var text: String?
        get() = associatedText
        set(value) { associatedText = value }
    var textValue: String? = null
    var displayText: String? = null
    var status: String? = null
    var eventType: String? = null
    var eventStatus: String? = null
    var eventStamp: String? = null
    var eventText: String? = null
    var value: String? = null
    var valueCode: String? = null
    var valueStatus: String? = null
    var uncodedReaction: String? = null
    var ingredientCode: String? = null
    var organismCode: String? = null
    var label: String? = null
    var term: String? = null
    var groupName: String? = null
    var helpText: String? = null
    var altText: String? = null
    var placeholder: String? = null
    var minValue: String? = null
    var maxValue: String? = null
    var hasDefault: Boolean = false
    var readOnly: Boolean = false
}
