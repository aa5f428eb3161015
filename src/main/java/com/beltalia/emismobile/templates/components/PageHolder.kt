package com.beltalia.emismobile.templates.components

import android.app.Activity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.beltalia.emismobile.entities.templates.CodeHistoryValue
import com.beltalia.emismobile.entities.templates.ComponentDefinition
import com.beltalia.emismobile.entities.templates.ComponentEvent
import com.beltalia.emismobile.templates.adapter.PageComponentAdapter
import com.beltalia.emismobile.templates.customview.EmisRecyclerView
import java.util.TreeMap

/**
 * One template page: a list with a row per component of the page, whose adapter keeps the page's
 * events while the page is built.
 */
class PageHolder(
    activity: Activity,
    events: TreeMap<Int, ComponentEvent?>?,
    components: ArrayList<ComponentDefinition>?,
    viewTypes: ArrayList<Int>?,
    codeHistories: HashMap<String, ArrayList<CodeHistoryValue>>?
) {
    private val adapter = PageComponentAdapter(
        events,
        components ?: ArrayList(),
        viewTypes ?: ArrayList(),
        codeHistories
    )

    val recyclerView: RecyclerView = EmisRecyclerView(activity, null).apply {
        layoutManager = LinearLayoutManager(activity)
        adapter = this@PageHolder.adapter
    }

    val pageView: RecyclerView get() = recyclerView

    /** The events of every row, bound rows giving their current state. */
    fun saveEvents(): TreeMap<Int, ComponentEvent?>? = adapter.collectEvents()

    /** validateTemplate's failing row on the page shown: brought into view with its validation state, as on another page. */
    fun scrollToPosition(position: Int) = focusComponent(position)

    /** Brings the row into view and shows its validation state. */
    fun focusComponent(position: Int) {
        (recyclerView.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(position, 0)
        adapter.refreshPosition(position)
    }
}
