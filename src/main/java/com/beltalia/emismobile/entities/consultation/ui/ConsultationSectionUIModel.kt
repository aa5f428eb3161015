package com.beltalia.emismobile.entities.consultation.ui

import android.os.Parcel
import android.os.Parcelable
import android.text.SpannableStringBuilder
import android.text.TextUtils

import com.beltalia.emismobile.entities.AnnotationImage
import com.beltalia.emismobile.entities.DocumentDetail
import com.beltalia.emismobile.entities.Section
import com.beltalia.emismobile.entities.consultation.AnnotatedImage
import com.beltalia.emismobile.entities.consultation.Sections
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * A trip through a Parcel keeps every field but uiSections, which is not parcelled.
 */
class ConsultationSectionUIModel() : Parcelable {

    var heading: String? = null
    var text: SpannableStringBuilder? = null
    var section: Section? = null
    var documents: ArrayList<DocumentDetail>? = null
    var sectionGroup: Sections? = null
    var annotationImages: List<AnnotationImage>? = null
    var uiSections: List<ConsultationSectionUI>? = null

    // A marker is written first, then the fields. Section and AnnotationImage parcel only a marker
    // of their own, so the section and the annotation images cross as their JSON.
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(1)
        parcel.writeString(heading)
        TextUtils.writeToParcel(text, parcel, flags)
        parcel.writeString(Gson().toJson(section))
        parcel.writeTypedList(documents)
        parcel.writeParcelable(sectionGroup, flags)
        parcel.writeString(Gson().toJson(annotationImages))
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ConsultationSectionUIModel> {
        override fun createFromParcel(parcel: Parcel): ConsultationSectionUIModel {
            // Reads the marker back, then the fields in the order writeToParcel wrote them.
            parcel.readInt()
            return ConsultationSectionUIModel().apply {
                heading = parcel.readString()
                text = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(parcel)?.let { SpannableStringBuilder(it) }
                section = Gson().fromJson(parcel.readString(), Section::class.java)
                documents = parcel.createTypedArrayList(DocumentDetail.CREATOR)
                sectionGroup = parcel.readParcelable(Sections::class.java.classLoader)
                annotationImages = Gson().fromJson(parcel.readString(), object : TypeToken<List<AnnotationImage>>() {}.type)
            }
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
