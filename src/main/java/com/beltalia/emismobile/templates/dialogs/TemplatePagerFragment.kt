package com.beltalia.emismobile.templates.dialogs

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.viewpager.widget.ViewPager
import com.beltalia.emismobile.entities.templates.ComponentDefinition
import com.beltalia.emismobile.entities.templates.ComponentEvent
import com.beltalia.emismobile.templates.IndexProvider
import com.beltalia.emismobile.templates.ResourceIds
import com.beltalia.emismobile.templates.TemplateEventBuilder
import com.beltalia.emismobile.templates.adapter.TemplatePagerAdapter
import com.google.android.material.tabs.TabLayout
import com.google.gson.GsonBuilder
import java.util.TreeMap

/**
 * Fragment that hosts the [ViewPager] and [TabLayout] showing the pages of a template.
 */
open class TemplatePagerFragment : Fragment() {

    /** The hosting activity, used to access the fragment manager. */
    private var hostActivity: FragmentActivity? = null

    /** ViewPager displaying template page content. */
    private var viewPager: ViewPager? = null

    /** TabLayout linked to the pager. */
    private var tabLayout: TabLayout? = null

    /** Adapter supplying the pages to the pager. */
    private var pagerAdapter: TemplatePagerAdapter? = null

    /** Retained non-UI fragment providing cached template data. */
    private var dataFragment: TemplateDataFragment? = null

    /** Per-page values, one for each component of the page. */
    private var optionIndexes: List<List<Int>>? = null

    /** The component definitions for each page. */
    private var componentGroups: ArrayList<ArrayList<ComponentDefinition>>? = null

    /** Page position of the first validation failure. */
    private var focusGroup = 0

    /** Item position within the focus page of the first validation failure. */
    private var focusItem = 0

    /**
     * hostActivity is assigned in onAttach, which runs before onCreate. If no fragment has the
     * tag, optionIndexes and componentGroups stay null and onViewCreated sets no adapter.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (dataFragment == null) {
            dataFragment = hostActivity?.supportFragmentManager
                ?.findFragmentByTag(TEMPLATE_DATA_TAG) as TemplateDataFragment?
        }
        if (dataFragment != null) {
            // These are the retained fragment's own lists, so they are shared by reference, not
            // copied.
            optionIndexes = dataFragment!!.optionIndexes
            componentGroups = dataFragment!!.componentGroups
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(ResourceIds.Layout2.fragmentTemplatePager, container, false)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws ClassCastException when the host is not a FragmentActivity.
        hostActivity = context as FragmentActivity
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        tabLayout =
            view.findViewById(ResourceIds.ViewIds.templateTabs)
        viewPager =
            view.findViewById(ResourceIds.ViewIds.templatePager)
        val dataFragment = dataFragment
        if (dataFragment != null) {
            // Without the retained data the pager keeps no adapter and shows no pages.
            pagerAdapter = hostActivity?.let { TemplatePagerAdapter(it, dataFragment) }
            viewPager?.adapter = pagerAdapter
            pagerAdapter?.let {
                viewPager?.addOnPageChangeListener(
                    it
                )
            }
            tabLayout?.setupWithViewPager(viewPager)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // -1 is saved when a page exists but has no layout manager.
        var firstVisible = -1

        //find dialogs and get the index of the open item
        var picker: Fragment? =
            hostActivity?.supportFragmentManager?.findFragmentByTag("DatePicker")
        if (picker == null) {
            picker = hostActivity?.supportFragmentManager?.findFragmentByTag("ItemPicker")
        }
        if (picker is IndexProvider) {
            firstVisible = picker.getIndex()
        } else {
            val adapter = pagerAdapter
            if (adapter == null) {
                firstVisible = 0
            } else  //retrieve first visible item from the currently active page
            {
                val activePage = viewPager?.currentItem
                val page = if (activePage != null) adapter.pageViews?.get(activePage) else null
                if (page != null) {
                    val horizontalLayoutManager =
                        page.recyclerView.layoutManager as LinearLayoutManager?
                    if (horizontalLayoutManager != null) {
                        firstVisible = horizontalLayoutManager.findFirstVisibleItemPosition()
                    }
                }
            }
        }
        outState.putInt(ARG_STATE_RV_POSITION, firstVisible)

        // Keep the events in the retained data fragment
        dataFragment?.savedEventsJson = serializeEvents(pagerAdapter?.saveAllEvents())
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)

        if (savedInstanceState != null) {
            // The restored value may be -1 or a picker's index, as written in onSaveInstanceState.
            pagerAdapter?.pendingScrollPosition = savedInstanceState.getInt(ARG_STATE_RV_POSITION)
        }
    }

    // ---------------------------------------------------------------------------
    // Public helpers
    // ---------------------------------------------------------------------------

    /**
     * Returns `true` if the template contains at least one component whose type is set and
     * is not `Information`.
     */
    val hasInteractiveComponents: Boolean
        get() {
            // Returns false when componentGroups is null or every component is untyped or
            // Information.
            componentGroups?.forEach { components ->
                components.forEach { component ->
                    if (component
                            ?.componentType != null && component.componentType != "Information"
                    ) {
                        return true
                    }
                }
            }
            return false
        }

