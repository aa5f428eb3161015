/*
 * Shows a preview of a consultation photo and lets the user name it before it is added to, or
 * updated in, the photo lists held by the ConsultationViewModel of the fragment tagged
 * "Add_Consultation". onViewCreated first restores values from this fragment's saved-state view
 * model, falling back to the fragment arguments, then loads the preview bitmap on the IO
 * dispatcher. For an edit it reads the bitmap from a stored encrypted document; otherwise it
 * decodes raw image data. A click on the done view checks the name for emptiness and
 * case-insensitive duplicates, writes the photo into the parent lists, asks
 * AddConsultationFragment to refresh, and removes the name fragment. run handles cancelling and
 * shows a discard dialog whose OK result in onResult also dismisses; the text watcher keeps the
 * counter, error label and nameChanged flag in step.
 */
package com.beltalia.emismobile.carerecord.consultation.edit

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.Spanned
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.SavedStateViewModelFactory
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope

import com.beltalia.emismobile.carerecord.R
import com.beltalia.emismobile.carerecord.binding.PhotoPreviewFragmentBinding
import com.beltalia.emismobile.carerecord.consultation.viewmodel.ConsultationViewModel
import com.beltalia.emismobile.carerecord.consultation.viewmodel.ConsultationPhotoViewModel
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.entities.consultation.Document
import com.beltalia.emismobile.entities.consultation.LocalConsultationPhoto
import com.beltalia.emismobile.entities.enums.PhotoActionEnum
import com.beltalia.emismobile.framework.R as FrameworkR
import com.beltalia.emismobile.framework.components.Action
import com.beltalia.emismobile.framework.cryptography.StringCodec
import com.beltalia.emismobile.framework.sync.AlertDialogFragment
import com.beltalia.emismobile.framework.sync.BaseDialogFragment
import com.beltalia.emismobile.framework.util.AnalyticsHelper
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.BitmapUtils
import com.beltalia.emismobile.framework.util.DateTimeUtils
import com.beltalia.emismobile.framework.util.RequestCode
import com.beltalia.emismobile.framework.util.UserSessionCache
import com.beltalia.emismobile.framework.util.documents.EncryptedDocumentStore

