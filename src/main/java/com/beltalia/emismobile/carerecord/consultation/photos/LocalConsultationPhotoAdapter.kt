/*
 * Shows a consultation's photos in a RecyclerView and sends each row's button taps to the
 * add-consultation screen. Building the adapter requires the fragment tagged "Add_Consultation" to
 * exist, because its ConsultationViewModel is fetched once and shared. Taps write the chosen
 * action into that ViewModel, and a confirmed discard edits its photo lists. Binding loads each
 * image either from a stored encrypted document (photos from an edited consultation) or from a
 * local file, then fills in the date, name and status. A discard tap records the row's position
 * and opens a confirmation dialog, whose result comes back through onResult and relies on that
 * recorded position.
 */
package com.beltalia.emismobile.carerecord.consultation.photos

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.beltalia.emismobile.carerecord.CareRecordResources
import com.beltalia.emismobile.carerecord.binding.SimpleImageViewBinding
import com.beltalia.emismobile.carerecord.common.adapter.ItemSelectionListener
import com.beltalia.emismobile.carerecord.consultation.edit.AddConsultationFragment
import com.beltalia.emismobile.carerecord.consultation.viewmodel.ConsultationViewModel
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.entities.consultation.LocalConsultationPhoto
import com.beltalia.emismobile.entities.enums.PhotoActionEnum
import com.beltalia.emismobile.framework.ResourceIds
import com.beltalia.emismobile.framework.cryptography.StringCodec
import com.beltalia.emismobile.framework.sync.AlertDialogFragment
import com.beltalia.emismobile.framework.sync.BaseDialogFragment
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.BitmapUtils
import com.beltalia.emismobile.framework.util.DateTimeUtils
import com.beltalia.emismobile.framework.util.RequestCode
import com.beltalia.emismobile.framework.util.UserSessionCache
import com.beltalia.emismobile.framework.util.documents.EncryptedDocumentStore
import com.beltalia.emismobile.framework.view.EmisImageView
import com.beltalia.emismobile.framework.view.EmisTextView

/**
 * Acts as the dialog result listener for its own discard popup, so the confirmation and the
 * removal both happen inside this class.
 */
