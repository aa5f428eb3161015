/*
 * Shows a dialog that lists care episodes so the user can choose one when booking an appointment.
 * The episode list and the initially selected id come from the fragment arguments, and a saved
 * instance state overrides that id. The dialog passes itself to EpisodeAdapter as the consumer of
 * the current selection. Tapping the confirm text dismisses the dialog and hands the chosen
 * episode to the parent fragment, which must implement OnEpisodeSelectedListener.
 */
package com.beltalia.emismobile.carerecord.appointment.book

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.beltalia.emismobile.carerecord.CareRecordResources
import com.beltalia.emismobile.carerecord.appointment.adapter.EpisodeAdapter
import com.beltalia.emismobile.carerecord.binding.RecyclerViews
import com.beltalia.emismobile.carerecord.common.callbacks.Consumer
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.entities.CareEpisodeWrapper
import com.beltalia.emismobile.framework.sync.BaseDialogFragment
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.view.EmisRecyclerView
import com.beltalia.emismobile.framework.view.EmisTextView
import com.beltalia.emismobile.resources.DividerItemDecoration

/**
 * Dialog to handle episode selection when booking an appointment
 */

class EpisodeSelectionDialog : BaseDialogFragment(), View.OnClickListener, Consumer<CareEpisodeWrapper> {

    /**
     * Set in onAttach from the parent fragment, and notified only when the confirm text is
     * clicked.
     */
    private var listener: OnEpisodeSelectedListener? = null
    /**
     * Assigned in onCreateView, so onViewCreated depends on onCreateView having returned normally.
     */
    private lateinit var binding: RecyclerViews
    private var adapter: EpisodeAdapter? = null
    private var careRecordActivity: CareRecordActivity? = null

    /**
     * Null or empty shows the empty text instead of the list.
     */
    private var episodeWrappers: List<CareEpisodeWrapper>? = null
    /**
     * Comes from the arguments, and a saved instance state replaces it when the dialog is
     * recreated.
     */
    private var selectedEpisodeId: Int = 0
    /**
     * Stays null until a non-null episode is accepted, so confirming with no selection reports
     * null.
     */
    private var selectedEpisode: CareEpisodeWrapper? = null

    /**
     * Null values are ignored, which keeps the previous selection.
     */
    override fun accept(value: CareEpisodeWrapper?) {
        if (value != null) {
            selectedEpisode = value
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            episodeWrappers = it.getParcelableArrayList(CARE_EPISODE_WRAPPERS)
            selectedEpisodeId = it.getInt(EPISODE_ID)
        }

        // This runs after the arguments are read, so a restored id wins over the original one.
        savedInstanceState?.let {
            selectedEpisodeId = it.getInt(SAVED_INSTANCE_EPISODE_ID)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(CareRecordResources.LayoutIds.episodeSelectionDialog, container, false)
        // Bind the required views, reporting the first one that is missing
        var missingId = CareRecordResources.ViewIds.episodeConfirmText
        val titleText = view.findViewById<EmisTextView>(missingId)
        if (titleText != null) {
            missingId = CareRecordResources.ViewIds.episodeEmptyText
            val subtitleText = view.findViewById<EmisTextView>(missingId)
            if (subtitleText != null) {
                missingId = CareRecordResources.ViewIds.episodeRecyclerView
                val recyclerView = view.findViewById<EmisRecyclerView>(missingId)
                if (recyclerView != null) {
                    // The cast requires the layout's root view to be a LinearLayout.
                    binding = RecyclerViews(view as LinearLayout, titleText, subtitleText, recyclerView)
                    return binding.layout
                }
            }
        }
        // missingId holds the last id that was looked up, which is the first view found missing,
        // and that id goes into the exception message.
        val resourceName = view.resources.getResourceName(missingId)
        throw NullPointerException("Missing required view with ID: $resourceName")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Sizes the dialog window only when the hosting activity is known.
        careRecordActivity?.let {
            val width = AppUtils.getDialogWidth(it)
            val height = AppUtils.getDialogHeight(it)
            AppUtils.setWindowWidth(view, dialog?.window, ViewGroup.LayoutParams.WRAP_CONTENT, width)
            AppUtils.setWindowHeight(view, dialog?.window, height)
        }

        binding.run {
            titleText?.setOnClickListener(this@EpisodeSelectionDialog)

            val episodes = episodeWrappers
            // For example, a list of three episodes hides the empty text, shows the list and
            // scrolls to the adapter's position, whereas null or an empty list only shows the
            // empty text.
            if (episodes?.isNotEmpty() == true) {
                subtitleText?.visibility = View.GONE
                recyclerView?.visibility = View.VISIBLE
                adapter = EpisodeAdapter(this@EpisodeSelectionDialog, episodes, selectedEpisodeId)
                // This relies on onAttach having already set careRecordActivity.
                recyclerView?.addItemDecoration(DividerItemDecoration(careRecordActivity!!, null))
                recyclerView?.adapter = adapter
                adapter?.let {
                    recyclerView?.scrollToPosition(it.position)
                }
            } else {
                subtitleText?.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Saves the adapter's selected id, which onCreate reads back. Nothing is saved when no adapter
     * was built because the list was empty.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        adapter?.let {
            outState.putInt(SAVED_INSTANCE_EPISODE_ID, it.selectedId)
        }
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * A host that is not a CareRecordActivity fails the cast here.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)

        careRecordActivity = context as CareRecordActivity

        // Without a parent fragment that implements the listener, attaching throws.
        if (parentFragment != null && parentFragment is OnEpisodeSelectedListener) {
            listener = this.parentFragment as OnEpisodeSelectedListener
        } else {
            throw RuntimeException("The parent fragment must implement OnChildFragmentInteractionListener")
        }
    }

    override fun onClick(view: View) {
        handleButtonClicks(view.id)
    }

    /**
     * The dialog is dismissed for any clicked view, but only the confirm text notifies the
     * listener.
     */
    private fun handleButtonClicks(id: Int) {
        dismiss()
        if (id == CareRecordResources.ViewIds.episodeConfirmText) listener?.onEpisodeSelected(selectedEpisode)
    }

    /**
     * Dialog click interface.
     */

    interface OnEpisodeSelectedListener {
        fun onEpisodeSelected(episode: CareEpisodeWrapper?)
    }

    companion object {
        /**
         * Argument keys used by onCreate, and the key onSaveInstanceState uses to store the
         * selected id.
         */
        private const val CARE_EPISODE_WRAPPERS = "careEpisodeWrappers"
        private const val EPISODE_ID = "selectedEpisodeId"
        private const val SAVED_INSTANCE_EPISODE_ID = "savedInstanceEpisodeId"
    }
}
