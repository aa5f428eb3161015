/*
 * Lists radio-button rows for a ComponentPickerDialog. Row text comes from Code terms when codes
 * is non-null, otherwise from the plain labels. selectedIndex is fixed at construction and marks
 * the single checked row. A tap on a different row reports its position through IndexListener, and
 * every tap dismisses the dialog.
 */
package com.beltalia.emismobile.templates.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.recyclerview.widget.RecyclerView
import com.beltalia.emismobile.entities.templates.Code
import com.beltalia.emismobile.templates.IndexListener
import com.beltalia.emismobile.templates.ResourceIds
import com.beltalia.emismobile.templates.dialogs.ComponentPickerDialog

class SingleSelectAdapter(
        private val labels: List<String>?,
        private val codes: List<Code>?,
        private val selectedIndex: Int,
        var listener: IndexListener?,
        private val singleSelectPickerFragment: ComponentPickerDialog) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Computed once: a non-null codes list takes precedence over labels, even when it is empty,
     * which gives zero rows.
     */
    private val hasCodes = codes != null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(ResourceIds.Layout2.itemSingleSelect, parent, false)
        return RadioViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val vh = holder as RadioViewHolder
        // A selectedIndex outside the row range, such as -1, leaves every row unchecked.
        vh.radioButton.isChecked = position == selectedIndex
        val label =  if (hasCodes) this.codes?.get(position)?.term else this.labels?.get(position)
        vh.radioButton.text = label
    }

    override fun getItemCount(): Int {
        return if (hasCodes) codes?.size ?: 0 else labels?.size ?: 0
    }

    inner class RadioViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {

        var radioButton: AppCompatRadioButton = view.findViewById<View>(ResourceIds.ViewIds.radioButton) as AppCompatRadioButton

        init {
            radioButton.setOnClickListener(this)
        }

        override fun onClick(view: View) {
            // Tapping the already selected row sends no callback but still closes the dialog.
            if (selectedIndex != adapterPosition && listener != null) {
                listener?.onIndexSelected(adapterPosition)
            }
            singleSelectPickerFragment.dismiss()
        }
    }

}
