/*
 * Shows a dialog that asks for a reason before a consultation is marked as deleted, and records
 * that deletion in the local store. The host activity is captured on attach. On view creation the
 * dialog reads the current consultation from a view model scoped to that activity, wires its radio
 * buttons, text field and OK/Cancel labels, and sizes its window. Picking a radio option shows or
 * hides a free-text field. Pressing OK checks the input, builds a LocalDeleteConsultation and
 * passes it to the store, then asks the pager fragment to sync its slot count, has the activity
 * show that fragment again, and closes.
 */
package com.beltalia.emismobile.carerecord.consultation.edit

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.RadioButton
import androidx.lifecycle.ViewModelProvider
import com.beltalia.emismobile.carerecord.R
import com.beltalia.emismobile.carerecord.binding.RadioFormBinding
import com.beltalia.emismobile.carerecord.addfloat.CareRecordPagerFragment
import com.beltalia.emismobile.carerecord.common.database.CareRecordStore
import com.beltalia.emismobile.carerecord.common.database.GsonProvider
import com.beltalia.emismobile.carerecord.consultation.viewmodel.SelectedConsultationViewModel
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.entities.consultation.LocalDeleteConsultation
import com.beltalia.emismobile.entities.consultation.NewEditConsultation
import com.beltalia.emismobile.entities.consultation.Observation
import com.beltalia.emismobile.entities.enums.ConsultationSectionTypeEnum
import com.beltalia.emismobile.framework.sync.BaseDialogFragment
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.UserSessionCache

/**
 * Acts as its own listener for text edits, label clicks and radio changes, so every callback below
 * works against the same binding and consultation.
 */
class DeleteConsultationDialog: BaseDialogFragment(), TextWatcher, View.OnClickListener, CompoundButton.OnCheckedChangeListener
{
    // Assigned in onCreateView; any callback that runs before then would fail on this lateinit
    // property.
    private lateinit var deleteConsultationDialogBinding: RadioFormBinding
    // Set in onAttach, which runs before onViewCreated, so it is ready when the view model and
    // strings are read.
    private lateinit var careRecordActivity: CareRecordActivity
    private var viewModel: SelectedConsultationViewModel? = null
    // Stays null when the view model has no current consultation, so every field read from it
    // below may be null.
    private var consultation: NewEditConsultation? = null
    // Only assigned at the end of onViewCreated; onClick calls it through a safe call, so it does
    // nothing while this is null.
    private var deleteService: CareRecordStore? = null

    // ----------------------------------------------------------------------------------------------

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View
    {
        deleteConsultationDialogBinding = RadioFormBinding.inflate(layoutInflater, container, false)
        return deleteConsultationDialogBinding.root
    }

    // ----------------------------------------------------------------------------------------------

    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {
        super.onViewCreated(view, savedInstanceState)

        // set up viewModel
        viewModel = ViewModelProvider(careRecordActivity)[SelectedConsultationViewModel::class.java]
        consultation = viewModel?.getCurrentConsultation()

        // set up reason label and button listeners
        deleteConsultationDialogBinding.subtitleLabel.text = AppUtils.markRequired(careRecordActivity.getString(R.string.reason_for_deletion))

        // The help label works as the OK button and the footer label as Cancel; onClick tells them
        // apart by view id.
        deleteConsultationDialogBinding.helpLabel.setOnClickListener(this)
        deleteConsultationDialogBinding.footerLabel.setOnClickListener(this)

        // set up layout listeners
        deleteConsultationDialogBinding.yesButton.setOnCheckedChangeListener(this)
        deleteConsultationDialogBinding.noButton.setOnCheckedChangeListener(this)
        deleteConsultationDialogBinding.unknownButton.setOnCheckedChangeListener(this)
        deleteConsultationDialogBinding.otherButton.setOnCheckedChangeListener(this)
        deleteConsultationDialogBinding.inputField.addTextChangedListener(this)

        // Shows the consultation term followed by its location's display name in brackets, which
        // is looked up through the store by location id.
        deleteConsultationDialogBinding.hintLabel.text = "${consultation?.sourceCodeOriginalTerm} (${consultation?.locationId?.let { GsonProvider.create().getLocation(it)?.displayName }})"

        // get the calling activity
        val activity = activity

        // define the height and width of the dialog
        if (activity != null)
        {
            // Tablets get a fixed dialog width from AppUtils, while phones use the full screen
            // width in pixels.
            val width = if (AppUtils.isTablet())
            {
                AppUtils.getDialogWidth(activity)
            }
            else
            {
                activity.resources.displayMetrics.widthPixels
            }

            val height = AppUtils.getDialogHeight(activity)

            val dialog = dialog
            if (dialog != null)
            {
                AppUtils.setWindowWidth(this.view, dialog.window, ViewGroup.LayoutParams.WRAP_CONTENT, width)
                AppUtils.setWindowHeight(this.view, dialog.window, height)
                // With this off, tapping outside the dialog does not close it, so only OK or
                // Cancel can end it.
                dialog.setCanceledOnTouchOutside(false)
                dialog.setOnDismissListener(this)
            }
        }

        // A new store instance is created here and kept for markConsultationDeleted in onClick.
        deleteService = GsonProvider.create()
    }

