/*
 * Shows a scrolling list of checkbox rows and tracks how the user changes them against a starting
 * set. Rows take their text from codes when a code list was given, otherwise from labels.
 * lockedPositions holds the rows that start checked. pendingPositions collects rows the user newly
 * checks outside that set, and uncheckedPositions collects locked rows the user clears; callers
 * can read both. Each row's holder listens to its own checkbox and edits those two lists by
 * adapter position, and binding rebuilds the box state from them.
 */
package com.beltalia.emismobile.templates.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.recyclerview.widget.RecyclerView
import com.beltalia.emismobile.entities.templates.Code
import com.beltalia.emismobile.templates.ComponentOrderListener
import com.beltalia.emismobile.templates.ResourceIds

/**
 * Any of the three position lists may be null and then falls back to an empty list; when a pending
 * or unchecked list is passed, that same instance is kept, so the caller sees every edit made to
 * it.
 */
class CheckableListAdapter(private val labels: List<String>?, private val codes: List<Code>?, lockedPositions: List<Int>?, pendingPositions: ArrayList<Int>?, uncheckedPositions: ArrayList<Int>?, var listener: ComponentOrderListener?): RecyclerView.Adapter<RecyclerView.ViewHolder>()
{

    private var lockedPositions: List<Int> = lockedPositions?: arrayListOf()
    var pendingPositions: ArrayList<Int> = pendingPositions?: arrayListOf()
    var uncheckedPositions: ArrayList<Int> = uncheckedPositions?: arrayListOf()

    /**
     * Fixed at construction: a non-null codes list decides both the row count and the row text,
     * and labels is then ignored entirely.
     */
    private val usesCodes = codes != null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(ResourceIds.Layout2.checkboxRow, parent, false)
        return CheckViewHolder(view)
    }

    override fun getItemCount(): Int {
        return if (usesCodes)
            this.codes?.size?:0
        else
            this.labels?.size?:0
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        (holder as CheckViewHolder).checkBox.isChecked = when {

            // Order matters: an unchecked entry wins over pending, which wins over locked.
            // Example: position 3, locked and also in uncheckedPositions, is shown cleared.
            this.uncheckedPositions.contains(position) -> false

            this.pendingPositions.contains(position) -> true

            this.lockedPositions.contains(position) -> true

            else -> false
        }


        holder.checkBox.text = if (usesCodes)
            this.codes!![position].term
        else
            this.labels?.get(position)
    }

    inner class CheckViewHolder(view: View): RecyclerView.ViewHolder(view), CompoundButton.OnCheckedChangeListener
    {

        val checkBox = view.findViewById(ResourceIds.ViewIds.checkBox) as AppCompatCheckBox

        init
        {
            checkBox.setOnCheckedChangeListener(this)
        }


        // Binding sets isChecked, which also calls this whenever the state flips; with lists in
        // the shape this method leaves them, those calls change nothing.
        override fun onCheckedChanged(compoundButton: CompoundButton, isChecked: Boolean)
        {

            val position = adapterPosition

            if (isChecked)
            {
               // remove here takes the Int as an element value, not an index, so it deletes the
               // position number itself.
               if(this@CheckableListAdapter.uncheckedPositions.contains(position))
                   this@CheckableListAdapter.uncheckedPositions.remove(position)
                // Locked rows count as checked from the start, so re-checking one only undoes its
                // unchecked entry and adds nothing to pending.
                if (!this@CheckableListAdapter.pendingPositions.contains(position) && !lockedPositions.contains(position))
                    this@CheckableListAdapter.pendingPositions.add(position)
            }
            else
            {
                if(this@CheckableListAdapter.pendingPositions.contains(position))
                    this@CheckableListAdapter.pendingPositions.remove(position)
                // Only locked rows are recorded as unchecked; clearing a merely pending row just
                // drops it from pending, which returns it to its starting state.
                if (!this@CheckableListAdapter.uncheckedPositions.contains(position) && lockedPositions.contains(position))
                    this@CheckableListAdapter.uncheckedPositions.add(position)
            }
        }
    }


}
