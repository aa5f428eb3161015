/*
 * Shows one allergy record in a dialog. onCreate reads the Allergy parcelled under the "allergy"
 * key, and onCreateView inflates a title-less layout that closes on an outside touch.
 * onViewCreated fills the term, date and associated text, and shows the organisation block only
 * for records that have an organisation id. onResume then sizes the window: half the screen each
 * way on tablets, or full pixel width by half height on phones. The close button dismisses the
 * dialog.
 */
package com.beltalia.emismobile.carerecord.allergy.detail

import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.view.Window
import com.beltalia.emismobile.carerecord.CareRecordResources
import com.beltalia.emismobile.carerecord.binding.FragmentAllergyDetailBinding
import com.beltalia.emismobile.carerecord.common.util.ValueHistoryHelper
import com.beltalia.emismobile.entities.Allergy
import com.beltalia.emismobile.framework.application.EMISMobileApplication
import com.beltalia.emismobile.framework.sync.BaseDialogFragment
import com.beltalia.emismobile.framework.util.AppUtils

class AllergyDetailFragment: BaseDialogFragment(), View.OnClickListener {

    private var allergy: Allergy? = null

    private lateinit var binding: FragmentAllergyDetailBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requireArguments throws if the fragment was created without arguments, and the allergy
        // is null if the key is absent, in which case the fields below stay unfilled.
        allergy = requireArguments().getParcelable("allergy")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The title feature must be requested before content is added to the window, so this runs
        // here rather than after inflation.
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        dialog?.setCanceledOnTouchOutside(true)
        binding = FragmentAllergyDetailBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.closeButton.setOnClickListener(this)

        allergy?.apply {
            binding.term.text = ValueHistoryHelper.buildColouredString(this.term, "No term")
            binding.date.text = ValueHistoryHelper.buildColouredString(this.date, "No date")
            binding.associatedText.text = ValueHistoryHelper.buildColouredString(this.associatedText, "No associated text")
        }

        // A null allergy and a null or empty organisation id all fall to the hidden branch,
        // because the comparison with true fails.
        if (allergy?.organisationIdVal?.isNotEmpty() == true) {
            binding.organisationContainer.visibility = VISIBLE
            binding.organisationText.text = allergy?.comment
        } else {
            binding.organisationContainer.visibility = GONE
        }
    }

    override fun onResume() {
        super.onResume()
        var application = EMISMobileApplication.getInstance()
        if (application != null) {
            var widthRatio: Int
            var heightRatio: Int

            if (AppUtils.isTablet()) {
                // Example: on a 1600 by 2560 tablet screen the dialog is 800 by 1280.
                widthRatio = application.screenWidth / 2
                heightRatio = application.screenHeight / 2

            } else {
                widthRatio = application.getResources().displayMetrics.widthPixels
                heightRatio = application.screenHeight / 2
            }

            val dialog: Dialog? = dialog
            if (dialog != null) {
                val window = dialog.window
                window?.setLayout(widthRatio, heightRatio)
                window?.setGravity(Gravity.CENTER)
            }
        }
    }

    override fun onClick(view: View) {
        if (view.id == CareRecordResources.ViewIds.closeButton) {
            dismiss()
        }
    }
}
