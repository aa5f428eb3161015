/*
 * Shows the linked documents in a searchable list with selection, sized from the screen, and hands
 * the chosen documents to the parent fragment. newInstance stores the full and the selected
 * document lists as arguments. onViewCreated reads them back, marks documents as downloaded, and
 * builds a SelectableItemAdapter with this dialog as its selection callback. Each edit of the
 * search field runs the adapter's filter, switches between the list and the empty text, and shows
 * a clear icon that onTouch treats as a button. onAttach has to set careRecordActivity before
 * onCreate, because onCreate and later calls use it.
 */
package com.beltalia.emismobile.carerecord.documents

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.beltalia.emismobile.carerecord.CareRecordResources
import com.beltalia.emismobile.carerecord.binding.EditViews
import com.beltalia.emismobile.carerecord.common.adapter.SelectableItemAdapter
import com.beltalia.emismobile.carerecord.common.callbacks.SelectionCallback
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.entities.DocumentDetail
import com.beltalia.emismobile.entities.IDisplayText
import com.beltalia.emismobile.framework.components.EmisMobileEditText
import com.beltalia.emismobile.framework.sync.BaseDialogFragment
import com.beltalia.emismobile.framework.util.AnalyticsHelper
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.RequestCode
import com.beltalia.emismobile.framework.view.EmisRecyclerView
import com.beltalia.emismobile.resources.CustomLinearLayoutManager
import com.beltalia.emismobile.resources.DividerItemDecoration
import com.beltalia.emismobile.templates.customview.EmisTextView

/**
 * Dialog listing linked documents with a search filter. Selections go to the parent fragment
 * through DialogResultListener.
 */
