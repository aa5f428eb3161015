package com.beltalia.emismobile.entities.consultation.ui

import android.os.Parcel
import android.os.Parcelable
import android.text.SpannableStringBuilder

import com.beltalia.emismobile.entities.AnnotationImage
import com.beltalia.emismobile.entities.DocumentDetail
import com.beltalia.emismobile.entities.Section
import com.beltalia.emismobile.entities.consultation.AnnotatedImage
import com.beltalia.emismobile.entities.consultation.Sections

/**
 * After a trip through a Parcel every field is null, because createFromParcel always builds a
 * fresh empty instance.
 */
class ConsultationSectionUIModel() : Parcelable {

    var heading: String? = null
    var text: SpannableStringBuilder? = null
    var section: Section? = null
    var documents: ArrayList<DocumentDetail>? = null
    var sectionGroup: Sections? = null
    var annotationImages: List<AnnotationImage>? = null
    var uiSections: List<ConsultationSectionUI>? = null

    // Only a marker is written; the fields are not parcelled.
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(1)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ConsultationSectionUIModel> {
        override fun createFromParcel(parcel: Parcel): ConsultationSectionUIModel {
            // Reads the marker back so the parcel position matches what writeToParcel wrote.
            parcel.readInt()
            return ConsultationSectionUIModel()
        }

        override fun newArray(size: Int): Array<ConsultationSectionUIModel?> {
            return arrayOfNulls(size)
        }
    }


    /**
     * Not Parcelable; it is held only through uiSections, which is not parcelled either.
     */
    class ConsultationSectionUI{
        var title: SpannableStringBuilder? = null
        var bodyTexts: List<SpannableStringBuilder>? = null
        var annotatedImages: ArrayList<AnnotatedImage>? = null
        var annotationOverlays: ArrayList<AnnotatedImage>? = null
        var documentDetails: ArrayList<DocumentDetail>? = null
    }
}
