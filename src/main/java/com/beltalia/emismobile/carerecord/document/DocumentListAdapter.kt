/*
 * Shows a list of DocumentDetail records in a RecyclerView, each row drawing its term, associated
 * text, date and availability. A tap opens a document that is already stored, downloads one that
 * is available, or explains that it cannot be opened. For a download, the click runs session and
 * network checks in the activity's lifecycle scope, then hands the document to
 * DownloadDocumentTask, which fetches it through CommandRunner on a background thread, writes it
 * to EncryptedDocumentStore and marks it shared. On success the row is rebound and
 * OnDocumentClickListener receives the document; failures show a toast and log an analytics event.
 * The adapter-wide detached flag links the click to the task's result, and a long press offers a
 * detail dialog.
 */
package com.beltalia.emismobile.carerecord.document

import android.content.pm.ActivityInfo
import android.os.AsyncTask
import android.text.SpannableStringBuilder
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.appcompat.widget.PopupMenu
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView

import com.beltalia.emismobile.carerecord.CareRecordResources
import com.beltalia.emismobile.carerecord.common.database.GsonProvider
import com.beltalia.emismobile.carerecord.common.util.CareRecordCache
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.carerecord.document2.DocumentDialogFragment
import com.beltalia.emismobile.entities.DocumentDetail
import com.beltalia.emismobile.entities.DownloadedDocument
import com.beltalia.emismobile.entities.LoginMode
import com.beltalia.emismobile.framework.appinfo.NetworkErrorHelper
import com.beltalia.emismobile.framework.commandcentre.CommandContext
import com.beltalia.emismobile.framework.commandcentre.CommandListener
import com.beltalia.emismobile.framework.commandcentre.CommandRunner
import com.beltalia.emismobile.framework.sync.AlertDialogFragment
import com.beltalia.emismobile.framework.util.AnalyticsHelper
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.ConnectivityChecker
import com.beltalia.emismobile.framework.util.DateTimeUtils
import com.beltalia.emismobile.framework.util.RequestCode
import com.beltalia.emismobile.framework.util.SessionRefreshHelper
import com.beltalia.emismobile.framework.util.UserSessionCache
import com.beltalia.emismobile.framework.util.documents.EncryptedDocumentStore
import com.beltalia.emismobile.resources.ResourceConstants

import kotlinx.coroutines.launch

/**
 * Holds the documents list by reference. A null listener means selections are dropped. The
 * activity must also implement CommandListener, because the download task casts it.
 */
