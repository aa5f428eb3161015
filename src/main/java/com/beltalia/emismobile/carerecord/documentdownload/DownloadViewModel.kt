package com.beltalia.emismobile.carerecord.documentdownload

import android.content.pm.ActivityInfo
import android.view.View
import androidx.lifecycle.ViewModel
import com.beltalia.emismobile.carerecord.R
import com.beltalia.emismobile.carerecord.binding.LoadingStateBinding
import com.beltalia.emismobile.carerecord.common.database.GsonProvider
import com.beltalia.emismobile.carerecord.common.util.CareRecordCache
import com.beltalia.emismobile.carerecord.consultation.photos.PhotoAdapter
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.entities.DocumentDetail
import com.beltalia.emismobile.entities.DownloadedDocument
import com.beltalia.emismobile.framework.commandcentre.CommandContext
import com.beltalia.emismobile.framework.commandcentre.CommandRunner
import com.beltalia.emismobile.framework.util.AnalyticsHelper
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.ConnectivityChecker
import com.beltalia.emismobile.framework.util.documents.EncryptedDocumentStore
import com.beltalia.emismobile.resources.ResourceConstants
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DownloadViewModel : ViewModel() {

    /**
     * If downloaded is true, the download succeeded. If loading is true without downloaded, the
     * command ran but no document was saved. If both are false, the reachability check stopped the
     * download.
     */
    private var loading: Boolean = false
    private var downloaded: Boolean = false
    private var errorMessage : String? = null

    /**
     * Downloads the given document, stores it and shows the outcome on the given binding.
     */
    suspend fun downloadAndRender(activity: CareRecordActivity, documentDetail: DocumentDetail, photoAdapter: PhotoAdapter, binding: LoadingStateBinding, photoActionListener: PhotoAdapter.PhotoActionListener?) {
        loading = false
        downloaded = false
        errorMessage = null

        // download blocks whatever dispatcher the caller uses; only the view updates below move to
        // Main.
        this.download(activity, documentDetail)

        withContext(Dispatchers.Main) {
            activity.hideProgress()
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER

            val isLoading = loading
            val isDownloaded = downloaded
            val downloadMessage = errorMessage

            binding.leftIcon.setImageResource(0)
            binding.rightIcon.visibility = View.GONE
            binding.messageContainer.visibility = View.GONE
            binding.iconImage.visibility = View.VISIBLE

            if (isDownloaded) {
                binding.leftIcon.setBackgroundResource(android.R.color.transparent)
                binding.iconImage.visibility = View.GONE
                binding.rightIcon.visibility = View.VISIBLE
                binding.leftIcon.setImageBitmap(photoAdapter.LoadThumbnail(documentDetail))
                photoActionListener?.onAction()
            } else if (isLoading) {
                // Example: a command that returns null content with localPath equal to the
                // document_unavailable_offline text makes this match, so the download dialog is
                // shown instead of the server error toast.
                if (downloadMessage != null && downloadMessage.equals(AppUtils.getStringResource(R.string.document_unavailable_offline))) {
                    photoAdapter.showDownloadDialog(true)
                } else {
                    photoAdapter.showToast(photoAdapter.careRecordActivity.getString(R.string.server_error))
                }
                AnalyticsHelper.trackContentSelected("Application", "DownloadDocuments", photoAdapter.careRecordActivity.getString(R.string.network_error) + photoAdapter.careRecordActivity.resources.getString(R.string.server_error))
            } else {
                val hostUnreachable = photoAdapter.careRecordActivity.getString(R.string.host_unreachable)
                photoAdapter.showToast(hostUnreachable)
                AnalyticsHelper.trackContentSelected("Application", "DownloadDocuments", photoAdapter.careRecordActivity.getString(R.string.network_error) + photoAdapter.careRecordActivity.resources.getString(R.string.host_unreachable))
            }

            photoAdapter.careRecordActivity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER
        }
    }

    private fun download(activity: CareRecordActivity, documentDetail: DocumentDetail?) {
        val connectivityChecker = ConnectivityChecker(activity)
        // The reachability check runs only when ResourceConstants.defaultTitle is null; otherwise
        // the command is tried directly.
        if (ResourceConstants.defaultTitle == null) {
            if(!connectivityChecker.isServerReachable())
                return
        }

        // From here on, any failure is shown as a server error rather than an unreachable host.
        loading = true

        val commandContext = CommandContext<DocumentDetail?>()
        commandContext.input = documentDetail

        // The command is found by its class name and given the document as input, with no
        // listener.
        val result = CommandRunner.executeWithListener("com.beltalia.emismobile.syncmanager.commandlist.GetDocumentCommand", commandContext, null)

        val downloadedDocument : Any? = result.value

        if ( downloadedDocument == null || documentDetail == null){
            return
        }

        // The result must be a DownloadedDocument; any other type makes this cast throw.
        downloadedDocument as DownloadedDocument
        val documentContent = downloadedDocument.content
        val documentId = downloadedDocument.id

        if (documentContent == null || documentId.isNullOrEmpty()) {
            // With no content or no id, localPath holds the message that downloadAndRender
            // compares with the offline text.
            errorMessage = downloadedDocument.localPath
            return
        }

        // The copy stored under the old id is removed before the content is written under the id
        // the server returned.
        documentDetail.id?.let {
            EncryptedDocumentStore.deleteDocument(documentDetail.sortOrder, documentDetail.id!!)
        }

        val saved = EncryptedDocumentStore.writeDocument(documentDetail.sortOrder, documentId, documentContent, false)

        // If the write fails, downloaded stays false and the row shows the server error toast.
        if (saved) {
            // Only after a successful save is the status updated, the document cache cleared and
            // the detail marked downloaded.
            GsonProvider.create().updateDocumentStatus(documentDetail.pageCount)
            CareRecordCache.clearDocuments()
            downloaded = true
            documentDetail.isDownloaded = true
        }
    }


}
