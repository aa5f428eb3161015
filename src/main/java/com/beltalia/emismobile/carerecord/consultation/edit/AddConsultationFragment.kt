/*
 * Builds, saves and deletes a consultation for the patient open in the host CareRecordActivity.
 * Its state is held in three places: fields on the fragment (the pending LocalConsultation and the
 * templates handed back by the template screen), the ConsultationViewModel (photo consent,
 * accompanying HCPs, photos, and the saved consultation being edited), and the activity (patient,
 * slot and care episode). onViewCreated reads the arguments and restores the type and notes, and
 * each onResume merges a handed-back template before redrawing the lists. Child dialogs report
 * back through onResult, saveConsultation copies everything into the local row and then stores
 * templates and photos against it, and every exit path ends in closeConsultation.
 */
package com.beltalia.emismobile.carerecord.consultation.edit

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Parcelable
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.SavedStateViewModelFactory
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.beltalia.emismobile.carerecord.R
import com.beltalia.emismobile.carerecord.common.adapter.ItemSelectionListener
import com.beltalia.emismobile.carerecord.common.callbacks.Consumer
import com.beltalia.emismobile.carerecord.common.database.CareRecordStore
import com.beltalia.emismobile.carerecord.common.database.GsonProvider
import com.beltalia.emismobile.carerecord.consultation.photos.LocalConsultationPhotoAdapter
import com.beltalia.emismobile.carerecord.consultation.photos.TemplateListAdapter
import com.beltalia.emismobile.carerecord.consultation.viewmodel.ConsultationViewModel
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.carerecord.offlinepage.PendingNotesFragment
import com.beltalia.emismobile.entities.AccompanyingHCP
import com.beltalia.emismobile.entities.CareEpisodeWrapper
import com.beltalia.emismobile.entities.ConsultationType
import com.beltalia.emismobile.entities.FilledTemplate
import com.beltalia.emismobile.entities.LocalConsultation
import com.beltalia.emismobile.entities.PatientOutcomeParams
import com.beltalia.emismobile.entities.consultation.LocalConsultationPhoto
import com.beltalia.emismobile.entities.consultation.NewEditConsultation
import com.beltalia.emismobile.entities.enums.ConsultationSectionTypeEnum
import com.beltalia.emismobile.entities.enums.PatientOutcomeEnum
import com.beltalia.emismobile.entities.enums.PhotoConsentEnum
import com.beltalia.emismobile.framework.components.Action
import com.beltalia.emismobile.framework.sync.BaseDialogFragment
import com.beltalia.emismobile.framework.util.BitmapUtils
import com.beltalia.emismobile.framework.util.DateTimeUtils
import com.beltalia.emismobile.framework.util.JsonUtils
import com.beltalia.emismobile.framework.util.RequestCode
import com.beltalia.emismobile.framework.util.UserSessionCache
import com.beltalia.emismobile.templates.TemplateEventBuilder
import com.beltalia.emismobile.templates.data.TemplateRepositoryFactory
import com.beltalia.emismobile.templates.dialogs.TemplateDataFragment
import kotlinx.coroutines.launch
import java.io.File
import java.io.FileOutputStream
import java.util.UUID

/**
 * The consultation form (tag "Add_Consultation"): type, templates, notes, photos, accompanying
 * HCPs and the patient outcome. Saving writes a LocalConsultation that sync uploads; a pending
 * local consultation opened again can be edited or deleted.
 */
