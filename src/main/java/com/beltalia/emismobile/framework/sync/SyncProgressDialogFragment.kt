/*
 * Shows a non-cancelable dialog with a progress ring and a "completed/total" counter while a set
 * of sync handlers run, then reports the outcome to its host. The host activity passes
 * CommandResponse objects to accept because this fragment is registered as its consumer. Responses
 * whose requestId is in the static totalSyncHandlers list update the completed count, which
 * refreshProgress redraws on the UI thread. The counters and handler list live in the companion
 * object, so newInstance must set them before the fragment is shown, and onDismiss resets them.
 * The sync ends either by returning the collected responses through finishWithResult or by showing
 * a completed state and then calling finishWithSuccess; both dismiss through dismissIfAllowed,
 * which waits for onResume if the activity cannot yet transact.
 */
package com.beltalia.emismobile.framework.sync

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.os.Build
import android.os.Bundle
import android.transition.TransitionManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import com.beltalia.emismobile.entities.SyncContext
import com.beltalia.emismobile.framework.ResourceIds
import com.beltalia.emismobile.framework.activity.BaseDrawerActivity
import com.beltalia.emismobile.framework.binding.SyncProgressDialogBinding
import com.beltalia.emismobile.framework.commandcentre.response.CommandResponse
import com.beltalia.emismobile.framework.components.Consumer
import com.beltalia.emismobile.framework.util.AnalyticsHelper
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.SyncHandlerType
import com.beltalia.emismobile.framework.util.SyncStatus
import com.beltalia.emismobile.framework.util.UserFeatureFlags
import com.beltalia.emismobile.framework.view.EmisImageView
import com.beltalia.emismobile.framework.view.EmisTextView
import java.io.Serializable

/**
 * The dialog stays open until all handlers in totalSyncHandlers report COMPLETED or a
 * non-retryable one ends the sync early. Its outcome goes to the parent fragment or activity
 * through DialogResultListener.
 */
class SyncProgressDialogFragment : BaseDialogFragment(), Consumer {

    /**
     * Read from the arguments in onCreate and passed back unchanged in every onResult call.
     */
    private var requestCode: Int = 0
    private var resultListener: BaseDialogFragment.DialogResultListener? = null
    /**
     * Replaced by each drawProgress call; recycled and nulled only in onDismiss.
     */
    private var progressBitmap: Bitmap? = null
    private var progressCanvas: Canvas? = null
    private var baseDrawerActivity: BaseDrawerActivity? = null
    /**
     * Set by dismissIfAllowed so that onResume can dismiss the dialog when dismissal had to wait
     * for the activity to allow fragment transactions.
     */
    private var dismissOnResume: Boolean = false
    private var syncType: String? = null
    /**
     * Chosen once, when the instance is constructed; the feature flag decides the third name. In
     * accept, a non-retryable completion from any of these handlers ends the sync at once, even
     * before the total is reached.
     */
    private val handlerNames = if (UserFeatureFlags.isFeature23Enabled()) {
        arrayOf(
            SyncHandlerType.ROUTINE_SYNC_HANDLER.handlerName,
            SyncHandlerType.MEDICATION_REFERENCE_HANDLER.handlerName,
            SyncHandlerType.PATIENT_DATA_EDIT_CONSULTATION_NEW_SYNC_HANDLER.handlerName)
    }
    else {
        arrayOf(
            SyncHandlerType.ROUTINE_SYNC_HANDLER.handlerName,
            SyncHandlerType.MEDICATION_REFERENCE_HANDLER.handlerName,
            SyncHandlerType.PATIENT_DATA_SYNC_HANDLER.handlerName)
    }
    /**
     * Holds every response whose requestId is in totalSyncHandlers, whatever its status. It is
     * sent back in finishWithResult and cleared on dismiss.
     */
    private val entities: MutableSet<CommandResponse> = HashSet()
    private lateinit var syncProgressDialogBinding: SyncProgressDialogBinding
    private var currentEntity: CommandResponse? = null
    private var hasFailure = false
    /**
     * Set when a non-retryable completion arrives before the total is reached. showCompletedState
     * then takes the finishWithResult path instead of the success display, and finishWithResult
     * clears the flag.
     */
    private var syncPending = false

