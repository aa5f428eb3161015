/*
 * Builds a selectable list of care episodes grouped under date headers and reports the picked
 * episode to a callback. The constructor flattens the wrappers into a mixed list of header and
 * episode entries, and each entry's count field doubles as its view type. A row is checked when
 * its episode's sortOrder equals selectedId or when it is the last clicked position. A click
 * updates both values and redraws the list.
 */
package com.beltalia.emismobile.carerecord.appointment.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.beltalia.emismobile.carerecord.R
import com.beltalia.emismobile.carerecord.common.callbacks.Consumer
import com.beltalia.emismobile.carerecord.consultation.util.listutil.CareEpisodeContentEvent
import com.beltalia.emismobile.carerecord.consultation.util.listutil.CareEpisodeHeaderEvent
import com.beltalia.emismobile.entities.CareEpisodeWrapper
import com.beltalia.emismobile.framework.util.ValueSource

internal class EpisodeAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>{
    /**
     * Header entries have count 0. Any entry with another count is cast to CareEpisodeContentEvent
     * by the constructor and by binding.
     */
    private var items: MutableList<ValueSource> = arrayListOf()
    /**
     * Stays -1 until a row is clicked, so before that no row is checked by its position.
     */
    var selectedPosition = -1
    private var listener: Consumer<CareEpisodeWrapper>
    var selectedId: Int = 0

    constructor(onItemSelectedListener: Consumer<CareEpisodeWrapper>, careEpisodeWrappers: List<CareEpisodeWrapper>, selectedId: Int) : super(){
        this.listener = onItemSelectedListener
        this.selectedId = selectedId

        careEpisodeWrappers.forEach {
            // A header is added for the first wrapper and whenever a wrapper's position differs
            // from the last entry's position, so wrappers must arrive grouped by position.
            // Example: positions 1, 1, 2 give header 1, row, row, header 2, row.
            if(items.isNotEmpty()){
               //Check header
               val lastItem = items.last()

               var lastItemPosition: Int? = null
               // Reading the position from either kind of entry means a header that has no rows
               // yet still prevents a duplicate header.
               if(lastItem.count == 0){
                   lastItemPosition = (lastItem as CareEpisodeHeaderEvent).position
               }
               else{
                   lastItemPosition = (lastItem as CareEpisodeContentEvent).episode?.position
               }
               if(lastItemPosition != null && lastItemPosition != it.position){
                   addHeader(it)
               }
            }
            else{
                addHeader(it)
            }

            // A wrapper without an episode adds at most a header and no selectable row.
            if(it.episode != null) {
                var lastEpisodeItem = CareEpisodeContentEvent()
                lastEpisodeItem.episode = it
                items.add(lastEpisodeItem)
            }
        }
    }

    /**
     * The list position of the row whose sortOrder equals selectedId, 0 when there is none.
     */
    val position: Int
        get() = items.indexOfFirst { it is CareEpisodeContentEvent && it.episode?.episode?.sortOrder == selectedId }.coerceAtLeast(0)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)

        // view types: 0 = date header, 1 = care episode row
        return when (viewType) {
            0 -> HeaderViewHolder(inflater.inflate(
                R.layout.item_care_episode_header, parent, false))
            1 -> CareEpisodeViewHolder(inflater.inflate(
                R.layout.item_care_episode, parent, false))
            else -> null!!
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
       when(holder.itemViewType){
           0 -> {
               (holder as HeaderViewHolder).headerText.text = (items.get(position) as CareEpisodeHeaderEvent).key
           }

           1 -> {
               (holder as CareEpisodeViewHolder).titleText.text = (items.get(position) as CareEpisodeContentEvent).episode?.getSummary()
               // The two conditions are ORed. After a click, the previously clicked row stays
               // checked only if its sortOrder equals the new selectedId.
               holder.radioButton.isChecked = ((((items.get(position) as CareEpisodeContentEvent).episode?.episode?.sortOrder == selectedId) or (selectedPosition == position)))
           }
       }
    }

    override fun getItemViewType(position: Int): Int {
        // Returns the entry's count, which is 0 or 1 for every entry the constructor adds,
        // matching the cases in onCreateViewHolder.
        return items.get(position).count
    }

    override fun getItemCount(): Int {
       return items.size
    }

    private fun addHeader(wrapper: CareEpisodeWrapper){
        var headerItem = CareEpisodeHeaderEvent()
        headerItem.key = wrapper.dateLabel
        headerItem.position = wrapper.position
        items.add(headerItem)
    }

    inner class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view){
        private var rootView: View
        val headerText: TextView

        init {
            this.rootView = itemView
            headerText = itemView.findViewById<View>(R.id.care_episode_header_text) as TextView
        }
    }

    private inner class CareEpisodeViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener{
        private var rootView: View
        val radioButton: RadioButton
        val titleText: TextView

        init {
            this.rootView = itemView
            radioButton = itemView.findViewById<View>(R.id.care_episode_radio_button) as RadioButton
            titleText = itemView.findViewById<View>(R.id.care_episode_title) as TextView

            // The radio button and the whole row share one handler, so tapping either one selects
            // the episode.
            radioButton.setOnClickListener(this)
            itemView.setOnClickListener(this)
        }

        override fun onClick(view: View?) {
            val clickedPosition = adapterPosition
            // adapterPosition is negative while the holder is not bound, so the last
            // selection is used instead.
            val episodeAdapterPosition = if (clickedPosition >= 0) clickedPosition else selectedPosition
            val episodeItem = items.get(episodeAdapterPosition) as CareEpisodeContentEvent

            // The listener runs before selectedPosition and selectedId change, so if it reads them
            // it sees the previous selection.
            listener.accept(episodeItem.episode)

            selectedPosition = episodeAdapterPosition

            // Keeps the old selectedId when the clicked entry has no sortOrder.
            selectedId = episodeItem.episode?.episode?.sortOrder ?: selectedId

            // Every row is redrawn because the previously checked row may be anywhere in the list.
            notifyDataSetChanged()
        }
    }
}
