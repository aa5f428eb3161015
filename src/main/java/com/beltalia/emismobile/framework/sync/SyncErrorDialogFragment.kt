/*
 * Shows the outcome of a sync in a dialog. newInstance packs the command responses into the
 * arguments, and onCreate sorts them into completed, failed and overwritten lists plus a list of
 * warning messages. onViewCreated binds each list to its own SyncErrorAdapter and RecyclerView,
 * and shows each section only when it has content. Clicks on the notice or title view, or on an
 * adapter item, dismiss the dialog and pass an event string and the request code to the parent
 * fragment or host activity through DialogResultListener. onAttach must run first, because the
 * stored activity is used for sizing and as the fallback listener.
 */
package com.beltalia.emismobile.framework.sync

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.recyclerview.widget.LinearLayoutManager
import com.beltalia.emismobile.framework.R
import com.beltalia.emismobile.framework.adapter.SyncErrorAdapter
import com.beltalia.emismobile.framework.application.EMISMobileApplication
import com.beltalia.emismobile.framework.binding.RecyclerScreenBinding
import com.beltalia.emismobile.framework.commandcentre.response.CommandResponse
import com.beltalia.emismobile.framework.util.AnalyticsHelper
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.SyncHandlerType
import com.beltalia.emismobile.framework.util.SyncStatus
import com.beltalia.emismobile.framework.view.EmisTextView

/**
 * Acts as the click listener for its own header views and for the rows of every SyncErrorAdapter
 * it creates.
 */
class SyncErrorDialogFragment : BaseDialogFragment(), View.OnClickListener, SyncErrorAdapter.SyncViewClickListener {

    /**
     * Set in onAttach; the cast throws ClassCastException if the host context is not an Activity.
     */
    private var activity: Activity? = null
    private var titleView: EmisTextView? = null
    /**
     * Sent back unchanged in every onResult call; it defaults to 0 when the argument is absent.
     */
    private var requestCode: Int = 0
    /**
     * These four lists stay null when the arguments hold no response list, and the has* checks
     * then report false.
     */
    private var failedItems: ArrayList<CommandResponse>? = null
    private var completedItems: ArrayList<CommandResponse>? = null
    private var overWrittenItems: ArrayList<CommandResponse>? = null
    private var messages: MutableList<String>? = null
    private var listener: BaseDialogFragment.DialogResultListener? = null
    /**
     * When true, hasMessages reports false, so the warning section stays hidden even though its
     * adapter is bound.
     */
    private var patientSync = false

    private lateinit var binding: RecyclerScreenBinding

