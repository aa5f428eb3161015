/*
 * Shows a bottom sheet with a text field for entering or editing a text label on an image, and
 * hands the result back through a ShapeListener. onCreateView inflates the layout and sets the
 * host window to pan. onViewCreated then finds the DrawingStateViewModel owned by the fragment
 * tagged "EditImageFragment", fills the field with that model's current label, and locks the sheet
 * open. The search icon checks the input, passes it and the model's current text to the listener,
 * and dismisses the sheet. onDestroy resets the host window's inset handling.
 */
package com.beltalia.emismobile.templates.dialogs

import android.app.Dialog
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import androidx.lifecycle.SavedStateViewModelFactory
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import com.beltalia.emismobile.framework.activity.BaseDrawerActivity
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.templates.R
import com.beltalia.emismobile.templates.binding.SearchBarBinding
import com.beltalia.emismobile.templates.customview.drawingView.ShapeListener
import com.beltalia.emismobile.templates.drawingstate.DrawingStateViewModel
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class EditImageDialog : BottomSheetDialogFragment(), View.OnClickListener {

    /**
     * Null until onCreateView runs, so every use goes through safe calls.
     */
    private var binding: SearchBarBinding? = null
    /**
     * Stays null unless setOnTextAddListener is called; in that case a confirmed entry only closes
     * the sheet.
     */
    private var textAddListener: ShapeListener? = null
    /**
     * Stays null when no fragment carries the "EditImageFragment" tag; the field then starts empty
     * and the listener gets a null current text.
     */
    private var viewModel: DrawingStateViewModel? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Panning moves the host window up instead of resizing it when the keyboard opens;
        // onDestroy sets resize again below API 30.
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)

        binding = SearchBarBinding.inflate(inflater, container, false)

        return binding?.root
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return super.onCreateDialog(savedInstanceState)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle only takes effect before the dialog is built, which is why it is called here
        // and not in onViewCreated.
        setStyle(STYLE_NORMAL, R.style.BottomSheetDialogTheme)
    }

    override fun onResume() {
        super.onResume()
        // Focus is requested again each time the sheet comes back to the foreground.
        binding?.inputField?.requestFocus()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Why are we calling this...?
        AppUtils.toggleKeyboard(context)

        // The view model is shared with the fragment that hosts the image being edited
        viewModel = activity?.supportFragmentManager?.findFragmentByTag("EditImageFragment")?.let { fragment ->
            ViewModelProvider(
                fragment as ViewModelStoreOwner,
                SavedStateViewModelFactory(
                    (fragment.context as BaseDrawerActivity).application,
                    fragment
                )
            ).get(DrawingStateViewModel::class.java)
        }

        // WindowInsets.Type.ime is only available from API 30 (R), so the keyboard padding
        // listener is added only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            binding?.root?.setOnApplyWindowInsetsListener { _, insets ->
                applyImeInsets(this@EditImageDialog, insets)
            }
        }

        binding?.inputField?.requestFocus()
        binding?.searchIcon?.setOnClickListener(this)
        binding?.clearIcon?.setOnClickListener(this)

        // When editing an existing label such as "Pain", the field opens showing "Pain".
        viewModel?.currentText?.let { text ->
            binding?.inputField?.text = Editable.Factory.getInstance().newEditable(text.label)
        }

        (dialog as? BottomSheetDialog?)?.behavior?.let { dialogBehavior ->
            dialogBehavior.isHideable = false
            // The sheet cannot be hidden or cancelled, so only the clear and search icons can
            // close it.
            this@EditImageDialog.isCancelable = false
            dialogBehavior.state = BottomSheetBehavior.STATE_EXPANDED
        }
    }

    override fun onClick(view: View?) {
        // The keyboard is hidden before any click is handled.
        val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        imm?.hideSoftInputFromWindow(this.view?.windowToken, 0)

        // A null view returns at once; otherwise its id is matched against the two icon ids.
        when (view?.id ?: return) {
            binding?.clearIcon?.id -> dismiss()
            binding?.searchIcon?.id -> {
                // Null or empty input shows an error on the field and keeps the sheet open.
                if (binding?.inputField?.text.isNullOrEmpty()) {
                    binding?.inputField?.error = getString(R.string.empty_text_error)
                    return
                }
                // Sends the typed string together with the view model's current text, so the
                // listener can tell which existing text is being changed.
                textAddListener?.onTextEntered(binding?.inputField?.text?.toString(), viewModel?.currentText)
                dismiss()
            }
        }
    }

    fun setOnTextAddListener(onTextAddListener: ShapeListener) {
        this.textAddListener = onTextAddListener
    }

    override fun onDestroy() {
        super.onDestroy()

        // On API 30 and later the decor is set to fit system windows again; below 30 the window
        // goes back to adjust-resize.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                activity?.window?.setDecorFitsSystemWindows(true)
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                activity?.window?.decorView?.let { decorView ->
                    decorView.systemUiVisibility = decorView.systemUiVisibility or (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
                }
            }
        } else {
            activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        }
    }

    companion object {
        /**
         * Adds bottom padding to the root equal to the keyboard height, for example 300 px when
         * the keyboard is 300 px tall, and returns the insets unchanged.
         */
        private fun applyImeInsets(dialog: EditImageDialog, insets: WindowInsets): WindowInsets {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val imeInsets = insets.getInsets(WindowInsets.Type.ime())
                dialog.binding?.root?.setPadding(0, 0, 0, imeInsets.bottom)
            }
            return insets
        }
    }
}
