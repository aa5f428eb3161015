/*
 * Displays each string of the given list in a single-text RecyclerView row, one row per element.
 * The list is kept by reference, so changes the caller makes to it appear only after the adapter
 * is notified.
 */
package com.beltalia.emismobile.framework.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.beltalia.emismobile.framework.ResourceIds

class SimpleStringAdapter(patientList: MutableList<String>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var items: MutableList<String> = patientList

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(ResourceIds.LayoutIds.simple_txtview, parent, false)
        return SimpleViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        val viewHolder = holder as SimpleViewHolder
        viewHolder.textView.text = items.get(position)
    }

    inner class SimpleViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The TextView is looked up once, when the holder is created, and reused on every bind.
         */
        val textView : TextView = view.findViewById(ResourceIds.ViewIds.simple_textview)
    }
}
