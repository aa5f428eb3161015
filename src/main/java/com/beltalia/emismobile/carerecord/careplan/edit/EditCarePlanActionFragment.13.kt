package com.beltalia.emismobile.carerecord.careplan.edit

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import androidx.fragment.app.Fragment
import com.beltalia.emismobile.carerecord.binding.LargeFormViews
import com.beltalia.emismobile.carerecord.careplan.adapter.CarePlanEndListener
import com.beltalia.emismobile.carerecord.careplan.viewmodel.CarePlanViewModel2
import com.beltalia.emismobile.carerecord.common.callbacks.Consumer
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.entities.CarePlanActions
import com.beltalia.emismobile.entities.config.CarePlanDisplayedField
import com.beltalia.emismobile.entities.enums.CarePlanActionEnum
import com.beltalia.emismobile.entities.enums.CarePlanConfigEnum
import com.beltalia.emismobile.entities.templates.Code
import com.beltalia.emismobile.framework.components.Action
import com.beltalia.emismobile.framework.sync.BaseDialogFragment
import com.beltalia.emismobile.framework.util.AnalyticsHelper
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.UserSessionCache
import com.beltalia.emismobile.resources.ResourceConstants

class EditCarePlanActionFragment : Fragment(), DatePickerDialog.OnDateSetListener,
    TimePickerDialog.OnTimeSetListener, TextWatcher, View.OnClickListener, AdapterView.OnItemSelectedListener,
    CarePlanEndListener, Consumer<Any>, Action, BaseDialogFragment.ResultListener2 {

    companion object

    private lateinit var editCarePlanActionBinding: LargeFormViews
    private var carePlanAction: CarePlanActions? = null
    private var editCarePlanViewModel: CarePlanViewModel2? = null
    private lateinit var careRecordActivity: CareRecordActivity

    private fun hideLayouts() {
        editCarePlanActionBinding.text4.visibility = View.GONE
        editCarePlanActionBinding.frameworkText10.visibility = View.GONE
        editCarePlanActionBinding.frameworkText11.visibility = View.GONE
        editCarePlanActionBinding.frameworkText32.visibility = View.GONE
    }

    private fun filterList() {
        val carePlanConfig = UserSessionCache.getCarePlanConfig()
        // With no cached config, no container is touched and each keeps its current visibility.
        if (carePlanConfig != null) {
            val carePlanDisplayedFields = carePlanConfig.carePlanDisplayedFields
            val updateList: MutableList<CarePlanDisplayedField> = mutableListOf()
            for (carePlanDisplayedField in carePlanDisplayedFields) {
                // Only entries whose display section equals the actions label are applied; entries
                // for other sections are ignored.
                if (carePlanDisplayedField.displaySection == ResourceConstants.getActionsLabel()) {
                    updateList.add(carePlanDisplayedField)
                }
            }
            for (carePlanDisplayedField in updateList) {
                // Display values with no branch below leave their containers as they are. With no
                // action loaded, every isNullOrEmpty check yields false, so visibility follows the
                // config alone.
                when (carePlanDisplayedField.displayValue) {
                    CarePlanConfigEnum.ACTION_TITLE.apiValue -> setContainerVisibility(carePlanDisplayedField.available, !carePlanAction?.linkedDocuments.isNullOrEmpty(), editCarePlanActionBinding.editActionTitleContainer)
                    CarePlanConfigEnum.DESCRIPTION.apiValue -> setContainerVisibility(carePlanDisplayedField.available, !carePlanAction?.reason.isNullOrEmpty(), editCarePlanActionBinding.editActionDescriptionContainer)
                    CarePlanConfigEnum.CODE.apiValue -> setContainerVisibility(carePlanDisplayedField.available, !carePlanAction?.term.isNullOrEmpty(), editCarePlanActionBinding.editActionCodeContainer)
                    CarePlanConfigEnum.LINKED_DOCUMENTS.apiValue -> setContainerVisibility(carePlanDisplayedField.available, !carePlanAction?.linkedDocuments.isNullOrEmpty(), editCarePlanActionBinding.editActionLinkedDocumentsContainer)
                    CarePlanConfigEnum.DATE_CREATED.apiValue -> setContainerVisibility(carePlanDisplayedField.available, !carePlanAction?.dateCreated.isNullOrEmpty(), editCarePlanActionBinding.editActionDateCreatedContainer)
                    // Passing null means stored data never keeps this container visible, so it
                    // follows availability only.
                    CarePlanConfigEnum.ADDED_BY.apiValue -> setContainerVisibility(carePlanDisplayedField.available, null, editCarePlanActionBinding.editActionAddedByContainer)
                    CarePlanConfigEnum.ORGANISATION.apiValue -> setContainerVisibility(carePlanDisplayedField.available, !carePlanAction?.organisationGuid.isNullOrEmpty(), editCarePlanActionBinding.editActionOrganisationContainer)
                    CarePlanConfigEnum.SERVICE.apiValue -> setContainerVisibility(carePlanDisplayedField.available, !carePlanAction?.serviceGuid.isNullOrEmpty(), editCarePlanActionBinding.editActionServiceContainer)
                    CarePlanConfigEnum.TEAM.apiValue -> setContainerVisibility(carePlanDisplayedField.available, !carePlanAction?.teamGuid.isNullOrEmpty(), editCarePlanActionBinding.editActionTeamContainer)
                    // Any assignedTo other than the not-assigned API value counts as a value,
                    // including the null seen when no action is loaded.
                    CarePlanConfigEnum.ASSIGNED_TO.apiValue -> setContainerVisibility(carePlanDisplayedField.available, carePlanAction?.assignedTo != CarePlanActionEnum.NOT_ASSIGNED.getApiValue(), editCarePlanActionBinding.editActionAssignedToContainer)
                    CarePlanConfigEnum.ACTION_TEMPLATE.apiValue -> setContainerVisibility(carePlanDisplayedField.available, !carePlanAction?.actionTemplateGuid.isNullOrEmpty(), editCarePlanActionBinding.editActionTemplateContainer)
                }
            }
        }
    }

    /**
     * Sets the visibility of the current display container.
     *
     * @param isAvailable Whether the field is available in the care plan configuration or not.
     * @param hasValue to check if the fields has value or not.
     * @param view current display container.
     */
    private fun setContainerVisibility(isAvailable: Boolean, hasValue: Boolean?, view: View) {
        // A container is hidden only when the config marks it unavailable and it holds no value. A
        // null hasValue counts as no value. So an enabled field always shows, and a disabled field
        // still shows if the action already carries data for it.
        if (!isAvailable && hasValue != true) {
            view.visibility = View.GONE
        } else {
            view.visibility = View.VISIBLE
        }
    }

    /**
     * Shows the value fields for the code based on its type.
     *
     * @param data the code to show on the layout.
     */
    private fun showCodeData(data: Code) {
        // This is shown up front and hidden again only when the code is neither blood pressure nor
        // numeric.
        editCarePlanActionBinding.layout11.visibility = View.VISIBLE
        // A null code gives a null Long here; a code string that is not a whole number makes
        // toLong throw NumberFormatException.
        val isBloodPressure = isBloodPressureCode(data.code?.toLong())
        // Blood pressure is tested first, so a numeric blood-pressure code gets the two-value
        // layouts, not the single-value ones.
        when {
            isBloodPressure -> {
                editCarePlanActionBinding.layout2.visibility = View.VISIBLE
                editCarePlanActionBinding.layout4.visibility = View.VISIBLE
                editCarePlanActionBinding.layout3.visibility = View.GONE
                editCarePlanActionBinding.layout12.visibility = View.GONE
            }
            data.isNumeric && !isBloodPressure -> {
                editCarePlanActionBinding.layout3.visibility = View.VISIBLE
                editCarePlanActionBinding.layout12.visibility = View.VISIBLE
                editCarePlanActionBinding.layout2.visibility = View.GONE
                editCarePlanActionBinding.layout4.visibility = View.GONE
                // Without units, both unit fields keep whatever text and visibility they already
                // had.
                if (!data.units.isNullOrEmpty()) {
                    val editable: Editable = Editable.Factory.getInstance().newEditable(AppUtils.getValidString2(data.units))
                    editCarePlanActionBinding.frameworkText38.text = editable
                    editCarePlanActionBinding.frameworkText38.visibility = View.VISIBLE
                    editCarePlanActionBinding.frameworkText1.text = editable
                    editCarePlanActionBinding.frameworkText1.visibility = View.VISIBLE
                }
            }
            !data.isNumeric -> {
                editCarePlanActionBinding.layout11.visibility = View.GONE
            }
        }
    }


    /**
     * Reports the screen name to analytics.
     */
    private fun reportScreen() {
        // With no action loaded the screen is reported as the add screen, otherwise as the edit
        // screen.
        val screenName = if (carePlanAction == null) "Care Plan Add Action Screen" else " Care Plan Edit Action Screen"
        AnalyticsHelper.trackScreen(careRecordActivity, screenName)
    }

    override fun afterTextChanged(s: Editable?) {
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onNothingSelected(viw: AdapterView<*>?) {

    }

}
