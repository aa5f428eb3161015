/*
 * Generic RecyclerView adapter that shows each item's display text in an inflated text row and
 * reports taps through an optional result callback. Holders built in onCreateViewHolder are filled
 * in onBindViewHolder and, on click, map their current adapter position back to the item.
 */
package com.beltalia.emismobile.authenticationmanager.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.beltalia.emismobile.authenticationmanager.R
import com.beltalia.emismobile.authenticationmanager.login.ResultCallback
import com.beltalia.emismobile.entities.IDisplayText

class DisplayTextAdapter<T : IDisplayText>(cdbs: List<T>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var listener: ResultCallback<T>? = null
    private val items: List<T> = cdbs

    inner class TextViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener{
        val textView: TextView = view.findViewById(R.id.simple_textview)!!

        init {
            view.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            // A holder whose item was removed or not yet laid out has no position, so its click is
            // dropped, as it is when no listener is set.
            val position = adapterPosition
            if (position == RecyclerView.NO_POSITION) return
            if (listener != null) {
                listener?.onResult(items[position])
            }
        }

    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewHolder = holder as DisplayTextAdapter<T>.TextViewHolder
        viewHolder.textView.text = items[position]?.displayText
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val v = inflater.inflate(R.layout.simple_txtview,parent, false)
        return TextViewHolder(v)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(position: Int): Int {
        // Each position gets its own view type, so a recycled holder is only reused for the same
        // position.
        return position
    }
}