    override fun onAttach(context: Context) {
        super.onAttach(context)
        activity = context as Activity
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestCode = arguments?.getInt("requestCode") ?: 0
        var commandStateEntityList: List<CommandResponse>? = null
        // newInstance always stores a list here, possibly an empty one, so the lists below are
        // allocated whenever the fragment is created through it.
        commandStateEntityList = arguments?.getParcelableArrayList("commandStateEntityList")
        patientSync = arguments?.getBoolean("isPatientSync") ?: false
        if (commandStateEntityList != null) {
            completedItems = ArrayList()
            messages = ArrayList()
            failedItems = ArrayList()
            overWrittenItems = ArrayList()
            // Retryable items are marked COMPLETED. Non-retryable items without the conflict
            // source become FAILED and are kept only if they have an endpoint. Items whose source
            // equals the conflict string become OVER_WRITTEN_CHANGES. For example, retryable=false
            // with source equal to conflict_error lands in overWrittenItems.
            for (item in commandStateEntityList) {
                if (item.retryable) {
                    item.status = SyncStatus.COMPLETED
                    completedItems?.add(item)
                } else if (!item.retryable && !hasTryAgainReason(item)) {
                    item.status = SyncStatus.FAILED
                    if (item.endpoint != null) {
                        failedItems?.add(item)
                    }
                } else if (hasTryAgainReason(item)) {
                    item.status = SyncStatus.OVER_WRITTEN_CHANGES
                    overWrittenItems?.add(item)
                }

                // Warnings are collected from every item, whichever status branch it took.
                if (item.warnings != null && item.warnings!!.isNotEmpty()) {
                    messages?.addAll(item.warnings!!)
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // Runs before the view is returned, so the feature request comes before the dialog gets
        // its content.
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        // Tapping outside does not close the dialog; it closes through the notice view, the title
        // view or a row click.
        dialog?.setCanceledOnTouchOutside(false);
        val rootLayout = inflater.inflate(R.layout.recycler_screen, container, false)
        binding = RecyclerScreenBinding.bind(rootLayout)
        return binding.rootLayout
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        activity?.let {
            // Tablets use the helper's dialog width and phones use the full screen width. Height
            // is scaled by 4 over an orientation-specific divider using integer division: a height
            // of 1000 with a divider of 5 gives 800.
            val width = if (AppUtils.isTablet()) {
                AppUtils.getDialogWidth(it)
            } else {
                it.resources.displayMetrics.widthPixels
            }
            var height = AppUtils.getDialogHeight(it)

            height = if (AppUtils.isPortrait(it)) {
                height * 4 / resources.getInteger(R.integer.portrait_divider)
            } else {
                height * 4 / resources.getInteger(R.integer.landscape_divider)
            }
            dialog?.window?.setLayout(width, height)

        }

        // The parent fragment takes precedence over the activity. Whichever host is chosen must
        // implement DialogResultListener, or the cast throws.
        listener = if (parentFragment != null) {
            parentFragment as BaseDialogFragment.DialogResultListener?
        } else {
            activity as BaseDialogFragment.DialogResultListener?
        }
        // Registers this fragment as the dismiss listener of the dialog.
        dialog?.setOnDismissListener(this)

        // Computed once and passed to every adapter, so all four lists render in the same mode.
        val isSingleEntry = isSingleSyncHandlerEntry()

        getView()

        titleView = binding.headerTitle

        binding.footerList?.run {
            layoutManager = LinearLayoutManager(activity)
        }

        // Each non-null list gets its own adapter: overwritten items go to footerList, failed
        // items to secondaryList, completed items to primaryList and messages to listView.
        overWrittenItems?.run {
            binding.footerList?.adapter = SyncErrorAdapter(this, this@SyncErrorDialogFragment, isSingleEntry)
        }

        binding.secondaryList?.run {
            layoutManager = LinearLayoutManager(activity)
        }

        failedItems?.run {
            if (isNotEmpty()) {
                // Only the first failed item is logged. The value is the error description when an
                // error exists and its description is non-empty, otherwise the message, otherwise
                // "". For example, source null, error message "Timeout" and description "Bad
                // gateway" log "Timeout - Bad gateway".
                val errorEndpoint = this[0].endpoint ?: ""
                val errorDescription = this[0].error?.description
                val errorMessage = this[0].message
                val value: String = if (this[0].error!=null && !errorDescription.isNullOrEmpty()) {
                    errorDescription
                } else {
                    if (errorMessage.isNullOrEmpty()) {
                        ""
                    } else {
                        errorMessage
                    }
                }
                val errorSource = this[0].source
                val errorMessageBody = this[0].error?.message?:""
                // The reason prefers the item's source, then the error's message body, then an
                // empty string.
                val reason = if (errorSource.isNullOrEmpty()) {
                    if (errorMessageBody.isNullOrEmpty()) {
                        ""
                    } else {
                        errorMessageBody
                    }
                } else {
                    errorSource
                }
                AnalyticsHelper.logDatadogError(errorEndpoint, "EMobile-Reason", reason + " - " + value, "SyncError")
            }
            binding.secondaryList?.adapter = SyncErrorAdapter(this, this@SyncErrorDialogFragment, isSingleEntry)
        }

        binding.primaryList?.run {
            layoutManager = LinearLayoutManager(activity)
        }

        completedItems?.run {
            binding.primaryList?.adapter = SyncErrorAdapter(this, this@SyncErrorDialogFragment, isSingleEntry)
        }

        binding.listView?.run {
            layoutManager = LinearLayoutManager(activity)
        }

        messages?.run {
            binding.listView?.adapter = SyncErrorAdapter(this, this@SyncErrorDialogFragment, isSingleEntry)
        }

        binding.noticeView?.setOnClickListener(this)
        binding.titleView?.setOnClickListener(this)

        // The visibilities set in this branch are overwritten right after by the content-based
        // rules below, so its lasting effect is the title background colour.
        if (isSingleSyncHandlerEntry()) {
            binding.noticeView?.visibility = View.GONE
            binding.emptyView?.visibility = View.GONE
            binding.listView?.visibility = View.GONE
            titleView?.setBackgroundColor(resources.getColor(R.color.colorSyncEdit))
        } else {
            binding.noticeView?.visibility = View.VISIBLE
            binding.emptyView?.visibility = View.VISIBLE
            binding.listView?.visibility = View.VISIBLE
            titleView?.setBackgroundColor(resources.getColor(R.color.PhrColorLightGrey))
        }
        // The notice (sync again) view appears when anything failed or there are messages to show.
        binding.noticeView?.visibility = if (hasFailedItems() || hasMessages()) View.VISIBLE else View.GONE
        binding.subtitleView?.visibility = if (hasCompletedItems()) View.VISIBLE else View.GONE
        binding.primaryList?.visibility = if (hasCompletedItems()) View.VISIBLE else View.GONE
        binding.emptyView?.visibility = if (hasMessages()) View.VISIBLE else View.GONE
        binding.listView?.visibility = if (hasMessages()) View.VISIBLE else View.GONE
        binding.footerText?.visibility = if (hasOverWrittenItems()) View.VISIBLE else View.GONE
        binding.footerList?.visibility = if (hasOverWrittenItems()) View.VISIBLE else View.GONE

        binding.headerSubtitle?.visibility = if (hasFailedItems()) View.VISIBLE else View.GONE
        binding.secondaryList?.visibility = if (hasFailedItems()) View.VISIBLE else View.GONE
    }

    /**
     * Returns true only when the list exists and is non-empty; the inner return exits the whole
     * function.
     */
    private fun hasCompletedItems(): Boolean {
        return completedItems?.let {
            if (it.size > 0) {
                return true
            }
            false
        } ?: false

    }

    private fun hasOverWrittenItems(): Boolean {
        return overWrittenItems?.let {
            if (it.size > 0) {
                return true
            }
            false
        } ?: false

    }

    private fun hasFailedItems(): Boolean {
        return failedItems?.let {
            if (it.size > 0) {
                return true
            }
            false
        } ?: false

    }

    /**
     * Messages count as present only outside a patient sync.
     */
    private fun hasMessages(): Boolean {
        return messages?.let {
            if (it.size > 0 && !patientSync) {
                return true
            }
            false
        } ?: false
    }

    /*
    * @return true when the only failed item comes from a patient data sync handler and this is not a patient sync.
    * */
    private fun isSingleSyncHandlerEntry(): Boolean {
        // Matches the single failed item's requestId against the two patient data handler names.
        var isSingleSyncHandlerEntry = false
        if (failedItems?.size == 1) {
            failedItems?.let {
                val id = it[0].requestId
                if (!patientSync && (id == SyncHandlerType.PATIENT_DATA_SYNC_HANDLER.handlerName || id == SyncHandlerType.PATIENT_DATA_EDIT_CONSULTATION_NEW_SYNC_HANDLER.handlerName)) {
                    isSingleSyncHandlerEntry = true
                }
            }
        }

        return isSingleSyncHandlerEntry
    }

    /**
     * The dialog is dismissed before the result is sent; a click from any other view dismisses it
     * without sending a result.
     */
    override fun onClick(v: View) {
        val viewId = v.getId()
        dismiss()
        if (viewId == R.id.notice_view) {
            sendResult("SyncAgain")
        } else if (viewId == R.id.title_view) {
            sendResult("SyncErrorClose")
        }

    }

    /**
     * Any row click from an adapter reports "Try Again" to the listener.
     */
    override fun onSyncViewClick() {
        dismiss()
        sendResult("Try Again")

    }


    /**
     * The event name travels under the "SyncEvent" extra with RESULT_OK. Nothing is sent while
     * listener is null, which is the case until onViewCreated has assigned it.
     */
    private fun sendResult(result: String) {
        val intent = Intent()
        intent.putExtra("SyncEvent", result)
        listener?.onResult(requestCode, Activity.RESULT_OK, intent)
    }

    companion object {
        /**
         * The set is copied into an ArrayList so it can be stored as parcelables; a null set
         * becomes an empty list. The set's iteration order decides which failed item is first and
         * gets logged.
         */
        public fun newInstance(commandResponses: Set<CommandResponse>?, requestCode: Int, isPatientSync: Boolean): SyncErrorDialogFragment {
            val fragment = SyncErrorDialogFragment()

            val data = ArrayList<CommandResponse>()
            commandResponses?.let {
                data.addAll(commandResponses)
            }

            val args = Bundle()
            args.putParcelableArrayList("commandStateEntityList", data)
            args.putBoolean("isPatientSync", isPatientSync)
            args.putInt("requestCode", requestCode)
            fragment.arguments = args

            return fragment
        }

        /**
         * @param commandResponse is the response from command centre
         * @return true when the response source matches the conflict error message
         */
        private fun hasTryAgainReason(commandResponse: CommandResponse): Boolean {
            // Returns true only for a non-empty source equal to the conflict_error string. If the
            // application instance is unavailable, the comparison is against null and the result
            // is false.
            commandResponse.source?.run {
                if (!TextUtils.isEmpty(this)) {
                    val conflictError = EMISMobileApplication.instance?.resources?.getString(R.string.conflict_error)
                    if (this == conflictError) {
                        return true
                    }
                }
            }
            return false
        }
    }
}