    /**
     * Collects the events of all pages and returns them serialized as JSON. Unless
     * [mustGenerateEvents] is `true`, the events are first validated and completed.
     *
     * @param mustGenerateEvents `true` to serialize the events as they are, without
     * validation or completion.
     * @return a [Pair] of (serializedEvents, showMessage).
     * - (`null`, `false`) when a component fails validation; the pager moves to it.
     * - (`""`, `false`) when there is nothing to save.
     * - (`"{…json…}"`, `true`) when pages have events but none of them is populated and
     * not skipped.
     * - (`"{…json…}"`, `false`) otherwise.
     */
    fun validateTemplate(mustGenerateEvents: Boolean): Pair<String?, Boolean> {
        // showMessage can only become true after validation has passed and there is something to
        // save.
        var showMessage = false
        val events = pagerAdapter?.saveAllEvents()
        viewPager?.requestFocus()

        if (!mustGenerateEvents) {
            // Find the first component that fails validation: either its event is not valid,
            // or it has no event and TemplateEventBuilder.shouldShowEvent() rejects it.
            var unansweredMandatoryFound = false
            if (events != null) {
                // Events, componentGroups and optionIndexes must line up by page and by component
                // index. A page in events without a matching group throws
                // IndexOutOfBoundsException.
                for (pageIndex in events.indices) {
                    val pageEvents = events[pageIndex]
                    val pageComponents = componentGroups?.get(pageIndex)
                    val pageOptions = optionIndexes?.get(pageIndex)
                    val componentCount = pageComponents?.size ?: 0
                    if (pageEvents != null) {
                        for (idx in 0 until componentCount) {
                            // A key that is present with a null event passes. Only a missing key
                            // falls through to shouldShowEvent.
                            if (pageEvents.containsKey(idx)) {
                                val event = pageEvents[idx]
                                if (event != null && !event.isValid) {
                                    focusGroup = pageIndex
                                    focusItem = idx
                                    unansweredMandatoryFound = true
                                    break
                                }
                            } else if (!TemplateEventBuilder.shouldShowEvent(
                                    pageOptions?.get(idx),
                                    pageComponents?.get(idx)
                                )
                            ) {
                                focusGroup = pageIndex
                                focusItem = idx
                                unansweredMandatoryFound = true
                                break
                            }
                        }
                    } else {
                        // The page has no event map at all, so every component is checked with
                        // shouldShowEvent.
                        for (idx in 0 until componentCount) {
                            if (!TemplateEventBuilder.shouldShowEvent(
                                    pageOptions?.get(idx),
                                    pageComponents?.get(idx)
                                )
                            ) {
                                focusGroup = pageIndex
                                focusItem = idx
                                unansweredMandatoryFound = true
                                break
                            }
                        }
                    }
                    // Stops at the first failure, in page order and then component order.
                    // focusGroup and focusItem keep their previous values when nothing fails.
                    if (unansweredMandatoryFound) break
                }
            }

            if (unansweredMandatoryFound) {
                val activePage = viewPager?.currentItem
                val adapter = pagerAdapter
                if (adapter != null) {
                    if (activePage == focusGroup) {
                        // Page is already shown — scroll directly to the failing component.
                        val pageViewHolder = adapter.pageViews?.get(focusGroup)
                        if (pageViewHolder != null && focusItem != -1) {
                            pageViewHolder.scrollToPosition(focusItem)
                        }
                    } else {
                        // Store the position so the page scrolls to it once it is shown.
                        adapter.pendingFocusPosition = focusItem
                    }
                }
                // The pending position is stored before the page is switched, so the adapter can
                // use it when the page is shown.
                viewPager?.setCurrentItem(focusGroup)
                return Pair(null, showMessage)
            }

            val groups = componentGroups
            if (groups != null && events != null) {
                // Unsaved events are cleared before missing ones are filled in, so the cleared
                // entries are regenerated below.
                TemplateEventBuilder.clearUnsavedEvents(events, groups)
            }

            if (events != null) {
                // Add an event for every component that has none yet.
                for (pageIndex in events.indices) {
                    val pageEvents = events[pageIndex]
                    val pageComponents = componentGroups?.get(pageIndex)
                    val pageOptions = optionIndexes?.get(pageIndex)
                    val componentCount = pageComponents?.size ?: 0
                    if (pageEvents != null) {
                        for (idx in 0 until componentCount) {
                            // Existing events are kept; only absent indices are filled. A null
                            // result is not stored here, but it is stored in a newly built page
                            // map.
                            if (!pageEvents.containsKey(idx)) {
                                val newEvent = TemplateEventBuilder.createEvent(
                                    pageOptions?.get(idx),
                                    pageComponents?.get(idx)
                                )
                                if (newEvent != null) {
                                    pageEvents[idx] = newEvent
                                }
                            }
                        }
                    } else {
                        val newPageEvents = TreeMap<Int, ComponentEvent?>()
                        for (idx in 0 until componentCount) {
                            val newEvent = TemplateEventBuilder.createEvent(
                                pageOptions?.get(idx),
                                pageComponents?.get(idx)
                            )
                            newPageEvents[idx] = newEvent
                        }
                        events[pageIndex] = newPageEvents
                    }
                }

                // Determine whether there is anything worth saving.
                var hasAnyEventPopulated = false
                // The function returns "" only when no event has text and no event is both changed
                // and non-empty. Either condition alone is enough to go on saving.
                var noChangedEventFound = true
                for (pageEvents in events) {
                    pageEvents?.values?.forEach { componentEvent ->
                        // only count if some text has been entered
                        if (componentEvent?.encounterEvents
                                ?.filter { encounterEvent -> !encounterEvent.text.isNullOrEmpty() }
                                ?.isNotEmpty() == true
                        ) {
                            hasAnyEventPopulated = true
                        }
                        if (componentEvent != null && componentEvent.changed && !componentEvent.encounterEvents.isNullOrEmpty()) {
                            noChangedEventFound = false
                        }
                    }
                }
                if (noChangedEventFound && !hasAnyEventPopulated) {
                    return Pair("", showMessage)
                }
            }

            if (events != null) {
                // Show a message when no page has populated events that are not skipped.
                var noPopulatedPageFound = true
                for (pageEvents in events) {
                    val populatedEvents =
                        pageEvents?.values?.filter {
                            it != null && !it.isRemoved && !it.isCleared && it.encounterEvents?.isNotEmpty() == true
                        }
                    if (populatedEvents != null) {
                        if (populatedEvents.isEmpty()) {
                            showMessage = true
                        } else if (populatedEvents.isNotEmpty()) {
                            noPopulatedPageFound = false
                            break
                        }
                    }
                }
                if (!noPopulatedPageFound) {
                    showMessage = false
                }
            }
        }
        // With mustGenerateEvents set, the events are serialized exactly as the adapter saved
        // them.
        val sortedJson: String = serializeEvents(events)
        return Pair(sortedJson, showMessage)
    }

    // ---------------------------------------------------------------------------
    // Private helpers
    // ---------------------------------------------------------------------------


    /**
     * Serializes [events] to a JSON string using Gson.
     *
     * @param events list of event maps to serialize
     * @return JSON string, or `""` if Gson returns `null`
     */
    private fun serializeEvents(events: ArrayList<TreeMap<Int, ComponentEvent?>?>?): String {
        // Each page is a TreeMap, so components appear in the JSON in ascending index order.
        return GsonBuilder().create().toJson(events) ?: ""
    }

    companion object {
        /** Bundle key used to store the scroll position of the RecyclerView across recreation. */
        private const val ARG_STATE_RV_POSITION = "RV_Position"

        /** Tag used to locate the retained [TemplateDataFragment] in the fragment manager. */
        private const val TEMPLATE_DATA_TAG = "Template_Data"
    }
}
