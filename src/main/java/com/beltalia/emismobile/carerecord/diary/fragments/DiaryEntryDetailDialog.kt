/*
 * Shows one DiaryEntry, passed in the fragment arguments under DIARY_ENTRY_KEY, as a dialog
 * listing its term, associated text, date and, when present, organisation details. onCreate reads
 * the entry from the arguments. onCreateView inflates the binding, which is lateinit and must
 * exist before onViewCreated reads views from it and fills them. onResume sizes and centres the
 * window, and tapping the close view dismisses the dialog.
 */
package com.beltalia.emismobile.carerecord.diary.fragments

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.LinearLayout
import android.widget.TextView
import com.beltalia.emismobile.carerecord.R
import com.beltalia.emismobile.carerecord.binding.FragmentDiaryEntryDetailBinding
import com.beltalia.emismobile.carerecord.common.util.ValueHistoryHelper
import com.beltalia.emismobile.entities.DiaryEntry
import com.beltalia.emismobile.framework.application.EMISMobileApplication
import com.beltalia.emismobile.framework.sync.BaseDialogFragment
import com.beltalia.emismobile.framework.util.AppUtils

class DiaryEntryDetailDialog : BaseDialogFragment(),
    View.OnClickListener {

    private var entry: DiaryEntry? = null

    // View holders used when binding the layout.
    private var termView: TextView? = null
    private var associatedTextView: TextView? = null
    private var dateView: TextView? = null
    private var organisationContainer: LinearLayout? = null
    private var organisationView: TextView? = null

    private lateinit var fragmentDiaryEntryDetailBinding: FragmentDiaryEntryDetailBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requireArguments throws if the fragment has no arguments; a missing key leaves entry
        // null, so no text is filled in and the organisation row is hidden.
        this.entry = this.requireArguments().getParcelable(DIARY_ENTRY_KEY)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Window features must be requested before content is added, so this runs before the
        // inflated view is returned.
        this.dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        this.dialog?.setCanceledOnTouchOutside(true)

        fragmentDiaryEntryDetailBinding = FragmentDiaryEntryDetailBinding.inflate(inflater, container, false)
        return fragmentDiaryEntryDetailBinding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        //binding
        this.termView = fragmentDiaryEntryDetailBinding.tvTerm
        this.associatedTextView = fragmentDiaryEntryDetailBinding.tvAssociatedText
        this.dateView = fragmentDiaryEntryDetailBinding.tvDuration

        fragmentDiaryEntryDetailBinding.diaryEntryDetailDialogClose.setOnClickListener(this)
        this.organisationContainer = fragmentDiaryEntryDetailBinding.llOrganisationContainer
        this.organisationView = fragmentDiaryEntryDetailBinding.tvOrganisation

        // Runs only for a non-null entry; each field gets its own placeholder text for the case
        // where it has no value.
        this.entry?.also {
            this.termView?.text = ValueHistoryHelper.buildColouredString(it.term, "No term")
            this.associatedTextView?.text = ValueHistoryHelper.buildColouredString(it.associatedText, "No associated text")
            this.dateView?.text = ValueHistoryHelper.buildColouredString(it.date, "No date")
        }

        // The comparison with false is true only when organisationIdVal is non-null and non-empty;
        // a null entry or a null id both fall to the hidden branch.
        if (this.entry?.organisationIdVal?.isEmpty() == false) {
            this.organisationContainer?.visibility = View.VISIBLE
            this.organisationView?.text = this.entry?.description
        } else {
            this.organisationContainer?.visibility = View.GONE
        }
    }

    override fun onResume() {
        super.onResume()
        val app = EMISMobileApplication.getInstance()
        if (app != null) {
            // A tablet with a screenWidth of 1600 gets an 800-pixel-wide dialog, while a phone
            // uses the full display width. Height is always half of screenHeight, so 2000 gives
            // 1000. With no application instance, the window keeps its default size.
            val width: Int = if (AppUtils.isTablet()) {
                app.screenWidth / 2
            } else {
                app.resources.displayMetrics.widthPixels
            }
            val height = app.screenHeight / 2
            dialog?.window?.setLayout(width, height)
            dialog?.window?.setGravity(Gravity.CENTER)
        }
    }

    override fun onClick(v: View) {
        if (v.id == R.id.diaryEntryDetailDialogClose)
            dismiss()
    }

    companion object {
        const val DIARY_ENTRY_KEY = "diaryEntry"
    }
}
