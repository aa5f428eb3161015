package com.beltalia.emismobile.templates.adapter

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.beltalia.emismobile.entities.templates.CodeHistoryValue
import com.beltalia.emismobile.entities.templates.ComponentDefinition
import com.beltalia.emismobile.entities.templates.ComponentEvent
import com.beltalia.emismobile.templates.problem.CodeHistoryListener
import com.beltalia.emismobile.templates.problem.TemplateViewHolder
import com.beltalia.emismobile.templates.problem.TemplateViewHolderFactory
import java.util.ArrayList
import java.util.HashMap
import java.util.TreeMap

class PageComponentAdapter(
    events: TreeMap<Int, ComponentEvent?>?,
    private val pageComponentDefinitions: ArrayList<ComponentDefinition>,
    private val pageItemViewTypes: ArrayList<Int>,
    private val codeHistory: HashMap<String, ArrayList<CodeHistoryValue>>?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Holders currently bound, keyed by adapter position; collectEvents and refreshPosition act
     * only on these.
     */
    private val boundHolders = HashMap<Int, TemplateViewHolder>()

    //If a holder is not currently bound but its model has to be refreshed, we store the flag until it is
    private var needsRefresh: Boolean = false

    //Positions whose refresh is waiting for their next bind
    private val pendingRefreshes = HashSet<Int>()

    private var events = events ?: TreeMap<Int, ComponentEvent?>()

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val vh = holder as TemplateViewHolder
        vh.setDefinition(this.pageComponentDefinitions[position])
        vh.bind()

        //Add any events we have
        val evt = events?.get(position)
        // A saved event restores the holder's earlier state; without one the holder is treated as
        // freshly activated.
        if (this.events != null && evt != null) {
            vh.handleEvent(evt)
        } else {
            vh.onActivated()
        }

        if (vh is CodeHistoryListener) {
            vh.setCodeHistory(codeHistory)
        }

        //If we are refreshing
        if (needsRefresh && pendingRefreshes.remove(position)) {
            // Only a holder bound at a position with a pending refresh consumes it.
            vh.onDeactivated()
            needsRefresh = pendingRefreshes.isNotEmpty()
        }

        //Remove the event now it's been handled
        this.events?.put(position, null)

        // The saved event for this position was cleared just above, so from here the bound
        // holder's own state is the only copy.
        this.boundHolders[position] = vh
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return TemplateViewHolderFactory.createViewHolder(parent, viewType)
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        val vh = holder as TemplateViewHolder
        // A removed holder reports a negative position, and then nothing is saved for it.
        val pos = vh.bindingAdapterPosition

        if (pos >= 0) {
            // The holder's state is stored as an event so a later bind at this position can replay
            // it.
            this.events?.put(pos, vh.buildEvent(true))
            this.boundHolders.remove(pos)
        }
    }

    override fun getItemViewType(position: Int): Int {
        return pageItemViewTypes[position]
    }

    override fun getItemCount(): Int {
        return this.pageItemViewTypes.size
    }

    /**
     * Bound holders give their live state, and recycled positions keep the events saved on
     * recycling. The internal map itself is returned, not a copy.
     */
    fun collectEvents(): TreeMap<Int, ComponentEvent?>? {
        this.boundHolders.values.forEach() {
            val pos = it.bindingAdapterPosition

            if (pos >= 0){
                events?.put(pos, it.buildEvent(false))
            }
        }

        return this.events
    }

    fun refreshPosition(position: Int) {
        // A bound holder is refreshed at once and any pending refresh for it is dropped; otherwise
        // the refresh waits for the next bind of that position.
        if (this.boundHolders.containsKey(position)) {
            //We are bound so can just refresh the model now
            this.boundHolders[position]?.onDeactivated()
            this.pendingRefreshes.remove(position)
            this.needsRefresh = this.pendingRefreshes.isNotEmpty()
        } else {
            //We are not currently bound so set flag to ensure we refresh when bound
            this.pendingRefreshes.add(position)
            this.needsRefresh = true
        }
    }

    object ComponentTypeMapper {
        /**
         * Pick lists get separate view types for single- and multi-select. An unrecognised
         * component type gives -1.
         */
        fun viewTypeFor(componentDefinition: ComponentDefinition): Int {
            return when (componentDefinition.componentType) {
                "Hyperlink" -> 11
                "FreeText" -> 1
                "SingleCode" -> 3
                "SingleText" -> 2
                "TextPickList" -> if (!componentDefinition.multiSelect) 7 else 8
                "Section" -> 0
                "Information" -> 12
                "BloodPressure" -> 6
                "YesNoPrompt" -> 5
                "Annotation" -> 13
                "CodePickList" -> if (!componentDefinition.multiSelect) 9 else 10
                "DiaryEntry" -> 4
                else -> -1
            }
        }
    }
}