import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PhotoPreviewFragment :
    Fragment(),
    TextWatcher,
    View.OnClickListener,
    Action,
    BaseDialogFragment.DialogResultListener {
    /**
     * Set in onCreateView and used by every later callback, so no view access may happen before
     * the view exists.
     */
    private lateinit var binding: PhotoPreviewFragmentBinding
    /**
     * Taken from the view model's saved currentPhotoFilePath before the argument, and written back
     * once the preview loads, so a recreated fragment keeps the same path.
     */
    private var photoFilePath: String? = null
    /**
     * Assigned in onAttach by casting the context, so the fragment can only be hosted by a
     * CareRecordActivity; the cast throws otherwise.
     */
    private lateinit var careRecordActivity: CareRecordActivity
    /**
     * Prefers the name typed so far (saved under "currentPhotoName" by onTextChanged) over the
     * initial "name" argument.
     */
    private var photoName: String? = null
    /**
     * Scoped to this fragment through SavedStateViewModelFactory, so the values written to state
     * here survive recreation.
     */
    private lateinit var viewModel: ConsultationPhotoViewModel
    /**
     * Stays null when no fragment tagged "Add_Consultation" exists, and then the menu title, the
     * saving and the duplicate check all skip the parent lists.
     */
    private var parentViewModel: ConsultationViewModel? = null
    /**
     * True when the field text differs from the "name" argument; it decides whether RENAME asks
     * before discarding and becomes the edited document's isEdited flag.
     */
    private var nameChanged: Boolean = false
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        // Inflates with the fragment's own layoutInflater rather than the inflater passed in.
        binding = PhotoPreviewFragmentBinding.inflate(layoutInflater, container, false)
        return binding.root
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        careRecordActivity = context as CareRecordActivity
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)

        activity?.let {
            AnalyticsHelper.trackScreen(it, " Take photo preview screen")
        }
        // Needed so that onPrepareOptionsMenu is called for this fragment.
        setHasOptionsMenu(true)

        viewModel =
            ViewModelProvider(
                this,
                SavedStateViewModelFactory(careRecordActivity.application, this),
            ).get(ConsultationPhotoViewModel::class.java)

        // Building the provider on the tagged fragment returns that fragment's existing
        // ConsultationViewModel, so changes made here are seen by AddConsultationFragment.
        parentViewModel =
            careRecordActivity.supportFragmentManager.findFragmentByTag("Add_Consultation")?.let {
                ViewModelProvider(
                    it,
                    SavedStateViewModelFactory(careRecordActivity.application, it),
                ).get(ConsultationViewModel::class.java)
            }
        // Saved state wins over arguments, so after recreation the last path and typed name come
        // back instead of the initial ones.
        photoFilePath = viewModel.currentPhotoFilePath ?: arguments?.getString("photoFilePath")
        photoName = viewModel.state.get<String>("currentPhotoName") ?: arguments?.getString("name")
        // Seeded only once; a missing argument reads as false through getBoolean, and with no
        // arguments at all the flag stays null and no preview is loaded.
        if (viewModel.isEditConsultationPhoto == null) {
            arguments?.let {
                viewModel.state["isEditConsultationPhoto"] = it.getBoolean("isEditConsultationPhoto")
            }
        }
        // Seeded only while unset, so a documentId already in state is kept.
        if (viewModel.documentId == null) {
            viewModel.state["documentID"] = arguments?.getString("documentId")
        }
        binding.photoNameLabel.text = AppUtils.markRequired(careRecordActivity.getString(R.string.photo_name_label))
        // Rewritten on every view creation; a missing key or missing arguments both give 0.
        viewModel.state["patientID"] = arguments?.getInt("patientId") ?: 0
        if (viewModel.consultationGuid == null) {
            viewModel.state["consultationGuid"] = arguments?.getString("consultationGuid")
        }
        viewModel.state["epcPatientID"] = arguments?.getInt("epcPatientId") ?: 0
        binding.photoNameEditText.addTextChangedListener(this)
        // The 50-character limit matches the counter computed in onTextChanged.
        val filters =
            arrayOf<InputFilter>(
                InputFilter.LengthFilter(50),
                CharacterBlockFilter("<>/*?|\""),
                UnsafeCharacterFilter(),
            )
        binding.photoNameEditText.filters = filters
        // epcPatientId must be non-null here, or the !! throws. A negative value is used as is,
        // otherwise patientId is used: for example an epcPatientId of -7 gives -7, while 0 or 12
        // gives patientId.
        val epcPatId: Int?
        if (viewModel.epcPatientId!! < 0) {
            epcPatId = viewModel.epcPatientId
        } else {
            epcPatId = viewModel.patientId
        }
        val isEditPhoto: Boolean? = viewModel.isEditConsultationPhoto

        if (isEditPhoto != null) {
            viewLifecycleOwner.lifecycleScope.launch {
                // Reading and decoding run on Dispatchers.IO; the coroutine lives in the view
                // lifecycle scope, so it is cancelled if the view is destroyed before the bitmap
                // is set.
                val previewBitmap = withContext(Dispatchers.IO) {
                    if (isEditPhoto) {
                        // Edit path: reads the stored encrypted document for the session's site by
                        // documentId, decodes it to HTML text and extracts the embedded image
                        // scaled to the preview dimensions; an empty decoded string gives no
                        // bitmap.
                        val encryptedDocument =
                            viewModel.documentId?.let {
                                EncryptedDocumentStore.readEncryptedDocument(
                                    UserSessionCache.getSiteId(),
                                    it,
                                    false,
                                )
                            }
                        val htmlString = StringCodec.decodeToString(encryptedDocument)
                        if (htmlString.isNotEmpty()) BitmapUtils.extractImageFromHtml(
                            htmlString,
                            careRecordActivity.resources.getDimension(FrameworkR.dimen.photo_preview_width)
                                .toInt(),
                            careRecordActivity.resources.getDimension(FrameworkR.dimen.photo_preview_height)
                                .toInt(), true
                        ) else null
                    } else {
                        if (photoFilePath.isNullOrEmpty()) {
                            null
                        } else {
                            // New-photo path: loads the image bytes for the patient and
                            // consultation, and records their count as photo_size only the first
                            // time, so later reloads keep the first size.
                            val imageDataTemp =
                                BitmapUtils.loadImageData(
                                    epcPatId,
                                    viewModel.consultationGuid,
                                    photoFilePath!!,
                                )
                            if (viewModel.photoSize == null) {
                                viewModel.state["photo_size"] = imageDataTemp?.size
                            }
                            // decodeByteArray gives null for bytes it cannot decode, which leaves
                            // the image view empty.
                            if (imageDataTemp != null) {
                                BitmapFactory.decodeByteArray(imageDataTemp, 0, imageDataTemp.size)
                            } else {
                                null
                            }
                        }
                    }
                }
                binding.photoImageView.setImageBitmap(previewBitmap)
                viewModel.state["currentPhotoFilePath"] = photoFilePath
            }
        }
        photoName?.let {
            binding.photoNameEditText.text = AppUtils.toEditable(it)
        }
        // PHOTO_PREVIEW gives the preview title and RENAME the edit title; any other action,
        // including null, keeps the save-photo title.
        var actionBarName: String = getString(R.string.save_photo)
        val photoAction: String? = parentViewModel?.currentAction
        if (photoAction == PhotoActionEnum.PHOTO_PREVIEW.value) {
            actionBarName = getString(R.string.photo_preview)
        } else {
            if (photoAction == PhotoActionEnum.RENAME.value) {
                actionBarName = getString(R.string.edit_photo)
            }
        }
        AppUtils.setActionBarTitle(careRecordActivity.supportActionBar, actionBarName)
        // The name field is hidden only in preview mode; when currentAction is null its visibility
        // is left as the layout set it.
        parentViewModel?.let { viewModel ->
            viewModel.currentAction?.let { pageTitle ->
                binding.photoNameContainer.visibility = if (pageTitle == PhotoActionEnum.PHOTO_PREVIEW.value) View.GONE else View.VISIBLE
            }
        }

    }

    override fun onResume() {
        super.onResume()
        // The care record header is shown from onResume and hidden again in onStop.
        careRecordActivity.setCareRecordHeaderVisible(true)
    }

    override fun onStop() {
        super.onStop()
        careRecordActivity.setCareRecordHeaderVisible(false)
    }

    /**
     * Hides the unrelated menu items and shows done except in preview mode. Its label is set to
     * done for NEW and to retake for RETAKE; for other actions the action view keeps the text it
     * already had.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        menu?.apply {
            findItem(R.id.infowuMenuItem).isVisible = false
            findItem(R.id.keywordsMenuItem).isVisible = false
            findItem(R.id.ranMenuActionRefresh).isVisible = false
            findItem(R.id.historyMenuItem).isVisible = false
            findItem(R.id.forecastsMenuItem).isVisible = false
            findItem(R.id.addMenuItem).isVisible = false
            findItem(R.id.doneMenuItem).isVisible =
                parentViewModel?.currentAction != PhotoActionEnum.PHOTO_PREVIEW.value
            val view = menu.findItem(R.id.doneMenuItem).actionView as TextView
            view.apply {
                if (parentViewModel?.currentAction ==
                    PhotoActionEnum.NEW.value
                ) {
                    text = AppUtils.getStringResource(R.string.done)
                } else if (parentViewModel?.currentAction == PhotoActionEnum.RETAKE.value) {
                    text = AppUtils.getStringResource(R.string.retake)
                }
                // Routes the done view's click to onClick.
                setOnClickListener(this@PhotoPreviewFragment)
            }
        }
    }

    /**
     * Only clicks on texturebtnDone are handled; the soft keyboard is hidden before validation so
     * the error text is visible.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.texturebtnDone -> {
                val inm = careRecordActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                inm.hideSoftInputFromWindow(careRecordActivity.currentFocus?.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
                var isValid = true
                // A blank name after trimming shows the error label with whatever text it already
                // holds and hides the counter.
                if (binding.photoNameEditText.text?.toString()?.trim().isNullOrEmpty()) {
                    binding.photoNameErrorText.visibility = View.VISIBLE
                    binding.remainingCharsText.visibility = View.GONE
                    isValid = false
                } else if (isNameTaken()) {
                    binding.photoNameErrorText.setVisibility(View.VISIBLE)
                    binding.photoNameErrorText.text = getString(R.string.photo_name_exists)
                    binding.remainingCharsText.setVisibility(View.GONE)
                    isValid = false
                }
                // Saving comes before dismissing because savePhoto still reads the field and
                // refreshes the consultation fragment.
                if (isValid) {
                    savePhoto()
                    dismissNameFragment()
                }
            }
        }
    }

    /**
     * For an edit, the name goes onto the first Document in localEditConsultationPhotoList whose
     * documentGuid equals documentId, as a single trimmed associatedText entry, together with
     * nameChanged as isEdited.
     */
    private fun savePhoto() {
        if (viewModel.isEditConsultationPhoto == true) {
            val reqEditFile: List<Document>? =
                parentViewModel?.localEditConsultationPhotoList?.filter {
                    it.documentGuid == viewModel.documentId
                }
            reqEditFile?.get(0)?.associatedText = listOf("${binding.photoNameEditText.text?.trim()}")
            reqEditFile?.get(0)?.isEdited = nameChanged
        } else {
            // The new-photo branch only acts when a photo path is set. With no documentId it
            // builds a LocalConsultationPhoto under a random UUID, with empty pre-signed fields
            // and false flags, and adds it to the parent list, or to a new list if that is null.
            val fileName = "${binding.photoNameEditText.text?.trim()}"
            val filePath = viewModel.currentPhotoFilePath
            val uid = viewModel.documentId
            if (viewModel.currentPhotoFilePath != null) {
                val photoList = parentViewModel?.localConsultationPhotoList ?: ArrayList()
                val documentGuid = uid ?: UUID.randomUUID().toString()
                if (uid == null) {
                    val photo = LocalConsultationPhoto()
                    val loggedInUser = UserSessionCache.getUser()
                    photo.consultationGuid = viewModel.consultationGuid
                    photo.documentGuid = documentGuid
                    photo.photoFilePath = viewModel.currentPhotoFilePath
                    photo.sizeInBytes = viewModel.photoSize
                    photo.fileName = fileName
                    photo.preSignedURL = ""
                    photo.preSignedDateTime = ""
                    photo.capturedDateTime = DateTimeUtils.currentTimestamp()
                    photo.syncFailed = false
                    photo.isUploaded = false
                    photo.errorMessage = ""
                    photo.drafted = false
                    photo.patientId = viewModel.patientId
                    photo.userId = loggedInUser?.userInRoleId
                    photo.cdb = loggedInUser?.cdb
                    photoList.add(photo)
                    parentViewModel?.localConsultationPhotoList = photoList
                } else {
                    // An existing documentId updates every entry with that guid in place: new
                    // name, path, size and capture time, and drafted is cleared.
                    parentViewModel?.localConsultationPhotoList?.forEach {
                        if (it.documentGuid == uid) {
                            it.fileName = fileName
                            it.photoFilePath = filePath
                            it.sizeInBytes = viewModel.photoSize
                            it.capturedDateTime = DateTimeUtils.currentTimestamp()
                            it.drafted = false
                        }
                    }
                }
            }
        }
        // The unchecked cast throws if the tagged fragment is missing or is not an
        // AddConsultationFragment.
        val consultationFragment =
            careRecordActivity.supportFragmentManager.findFragmentByTag("Add_Consultation") as AddConsultationFragment
        consultationFragment.refreshPhotoList()
    }

    /**
     * Compares the untrimmed field text case-insensitively with the other photos' names: an
     * existing "Wound" blocks "wound", but not "wound " with a trailing space.
     */
    private fun isNameTaken(): Boolean {
        var isNameUpdated = false
        // Leaves out the photo being edited so it is only compared with the other photos' names

        val nameExists =
            parentViewModel?.localConsultationPhotoList?.filter {
                it.documentGuid != viewModel.documentId
            }
        nameExists?.forEach {
            if (it.fileName.equals("${binding.photoNameEditText.text}", true)) {
                isNameUpdated = true
            }
        }
        return isNameUpdated
    }

    /**
     * Called for a back or cancel action and dispatched on the parent's currentAction. Preview
     * mode closes at once; RENAME closes only if the name is unchanged. Any other action,
     * including null, always asks first with a discard dialog whose answer arrives in onResult.
     */
    override fun run() {
        val photoAction: String? = parentViewModel?.currentAction
        when (photoAction) {
            PhotoActionEnum.PHOTO_PREVIEW.value -> {
                dismissNameFragment()
            }

            PhotoActionEnum.RENAME.value -> {
                if (nameChanged) {
                    AlertDialogFragment.Factory
                        .newInstance(
                            getString(R.string.discard_changes_title),
                            getString(R.string.discard_changes_message),
                            resources.getString(R.string.discard),
                            null,
                            resources.getString(R.string.cancel),
                            RequestCode.REQ_CODE_DISCARD.value,
                        ).show(this.childFragmentManager, "DiscardPopup")
                } else {
                    dismissNameFragment()
                }
            }

            else -> {
                AlertDialogFragment.Factory
                    .newInstance(
                        getString(R.string.discard_changes_title),
                        getString(R.string.discard_changes_message),
                        resources.getString(R.string.discard),
                        null,
                        resources.getString(R.string.cancel),
                        RequestCode.REQ_CODE_DISCARD.value,
                    ).show(this.childFragmentManager, "DiscardPopup")
            }
        }
    }

    /**
     * Removes the fragment tagged "Photo_Name_Fragment" and pops the back stack; nothing happens
     * if that tag is not found or the fragment is detached.
     */
    private fun dismissNameFragment() {
        val fragmentManager = activity?.supportFragmentManager
        if (fragmentManager != null) {
            val photoNameFragment: Fragment? = fragmentManager.findFragmentByTag("Photo_Name_Fragment")
            if (photoNameFragment != null) {
                fragmentManager.beginTransaction().remove(photoNameFragment).commit()
                careRecordActivity.supportFragmentManager.popBackStack()
            }
        }
    }

    /**
     * The hash comparison checks that the edited text is the name field's own content before
     * updating nameChanged. For example, with a "name" argument of "Rash", typing "Rash" gives
     * false and "Rash2" gives true; with a null argument any text counts as changed.
     */
    override fun afterTextChanged(s: Editable?) {
        // Only changes made to the name field mark the photo name as changed
        if ((binding.photoNameEditText.text?.hashCode() ?: 0) == (s?.hashCode() ?: 0)) {
            nameChanged = s?.toString() != arguments?.getString("name")
        }
    }

    override fun beforeTextChanged(
        s: CharSequence?,
        start: Int,
        count: Int,
        after: Int,
    ) {
    }

    override fun onTextChanged(
        s: CharSequence?,
        start: Int,
        before: Int,
        count: Int,
    ) {
        // Each edit to the name hides the error, shows the counter and saves the text to state;
        // the count left is 50 minus the length, so "Knee" shows 46.
        if ((binding.photoNameEditText.text?.hashCode() ?: 0) == (s?.hashCode() ?: 0)) {
            binding.photoNameErrorText.visibility = View.GONE
            binding.remainingCharsText.visibility = View.VISIBLE
            viewModel.state["currentPhotoName"] = s.toString()
            val charLeft = 50 - s.toString().length
            binding.remainingCharsText.text = String.format(resources.getString(R.string.photo_name_char_remain), null, charLeft)
        }
    }

    override fun onResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
    ) {
        // Only a positive discard answer closes the screen; Cancel leaves the user editing.
        if (requestCode == RequestCode.REQ_CODE_DISCARD.value && resultCode == Activity.RESULT_OK) {
            dismissNameFragment()
        }
    }

    /**
     * Rejects a typed chunk only when the whole chunk occurs inside blockedCharacters, which
     * catches single keystrokes such as "*" but not a pasted "a*". A chunk containing a space is
     * returned as a plain string, and anything else is accepted unchanged.
     */
    internal inner class CharacterBlockFilter(
        private val blockedCharacters: String,
    ) : InputFilter {
        override fun filter(
            source: CharSequence?,
            start: Int,
            end: Int,
            dest: Spanned?,
            dstart: Int,
            dend: Int,
        ): CharSequence? {
            if (source != null && blockedCharacters.contains("" + source)) {
                return ""
            } else if (source != null && source.contains(" ")) {
                return source.toString()
            }
            return null
        }
    }

    // Rejects surrogate characters and other symbols such as emoji
    internal inner class UnsafeCharacterFilter : InputFilter {
        /**
         * Scans only the inserted range from start to end; one bad character rejects the whole
         * insertion, so pasting "ok😀" adds nothing.
         */
        override fun filter(
            source: CharSequence,
            start: Int,
            end: Int,
            dest: Spanned,
            dstart: Int,
            dend: Int,
        ): CharSequence? {
            for (index in start until end) {
                val type = Character.getType(source[index])
                if (type == Character.SURROGATE
                    .toInt() ||
                    type == Character.OTHER_SYMBOL
                        .toInt()
                ) {
                    return ""
                }
            }
            return null
        }
    }

    companion object {
        /**
         * Nullable numbers and the boolean are stored only when non-null, so on reading, absent
         * keys come back as 0 or false; the string arguments are always stored, even when null.
         */
        fun newInstance(
            photoFilePath: String?,
            name: String?,
            documentId: String?,
            patientId: Int?,
            guid: String?,
            epcPatientId: Int?,
            isEditConsultationPhoto: Boolean?,
        ) = PhotoPreviewFragment().apply {
            val args = Bundle()
            args.putString("photoFilePath", photoFilePath)
            args.putString("name", name)
            args.putString("documentId", documentId)
            patientId?.let {
                args.putInt("patientId", patientId)
            }
            isEditConsultationPhoto?.let {
                args.putBoolean("isEditConsultationPhoto", isEditConsultationPhoto)
            }
            args.putString("consultationGuid", guid)
            epcPatientId?.let {
                args.putInt("epcPatientId", epcPatientId)
            }
            arguments = args
        }
    }
}
