/*
 * Shows a warning dialog that cannot be cancelled. It either lists user names or shows a message
 * about an unfinished login or logout, then reports the tapped button back through a result
 * listener. The factory packs the names, button labels and request code into the fragment
 * arguments. onCreate reads them back and works out the mode from the request code. onViewCreated
 * uses that mode to choose the title, the body text and whether the name list is visible, then
 * sizes the window. onAttach runs before onCreate and stores the host activity, which onCreate
 * needs as the fallback listener and for screen tracking.
 */
package com.beltalia.emismobile.framework.sync

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import com.beltalia.emismobile.framework.R
import com.beltalia.emismobile.framework.binding.UserDataWarningBinding
import com.beltalia.emismobile.framework.util.AnalyticsHelper
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.RequestCode

class UserDataWarningDialog : BaseDialogFragment(), View.OnClickListener {

    private lateinit var userDataWarningBinding: UserDataWarningBinding
    private var userNames: List<String>? = null
    private var activity: Activity? = null
    private var requestCode: Int = 0
    private var listener: BaseDialogFragment.DialogResultListener? = null
    private var positiveLabel: String? = null
    private var negativeLabel: String? = null
    /**
     * True only for the two unfinished-dialog request codes. It swaps the user-name list for a
     * login or logout message.
     */
    private var unfinished: Boolean = false

    companion object {

        fun newInstance(
            userNames: List<String>?,
            positiveBtnLabel: String?,
            negativeBtnLabel: String?,
            requestCode: Int
        ): UserDataWarningDialog {
            val warningDialog = UserDataWarningDialog()
            val args = Bundle()
            // The cast is needed because putStringArrayList only accepts an ArrayList.
            args.putStringArrayList("userNames", userNames as ArrayList<String>?)
            args.putString("positiveBtnLabel", positiveBtnLabel)
            args.putString("negativeBtnLabel", negativeBtnLabel)
            args.putInt("requestCode", requestCode)
            warningDialog.arguments = args
            return warningDialog
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Stored for later use: as the fallback listener, for analytics, to build the list
        // adapter, to size the window and to supply the result intent.
        this.activity = context as Activity
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A parent fragment takes precedence over the host activity as the listener. Either must
        // implement DialogResultListener, or this cast throws.
        listener = if (parentFragment != null) parentFragment as BaseDialogFragment.DialogResultListener? else activity as BaseDialogFragment.DialogResultListener?
        this.activity?.let { AnalyticsHelper.trackScreen(it, "UserData Warning Screen") }
        arguments?.run {
            userNames = getStringArrayList("userNames")
            requestCode = getInt("requestCode")
            positiveLabel = getString("positiveBtnLabel")
            negativeLabel = getString("negativeBtnLabel")
        }
        // Example: the unfinished-on-login code sets this true, so the list is hidden and the
        // login body is shown. REQ_CODE_UNSYNCED_DIALOG leaves it false, so the names are listed.
        unfinished = (requestCode == RequestCode.REQ_CODE_UNFINISHED_DIALOG_ON_APP_LOGIN.value ||
                requestCode == RequestCode.REQ_CODE_UNFINISHED_DIALOG_ON_APP_LOGOUT.value)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view: View = inflater.inflate(R.layout.user_data_warning, container, false)
        userDataWarningBinding = UserDataWarningBinding.bind(view)
        return userDataWarningBinding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        userDataWarningBinding.positiveButton.setOnClickListener(this)
        // The negative button always shows a label; without a supplied label it uses the default
        // string.
        userDataWarningBinding.negativeButton?.run {
            text = negativeLabel ?: this@UserDataWarningDialog.getString(R.string.negative_button_default)
            setOnClickListener(this@UserDataWarningDialog)
        }
        userDataWarningBinding.userDataWarningUserList.run {
            // The list is hidden in unfinished mode. An adapter is attached only when the activity
            // and the names are both non-null.
            visibility = if (unfinished) View.GONE else View.VISIBLE
            activity?.let { activity ->
                userNames?.let { userNames ->
                    if (!unfinished) {
                        adapter = ArrayAdapter<String>(
                            activity,
                            R.layout.user_data_warning_list_item,
                            R.id.user_data_warning_list_item_text,
                            userNames
                        )
                    }
                }
            }
        }

        userDataWarningBinding.titleText?.run {
            text = this@UserDataWarningDialog.getString(
                if (unfinished) {
                    R.string.unfinished_user_popup_title
                } else {
                    R.string.unsynced_user_data_popup_title
                }
            )
        }
        userDataWarningBinding.bodyText?.run {
            text = if (unfinished) {
                // Unfinished mode is only set for these two codes, so the empty-string branch is
                // not reached through onCreate.
                if (requestCode == RequestCode.REQ_CODE_UNFINISHED_DIALOG_ON_APP_LOGIN.value) {
                    this@UserDataWarningDialog.getString(R.string.unfinished_user_login_popup_body)
                } else if (requestCode == RequestCode.REQ_CODE_UNFINISHED_DIALOG_ON_APP_LOGOUT.value) {
                    this@UserDataWarningDialog.getString(R.string.unfinished_user_logout_popup_body)
                } else {
                    ""
                }
            } else {
                this@UserDataWarningDialog.getString(R.string.unsynced_user_data_popup_body)
            }
        }

        // A null positive label hides the positive button completely. Otherwise the label becomes
        // the button's text.
        positiveLabel?.run {
            userDataWarningBinding.positiveButton?.visibility = View.VISIBLE
            userDataWarningBinding.positiveButton?.text = positiveLabel
        } ?: run {
            userDataWarningBinding.positiveButton?.visibility = View.GONE
        }

        // Size the dialog window: tablets use the dialog width, phones the full screen width
        activity?.let { activity ->
            val width = if (AppUtils.isTablet()) {
                AppUtils.getDialogWidth(activity)
            } else {
                activity.resources.displayMetrics.widthPixels
            }
            val height = AppUtils.getDialogHeight(activity)

            AppUtils.run {
                setWindowWidth(view, dialog?.window, width, width)
                setWindowHeight(view, dialog?.window, height)
            }
        }

        // Outside touches and the back press are both disabled, so the only way out is a button
        // that goes through onClick.
        dialog?.setCanceledOnTouchOutside(false)
        dialog?.setCancelable(false)
    }

    override fun onClick(view: View) {

        view.run {
            val id = this.id
            // Both buttons dismiss the dialog first; whether the listener is told depends on the
            // request code and the button.
            dismiss()
            // Because && binds tighter than ||, the logout unfinished code reports only a positive
            // tap. The login unfinished code and the unsynced code report either button. Example:
            // a negative tap with the logout code just closes the dialog, and any other request
            // code never calls back.
            if (listener != null && (requestCode == RequestCode.REQ_CODE_UNFINISHED_DIALOG_ON_APP_LOGOUT.value && id == R.id.positive_button
                        || requestCode == RequestCode.REQ_CODE_UNFINISHED_DIALOG_ON_APP_LOGIN.value
                        || requestCode == RequestCode.REQ_CODE_UNSYNCED_DIALOG.value)
            ) {
                // Every reported result is RESULT_OK, with the host activity's intent as data, or
                // null if no activity was stored.
                listener?.onResult(requestCode, Activity.RESULT_OK, activity?.intent)
            }
        }
    }
}
