/*
 * Lists coded and uncoded template items as checkbox rows and keeps selectedItems in step with
 * which boxes are ticked. Membership uses the items' equality. When a list is passed in, that same
 * list is the one edited, so the caller can read the selection from it.
 */
package com.beltalia.emismobile.templates.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.recyclerview.widget.RecyclerView
import com.beltalia.emismobile.entities.templates.Coded
import com.beltalia.emismobile.entities.templates.Uncoded
import com.beltalia.emismobile.templates.ResourceIds
import com.beltalia.emismobile.templates.problem.TemplateViewHolder

class CodedItemAdapter(private val codeItems: List<Any>, selectedItems: ArrayList<Any>?, private val templateViewHolder: TemplateViewHolder): RecyclerView.Adapter<RecyclerView.ViewHolder>()
{

    var selectedItems: ArrayList<Any> = selectedItems?: arrayListOf()


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(ResourceIds.Layout2.checkboxRow, parent, false)
        return CheckViewHolder(view)
    }

    override fun getItemCount(): Int {
        return this.codeItems.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        val checkViewHolder = holder as CheckViewHolder

        // Skipped while nothing is selected, so a row then keeps whatever check state its view
        // already had.
        if(this.selectedItems.isNotEmpty())
            checkViewHolder.checkBox.isChecked = selectedItems.contains(codeItems[position])

        val item = codeItems[position]

        // Coded items show their definition's term and keep the old text when there is no
        // definition; items of any other type get no text set here.
        if(item is Coded)
        {
            if(item.codeDefinition != null)
            checkViewHolder.checkBox.text = item.codeDefinition?.term
        }
        else if(item is Uncoded)
        {
            checkViewHolder.checkBox.text = item.term
        }
    }

    inner class CheckViewHolder(view: View): RecyclerView.ViewHolder(view), CompoundButton.OnCheckedChangeListener
    {
        val checkBox: AppCompatCheckBox = view.findViewById(ResourceIds.ViewIds.checkBox)
        init {
            checkBox.setOnCheckedChangeListener(this)
        }

        // Fires on user taps and also on the isChecked set during binding; the contains checks
        // keep duplicates out of the list and make repeated calls harmless.
        override fun onCheckedChanged(compoundButton: CompoundButton, isChecked: Boolean)
        {

            // The holder's current position maps the row back to its item in codeItems, which is
            // then added or removed by value.
            val position = bindingAdapterPosition

            if (isChecked) {
                if (!selectedItems.contains(codeItems[position]))
                    selectedItems.add(codeItems[position])
                }

            else
            {
                if(selectedItems.contains(codeItems[position]))
                    selectedItems.remove(codeItems[position])
            }

        }
    }
}