    /**
     * These are static, so every instance shares them and they outlive any single fragment;
     * drawProgress, updateProgressView and accept all read them.
     */
    companion object {
        private var completedCount: Int = 0
        private var totalCount: Int = 0
        private var totalSyncHandlers: List<String>? = null

        @JvmStatic
        fun resetCounters() {
            completedCount = 0
        }

        @JvmStatic
        fun setTotalCount(count: Int) {
            totalCount = count
        }

        @JvmStatic
        fun setTotalSyncHandlers(syncHandlersList: List<String>) {
            totalSyncHandlers = syncHandlersList
        }

        /**
         * Sets the static counters before the fragment is built, so its onCreate draws a zeroed
         * label. For example, three handler names give totalCount 3 and a first label of "0/3".
         * syncType is stored by its enum name.
         */
        fun newInstance(totalSyncHandlers: List<String>, syncType: SyncContext, requestCode: Int): com.beltalia.emismobile.framework.sync.SyncProgressDialogFragment {

            resetCounters()

            val bundle = Bundle()
            bundle.putInt("requestCode", requestCode)
            bundle.putString("syncType", syncType.name)
            setTotalCount(totalSyncHandlers.size)
            setTotalSyncHandlers(totalSyncHandlers)
            return com.beltalia.emismobile.framework.sync.SyncProgressDialogFragment().apply {
                arguments = bundle
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast throws ClassCastException under any other activity. Registering as a consumer
        // is what makes the activity deliver responses to accept, and onDetach removes this
        // registration.
        baseDrawerActivity = context as BaseDrawerActivity
        resultListener = (parentFragment ?: activity) as BaseDialogFragment.DialogResultListener?
        baseDrawerActivity?.addConsumer(this)
    }

    override fun onDetach() {
        baseDrawerActivity?.removeConsumer(this)
        super.onDetach()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps this object, with its entities, flags and bitmap, across configuration changes.
        retainInstance = true
        // The parent fragment takes priority over the activity. Whichever is used must implement
        // DialogResultListener, or the cast throws.
        resultListener = (parentFragment ?: activity) as BaseDialogFragment.DialogResultListener?
        requestCode = requireArguments().getInt("requestCode")
        syncType = requireArguments().getString("syncType")
        dismissOnResume = false
        drawProgress()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Back presses and outside touches cannot close the dialog; only dismissIfAllowed and
        // onResume do.
        isCancelable = false
        return super.onCreateDialog(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        val view = inflater.inflate(ResourceIds.LayoutIds.sync_progress_dialog, container, false)

        // id always holds the ID of the view being looked up, so when a lookup returns null, the
        // exception below names that exact view.
        var id = ResourceIds.ViewIds.container
        val containerLayout = view.findViewById<LinearLayout>(id)
        if (containerLayout != null) {
            // The root must be a RelativeLayout or this cast throws. It fills two slots of the
            // binding.
            val rootLayout = view as RelativeLayout
            id = ResourceIds.ViewIds.progressBar
            val progressImage = view.findViewById<EmisImageView>(id)
            if (progressImage != null) {
                id = ResourceIds.ViewIds.progressText
                val progressText = view.findViewById<EmisTextView>(id)
                if (progressText != null) {
                    id = ResourceIds.ViewIds.msgTextTv
                    val msgText = view.findViewById<EmisTextView>(id)
                    if (msgText != null) {
                        syncProgressDialogBinding = SyncProgressDialogBinding(
                            rootLayout,
                            containerLayout,
                            rootLayout,
                            progressImage,
                            progressText,
                            msgText
                        )
                        return syncProgressDialogBinding.root
                    }
                }
            }
        }
        val resourceName = view.resources.getResourceName(id)
        throw NullPointerException("Missing required view with ID: $resourceName")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Draws again with the counts as they stand when the view is created, which matters when a
        // retained instance gets a new view.
        refreshProgress()
        activity?.let {
            val dialogWidth = AppUtils.getDialogWidth(it)
            val windowHeight = AppUtils.getDialogHeight(it)
            AppUtils.setWindowWidth(view, dialog?.window, ViewGroup.LayoutParams.WRAP_CONTENT, dialogWidth)
            AppUtils.setWindowHeight(view, dialog?.window, windowHeight)
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        progressBitmap?.let {
            it.recycle()
            progressBitmap = null
            progressCanvas = null
        }
        // Clears both the instance state and the static counters, so the next sync starts at zero
        // even though the companion outlives this fragment.
        hasFailure = false
        entities.clear()
        currentEntity = null
        totalCount = 0
        completedCount = 0
    }

    private fun refreshProgress() {
            try {
                // Once a non-retryable completion is seen, hasFailure stays true until onDismiss,
                // and the label turns red. It is checked here, against the response that asked
                // for this refresh, since a later one may replace currentEntity before the UI
                // thread draws.
                if (currentEntity?.status == SyncStatus.COMPLETED && currentEntity?.retryable == false) {
                    hasFailure = true
                }
                // Drawing and the view update are both posted to the UI thread.
                activity?.runOnUiThread {
                    drawProgress()
                    updateProgressView()
                }
            } catch (e: Exception) {
                AnalyticsHelper.logException(e)
            }

    }

    /** Draws the progress ring and the "completed/total" label into the progress bitmap. */
    private fun drawProgress() {
        try {
            // A new 300x300 bitmap on each call. The track circle is centred at 150,150 with
            // radius 100, and the arc's oval from 50 to 250 traces the same circle.
            progressBitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)
            progressBitmap?.let { bitmap ->
                progressCanvas = Canvas(bitmap)
                val paint = Paint()
                context?.let {
                    paint.color = ContextCompat.getColor(it, ResourceIds.ColorIds.progress_track)
                }
                paint.strokeWidth = 15F
                paint.isAntiAlias = true
                paint.style = Paint.Style.STROKE
                paint.strokeCap = Paint.Cap.ROUND
                progressCanvas?.drawCircle(150F, 150F, 100F, paint)
                context?.let {
                    paint.color = ContextCompat.getColor(it, ResourceIds.ColorIds.progress_fill)
                }
                paint.strokeWidth = 15F
                val oval = RectF()
                oval.set(50F, 50F, 250F, 250F)
                // The sweep starts at 270 degrees (the top) and uses integer math: 1 of 3 gives
                // 120 degrees, and 2 of 7 gives 102. If totalCount is 0, the division throws, the
                // catch logs it, and the bitmap keeps only the track circle.
                progressCanvas?.drawArc(oval, 270F, (completedCount * 360 / totalCount).toFloat(), false, paint)

                paint.apply {
                    textAlign = Paint.Align.CENTER
                    style = Paint.Style.FILL
                    textSize = 165F / 3
                }

                context?.let {
                    paint.color = ContextCompat.getColor(it, if (hasFailure) {
                        android.R.color.holo_red_light
                    } else {
                        ResourceIds.ColorIds.progress_fill
                    })
                }
                // The baseline is lowered by a third of the text size (55 / 3 ≈ 18.3 px), so the
                // label sits near the centre of the ring.
                progressCanvas?.drawText("$completedCount/$totalCount", 150F, 150F + (paint.textSize / 3), paint)
            }
        }
        catch (e: Exception){
            AnalyticsHelper.logException(e)
        }
    }

    private fun updateProgressView() {
        TransitionManager.beginDelayedTransition(syncProgressDialogBinding.container)
        syncProgressDialogBinding.progressImage?.setImageBitmap(progressBitmap)
        if (Build.VERSION.SDK_INT >= 23) {
            TransitionManager.endTransitions(syncProgressDialogBinding.container)
        }
        // getString needs the fragment to be attached. The failure label appears only once the
        // count has reached the total and a failure was seen. Otherwise the label shows the latest
        // response's code, or the in-progress text before any response arrives.
        if (isAdded) {
            syncProgressDialogBinding.progressText?.text =
                if (completedCount == totalCount && hasFailure) {
                    getString(ResourceIds.CommonStrings.sync_failed)
                } else if (currentEntity != null) {
                    currentEntity?.code
                } else {
                    getString(ResourceIds.CommonStrings.sync_in_progress)
                }
        }
    }

    // Counts completed handlers of this sync and finishes once all are done or one fails.
    override fun <T> accept(syncEntity: T) {
        // Responses for other request ids still replace currentEntity but change no counts. START
        // responses only trigger a redraw.
        if (syncEntity is CommandResponse) {
            currentEntity = syncEntity
            if (totalSyncHandlers?.contains(syncEntity.requestId) == true) {
                entities.add(syncEntity)
                if (syncEntity.status == SyncStatus.COMPLETED) {
                    completedCount++
                    refreshProgress()
                    // With totalCount 3, a third COMPLETED response that is non-retryable goes
                    // straight to finishWithResult. A retryable third response, or a count pushed
                    // past 3 by warnings, goes through onSyncFinishedUi instead.
                    if (completedCount >= totalCount) {
                        if (completedCount != totalCount || syncEntity.retryable) {
                            if (isAdded) {
                                activity?.let { it.runOnUiThread {
                                    onSyncFinishedUi()
                                } }
                            }
                        }
                        else{
                            finishWithResult()
                            return
                        }
                    }
                    else if (!syncEntity.retryable) {
                            // A non-retryable completion before the total is reached marks the
                            // sync as pending a result. For the handlers in handlerNames, that
                            // result is returned immediately.
                            syncPending = true
                        if(handlerNames.contains(syncEntity.requestId)) {
                            finishWithResult()
                            return
                        }
                        currentEntity?.warnings?.let{
                            // For other handlers, each warning counts as one more completed step.
                            // For example, a count of 2 with two warnings becomes 4. No redraw
                            // happens until the next refreshProgress.
                            completedCount += it.size
                        }
                    }
                }
                else if (syncEntity.status == SyncStatus.START) {
                    refreshProgress()
                }
            }
        }
    }

    private fun finishWithResult() {
        // Responses arrive on the loader's thread; the result and the dismissal go to the UI thread.
        activity?.runOnUiThread { resultListener?.let {
            // This result uses the key "1" and finishWithSuccess uses "0". Both send RESULT_OK
            // with the same requestCode, so the host tells them apart by key.
            val intent = Intent().apply {
                putExtra("1", true)
                putExtra("syncType", syncType)
                putExtra("CommandEntityList", entities as Serializable)
            }
            it.onResult(requestCode, Activity.RESULT_OK, intent)
            syncPending = false
            dismissIfAllowed()
        } }
    }

    private fun onSyncFinishedUi() {
        refreshProgress()
        // Waits 500 ms after the final redraw before switching to the completed state.
        syncProgressDialogBinding.progressImage?.postDelayed({
            showCompletedState()
        }, 500L)
    }

    private fun showCompletedState() {
        if(!syncPending) {
            if (isAdded) {
                // Resizes the image to 220x220 with a weight of 17 and 40 px top and bottom
                // margins. It then clears the ring bitmap and shows the completed drawable, with a
                // transition.
                val params = LinearLayout.LayoutParams(
                    220,
                    220,
                    17f
                ).apply { setMargins(0, 40, 0, 40) }
                syncProgressDialogBinding.progressImage?.layoutParams = params
                syncProgressDialogBinding.progressImage?.setImageResource(0)
                syncProgressDialogBinding.progressText?.setTextColor(resources.getColor(ResourceIds.ColorIds.sync_complete_text))
                syncProgressDialogBinding.progressText?.text = getString(ResourceIds.CommonStrings.sync_complete)
                TransitionManager.beginDelayedTransition(syncProgressDialogBinding.container)

                context?.let {
                    syncProgressDialogBinding.progressImage?.setImageDrawable(ContextCompat.getDrawable(it, ResourceIds.Drawable2.ic_sync_complete))
                }
                // The success result is sent one second after the completed state appears.
                syncProgressDialogBinding.progressImage?.postDelayed({
                    finishWithSuccess()
                }, 1000L)
            }
        }
        else{
            finishWithResult()
        }
    }

    private fun finishWithSuccess() {
        // Runs on the UI thread because it is posted from the image view. With no listener,
        // nothing is sent and the dialog stays open.
        resultListener?.let {
            val intent = Intent().apply {
                putExtra("0", true)
            }
            it.onResult(requestCode, Activity.RESULT_OK, intent)
            dismissIfAllowed()
        }
    }

    private fun dismissIfAllowed() {
        // The flag is set first, so if canTransact is not true, the dialog is dismissed on the
        // next onResume instead.
        dismissOnResume = true
        if(baseDrawerActivity?.canTransact == true) {
            dismiss()
        }
    }

    override fun onResume() {
        super.onResume()
        // Clears the flag before dismissing, so a deferred dismissal happens only once.
        if (dismissOnResume) {
            dismissOnResume = false
            dismiss()
        }
    }
}
