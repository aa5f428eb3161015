package com.beltalia.emismobile.authenticationmanager.login

import android.content.Intent
import android.os.Bundle
import com.beltalia.emismobile.framework.sync.BaseDialogFragment
import com.beltalia.emismobile.framework.itempicker.ItemPickerDialog
import com.beltalia.emismobile.framework.util.RequestCode

class ResultFragment : ItemPickerDialog(), BaseDialogFragment.DialogResultListener {
    companion object

    private var listener: BaseDialogFragment.DialogResultListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = arguments
        // Missing arguments or a missing key give null here, and the nullable cast does not throw
        // on null.
        val reqCode = args?.getSerializable("requestCode") as RequestCode?
        setRequestCode(reqCode)
        // Results are passed on to the parent fragment, or to the host activity when there is none.
        listener = (parentFragment ?: activity) as? BaseDialogFragment.DialogResultListener
    }

    /**
     * Does nothing when the host is not a listener.
     */
    override fun onResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Call the listener
        listener?.onResult(requestCode, resultCode, data)
    }
}
