/*
 * Shows one component definition as a single-choice list inside a sized dialog and reports,
 * through IndexProvider, which list position opened it. newInstance packs the definition, selected
 * id and adapter position into the arguments, which onCreate reads back. onStart then builds the
 * list adapter, titles the dialog and sizes its window, and setListener can run before or after
 * onStart. Any click on the button only dismisses the dialog.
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
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.templates.IndexListener
import com.beltalia.emismobile.templates.IndexProvider
import com.beltalia.emismobile.templates.ResourceIds
import com.beltalia.emismobile.templates.adapter.SingleSelectAdapter
import com.beltalia.emismobile.templates.customview.EmisRecyclerView
import com.beltalia.emismobile.templates.format.ViewUtils

class ComponentPickerDialog : BaseDialogFragment(), View.OnClickListener, IndexProvider {
    private var definition: ComponentDefinition? = null
    private var selectedId = 0
    private var listener: IndexListener? = null
    private var adapterPosition = 0
    private var adapter: SingleSelectAdapter? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        definition = requireArguments().getParcelable(ARG_COMPONENT_DEFINITION)
        selectedId = requireArguments().getInt(ARG_SELECTED_INTERNAL_ID)
        adapterPosition = requireArguments().getInt(ARG_ADAPTER_POSITION)
        if (savedInstanceState != null) {
            // A saved selectedId takes precedence over the argument, so the value kept by
            // onSaveInstanceState wins after recreation.
            selectedId = savedInstanceState.getInt(ARG_SELECTED_INTERNAL_ID)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Android requires requestFeature to be called before the window content is set, which is
        // why it runs here in onCreateView.
        dialog?.let { it.window?.requestFeature(Window.FEATURE_NO_TITLE) }
        dialog?.setCanceledOnTouchOutside(true)
        return inflater.inflate(ResourceIds.Layout2.dialogComponentPicker, container, false)
    }

    override fun onStart() {
        super.onStart()
        val view = view
        val recyclerView =
            view?.findViewById<EmisRecyclerView>(ResourceIds.ViewIds.pickerList)
        val tvTitle =
            view?.findViewById<View>(ResourceIds.ViewIds.pickerTitle) as TextView
        definition?.let {
            tvTitle.text = it.label
            // valueOf throws if the stored type string matches no ComponentType constant. A null
            // type makes the comparison false and falls through to the codes branch.
            adapter =
                if (it.componentType
                        ?.let { type -> ComponentType.valueOf(type) } == ComponentType.TextPickList
                ) {
                    // Text pick lists take only textItems; every other type takes only codes, with
                    // the other list passed as null.
                    SingleSelectAdapter(
                        it.textItems,
                        null,
                        selectedId,
                        listener,
                        this
                    )
                } else {
                    SingleSelectAdapter(
                        null,
                        it.codes,
                        selectedId,
                        listener,
                        this
                    )
                }
            recyclerView?.adapter = adapter
        }
        val button =
            view!!.findViewById<View>(ResourceIds.ViewIds.pickerButton) as TextView
        button.text = getString(ResourceIds.StringIds.pickerButtonText)
        button.setOnClickListener(this)
        val context = context
        context?.let {
            val displayMetrics =
                it.resources.displayMetrics
            // The dialog width is the screen width less a fraction of it.
            val widthPixels: Int
            val margin: Int
            // Both orientations take the full screen width; only the divisor differs. For example,
            // 1080 px with a divisor of 10 gives a margin of 108 and a width of 972.
            if (ViewUtils.isPortrait(it)) {
                widthPixels = displayMetrics.widthPixels
                margin = displayMetrics.widthPixels /
                        it.resources.getInteger(ResourceIds.IntegerIds.dialogMarginDivisorPortrait)
            } else {
                widthPixels = displayMetrics.widthPixels
                margin = displayMetrics.widthPixels /
                        it.resources.getInteger(ResourceIds.IntegerIds.dialogMarginDivisorLandscape)
            }
            val width = widthPixels - margin
            val height = ViewUtils.getAvailableHeight(it)
            ViewUtils.setDialogWidth(getView(), dialog?.window, width)
            ViewUtils.setDialogHeight(getView(), dialog?.window, height)
        }
    }

    /**
     * The button is the only view that registers this listener, so any click just closes the
     * dialog.
     */
    override fun onClick(v: View) {
        dismiss()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stored under the same key as the argument, so onCreate can read it back from either
        // bundle.
        outState.putInt(ARG_SELECTED_INTERNAL_ID, selectedId)
    }

    /**
     * TemplatePagerFragment calls this when a fragment tagged "DatePicker" or "ItemPicker" is
     * open, and saves the result as the scroll position to restore.
     */
    override fun getIndex(): Int {
        return adapterPosition
    }

    fun setListener(listener: IndexListener?) {
        this.listener = listener
        // Before onStart the adapter is still null, so the listener is only stored and handed to
        // the adapter when it is built.
        adapter?.listener = listener
    }

    val formattedValue: String
        get() = AppUtils.validString(definition?.description)

    companion object {
        private const val ARG_COMPONENT_DEFINITION: String = "componentDefinition"
        private const val ARG_SELECTED_INTERNAL_ID: String = "selectedInternalId"
        private const val ARG_ADAPTER_POSITION: String = "adapterPosition"

        // Values go into the arguments bundle rather than fields, so the dialog can rebuild itself
        // after recreation.
        fun newInstance(
            definition: ComponentDefinition?,
            selectedInternalId: Int,
            adapterPosition: Int
        ): ComponentPickerDialog {
            val args = Bundle()
            args.putParcelable(ARG_COMPONENT_DEFINITION, definition)
            args.putInt(ARG_SELECTED_INTERNAL_ID, selectedInternalId)
            args.putInt(ARG_ADAPTER_POSITION, adapterPosition)
            val fragment = ComponentPickerDialog()
            fragment.arguments = args
            return fragment
        }
    }
}