    // ----------------------------------------------------------------------------------------------

    override fun onAttach(context: Context)
    {
        super.onAttach(context)

        // catch reference to host activity
        careRecordActivity = context as CareRecordActivity
    }

    // ----------------------------------------------------------------------------------------------

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    // ----------------------------------------------------------------------------------------------

    override fun afterTextChanged(s: Editable?)
    {
        // Hides the required-text caption once the field's text changes, when the Editable passed
        // in has the same hash code as the input field's current text.
        if (deleteConsultationDialogBinding.inputField.text.hashCode() == s.hashCode())
        {
            deleteConsultationDialogBinding.captionLabel.visibility = View.GONE
        }
    }

    // ----------------------------------------------------------------------------------------------

    override fun onClick(view: View?)
    {
        val id = view?.id

        if (id != null && id == R.id.help_label) // OK.>
        {
            var cancel = false
            val selectedButtonId = deleteConsultationDialogBinding.choiceGroup.checkedRadioButtonId

            // checkedRadioButtonId is -1 when no option is chosen, so the error label is shown and
            // saving stops.
            if (selectedButtonId == -1) // No radio selected >
            {
                deleteConsultationDialogBinding.errorLabel.visibility = View.VISIBLE
                deleteConsultationDialogBinding.inputLayout.requestFocus()
                cancel = true
            }
            else if (deleteConsultationDialogBinding.otherButton.isChecked)
            {
                // When Other is chosen, empty typed text also stops saving and shows the caption
                // instead.
                val editable = deleteConsultationDialogBinding.inputField.text
                if (editable?.length == 0)
                {
                    deleteConsultationDialogBinding.captionLabel.visibility = View.VISIBLE
                    deleteConsultationDialogBinding.subtitleLabel.requestFocus()
                    cancel = true
                }
            }

            if (!cancel)
            {
                var reason: String? = null
                val selectedRadioId = deleteConsultationDialogBinding.choiceGroup.checkedRadioButtonId
                // The reason is either the typed text for Other or the label text of the chosen
                // radio button, for example the visible text of the Yes button.
                when (selectedRadioId)
                {
                    -1 -> reason = null // no selection
                    R.id.other_button -> reason = deleteConsultationDialogBinding.inputField.text.toString() // other
                    else ->
                    {
                        val radio = deleteConsultationDialogBinding.choiceGroup.findViewById<View>(selectedRadioId) as RadioButton
                        reason = radio.text.toString()
                    }
                }

                // The deletion record is built only when the slot, the session patient and the
                // session user are all non-null; otherwise nothing is stored, but the pager is
                // still synced and the dialog still closes.
                val slot = careRecordActivity.slot

                if (slot != null)
                {
                    val slotId = slot.slotId
                    val patientGuid = UserSessionCache.patient?.id

                    if (patientGuid != null)
                    {
                        val user = UserSessionCache.getUser()

                        if (user != null)
                        {
                            // The first argument is 0, and getReason and getResourcesText supply
                            // the consultation's own comment text and its joined resource names
                            // next to the chosen reason.
                            val deletion = LocalDeleteConsultation(
                                0,
                                consultation?.patientId?.toLong(),
                                user.userId,
                                consultation?.sourceCodeOriginalTerm,
                                consultation?.dateTime,
                                slotId,
                                getReason(),
                                reason,
                                null,
                                false,
                                getResourcesText(),
                                consultation?.guid,
                                patientGuid
                            )

                            deleteService?.markConsultationDeleted(deletion)
                        }
                    }
                }

                // Looks up the pager by its fragment tag, syncs its slot count and has the
                // activity show it again before this dialog closes.
                val fragmentManager = careRecordActivity.supportFragmentManager
                val fragment = fragmentManager.findFragmentByTag("care_record_pager")
                val pagerFragment = fragment as CareRecordPagerFragment
                pagerFragment.syncSlotCount()

                careRecordActivity.replaceFragment(pagerFragment)

                dismiss()
            }
        }
        else if (id != null && id == R.id.footer_label) // Cancel
        {
            // Cancel only closes the dialog, so nothing is written to the store.
            dismiss()
        }
    }

