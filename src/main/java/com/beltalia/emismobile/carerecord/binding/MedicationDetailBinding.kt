/*
 * Turns the medication detail dialog layout into a typed set of views. inflate creates the layout
 * and passes it to bind. bind treats the top view as the root LinearLayout and resolves every
 * other view by id, in the same order as the constructor's parameters. Any absent id aborts
 * binding with a NullPointerException that names the resource, so a returned binding has every
 * property filled.
 */
package com.beltalia.emismobile.carerecord.binding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.beltalia.emismobile.carerecord.R

/**
 * The views of R.layout.care_record_medication_detail_dialog that MedicationDetailDialogFragment uses, looked up once by bind.
 */
class MedicationDetailBinding(
    val root: LinearLayout,
    val dataProvenanceCommentValue: TextView,
    val dataProvenanceContainer: LinearLayout,
    val dataProvenanceNotesValue: TextView,
    val medicationAuthorValue: TextView,
    val medicationComplianceValue: TextView,
    val medicationDetailDialogClose: TextView,
    val medicationDosageValue: TextView,
    val medicationIssueDateValue: TextView,
    val medicationIssueNumberValue: TextView,
    val medicationLastIssueDateValue: TextView,
    val medicationNoNotesContainer: LinearLayout,
    val medicationOrganisationContainer: LinearLayout,
    val medicationOrganisationValue: TextView,
    val medicationQuantityValue: TextView,
    val medicationReviewDateValue: TextView,
    val medicationStatusValue: TextView,
    val medicationTermValue: TextView,
    val medicationTypeValue: TextView
) {
    companion object {
        /**
         * parent may be null; the layout is then inflated without parent layout parameters and
         * cannot be attached. A true attachToParent makes inflate return parent, which bind then
         * treats as the root.
         */
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): MedicationDetailBinding =
            bind(inflater.inflate(R.layout.care_record_medication_detail_dialog, parent, attachToParent))

        /** Throws with the id's name when the layout lacks a bound view. */
        private fun <T : View> required(view: View, id: Int): T =
            view.findViewById(id) ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))

        @JvmStatic
        fun bind(view: View): MedicationDetailBinding {
            // The argument order must match the constructor. Most parameters are TextView, so a
            // swapped pair compiles without complaint. For example, exchanging the dosage and
            // quantity lookups would bind medicationDosageValue to the view with id
            // medicationQuantityValue.
            return MedicationDetailBinding(
                view as LinearLayout,
                required(view, R.id.dataProvenanceCommentValue),
                required(view, R.id.dataProvenanceContainer),
                required(view, R.id.dataProvenanceNotesValue),
                required(view, R.id.medicationAuthorValue),
                required(view, R.id.medicationComplianceValue),
                required(view, R.id.medicationDetailDialogClose),
                required(view, R.id.medicationDosageValue),
                required(view, R.id.medicationIssueDateValue),
                required(view, R.id.medicationIssueNumberValue),
                required(view, R.id.medicationLastIssueDateValue),
                required(view, R.id.medicationNoNotesContainer),
                required(view, R.id.medicationOrganisationContainer),
                required(view, R.id.medicationOrganisationValue),
                required(view, R.id.medicationQuantityValue),
                required(view, R.id.medicationReviewDateValue),
                required(view, R.id.medicationStatusValue),
                required(view, R.id.medicationTermValue),
                required(view, R.id.medicationTypeValue)
            )
        }
    }
}
