/*
 * Shows qualifier codes in a CodedItemAdapter list and, when its button is pressed, hands the
 * adapter's selected items to the holder before dismissing. The factory writes the definition, the
 * code lists and the row position into the arguments, and onCreate reads them back. onCreateView
 * prefers selections saved by onSaveInstanceState over those from the arguments. The selection
 * survives recreation but the holder does not.
 */
package com.beltalia.emismobile.templates.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import com.beltalia.emismobile.entities.templates.ComponentDefinition
import com.beltalia.emismobile.templates.IndexProvider
import com.beltalia.emismobile.templates.ResourceIds
import com.beltalia.emismobile.templates.adapter.CodedItemAdapter
import com.beltalia.emismobile.templates.customview.EmisRecyclerView
import com.beltalia.emismobile.templates.problem.TemplateViewHolder
import java.io.Serializable

/**
 * Picks qualifier codes for a problem row and writes the chosen codes straight to the
 * TemplateViewHolder it was given.
 */
class QualifierPickerDialogFragment
: BaseDialogFragment(), View.OnClickListener, IndexProvider
{
    companion object QualifierPickerFactory
    {
        fun newInstance(definition: ComponentDefinition?, selectedQualifierCodes: List<Any>?, qualifierCodes: List<Any>?, adapterPosition: Int, holder: TemplateViewHolder?): QualifierPickerDialogFragment
        {
            val args = Bundle()
            args.putParcelable("componentDefinition", definition)
            args.putInt("adapterPosition", adapterPosition)
            // Both casts need a Serializable list implementation, and onCreate later casts the
            // selected codes back to ArrayList, so that list must be an ArrayList.
            if (qualifierCodes != null) args.putSerializable("qualifierCodes", qualifierCodes as Serializable)
            if (selectedQualifierCodes != null) args.putSerializable("selectedQualifierCodes", selectedQualifierCodes as Serializable)
            val fragment = QualifierPickerDialogFragment()
            fragment.arguments = args
            // The holder and its views cannot be saved, so it stays out of the arguments. After
            // recreation it is null.
            fragment.holder = holder
            return fragment
        }
    }

    private var componentDefinition: ComponentDefinition? = null
    private var holder: TemplateViewHolder? = null
    private var qualifierCodes: List<Any>? = null
    private var adapter: CodedItemAdapter? = null
    private var selectedQualifierCodes: ArrayList<Any>? = null
    private var adapterPosition = 0

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        componentDefinition = requireArguments().getParcelable("componentDefinition")
        // These casts are unchecked: element types are not verified when the lists are read back.
        qualifierCodes = requireArguments().getSerializable("qualifierCodes") as List<Any>?
        selectedQualifierCodes = requireArguments().getSerializable("selectedQualifierCodes") as ArrayList<Any>?
        adapterPosition = requireArguments().getInt("adapterPosition")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View
    {
        if (savedInstanceState != null)
        {
            // When no adapter existed at save time the saved value is null, which clears the
            // selection taken from the arguments.
            selectedQualifierCodes = savedInstanceState.getSerializable("selectedQualifierCodes") as ArrayList<Any>?
        }

        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        dialog?.setCanceledOnTouchOutside(true)

        val view: View? = inflater.inflate(ResourceIds.Layout2.pickerDialog, container, false)
        val recyclerView = view!!.findViewById<EmisRecyclerView>(ResourceIds.ViewIds.pickerList)
        val labelView = view.findViewById<TextView>(ResourceIds.ViewIds.pickerTitle)
        labelView.text = componentDefinition?.label
        // Without qualifierCodes, or without the holder (after recreation), no adapter is made,
        // the list stays empty, and the button only dismisses.
        if (qualifierCodes != null && holder != null)
        {
            adapter = CodedItemAdapter(qualifierCodes!!, selectedQualifierCodes, holder!!)
            recyclerView.setAdapter(adapter)
        }
        val button = view.findViewById<TextView>(ResourceIds.ViewIds.pickerButton)
        button.text = getString(ResourceIds.StringIds.pickerButtonText)
        button.setOnClickListener(this)
        return view
    }

    override fun onSaveInstanceState(outState: Bundle)
    {
        super.onSaveInstanceState(outState)
        // Saves the adapter's current selection, or null when no adapter was built.
        outState.putSerializable("selectedQualifierCodes", adapter?.selectedItems)
    }

    override fun onClick(view: View)
    {
        // The selection is written only from the picker button, and only while an adapter and a
        // holder exist; every click dismisses.
        if (view.id == ResourceIds.ViewIds.pickerButton && adapter?.selectedItems != null)
        {
            holder?.setQualifierCodes(adapter!!.selectedItems!!)
        }

        dismiss()
    }

    override fun getIndex(): Int
    {
        // The row position given to the factory, read back in onCreate.
        return adapterPosition
    }
}
