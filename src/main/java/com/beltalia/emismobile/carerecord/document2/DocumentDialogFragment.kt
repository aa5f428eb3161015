package com.beltalia.emismobile.carerecord.document2

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.beltalia.emismobile.carerecord.CareRecordResources
import com.beltalia.emismobile.carerecord.common.util.ValueHistoryHelper
import com.beltalia.emismobile.entities.DocumentDetail
import com.beltalia.emismobile.framework.application.EMISMobileApplication
import com.beltalia.emismobile.framework.sync.BaseDialogFragment
import com.beltalia.emismobile.framework.util.AppUtils

/**
 * A dialog view for displaying document information.
 * @property document The document to be displayed.
 * @property titleView To display document title
 * @property dateView To display document date
 * @property authorView To display document author
 * @property typeView To display document type
 * @property sizeView To display document size
 * @property signedView To display document signed status
 * @property organisationView To display the document organisation
 * @property organisationLayout Holds the organisation info
 */
class DocumentDialogFragment : BaseDialogFragment(), View.OnClickListener {
    private var document: DocumentDetail? = null
    private var titleView: TextView? = null
    private var dateView: TextView? = null
    private var authorView: TextView? = null
    private var typeView: TextView? = null
    private var sizeView: TextView? = null
    private var signedView: TextView? = null
    private var organisationView: TextView? = null
    private var organisationLayout: LinearLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The key must match the one written in newInstance. requireArguments throws if the
        // fragment was created without an arguments bundle, so build it through newInstance. The
        // stored document may still be null.
        document = requireArguments().getParcelable("documentDetail")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        return inflater.inflate(CareRecordResources.LayoutIds.documentDialog,container,false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Bind the views and display the document details

        titleView = view.findViewById<View>(CareRecordResources.ViewIds.documentTitle) as TextView
        dateView = view.findViewById<View>(CareRecordResources.ViewIds.documentDate) as TextView
        authorView = view.findViewById<View>(CareRecordResources.ViewIds.documentAuthor) as TextView
        typeView = view.findViewById<View>(CareRecordResources.ViewIds.documentType) as TextView
        sizeView = view.findViewById<View>(CareRecordResources.ViewIds.documentSize) as TextView
        signedView = view.findViewById<View>(CareRecordResources.ViewIds.documentSigned) as TextView
        organisationView = view.findViewById<View>(CareRecordResources.ViewIds.documentOrganisation) as TextView
        organisationLayout = view.findViewById<View>(CareRecordResources.ViewIds.documentOrganisationLayout) as LinearLayout

        (view.findViewById<View>(CareRecordResources.ViewIds.documentClose) as TextView).setOnClickListener(this)

        // Every field below falls back to buildColouredString with a null value when the document
        // is null.
        if (titleView != null) {
            titleView?.text = ValueHistoryHelper.buildColouredString(document?.term, resources.getString(CareRecordResources.Strings.documentTitleLabel))
        }
        if (dateView != null) {
            dateView?.text = ValueHistoryHelper.buildColouredString(document?.date, resources.getString(CareRecordResources.Strings.documentDateLabel))
        }
        if (authorView != null) {
            authorView?.text = ValueHistoryHelper.buildColouredString(document?.associatedText, resources.getString(CareRecordResources.Strings.documentAuthorLabel))
        }
        if (typeView != null) {
            typeView?.text = ValueHistoryHelper.buildColouredString(document?.fileType, resources.getString(CareRecordResources.Strings.documentTypeLabel))
        }
        if (sizeView != null) {
            // Get the document size and format it accordingly
            val size = document?.size
            if (size == null) {
                sizeView?.text = null
            } else {
                // Integer division truncates. docSize is whole MiB and docKSize is the leftover
                // KiB. Example: 1,572,864 bytes gives docSize 1 and docKSize 512.
                val docSize = size / (1024 * 1024)
                val docKSize = size / 1024 - docSize * 1024
                var sizeString = ""
                if (docSize > 0) {
                    sizeString = docSize.toString()
                    // Only one digit is kept after the point: 512 / 100 = 5 gives "1.5 MB". A
                    // leftover under 100 KiB shows just "1 MB".
                    val multipleK = (docKSize / 100).coerceAtMost(9)
                    if (multipleK > 0) sizeString += "." + multipleK
                    sizeString += " MB"
                } else {
                    // Example: 500,000 bytes gives "488 KB". Anything under 1024 bytes leaves
                    // sizeString empty, and the label is still built.
                    if (docKSize > 0) {
                        sizeString = docKSize.toString() + " KB"
                    }
                }
                sizeView?.text = ValueHistoryHelper.buildColouredString(sizeString, resources.getString(CareRecordResources.Strings.documentSizeLabel))
            }
        }
        if (signedView != null) {
            if (document == null) {
                signedView?.text = null
            } else if (document?.available == true) {
                signedView?.text = ValueHistoryHelper.buildColouredString(resources.getString(CareRecordResources.Strings.documentAvailable),"");
            } else {
                signedView?.text = ValueHistoryHelper.buildColouredString("", resources.getString(CareRecordResources.Strings.documentNotAvailable));
            }
        }

        // Decide if we need to show the organisation info or not.
        if (document?.organisationIdVal?.isNotEmpty() == true) {
            if (organisationLayout != null) {
                organisationLayout!!.visibility = View.VISIBLE
            }
            if (organisationView != null) {
                organisationView?.text = document?.displayName
            }
        } else {
            if (organisationLayout != null) {
                organisationLayout!!.visibility = View.GONE
            }
        }
    }

    /**
     * Override the onResume method of the Fragment class to set the dimensions of the dialog.
     * It also sets the dimensions of the dialog based on the screen size of the device.
     */
    override fun onResume() {
        super.onResume()

        // Get the application, which holds the screen size of the device.
        val myApp: EMISMobileApplication? = EMISMobileApplication.getInstance()
        // If there is no application instance, the dialog keeps its default size.
        if (myApp != null) {
            // Phones use the full display width. Tablets replace it with half of the application's
            // screenWidth.
            var width: Int = myApp.resources.displayMetrics.widthPixels

            if (AppUtils.isTablet()) {
                // Logic to set dialog width
                width = myApp.screenWidth / 2
            }
            // Height is always half the application's screenHeight, on phones and tablets alike.
            val height = myApp.screenHeight / 2
            val dialog = getDialog()
            val window = dialog?.window
            // The dialog window exists only once the dialog has been created, so sizing is applied
            // here rather than in onCreateView.
            if (window != null) window.setLayout(width, height)
            if (window != null) window.setGravity(Gravity.CENTER)
        }
    }

    /**
     * Handles click events on various UI elements.
     *
     * @param v The view that was clicked.
     */
    override fun onClick(v: View) {
        // Check if the clicked view matches the CLOSE button.
        if (v.id == CareRecordResources.ViewIds.documentClose) {
            // Dismiss the dialog.
            this.dismiss()
        }
    }

    companion object Factory {
        /**
         * Creates a new instance of [DocumentDialogFragment] with the given
         * [DocumentDetail] bundled as arguments.
         *
         * @param detail The document details to be passed to the fragment.
         * @return A new instance of [DocumentDialogFragment] with document details bundled.
         */
        fun newInstance(detail: DocumentDetail?): DocumentDialogFragment {
            val detailsFragment = DocumentDialogFragment()
            val bundle = Bundle()
            // The key is read back in onCreate. A null detail is stored as is.
            bundle.putParcelable("documentDetail", detail)
            detailsFragment.setArguments(bundle)
            return detailsFragment
        }
    }
}