class LocalConsultationPhotoAdapter(
    consultationPhotos: ArrayList<LocalConsultationPhoto>,
    private val activity: CareRecordActivity,
    private val adapterCallback: ItemSelectionListener
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>(), BaseDialogFragment.DialogResultListener {
    /**
     * Row last tapped, written in onClick before any action is taken. onResult uses it to pick the
     * photo to discard, and it stays null until the first tap.
     */
    private var selectedPosition: Int? = null

    /**
     * Replaced as a whole by updatePhotos. onResult indexes it with selectedPosition, so that
     * position must still refer to the same photo when the dialog returns.
     */
    private var consultationPhotos: ArrayList<LocalConsultationPhoto> = consultationPhotos

    /**
     * Looked up again on every tap; the discard result refreshes the list through the fragment
     * found on the last tap.
     */
    private var addConsultationFragment: AddConsultationFragment? = null
    private var viewModel: ConsultationViewModel? = null

    /**
     * Throws when no fragment tagged "Add_Consultation" is attached to the activity, since every
     * later action goes through that fragment's ViewModel.
     */
    init {
        val fragment =
            activity.supportFragmentManager.findFragmentByTag("Add_Consultation")
        viewModel = fragment?.let {
            // A provider scoped to the fragment returns the same ConsultationViewModel instance
            // the fragment uses, so changes made here are visible to it.
            ViewModelProvider(it).get(
                ConsultationViewModel::class.java
            )
        }
        if (viewModel == null) {
            throw Exception(activity.getString(CareRecordResources.Strings.consultationViewModelMissing))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder only ever returns a PhotoViewHolder.
        val viewHolder = holder as PhotoViewHolder
        val consultationPhoto = consultationPhotos[position]
        val patientId: Int?
        if (consultationPhoto.epcPatientId != null && consultationPhoto.epcPatientId!! < 0) {
            patientId = consultationPhoto.epcPatientId
        } else {
            patientId = consultationPhoto.patientId
        }
        val imageBytes: ByteArray?
        val bitmap: Bitmap?
        var docUserFile: String? = null
        // Photos from an edited consultation are stored as encrypted documents that hold HTML, and
        // the image is pulled out of that HTML at thumbnail size. These photos cannot be retaken,
        // so the retake button is removed from the layout.
        if (consultationPhoto.isFromEditConsultation) {
            consultationPhoto.documentGuid?.let {
                docUserFile = EncryptedDocumentStore.readEncryptedDocument(
                    UserSessionCache.getSiteId(), it, false
                )
            }
            val decodedFile = StringCodec.decodeToString(docUserFile)
            // When the decoded text is empty, setImageBitmap is not called and the image view is
            // left as it was.
            if (decodedFile.isNotEmpty()) {
                val w = activity.resources.getDimension(ResourceIds.Dimensions.thumbnailWidth)
                    .toInt()
                val h = activity.resources.getDimension(ResourceIds.Dimensions.thumbnailHeight)
                    .toInt()
                viewHolder.binding.photoImage.setImageBitmap(
                    BitmapUtils.extractImageFromHtml(decodedFile, w, h, false)
                )
            }
            viewHolder.binding.retakeButton.visibility = View.GONE
        } else {
            // A locally captured photo is read as raw bytes using the patient, the consultation
            // and the file path. A null path or a failed load leaves the bitmap null, which clears
            // the image.
            imageBytes = consultationPhoto.photoFilePath?.let {
                BitmapUtils.loadImageData(
                    patientId, consultationPhoto.consultationGuid, it
                )
            }
            // Decodes the whole array, from offset 0 to its full size.
            bitmap = imageBytes?.size?.let { BitmapFactory.decodeByteArray(imageBytes, 0, it) }
            viewHolder.binding.photoImage.setImageBitmap(bitmap)
            viewHolder.binding.retakeButton.visibility = View.VISIBLE
        }

        if (consultationPhoto.capturedDateTime != null) {
            // Edited-consultation timestamps use a 'T' separator and local ones use a space. Both
            // are shown as dd-MMM-yyyy HH:mm, which drops the seconds.
            val dateFormat =
                if (consultationPhoto.isFromEditConsultation) "yyyy-MM-dd'T'HH:mm:ss" else "yyyy-MM-dd HH:mm:ss"
            viewHolder.binding.capturedDate.text =
                DateTimeUtils.reformatDate(
                    consultationPhoto.capturedDateTime,
                    dateFormat, "dd-MMM-yyyy HH:mm"
                )
        }

        if (consultationPhoto.fileName != null) {
            // Local photo names get ".jpeg" appended for display; names from an edited
            // consultation are shown unchanged.
            val fileName =
                consultationPhoto.fileName + if (consultationPhoto.isFromEditConsultation) "" else ".jpeg"
            viewHolder.binding.fileName.text = fileName
        }
        // The status text is cleared and rename and discard shown first; a failed sync hides
        // retake but keeps its space, and leaves rename and discard usable.
        viewHolder.binding.status.text = ""
        viewHolder.binding.renameButton.visibility = View.VISIBLE
        viewHolder.binding.discardButton.visibility = View.VISIBLE
        // A null syncFailed leaves the status visibility untouched. When it is true, the failure
        // text is shown and retake is hidden with INVISIBLE.
        consultationPhoto.syncFailed?.let {
            viewHolder.binding.status.visibility = View.VISIBLE
            if (it) {
                viewHolder.binding.status.text =
                    activity.getString(CareRecordResources.Strings.photoSyncFailed)
                viewHolder.binding.status.setTextColor(
                    ContextCompat.getColor(
                        activity,
                        CareRecordResources.ColorResources.syncFailedText
                    )
                )
                setVisibilities(viewHolder.binding, View.INVISIBLE, View.VISIBLE, View.VISIBLE)
            }
        }
        // Applied after syncFailed, so when both flags are true the uploaded text and colour win.
        // All three buttons are then removed, leaving an uploaded photo with no actions.
        consultationPhoto.isUploaded?.let {
            viewHolder.binding.status.visibility = View.VISIBLE
            if (it) {
                viewHolder.binding.status.text =
                    activity.getString(CareRecordResources.Strings.photoUploaded)
                viewHolder.binding.status.setTextColor(
                    ContextCompat.getColor(
                        activity,
                        CareRecordResources.ColorResources.uploadedText
                    )
                )
                setVisibilities(viewHolder.binding, View.GONE, View.GONE, View.GONE)
            }
        }
    }

    /**
     * Inflates the row and builds the binding by hand, checking each required child view in a
     * fixed order.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(CareRecordResources.LayoutIds.simpleImageView, parent, false)
        // Looks up each item view in turn; the last id tried is the one reported when missing
        var viewId = CareRecordResources.ViewIds.photoContainer
        val photoContainer = view.findViewById<RelativeLayout>(viewId)
        if (photoContainer != null) {
            viewId = CareRecordResources.ViewIds.photoImage
            val photoImage = view.findViewById<EmisImageView>(viewId)
            if (photoImage != null) {
                viewId = CareRecordResources.ViewIds.discardButton
                val discardButton = view.findViewById<EmisTextView>(viewId)
                if (discardButton != null) {
                    viewId = CareRecordResources.ViewIds.capturedDate
                    val capturedDate = view.findViewById<EmisTextView>(viewId)
                    if (capturedDate != null) {
                        viewId = CareRecordResources.ViewIds.fileName
                        val fileName = view.findViewById<EmisTextView>(viewId)
                        if (fileName != null) {
                            viewId = CareRecordResources.ViewIds.status
                            val status = view.findViewById<EmisTextView>(viewId)
                            if (status != null) {
                                viewId = CareRecordResources.ViewIds.renameButton
                                val renameButton = view.findViewById<EmisTextView>(viewId)
                                if (renameButton != null) {
                                    viewId = CareRecordResources.ViewIds.retakeButton
                                    val retakeButton = view.findViewById<EmisTextView>(viewId)
                                    if (retakeButton != null) {
                                        val binding = SimpleImageViewBinding(
                                            view as LinearLayout,
                                            photoContainer,
                                            photoImage,
                                            discardButton,
                                            capturedDate,
                                            fileName,
                                            status,
                                            renameButton,
                                            retakeButton
                                        )
                                        return PhotoViewHolder(binding)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only when a lookup returned null. viewId still holds the id that failed, so the
        // message names that resource.
        throw NullPointerException(
            "Missing required view with ID: ".plus(view.resources.getResourceName(viewId))
        )
    }

    /**
     * Takes the arguments in retake, rename, discard order; each one is a View visibility constant
     * such as VISIBLE, INVISIBLE or GONE.
     */
    private fun setVisibilities(
        binding: SimpleImageViewBinding,
        retakeVisibility: Int,
        renameVisibility: Int,
        discardVisibility: Int
    ) {
        binding.retakeButton.visibility = retakeVisibility
        binding.renameButton.visibility = renameVisibility
        binding.discardButton.visibility = discardVisibility
    }

    override fun getItemCount(): Int {
        return consultationPhotos.size
    }

    /**
     * Swaps in the new list reference and rebinds every row. selectedPosition is left as it was.
     */
    fun updatePhotos(newConsultationPhotos: ArrayList<LocalConsultationPhoto>) {
        consultationPhotos = newConsultationPhotos
        notifyDataSetChanged()
    }

    /**
     * Declared inner so that clicks can read and write the adapter's selectedPosition, list and
     * viewModel. A single listener serves all four views and dispatches on the view id.
     */
    inner class PhotoViewHolder(val binding: SimpleImageViewBinding) :
        RecyclerView.ViewHolder(binding.rootView), View.OnClickListener {

        init {

            binding.renameButton.setOnClickListener(this)
            binding.retakeButton.setOnClickListener(this)
            binding.discardButton.setOnClickListener(this)
            binding.photoImage.setOnClickListener(this)
        }

        override fun onClick(view: View?) {
            // Ignores taps on a row being removed or not yet laid out, where the position is
            // NO_POSITION (-1) and cannot index the list.
            if (bindingAdapterPosition == RecyclerView.NO_POSITION) return
            selectedPosition = bindingAdapterPosition
            val localConsultationPhoto = consultationPhotos[bindingAdapterPosition]
            val fragment =
                activity.supportFragmentManager.findFragmentByTag("Add_Consultation")
            // The cast requires the tagged fragment to be an AddConsultationFragment at the moment
            // of the tap.
            addConsultationFragment = fragment as AddConsultationFragment
            when (view?.id) {
                com.beltalia.emismobile.carerecord.CareRecordResources.ViewIds.renameButton -> {
                    // Rename and preview differ only in the action stored in the shared ViewModel
                    // before the same listener call.
                    viewModel?.currentAction = PhotoActionEnum.RENAME.value
                    adapterCallback.onItemSelected(
                        bindingAdapterPosition,
                        localConsultationPhoto
                    )
                }

                com.beltalia.emismobile.carerecord.CareRecordResources.ViewIds.retakeButton -> {
                    // Records which document is being replaced and the RETAKE action before
                    // starting the fragment's consent check.
                    viewModel?.setCurrentDocumentGuid(localConsultationPhoto.documentGuid)
                    viewModel?.currentAction = PhotoActionEnum.RETAKE.value
                    addConsultationFragment?.checkPhotoConsent()
                }

                com.beltalia.emismobile.carerecord.CareRecordResources.ViewIds.discardButton -> {
                    // Only opens the confirmation; the photo is removed in onResult once the user
                    // confirms.
                    addConsultationFragment?.let { showDiscardPopup(it, localConsultationPhoto.syncFailed) }
                }

                com.beltalia.emismobile.carerecord.CareRecordResources.ViewIds.photoImage -> {
                    viewModel?.currentAction = PhotoActionEnum.PHOTO_PREVIEW.value
                    adapterCallback.onItemSelected(
                        bindingAdapterPosition,
                        localConsultationPhoto
                    )
                }
            }
        }
    }

    /**
     * Photos whose sync failed get their own title, message and confirm text. Both variants use
     * the request code that onResult matches, and the dialog is shown on the fragment's child
     * fragment manager.
     */
    fun showDiscardPopup(addFragment: AddConsultationFragment, syncFailed: Boolean?) {
        val newInstance: AlertDialogFragment = if (syncFailed == true)
            AlertDialogFragment.newInstance(
                activity.getString(CareRecordResources.Strings.discardFailedPhotoTitle),
                activity.getString(CareRecordResources.Strings.discardFailedPhotoMessage),
                activity.getString(CareRecordResources.Strings.discard),
                null, activity.getString(CareRecordResources.Strings.discardFailedPhotoDismiss),
                RequestCode.REQ_CODE_DELETE_PHOTO_WARNING_DIALOG.value
            )
        else
            AlertDialogFragment.newInstance(
                activity.getString(CareRecordResources.Strings.discardPhotoTitle),
                activity.getString(CareRecordResources.Strings.discardPhotoMessage),
                activity.getString(CareRecordResources.Strings.discardPhotoConfirm),
                null, activity.getString(CareRecordResources.Strings.discardPhotoDismiss),
                RequestCode.REQ_CODE_DELETE_PHOTO_WARNING_DIALOG.value
            )
        // Routes the dialog's result back to onResult in this adapter.
        newInstance.listener = this
        newInstance.show(addFragment.childFragmentManager, "DiscardPopup")
    }

    /**
     * Ignores other request codes and any result other than RESULT_OK.
     */
    override fun onResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == RequestCode.REQ_CODE_DELETE_PHOTO_WARNING_DIALOG.value) {
            // RESULT_OK is the confirm button.
            if (resultCode == Activity.RESULT_OK) {
                // For an edited-consultation photo nothing is removed. Instead, the entry in
                // localEditConsultationPhotoList with the same documentGuid is marked with the
                // discard action and flagged as edited.
                selectedPosition?.also { position ->
                    if (consultationPhotos[position].isFromEditConsultation) {
                        val editConsultationPhotoList =
                            viewModel?.localEditConsultationPhotoList?.filter { document ->
                                document.documentGuid == consultationPhotos[position].documentGuid
                            }
                        // get(0) requires at least one entry with a matching documentGuid.
                        editConsultationPhotoList?.get(0)?.action =
                            AppUtils.getStringResource(CareRecordResources.Strings.discard)
                        editConsultationPhotoList?.get(0)?.isEdited = true

                        addConsultationFragment?.refreshPhotoList()
                    } else {
                        // Removes by the same position in the ViewModel's
                        // localConsultationPhotoList, which relies on that list being in the same
                        // order as this adapter's list.
                        val localConsultationPhoto =
                            viewModel?.localConsultationPhotoList?.get(position)
                        if (localConsultationPhoto != null) {
                            // Only entries with a file path are removed. photoCount then follows
                            // the new size, so 3 photos become 2.
                            if (localConsultationPhoto.photoFilePath != null) {
                                viewModel?.localConsultationPhotoList?.removeAt(position)
                                viewModel?.photoCount = viewModel?.localConsultationPhotoList?.size ?: 0
                                addConsultationFragment?.refreshPhotoList()
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Ids equal positions; for example, row 2 gets id 2, so after a removal the rows below it take
     * new ids.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }
}