class AddConsultationFragment : Fragment(), View.OnClickListener, ItemSelectionListener,
    BaseDialogFragment.DialogResultListener, Action {

    /** Set by the template screen when it hands a template back. */
    var edited = false
    /**
     * Handed back by the template screen. takeTemplate consumes it on the next onResume and clears
     * it, so each template is merged only once.
     */
    var currentTemplate: FilledTemplate? = null
    /**
     * When true and filledTemplateUpdateIndex is in range, the handed-back template replaces that
     * entry instead of being appended.
     */
    var editingExisting = false
    /**
     * The templates shown in the list. They are parsed from the pending consultation's details
     * JSON only while this is null, so values already held by the fragment are kept.
     */
    var filledTemplates: ArrayList<FilledTemplate>? = null
    /**
     * Not shown in the list, but saved along with filledTemplates through allTemplates.
     */
    var filledTemplateList: ArrayList<FilledTemplate>? = null
    /**
     * Set by onItemSelected to the tapped template's position and read by takeTemplate.
     */
    var filledTemplateUpdateIndex = 0
    var notesInput: EditText? = null
    /**
     * Null for a brand-new consultation until consultationGuid creates one. deleteConsultation
     * sets it back to null.
     */
    var localConsultation: LocalConsultation? = null

    private lateinit var careRecordActivity: CareRecordActivity
    private lateinit var viewModel: ConsultationViewModel
    private val careRecordStore: CareRecordStore by lazy { GsonProvider.create() }
    /**
     * Spinner position p maps to consultationTypes[p - 1], because position 0 holds the "select
     * type" prompt.
     */
    private var consultationTypes: List<ConsultationType> = emptyList()
    private var typeSpinner: Spinner? = null
    private var templateList: RecyclerView? = null
    private var photoList: RecyclerView? = null
    private var hcpText: TextView? = null
    private var episodeText: TextView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_add_consultation, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        careRecordActivity = requireActivity() as CareRecordActivity
        viewModel = ViewModelProvider(this, SavedStateViewModelFactory(careRecordActivity.application, this))
            .get(ConsultationViewModel::class.java)
        val args = arguments
        // A consultation already held by the fragment takes precedence over the one in the
        // arguments.
        if (localConsultation == null) {
            localConsultation = args?.getParcelable("localConsultation")
        }
        // A saved consultation to edit is put into the view model's saved state, so it survives
        // recreation, and the view model is flagged as coming from it.
        args?.getParcelable<NewEditConsultation>("newEditConsultation")?.let {
            viewModel.state["newEditConsultation"] = it
            viewModel.setFromNewEditConsultation(true)
        }
        // The details JSON is a list of filled templates. The TypeToken subclass keeps the generic
        // element type for Gson, and a missing JSON gives an empty list.
        if (filledTemplates == null) {
            filledTemplates = localConsultation?.details?.let { JsonUtils.fromJson<ArrayList<FilledTemplate>>(it, FilledTemplateListToken().type) }
                ?: ArrayList()
        }

        typeSpinner = view.findViewById(R.id.add_consultation_type)
        notesInput = view.findViewById(R.id.add_consultation_notes)
        templateList = view.findViewById(R.id.add_consultation_templates)
        photoList = view.findViewById(R.id.add_consultation_photos)
        hcpText = view.findViewById(R.id.add_consultation_hcp_text)
        episodeText = view.findViewById(R.id.add_consultation_episode_text)
        templateList?.layoutManager = LinearLayoutManager(careRecordActivity)
        photoList?.layoutManager = LinearLayoutManager(careRecordActivity)
        // One click handler serves every button. A view missing from the layout is skipped by the
        // safe call.
        for (id in intArrayOf(R.id.add_consultation_add_template, R.id.add_consultation_take_photo, R.id.add_consultation_hcp,
                R.id.add_consultation_episode, R.id.add_consultation_outcome, R.id.add_consultation_save, R.id.add_consultation_delete)) {
            view.findViewById<View>(id)?.setOnClickListener(this)
        }
        // Delete is only offered when a pending local consultation exists.
        view.findViewById<View>(R.id.add_consultation_delete)?.visibility =
            if (localConsultation != null) View.VISIBLE else View.GONE

        // Null entries are dropped, so the spinner labels and the lookup index stay aligned.
        consultationTypes = careRecordStore.getConsultationTypes()?.filterNotNull() ?: emptyList()
        typeSpinner?.adapter = ArrayAdapter(careRecordActivity, android.R.layout.simple_spinner_dropdown_item,
            listOf(getString(R.string.add_consultation_select_type)) + consultationTypes.map { it.description })
        // A saved consultation to edit opens on its own type (sourceCodeId) and quick notes (the Comment observation the upload sends them in).
        val edited = viewModel.newEditConsultation?.takeIf { localConsultation == null }
        // indexOfFirst returns -1 when nothing matches, and +1 then selects the prompt at position
        // 0. For example, a match at index 2 selects position 3. A sourceCodeId that is not a
        // number falls back to the local consultation's type.
        val typeIndex = consultationTypes.indexOfFirst { it.codeId == (edited?.sourceCodeId?.toLongOrNull() ?: localConsultation?.consultationTypeId) }
        typeSpinner?.setSelection(typeIndex + 1)
        // Notes are taken from the first page only: the first Comment-type section event whose
        // observation has that code, and then its first associated text.
        if (edited != null) notesInput?.setText(edited.consultationPages?.firstOrNull()?.sections
            ?.filter { it.sectionType == ConsultationSectionTypeEnum.COMMENT.value }?.flatMap { it.events ?: emptyList() }
            ?.firstOrNull { it.observation?.codeId == 87901000000115 }?.observation?.associatedText?.firstOrNull())

        // Notes are loaded from the store only when the field is still empty, so text that was
        // already typed is not overwritten. The load runs in the view's lifecycle scope and stops
        // with the view.
        if (localConsultation != null && notesInput?.text.isNullOrEmpty()) {
            viewLifecycleOwner.lifecycleScope.launch { loadNotes() }
        }
        refreshPhotoList()
    }

    override fun onResume() {
        super.onResume()
        // Must run before showTemplates, so that a template just handed back appears in the
        // redrawn list.
        takeTemplate()
        showTemplates()
        showHcps()
        showEpisode()
    }

    /** Notes stored with the pending local consultation, if there is one. */
    fun fetchNotes(): String? {
        val consultation = localConsultation ?: return null
        // Reads the stored row again by both local id and guid, rather than trusting the notes on
        // the in-memory object.
        return careRecordStore.getLocalConsultation(consultation.localConsultationId, consultation.consultationGuid)?.notes
    }

    /** A template handed back by the template screen joins the list, or replaces the one edited. */
    private fun takeTemplate() {
        val template = currentTemplate ?: return
        val templates = filledTemplates ?: ArrayList<FilledTemplate>().also { filledTemplates = it }
        // The range check covers a stale index, for example after onItemChanged removed an entry.
        // An out-of-range index appends instead.
        if (editingExisting && filledTemplateUpdateIndex in templates.indices) {
            templates[filledTemplateUpdateIndex] = template
        } else {
            templates.add(template)
        }
        // Clearing both fields stops a later onResume from adding the same template again.
        currentTemplate = null
        editingExisting = false
    }

    private fun showTemplates() {
        // A new adapter over the same list, so changes made to filledTemplates show after this
        // call.
        templateList?.adapter = TemplateListAdapter(filledTemplates ?: ArrayList(), careRecordActivity, this)
    }

    private fun showHcps() {
        // Names are joined with ", ", and a missing name counts as empty. A null list leaves the
        // text empty.
        hcpText?.text = viewModel.accompanyingHCP?.joinToString { it.hcpName ?: "" }
    }

    fun refreshPhotoList() {
        // Public so other screens can redraw the photos once the view model's list has changed.
        photoList?.adapter = LocalConsultationPhotoAdapter(viewModel.localConsultationPhotoList ?: ArrayList(), careRecordActivity, this)
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.add_consultation_add_template -> pickTemplate()
            R.id.add_consultation_take_photo -> checkPhotoConsent()
            R.id.add_consultation_hcp -> showHcpPicker()
            R.id.add_consultation_episode -> pickEpisode()
            R.id.add_consultation_outcome -> showOutcome()
            R.id.add_consultation_save -> finishConsultation(true)
            R.id.add_consultation_delete -> deleteConsultation()
        }
    }

    /** The organisation's people other than the user, to tick; the picker fills the view model's selection. */
    private fun showHcpPicker() {
        // Makes sure the selection list exists before the picker is shown.
        if (viewModel.accompanyingHCP == null) viewModel.accompanyingHCP = ArrayList()
        // The signed-in user is excluded by userInRoleId. Each remaining person becomes an
        // AccompanyingHCP holding their id and display name.
        val people = careRecordStore.getPersons()?.filterNotNull()?.filter { it.userInRoleId != UserSessionCache.getUser()?.userInRoleId }
            ?.mapTo(ArrayList()) { person -> AccompanyingHCP().apply { hcpId = person.personId; hcpName = person.getDisplayName() } }
        AccompanyingHcpPickerFragment().apply {
            arguments = Bundle().apply {
                // The picker returns its choice to onResult under this code.
                putInt("requestCode", REQ_CODE_ACCOMPANYING_HCP)
                putParcelableArrayList("accompanyingHcpList", people)
            }
        }.show(childFragmentManager, "Accompanying_Hcp")
    }

    /** The patient's care episodes; the one picked is the record's episode, which the consultation and its outcome take. */
    private fun pickEpisode() {
        ItemPickerDialogFragment<CareEpisodeWrapper>().apply {
            // Choosing an episode sets it on the activity, where saveConsultation and showOutcome
            // read it, and then redraws the label.
            selectionListener = Consumer { episode ->
                careRecordActivity.careEpisodeWrapper = episode
                showEpisode()
            }
        }.show(childFragmentManager, "Care_Episode")
    }

    private fun showEpisode() {
        episodeText?.text = careRecordActivity.careEpisodeWrapper?.episode?.displayText
    }

    private fun pickTemplate() {
        val headers = careRecordStore.getTemplateHeaders()?.filterNotNull() ?: emptyList()
        AlertDialog.Builder(careRecordActivity)
            .setTitle(R.string.add_consultation_template)
            .setItems(headers.map { it.displayText }.toTypedArray()) { _, which ->
                openTemplate(headers[which].getHeaderId()?.let { TemplateRepositoryFactory.createRepository().getTemplateDetail(it) }, null)
            }
            .show()
    }

    /** Opens the template screen over this one, with its data fragment tagged "Template_Data". */
    private fun openTemplate(detail: com.beltalia.emismobile.entities.templates.TemplateDetail?, template: FilledTemplate?) {
        if (detail == null) return
        val manager = careRecordActivity.supportFragmentManager
        // For an existing template, the saved events come from its author field. For a new one
        // they are null.
        val data = TemplateDataFragment().apply { templateDetail = detail; savedEventsJson = template?.author }
        detail.templateDefinition?.let { TemplateEventBuilder.populateFragment(it, data) }
        // commitNow adds the data fragment synchronously, so it is already in the manager when the
        // template fragment is shown.
        manager.beginTransaction().add(data, "Template_Data").commitNow()
        val fragment = CareRecordTemplateFragment().apply {
            arguments = Bundle().apply {
                putParcelable("filledTemplate", template)
                // Passes the e-paper flag on to the template screen.
                putBoolean("isEPaperConsultation", this@AddConsultationFragment.arguments?.getBoolean("isEPaperConsultation") ?: false)
            }
        }
        careRecordActivity.showFragment(R.id.fragment_container, fragment, "Template", true)
    }

    /** A photo needs the patient's consent first; a recorded dissent blocks it. */
    fun checkPhotoConsent() {
        // Only a recorded consent goes straight to the camera. Any other case shows the consent
        // dialog, which is told whether a value is already recorded.
        when (viewModel.photoConsentValue) {
            PhotoConsentEnum.PHOTO_HAS_EXPRESSED_CONSENT.value -> takePhoto()
            else -> PhotoConsentDialog.newInstance(viewModel.photoConsentValue != null).show(childFragmentManager, "Photo_Consent")
        }
    }

    private fun takePhoto() {
        // The capture intent has no output URI, so the result carries only the small bitmap in the
        // "data" extra.
        startActivityForResult(Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQ_CODE_CAPTURE_PHOTO)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Read before the checks, but it is only used after they pass.
        val bitmap = data?.extras?.get("data") as? Bitmap
        if (requestCode != REQ_CODE_CAPTURE_PHOTO || resultCode != Activity.RESULT_OK || bitmap == null) return
        val capture = File(careRecordActivity.cacheDir, "capture.jpg")
        // Written to the cache as a plaintext JPEG at quality 90, so it can be encrypted from a
        // file path. It is deleted straight after.
        FileOutputStream(capture).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // Kept only encrypted, in filesDir under this name, where the preview and the upload read it (BitmapUtils.loadImageData).
        val fileName = "photo_${UUID.randomUUID()}.jpg"
        BitmapUtils.encryptToFile(capture.path, fileName)
        capture.delete()
        // consultationGuid() creates the guid if needed, so the new photo belongs to this
        // consultation. The name and document guid are null because the photo is new.
        val preview = PhotoPreviewFragment.newInstance(fileName, null, null, careRecordActivity.patientDetails?.internalId,
            consultationGuid(), null, false)
        // The camera's result comes before the record resumes, while it drops fragment transactions: shown once it has.
        requireView().post { careRecordActivity.showFragment(R.id.fragment_container, preview, "Photo_Name_Fragment", true) }
    }

    override fun onResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Cancelled dialogs change nothing.
        if (resultCode != Activity.RESULT_OK) return
        when (requestCode) {
            RequestCode.REQ_CODE_TAKE_PHOTO_CONSENT.value -> {
                viewModel.photoConsentValue = data?.getStringExtra("photoConsentValue")
                // Recording consent goes straight on to take the photo.
                if (viewModel.photoConsentValue == PhotoConsentEnum.PHOTO_HAS_EXPRESSED_CONSENT.value) takePhoto()
            }
            REQ_CODE_ACCOMPANYING_HCP -> {
                // Replaces the whole selection. It is null if the extra is absent.
                viewModel.accompanyingHCP = data?.getParcelableArrayListExtra<AccompanyingHCP>("selectedHcpList")
                showHcps()
            }
            RequestCode.REQ_CODE_DISCARD.value -> deleteConsultation()
        }
    }

    private fun showOutcome() {
        // The outcome screen needs a saved consultation and its guid. With no type chosen, nothing
        // is saved and the screen is not opened.
        if (saveConsultation() == null) return
        careRecordActivity.showPatientOutcomeActions(PatientOutcomeParams(consultationGuid(), "", PatientOutcomeEnum.ACTION_LIST.outcome,
            null, careRecordActivity.patientDetails, careRecordActivity.careEpisodeWrapper, careRecordActivity.slot, null, null))
    }

    private fun consultationGuid(): String {
        val consultation = localConsultation ?: LocalConsultation().also { localConsultation = it }
        // The guid comes from the existing guid, then the edited consultation's id, then a random
        // UUID. It is stored on the consultation, so repeated calls return the same value.
        return consultation.consultationGuid ?: (viewModel.newEditConsultation?.id ?: UUID.randomUUID().toString())
            .also { consultation.consultationGuid = it }
    }

    /**
     * Writes the form to the local consultation row (new or pending), its templates and photos, in
     * the columns the upload reads (CarePlanSyncDao.getNewConsultationPostBodies). Returns null,
     * saving nothing, when no type is chosen.
     */
    private fun saveConsultation(): LocalConsultation? {
        val position = typeSpinner?.selectedItemPosition ?: 0
        // Position 0 is the prompt, and a missing spinner also counts as 0. Either way the
        // selected view shows an error and nothing is saved.
        if (position <= 0) {
            (typeSpinner?.selectedView as? TextView)?.error = getString(R.string.add_consultation_type_required)
            return null
        }
        val guid = consultationGuid()
        // consultationGuid has just made sure this is non-null.
        val consultation = localConsultation ?: return null
        val user = UserSessionCache.getUser()
        val type = consultationTypes[position - 1]
        // Patient, user and clinician ids fall back to 0 when they are unknown.
        val patientId = careRecordActivity.patientDetails?.internalId ?: 0
        consultation.patientId = patientId
        consultation.slotId = careRecordActivity.slotId
        consultation.userId = user?.userId ?: 0
        consultation.clinicianId = user?.userInRoleId ?: 0
        consultation.id = guid
        // The organisation person record is the one matching the user's userInRoleId.
        consultation.organisationPersonIdGuid = careRecordStore.getPersons()?.firstOrNull { it?.userInRoleId == user?.userInRoleId }?.personId
        // The time is set on the first save only, so later saves keep the original effective time.
        if (consultation.effectiveTime == null) consultation.effectiveTime = DateTimeUtils.getCurrentDateTime("yyyy-MM-dd'T'HH:mm:ss")
        consultation.consultationTypeId = type.codeId
        consultation.consultationTypeDescription = type.description
        consultation.title = type.description
        consultation.notes = notesInput?.text?.toString()
        consultation.photoConsentValue = viewModel.photoConsentValue
        // The HCP list is stored as JSON text.
        consultation.accompanyingHcp = viewModel.accompanyingHCP?.let { JsonUtils.toJson(it) }
        careRecordActivity.careEpisodeWrapper?.episode?.let {
            consultation.careEpisodeId = it.id
            consultation.careEpisodeSubject = it.title
        }
        // Marks the row as an edit of a saved consultation when the form was opened from one.
        consultation.editConsultation = viewModel.newEditConsultation != null
        consultation.isComplete = true
        val savedId = careRecordStore.saveLocalConsultation(consultation)
        // A new row (id 0) takes the id the store returns. A non-zero id is kept.
        if (savedId != null && consultation.localConsultationId == 0) consultation.localConsultationId = savedId
        for (template in allTemplates()) {
            // Each template is linked to the consultation row through templateType, and the number
            // the store returns is kept as its sequenceNumber.
            template.templateType = consultation.localConsultationId
            careRecordStore.saveFilledTemplate(template)?.let { template.sequenceNumber = it }
        }
        viewModel.localConsultationPhotoList?.let { photos ->
            photos.forEach { it.consultationGuid = guid; it.patientId = patientId; it.userId = user?.userInRoleId }
            careRecordStore.savePhotos(photos, user?.userInRoleId?.toString(), patientId)
        }
        // Clears the unsaved-changes flag that back and saveUnsavedChanges check.
        edited = false
        return consultation
    }

    private fun allTemplates(): List<FilledTemplate> = (filledTemplates ?: emptyList<FilledTemplate>()) + (filledTemplateList ?: emptyList())

    fun finishConsultation(save: Boolean) {
        // When saving fails because no type is chosen, the screen stays open.
        if (save && saveConsultation() == null) return
        closeConsultation()
    }

    private fun deleteConsultation() {
        // Deletes the stored row, if any, before clearing the field and leaving.
        localConsultation?.let { careRecordStore.deleteLocalConsultation(it) }
        localConsultation = null
        closeConsultation()
    }

    /** A note on the offline page (e-paper) closes to the patient's pending e-paper notes, as the e-paper referral does. */
    private fun closeConsultation() {
        careRecordActivity.hideKeyboard(view)
        val slot = careRecordActivity.slot
        // Both routes need the fragment to still be added. Without an e-paper slot, the fragment
        // simply pops the back stack.
        if (isAdded && arguments?.getBoolean("isEPaperConsultation") == true && slot != null)
            careRecordActivity.showFragment(R.id.fragment_container, PendingNotesFragment.newInstance(slot.patientId), "EPaper_notes_Container", true)
        else if (isAdded) careRecordActivity.supportFragmentManager.popBackStack()
    }

    /** The host's action button (offline page) saves and closes. */
    fun onConsultationAction() {
        finishConsultation(true)
    }

    /** Called when the screen is left without Save: keeps what was typed if a type is chosen. */
    fun saveUnsavedChanges(close: Boolean) {
        // saveConsultation saves nothing when no type is chosen, so typed notes without a type are
        // not kept.
        if (edited || !notesInput?.text.isNullOrEmpty()) saveConsultation()
        if (close) closeConsultation()
    }

    /** Back: leaving with changes asks first. */
    override fun run() {
        // With no changes and empty notes, back closes at once. Otherwise Discard closes without
        // saving, and the other button saves and closes.
        if (!edited && notesInput?.text.isNullOrEmpty()) {
            closeConsultation()
            return
        }
        AlertDialog.Builder(careRecordActivity)
            .setTitle(R.string.discard_popup_title)
            .setMessage(R.string.discard_popup_message)
            .setPositiveButton(R.string.discard_popup_positive) { _, _ -> closeConsultation() }
            .setNegativeButton(R.string.discard_popup_negative) { _, _ -> finishConsultation(true) }
            .show()
    }

    override fun onItemSelected(position: Int, item: Parcelable) {
        // A tapped photo opens its preview using the values stored with it.
        if (item is LocalConsultationPhoto) {
            val preview = PhotoPreviewFragment.newInstance(item.photoFilePath, item.fileName, item.documentGuid,
                careRecordActivity.patientDetails?.internalId, consultationGuid(), item.epcPatientId, item.isFromEditConsultation)
            careRecordActivity.showFragment(R.id.fragment_container, preview, "Photo_Name_Fragment", true)
            return
        }
        val template = item as? FilledTemplate ?: return
        // Remembers which entry is being edited, for takeTemplate when the template screen hands
        // it back.
        filledTemplateUpdateIndex = position
        // The template detail is looked up by the filled template's title.
        openTemplate(template.title?.let { TemplateRepositoryFactory.createRepository().getTemplateDetail(it) }, template)
    }

    override fun onValueSelected(item: Parcelable) {
    }

    override fun onItemChanged(position: Int, item: Parcelable) {
        // Removes the entry at that position when it is in range. It also marks the form as
        // edited, so back will ask before leaving.
        filledTemplates?.let { if (position in it.indices) it.removeAt(position) }
        edited = true
        showTemplates()
    }

    class FilledTemplateListToken : com.google.gson.reflect.TypeToken<ArrayList<FilledTemplate>>()

    companion object Factory {
        /**
         * Codes for the HCP picker and the camera, handled in onResult and onActivityResult.
         */
        private const val REQ_CODE_ACCOMPANYING_HCP = 7101
        private const val REQ_CODE_CAPTURE_PHOTO = 7102

        /** A pending local consultation to continue, or a saved consultation to edit, or neither. */
        fun newInstance(localConsultation: LocalConsultation?, editConsultation: NewEditConsultation?) = AddConsultationFragment().apply {
            arguments = Bundle().apply {
                // Either value may be null, and onViewCreated reads both back.
                putParcelable("localConsultation", localConsultation)
                putParcelable("newEditConsultation", editConsultation)
            }
        }
    }
}
