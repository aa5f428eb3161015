/*
 * Builds one page view per template page for a ViewPager from the data held by a
 * TemplateDataFragment, and keeps each page's component events while that page is off-screen. A
 * page's stored events are handed to its PageHolder when the page is created, and the slot is then
 * cleared. When the page is destroyed, the holder's saveEvents() result is written back.
 * saveAllEvents also collects events from pages still on screen, so the whole list can be
 * persisted. Stored events may start from JSON saved in the fragment, and a pending scroll or
 * focus target is applied to the next page that is created or selected.
 */
package com.beltalia.emismobile.templates.adapter

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.beltalia.emismobile.entities.templates.CodeHistoryValue
import com.beltalia.emismobile.entities.templates.ComponentDefinition
import com.beltalia.emismobile.entities.templates.ComponentEvent
import com.beltalia.emismobile.entities.templates.TemplateDetail
import com.beltalia.emismobile.templates.dialogs.TemplateDataFragment
import com.beltalia.emismobile.templates.format.ViewUtils
import com.beltalia.emismobile.templates.components.PageHolder
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import java.util.Collections
import java.util.TreeMap

class TemplatePagerAdapter(private val activity: Activity, templateDataFragment: TemplateDataFragment) : PagerAdapter(), ViewPager.OnPageChangeListener {
    /**
     * Component position to scroll to in the next page that is instantiated; -1 means none. It is
     * reset on first use, so only one page ever receives it.
     */
    var pendingScrollPosition: Int = -1
    /**
     * Component to focus on the next onPageSelected call whose page is live; -1 means none.
     */
    var pendingFocusPosition: Int = -1
    private var templateDetail: TemplateDetail? = templateDataFragment.templateDetail
    private var codeHistories: HashMap<String, ArrayList<CodeHistoryValue>>? = templateDataFragment.historyByCode
    private var componentIdsByPage: ArrayList<ArrayList<Int>>? = templateDataFragment.optionIndexes
    private var componentsByPage: ArrayList<ArrayList<ComponentDefinition>>? = templateDataFragment.componentGroups
    /**
     * Null when the template has no pages list; getCount then reports 0 and both per-page lists
     * start empty.
     */
    private var pageCount: Int? = templateDetail?.templateDefinition?.pages?.size
    /**
     * Live holder for each page index, or null where the pager has not instantiated that page or
     * has destroyed it.
     */
    var pageViews: MutableList<PageHolder?>? = ArrayList(Collections.nCopies(pageCount ?: 0, null))
    // Restored from saved JSON when available, otherwise one empty slot per page
    private var eventsByPage: ArrayList<TreeMap<Int, ComponentEvent?>?>? =

            if (templateDataFragment.savedEventsJson.isNullOrEmpty())
                /**
                 * A list read from JSON takes its length from the JSON, not from pageCount, which
                 * is why the accesses below check the index against its size.
                 */
                ArrayList(Collections.nCopies(pageCount ?: 0, null))
            else GsonBuilder().create().fromJson(templateDataFragment.savedEventsJson, object : TypeToken<ArrayList<TreeMap<Int, ComponentEvent?>?>>() {}.type)

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // getOrNull tolerates a short event list, but the component lists use get and must have an
        // entry for every position.
        val pageHolder = PageHolder(activity, eventsByPage?.getOrNull(position), componentsByPage?.get(position), componentIdsByPage?.get(position), codeHistories)

        pendingScrollPosition?.let {
            if (it != -1) {
                // The scroll is posted 100 ms later instead of run now, because at this point the
                // holder's view has not yet been added to the container.
                pageHolder.pageView.postDelayed({
                    scrollPageToPosition(pageHolder, it)
                }, 100)
                // Cleared at once, before the delayed scroll runs, so no other page picks up the
                // same target.
                pendingScrollPosition = -1
            }
        }


        pageViews?.set(position, pageHolder)
        // Once the events are handed to the holder, the slot is cleared. While the page is live,
        // its holder owns the events, and destroyItem or saveAllEvents writes them back.
        eventsByPage?.let { if (position < it.size) it[position] = null }

        val pageView = pageHolder.pageView
        // Detach the view from a previous parent before adding it to the pager
        if (pageView.parent != null) {
            (pageView.parent as ViewGroup).removeView(pageView)
        }
        container.addView(pageView)
        // The holder is the page key; isViewFromObject matches it by its pageView.
        return pageHolder
    }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        val pageHolder = item as PageHolder
        container.removeView(pageHolder.pageView)
        pageViews?.set(position, null)
        eventsByPage?.let {
            if (position < it.size) {
                // Keeps the page's current events so a later instantiateItem at this position
                // rebuilds the page with them.
                it[position] = pageHolder.saveEvents()
            }
        }
    }

    override fun getCount(): Int {
        return pageCount ?: 0
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view === (obj as PageHolder).pageView
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return templateDetail?.templateDefinition?.pages?.get(position)?.title
    }

    override fun onPageSelected(position: Int) {
        // Does nothing when the selected page has not been instantiated yet, and the pending focus
        // then stays set for a later selection.
        pageViews?.get(position)?.let { page ->
            page.pageView.let { pageView ->
                ViewUtils.hideKeyboard(pageView, activity)
                pageView.requestFocus()
                if (pendingFocusPosition != -1) {
                    page.focusComponent(pendingFocusPosition)
                    pendingFocusPosition = -1
                }

            }
        }
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
    override fun onPageScrollStateChanged(state: Int) {}
    /**
     * Live pages are asked for fresh events, while destroyed pages keep what destroyItem stored.
     * For example, with three pages where page 0 is destroyed and pages 1 and 2 are live, entry 0
     * comes from destroyItem and entries 1 and 2 are saved now. The adapter's own list is
     * returned.
     */
    fun saveAllEvents(): ArrayList<TreeMap<Int, ComponentEvent?>?>? {
        pageCount?.let { pageCount ->
            (0 until pageCount).forEach { position ->
                pageViews?.get(position)?.let { page ->
                    if (eventsByPage != null && position < eventsByPage!!.size) {
                        eventsByPage!![position] = page.saveEvents()
                    }

                }
            }
        }
        return eventsByPage
    }


    /**
     * Offset 0 puts the component at the top edge of the page's list. Nothing happens when the
     * list has no layout manager.
     */
    private fun scrollPageToPosition(pageHolder: PageHolder, position: Int) {
        (pageHolder.pageView.layoutManager as LinearLayoutManager?)?.scrollToPositionWithOffset(position, 0)
    }

}
