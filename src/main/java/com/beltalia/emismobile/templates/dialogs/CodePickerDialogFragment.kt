/*
 * Shows a checkable list of either text items or codes from a component definition. When its
 * button is pressed, it reports the list adapter's pending and unchecked positions to a
 * ComponentOrderListener, then dismisses. The factory puts the definition, the pre-selected ids
 * and the row position into the arguments, and onCreate reads them back. onCreateView builds the
 * adapter from them plus any pending and unchecked lists saved by onSaveInstanceState. The
 * listener is not saved, so after recreation it is null until setListener is called again.
 */
package com.beltalia.emismobile.templates.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import com.beltalia.emismobile.entities.templates.ComponentDefinition
import com.beltalia.emismobile.entities.templates.ComponentType
import com.beltalia.emismobile.templates.ComponentOrderListener
import com.beltalia.emismobile.templates.IndexProvider
import com.beltalia.emismobile.templates.ResourceIds
import com.beltalia.emismobile.templates.adapter.CheckableListAdapter
import com.beltalia.emismobile.templates.customview.EmisRecyclerView

class CodePickerDialogFragment
: BaseDialogFragment(), View.OnClickListener, IndexProvider
{
    companion object CodePickerFactory
    {
        fun newInstance(definition: ComponentDefinition?, selectedInternalIds: List<Int>?, adapterPosition: Int): CodePickerDialogFragment
        {
            val args = Bundle()
            args.putParcelable("componentDefinition", definition)
            args.putInt("adapterPosition", adapterPosition)
            // putIntegerArrayList needs an ArrayList, so the list is copied; when it is null the
            // key is left out and onCreate reads back null.
            selectedInternalIds?.let { args.putIntegerArrayList("selectedInternalIds", ArrayList(it)) }
            val fragment = CodePickerDialogFragment()
            fragment.arguments = args
            return fragment
        }
    }

    private var componentDefinition: ComponentDefinition? = null
    private var selectedInternalIds: List<Int>? = null
    private var adapterPosition = 0
    private var adapter: CheckableListAdapter? = null
    private var listener: ComponentOrderListener? = null
    private var addedInternalIds: ArrayList<Int>? = null
    private var removedInternalIds: ArrayList<Int>? = null

    public override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        componentDefinition = requireArguments().getParcelable("componentDefinition")
        selectedInternalIds = requireArguments().getIntegerArrayList("selectedInternalIds")
        adapterPosition = requireArguments().getInt("adapterPosition")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View
    {
        // Saved state only exists after recreation; the adapter's pending and unchecked lists
        // written in onSaveInstanceState come back here and are handed to the new adapter.
        if (savedInstanceState != null)
        {
            addedInternalIds = savedInstanceState.getIntegerArrayList("addedInternalIds")
            removedInternalIds = savedInstanceState.getIntegerArrayList("removedInternalIds")
        }

        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        dialog?.setCanceledOnTouchOutside(true)

        val view = inflater.inflate(ResourceIds.Layout2.pickerDialog, container, false)
        val pickerList = view.findViewById<EmisRecyclerView>(ResourceIds.ViewIds.pickerList)
        val heading = view.findViewById<TextView>(ResourceIds.ViewIds.pickerTitle)
        heading.text = componentDefinition?.label
        // ComponentType.valueOf throws IllegalArgumentException for a name with no matching
        // constant; a null componentType skips it and takes the codes branch. Either branch gives
        // a null adapter when its list is null, leaving the list empty.
        adapter = if (componentDefinition?.componentType?.let { ComponentType.valueOf(it) } == ComponentType.TextPickList)
        {
            if (componentDefinition?.textItems != null)
            {
                CheckableListAdapter(componentDefinition!!.textItems!!, null, selectedInternalIds, addedInternalIds, removedInternalIds, listener)
            }
            else null
        }
        else
        {
            if (componentDefinition?.codes != null)
            {
                CheckableListAdapter(null, componentDefinition!!.codes!!, selectedInternalIds, addedInternalIds, removedInternalIds, listener)
            }
            else null
        }
        pickerList.setAdapter(adapter)
        val button = view.findViewById<TextView>(ResourceIds.ViewIds.pickerButton)
        button.text = getString(ResourceIds.StringIds.pickerButtonText)
        button.setOnClickListener(this)
        return view
    }

    override fun onSaveInstanceState(outState: Bundle)
    {
        super.onSaveInstanceState(outState)

        outState.putIntegerArrayList("addedInternalIds", adapter?.pendingPositions)
        outState.putIntegerArrayList("removedInternalIds", adapter?.uncheckedPositions)
    }

    fun setListener(listener: ComponentOrderListener?)
    {
        this.listener = listener
        // The field covers an adapter not yet built, since onCreateView passes it in; the adapter
        // assignment covers one already built.
        adapter?.listener = listener
    }

    override fun onClick(view: View)
    {
        // Nothing is reported when there is no adapter or no pending list, but the dialog is
        // dismissed either way; the adapter's own listener is the one called.
        if (adapter != null && adapter!!.pendingPositions != null)
            adapter!!.listener?.onOrderChanged(adapter!!.pendingPositions!!, adapter!!.uncheckedPositions)

        dismiss()
    }

    override fun getIndex(): Int
    {
        return adapterPosition
    }

    fun getComponentTag(): String?
    {
        return componentDefinition?.description
    }
}
