/*
 * Shows a list of consultation photo documents as RecyclerView rows, each with either a thumbnail
 * and an open button or a placeholder and a download button, chosen by the document's isShared
 * flag. Thumbnails come from a locally stored document whose HTML embeds a base64 image; the image
 * is decoded and scaled to the configured thumbnail size. Tapping download puts the row into its
 * loading state and then checks offline login, the session and connectivity. Only then does it
 * give the row binding, this adapter and the listener to DownloadViewModel on an IO coroutine.
 * Tapping open pushes a DocumentViewFragment into the activity's document container.
 */
package com.beltalia.emismobile.carerecord.consultation.photos

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ThumbnailUtils
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.RecyclerView
import com.beltalia.emismobile.carerecord.CareRecordResources
import com.beltalia.emismobile.carerecord.binding.LoadingStateBinding
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.carerecord.document2.DocumentViewFragment
import com.beltalia.emismobile.carerecord.documentdownload.DownloadViewModel
import com.beltalia.emismobile.entities.DocumentDetail
import com.beltalia.emismobile.entities.LoginMode
import com.beltalia.emismobile.framework.ResourceIds
import com.beltalia.emismobile.framework.appinfo.NetworkErrorHelper
import com.beltalia.emismobile.framework.cryptography.StringCodec
import com.beltalia.emismobile.framework.sync.AlertDialogFragment
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.ConnectivityChecker
import com.beltalia.emismobile.framework.util.RequestCode
import com.beltalia.emismobile.framework.util.SessionRefreshHelper
import com.beltalia.emismobile.framework.util.UserSessionCache
import com.beltalia.emismobile.framework.util.documents.EncryptedDocumentStore
import com.beltalia.emismobile.framework.view.EmisTextView
import com.beltalia.emismobile.resources.ResourceConstants
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element
import org.jsoup.select.Elements

/**
 * Rows are indexed straight into consultationPhotos by position, so the list must stay in step
 * with what the adapter has been told about its contents.
 */