class DocumentsDialogFragment<T : IDisplayText, E>  : BaseDialogFragment(), TextWatcher,
        View.OnClickListener, View.OnTouchListener, SelectionCallback<List<T>, T>, EmisMobileEditText.KeyImeChangeListener {

    /**
     * Filled from the "linkedDocumentsEntry" argument in onViewCreated; stays null when there are
     * no arguments.
     */
    private var linkedDocuments: List<DocumentDetail>? = null
    private lateinit var binding: EditViews
    /**
     * Stays null when the document list is empty. afterTextChanged and onTextChanged both allow
     * for that.
     */
    private var adapter: SelectableItemAdapter<T>? = null
    private lateinit var careRecordActivity: CareRecordActivity
    /**
     * Read from "selectedLinkedDocumentsEntry". It is used both to mark downloaded documents and
     * as the adapter's starting selection.
     */
    private var selectedLinkedDocuments: List<DocumentDetail>? = null
    /**
     * Null when there is no parent fragment; accept then sends nothing.
     */
    private var listener: BaseDialogFragment.DialogResultListener? = null


    companion object {

        /**
         * The type parameters are not used in the body. The dialog is always typed on
         * DocumentDetail and returned star-projected. The two argument keys must match the ones
         * read in onViewCreated.
         */
        fun <T : Parcelable, E> newInstance(linkedDocumentsEntry: ArrayList<DocumentDetail>, selectedLinkedDocumentsEntry:
                        ArrayList<DocumentDetail>): DocumentsDialogFragment<*, *> {
            val documentsDialogFragment = DocumentsDialogFragment<DocumentDetail, DocumentDetail>()
            val arguments = Bundle()
            arguments.putParcelableArrayList("linkedDocumentsEntry", linkedDocumentsEntry)
            arguments.putParcelableArrayList("selectedLinkedDocumentsEntry", selectedLinkedDocumentsEntry)
            documentsDialogFragment.arguments = arguments
            return documentsDialogFragment
        }
    }

    override fun accept(t: List<T>, e: T) {
        // Unchecked cast: the adapter is built on DocumentDetail items, so the selected items are
        // DocumentDetail at runtime.
        val selectedDocuments = t as List<DocumentDetail>
        selectedDocuments.let {
            if (listener != null) {
                // The activity's own intent object is reused, so the "selectedDocuments" extra
                // stays on that intent after the call.
                val intent = careRecordActivity.intent
                val bundle = Bundle()
                // This cast throws ClassCastException if the adapter hands over a List that is not
                // an ArrayList.
                bundle.putParcelableArrayList("selectedDocuments", it as ArrayList<DocumentDetail>)
                intent.putExtras(bundle)
                listener!!.onResult(RequestCode.REQ_CODE_LINKED_DOCUMENTS.value, Activity.RESULT_OK, intent)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // careRecordActivity is already set, because onAttach runs before onCreate.
        AnalyticsHelper.trackScreen(careRecordActivity, "Document Screen")
        // The listener is null when there is no parent fragment. The cast throws if the parent
        // does not implement DialogResultListener.
        this.listener = parentFragment as BaseDialogFragment.DialogResultListener?
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val layout = layoutInflater.inflate(CareRecordResources.LayoutIds.dialogDocuments, container, false)
        // Views are bound by hand; the first missing one is reported by its resource name
        var missingId = CareRecordResources.ViewIds.documentsSearchText
        val editText = layout.findViewById<EmisMobileEditText>(missingId)
        if (editText != null) {
            missingId = CareRecordResources.ViewIds.documentsRecyclerView
            val recyclerView = layout.findViewById<EmisRecyclerView>(missingId)
            if (recyclerView != null) {
                missingId = CareRecordResources.ViewIds.documentsCloseText
                val closeText = layout.findViewById<EmisTextView>(missingId)
                if (closeText != null) {
                    missingId = CareRecordResources.ViewIds.documentsEmptyText
                    // Unlike the close text, which uses the templates EmisTextView import, the
                    // empty text uses the framework EmisTextView, so it is written with its full
                    // name.
                    val emptyText = layout.findViewById<com.beltalia.emismobile.framework.view.EmisTextView>(missingId)
                    if (emptyText != null) {
                        // The root is cast without a check, so a layout whose root is not a
                        // CoordinatorLayout throws ClassCastException here.
                        binding = EditViews(layout as CoordinatorLayout, editText, recyclerView, closeText, emptyText)

                        return binding.coordinatorLayout
                    }
                }
            }
        }
        throw NullPointerException("Missing required view with ID: " + layout.resources.getResourceName(missingId))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val dialogWidth = AppUtils.getDialogWidth(careRecordActivity)
        val screenHeight = AppUtils.getDialogHeight(careRecordActivity)
        // The height is four times the screen height divided by an orientation-specific integer
        // resource, with integer division. For example, a 2000 px height and a divisor of 5 give
        // 1600 px.
        val dialogHeight = if (AppUtils.isPortrait(careRecordActivity))
            screenHeight * 4 / resources.getInteger(CareRecordResources.IntegerRes.dialogHeightPortraitDivisor)
        else
            screenHeight * 4 / resources.getInteger(CareRecordResources.IntegerRes.dialogHeightLandscapeDivisor)

        dialog?.window?.setLayout(dialogWidth, dialogHeight)

        binding.text1.setOnClickListener(this)
        binding.editText.setOnTouchListener(this)
        binding.editText.setKeyImeChangeListener(this)
        binding.editText.addTextChangedListener(this)
        // The layout manager is set before any adapter, and before the early return-free empty
        // case, so the list can lay out when an adapter is added.
        binding.recyclerView.layoutManager = CustomLinearLayoutManager(requireActivity())


        // Without arguments both lists stay null, the loop below adds nothing, and the empty text
        // is shown.
        arguments?.let {
            linkedDocuments = it.getParcelableArrayList("linkedDocumentsEntry")
            selectedLinkedDocuments = it.getParcelableArrayList("selectedLinkedDocumentsEntry")
        }

        val list = ArrayList<DocumentDetail>()
        // Each linked document is set to isDownloaded when any selected document has the same
        // pageCount. The flag is only ever set to true, and the objects taken from the arguments
        // are changed in place.
        linkedDocuments?.forEach { aLinkedDocuments ->
            selectedLinkedDocuments?.forEach { aDownloadedDocument ->
                if (aDownloadedDocument.pageCount == aLinkedDocuments.pageCount) {
                    aLinkedDocuments.isDownloaded = true
                }
            }
            list.add(aLinkedDocuments)
        }

        // With no documents, neither a divider nor an adapter is attached, so adapter stays null.
        if (list.isEmpty()) {
            binding.text2.visibility = View.VISIBLE
        } else {
            binding.recyclerView.addItemDecoration(DividerItemDecoration(activity as Context?, null))
            // The DocumentDetail lists are passed through unchecked casts to the generic T. This
            // dialog becomes the callback that receives selections in accept.
            adapter = SelectableItemAdapter(list as MutableList<T>, selectedLinkedDocuments as List<T>, this, false)
            binding.recyclerView.adapter = adapter
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        careRecordActivity = context as CareRecordActivity
    }

    override fun onClick(v: View?) {

        // Only the close text is wired to this handler.
        when (v?.id) {
            CareRecordResources.ViewIds.documentsCloseText -> {
                dismiss()
            }
        }
    }

    override fun afterTextChanged(s: Editable?) {
        // The list is shown only when an adapter exists and has items. Otherwise the empty text
        // takes its place, and the second line keeps the two views exclusive.
        binding.recyclerView.visibility = if (adapter != null && adapter!!.itemCount != 0) View.VISIBLE else View.GONE
        binding.text2.visibility = if (adapter != null && adapter!!.itemCount != 0) View.GONE else View.VISIBLE

        // The clear icon becomes the right compound drawable only while there is text. onTouch
        // relies on that drawable being present.
        if (s != null && s.isNotEmpty()) {
            binding.editText.setCompoundDrawablesWithIntrinsicBounds(CareRecordResources.DrawableIds.searchIcon, 0, CareRecordResources.DrawableIds.clearIcon, 0)
        } else {
            binding.editText.setCompoundDrawablesWithIntrinsicBounds(CareRecordResources.DrawableIds.searchIcon, 0, 0, 0)
        }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

    }

    @SuppressLint("ClickableViewAccessibility", "DefaultLocale")
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        binding.editText.isCursorVisible = true
        // Index 2 of compoundDrawables is the right-hand drawable, in the order left, top, right,
        // bottom.
        val DRAWABLE_RIGHT = 2

        val drawableRight = binding.editText.compoundDrawables[DRAWABLE_RIGHT]
        if (drawableRight != null && event.action == MotionEvent.ACTION_UP) {
            // A release that lands within the drawable's intrinsic width of the right edge counts
            // as tapping the clear icon. For example, with a 600 px view and a 48 px icon, any x
            // of 552 or more clears the text. Setting the text to empty fires the watcher, which
            // refilters and removes the icon.
            if (event.x >= v.width - drawableRight.intrinsicWidth) {
                binding.editText.setText("")
                return true
            }
        }

        // Returning false lets the field handle every other touch as usual. Touching the field
        // also shows the cursor again after onKeyImeChange hid it.
        return false

    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // Runs on every change. Nothing is filtered when there is no adapter.
        adapter?.filter?.filter(s)
    }

    override fun onKeyImeChange(keyCode: Int, event: KeyEvent?) {
        // A back key press while the search field is empty hides the cursor. A non-empty field
        // keeps its cursor.
        if (KeyEvent.KEYCODE_BACK == event?.keyCode) {
            val length = binding.editText.text?.length
            length?.let {
                if (length == 0) {
                    binding.editText.isCursorVisible = false
                }
            }
        }
    }

}
