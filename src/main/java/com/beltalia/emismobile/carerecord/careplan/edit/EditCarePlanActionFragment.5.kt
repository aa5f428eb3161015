package com.beltalia.emismobile.carerecord.careplan.edit

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.beltalia.emismobile.carerecord.R
import com.beltalia.emismobile.carerecord.binding.CareRecordItemBinding
import com.beltalia.emismobile.carerecord.binding.DetailRowBinding
import com.beltalia.emismobile.carerecord.binding.LargeFormViews
import com.beltalia.emismobile.carerecord.careplan.adapter.CarePlanEndListener
import com.beltalia.emismobile.carerecord.careplan.view.CarePlanUtils
import com.beltalia.emismobile.carerecord.careplan.viewmodel.CarePlanViewModel2
import com.beltalia.emismobile.carerecord.common.callbacks.Consumer
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.entities.CarePlanActions
import com.beltalia.emismobile.framework.components.Action
import com.beltalia.emismobile.framework.components.EmisMobileTextInputEditText
import com.beltalia.emismobile.framework.sync.AlertDialogFragment
import com.beltalia.emismobile.framework.sync.BaseDialogFragment
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.RequestCode

// Edits a care plan action. Before closing it checks for unsaved action
// changes and asks before discarding them; text changes in the editor fields
// hide the matching warning labels.
class EditCarePlanActionFragment : Fragment(), DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, TextWatcher, View.OnClickListener,
    AdapterView.OnItemSelectedListener, CarePlanEndListener, Consumer<Any>, Action, BaseDialogFragment.ResultListener2 {
    private lateinit var careRecordActivity: CareRecordActivity

    private lateinit var editCarePlanViewModel: CarePlanViewModel2

    private lateinit var editActionReviewNotesBinding: CareRecordItemBinding
    private lateinit var addReviewNotesDescription: EmisMobileTextInputEditText

    private lateinit var editCarePlanActionBinding: LargeFormViews
    private lateinit var actionDetailsBinding: DetailRowBinding
    private var carePlanAction: CarePlanActions? = null

    override fun run2() {
        hideKeyboard()
        // Starts as edited, so a goal-item edit, a changed title or a changed reason always counts
        // as a change and skips the value checks below.
        var isEdited = true
        val isactionEnded = isActionEnded()
        if(editCarePlanViewModel.getGoalItemsEdited() != true) {
            if (carePlanAction?.title == editCarePlanActionBinding.textInput4.text.toString()) {
                // The stored reason goes through AppUtils.getValidString before the comparison,
                // while the field text is compared as typed.
                if (AppUtils.getValidString(carePlanAction?.reason) == editCarePlanActionBinding.textInput3.text.toString()) {
                    var isValueChanged = false
                    // A non-numeric action with an unchanged title and reason ends with
                    // isValueChanged false, so it closes without asking.
                    if (carePlanAction != null && carePlanAction!!.numeric) {
                        // Blood pressure uses four fields: editText2/editText1 hold
                        // systolic/diastolic target, editText4/editText3 systolic/diastolic new
                        // value.
                        if (isBloodPressureCode(carePlanAction?.code)) {
                            if (carePlanAction!!.measuredCoded != null) {
                                // Any one of the four parsed fields differing from the coded value
                                // counts as an edit.
                                if (carePlanAction!!.measuredCoded?.systolicTargetValue != CarePlanUtils.parseNumber(editCarePlanActionBinding.editText2.text.toString())
                                    || carePlanAction!!.measuredCoded?.diastolicTargetValue != CarePlanUtils.parseNumber(editCarePlanActionBinding.editText1.text.toString())
                                    || carePlanAction!!.measuredCoded?.systolicNewValue != CarePlanUtils.parseNumber(editCarePlanActionBinding.editText4.text.toString())
                                    || carePlanAction!!.measuredCoded?.diastolicNewValue != CarePlanUtils.parseNumber(editCarePlanActionBinding.editText3.text.toString())
                                ) {
                                    isValueChanged = true
                                }
                            } else {
                                // Without a coded value, the stored target pair is compared with
                                // the target fields.
                                if (carePlanAction!!.measuredValue != null && carePlanAction!!.measuredValue != CarePlanUtils.parseNumber(editCarePlanActionBinding.editText2.text.toString()))
                                    isValueChanged = true
                                // With no stored value, any text typed into the field counts as an
                                // edit.
                                if (carePlanAction!!.measuredValue == null && AppUtils.isNotEmpty(editCarePlanActionBinding.editText2.text.toString())) isValueChanged = true
                                if (carePlanAction!!.measuredValue2 != null && carePlanAction!!.measuredValue2 != CarePlanUtils.parseNumber(editCarePlanActionBinding.editText1.text.toString())) isValueChanged =
                                    true
                                if (carePlanAction!!.measuredValue2 == null && AppUtils.isNotEmpty(editCarePlanActionBinding.editText1.text.toString())) isValueChanged =
                                    true
                                // Nothing is stored to compare new values against, so any text in
                                // either new-value field is an edit.
                                if (AppUtils.isNotEmpty(editCarePlanActionBinding.editText4.text.toString()) || AppUtils.isNotEmpty(editCarePlanActionBinding.editText3.text.toString()))
                                    isValueChanged = true
                            }
                        }else{
                            if (carePlanAction!!.measuredCoded != null) {
                                // Other numeric actions use frameworkEditText2 for the target and
                                // frameworkEditText1 for the new value.
                                if (carePlanAction!!.measuredCoded?.targetValue != CarePlanUtils.parseNumber(editCarePlanActionBinding.frameworkEditText2.text.toString())
                                    || carePlanAction!!.measuredCoded?.newValue != CarePlanUtils.parseNumber(editCarePlanActionBinding.frameworkEditText1.text.toString())
                                ) {
                                    isValueChanged = true
                                }
                            } else {
                                if (carePlanAction!!.measuredValue != null && carePlanAction!!.measuredValue != CarePlanUtils.parseNumber(editCarePlanActionBinding.frameworkEditText2.text.toString()))
                                    isValueChanged = true
                                if (carePlanAction!!.measuredValue == null && AppUtils.isNotEmpty(editCarePlanActionBinding.frameworkEditText2.text.toString())) isValueChanged = true
                                if (AppUtils.isNotEmpty(editCarePlanActionBinding.frameworkEditText1.text.toString())) isValueChanged = true
                            }
                        }
                    }
                        // When the value checks run, their result alone decides whether the action
                        // counts as edited.
                        if (isValueChanged) isEdited = true
                        else isEdited = false
                }
            }
        }

        // An ended action never gets the discard prompt, even when edited.
        if (isEdited && !isactionEnded) {
            val alertDialog = AlertDialogFragment.newInstance(
                getString(R.string.discard_popup_title),
                getString(R.string.discard_popup_message),
                resources.getString(R.string.discard_popup_positive),
                resources.getString(R.string.discard_popup_negative),
                resources.getString(R.string.discard_popup_neutral),
                RequestCode.REQ_CODE_DISCARD.value
            )
            alertDialog.show(childFragmentManager, "DiscardPopup")
        } else {
            closeEditor()
        }
    }

    // Hides the warning label that belongs to the field whose text changed.
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // The field's own Editable is passed as s, so equal hash codes identify which field
        // changed; the first match returns.
        if(editCarePlanActionBinding.textInput4.text.hashCode() == s.hashCode()) {
            editCarePlanActionBinding.frameworkText32.visibility = View.GONE
            return
        }
        if(editCarePlanActionBinding.textInput2.text.hashCode() == s.hashCode()) {
            editCarePlanActionBinding.frameworkText10.visibility = View.GONE
            return
        }
        // Both target fields share the frameworkText11 label, so typing in either hides it.
        if(editCarePlanActionBinding.editText2.text.hashCode() == s.hashCode()) {
            editCarePlanActionBinding.frameworkText11.visibility = View.GONE
            return
        }
        if(editCarePlanActionBinding.editText1.text.hashCode() == s.hashCode()) {
            editCarePlanActionBinding.frameworkText11.visibility = View.GONE
            return
        }
        // Both new-value fields share the text4 label.
        if(editCarePlanActionBinding.editText4.text.hashCode() == s.hashCode()) {
            editCarePlanActionBinding.text4.visibility = View.GONE
            return
        }
        if(editCarePlanActionBinding.editText3.text.hashCode() == s.hashCode()) {
            editCarePlanActionBinding.text4.visibility = View.GONE
            return
        }
        if(editCarePlanActionBinding.frameworkEditText2.text.hashCode() == s.hashCode()) {
            editCarePlanActionBinding.frameworkText11.visibility = View.GONE
            return
        }
        if(editCarePlanActionBinding.frameworkEditText1.text.hashCode() == s.hashCode()) {
            editCarePlanActionBinding.text4.visibility = View.GONE
            return
        }
        // Checked last and without return: typing review notes enables the subtitleText button and
        // hides statusText.
        if(addReviewNotesDescription.text.hashCode() == s.hashCode()) {
            editActionReviewNotesBinding.subtitleText.setBackground(careRecordActivity.let { ContextCompat.getDrawable(it, R.drawable.review_notes_button_enabled) })
            editActionReviewNotesBinding.subtitleText.setClickable(true)
            editActionReviewNotesBinding.statusText.visibility = View.GONE
        }
    }

    companion object
}