class PhotoAdapter(
    private val consultationPhotos: ArrayList<DocumentDetail>,
    val careRecordActivity: CareRecordActivity,
    private val listener: PhotoActionListener?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Keeps the last toast so showToast can cancel it before showing a new one, instead of letting
     * messages queue up.
     */
    private var toast: Toast? = null
    /**
     * Holds only the dialog made by showDownloadDialog; the access-token dialog is kept in a local
     * instead.
     */
    private var dialog: AlertDialogFragment? = null

    /**
     * One click listener serves both buttons in the row and routes by view id.
     */
    inner class PhotoViewHolder(val binding: LoadingStateBinding) :
        RecyclerView.ViewHolder(binding.rootPanel), View.OnClickListener {

        init {
            binding.iconImage.setOnClickListener(this)
            binding.rightIcon.setOnClickListener(this)
        }

        override fun onClick(view: View?) {
            // The position is read when the click happens rather than captured at bind time, so it
            // follows the row if the list has shifted since binding.
            val doc = consultationPhotos[adapterPosition]
            when (view?.id) {
                CareRecordResources.ViewIds.ICON_IMAGE -> {
                    if (doc.isAvailable) {

                        // Hiding both buttons and showing the message container stops a second tap
                        // while the download runs; each early exit in downloadDocument restores
                        // iconImage.
                        binding.messageContainer.visibility = View.VISIBLE
                        binding.rightIcon.visibility = View.GONE
                        binding.iconImage.visibility = View.GONE
                        downloadDocument(doc, binding)
                    } else {
                        showUnavailableDialog()
                    }
                }
                CareRecordResources.ViewIds.RIGHT_ICON -> {
                    openDocumentView(doc)
                }
            }
        }
    }

    /**
     * Rows are recycled, so each branch sets every visibility explicitly. leftIcon is cleared
     * first so a thumbnail from a previous row cannot stay on screen.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val h = holder as PhotoViewHolder
        val itemBinding: LoadingStateBinding = h.binding
        val doc = consultationPhotos[position]
        itemBinding.leftIcon.setImageDrawable(null)
        if (doc.isShared) {
            // The thumbnail is built synchronously during binding: this reads storage, parses HTML
            // and decodes a bitmap on the calling thread. A null result leaves leftIcon empty.
            val thumb = LoadThumbnail(doc)
            itemBinding.iconContainer.visibility = View.VISIBLE
            thumb?.let {
                itemBinding.leftIcon.setImageBitmap(it)
            }
            itemBinding.rightIcon.visibility = View.VISIBLE
            itemBinding.iconImage.visibility = View.GONE
        } else {
            // A document that is not shared shows the placeholder and the download button, and
            // hides the open button.
            itemBinding.iconContainer.visibility = View.VISIBLE
            itemBinding.leftIcon.setBackgroundResource(CareRecordResources.DrawableIds.PHOTO_PLACEHOLDER)
            itemBinding.rightIcon.visibility = View.GONE
            itemBinding.iconImage.visibility = View.VISIBLE
        }
        val associatedText = doc.associatedText

        // The associated text may hold the literal string "null"
        val label =
            if (associatedText != null && associatedText != "null") {
                // For example, associatedText "Wound" with fileType "jpg" gives "Wound.jpg";
                // otherwise the label falls back to the term.
                associatedText + "." + doc.fileType
            } else {
                AppUtils.getValidString(doc.term)
            }

        itemBinding.messageLabel.text = label
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        // Inflates the row layout and looks up each child by id. A missing child fails at once
        // with a NullPointerException that names the resource, before the binding is built by
        // hand.
        val view: View = LayoutInflater.from(parent.getContext())
            .inflate(
                CareRecordResources.LayoutIds.IMAGE_WITH_LABEL,
                parent,
                false
            )
        val iconImage = view.findViewById<ImageView?>(CareRecordResources.ViewIds.ICON_IMAGE)
            ?: throw NullPointerException(
                "Missing required view with ID: "
                        + view.getResources()
                    .getResourceName(CareRecordResources.ViewIds.ICON_IMAGE)
            )

        val iconContainer =
            view.findViewById<RelativeLayout?>(CareRecordResources.ViewIds.ICON_CONTAINER)
                ?: throw NullPointerException(
                    "Missing required view with ID: "
                            + view.getResources()
                        .getResourceName(CareRecordResources.ViewIds.ICON_CONTAINER)
                )

        val loadingSpinner =
            view.findViewById<ProgressBar?>(CareRecordResources.ViewIds.LOADING_SPINNER)
                ?: throw NullPointerException(
                    "Missing required view with ID: "
                            + view.getResources()
                        .getResourceName(CareRecordResources.ViewIds.LOADING_SPINNER)
                )

        val messageLabel =
            view.findViewById<EmisTextView?>(CareRecordResources.ViewIds.MESSAGE_LABEL)
                ?: throw NullPointerException(
                    "Missing required view with ID: "
                            + view.getResources()
                        .getResourceName(CareRecordResources.ViewIds.MESSAGE_LABEL)
                )

        val messageContainer =
            view.findViewById<RelativeLayout?>(CareRecordResources.ViewIds.MESSAGE_CONTAINER)
                ?: throw NullPointerException(
                    "Missing required view with ID: "
                            + view.getResources()
                        .getResourceName(CareRecordResources.ViewIds.MESSAGE_CONTAINER)
                )

        val leftIcon = view.findViewById<ImageView?>(CareRecordResources.ViewIds.LEFT_ICON)
            ?: throw NullPointerException(
                "Missing required view with ID: "
                        + view.getResources()
                    .getResourceName(CareRecordResources.ViewIds.LEFT_ICON)
            )

        val rightIcon = view.findViewById<ImageView?>(CareRecordResources.ViewIds.RIGHT_ICON)
            ?: throw NullPointerException(
                "Missing required view with ID: "
                        + view.getResources()
                    .getResourceName(CareRecordResources.ViewIds.RIGHT_ICON)
            )

        // The layout's root view must be a LinearLayout, or this cast throws.
        val rootPanel = view as LinearLayout
        val binding = LoadingStateBinding(
            rootPanel,
            iconImage,
            iconContainer,
            loadingSpinner,
            messageLabel,
            messageContainer,
            leftIcon,
            rightIcon
        )
        return PhotoViewHolder(binding)
    }

    override fun getItemCount(): Int {
        return consultationPhotos.size
    }


    /**
     * The viewer is created from the document itself and shown in DOCUMENT_CONTAINER under the tag
     * "Document_View".
     */
    fun openDocumentView(doc: DocumentDetail) {
        val fragment: Fragment =
            DocumentViewFragment.newInstance(doc)
        careRecordActivity.showFragment(
            CareRecordResources.ViewIds.DOCUMENT_CONTAINER,
            fragment,
            "Document_View",
            true
        )
    }

    /**
     * Passing false picks the activity-string variant: UNAVAILABLE as title,
     * CANNOT_DOWNLOAD_DOCUMENT as body, CLOSE as button.
     */
    fun showUnavailableDialog() {
        showDownloadDialog(false)
    }

    /**
     * Returns null when doc or its id is null, when no stored content decodes, when the HTML has
     * no img element, or when the first img's src lacks the base64 marker.
     */
    fun LoadThumbnail(doc: DocumentDetail?): Bitmap? {

        var thumb: Bitmap? = null

        var result: String? = null

        val docId = doc?.id
        if (doc != null && docId != null) {
            var base64 =
                EncryptedDocumentStore.readEncryptedDocument(doc.sortOrder, docId, false)

            // The encrypted copy is preferred; the plain store is read only when the encrypted
            // read is null or empty.
            if (base64.isNullOrEmpty()) {
                base64 = EncryptedDocumentStore.readDocument(doc.sortOrder, docId, false)
            }
            result = StringCodec.decodeToString(base64)
        }


        if (result == null || result.isEmpty()) return null

        val doc: Document = Jsoup.parse(result)
        val elements: Elements = doc.select("img")

        if (elements.isEmpty() || elements.size <= 0) {
            return null
        } else {
            // Only the first img element is used; any later images are ignored.
            val el = elements.first() as Element
            val src = el.attr("src")
            // The src must be a data URI holding "base64,"; the payload is whatever follows it,
            // e.g. "data:image/png;base64,AAAA" gives "AAAA". Without that marker no thumbnail is
            // returned.
            if (!src.contains("base64,")) return null
            // The src is split at every marker and only index 1 is kept, so for "x base64,AA
            // base64,BB" the payload is "AA " and anything after a second marker is dropped.
            val base64 = src.split("base64,")[1]

            // getDimension gives pixels as a float, and toInt truncates it, so 96.7 becomes 96.
            val height: Int = careRecordActivity.getResources()
                .getDimension(CareRecordResources.DimenIds.THUMB_HEIGHT).toInt()
            val width: Int = careRecordActivity.getResources()
                .getDimension(CareRecordResources.DimenIds.THUMB_WIDTH).toInt()
            // Base64.DEFAULT decoding throws IllegalArgumentException on malformed input; nothing
            // here catches it.
            val decodedString: ByteArray = Base64.decode(base64, Base64.DEFAULT)
            val bmp: Bitmap =
                BitmapFactory.decodeByteArray(decodedString, 0, decodedString.size)
            // extractThumbnail scales and centre-crops the image to exactly width by height, and
            // the full-size source bitmap is then recycled.
            thumb = ThumbnailUtils.extractThumbnail(bmp, width, height)
            bmp.recycle()
        }
        return thumb
    }

    /**
     * Cancelling first means rapid calls show only the latest message.
     */
    fun showToast(message: String) {
        toast?.cancel()
        toast = Toast.makeText(careRecordActivity, message, Toast.LENGTH_SHORT)
        toast?.show()
    }

    /**
     * The flag chooses one of two text sets. True takes TITLE_UNAVAILABLE, UNAVAILABLE_BODY and
     * OK, all through AppUtils.getStringResource. False mixes activity strings with CLOSE.
     */
    fun showDownloadDialog(title: Boolean) {
        val dialogTitle: String?
        val message: String?
        val buttonText: String?

        dialogTitle = if (title) {
            AppUtils.getStringResource(CareRecordResources.Strings.TITLE_UNAVAILABLE)
        } else {
            careRecordActivity.getString(CareRecordResources.Strings.UNAVAILABLE)
        }

        message = if (title) {
            AppUtils.getStringResource(CareRecordResources.Strings.UNAVAILABLE_BODY)
        } else {
            careRecordActivity.getString(CareRecordResources.Strings.CANNOT_DOWNLOAD_DOCUMENT)
        }

        buttonText = if (title) {
            AppUtils.getStringResource(CareRecordResources.Strings.OK)
        } else {
            AppUtils.getStringResource(CareRecordResources.Strings.CLOSE)
        }
        // Both variants share REQ_CODE_PHOTO_UNAVAILABLE and the tag "PhotoUnAvailable", so
        // whoever receives the result sees the same request code from either variant.
        dialog =
            AlertDialogFragment.Factory.newInstance(
                dialogTitle,
                message,
                null,
                null,
                buttonText,
                RequestCode.REQ_CODE_PHOTO_UNAVAILABLE.value
            )
        dialog?.show(careRecordActivity.getSupportFragmentManager(), "PhotoUnAvailable")
    }

    /**
     * Runs its checks in this order: offline login synchronously, then the session, then
     * connectivity, then startDownload. The last three run on the activity's lifecycleScope, so
     * they are cancelled if the activity is destroyed. Every failure path puts the row back to its
     * download button.
     */
    fun downloadDocument(doc: DocumentDetail, itemBinding: LoadingStateBinding) {
        val user = UserSessionCache.getUser()
        // Documents cannot be downloaded while logged in offline
        if (user?.loginMode == LoginMode.OFFLINE.name) {
            itemBinding.messageContainer.visibility = View.GONE
            itemBinding.iconImage.visibility = View.VISIBLE
            careRecordActivity.showOfflineModeMessage()
            return
        }
        // The checker is created before launching; isNetworkAvailable is read later, inside the
        // coroutine.
        val hasInternet = ConnectivityChecker(careRecordActivity)
        val newsLifecycleScope = careRecordActivity.lifecycleScope
        newsLifecycleScope.launch {
            // A true result from checkAndRefreshSession is treated as an expired token: the row is
            // reset and the expiry dialog is shown.
            if (SessionRefreshHelper.checkAndRefreshSession(careRecordActivity)) {
                itemBinding.messageContainer.visibility = View.GONE
                itemBinding.iconImage.visibility = View.VISIBLE
                showAccessTokenExpired()
            } else {
                // When defaultTitle is non-null, the connectivity check is skipped entirely and
                // the download starts at once.
                if (ResourceConstants.defaultTitle == null) {
                    val hasInternetC = hasInternet.isNetworkAvailable
                    if (!hasInternetC) {
                        itemBinding.messageContainer.visibility = View.GONE
                        itemBinding.iconImage.visibility = View.VISIBLE

                        NetworkErrorHelper.showNetworkError(careRecordActivity, RequestCode.NO_NETWORK_SYNC)
                    } else {
                        startDownload(doc, itemBinding)
                    }
                } else {
                    startDownload(doc, itemBinding)
                }
            }
        }
    }

    /**
     * Shows title, message and detail strings with a single OK button, under the
     * REQ_ACCESS_TOKEN_EXP request code.
     */
    fun showAccessTokenExpired() {
        val dialog = AlertDialogFragment.Factory.newInstance(
            careRecordActivity.resources.getString(ResourceIds.CommonStrings.ACCESS_TOKEN_TITLE),
            careRecordActivity.resources.getString(ResourceIds.CommonStrings.ACCESS_TOKEN_MESSAGE),
            careRecordActivity.resources.getString(ResourceIds.CommonStrings.ACCESS_TOKEN_DETAIL),
            null,
            AppUtils.getStringResource(ResourceIds.CommonStrings.OK),
            RequestCode.REQ_ACCESS_TOKEN_EXP.value
        )
        dialog.show(
            careRecordActivity.supportFragmentManager,
            "AccessTokenExpired"
        )
    }


    /**
     * ViewModelProvider is scoped to the activity, so every row shares one DownloadViewModel.
     * prepareDownload runs on the caller's thread before the IO coroutine starts.
     */
    fun startDownload(doc: DocumentDetail, itemBinding: LoadingStateBinding) {
        val viewModelDownload: DownloadViewModel?
        viewModelDownload = ViewModelProvider(careRecordActivity).get(DownloadViewModel::class.java)

        if (viewModelDownload == null) {
            throw Exception("Invalid Activity")
        } else {
            careRecordActivity.prepareDownload()
            // downloadAndRender runs on Dispatchers.IO inside viewModelScope, so it survives
            // activity recreation until the view model is cleared. Any change it makes to the row
            // binding must be moved back to the main thread.
            viewModelDownload.viewModelScope.launch(Dispatchers.IO) {
                viewModelDownload.downloadAndRender(
                    careRecordActivity,
                    doc,
                    this@PhotoAdapter,
                    itemBinding,
                    listener
                )

            }
        }

    }

    /**
     * The listener is only passed through to downloadAndRender and may be null; the adapter itself
     * never calls onAction.
     */
    interface PhotoActionListener {
        fun onAction()
    }

}