    // ----------------------------------------------------------------------------------------------

    override fun onCheckedChanged(buttonView: CompoundButton?, state: Boolean)
    {
        val property = buttonView?.id

        // Checking Yes, No or Unknown clears any typed text and hides the field, so text left over
        // from Other is not kept.
        if (property == R.id.yes_button || property == R.id.no_button || property == R.id.unknown_button)
        {
            if (state)
            {
                deleteConsultationDialogBinding.inputField.text?.clear()
                deleteConsultationDialogBinding.inputLayout.visibility = View.GONE
            }
        }
        else if (property == R.id.other_button) // other
        {
            // The text field follows the Other button's state, showing when it is checked and
            // hiding when it is unchecked.
            deleteConsultationDialogBinding.inputLayout.visibility = if (state) View.VISIBLE else View.GONE
        }

        // Any change to a radio button hides the "nothing selected" error shown by onClick.
        deleteConsultationDialogBinding.errorLabel.visibility = View.GONE
    }

    // ----------------------------------------------------------------------------------------------

    private fun getReason(): String?
    {
        // Returns null when there is no consultation, no pages, no comment sections or no matching
        // observation.
        val consultation = this.consultation ?: return null

        val pages = consultation.consultationPages

        if (pages.isNullOrEmpty())
        {
            return null
        }

        // Only the first page is searched; any later pages are ignored.
        val page = pages[0]

        // Keeps only sections whose type is not empty and equals the COMMENT value of
        // ConsultationSectionTypeEnum.
        val sections = page?.sections?.filter {
            it.sectionType.isNullOrEmpty().not() && it.sectionType == ConsultationSectionTypeEnum.COMMENT.value
        }

        var observation: Observation? = null

        // Goes through sections and events in order and returns from inside the loop at the first
        // observation with this code id, so later matches are never reached.
        sections?.forEach { section ->
            section.events?.forEach { event ->
                observation = event.observation
                // observation whose text carries the reason
                if (observation?.codeId == 87901000000115)
                {
                    // Takes only the first line of associated text for the matching observation.
                    return observation?.associatedText?.get(0)
                }
            }
        }

        return null
    }

    // ----------------------------------------------------------------------------------------------

    private fun getResourcesText(): String?
    {
        // Joins the resource names with " - ", so names A, B and C give "A - B - C" and a single
        // name A gives just "A".
        val resources = consultation?.resources ?: return null

        val resourceCount = resources.size

        if (resourceCount > 0)
        {
            var s = ""

            resources.forEachIndexed { index, resource ->
                s += resource.name

                // The separator is added after every name except the last, so the result never
                // ends with " - ".
                if (index < resourceCount - 1)
                {
                    s += " - "
                }
            }

            return s
        }

        // An empty resource list gives null rather than an empty string.
        return null
    }

    // ----------------------------------------------------------------------------------------------

    companion object
    {
        // Creates the dialog with an empty arguments bundle; nothing in this class reads those
        // arguments, since all data comes from the shared view model and the session.
        fun newInstance(): DeleteConsultationDialog
        {
            val args = Bundle()
            val fragment = DeleteConsultationDialog()
            fragment.arguments = args
            return fragment
        }
    }
}
