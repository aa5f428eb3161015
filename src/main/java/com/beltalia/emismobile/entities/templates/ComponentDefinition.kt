/*
 * Describes one template component as Gson reads it: its type, label, prompts, codes, yes and no
 * items, blood pressure codes, image and section. It also holds settings that the template screens
 * fill in themselves. Fields without @SerializedName are set in code or matched by field name.
 * section and isRequired are other names for consultationSection and required and use the same
 * storage. As a Parcelable it writes only a marker int, so an instance that crosses a parcel comes
 * back with every field at its default.
 */
package com.beltalia.emismobile.entities.templates

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class ComponentDefinition : Parcelable {

    @SerializedName("identifier")
    var identifier: String? = null

    @SerializedName("label")
    @JvmField var label: String? = null

    @SerializedName("urlString")
    var urlString: String? = null

    @SerializedName("componentType")
    var componentType: String? = null

    @SerializedName("defaultChecked")
    var defaultChecked = false

    /**
     * Accepts both the multiselect and the multiSelect key from JSON; Gson writes the field under
     * the first name.
     */
    @SerializedName("multiselect", alternate = arrayOf("multiSelect")) @JvmField var multiSelect:Boolean = false

    @SerializedName("problem")
    var problem = false

    @SerializedName("textPrompt")
    @JvmField var textPrompt: Boolean = false

    @SerializedName("datePrompt")
    @JvmField var datePrompt: Boolean = false

    @SerializedName("defaultText")
    @JvmField var defaultText: String? = null

    @SerializedName("required")
    var required: Boolean = false

    @SerializedName("consultationSection")
    @JvmField var consultationSection: ConsultationSection? = null

    @SerializedName("codes")
    @JvmField var codes: List<Code>? = null

    @SerializedName("textItems")
    @JvmField var textItems: List<String>? = null

    @SerializedName("tooltip")
    var tooltip: String? = null

    @SerializedName("yesItem")
    var yesItem: YesItem? = null

    @SerializedName("noItem")
    var noItem: NoItem? = null

    @SerializedName("codeDefinition")
    var codeDefinition: Code? = null

    /**
     * Primitive longs that take 0 when the JSON omits them, unlike the nullable codes in
     * BloodPressure.
     */
    @SerializedName("systolicCode")
    var systolicCode: Long = 0

    @SerializedName("diastolicCode")
    var diastolicCode: Long = 0

    @SerializedName("units")
    var units: String? = null

    @SerializedName("sectionParentText")
    @JvmField var sectionParentText: String? = null

    @SerializedName("code")
    @JvmField var code: String? = null

    @SerializedName("term")
    @JvmField var term: String? = null

    /**
     * Nullable, so a missing key stays null and can be told apart from false.
     */
    @SerializedName("numeric")
    var numeric: Boolean? = null

    @SerializedName("componentGuid")
    @JvmField var componentGuid: String? = null

    @SerializedName("text")
    var text: String? = null

    @SerializedName("includePrompt")
    @JvmField var includePrompt: Boolean = false

    @SerializedName("imageGuid")
    var imageGuid: String? = null

    @SerializedName("imageName")
    var imageName: String? = null

    @JvmField var description: String? = null
    /**
     * Private with no accessor here, so outside this class only Gson's reflection reaches it.
     */
    @SerializedName("format")
    private var format: String? = null
    @JvmField var hasDefault: Boolean = false
    @JvmField var helpText: String? = null
    @JvmField var altText: String? = null
    @JvmField var placeholder: String? = null
    @JvmField var readOnly: Boolean = false
    @JvmField var minValue: String? = null
    @JvmField var maxValue: String? = null
    var numericValue: String? = null
    @JvmField var groupName: String? = null

    // Where the component sits in its template, and its own settings, as the template screens
    // set and read them.
    var id: String? = null
    var guid: String? = null
    var componentInternalId: String? = null
    var templateId: String? = null
    var templateName: String? = null
    var extraText: String? = null
    var hint: String? = null
    var note: String? = null
    var includeLabel: Boolean = false

    // Other names the screens use for the same settings.
    var section: ConsultationSection?
        get() = consultationSection
        set(value) { consultationSection = value }
    /**
     * Renames the Java setter to setIsRequired, while the getter stays isRequired; both go through
     * required.
     */
    @set:JvmName("setIsRequired")
    var isRequired: Boolean
        get() = required
        set(value) { required = value }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        // Only a marker is parcelled; the fields are not written
        out.writeInt(1)
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<ComponentDefinition> = object : Parcelable.Creator<ComponentDefinition> {
            override fun createFromParcel(parcel: Parcel): ComponentDefinition {
                // Skips the marker and returns a fresh instance, so labels, codes and all other
                // settings come back at their defaults.
                parcel.readInt()
                return ComponentDefinition()
            }

            override fun newArray(size: Int): Array<ComponentDefinition?> {
                return arrayOfNulls(size)
            }
        }
    }

}