class DocumentListAdapter(private val listener: OnDocumentClickListener?, private var documents: MutableList<DocumentDetail>,private val activity: CareRecordActivity) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Adapter-wide rather than per row: a tap on any available document sets it, and a successful
     * download then opens the document through the listener.
     */
    private var detached = false
    /**
     * Last toast shown, kept so showToast can cancel it before showing the next one.
     */
    private var toast: Toast? = null
    private val connectivityChecker = ConnectivityChecker(activity)

    /**
     * Stores the caller's list itself, with no copy, and rebinds every row. Changes the caller
     * later makes to that list appear on the next bind.
     */
    fun updateDocuments(refreshedDocumentDetails: MutableList<DocumentDetail>) {
        documents = refreshedDocumentDetails
        notifyDataSetChanged()
    }

    /**
     * Using the position as the view type gives every position its own type, so RecyclerView only
     * reuses a holder for the same position. onCreateViewHolder ignores viewType, so every type
     * inflates the same layout.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(CareRecordResources.LayoutIds.document_list_item, parent, false)
        return DocumentViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = documents[position]
        (holder as DocumentViewHolder).document = item
        // Converts the stored year-first timestamp pattern to a day, short month and year display,
        // dropping the time of day.
        holder.dateView.text = DateTimeUtils.reformatDate(item.date, "yyyy-MM-dd HH:mm:ss", "dd-MMM-yyyy")
        val descriptionSpannable = SpannableStringBuilder()
        // available drives the term colour, the error label and the status icon together.
        val filtered = item.available
        val term = item.term
        // With no term, the description holds only the associated text, with no leading space.
        if (term != null) {
            val textColorResId = if (filtered) {
                ContextCompat.getColor(activity, CareRecordResources.ColorResources.document_available)
            } else  {
                ContextCompat.getColor(activity, CareRecordResources.ColorResources.document_unavailable)
            }
            val spannableTerm = AppUtils.buildColoredText(
                term,
                AppUtils.getFloatResource(activity, CareRecordResources.Dimens.document_text_size),
                textColorResId
            )
            descriptionSpannable.append(spannableTerm)
            // The space separates the term from any associated text that follows.
            descriptionSpannable.append(" ")
        }
        holder.errorView.visibility = if (filtered) View.GONE else View.VISIBLE
        // INVISIBLE rather than GONE keeps the icon's space, so unavailable rows keep the same
        // layout.
        holder.statusIcon.visibility = if (filtered) View.VISIBLE else View.INVISIBLE
        val associatedText = item.associatedText
        if (associatedText != null) {
            val spannableAssociated = AppUtils.buildColoredText(
                associatedText,
                AppUtils.getFloatResource(activity, CareRecordResources.Dimens.document_text_size),
                ContextCompat.getColor(activity, CareRecordResources.ColorResources.document_associated_text)
            )
            descriptionSpannable.append(spannableAssociated)
        }
        holder.documentTypeView.text = descriptionSpannable
        // The organisation icon is shown only when organisationIdVal is non-null and non-empty.
        // The else branch clears it so a rebound holder does not keep an old icon.
        if (item.organisationIdVal?.isNotEmpty() == true) {
            holder.documentTypeView.setCompoundDrawablesWithIntrinsicBounds(
                ContextCompat.getDrawable(
                    activity,
                    CareRecordResources.DrawableIds.ic_organisation
                ), null, null, null
            )
        } else {
            holder.documentTypeView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
        }
        // This includes documents that this adapter's own download has marked shared.
        if (item.isShared) {
            holder.statusIcon.setImageDrawable(
                ContextCompat.getDrawable(
                    activity,
                    CareRecordResources.DrawableIds.ic_document_downloaded
                )
            )
        }
    }

    override fun getItemCount(): Int {
        return documents.size
    }

    inner class DocumentViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener, View.OnLongClickListener, PopupMenu.OnMenuItemClickListener {
        /**
         * Set on every bind and read by the click and menu handlers.
         */
        var document: DocumentDetail? = null
        /**
         * The !! calls throw as soon as the holder is built if the layout lacks one of these ids.
         */
        val documentTypeView: TextView = view.findViewById(CareRecordResources.ViewIds.document_type_value_val)!!
        val dateView: TextView = view.findViewById(CareRecordResources.ViewIds.document_date_val)!!
        val statusIcon: ImageView = view.findViewById(CareRecordResources.ViewIds.document_status_icon)!!
        val errorView: TextView = view.findViewById(CareRecordResources.ViewIds.tv_document_error_val)!!
        private val itemLayout: LinearLayout = view.findViewById(CareRecordResources.ViewIds.document_item_layout)!!

        init {
            // Both listeners are attached to the row layout, which is why onClick checks for that
            // layout's id.
            itemLayout.setOnClickListener(this)
            itemLayout.setOnLongClickListener(this)
        }
        override fun onClick(v: View) {
            if (v.id == CareRecordResources.ViewIds.document_item_layout) {
                // The order matters: a shared document opens at once, an available one is
                // downloaded first, and anything else gets the unavailable dialog.
                if (document?.isShared == true) {
                    notifyDocumentSelected(document)
                } else if (document?.available == true) {
                    // open the document once its download has finished
                    detached = true
                    val user = UserSessionCache.getUser()
                    // When the session user's address equals LoginMode.OFFLINE.name, no download
                    // is attempted.
                    if (user?.address == LoginMode.OFFLINE.name) {
                        activity.showOfflineModeMessage()
                    } else {
                        // Runs in the activity's lifecycleScope, so this work is cancelled if the
                        // activity is destroyed.
                        activity.lifecycleScope.launch {
                            val status = SessionRefreshHelper.checkAndRefreshSession(activity)
                            when {
                                // A true status from the session check leads to the expired-token
                                // message, and the download is skipped.
                                status -> activity.showAccessTokenExpired()
                                // The network is checked only when ResourceConstants.defaultTitle
                                // is null. A non-null value goes straight to the download,
                                // matching the gate in doInBackground.
                                ResourceConstants.defaultTitle == null && !(connectivityChecker.isNetworkAvailable) -> {
                                    NetworkErrorHelper.showNetworkError(activity, RequestCode.NO_NETWORK_DOWNLOAD_DOCUMENT)
                                    AnalyticsHelper.trackContentSelected(
                                        "Application",
                                        "DownloadDocuments",
                                        " Documents download is Failed - " + activity.resources.getString(CareRecordResources.Strings.no_network)
                                    )
                                }
                                else -> {
                                    // Copies the activity's slotId into the document's version
                                    // before the task reads it. With no slot, the version is left
                                    // unchanged.
                                    val slot = activity.slot
                                    if (slot != null) {
                                        val slotId: Int = slot.slotId
                                        document?.version = slotId
                                    }
                                    // The holder's document becomes params[0]. A new task is
                                    // created per click because an AsyncTask instance can only be
                                    // executed once.
                                    DownloadDocumentTask().execute(document)
                                }
                            }
                        }
                    }
                } else {
                    showDiscardDialog()
                }
            }
        }

        /**
         * Returning true consumes the long press, so the row's click does not also fire.
         */
        override fun onLongClick(v: View): Boolean {
            val popup = PopupMenu(activity, documentTypeView, Gravity.END)
            popup.inflate(CareRecordResources.Menus.document_item_menu)
            popup.show()
            // Setting the listener after show still works, since it is only consulted when an item
            // is picked.
            popup.setOnMenuItemClickListener(this)
            return true
        }

        /**
         * Only the detail action does anything, yet every item is reported as handled.
         */
        override fun onMenuItemClick(item: MenuItem): Boolean {
            if (item.itemId == CareRecordResources.ViewIds.action_document_detail) {
                DocumentDialogFragment.newInstance(document).show(activity.supportFragmentManager, "Document_Detail")
            }
            return true
        }

        /**
         * Each instance handles one download. Flags written in doInBackground are read in
         * onPostExecute, which AsyncTask runs on the main thread once the background work ends.
         */
        inner class DownloadDocumentTask: AsyncTask<DocumentDetail?, Void?, Void?>() {
            private var commandListener : CommandListener? = null
            private var isDownloaded = false
            private var downloadCalled = false
            /**
             * Separate from the holder's document and set only after the reachability gate passes.
             * onPostExecute reads it only after a successful store.
             */
            private var document : DocumentDetail? = null
            override fun onPreExecute() {
                super.onPreExecute()
                // Runs on the main thread before the background work. The cast throws
                // ClassCastException if the activity is not a CommandListener.
                commandListener = this@DocumentListAdapter.activity as CommandListener
                this@DocumentListAdapter.activity.showProgress(this@DocumentListAdapter.activity.resources.getString(CareRecordResources.Strings.downloading_document_title),
                    this@DocumentListAdapter.activity.resources.getString(CareRecordResources.Strings.downloading_document_message))

            }

            override fun doInBackground(vararg params: DocumentDetail?): Void? {
                // downloadCalled records that this gate passed, which lets onPostExecute tell a
                // server failure from an unreachable host.
                if (ResourceConstants.defaultTitle != null || connectivityChecker.isServerReachable()) {
                    downloadCalled = true
                    val commandContext = CommandContext<DocumentDetail>()
                    document = params[0]
                    commandContext.input = document
                    // Runs the command named by this class string, with the activity as listener.
                    // The result's value is cast to DownloadedDocument.
                    val value = CommandRunner.executeWithListener(
                        "com.beltalia.emismobile.syncmanager.commandlist.GetDocumentCommand",
                        commandContext, commandListener
                    )
                    if (value.value != null) {
                        val downloadDoc = value.value as DownloadedDocument?
                        if (downloadDoc?.content != null) {
                            // Any copy stored under sortOrder and the document's id is deleted
                            // first. The new content is then written under the downloaded id.
                            document?.id?.let { document!!.sortOrder.let { sortOrder ->
                                EncryptedDocumentStore.deleteDocument(
                                    sortOrder, it
                                )
                            } }
                            val downloadedId = downloadDoc.id
                            if (!downloadedId.isNullOrEmpty()) {
                                // isDownloaded takes the store's write result, or false when
                                // sortOrder is null.
                                isDownloaded = document?.sortOrder?.let {
                                    EncryptedDocumentStore.writeDocument(
                                        it,
                                        downloadedId,
                                        downloadDoc.content ?: "",
                                        false
                                    )
                                } ?: false
                                // Only after a successful write: updates the status with
                                // pageCount, clears cached documents and marks the document
                                // shared, so its next tap opens it directly.
                                if (isDownloaded) {
                                    val database =
                                        GsonProvider.create()
                                    document?.let { database.updateDocumentStatus(it.pageCount) }
                                    CareRecordCache.clearDocuments()
                                    document?.isShared = true
                                }
                            }
                        }
                    }
                }
                return null
            }

            override fun onPostExecute(result: Void?) {
                super.onPostExecute(result)
                // Progress is hidden in every outcome.
                this@DocumentListAdapter.activity.hideProgress()
                if (isDownloaded) {
                    // Rebinds this row so the downloaded icon appears. adapterPosition is read
                    // after the download finishes.
                    this@DocumentListAdapter.notifyItemChanged(adapterPosition)
                    // Opens the document only when the download was started from a click.
                    if (detached) {
                        notifyDocumentSelected(document)
                    }
                } else if (downloadCalled) {
                    val message = this@DocumentListAdapter.activity.getString(CareRecordResources.Strings.server_error)
                    showToast(message)
                    AnalyticsHelper.trackContentSelected(
                        "Application",
                        "DownloadDocuments",
                        this@DocumentListAdapter.activity.getString(CareRecordResources.Strings.document_download_failed) + this@DocumentListAdapter.activity.resources.getString(CareRecordResources.Strings.server_error)
                    )
                } else {
                    // Neither flag is set, so the defaultTitle and server-reachability gate
                    // failed.
                    val message = this@DocumentListAdapter.activity.getString(CareRecordResources.Strings.host_unreachable)
                    showToast(message)
                    AnalyticsHelper.trackContentSelected(
                        "Application",
                        "DownloadDocuments",
                        this@DocumentListAdapter.activity.getString(CareRecordResources.Strings.document_download_failed) + this@DocumentListAdapter.activity.resources.getString(CareRecordResources.Strings.host_unreachable)
                    )
                }
                // Orientation returns to following the user, whatever the outcome.
                this@DocumentListAdapter.activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER
            }
        }
    }

    /**
     * Receives documents that are stored locally, either on a tap or after a click-started
     * download succeeds.
     */
    interface OnDocumentClickListener {
        fun onDocumentClick(document: DocumentDetail)
    }

    private fun notifyDocumentSelected(document: DocumentDetail?) {
        // Does nothing when the document or the listener is null.
        document?.let { listener?.onDocumentClick(it) }
    }

    /**
     * Shown for documents that are neither shared nor available. It has only an OK button and uses
     * REQ_CODE_PHOTO_UNAVAILABLE as its request code.
     */
    private fun showDiscardDialog() {
            val dialog = AlertDialogFragment.Factory.newInstance(
                activity.getString(CareRecordResources.Strings.document_unavailable_title),
                activity.getString(CareRecordResources.Strings.document_unavailable_message),
                null,
                null,
                activity.resources.getString(CareRecordResources.Strings.ok),
                RequestCode.REQ_CODE_PHOTO_UNAVAILABLE.value
            )
        dialog.show(activity.supportFragmentManager, "DiscardPopup")
    }
    private fun showToast(message: String) {
        // Cancelling the previous toast first makes repeated messages replace each other instead
        // of queueing.
        toast?.cancel()
        toast = Toast.makeText(activity, message, Toast.LENGTH_SHORT)
        toast?.show()
    }
}
